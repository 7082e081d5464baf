/*
 * Answers a client's zone-information request. It finds the room the sender last joined and looks
 * up the logic handler bound to that room. It then passes that handler the sender and the
 * requested zone name, and logs any exception rather than letting it escape.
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

public class ZoneInfoRequest extends BaseClientRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(ZoneInfoRequest.class);
    private static final String Z_NAME = "zn";

    @Override
    public void handleClientRequest(User sender, JSONObject params) throws GException {
        // Logs the raw parameters before anything else, so the request is recorded even if the
        // lookup below fails.
        log.info("User:{}, params:{}", sender.getName(), params.toString());
        try {
            long roomID = sender.getLastJoinedRoom();
            Room room = getParentExtension().getParentZone().getRoomById(roomID);
            IExtensionHandler handler = AdminExtension.getLogic(room);
            if (handler != null) {
                // optString with an empty default means a missing "zn" key still reaches the
                // handler, as an empty name.
                String zoneName = params.optString(Z_NAME, "");
                handler.getZoneInfo(sender, zoneName);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
