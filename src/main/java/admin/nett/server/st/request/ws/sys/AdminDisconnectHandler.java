/*
 * Server event handler that only logs the name of the user who disconnected, taken from the
 * event's USER parameter.
 */
package admin.nett.server.st.request.ws.sys;

import nett.server.st.game.entity.User;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.BaseServerEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminDisconnectHandler extends BaseServerEventHandler {
    private static final Logger log = LoggerFactory.getLogger(AdminDisconnectHandler.class);
    
    @Override
	public void handleServerEvent(GEvent event) throws GException {
		// The cast assumes the event carries a User under USER; a missing user would fail at
		// getName.
		User user = (User) event.getParameter(GEventParam.USER);
		log.info("user:{}", user.getName());
	}

}
