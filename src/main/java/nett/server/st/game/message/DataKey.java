/*
 * Short JSON key names used in request and response envelopes and their payloads.
 * Message.messageToString writes controller id, request id and content under cid, rid and mes, and
 * Request reads those same three keys when parsing.
 */
package nett.server.st.game.message;

public class DataKey {

	public static final String NODE_ID = "nid";
	public static final String CONTROL_ID = "cid";
	public static final String REQUEST_ID = "rid";
	public static final String MESSAGE_KEY = "mes";

	public static final String DATA = "data";
	public static final String MEDIA_SECURITY = "msc";

	public static final String ZONE_NAME = "zn";
	public static final String ROOM_NAME = "rn";
	public static final String USER_NAME = "un";
	public static final String SESSION_TOKEN = "st";
	public static final String ERROR_MESSAGE = "ep";
	public static final String ERROR_CODE = "ec";

	public static final String ROOM_ID = "r";
	public static final String USER_ID = "u";

	public static final String EXT_COMMAND = "c";
	public static final String EXT_PARAMETER = "p";

	public static final String LIST_JOINED_ROOM = "ljr";

}
