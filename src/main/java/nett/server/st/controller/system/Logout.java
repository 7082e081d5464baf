/*
 * Logs a user out by resolving the sender's session to a user and passing that user to the server
 * API's logout.
 */
package nett.server.st.controller.system;

import nett.server.st.AppNettServer;
import nett.server.st.controller.BaseControllerCommand;
import nett.server.st.controller.SystemRequest;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GRequestValidationException;
import nett.server.st.game.message.IRequest;

public class Logout extends BaseControllerCommand {

	public Logout() {
		super(SystemRequest.Logout);
	}

	@Override
	public boolean validate(IRequest request) throws GRequestValidationException {
		return true;
	}

	@Override
	public void execute(IRequest request) throws Exception {
		// getUser is used instead of checkRequestPermissions; a session with no user ends in an
		// IllegalArgumentException rather than a logout.
		User sender = getUser(request.getSender());

		if (sender == null) {
			throw new IllegalArgumentException("Logout failure. Session is not logged in: " + request.getSender());
		}
		AppNettServer.getInstance().getApi().logout(sender);
	}

}
