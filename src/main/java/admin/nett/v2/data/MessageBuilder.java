/*
 * Forwards to BaseAdmin4HttpRequest's envelope helpers, adding overloads that take a JSON object
 * or array as payload.
 */
package admin.nett.v2.data;

import admin.nett.server.st.request.base.ext.BaseAdmin4HttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {code, msg, data} envelope of the admin messages, as BaseAdmin4HttpRequest builds it.
 */
public class MessageBuilder {

	public static JSONObject makeJsonData(String data) {
		return BaseAdmin4HttpRequest.makeJsonData(data);
	}

	public static JSONObject makeJsonData(JSONObject data) {
		// Builds the string envelope first, then puts the object under DATA_KEY, which replaces
		// any value put there.
		return makeJsonData("").put(BaseAdmin4HttpRequest.DATA_KEY, data);
	}

	public static JSONObject makeJsonData(JSONArray data) {
		return makeJsonData("").put(BaseAdmin4HttpRequest.DATA_KEY, data);
	}

	public static JSONObject makeJsonError(String message) {
		return BaseAdmin4HttpRequest.makeJsonError(message);
	}
}
