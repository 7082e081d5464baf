/*
 * Forces a pending update in a named game zone from the admin tool. A GET with both "zone" and
 * "mess" is repacked as JSON and handled as a POST, while a GET missing either gets the form
 * instead. The POST path forwards the JSON text, under this handler's command, to the zone's
 * GExtensionHTTP extension, then replies in plain text and logs a warning.
 */
package admin.nett.server.st.request.http.ext.game;

import admin.nett.server.st.request.base.ext.BaseAdminGameHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.User;
import nett.server.st.game.extension.GExtensionHTTP;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ForceUpdatePendingHttpRequest extends BaseAdminGameHttpRequest{
	private static Logger log = LogManager.getLogger(ForceUpdatePendingHttpRequest.class);
	private final String MESS = "mess";
	private final String Z_NAME = "zone";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		// Both keys are needed: zone=z1&mess=42 becomes {"zone":"z1","mess":"42"}, and only the
		// first value of a repeated key is used.
		if (!mess.isEmpty() && mess.containsKey(Z_NAME) && mess.containsKey(MESS) ) {
			String zName = mess.get(Z_NAME).get(0);
			String pendingId = mess.get(MESS).get(0);
			JSONObject data = new JSONObject() ;
			data.put(Z_NAME, zName) ;
			data.put(MESS, pendingId);
			
			handleClientHttpPOSTRequest(sender, data);

		} else {
			String html = ext.htmlFrmForceUpdPendingGame();
			ext.sendHtmlText(sender, html);
		}
		
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		if(mess.has(Z_NAME) && mess.has(MESS)) {
			String zName = mess.getString(Z_NAME);
			// This local ext is the zone's extension, looked up by name, and it hides the
			// inherited field; the reply goes out through this.ext.
			GExtensionHTTP ext = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			ext.handleHTTPClientRequest(getCmd(), sender, new StringBuilder( mess.toString()));
			
			this.ext.sendPlainText(sender, mess.toString() + " update pending OK!");
			log.warn("Admin tool force update pending Game: " + zName);
			
		}else {
			this.ext.sendHttpError(sender, "Force update pending Game data is wrong! data = " + mess.toString());
			
		}
		
	}

}
