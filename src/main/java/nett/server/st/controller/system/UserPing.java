/*
 * Answers a ping by returning the request's content unchanged to the sender's session, addressed
 * to the core system controller. validate requires the ping key, and execute builds the response
 * and writes it.
 */
package nett.server.st.controller.system;

import nett.server.st.ConfigServer;
import nett.server.st.controller.BaseControllerCommand;
import nett.server.st.controller.SystemRequest;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GRequestValidationException;
import nett.server.st.game.message.IRequest;
import nett.server.st.game.message.IResponse;
import nett.server.st.game.message.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPing extends BaseControllerCommand {
	
	private static final Logger log = LoggerFactory.getLogger(UserPing.class);
	
	public static final String KEY_PING_ID = "p";

	public UserPing() {
		super(SystemRequest.OnUserPing);
	}

	@Override
	public boolean validate(IRequest request) throws GRequestValidationException {
		JSONObject content = request.getContent();

		// Only the presence of "p" is checked; its value is never read here and goes back inside
		// the echoed content.
		if (!content.has(KEY_PING_ID)) {
			throw new GRequestValidationException("No Ping id/name was specified");
		}

		return true;
	}

	@Override
	public void execute(IRequest request) throws Exception {
		User user = checkRequestPermissions(request);
		JSONObject content = request.getContent();
		// Echo the ping content back to the sender
		IResponse response = new Response();
		// The reply uses the same id that this command is registered under.
		response.setId(SystemRequest.OnUserPing);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		response.setRecipients(user.getSession());
		response.setContent(content);
		// A GException from write is logged and not rethrown, so a failed send does not fail the
		// command.
		try {
			response.write();
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}
}
