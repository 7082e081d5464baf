/*
 * Handles an admin socket request to start a named server extension. It resolves a handler from
 * the room the sender last joined and hands it the zone name. A null handler means silent no-op,
 * and exceptions are logged without any reply to the client.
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

public class ExtStartRequest extends BaseClientRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(ExtStartRequest.class);
	
	private final String Z_NAME = "zn";

	@Override
	public void handleClientRequest(User sender, JSONObject params) throws GException {
		try {
			// Read first, so a request without zn fails before the room lookup.
			final String zName = params.getString(Z_NAME);
			final long roomID = sender.getLastJoinedRoom();
			Room room = getParentExtension().getParentZone().getRoomById(roomID);
			IExtensionHandler handler = AdminExtension.getLogic(room);
			if (handler != null)
				handler.startExt(sender, zName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
