/*
 * Serves an admin page that asks a named zone's extension to report FFMPEG info. A GET with a zone
 * query parameter is turned into a one-key JSON object and handled exactly like a POST, while a
 * GET without it only returns the form. The POST handler calls validateRequest, looks up the
 * zone's extension and forwards the getCmd command with the JSON text to it. It then replies with
 * a status line above the same form, HTML-escaping the zone name or raw data it echoes.
 */
package admin.nett.server.st.request.http.ext.media;

import admin.nett.server.st.request.base.ext.BaseAdminGameHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.User;
import nett.server.st.game.extension.GExtensionHTTP;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class InfoFFMPEGHttpRequest extends BaseAdminGameHttpRequest {

	private static Logger log = LogManager.getLogger(InfoFFMPEGHttpRequest.class);
	private final String Z_NAME = "zone";
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		if (!mess.isEmpty() && mess.containsKey(Z_NAME)) {
			// Only the first value of a repeated zone parameter is used, and an empty value list
			// would throw here.
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject();
			data.put(Z_NAME, zName);
			handleClientHttpPOSTRequest(sender, data);
		} else {
			String html = ext.htmlFrmViewInfoFFMPEG();
			ext.sendHtmlText(sender, html);
		}
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)){
			String zName = mess.getString(Z_NAME);
			// This local ext shadows the inherited field, so the reply below must use this.ext to
			// reach the admin extension's page helpers.
			GExtensionHTTP ext = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			ext.handleHTTPClientRequest(this.getCmd(), sender, new StringBuilder(mess.toString()));
			result = "View info FFMPEG :" + escapeHtml(zName) + " OK!";
			log.warn("Admin tool Server show info FFMPEG : " + zName);
		}else {
			result = "View info FFMPEG data is wrong! data = " + escapeHtml(mess.toString());
		}
		
		String html = this.ext.htmlFrmViewInfoFFMPEG();
		this.ext.sendHtmlText(sender, result + "<br>" + html);
	}

	/**
	 * Escapes the five HTML-special characters, for example a<b becomes a&lt;b. Null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
