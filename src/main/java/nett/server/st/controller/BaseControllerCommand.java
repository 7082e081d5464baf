package nett.server.st.controller;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.game.message.IRequest;

/**
 * Base of the system commands: knows its request id and finds the logged-in user of a session.
 */
public abstract class BaseControllerCommand implements IControllerCommand {

	protected final int id;

	public BaseControllerCommand(int id) {
		this.id = id;
	}

	@Override
	public Object preProcess(IRequest request) throws Exception {
		return null;
	}

	/**
	 * The user the sender is logged in as; a sender that is not logged in is refused.
	 */
	protected User checkRequestPermissions(IRequest request) {
		User user = getUser(request.getSender());
		if (user == null) {
			throw new GRuntimeException("Request " + id + " refused, session is not logged in: " + request.getSender());
		}
		return user;
	}

	/**
	 * The user of this session in its zone, or null when the session is not logged in.
	 */
	protected User getUser(Session session) {
		Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(session.getZone());
		return zone == null ? null : zone.getUserById(session.getId());
	}
}
