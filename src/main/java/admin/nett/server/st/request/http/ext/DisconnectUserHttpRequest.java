/*
 * Disconnects one user, looked up by name inside a named zone, from the admin tool. GET needs both
 * zone and user parameters and serves the form otherwise; with both, it forwards the first values
 * as JSON to the POST handler. POST validates the sender, resolves the zone through the zone
 * manager and the user through that zone, and asks the API to disconnect. It replies with an
 * escaped confirmation plus the zone's full state as HTML.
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

public class DisconnectUserHttpRequest extends BaseAdminHttpRequest
{
	private static Logger	log		= LogManager.getLogger(DisconnectUserHttpRequest.class);
	private final String	Z_NAME	= "zone";
	private final String	U_NAME	= "user";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		if (mess.isEmpty() || !mess.containsKey(Z_NAME) || !mess.containsKey(U_NAME))
		{
			String html = ext.htmlFrmDisconectUser();
			ext.sendHtmlText(sender, html);
			return;
		}
		String zName = mess.get(Z_NAME).get(0);
		String uName = mess.get(U_NAME).get(0);
		JSONObject data = new JSONObject();
		data.put("zone", zName);
		data.put("user", uName);
		handleClientHttpPOSTRequest(sender, data);
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		validateRequest(sender);
		String result = "";
		if (mess.has(Z_NAME) && mess.has(U_NAME))
		{
			String zName = mess.getString(Z_NAME);
			String uName = mess.getString(U_NAME);
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			User user = zone.getUserByName(uName);
			ext.getApi().disconnect(user);
			result += "Zone: " + escapeHtml(zName) + " Disconnect User:" + escapeHtml(uName) + " OK! <br>";
			// The zone snapshot is taken after the disconnect call, so it is rendered in the state
			// it has once disconnect returns.
			result += Utilities.jsonToHtml(zone.toJsonFull(0));
			// Logged unescaped at warn level, so each admin disconnect leaves a trace in the
			// server log.
			log.warn("Admin tool Zone: " + zName + " Disconnect User:" + uName);

		} else
		{
			result += "Data Disconnect User is wrong! data = " + escapeHtml(mess.toString());
		}
		ext.sendHtmlText(sender, result);
	}

	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
