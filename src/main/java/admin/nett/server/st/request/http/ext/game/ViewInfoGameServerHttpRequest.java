/*
 * Asks a named game zone to act on a view-info command from the admin tool. A GET with "zone" is
 * rewritten as {"zone": name} and handled as a POST, and a GET without it gets the view form. The
 * POST path forwards the JSON text, under this handler's command, to the zone's GExtensionHTTP
 * extension. It then answers with a status line and the same view form, so another zone can be
 * asked right away. Zone names and echoed data are escaped before they go into the page.
 */
package admin.nett.server.st.request.http.ext.game;

import admin.nett.server.st.request.base.ext.BaseAdminGameHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.User;
import nett.server.st.game.extension.GExtensionHTTP;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ViewInfoGameServerHttpRequest extends BaseAdminGameHttpRequest{
	private static Logger log = LogManager.getLogger(ViewInfoGameServerHttpRequest.class);
	private final String Z_NAME = "zone";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		// A repeated key such as zone=a&zone=b resolves to a, since only the first value is read.
		if (!mess.isEmpty() && mess.containsKey(Z_NAME) ) {
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject() ;
			data.put(Z_NAME, zName) ;
			handleClientHttpPOSTRequest(sender, data);
			
		} else {
			String html = ext.htmlFrmViewGameServer();
			ext.sendHtmlText(sender, html);
		}
		
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)) {
			String zName = mess.getString(Z_NAME);
			// The local ext is the zone's own extension and hides the inherited field, which still
			// serves the reply below.
			GExtensionHTTP ext = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			ext.handleHTTPClientRequest(getCmd(), sender, new StringBuilder(mess.toString()));
			
			result = "View info GameServer :" + escapeHtml(zName) + " OK!" ;
			log.warn("Admin tool Server show info Game : " + zName);
			
		}else {
			// Only a POST without "zone" reaches this branch, and the whole JSON is echoed,
			// escaped.
			result = "View info GameServer data is wrong! data = " + escapeHtml(mess.toString());
			
		}
		// Unlike the start and stop handlers, this page carries a single form, which is sent on
		// both branches.
		String html = this.ext.htmlFrmViewGameServer();
		this.ext.sendHtmlText(sender, result+"<br>" + html);
		
	}

	/**
	 * Escapes the five HTML special characters one char at a time, so "<z>" becomes "&lt;z&gt;".
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
