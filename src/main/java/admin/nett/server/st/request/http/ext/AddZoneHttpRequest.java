/*
 * Loads a new zone by name from the admin tool and marks it ready. A GET without a zone parameter
 * returns the form. Otherwise the first value is forwarded as JSON to the POST handler. That
 * handler validates the sender, loads the zone, calls serverReady on it and replies with an HTML
 * summary of the zone.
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

public class AddZoneHttpRequest extends BaseAdminHttpRequest
{
	private static Logger	log		= LogManager.getLogger(AddZoneHttpRequest.class);
	private final String	Z_NAME	= "zone";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		if (mess.isEmpty() || !mess.containsKey(Z_NAME))
		{
			String html = ext.htmlFrmAddZone();
			ext.sendHtmlText(sender, html);
			return;
		}
		String zName = mess.get(Z_NAME).get(0);
		JSONObject data = new JSONObject();
		data.put("zone", zName);
		handleClientHttpPOSTRequest(sender, data);
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		validateRequest(sender);
		String result = "";
		if (mess.has(Z_NAME))
		{
			String zName = mess.getString(Z_NAME);
			Zone zone = AppNettServer.getInstance().getZoneManager().loadNewZone(zName);
			// Runs after loadNewZone and before the zone is rendered into the reply.
			AppNettServer.getInstance().getApi().serverReady(zone);
			result += "Add Zone:" + escapeHtml(zName) + " OK! <br>";
			result += Utilities.jsonToHtml(zone.toJsonFull(0));
			log.warn("Admin tool Add Zone: " + zName);

		} else
		{
			// The raw request data is escaped before being echoed, because it goes into an HTML
			// reply.
			result += "Zone xml name is wrong! data = " + escapeHtml(mess.toString());
		}
		ext.sendHtmlText(sender, result);
	}

	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
