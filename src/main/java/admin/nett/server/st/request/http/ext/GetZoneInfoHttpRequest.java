/*
 * Answers a GET with zone information: validateRequest checks the sender, ext.htmlAllZoneInfo
 * builds a JSON object, and Utilities.jsonToHtml turns it into the HTML text that is sent. POST is
 * refused with an IOException.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.game.entity.User;
import nett.server.st.util.Utilities;

import org.json.JSONObject;

public class GetZoneInfoHttpRequest extends BaseAdminHttpRequest
{
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		// GET-only. The zone JSON is rendered as HTML, for a logged-in admin only.
		validateRequest(sender);
		JSONObject info = ext.htmlAllZoneInfo();
		// The JSON is converted before sending because sendHtmlText takes text, not a JSONObject.
		ext.sendHtmlText(sender,Utilities.jsonToHtml( info));
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		throw new IOException("POST No Support");
	}

}
