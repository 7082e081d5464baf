/*
 * Sends a command with a JSON payload to one user, found by name in a named zone. GET needs cmd,
 * user and zone; the optional mess parameter is parsed as JSON, and an empty object is used when
 * it is absent. Everything is then forwarded as JSON to the POST handler. POST validates the
 * sender, sends the command to the user and answers with plain text; missing keys produce an HTTP
 * error instead.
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

public class PrivateMessageHttpRequest extends BaseAdminHttpRequest
{
	private static Logger	log		= LogManager.getLogger(PrivateMessageHttpRequest.class);
	private final String	CMD		= "cmd";
	private final String	MESS	= "mess";
	private final String	U_NAME	= "user";
	private final String	Z_NAME	= "zone";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		if (mess.isEmpty() || !mess.containsKey(CMD) || !mess.containsKey(U_NAME) || !mess.containsKey(Z_NAME))
		{
			String html = ext.htmlFrmPrivateMess();
			ext.sendHtmlText(sender, html);
			return;
		}
		String cmdName = mess.get(CMD).get(0);
		String uName = mess.get(U_NAME).get(0);
		String zName = mess.get(Z_NAME).get(0);
		JSONObject jSend = new JSONObject();
		// Only the first mess value is used, and it must be JSON object text for the payload to be
		// built.
		if (mess.containsKey(MESS))
		{
			jSend = Utilities.parseJSON(mess.get(MESS).get(0));
		}
		JSONObject data = new JSONObject();
		data.put(Z_NAME, zName);
		data.put(U_NAME, uName);
		data.put(CMD, cmdName);
		data.put(MESS, jSend);
		handleClientHttpPOSTRequest(sender, data);

	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		validateRequest(sender);
		if (mess.has(CMD) && mess.has(U_NAME) && mess.has(Z_NAME))
		{
			String cmdName = mess.getString(CMD);
			String zName = mess.getString(Z_NAME);
			String uName = mess.getString(U_NAME);
			JSONObject jSend = new JSONObject();
			// A missing mess key falls back to an empty object, so the user still receives the
			// command with an empty payload.
			if (mess.has(MESS))
				jSend = mess.getJSONObject(MESS);
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			User user = zone.getUserByName(uName);
			ext.send(cmdName, jSend, user);
			// The reply echoes the whole request body, payload included, as plain text rather than
			// HTML.
			ext.sendPlainText(sender, mess.toString() + " send OK!");	
			log.warn("Admin tool send Private Message to user: "+uName);
		} else
		{
			ext.sendHttpError(sender, "Private Message is wrong! data = " + mess.toString());
		}

	}

}
