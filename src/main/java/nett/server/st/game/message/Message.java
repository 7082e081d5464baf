/*
 * Holds an outgoing message's target controller id, request id and JSON content. It renders them
 * as a JSON envelope for text frames, or pulls a raw buffer out of the content for binary
 * streaming.
 */
package nett.server.st.game.message;

import io.netty.buffer.ByteBuf;

import java.io.Serializable;

import org.json.JSONObject;

public class Message implements Serializable{
	private static final long serialVersionUID = -1504721793252010908L;
	
	private  int targetController = -1;
	protected int id = 0;
	protected JSONObject content = new JSONObject();

	public Message() {}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public JSONObject getContent() {
		return content;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public int getTargetController() {
		return targetController;
	}

	public void setTargetController(int targetController) {
		this.targetController = targetController;
	}

	
	public String messageToString(){
		JSONObject jsO = new JSONObject();
		jsO.put(DataKey.CONTROL_ID, getTargetController());
		jsO.put(DataKey.REQUEST_ID, getId());
		jsO.put(DataKey.MESSAGE_KEY, content);
		return jsO.toString();
	}
	
	/**
	 * Expects content to hold a ByteBuf under DataKey.DATA; any other value fails the cast, and a
	 * missing key makes get throw.
	 */
	public ByteBuf dataStreaming() {		
		return (ByteBuf)content.get(DataKey.DATA);
	}
	
}
