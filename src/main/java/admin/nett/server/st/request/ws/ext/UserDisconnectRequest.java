/*
 * Handles an admin client's request to disconnect a named user, either from one room of a zone or
 * from the whole zone. The logic handler is looked up from the room the sender last joined. The
 * JSON params carry the zone name, the user name and an optional room id. Any exception is caught
 * and logged, not propagated.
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

public class UserDisconnectRequest extends BaseClientRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(UserDisconnectRequest.class);
    private static final String Z_NAME = "zn";
    private static final String R_ID = "ri";
    private static final String U_NAME = "un";

    @Override
    public void handleClientRequest(User sender, JSONObject params) throws GException {
        try {
            long roomID = sender.getLastJoinedRoom();
            Room room = getParentExtension().getParentZone().getRoomById(roomID);
            // If no handler is registered for the sender's last joined room, the request is
            // ignored and nothing is sent.
            IExtensionHandler handler = AdminExtension.getLogic(room);
            if (handler != null) {
                // Both names are read with getString before the branch, so a request missing zn or
                // un throws here and ends in the catch block.
                String zName = params.getString(Z_NAME);
                String uName =  params.getString(U_NAME);
                // The room path needs both zn and ri. For example, params {zn, un} without ri go
                // to disUserOfZone.
                if (params.has(Z_NAME) && params.has(R_ID)) {
                    long rID = params.getLong(R_ID);
                    handler.disUserOfRoom(sender, zName ,rID, uName);
                } else {
                    handler.disUserOfZone(sender, zName, uName);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
