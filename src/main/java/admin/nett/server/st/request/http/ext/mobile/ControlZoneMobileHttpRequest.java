/*
 * Lets a mobile admin client inspect and control a zone's extension over HTTP. GET returns the
 * zone's settings as JSON, DELETE reloads the extension from its zone XML file, POST starts a
 * stopped extension and PUT stops a running one. Each handler first checks the signed token
 * against the sender's id through validateSigned. Every exception, including a failed check, is
 * logged and answered through sendHttpError with its message wrapped by makeJsonError. Success
 * replies are built by makeJsonData and pretty-printed with an indent of four.
 */
package admin.nett.server.st.request.http.ext.mobile;

import admin.nett.server.st.request.base.ext.BaseAdminMobileHttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.extension.GExtensionHTTP;
import nett.server.st.util.Utilities;

import org.json.JSONObject;

public class ControlZoneMobileHttpRequest extends BaseAdminMobileHttpRequest {

	private final String Z_NAME = "zone";
	
	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) {
		try {
			String token = getParams(mess, KEY_TOKEN);
			validateSigned(token, sender.getId());
			String zName = getParams(mess, Z_NAME);
			Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zName);
			JSONObject setting = zone.toJson(3);
			log.debug(setting.toString());
			ext.sendPlainText(sender, makeJsonData(setting.toString()).toString(4));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			ext.sendHttpError(sender, makeJsonError(e.getMessage()).toString(4));
		}
	}
	
	@Override
	public void handleClientHttpDELETERequest(User sender, Map<String, List<String>> mess) {
		try {
			String token = getParams(mess, KEY_TOKEN);
			validateSigned(token, sender.getId());
			// A null zone is concatenated as "null", so the file looked up is "null.zone.xml".
			final String fileName = getParams(mess, Z_NAME) + ".zone.xml";
			// For zone lobby the file reloaded is lobby.zone.xml, and the zone that comes back is
			// then announced through serverReady.
			Zone zone =  AppNettServer.getInstance().getZoneManager().reloadNewExtension(fileName);
			AppNettServer.getInstance().getApi().serverReady(zone);
			ext.sendPlainText(sender, makeJsonData("Reload Extension:" + fileName + " OK!").toString(4));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			ext.sendHttpError(sender, makeJsonError(e.getMessage()).toString(4));
		}
	}
	
	@Override
	public void handleClientHttpPOSTRequest(User sender, String mess) {
		try {
			// A missing token or zone key makes getString throw a JSONException, which is reported
			// like any other error.
			JSONObject json = Utilities.parseJSON(mess);
			String token = json.getString(KEY_TOKEN);
			validateSigned(token, sender.getId());
			String zName = json.getString(Z_NAME);
			GExtensionHTTP extBase = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			if(!extBase.isServerStoped()) throw new IOException(GErrorCode.ERROR_EXTENSION_RUNNING.name());
			// init runs before the stopped flag is cleared, so if init throws, the extension still
			// counts as stopped and a later POST can retry.
			extBase.init();
			extBase.setServerStoped(false);
			AppNettServer.getInstance().getApi().serverReady(extBase.getParentZone());
			ext.sendPlainText(sender, makeJsonData("Start Ext Zone:" + zName + " OK!").toString(4));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			ext.sendHttpError(sender, makeJsonError(e.getMessage()).toString(4));
		}
	}
	
	@Override
	public void handleClientHttpPUTRequest(User sender, String mess) {
		try {
			JSONObject json = Utilities.parseJSON(mess);
			String token = json.getString(KEY_TOKEN);
			validateSigned(token, sender.getId());
			String zName = json.getString(Z_NAME);
			GExtensionHTTP extBase = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zName);
			if(extBase.isServerStoped()) throw new IOException(GErrorCode.ERROR_EXTENSION_STOPED.name());
			// The flag is set before destroy, so even if destroy throws, further PUTs are refused
			// with ERROR_EXTENSION_STOPED and a POST may start it again.
			extBase.setServerStoped(true);
			extBase.destroy();
			ext.sendPlainText(sender, makeJsonData("Stop Ext Zone:" + zName + " OK!").toString(4));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			ext.sendHttpError(sender, makeJsonError(e.getMessage()).toString(4));
		}
	}

	

}
