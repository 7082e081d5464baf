/*
 * Lets an admin reload a zone's extension by zone name and then shows the reloaded zone's state as
 * HTML. A GET with a zone parameter is forwarded to the POST handler as JSON; otherwise the reload
 * form page is returned. The POST handler always replies through one sendHtmlText call, with
 * either the result or an error text.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ReloadExtensionZoneHttpRequest extends BaseAdminHttpRequest{
	private static Logger log = LogManager.getLogger(ReloadExtensionZoneHttpRequest.class);
	private final String Z_NAME = "zone";
	public ReloadExtensionZoneHttpRequest(){
	
	}
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		if(!mess.isEmpty() && mess.containsKey(Z_NAME)){
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject();
			data.put(Z_NAME, zName);
			// The GET and POST paths both end in the same reload logic, so it is kept in one
			// place.
			handleClientHttpPOSTRequest(sender, data);
		}else {
			String html = ext.htmlFrmReloadExtension();
			ext.sendHtmlText(sender, html);
		}
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)){
			String zName = mess.getString(Z_NAME);
			// The zone returned by the reload is the one passed to serverReady and rendered below,
			// so all later steps work on the reloaded instance.
			Zone zone = AppNettServer.getInstance().getZoneManager().reloadNewExtension(zName);
			AppNettServer.getInstance().getApi().serverReady(zone);
			result += "Reload Extension:"+zName+" OK! <br>";
			// The zone's full JSON, built with an argument of 0, is turned into HTML for the
			// reply.
			result += Utilities.jsonToHtml(zone.toJsonFull(0));
			log.warn("Admin tool Reload Extension Zone: " + zName);
		}else {
			result = "Zone xml name is wrong! data = " + mess.toString();
		}	
		// A single send covers both branches, so the admin gets a reply either way.
		ext.sendHtmlText(sender, result);
	}
}
