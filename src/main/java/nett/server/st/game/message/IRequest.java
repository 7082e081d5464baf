/*
 * Contract for an incoming request: JSON content, request id, target controller and sending
 * session.
 */
package nett.server.st.game.message;

import nett.server.st.data.Session;

import org.json.JSONObject;

public interface IRequest {

	JSONObject getContent();
	
	int getId();

	Session getSender();

	void setSender(Session session);
	
	int getTargetController();
	
	void destroy();
}
