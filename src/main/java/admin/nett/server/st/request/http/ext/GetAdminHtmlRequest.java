/*
 * Serves the admin page template after filling its placeholders. Host and websocket port come from
 * the local host lookup. If that lookup fails, the stack trace is printed and those two
 * placeholders stay in the page, while zone and cookie name are still filled from AdConfig. POST
 * is refused with an IOException.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.AdConfig;
import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import nett.server.st.ConfigServer;
import nett.server.st.game.entity.User;

import org.json.JSONObject;

public class GetAdminHtmlRequest extends BaseAdminHttpRequest
{

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		String info = ext.htmlPageAdmin();

		try
		{
			InetAddress ip = InetAddress.getLocalHost();
			String hostname = ip.getHostName();
			System.out.println("Your current IP address : " + ip);
			System.out.println("Your current Hostname : " + hostname);

			// Uses the numeric address rather than the hostname, so the page is pointed at an IP.
			info = info.replace("$$$host$$$", ip.getHostAddress());
			info = info.replace("$$$port$$$", String.valueOf(ConfigServer.portWebsocket));

		} catch (UnknownHostException e)
		{

			e.printStackTrace();
		}
		info = info.replace("$$$zone$$$", AdConfig.adminZone);
		info = info.replace("$$$cookie$$$", AdConfig.cookieName);
		ext.sendHtmlText(sender, info);
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		throw new IOException("POST No Support");
	}

}
