/*
 * Logs a session in, either directly or by handing the request to a USER_LOGIN event for zones
 * with custom login. validate requires username, password and zone name. For a custom-login zone
 * it rejects a session already logged in or mid-login, marks the session as processing, dispatches
 * the event and returns false. Otherwise it returns true, and execute passes the credentials, zone
 * name and optional login data to the server API.
 */
package nett.server.st.controller.system;

import java.util.HashMap;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.controller.BaseControllerCommand;
import nett.server.st.controller.SystemRequest;
import nett.server.st.data.Session;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.event.GEventSysParam;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.event.GSystemEvent;
import nett.server.st.game.exception.GRequestValidationException;
import nett.server.st.game.message.IRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Login extends BaseControllerCommand {
	private static final Logger log = LoggerFactory.getLogger(Login.class);

	public static final String KEY_USERNAME = "un";
	public static final String KEY_PASSWORD = "pw";
	public static final String KEY_ZONENAME = "zn";
	public static final String KEY_PARAMS = "p";
	public static final String KEY_ID = "id";
	public static final String LOGIN_DATA = "ld";

	public Login() {
		super(SystemRequest.Login);
	}

	@Override
	public boolean validate(IRequest request) throws GRequestValidationException {
		boolean res = true;

		JSONObject object = request.getContent();

		// Only presence is checked here; an unknown zone name skips the custom branch and leaves
		// res true.
		if (!object.has(KEY_USERNAME) || !object.has(KEY_PASSWORD) || !object.has(KEY_ZONENAME)) {
			throw new GRequestValidationException("Bad Login Request. Essential parameters are missing. Client API is probably fake.");
		} else {
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(object.getString(KEY_ZONENAME));
			if (zone != null && zone.isCustomLogin()) {
				Session ssLogin = request.getSender();
				// Either check blocks a repeat attempt; once the processing flag is set below,
				// another login on this connection fails here while the flag stays set.
				if (zone.checkConnecionRepeatedLogin(ssLogin.getId()) || ssLogin.loginProcessing() ) {
					log.error("LOGIN ALREADY OR PROCESS RUNING  ==>> connect ID: " + request.getSender().getId());
					throw new GRequestValidationException("Too many login requests in one connection. Client is probably fake or hack.");
				} else {
					log.info("LOGIN Countinue SESSION ID: " + request.getSender().getId());
					// Custom login: hand the request over to the USER_LOGIN event and defer execution
					Map<GEventSysParam, Object> sysParams = new HashMap<GEventSysParam, Object>();
					// The event carries this command class and the original request, so the
					// request content travels with it.
					sysParams.put(GEventSysParam.NEXT_COMMAND, Login.class);
					sysParams.put(GEventSysParam.REQUEST_OBJ, request);

					Map<GEventParam, Object> userParams = new HashMap<GEventParam, Object>();
					userParams.put(GEventParam.ZONE, zone);
					userParams.put(GEventParam.SESSION, ssLogin);
					userParams.put(GEventParam.LOGIN_NAME, object.getString(KEY_USERNAME));
					userParams.put(GEventParam.LOGIN_PASSWORD, object.getString(KEY_PASSWORD));

					// Defaults to an empty object, so LOGIN_IN_DATA always holds a JSONObject.
					JSONObject loginData = new JSONObject();
					if (object.has(LOGIN_DATA)) {
						loginData = object.getJSONObject(LOGIN_DATA);
					}
					userParams.put(GEventParam.LOGIN_IN_DATA, loginData);
					// Set only once the request has been read, right before the event takes over.
					ssLogin.loginProcessing(true);

					AppNettServer.getInstance().getEventManager().dispatchEvent(new GSystemEvent(GEventType.USER_LOGIN, userParams, sysParams));
					// Only the custom-login branch returns false; every other valid request keeps
					// res true.
					res = false;
				}
			}
			
		}

		return res;
	}

	@Override
	public void execute(IRequest request) throws Exception {
		JSONObject reqObj = request.getContent();
		String zoneName = reqObj.getString(KEY_ZONENAME);
		String userName = reqObj.getString(KEY_USERNAME);
		String password =  reqObj.getString(KEY_PASSWORD);

		// As in validate, an empty JSONObject is passed to login when "ld" is absent.
		JSONObject loginData = new JSONObject();
		if (reqObj.has(LOGIN_DATA)) {
			loginData = reqObj.getJSONObject(LOGIN_DATA);
			log.debug("SSId:" + request.getSender().getId() + " loginData:" + loginData.toString());
		}

		AppNettServer.getInstance().getApi().login(request.getSender(), userName, password, zoneName, loginData);

	}

}
