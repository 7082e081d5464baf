/*
 * Sends the server configuration text from ConfigServer as an HTML reply to a GET, after
 * validateRequest checks the sender. POST is refused with an IOException.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.ConfigServer;
import nett.server.st.game.entity.User;

import org.json.JSONObject;

public class GetConfigInfoHttpRequest extends BaseAdminHttpRequest
{
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		// GET-only. The config text is sent as is, to a logged-in admin only.
		validateRequest(sender);
		// If validateRequest throws, the configuration is never read or sent.
		String info = ConfigServer.getInstance().getConfigInfos();
		ext.sendHtmlText(sender, info);
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		throw new IOException("POST No Support");
	}

}
