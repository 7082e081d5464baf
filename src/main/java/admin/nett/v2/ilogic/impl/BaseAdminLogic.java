/*
 * Shares the admin extension and admin room with subclasses and implements both handler
 * interfaces, leaving the handlers to concrete subclasses. It provides two JSON builders: one for
 * the zone definition files and one for every server session.
 */
package admin.nett.v2.ilogic.impl;

import admin.nett.server.st.AdminExtension;
import admin.nett.v2.ilogic.IExtensionHandler;
import admin.nett.v2.ilogic.ISystemHandler;

import java.io.File;
import java.util.List;

import nett.server.st.ConfigServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.Room;
import nett.server.st.game.exception.GException;
import nett.server.st.util.ZoneUtils;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseAdminLogic implements ISystemHandler, IExtensionHandler {
	private static Logger log = LogManager.getLogger(BaseAdminLogic.class); 
	protected AdminExtension _ext;
	protected Room _adminRoom;
	/**
	 * Lists the zone definition files under the working directory joined with ZONE_CONFIG_FOLDER
	 * by plain concatenation, so the constant supplies any separator. On a GException the error is
	 * logged and the array is returned as far as it was filled, possibly empty.
	 */
	protected JSONArray listZoneFileName() {
		JSONArray jArr = new JSONArray();
		try {
			String fullPath = System.getProperty("user.dir") + ConfigServer.ZONE_CONFIG_FOLDER;
			List<File>  lf = ZoneUtils.getZoneDefinitionFiles(fullPath);
			for (File file : lf) {
				JSONObject jO = new JSONObject();
				jO.put("name", file.getName());
				jO.put("path", file.getPath());
				jArr.put(jO);
			}
			return jArr;
		} catch (GException e) {
		   log.error(e.getMessage(), e);
		}
		return jArr;
	}
	/**
	 * Adds one Session.toJson entry for each session the extension returns.
	 */
	protected JSONArray getAllSessionsOfServer() {
		 JSONArray jArr = new JSONArray();
		 for (Session ss : _ext.getALLSession()) {
			 jArr.put(ss.toJson());
		}
		return jArr;
	}
}
