/*
 * Authenticates an admin at zone login, choosing the method from the integer "lt" in the login
 * data. The TOKEN type checks a JWT passed in the password field. Any other type checks the name
 * against the MD5 hash of the password. Either way, the stored account's privilege, role and data
 * are attached to the session. A fresh JWT, whose id is the MD5 of the name, is then stored as the
 * session's login info and sent to that session. That id is what a later TOKEN login checks
 * against the name.
 */
package admin.nett.server.st.request.ws.sys;

import admin.nett.server.st.AD_CMD;
import admin.nett.server.st.AdConfig;
import admin.nett.server.st.entity.AccountManager;
import admin.nett.v2.data.LOGIN_TYPE;
import admin.nett.v2.data.MessageBuilder;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.LinkedList;
import java.util.List;

import nett.server.st.data.PRIVILEGE;
import nett.server.st.data.Session;
import nett.server.st.game.Instantiation;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.exception.GLoginException;
import nett.server.st.game.exception.GParseException;
import nett.server.st.game.extension.BaseServerEventHandler;
import nett.server.st.util.JwtUtils;
import nett.server.st.util.Utilities;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * admin user
 * 
 */
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AdminLoginHandler extends BaseServerEventHandler {
    private static final Logger log = LoggerFactory.getLogger(AdminLoginHandler.class);
    /**
     * Key in the login JSON whose integer value LOGIN_TYPE.parse maps to a login type.
     */
    private static final String LOGIN_TYPE_KEY = "lt";


    @Override
    public void handleServerEvent(GEvent event) throws GLoginException {
        Zone zon = (Zone) event.getParameter(GEventParam.ZONE);
        Session ses = (Session) event.getParameter(GEventParam.SESSION);
        String uName = (String) event.getParameter(GEventParam.LOGIN_NAME);
        String uPass = (String) event.getParameter(GEventParam.LOGIN_PASSWORD);
        JSONObject jObject = (JSONObject) event.getParameter(GEventParam.LOGIN_IN_DATA);
        log.debug("zone:{}, ssid:{}, uName:{}, json:{}", zon.getName(), ses.getId(), uName,
                jObject.toString());

        try {
            // getInt throws a JSONException, which is not among the exceptions caught below, when
            // "lt" is missing or not a number.
            int dataType = jObject.getInt(LOGIN_TYPE_KEY);
            LOGIN_TYPE type = LOGIN_TYPE.parse(dataType);
            // TOKEN login
            if (type == LOGIN_TYPE.TOKEN) {
                try {
                    // The token is validated against the zone name, the shared secret, the issuer
                    // and the accepted expiry setting, so a token made for another zone fails
                    // here.
                    DecodedJWT token = JwtUtils.validateToken(zon.getName(), uPass, AdConfig.SECRET_KEY_JWT, AdConfig.ISSUSER,
                            AdConfig.ACCEPT_EXPIRE_AT);
                    // The token carries the md5 of the name it was issued to (generateToken below).
                    if (!Utilities.md5(uName).equals(token.getId())) {
                        throw new GLoginException("Token was not issued to " + uName);
                    }
                    // The account is looked up by name alone, since the token already stands in
                    // for the password.
                    AccountManager.Acc acc = getApi().getAdmin(uName);
                    PRIVILEGE pri_Login = PRIVILEGE.fromString(acc.privilege);
                    pri_Login.role(acc.role);
                    pri_Login.data(Utilities.parseJSON(acc.data));
                    ses.setPrivilege(pri_Login);
                } catch (Exception e) {
                    log.error(e.getMessage(),e);
                    // Every failure in the token path, including a missing account, is turned into
                    // a GLoginException carrying the original message.
                    throw new GLoginException(e.getMessage());
                }

            } else {
                // Account login
                String passMD5 = Utilities.md5(uPass);
                // Stored passwords are compared in MD5 form, so the plain password is hashed
                // first.
                if (!getApi().checAdminLogin(uName, passMD5)) {
                    throw new GLoginException("Wrong User or Password!" + passMD5);
                } else {
                    log.debug("Admin:{} Login OK....", uName);
                    // The account is fetched with the same hash that was just checked.
                    AccountManager.Acc acc = getApi().getAdmin(uName, passMD5);
                    PRIVILEGE pri_Login = PRIVILEGE.fromString(acc.privilege);
                    pri_Login.role(acc.role);
                    pri_Login.data(Utilities.parseJSON(acc.data));
                    ses.setPrivilege(pri_Login);
                }
            }
        } catch (GLoginException | GParseException e) {
            // Rewraps parse errors from LOGIN_TYPE.parse, so callers see a GLoginException.
            throw new GLoginException(e.getMessage());
        }
        // make login info.
        String jwt = JwtUtils.generateToken(zon.getName(), ses.getId(), Utilities.md5(uName), AdConfig.SECRET_KEY_JWT, AdConfig.ISSUSER, AdConfig.ADDEXPIRETIME);
        ses.setLoginInfo(jwt);
        // send message
        List<Session> ss = new LinkedList<Session>();
        ss.add(ses);
        getApi().sendToListUser(ss, AD_CMD.V2_JWT_TOKEN.getCmd(), MessageBuilder.makeJsonData(jwt));
    }

}
