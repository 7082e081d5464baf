/*
 * Handles an admin socket request for runtime statistics. It looks up the handler for the room the
 * sender last joined and asks it to report to that sender. The request needs no parameters. With
 * no handler nothing is sent, and exceptions are only logged.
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

public class RuntimeStatisticsRequest extends BaseClientRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(RuntimeStatisticsRequest.class);

	@Override
	public void handleClientRequest(User sender, JSONObject params) throws GException {
		try {
			// load handler by current room
			final long roomID = sender.getLastJoinedRoom();
			Room room = getParentExtension().getParentZone().getRoomById(roomID);
			IExtensionHandler handler = AdminExtension.getLogic(room);
			if (handler != null) {
				// The statistics go back through the handler, since this method sends nothing
				// itself.
				handler.runtimeStatistics(sender);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
