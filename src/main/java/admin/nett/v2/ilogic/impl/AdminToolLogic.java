/*
 * Handles admin-tool requests by looking up zones, rooms, users and zone extensions through the
 * AppNettServer singleton, acting on them, and sending JSON replies built by MessageBuilder to the
 * requesting user through the AdminExtension held in _ext. Most operations that change state first
 * send "OK" under their own command, then send fresh state (zone info, a user list or the session
 * list) so the client sees the result without asking again. Both fields set by the constructor are
 * read by the handlers, so every request depends on _ext being set. Two private overloads turn a
 * zone's or a room's users into a JSON array.
 */
package admin.nett.v2.ilogic.impl;

import admin.nett.server.st.AD_CMD;
import admin.nett.server.st.AdminExtension;
import admin.nett.server.st.entity.AccountManager;
import admin.nett.v2.data.MessageBuilder;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GNullException;
import nett.server.st.game.extension.GExtensionHTTP;
import nett.server.st.manager.BanManager;
import nett.server.st.netty.core.IServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminToolLogic extends BaseAdminLogic {
	/**
	 * Sets the fields inherited from BaseAdminLogic; every handler sends its reply through _ext,
	 * so it must not be null.
	 */
	public AdminToolLogic(AdminExtension ext, Room adminRoom) {
		_ext = ext;
		_adminRoom = adminRoom;
	}
	/**
	 * Adds one User.toJson entry per user in the zone; a zone with no users gives an empty array.
	 */
	private JSONArray getUserList(Zone zone) {
		List<User> users = zone.getAllUsers();
		JSONArray jArr = new JSONArray();
		for (User usr : users) {
			jArr.put(usr.toJson());
		}
		return jArr;
	}
	/**
	 * Same as the zone overload but reads the room's user list.
	 */
	private JSONArray getUserList(Room room) {
		List<User> users = room.getUserList();
		JSONArray jArr = new JSONArray();
		for (User usr : users) {
			jArr.put(usr.toJson());
		}
		return jArr;
	}
	@Override
	public void joinRoom(User user) {
		JSONArray zcdata = listZoneFileName();
		_ext.send(AD_CMD.V2_ZONE_CONFIG.getCmd(), MessageBuilder.makeJsonData(zcdata), user);
		JSONArray ssData = getAllSessionsOfServer();
		_ext.send(AD_CMD.V2_SESSION_LIST.getCmd(), MessageBuilder.makeJsonData(ssData), user);
	}
	@Override
	public void getZoneInfo(User user, String zoneName) {
		Zone zoneSrc = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		if(zoneSrc !=null) {
			JSONObject jO = zoneSrc.toJson(2);
			_ext.send(AD_CMD.ZONE_INFO_REQ.getCmd(),MessageBuilder.makeJsonData(jO), user);
		}else {
			_ext.send(AD_CMD.ZONE_INFO_REQ.getCmd(),MessageBuilder.makeJsonError("zone_not _exsit"), user);
		}
		
	}
	@Override
	public void removeZone(User user, String zoneName) throws GNullException {
		Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		AppNettServer.getInstance().getZoneManager().remove(zone);
		_ext.send(AD_CMD.REMOVE_ZONE_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
	}
	@Override
	public void addZone(User user, String zoneName) throws Exception {
		Zone zone = AppNettServer.getInstance().getZoneManager().loadNewZone(zoneName);
		AppNettServer.getInstance().getApi().serverReady(zone);
		_ext.send(AD_CMD.ADD_ZONE_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
		Thread.sleep(300); 
		getZoneInfo(user, zone.getName());
	}
	@Override
	public void getUserListOfRoom(User user, String zoneName, long roomID) {
		Zone zoneSrc = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		Room roomSrc = zoneSrc.getRoomById(roomID);
		JSONArray userLst =  getUserList(roomSrc);
		_ext.send(AD_CMD.V2_USER_LIST.getCmd(),MessageBuilder.makeJsonData(userLst), user);
	}
	@Override
	public void getUserListOfZone(User user, String zoneName) {
		Zone zoneSrc = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		if(zoneSrc != null) {
			JSONArray userLst =  getUserList(zoneSrc);
			_ext.send(AD_CMD.V2_USER_LIST.getCmd(),MessageBuilder.makeJsonData(userLst), user);
		}
		
	}
	@Override
	public void startExt(User user, String zoneName) throws Exception {
		GExtensionHTTP extBase = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zoneName);
		if(extBase.isServerStoped()) {
			extBase.init();
			extBase.setServerStoped(false);
			AppNettServer.getInstance().getApi().serverReady(extBase.getParentZone());
			_ext.send(AD_CMD.START_EXT_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
			getZoneInfo(user, zoneName);
		}else {
			throw new IOException(GErrorCode.ERROR_EXTENSION_RUNNING.name());
		}
	}
	@Override
	public void stopExt(User user, String zoneName) throws Exception {
		GExtensionHTTP extBase = (GExtensionHTTP) AppNettServer.getInstance().getExtensionManager().getZoneExtension(zoneName);
		if(!extBase.isServerStoped()) {
			extBase.setServerStoped(true);
			extBase.destroy();
			_ext.send(AD_CMD.STOP_EXT_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
			getZoneInfo(user, zoneName);
		}else {
			throw new IOException(GErrorCode.ERROR_EXTENSION_STOPED.name());
		}
	}
	@Override
	public void reloadExt(User user, String zoneName) throws Exception {
		Zone zone = AppNettServer.getInstance().getZoneManager().reloadNewExtension(zoneName);
		AppNettServer.getInstance().getApi().serverReady(zone);
		_ext.send(AD_CMD.RELOAD_EXT_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
		getZoneInfo(user, zoneName);
	}
	@Override
	public void removeRoom(User user, String zoneName, long roomID) {
		Zone zone= AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		Room room = zone.getRoomById(roomID);
		_ext.getApi().removeRoom(room, false, true);
		_ext.send(AD_CMD.REMOVE_ROOM_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
		getZoneInfo(user, zoneName);
	}
	@Override
	public void addRoom(User user, String zoneName, String roomName) throws Exception {
		Zone zone= AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		CreateRoomSettings rst = new CreateRoomSettings();
		rst.setName(roomName);
		_ext.getApi().createRoom(zone,	rst, null, false, null, false,true);
		_ext.send(AD_CMD.ADD_ROOM_REQ.getCmd(),MessageBuilder.makeJsonData("OK"), user);
		getZoneInfo(user, zoneName);
	}
	@Override
	public void disSession(User user, String ssID) {
		_ext.disconnectSessionById(ssID);
		JSONArray ssData = getAllSessionsOfServer();
		_ext.send(AD_CMD.V2_SESSION_LIST.getCmd(), MessageBuilder.makeJsonData(ssData), user);
	}
	@Override
	public void disUserOfZone(User user, String zoneName, String userName) {
		Zone zone= AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		User userSrc = zone.getUserByName(userName);
		_ext.getApi().disconnect(userSrc);
		getUserListOfZone(user, zoneName);
	}
	@Override
	public void disUserOfRoom(User user, String zoneName, long roomID, String userName) {
		Zone zone= AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		User userSrc = zone.getUserByName(userName);
		_ext.getApi().disconnect(userSrc);
		getUserListOfRoom(user, zoneName, roomID);
	}
	@Override
	public void getServersProtocolInfo(User user) {
		JSONArray jArr = new JSONArray();
		IServer server = AppNettServer.getInstance().getServerHttp();
		if(server != null) {
		 	jArr.put(server.getJOInfoServer());	
		} 
		server = AppNettServer.getInstance().getSSLServerHttp();
		if(server != null) {
		 	jArr.put(server.getJOInfoServer());	
		}
		server = AppNettServer.getInstance().getServerWebsocket();
		if(server != null) {
		 	jArr.put(server.getJOInfoServer());	
		}
		server = AppNettServer.getInstance().getSSLServerWebsocket();
		if(server != null) {
		 	jArr.put(server.getJOInfoServer());	
		}
		_ext.send(AD_CMD.SERVER_INFO_REQ.getCmd(), MessageBuilder.makeJsonData(jArr), user);
	}
	@Override
	public void getServerPropConfigInfo(User user) {
		JSONObject json = ConfigServer.getInstance().propToJson();
		_ext.send(AD_CMD.CONFIG_INFO_REQ.getCmd(), MessageBuilder.makeJsonData(json), user);
	}
	@Override
	public void updateAccountManager(User user) throws GException, IOException {
		AccountManager accm = _ext.getApi().accountManager();
		accm.initData();
		_ext.send(AD_CMD.UPDATE_ACC_DATA_REQ.getCmd(), MessageBuilder.makeJsonData(accm.toJson()), user);
	}
	@Override
	public void updateBanManager(User user) {
		BanManager ban =_ext.getApi().banManager();
		ban.initData();
		_ext.send(AD_CMD.UPDATE_BAN_DATA_REQ.getCmd(), MessageBuilder.makeJsonData(ban.toJson()), user);
	}
	@Override
	public void runtimeStatistics(User user) {
		JSONObject resultObj = new JSONObject();
		resultObj.put("FREE_MEM", Runtime.getRuntime().freeMemory());
		resultObj.put("MAX_MEM", Runtime.getRuntime().maxMemory());
		resultObj.put("USED_MEM", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		resultObj.put("TOTAL_MEM", Runtime.getRuntime().totalMemory());
		resultObj.put("CPU", _ext.getCpuMonitor().getCpuUsage());
		resultObj.put("THREAD", ManagementFactory.getThreadMXBean().getThreadCount());
		resultObj.put("ProcessorIdentifier", _ext.getNettMonitor().getProcessorIdentifier());
		resultObj.put("OperatingSystem", _ext.getNettMonitor().getOperatingSystem());
		resultObj.put("GlobalMemory", _ext.getNettMonitor().getGlobalMemory());
		resultObj.put("DiskStoreLst", _ext.getNettMonitor().getDiskStoreLst());
		resultObj.put("NetworkInfoLst", _ext.getNettMonitor().getNetworkInfoLst());
		_ext.send(AD_CMD.V2_STATISTICS.getCmd(), MessageBuilder.makeJsonData(resultObj), user);
	}
}
