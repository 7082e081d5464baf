/*
 * Lets an admin stop a running zone extension by zone name. A GET with a zone parameter is
 * forwarded to the POST handler as JSON; otherwise the stop form is returned. The POST handler
 * fetches the zone's extension, refuses with an IOException if it is already marked stopped, then
 * sets the stopped flag and calls destroy, replying with the zone state. StartExtensionHttpRequest
 * reverses this through the same flag.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.User;
import nett.server.st.game.extension.GExtensionHTTP;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class StopExtensionHttpRequest extends BaseAdminHttpRequest{
	private static Logger log = LogManager.getLogger(StopExtensionHttpRequest.class);
	private final String Z_NAME = "zone";
	public StopExtensionHttpRequest(){
	
	}

	@Override
	public void handleClientHttpGETRequest(User sender,
			Map<String, List<String>> mess) throws Exception {
		if(!mess.isEmpty() && mess.containsKey(Z_NAME)){
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject();
			data.put(Z_NAME, zName);
			handleClientHttpPOSTRequest(sender, data);
		}else {
			String html = ext.htmlFrmStopExt();
			ext.sendHtmlText(sender, html);
		}
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)){
			String zName = mess.getString(Z_NAME);
			// The cast requires the zone's extension to be a GExtensionHTTP; any other type raises
			// ClassCastException.
			GExtensionHTTP extBase = (GExtensionHTTP)AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			// Stopping twice is refused, so destroy runs only once for each start.
			if(extBase.isServerStoped()){
				throw new IOException(GErrorCode.ERROR_EXTENSION_STOPED.name());
			}
			
			// The stopped flag is set before destroy, which is the reverse of the start order,
			// where init runs before the flag is cleared.
			extBase.setServerStoped(true);
			extBase.destroy();
			result += "Stop Ext Zone:"+zName+" OK! <br>";
			// The zone is still reachable through the extension after destroy and is rendered for
			// the reply.
			result += Utilities.jsonToHtml(extBase.getParentZone().toJsonFull(0));
			log.warn("Admin tool Stop Extension: " + zName);
		}else {
			result = "Extension name is wrong! data = " + mess.toString();
		}	
		ext.sendHtmlText(sender, result);
	}
}
