/*
 * Logs the admin zone's name and room list when the ready event arrives; nothing else is read or
 * changed.
 */
package admin.nett.server.st.request.ws.sys;

import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.BaseServerEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SERVER_READY of the admin zone: the admin tool is open for logins.
 */
public class AdminReadyHandler extends BaseServerEventHandler {
	private static final Logger log = LoggerFactory.getLogger(AdminReadyHandler.class);

	@Override
	public void handleServerEvent(GEvent event) throws GException {
		// The ZONE parameter is cast without a check, so the event must carry a Zone under it.
		Zone zone = (Zone) event.getParameter(GEventParam.ZONE);
		log.info("Admin tool ready, zone: {} room: {}", zone.getName(), zone.getRoomList());
	}

}
