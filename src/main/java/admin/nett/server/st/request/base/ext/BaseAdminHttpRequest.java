/*
 * Base class for admin HTTP handlers that accept GET with query parameters and POST with a JSON
 * body. handleClientRequest stores the parent AdminExtension in ext, runs the server-status, IP
 * and host checks, then decodes and logs the body for every method before dispatching. POST bodies
 * are parsed into a JSONObject before the subclass sees them. Every exception, including a
 * malformed POST body, is logged and answered through ext as an HTTP error. validateRequest checks
 * the login cookie and the ADMIN privilege, and subclasses call it themselves.
 */
package admin.nett.server.st.request.base.ext;

import admin.nett.server.st.AdConfig;
import admin.nett.server.st.AdminExtension;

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
import org.json.JSONObject;

/**
 * @desc ngoai viec phan cap quyen he thong, muon phan cap tiep theo, nen dung
 *       validateRequest(user) ben trong ham chinh ClientRequestHandler
 */
public abstract class BaseAdminHttpRequest extends BaseHTTPClientRequestHandler {

	protected static Logger	log	= LogManager.getLogger(BaseAdminHttpRequest.class);

	/**
	 * Set at the start of each request; validateStatusServer and sendDebugRequest depend on it.
	 */
	protected AdminExtension ext;

	public void handleClientRequest(User sender, Object message) {
		ext = (AdminExtension) getParentExtension();
		try {
			/** Init class and extension, validate system */
			validateStatusServer(); // Validate server status
			validateIp(sender); // Validate sender ip
			validateHost(sender); // Validate sender host
			//Load data
			String data = decode(message);
			log.info("user:"+sender.toString()+" data:"+data);
			/** Handle create action with HttpMethod */

			HttpSession hss = (HttpSession) sender.getSession();
			log.debug("CONTENT_TYPE:" + hss.getRequest().headers().get(HttpHeaderNames.CONTENT_TYPE));
			// Only GET and POST are handled. PUT, DELETE and other methods fall to default and are
			// answered as errors.
			switch (hss.getRequest().method().toString()) {
				case "GET":
					QueryStringDecoder qsd = new QueryStringDecoder(hss.getRequest().uri());
					Map<String, List<String>> params = qsd.parameters();
					handleClientHttpGETRequest(sender, params);
					break;

				case "POST":
					//validate json
					JSONObject jO = Utilities.parseJSON(data);
					handleClientHttpPOSTRequest(sender, jO);
					break;

				default:
					throw new IOException("Admin not handle HttpMethod: " + hss.getRequest().method().toString());

			}

		} catch (Exception e) {
			// Debug send
			log.error(e.getMessage(), e);
			// The client receives only the exception message; the stack trace goes to the log.
			sendDebugRequest(sender, e);
		}
	}
	
	protected void sendDebugRequest(User sender, Throwable e) {
		ext.sendHttpError(sender, e.getMessage());
	}

	public abstract void handleClientHttpGETRequest(User sender, Map<String, List<String>> params) throws Exception;

	public abstract void handleClientHttpPOSTRequest(User sender, JSONObject body) throws Exception;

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
	  * Returns true or throws. The cookie named AdConfig.cookieName must carry JSON with zn, un
	  * and id matching this zone, a user in it by id, and that user's name. A missing cookie
	  * leaves data empty, so the getString calls throw JSONException.
	  */
	 public boolean validateRequest(User sender) throws GException {
			HttpSession hss = (HttpSession) sender.getSession();
			String info = hss.getRequest().headers().get(HttpHeaderNames.COOKIE);
			log.debug("COOKIE:" + info);
			if(info == null){
				throw new GException("ADMIN NOT LOGIN!");
			}

			Set<Cookie> cookieValues = ServerCookieDecoder.LAX.decode(info);
			
			JSONObject data = new JSONObject();
			for(Cookie cookie:cookieValues){
				if(cookie.name().equals(AdConfig.cookieName)){
					try {
						data = Utilities.parseJSON(cookie.value());
					} catch (GParseException e) {
						throw new GException("ADMIN REQUEST WRONG DATA or NOT LOGIN!" + e.getMessage());
					}
				}
			}
			
			String zoneName = data.getString("zn");
			String userName = data.getString("un");
			String idName 	= data.getString("id");
			
			// user data
			Zone zone 	= getParentExtension().getParentZone();
			if(!zone.getName().equals(zoneName)) {
				throw new GException("ADMIN REQUEST WRONG ZONE or NOT LOGIN!");
			}
			User user	= zone.getUserById(idName);
			if(user == null) {
				throw new GException("ADMIN REQUEST WRONG USERID or NOT LOGIN!");
			} else {
				if(!user.getName().equals(userName)) {
					throw new GException("ADMIN REQUEST WRONG USERNAME or NOT LOGIN!");
				}
			}
			
//			validate if user is Admin
			if(!user.getPrivilege().equals(PRIVILEGE.ADMIN)) {
				throw new GException("REQUEST WRONG, USER IS NOT ADMIN! " + user.getPrivilege().name());
			} 
			
			// Only the exact ADMIN privilege gets this far. getCmd() must then be a key of the
			// menu object in that privilege's data JSON.
			JSONObject joData = user.getPrivilege().data();
			JSONObject menu = joData.getJSONObject("menu");
					
			if(!menu.has(getCmd())) {
				throw new GException("THIS REQUEST IS NOT ALLOW FOR ACCOUNT " + user.getName() + "! " + getCmd());
			}
			
			return true;
	 	}
	
}
