/*
 * Lets an admin remove a whole zone by name and then shows information on the remaining zones. A
 * GET with a zone parameter is forwarded to the POST handler as JSON; otherwise the remove-zone
 * form is returned. The POST handler runs validateRequest, looks the zone up by name, hands it to
 * the zone manager for removal, and logs at warn level.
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

public class RemoveZoneHttpRequest extends BaseAdminHttpRequest{
	private static Logger log = LogManager.getLogger(RemoveZoneHttpRequest.class);
	private final String Z_NAME = "zone";
	public RemoveZoneHttpRequest(){
	
	}
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		if(!mess.isEmpty() && mess.containsKey(Z_NAME)){
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject();
			data.put(Z_NAME, zName);
			// Sending GET data through the POST handler keeps the validation and the removal in
			// one path.
			handleClientHttpPOSTRequest(sender, data);
		}else {
			String html = ext.htmlFrmRemoveZone();
			ext.sendHtmlText(sender, html);
		}
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)){
			String zName = mess.getString(Z_NAME);
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			// The zone manager removes the zone object that was just looked up by name, not the
			// name itself.
			AppNettServer.getInstance().getZoneManager().remove(zone);
			result += "Remove Zone:"+zName+" OK! <br>";
			// The zone listing is built after the removal, so the removed zone's state is not what
			// gets shown.
			result += Utilities.jsonToHtml(ext.htmlAllZoneInfo());
			log.warn("Admin tool Remove Zone: " + zName);
		}else {
			result = "Zone xml name is wrong! data = " + mess.toString();
		}	
		// Both branches end in this single HTML reply.
		ext.sendHtmlText(sender, result);
	}
}
