/*
 * Reloads the account data on each GET and shows it as HTML, after converting it from XML to JSON;
 * POST is refused with an IOException.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.entity.AccountManager;
import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.game.entity.User;
import nett.server.st.util.Utilities;

import org.json.JSONObject;

public class UpdAccDataHttpRequest extends BaseAdminHttpRequest{
	

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception {
		validateRequest(sender);
		AccountManager accm = getApi().accountManager();
		// initData is called before getAccData on every request, so what is shown is read after
		// the reinitialisation.
		accm.initData();
		String accData = accm.getAccData();
		// The account data is XML text, so it is converted to JSON first and then rendered as
		// HTML.
		ext.sendHtmlText(sender, Utilities.jsonToHtml(Utilities.xmlToJson(accData)));
	}
	

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception {
		// Only GET is accepted here.
		throw new IOException("POST No Support");
	}
}
