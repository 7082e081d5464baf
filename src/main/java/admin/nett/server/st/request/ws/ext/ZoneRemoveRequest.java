/*
 * Removes a named zone on a client's request. It hands the zone name to the logic handler bound to
 * the room the sender last joined. Any exception is logged and swallowed, so the client gets no
 * error from this class.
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

public class ZoneRemoveRequest extends BaseClientRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(ZoneRemoveRequest.class);
    private static final String ZONE_NAME = "zn";

    @Override
    public void handleClientRequest(User sender, JSONObject params) throws GException {
        try {
            // getString throws when "zn" is missing, and the catch below logs it, so no removal is
            // attempted without a name.
            String zName = params.getString(ZONE_NAME);
            long roomID = sender.getLastJoinedRoom();
            Room room = getParentExtension().getParentZone().getRoomById(roomID);
            IExtensionHandler handler = AdminExtension.getLogic(room);
            // If the room has no logic handler, the request is silently ignored.
            if (handler != null) {
                handler.removeZone(sender, zName);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
