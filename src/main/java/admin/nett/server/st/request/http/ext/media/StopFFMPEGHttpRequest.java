/*
 * Serves an admin page that tells a named zone's extension to stop FFMPEG. A GET with a zone
 * parameter is rebuilt as a one-key JSON object and passed to the POST handler, and a bare GET
 * only shows the stop form. The POST handler calls validateRequest and forwards getCmd and the
 * JSON text to the zone's extension. It then answers with an escaped status line, the stop form
 * and the start form.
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

public class StopFFMPEGHttpRequest extends BaseAdminGameHttpRequest {

	private static Logger log = LogManager.getLogger(StopFFMPEGHttpRequest.class);
	private final String Z_NAME = "zone";
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		// An empty map short-circuits before containsKey, and either way a request without a zone
		// key gets only the stop form.
		if (!mess.isEmpty() && mess.containsKey(Z_NAME)) {
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject();
			data.put(Z_NAME, zName);
			handleClientHttpPOSTRequest(sender, data);
		} else {
			String html = ext.htmlFrmStopFFMPEG();
			ext.sendHtmlText(sender, html);
		}
	}
	
	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)){
			String zName = mess.getString(Z_NAME);
			GExtensionHTTP ext = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			ext.handleHTTPClientRequest(this.getCmd(), sender, new StringBuilder(mess.toString()));
			// The status is set only after handleHTTPClientRequest returns, so an exception from
			// it propagates out of this method and no page is sent.
			result = "Stop FFMPEG:" + escapeHtml(zName) + " OK!";
			log.warn("Admin tool Stop FFMPEG: " + zName);
		}else {
			result = "Zone data name is wrong! data = " + escapeHtml(mess.toString());
		}
		
		String pageStart = this.ext.htmlFrmStartFFMPEG();
		String pageStop = this.ext.htmlFrmStopFFMPEG();
		// The stop form is placed first here, ahead of the start form.
		this.ext.sendHtmlText(sender, result + "<br>" + pageStop + "<br>" + pageStart);
	}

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
