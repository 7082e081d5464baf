package nett.server.st.game.entity;

import java.util.List;
import java.util.Map;

import nett.server.st.data.PRIVILEGE;
import nett.server.st.data.Session;

import org.json.JSONObject;

public interface User {
	public String getId();

	public void destroy();

	/**
	 * get user session
	 */
	public Session getSession();

	public String getSessionToken();

	/**
	 * get user ip
	 */
	public String getIpAddress();

	public String getHostName();

	public String getName();

	public void setName(String name);

	public Object getLoginInfo();

	public void setLoginInfo(Object loginInfo);

	public Object getUserInfo();

	public void setUserInfo(Object userInfo);

	/*
	 * get PlayerId in Room (Background Dynamic), -1: spectator
	 */
	public int getPlayerId();

	public void setPlayerId(int p_id);

	public boolean isPlayer();

	public boolean isSpectator();

	/* Trạng thái đang join vào room */
	public boolean isJoining();

	public void setJoining(boolean value);

	public List<Long> getJoinedRooms();

	public void addJoinedRoom(Long roomId);

	public void removeJoinedRoom(Long roomId);

	/**
	 * get lastRequestTime to check idle
	 */
	public long getLastRequestTime();

	public void updateLastRequestTime();

	/* get, set Zone for user */
	public void setZone(String zone);

	public String getZoneName();

	public Zone getZone();

	public long getLoginTime();

	public void setLastLoginTime(long loginTime);
	
	/**
	 * @return Room id last joined
	 */
	public Long getLastJoinedRoom();

	/**
	 * @return true if user can communicate with server
	 */
	public boolean isConnected();

	public void setConnected(boolean connected);

	public boolean isLoggedIn();//true if user is loggedIn to ZoneId

	public void setLoggedIn(boolean isLoggedIn);

	/* user properties */
	/**
	 * get property
	 * 
	 * @param key
	 */
	public Object getProperty(Object key);

	public void setProperty(Object key, Object value);

	public boolean containsProperty(Object key);

	public void removeProperty(Object key);

	public String toString();
	
	public Map<String, Object> toJsonFull();
	
	public org.json.JSONObject toJson();
	
	public org.json.JSONObject toJsonShot();
	
	public PRIVILEGE getPrivilege();
	
	public void setPrivilege(PRIVILEGE value);
	
	public String getNode();
	
	public void setNode(String value);
}
