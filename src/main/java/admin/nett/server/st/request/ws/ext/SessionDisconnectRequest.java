/*
 * Handles a socket request to end a session. It finds the IExtensionHandler of the room the sender
 * last joined and passes it the session id from si. Failures are logged and swallowed, so the
 * client gets no error reply.
 */
package admin.nett.server.st.request.ws.ext;

import admin.nett.server.st.AdminExtension;
import admin.nett.v2.ilogic.IExtensionHandler;

import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.BaseClientRequestHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDisconnectRequest extends BaseClientRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(SessionDisconnectRequest.class);
	
	private static final String SS_ID = "si";

	@Override
	public void handleClientRequest(User sender, JSONObject params) throws GException {
		try {
			// load handler by current room
			final long roomID = sender.getLastJoinedRoom();
			Room room = getParentExtension().getParentZone().getRoomById(roomID);
			IExtensionHandler handler = AdminExtension.getLogic(room);
			if (handler != null) {
				// The si key is read only once a handler exists, so a missing key goes unnoticed
				// when the room has no handler.
				final String ssID = params.getString(SS_ID);
				handler.disSession(sender, ssID);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
