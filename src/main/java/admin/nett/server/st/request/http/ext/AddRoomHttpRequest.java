/*
 * Adds a named room to an existing zone from the admin tool. A GET without both zone and room
 * parameters returns the HTML form. With both, the first values are packed into a JSON object and
 * passed to the POST handler. Both entry points then share one path: validateRequest, room
 * creation, and an HTML report of the zone's full state.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AddRoomHttpRequest extends BaseAdminHttpRequest
{
	private static Logger	log		= LogManager.getLogger(AddRoomHttpRequest.class);
	private final String	Z_NAME	= "zone";
	private final String	R_NAME	= "room";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		if (mess.isEmpty() || !mess.containsKey(Z_NAME) || !mess.containsKey(R_NAME))
		{
			String html = ext.htmlFrmAddRoom();
			ext.sendHtmlText(sender, html);
			return;
		}
		String zNames = mess.get(Z_NAME).get(0);
		String rNames = mess.get(R_NAME).get(0);
		JSONObject data = new JSONObject();
		data.put("zone", zNames);
		data.put("room", rNames);
		handleClientHttpPOSTRequest(sender, data);
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		// Checks the sender before any input is read, for both the direct POST route and the
		// forwarded GET route.
		validateRequest(sender);
		String result = "";
		if (mess.has(Z_NAME) && mess.has(R_NAME))
		{
			String zName = mess.getString(Z_NAME);
			String rName = mess.getString(R_NAME);
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			CreateRoomSettings rst = new CreateRoomSettings();
			rst.setName(rName);

			// Only the room name is set on the settings; every other creation option comes from
			// CreateRoomSettings defaults and the literal arguments here.
			ext.getApi().createRoom(zone, rst, null, false, null, false, true);
			result += "Zone: " + escapeHtml(zName) + " Add Room:" + escapeHtml(rName) + " OK! <br>";
			result += Utilities.jsonToHtml(zone.toJsonFull(0));
			log.warn("Admin tool Zone: " + zName + " Add Room:" + rName);

		} else
		{
			result += "Data Add Room is wrong! data = " + escapeHtml(mess.toString());
		}
		ext.sendHtmlText(sender, result);
	}

	private static String escapeHtml(String s)
	{
		// Ampersand is replaced first so the entities added by later replacements are not escaped
		// twice; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
