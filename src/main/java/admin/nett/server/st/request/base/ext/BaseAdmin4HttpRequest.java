/*
 * Base for admin HTTP handlers: it checks server state, caller IP and host, then routes the
 * request to one of four abstract per-method handlers that subclasses implement. GET and DELETE
 * receive query-string parameters taken from the URI, and POST and PUT receive the decoded message
 * body. Any exception from the checks or the handlers is logged and answered as an HTTP error
 * instead of propagating. Subclasses can call validateRequest to require an admin login cookie
 * whose privilege menu lists the current command. Static helpers build and read a JSON envelope
 * with code, msg and data keys.
 */
package admin.nett.server.st.request.base.ext;

import admin.nett.server.st.AdConfig;
import admin.nett.server.st.AdminExtension;

import com.google.cloud.Timestamp;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nett.server.st.data.HttpSession;
import nett.server.st.data.PRIVILEGE;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GBanException;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GParseException;
import nett.server.st.game.extension.BaseHTTPClientRequestHandler;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc ngoai viec phan cap quyen he thong, muon phan cap tiep theo, nen dung
 *       validateRequest(user) ben trong ham chinh ClientRequestHandler
 */
public abstract class BaseAdmin4HttpRequest extends BaseHTTPClientRequestHandler {

	protected static Logger	log	= LogManager.getLogger(BaseAdmin4HttpRequest.class);

	protected static String	TAG	= BaseAdmin4HttpRequest.class.getName();

	/**
	 * Envelope convention used by makeJsonData and makeJsonError and read by hasError: code 1
	 * means success, code 0 means error.
	 */
	public static final int			isOK			= 1;
	public static final int			isERROR			= 0;
	public static final String		STATUS_CODE		= "code";
	public static final String		DATA_KEY		= "data";
	public static final String		MSG_KEY			= "msg";
	public static final String		KEY_TOKEN		= "token";

	protected AdminExtension ext;

	public void handleClientRequest(User sender, Object message) throws GException {
		// Reassigned on every request, so ext is set before the checks and helpers below use it.
		ext = (AdminExtension) getParentExtension();
		try {
			/** Init class and extension, validate system */
			validateStatusServer(); // Validate server status
			// The three checks run in this order before any routing, so a stopped server is
			// reported before an IP or host rejection.
			validateIp(sender); // Validate sender ip
			validateHost(sender); // Validate sender host

			/** Handle create action with HttpMethod */

			HttpSession hss = (HttpSession) sender.getSession();
			log.debug("CONTENT_TYPE:" + hss.getRequest().headers().get(HttpHeaderNames.CONTENT_TYPE));
			// The method name is matched exactly as upper-case text; any other method, such as
			// HEAD or PATCH, reaches the default branch and is turned into an error response.
			switch (hss.getRequest().method().toString()) {
				case "GET":
					QueryStringDecoder qsdGet = new QueryStringDecoder(hss.getRequest().uri());
					Map<String, List<String>> paramsGet = qsdGet.parameters();
					handleClientHttpGETRequest(sender, paramsGet);
					break;

				case "POST":
					handleClientHttpPOSTRequest(sender, decode(message));
					break;

				case "PUT":
					handleClientHttpPUTRequest(sender, decode(message));
					break;

				case "DELETE":
					QueryStringDecoder qsdDel = new QueryStringDecoder(hss.getRequest().uri());
					Map<String, List<String>> paramsDel = qsdDel.parameters();
					handleClientHttpDELETERequest(sender, paramsDel);
					break;

				default:
					throw new IOException("Admin not handle HttpMethod: " + hss.getRequest().method().toString());

			}

		} catch (Exception e) {
			// Debug send
			log.error(e.getMessage(), e);
			// Exceptions are swallowed here, so the declared GException never reaches the caller
			// and the client receives only the exception message.
			sendDebugRequest(sender, e);
		}
	}
	
	protected void sendDebugRequest(User sender, Throwable e) {
		ext.sendHttpError(sender, e.getMessage());
	}

	public abstract void handleClientHttpGETRequest(User sender, Map<String, List<String>> params) throws Exception;

	public abstract void handleClientHttpDELETERequest(User sender, Map<String, List<String>> params) throws Exception;

	public abstract void handleClientHttpPOSTRequest(User sender, String body) throws Exception;

	public abstract void handleClientHttpPUTRequest(User sender, String body) throws Exception;

	/**
	 * Kiem tra trang thai cua server
	 * 
	 * @throws IOException
	 */
	protected void validateStatusServer() throws IOException {
		if (ext.isServerStoped()) {
			throw new IOException(GErrorCode.ERROR_EXTENSION_STOPED.name());
		}
	}


	/**
	 * Kiem tra ip valid
	 * 
	 * @param sender
	 * @throws GBanException
	 */
	protected void validateIp(User sender) throws GBanException {
		if (!getApi().allowAdminIp(sender.getIpAddress())) {
			throw new GBanException(GErrorCode.ERROR_IP_BANED.name());
		}
	}

	/**
	 * Kiem tra host valid
	 * 
	 * @param sender
	 * @throws GBanException
	 */
	protected void validateHost(User sender) throws GBanException {
		if (!getApi().allowAdminHost(sender.getHostName())) {
			throw new GBanException(GErrorCode.ERROR_HOST_BANED.name());
		}
	}

	/**
	 * Either returns true or throws, so callers treat a normal return as permission. The cookie
	 * value must be JSON such as {"zn":"Z1","un":"admin1","id":"7"}: zone Z1 must be this
	 * extension's zone, user 7 must exist in it and be named admin1, hold the ADMIN privilege, and
	 * have the current command as a key of its privilege data's "menu" object.
	 */
	public boolean validateRequest(User sender) throws GException {
		HttpSession hss = (HttpSession) sender.getSession();
		String info = hss.getRequest().headers().get(HttpHeaderNames.COOKIE);
		log.debug("COOKIE:" + info);
		if (info == null) {
			throw new GException("ADMIN NOT LOGIN!");
		}

		// Decoded with the LAX decoder; if several cookies carry the configured name, the last one
		// parsed wins.
		Set<Cookie> cookieValues = ServerCookieDecoder.LAX.decode(info);

		JSONObject data = new JSONObject();
		for (Cookie cookie : cookieValues) {
			if (cookie.name().equals(AdConfig.cookieName)) {
				try {
					data = Utilities.parseJSON(cookie.value());
				} catch (GParseException e) {
					throw new GException("ADMIN REQUEST WRONG DATA or NOT LOGIN!" + e.getMessage());
				}
			}
		}

		// If no cookie with the configured name was present, data is still empty and these
		// getString calls throw JSONException rather than GException.
		String zoneName = data.getString("zn");
		String userName = data.getString("un");
		String idName 	= data.getString("id");

		// user data
		Zone zone 	= getParentExtension().getParentZone();
		if (!zone.getName().equals(zoneName)) {
			throw new GException("ADMIN REQUEST WRONG ZONE or NOT LOGIN!");
		}
		User user = zone.getUserById(idName);
		if (user == null) {
			throw new GException("ADMIN REQUEST WRONG USERID or NOT LOGIN!");
		} else {
			if (!user.getName().equals(userName)) {
				throw new GException("ADMIN REQUEST WRONG USERNAME or NOT LOGIN!");
			}
		}

//		validate if user is Admin
		if (!user.getPrivilege().equals(PRIVILEGE.ADMIN)) {
			throw new GException("REQUEST WRONG, USER IS NOT ADMIN! " + user.getPrivilege().name());
		}

		JSONObject joData = user.getPrivilege().data();
		JSONObject menu = joData.getJSONObject("menu");

		if (!menu.has(getCmd())) {
			throw new GException("THIS REQUEST IS NOT ALLOW FOR ACCOUNT " + user.getName() + "! " + getCmd());
		}

		return true;
	}

	/**
	 * Any code other than 1, including a missing or non-integer code, counts as an error.
	 */
	public static boolean hasError(JSONObject jO) {
		boolean isErr = true;
		try {
			int code = jO.getInt(STATUS_CODE);
			if (code == isOK) {
				isErr = false;
			}
		} catch (JSONException e) {
			log.error(TAG, e);
		}
		return isErr;
	}

	/**
	 * Lay thong bao loi
	 * 
	 * @param jO
	 * @return
	 */
	public static String getErrorMessage(JSONObject jO) {
		String message = "";
		try {
			message = jO.getString(MSG_KEY);
		} catch (JSONException e) {
			log.error(TAG, e);
		}
		return message;
	}

	/**
	 * lay ra data jsonArray
	 * 
	 * @param jO
	 * @return
	 */
	public static JSONArray getJSONArrayData(JSONObject jO) {
		// The data field holds JSON as a string, so it is parsed a second time; any failure is
		// logged and an empty array is returned.
		JSONArray jArr = new JSONArray();
		try {
			jArr = Utilities.parseJSONArray(jO.getString(DATA_KEY));
		} catch (JSONException | GParseException e) {
			log.error(TAG, e);
		}
		return jArr;
	}

	/**
	 * lay ra data json
	 * 
	 * @param jO
	 * @return
	 */
	public static JSONObject getJSONObjectData(JSONObject jO) {
		// Same double parse as getJSONArrayData; on failure an empty object is returned.
		JSONObject jObj = new JSONObject();
		try {
			jObj = Utilities.parseJSON(jO.getString(DATA_KEY));
		} catch (JSONException | GParseException e) {
			log.error(TAG, e);
		}
		return jObj;
	}

	/**
	 * Lay ra chuoi string trong truong data
	 * 
	 * @param jO
	 * @return
	 */
	public static String getStringData(JSONObject jO) {
		String rs = "";
		try {
			rs = jO.getString(DATA_KEY);
		} catch (JSONException e) {
			log.error(TAG, e);
		}
		return rs;
	}

	/**
	 * Lay ra so nguyen trong truong data
	 * 
	 * @param jO
	 * @return
	 */
	public static int getIntData(JSONObject jO) throws JSONException {
		// Unlike the other readers, this one propagates JSONException when data is missing or not
		// numeric.
		return jO.getInt(DATA_KEY);
	}

	/**
	 * Lay ra gia tri boolean trong truong data
	 * 
	 * @param jO
	 * @return default true
	 */
	public static boolean getBooleanData(JSONObject jO) {
		// Falls back to true when data is missing or not a boolean, so a malformed reply reads as
		// success.
		boolean rs = true;
		try {
			rs = jO.getBoolean(DATA_KEY);
		} catch (JSONException e) {
			log.error(TAG, e);
		}
		return rs;
	}

	/**
	 * Tao Json the hien loi
	 * 
	 * @param messError
	 * @return
	 */
	public static JSONObject makeJsonError(String messError) {
		// For example, a null message gives {"code":0,"msg":"","data":""}.
		JSONObject jo = new JSONObject();
		try {
			jo.put(STATUS_CODE, isERROR);
			jo.put(MSG_KEY, messError == null ? "" : messError);
			jo.put(DATA_KEY, "");
		} catch (JSONException e) {
			log.error(TAG, e);
		}
		return jo;
	}

	/**
	 * Tao Json the hien thong bao du lieu
	 * 
	 * @param data
	 * @return
	 */
	public static JSONObject makeJsonData(String data) {
		JSONObject jo = new JSONObject();
		try {
			jo.put(STATUS_CODE, isOK);
			jo.put(MSG_KEY, "");
			jo.put(DATA_KEY, data);
		} catch (JSONException e) {
			log.error(TAG, e);
		}
		return jo;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JSONObject mapToJson(Map<String, Object> map) {
		JSONObject jrs = new JSONObject();
		Set<String> keys = map.keySet();
		for (String key : keys) {
			if (map.get(key) instanceof Timestamp) {
				jrs.accumulate(key, map.get(key).toString());
			} else if (map.get(key) instanceof Map) {
				jrs.accumulate(key, mapToJson((Map) map.get(key)));
			} else {
				jrs.accumulate(key, map.get(key));
			}

		}
		return jrs;
	}
}
