/*
 * Handles a socket request to reload a zone extension. It finds the room the sender last joined in
 * this extension's zone and asks that room's IExtensionHandler to reload the named zone. Nothing
 * happens without a handler, and failures are only logged, with no reply sent.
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

public class ExtReloadRequest extends BaseClientRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(ExtReloadRequest.class);
	
	private final String SERVER_NAME = "sn";

	@Override
	public void handleClientRequest(User sender, JSONObject params) throws GException {
		try {
			// A missing sn key throws here, before any room lookup.
			final String zName = params.getString(SERVER_NAME);
			final long roomID = sender.getLastJoinedRoom();
			Room room = getParentExtension().getParentZone().getRoomById(roomID);
			IExtensionHandler handler = AdminExtension.getLogic(room);
			if (handler != null)
				handler.reloadExt(sender, zName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
