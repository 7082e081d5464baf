package admin.nett.server.st.request.http.ext.game;

import admin.nett.server.st.request.base.ext.BaseAdminGameHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.User;
import nett.server.st.game.extension.GExtensionHTTP;

import org.json.JSONObject;

/**
 * Sends the start/stop dealer page, then also forwards the request to the extension of the zone
 * given as "zone".
 */
public class PageIndexStartStopDealerGame extends BaseAdminGameHttpRequest{

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		validateRequest(sender);
		String html = this.ext.htmlStartStopDealerGame();
		ext.sendHtmlText(sender, html) ;
		//forward the request to the extension of the zone named by the "zone" parameter
		if (mess.containsKey("zone")) {
			String zName = mess.get("zone").get(0);
			GExtensionHTTP ext = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			// The whole query map's toString is forwarded as the payload.
			ext.handleHTTPClientRequest(getCmd(), sender, new StringBuilder(mess.toString()));
		}
		
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception{
		// Only GET is served; POST always throws.
		throw new IOException("POST No Support");
		
	}

}
