/*
 * Handles HTTP-side extension calls. It checks the zone and the command the same way as
 * ExtensionController, but wraps the session in a new GUser instead of looking up a registered
 * User. It passes the raw DataKey.DATA value to the zone's extension only when that extension is a
 * GExtensionHTTP.
 */
package nett.server.st.controller;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.GUser;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GExtensionException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.game.extension.GExtensionHTTP;
import nett.server.st.game.message.DataKey;
import nett.server.st.game.message.IRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension requests refer to calls that are handled by the extender of
 * the nett server
 */
public class ExtensionControllerHttp extends ExtensionController{
    private static final Logger log = LoggerFactory.getLogger(ExtensionControllerHttp.class);
	@Override
	public void processRequest(IRequest request) throws Exception {
		Session session = request.getSender();
        String zoneName = session.getZone();

        Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
        if (zone == null) {
            throw new GExtensionException("Extension Request refused. zone is not exit: " + session);
        }
        
		// A new GUser is built for each request, so the sender need not be registered in the
		// zone's user manager, and the last-request-time update below applies to this new object.
		User sender = new GUser(session);

        JSONObject reqObj = request.getContent();
        String cmd = reqObj.getString(KEY_EXT_CMD);
        if (cmd == null || cmd.length() == 0) {
            throw new GExtensionException("Extension Streaming Request refused. Missing CMD. ");
        }

        GExtension extension = zone.getExtension();
        if (extension == null) {
            throw new GExtensionException( String.format("No extensions can be invoked: zone: %s", zone.getName()));
        }

        sender.updateLastRequestTime();
        try{
        	// Any other extension type gets only an error log, and the request is dropped.
        	if(extension instanceof GExtensionHTTP) {
        		// The payload is passed untyped, so the handler receives whatever JSON value sits
        		// under the key; a missing key throws inside the try and is logged below.
        		Object msg =  reqObj.get(DataKey.DATA);
        		((GExtensionHTTP)extension).handleHTTPClientRequest(cmd, sender, msg);
        	}else {
        		log.error(String.format("No extensionsHTTP can be invoked: zone: %s cmd: %s",zoneName, cmd));
        	}
        	}catch(Exception e) {
        		log.error("Error while handling client request in extensionsHTTP: " + extension.toString() +
                        " , Extension Cmd: " + cmd +" , "
                        + e.getMessage(), e);
        	}
	}
}
