/*
 * Lets an admin broadcast a named command with a JSON payload to every session held by one zone's
 * user manager. A GET with cmd and zone query parameters is repacked into JSON and forwarded to
 * the POST handler; otherwise the zone-message form page is returned. The POST handler runs
 * validateRequest first, then sends, echoes the request and logs at warn level.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PublicMessageZoneHttpRequest extends BaseAdminHttpRequest{
	private static Logger log = LogManager.getLogger(PublicMessageZoneHttpRequest.class);
	private final String CMD = "cmd";
	private final String MESS = "mess";
	private final String Z_NAME = "zone";
	public PublicMessageZoneHttpRequest(){
	
	}
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		// Only the first value of each query parameter is used. An absent mess parameter leaves
		// the payload as an empty JSON object.
		if(!mess.isEmpty() && mess.containsKey(CMD) && mess.containsKey(Z_NAME) && mess.containsKey(Z_NAME)){
			String cmdName = mess.get(CMD).get(0);
			String zName = mess.get(Z_NAME).get(0);
			JSONObject jSend = new JSONObject();
			if(mess.containsKey(MESS)){
				jSend = Utilities.parseJSON(mess.get(MESS).get(0));
			}
			
			JSONObject data = new JSONObject();
			data.put(CMD, cmdName);
			data.put(Z_NAME, zName);
			// The payload is nested as a JSON object, which is the form the POST handler reads
			// with getJSONObject.
			data.put(MESS, jSend);
			handleClientHttpPOSTRequest(sender, data);
		}else {
			String html = ext.htmlFrmPubMessZone();
			ext.sendHtmlText(sender, html);
		}
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		// This runs before any lookup, so forwarded GETs and direct POSTs are checked the same
		// way.
		validateRequest(sender);
		if(mess.has(CMD) && mess.has(Z_NAME)){
			String cmdName = mess.getString(CMD);
			String zName = mess.getString(Z_NAME);
			JSONObject jSend = new JSONObject();
			if(mess.has(MESS)){
				jSend = mess.getJSONObject(MESS);
			}
				
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			// Recipients are every session returned by the zone's user manager at this moment, not
			// just the sessions of a single room.
			List<Session> lss = zone.getUserManager().getAllSessions();
			ext.send(cmdName, jSend, lss);
			ext.sendPlainText(sender, mess.toString() + " send OK!");
			log.warn("Admin tool send Public Message to Zone: " + zName);
		}else {
			ext.sendHttpError(sender, "Public Message to Zone is wrong! data = " + mess.toString());
		}	
	}
}
