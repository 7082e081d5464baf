/*
 * Lets an admin broadcast a named command with a JSON payload to every session in one room of one
 * zone. A GET that carries cmd, zone and room query parameters is repacked into a JSON object and
 * passed to the POST handler, so both entry points share one send path. A GET missing any of them
 * gets the room-message form page instead. The POST handler runs validateRequest before any
 * lookup, sends to the room's session list, echoes the request back to the admin as plain text and
 * logs the action at warn level.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PublicMessageRoomHttpRequest extends BaseAdminHttpRequest{
	private static Logger log = LogManager.getLogger(PublicMessageRoomHttpRequest.class);
	/**
	 * These keys are used both as query parameter names and as JSON field names, so the GET
	 * handler can copy values across under the same key for the POST handler to read.
	 */
	private final String CMD = "cmd";
	private final String MESS = "mess";
	private final String Z_NAME = "zone";
	private final String R_NAME = "room";
	public PublicMessageRoomHttpRequest(){
	
	}
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		if(!mess.isEmpty() && mess.containsKey(CMD) && mess.containsKey(Z_NAME) && mess.containsKey(R_NAME)){
			// Only the first value of each query parameter is used; any repeats are ignored.
			String cmdName = mess.get(CMD).get(0);
			String zName = mess.get(Z_NAME).get(0);
			String rName = mess.get(R_NAME).get(0);
			JSONObject jSend = new JSONObject();
			// The mess parameter is optional, and without it an empty JSON object is sent as the
			// payload.
			if(mess.containsKey(MESS)){
				jSend = Utilities.parseJSON(mess.get(MESS).get(0));
			}
			
			JSONObject data = new JSONObject();
			data.put(CMD, cmdName);
			data.put(Z_NAME, zName);
			data.put(R_NAME, rName);
			// The payload is stored as a nested JSON object rather than a string, which matches
			// the getJSONObject read in the POST handler.
			data.put(MESS, jSend);
			handleClientHttpPOSTRequest(sender, data);
		}else {
			String html = ext.htmlFrmPubMessRoom();
			ext.sendHtmlText(sender, html);
		}
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		// The check comes first, so a GET that forwards here and a direct POST pass the same
		// validation.
		validateRequest(sender);
		if(mess.has(CMD) && mess.has(Z_NAME) && mess.has(R_NAME)){
			String cmdName = mess.getString(CMD);
			String zName = mess.getString(Z_NAME);
			String rName = mess.getString(R_NAME);
			JSONObject jSend = new JSONObject();
			if(mess.has(MESS)){
				jSend = mess.getJSONObject(MESS);
			}
				
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			Room room = zone.getRoomByName(rName);
			// The session list is read at send time, so only sessions in the room at this moment
			// receive the message.
			List<Session> lss = room.getSessionList();
			ext.send(cmdName, jSend, lss);
			ext.sendPlainText(sender, mess.toString() + " send OK!");
			log.warn("Admin tool send Public Message to Room:" + rName + " of Zone: " + zName);
		}else {
			ext.sendHttpError(sender, "Public Message to Zone is wrong! data = " + mess.toString());
		}	
	}
}
