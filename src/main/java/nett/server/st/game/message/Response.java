/*
 * Sends one Message to a collection of sessions over WebSocket, either as a JSON text frame for
 * normal and voice traffic or as a binary frame for streamed data. Getters and setters delegate to
 * the wrapped Message, which setMessage can replace entirely.
 */
package nett.server.st.game.message;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nett.server.st.data.Session;
import nett.server.st.game.exception.GException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Response implements IResponse {
	private static final Logger log = LoggerFactory.getLogger(Response.class);

	private Collection<Session> recipients;
	private Message message = new Message();

	public Response() {
	}

	public int getId() {
		return message.getId();
	}

	public void setId(int id) {
		message.setId(id);
	}

	public JSONObject getContent() {
		return message.getContent();
	}

	public void setContent(JSONObject content) {
		message.setContent(content);
	}

	public int getTargetController() {
		return message.getTargetController();
	}

	public void setTargetController(int targetController) {
		message.setTargetController(targetController);
	}

	public Collection<Session> getRecipients() {
		return recipients;
	}

	public void setRecipients(Collection<Session> recipients) {
		this.recipients = recipients;
	}

	/**
	 * Wraps the single session in a one-element list.
	 */
	public void setRecipients(Session session) {
		List<Session> recipients = new ArrayList<Session>();
		recipients.add(session);
		setRecipients(recipients);
	}

	@Override
	public void writeStream() throws GException {
		// Recipients must be set before any write method is called; an empty collection sends
		// nothing.
		if (recipients.size() > 0) {
			ByteBuf bb = message.dataStreaming();
			// The frame wraps the content buffer directly, so releasing the frame after the loop
			// also releases that buffer.
			BinaryWebSocketFrame frame = new BinaryWebSocketFrame(bb);
			// Every recipient is handed the same frame; a failure for one session is logged and
			// the loop moves on to the next.
			for (Session session : recipients) {
				try {
					session.writeStream(frame);				
				} catch (Exception e) {
					
					log.error(e.getMessage(), e);
				}
			}
			frame.release();
		}else{
			// nobody to send to: release the streaming buffer
			ByteBuf bb = message.dataStreaming();
			bb.release();
		}
		
		
		
	}
	
	@Override
	public void writeVoice() throws GException {
		if (recipients.size() > 0) {
			// The envelope is serialized once, shared by all recipients and released after the
			// loop; with no recipients, no frame is created.
			TextWebSocketFrame frame = new TextWebSocketFrame(
					message.messageToString());
			for (Session session : recipients) {
				try {
					session.writeVoice(frame);				
				} catch (Exception e) {
					
					log.error(e.getMessage(), e);
				}
			}
			frame.release();
		}
	}

	@Override
	public void write() throws GException {
		if (recipients.size() > 0) {
			TextWebSocketFrame frame = new TextWebSocketFrame(
					 message.messageToString());
			for (Session session : recipients) {
				try {
					session.write(frame);				
				} catch (Exception e) {
					
					log.error(e.getMessage(), e);
				}
			}
			frame.release();
		}

	}
	@Override
	public void setMessage(Message msg) {
		message = msg;		
	}
	@Override
	public String toString() {
		return "MESS ==>> " + message.messageToString();
	}

}
