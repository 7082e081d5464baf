/*
 * Stops the dealer of a named game zone from the admin tool. A GET with "zone" is turned into
 * {"zone": name} and handled by the POST path, and a GET without it gets the stop form. The POST
 * path passes the JSON text with this handler's command to the zone's GExtensionHTTP extension. It
 * then replies with one HTML page: a status line, the stop form, then the start form. That order
 * is the reverse of the start handler's. Zone names and echoed data are escaped first.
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

public class StopDealerGameHttpRequest extends BaseAdminGameHttpRequest{
	private static Logger log = LogManager.getLogger(StopDealerGameHttpRequest.class);
	private final String Z_NAME = "zone";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		// Only the first "zone" value is kept, so zone=b&zone=c stops zone b.
		if (!mess.isEmpty() && mess.containsKey(Z_NAME)) {
			String zName = mess.get(Z_NAME).get(0);
			JSONObject data = new JSONObject() ;
			data.put(Z_NAME, zName) ;
			handleClientHttpPOSTRequest(sender, data );
			
		} else {
			String html = ext.htmlFrmStopDealerGame();
			ext.sendHtmlText(sender, html);
		}
		
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		validateRequest(sender);
		String result = "";
		if(mess.has(Z_NAME)) {
			String zName = mess.getString(Z_NAME);
			// The local ext is the zone extension and hides the inherited field; the reply page
			// comes from this.ext.
			GExtensionHTTP ext = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			ext.handleHTTPClientRequest(getCmd(), sender, new StringBuilder(mess.toString()));
			
			result = "Stop Dealer:" + escapeHtml(zName) + " OK!" ;
			log.warn("Admin tool Stop Dealer: " + zName);
			
		}else {
			// Only a POST body lacking "zone" lands here, and the escaped JSON is shown back to
			// the admin.
			result = "Zone xml name is wrong! data = " + escapeHtml(mess.toString()) ;
		}
		String pageStart = this.ext.htmlFrmStartDealerGame();
		String pageStop = this.ext.htmlFrmStopDealerGame();
		// The stop form comes before the start form, so the action just used stays on top.
		this.ext.sendHtmlText(sender, result+"<br>" + pageStop+"<br>" + pageStart);
		
	}

	/**
	 * Escapes the five HTML special characters one char at a time, so "a&b" becomes "a&amp;b".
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
