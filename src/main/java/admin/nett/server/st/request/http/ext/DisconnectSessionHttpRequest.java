/*
 * Disconnects a session chosen by id or by name, then shows the state of all zones. GET only
 * forwards an id parameter and returns the form without one, so name-based disconnects arrive only
 * through a POST body. The POST handler validates the sender and appends the all-zone HTML view to
 * the result text in every branch, including when neither key matched.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.game.entity.User;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DisconnectSessionHttpRequest extends BaseAdminHttpRequest
{
	private static Logger	log		= LogManager.getLogger(DisconnectSessionHttpRequest.class);
	private final String	U_ID	= "id";
	private final String	U_NAME	= "name";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> params) throws Exception
	{
		if (params.isEmpty() || !params.containsKey(U_ID))
		{
			String html = ext.htmlFrmDisconectSS();
			ext.sendHtmlText(sender, html);
			return;
		}

		String id = params.get(U_ID).get(0);
		JSONObject data = new JSONObject();
		data.put(U_ID, id);
		handleClientHttpPOSTRequest(sender, data);

	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject jO) throws Exception
	{
		validateRequest(sender);
		String result = "";
		// Checked first, so a body holding both id and name disconnects by id and ignores the
		// name.
		if (jO.has(U_ID))
		{
			String id = jO.getString(U_ID);
			ext.disconnectSessionById(id);
			result = "disconnect session: " + escapeHtml(id) + " is " + "success!";
			log.warn("Admin tool disconnect session: " + id);
		} else if (jO.has(U_NAME))
		{
			String ssName = jO.getString(U_NAME);
			ext.disconnectSessionByName(ssName);
			result = "disconnect session: " + escapeHtml(ssName) + " is " + "success!";
			log.warn("Admin tool disconnect session: " + ssName);
		} else
		{
			result = "session disconnect is wrong! data = " + escapeHtml(jO.toString());
		}

		// Fetched after the disconnect call, so in each branch the reply pairs the result line
		// with the zone listing as it stands at that point.
		JSONObject info = ext.htmlAllZoneInfo();
		ext.sendHtmlText(sender, result + "<br>" + Utilities.jsonToHtml(info));
	}

	private static String escapeHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
