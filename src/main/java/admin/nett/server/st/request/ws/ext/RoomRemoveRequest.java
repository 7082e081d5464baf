/*
 * Handles an admin socket request to remove a room, given by numeric id, from a zone. The handler
 * comes from the room the sender last joined. The zone name and room id are read only once a
 * handler is found. Any exception is logged and not passed on, so the sender gets no error from
 * this class.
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

public class RoomRemoveRequest extends BaseClientRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(RoomRemoveRequest.class);
	
	private static final String ZONE_NAME = "zn";
	private static final String R_ID = "ri";

	@Override
	public void handleClientRequest(User sender, JSONObject params) throws GException {
		try {
			// load handler by current room
			final long roomID = sender.getLastJoinedRoom();
			Room room = getParentExtension().getParentZone().getRoomById(roomID);
			IExtensionHandler handler = AdminExtension.getLogic(room);
			if (handler != null) {
				final String zName = params.getString(ZONE_NAME);
				// The room id is read with getLong, so it must be a numeric value; otherwise the
				// call throws and the catch logs it.
				final long rID = params.getLong(R_ID);
				handler.removeRoom(sender, zName, rID);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
