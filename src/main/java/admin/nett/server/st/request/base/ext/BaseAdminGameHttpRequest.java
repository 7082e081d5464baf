/*
 * Admin HTTP handler base that reuses BaseAdminHttpRequest's screening and dispatch but replaces
 * its login check with a looser privilege rule. validateRequest reads the same login cookie and
 * checks zone, user id and user name the same way. It differs only in accepting any privilege
 * whose id is not above PRIVILEGE.SUPER_USER's, instead of only ADMIN.
 */
package admin.nett.server.st.request.base.ext;

import admin.nett.server.st.AdConfig;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.util.Set;

import nett.server.st.data.HttpSession;
import nett.server.st.data.PRIVILEGE;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GParseException;
import nett.server.st.util.Utilities;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public abstract class BaseAdminGameHttpRequest extends BaseAdminHttpRequest {
	/**
	 * This logger is separate from the parent's protected log, so this class's messages are logged
	 * under its own name.
	 */
	private static Logger log = LogManager.getLogger(BaseAdminGameHttpRequest.class);
	public BaseAdminGameHttpRequest(){
		super();
	}
		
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
			
			// A missing login cookie leaves data empty, so these getString calls throw
			// JSONException.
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
			
//			validate if user is Admin or GameAdmin
			if(user.getPrivilege().id() > PRIVILEGE.SUPER_USER.id()) {
				throw new GException("REQUEST WRONG, USER IS NOT ADMIN! " + user.getPrivilege().name());
			} 
			
			// A privilege passes when its id is at most SUPER_USER's id: an id equal to it passes,
			// and one above it is rejected. A passing user still needs getCmd() among the keys of
			// the privilege's menu object.
			JSONObject joData = user.getPrivilege().data();
			JSONObject menu = joData.getJSONObject("menu");
					
			if(!menu.has(getCmd())) {
				throw new GException("THIS REQUEST IS NOT ALLOW FOR ACCOUNT " + user.getName() + "! " + getCmd());
			}
			
			return true;
	 	}
	
}
