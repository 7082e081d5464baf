/*
 * Lets an admin remove one room, named by zone and room, and then shows the zone's remaining state
 * as HTML. A GET with both zone and room parameters is forwarded to the POST handler as JSON; any
 * other GET gets the remove-room form. The POST handler runs validateRequest, looks up the zone
 * and then the room within it, removes the room through the extension API, and logs at warn level.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class RemoveRoomHttpRequest extends BaseAdminHttpRequest{
	private static Logger log = LogManager.getLogger(RemoveRoomHttpRequest.class);
	private final String Z_NAME = "zone";
	private final String R_NAME = "room";
	public RemoveRoomHttpRequest(){
	
	}
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		if(!mess.isEmpty() && mess.containsKey(Z_NAME) && mess.containsKey(R_NAME)){
			String zName = mess.get(Z_NAME).get(0);
			String rName = mess.get(R_NAME).get(0);
			JSONObject data = new JSONObject();
			data.put(Z_NAME, zName);
			data.put(R_NAME, rName);
			// Both names must be present for the GET to forward; if either is missing, the form
			// page is sent instead.
			handleClientHttpPOSTRequest(sender, data);
		}else {
			String html = ext.htmlFrmRemoveRoom();
			ext.sendHtmlText(sender, html);
		}
	}
	
	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME) && mess.has(R_NAME)){
			String zName = mess.getString(Z_NAME);
			String rName = mess.getString(R_NAME);
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			// The room is found inside the named zone, so a room name is only matched within that
			// zone.
			Room room = zone.getRoomByName(rName);			
			// The removal goes through the extension's API with the flag arguments passed as they
			// stand.
			ext.getApi().removeRoom(room, false, true);
			result += "Zone: "+zName+" Remove Room:" + rName + " OK! <br>";
			// The zone is rendered after the removal, so the reply shows the rooms that remain.
			result += Utilities.jsonToHtml(zone.toJsonFull(0));
			log.warn("Admin tool Zone: " + zName + " Remove Room:" + rName);
		}else {
			result = "Data Remove Room is wrong! data = " + mess.toString();
		}	
		// One reply is sent for both the success and the error branch.
		ext.sendHtmlText(sender, result);
	}
}
