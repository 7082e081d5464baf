/*
 * Answers a request that matched no valid admin action with an HTTP error. The JSON body holds
 * error flag 1, a message naming the method, the received data and a short form of the sender. GET
 * parameters are wrapped as a JSON object first, so both methods share one builder.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

import java.util.List;
import java.util.Map;

import nett.server.st.game.entity.User;

import org.json.JSONObject;

public class ErrorHttpRequest extends BaseAdminHttpRequest
{
	private static final int	BIT_FAIL	= 1;
	private static final String	USER		= "user";
	private static final String	RESULT		= "result";
	private static final String	ERROR		= "error";
	private static final String	ERROR_MESSAGE	= "errorMessage";

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		ext.sendHttpError(sender, makeErrorMessage(sender, "GET Request Wrong!", new JSONObject(mess)));
	}

	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{
		ext.sendHttpError(sender, makeErrorMessage(sender, "POST Request Wrong!", mess));

	}

	/**
	 * Here result carries the received data, not an outcome; for GET it maps each parameter name
	 * to its list of values.
	 */
	private String makeErrorMessage(User sender, String errorMessage, JSONObject result)
	{
		JSONObject jO = new JSONObject();
		jO.put(ERROR, BIT_FAIL);
		jO.put(ERROR_MESSAGE, errorMessage);
		jO.put(RESULT, result);
		jO.put(USER, sender.toJsonShot());
		return jO.toString();
	}

}
