/*
 * Represents an incoming request, parsed from a JSON envelope or built from its parts, carrying
 * controller id, request id, content and a sender session set after construction.
 */
package nett.server.st.game.message;

import java.text.ParseException;

import nett.server.st.data.Session;

import org.json.JSONObject;

public class Request implements IRequest {
	private int controllerId = -100;
	private int id;
	private JSONObject content;
	private Session sender;

	public Request(String msg) throws ParseException {
		setMessage(msg);
	}

	public Request(int cid, int rId, JSONObject content) throws ParseException {
		this.controllerId = cid;
		this.id = rId;
		this.content = content;
	}

	private void setMessage(String msg) throws ParseException {
		JSONObject jsonO = new JSONObject(msg);
		// getInt throws if the key is absent or cannot be read as an int, so construction fails
		// before the object is usable.
		controllerId = jsonO.getInt(DataKey.CONTROL_ID);
		id = jsonO.getInt(DataKey.REQUEST_ID);
		// The content must arrive as JSON text stored in a string and is parsed a second time;
		// toJson writes it back as a nested object instead of a string.
		content = new JSONObject(jsonO.getString(DataKey.MESSAGE_KEY));
	}

	@Override
	public JSONObject getContent() {
		return content;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getTargetController() {
		
		return controllerId;
	}
	@Override
	public Session getSender() {
		return sender;
	}

	@Override
	public void setSender(Session sender) {
		this.sender = sender;
	}

	@Override
	public void destroy() {
	}

	public JSONObject toJson() {
		JSONObject jsonO = new JSONObject();
		jsonO.put(DataKey.CONTROL_ID, controllerId);
		jsonO.put(DataKey.REQUEST_ID, id);
		jsonO.put(DataKey.MESSAGE_KEY, content);
		return jsonO;
	}

	public String toString() {
		return toJson().toString();
	}

}
