/*
 * Contract for an outgoing message delivered to a set of recipient sessions as text, voice or a
 * binary stream. Id, content and target controller describe the envelope, and setMessage replaces
 * it as a whole.
 */
package nett.server.st.game.message;

import java.util.Collection;

import nett.server.st.data.Session;
import nett.server.st.game.exception.GException;

import org.json.JSONObject;

public interface IResponse {

	void write() throws GException;
	
	void writeVoice() throws GException;
	
	void writeStream() throws GException;

	Collection<Session> getRecipients();

	void setRecipients(Collection<Session> recipients);
	
	int getId();

	void setId(int id);

	JSONObject getContent();

	void setContent(JSONObject content);

	int getTargetController() ;

	void setTargetController(int targetController) ;

	
	void setRecipients(Session session);

	void setMessage(Message message);
}
