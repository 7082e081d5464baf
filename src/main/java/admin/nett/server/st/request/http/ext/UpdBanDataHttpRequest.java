/*
 * Reloads the ban data on each GET and sends it back as HTML text; POST is refused with an
 * IOException.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.game.entity.User;
import nett.server.st.manager.BanManager;

import org.json.JSONObject;

public class UpdBanDataHttpRequest extends BaseAdminHttpRequest{
	

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		validateRequest(sender);
		BanManager ban = getApi().banManager();
		// initData runs before getBanData, so the reply reflects the reinitialised data.
		ban.initData();
		String banData = ban.getBanData();
		// The ban data is sent without conversion, unlike the account data handler, which goes
		// through XML to JSON.
		ext.sendHtmlText(sender, banData);
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		throw new IOException("POST No Support");
	}
}
