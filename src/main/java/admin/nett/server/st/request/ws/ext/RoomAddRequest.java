/*
 * Handles an admin socket request to add a room, given by name, to a zone. It looks up the handler
 * for the sender's last joined room. Only when one exists does it read the zone and room names and
 * pass them on. Failures are logged only, with no reply sent from here.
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

public class RoomAddRequest extends BaseClientRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(RoomAddRequest.class);
	
	private static final String ZONE_NAME = "zn";
	private static final String R_NAME = "rn";

	@Override
	public void handleClientRequest(User sender, JSONObject params) throws GException {
		try {
			// load handler by current room
			final long roomID = sender.getLastJoinedRoom();
			Room room = getParentExtension().getParentZone().getRoomById(roomID);
			IExtensionHandler handler = AdminExtension.getLogic(room);
			if (handler != null) {
				// Parameters are read only after a handler is found, so a missing zn or rn key
				// matters only then and ends in the catch.
				final String zName = params.getString(ZONE_NAME);
				final String rName = params.getString(R_NAME);
				handler.addRoom(sender, zName, rName);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
