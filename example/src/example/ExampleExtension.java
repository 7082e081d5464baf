package example;

import admin.nett.server.st.AD_CMD;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;

import nett.server.st.data.HttpSession;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.BaseClientRequestHandler;
import nett.server.st.game.extension.BaseHTTPClientRequestHandler;
import nett.server.st.game.extension.BaseServerEventHandler;
import nett.server.st.game.extension.GExtensionHTTP;
import nett.server.st.game.message.DataKey;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example zone extension, loaded from nettserver/extensions/example.jar by a zone file:
 * {@code <extension><fileName>example.jar</fileName><className>example.ExampleExtension</className></extension>}.
 */
public class ExampleExtension extends GExtensionHTTP {
	private static final Logger log = LoggerFactory.getLogger(ExampleExtension.class);

	/** Commands the admin tool forwards to a zone's extension. */
	private static final AD_CMD[] ADMIN_FORWARDS = { AD_CMD.VIEW_INFO_SERVER_REQ, AD_CMD.START_STOP_DEALER_REQ,
			AD_CMD.START_DEALER_REQ, AD_CMD.STOP_DEALER_REQ, AD_CMD.FORCE_UPD_PENDING_REQ, AD_CMD.START_RABBITMQ_REQ,
			AD_CMD.STOP_RABBITMQ_REQ, AD_CMD.MEDIA_START_FFMPEG_REQ, AD_CMD.MEDIA_STOP_FFMPEG_REQ,
			AD_CMD.MEDIA_INFO_FFMPEG_REQ };

	@Override
	public void init() {
		addRequestHandler("echo", Echo.class);
		addHTTPRequestHandler("echo", EchoHttp.class);
		addEventHandler(GEventType.USER_JOIN_ZONE, JoinRoomOnLogin.class);
		for (AD_CMD cmd : ADMIN_FORWARDS) {
			addHTTPRequestHandler(cmd.getCmd(), AdminCommand.class);
		}
		addHTTPRequestHandler(DataKey.MEDIA_SECURITY, Stream.class);
		addHTTPRequestHandler(AD_CMD.REQUEST_WRONG.getCmd(), Stream.class);
		log.info("ExampleExtension started in zone {}", getZoneName());
	}

	@Override
	public void destroy() {
		log.info("ExampleExtension stopped in zone {}", getZoneName());
	}

	/** WebSocket "echo": the parameters go back to the sender. */
	public static class Echo extends BaseClientRequestHandler {
		@Override
		public void handleClientRequest(User sender, JSONObject params) {
			getApi().sendToUser(sender, getCmd(), params);
		}
	}

	/** HTTP "echo": answers with the request's uri and body. */
	public static class EchoHttp extends BaseHTTPClientRequestHandler {
		@Override
		public void handleClientRequest(User sender, Object msg) throws GException {
			String uri = ((HttpSession) sender.getSession()).getRequest().uri();
			getParentExtension().sendPlainText(sender, "echo " + uri + " " + decode(msg));
		}
	}

	/** USER_JOIN_ZONE: a login whose data names a room ("rn") joins that room. */
	public static class JoinRoomOnLogin extends BaseServerEventHandler {
		@Override
		public void handleServerEvent(GEvent event) throws GException {
			User user = (User) event.getParameter(GEventParam.USER);
			JSONObject loginData = (JSONObject) event.getParameter(GEventParam.LOGIN_IN_DATA);
			Room room = getParentExtension().getParentZone().getRoomByName(loginData.optString(DataKey.ROOM_NAME));
			if (room != null) {
				getApi().joinRoom(user, room, null, true, true);
			}
		}
	}

	/**
	 * Commands forwarded by the admin tool are logged (the admin tool answers its own request);
	 * sent to this zone directly, they are answered here.
	 */
	public static class AdminCommand extends BaseHTTPClientRequestHandler {
		@Override
		public void handleClientRequest(User sender, Object msg) throws GException {
			log.info("admin command {} from zone {}: {}", getCmd(), sender.getZoneName(), decode(msg));
			if (sender.getZoneName().equals(getParentExtension().getZoneName())) {
				getParentExtension().sendPlainText(sender, getCmd() + " done");
			}
		}
	}

	/**
	 * "msc" accepts an ffmpeg push. "*" gets every other command: a stream chunk goes to the users
	 * of the room named like the push, anything else is refused.
	 */
	public static class Stream extends BaseHTTPClientRequestHandler {
		@Override
		public void handleClientRequest(User sender, Object msg) throws GException {
			if (msg instanceof ByteBuf) {
				Room room = getParentExtension().getParentZone().getRoomByName(sender.getName());
				JSONObject chunk = new JSONObject().put(DataKey.DATA, msg);
				getApi().sendStreamingData(room == null ? new ArrayList<>() : room.getSessionList(), sender.getName(), chunk);
			} else if (getCmd().equals(DataKey.MEDIA_SECURITY)) {
				log.info("ffmpeg push accepted: {}", sender.getName());
			} else {
				log.info("unknown command: {}", sender.getName());
				getParentExtension().sendHttpError(sender, "unknown command: " + sender.getName());
			}
		}
	}
}
