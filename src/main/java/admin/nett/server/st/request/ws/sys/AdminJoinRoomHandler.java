/*
 * Runs when an admin joins a room. It builds an admin menu from the "menu" part of the user's
 * privilege data and sends it to that user as an HTML command. It then tells the room's logic
 * handler about the join. Only the handler step is inside the try, so a failure while building or
 * sending the menu escapes as an exception and the handler is not called.
 */
package admin.nett.server.st.request.ws.sys;

import admin.nett.server.st.AD_CMD;
import admin.nett.server.st.AdminExtension;
import admin.nett.v2.ilogic.ISystemHandler;

import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.BaseServerEventHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminJoinRoomHandler extends BaseServerEventHandler {
	private static final Logger log = LoggerFactory.getLogger(AdminJoinRoomHandler.class);
	public static final String KEY_MENU = "menu";

	@Override
	public void handleServerEvent(GEvent event) throws GException {
		Room room = (Room) event.getParameter(GEventParam.ROOM);
		User user = (User) event.getParameter(GEventParam.USER);
		// Produces a label such as "7(lobby)" from the room id and name, used only for logging.
		String roomJoin = room.getId() + "(" + room.getName() + ")";
		log.info("user:{}, roomJoin:{}", user.getName(), roomJoin);
		AdminExtension ext = (AdminExtension) getParentExtension();
		// The privilege data is the JSON attached at login from the account record.
		JSONObject filterMenu = user.getPrivilege().data();
		// getJSONObject throws if the privilege data has no "menu" object, which ends this method
		// before the join is passed to the room logic.
		String menu = ext.htmlAdminMenu(filterMenu.getJSONObject(KEY_MENU));
		getApi().sendToUser(user, AD_CMD.ADMIN_HTML_REQ.getCmd(), "<br> ................ MENU ADMIN PAGE .............. <br>" + menu);
		// Guards only the logic lookup and joinRoom, so a logic failure is logged without undoing
		// the menu already sent.
		try {
            ISystemHandler handler = AdminExtension.getLogic(room);
            if (handler != null) {
                handler.joinRoom(user);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}

}
