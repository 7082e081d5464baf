/*
 * Runs when a user logs into a zone and moves them straight into the admin room. That room is
 * found in the zone by the name set in AdConfig.adminRoom. The room-join event that follows is
 * handled by AdminJoinRoomHandler, which sends the menu.
 */
package admin.nett.server.st.request.ws.sys;

import admin.nett.server.st.AdConfig;

import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.BaseServerEventHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminJoinZoneHandler extends BaseServerEventHandler {
	private static final Logger log = LoggerFactory.getLogger(AdminJoinZoneHandler.class);

	@Override
	public void handleServerEvent(GEvent event) throws GException {
		Zone zone = (Zone) event.getParameter(GEventParam.ZONE);
		User user = (User) event.getParameter(GEventParam.USER);
		// The login data is read only for the log line.
		JSONObject lgData = (JSONObject) event.getParameter(GEventParam.LOGIN_IN_DATA);
		log.info("zone:{}, user:{}, lgData:{}", zone.getName(), user.getName(), lgData);
		// join room admin
		Room adRoom = zone.getRoomByName(AdConfig.adminRoom);
		// The third argument is passed as null and the two flags as true; their meaning is defined
		// by the joinRoom API.
		getApi().joinRoom(user, adRoom, null, true, true);
	}

}
