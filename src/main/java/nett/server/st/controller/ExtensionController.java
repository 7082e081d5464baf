/*
 * Handles a client's extension call on a worker thread of AbstractController. It resolves the
 * sender's zone and registered User from the session, reads the command and its parameters from
 * the request JSON, and passes them to the zone's extension. Lookup failures throw
 * GExtensionException, which run logs; failures inside the extension are logged here instead.
 */
package nett.server.st.controller;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GExtensionException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.game.message.IRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension requests refer to calls that are handled by the extender of
 * the nett server
 */
public class ExtensionController extends AbstractController {
    private static final Logger log = LoggerFactory.getLogger(ExtensionController.class);

    /**
     * Keys in the request content: "c" holds the command name and "p" its parameters object.
     */
    public static final String KEY_EXT_CMD = "c";
    public static final String KEY_EXT_PARAMS = "p";
    public static final String KEY_ROOMID = "r";

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void processRequest(IRequest request) throws Exception {
    	Session session = request.getSender();
        String zoneName = session.getZone();

        Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
        if (zone == null) {
            throw new GExtensionException("Extension Request refused. zone is not exit: " + session);
        }
        User sender = zone.getUserManager().getUserById(session.getId()) ;
        if (sender == null) {
            throw new GExtensionException("Extension Request refused. Sender is not a User: " + session);
        }

        JSONObject reqObj = request.getContent();

        // org.json's getString throws JSONException when the key is missing, and that also reaches
        // run's log; the check below catches an empty command.
        String cmd = reqObj.getString(KEY_EXT_CMD);
        if (cmd == null || cmd.length() == 0) {
            throw new GExtensionException("Extension Request refused. Missing CMD. " + sender);
        }

        GExtension extension = zone.getExtension();
        if (extension == null) {
            throw new GExtensionException( String.format("No extensions can be invoked: zone: %s", zone.getName()));
        }

        // The time is updated before the extension runs, so it changes even if parsing the
        // parameters or the handler then fails.
        sender.updateLastRequestTime();
        try{
	            // A missing "p" object throws here inside the try, so the handler is skipped and
	            // only the log entry below records it.
	            JSONObject params = reqObj.getJSONObject(KEY_EXT_PARAMS);
	            extension.handleClientRequest(cmd, sender, params);
        	}catch(Exception e) {
        		log.error("Error while handling client request in extension: " + extension.toString() +
                        " , Extension Cmd: " + cmd +" , "
                        + e.getMessage(), e);
        	}
    }
}
