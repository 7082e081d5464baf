/*
 * GUser is the server's view of one connected user, built on a Session. Identity, name, zone,
 * privilege, node, login info and joined rooms are read from and written to that session. The
 * player id, the joining, connected and logged-in flags, the timestamps, the user info object and
 * a concurrent property map are kept on the user itself. Three views serialise the same state:
 * toJsonShot is a compact snapshot, toJson holds plain values, and toJsonFull is an admin HTML
 * table row with disconnect forms. destroy closes the session and empties the properties.
 */
package nett.server.st.game.entity;

import admin.nett.server.st.AD_CMD;
import admin.nett.server.st.AdConfig;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nett.server.st.AppNettServer;
import nett.server.st.data.PRIVILEGE;
import nett.server.st.data.Session;

import org.json.JSONObject;

/**
 * Server implementation of the User object. A User instance is backed by a
 * server Session and additionally holds a set of custom properties.
 * 
 */
public class GUser implements User {
	/**
	 * Every delegated getter and setter dereferences this session, so it must be non-null for the
	 * user's whole life.
	 */
	private Session session;
	/**
	 * The default of -1 makes a new user a spectator. isPlayer needs a value above 0 and
	 * isSpectator needs one below 0, so 0 counts as neither.
	 */
	private int playerId = -1;
	private boolean isJoining = false;
	/**
	 * Stays 0 until updateLastRequestTime is first called, so toJson would show the epoch date for
	 * a user who has sent no request.
	 */
	private long lastRequestTime;
	private boolean connected = false;
	private boolean isLogedIn = false;
	/**
	 * Only this timestamp is volatile, so a write to it becomes visible to other threads; the
	 * boolean flags above have no such guarantee.
	 */
	private volatile long lastLoginTime = 0;

	/**
	 * ConcurrentHashMap rejects null keys and null values, so getProperty, setProperty,
	 * containsProperty or removeProperty with a null argument throws NullPointerException.
	 */
	private final Map<Object, Object> properties;
	private Object _userInfo;

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            Create user with session.
	 */
	public GUser(Session session) {
		this.session = session;
		this.properties = new ConcurrentHashMap<Object, Object>();
	}


	/**
	 * Destroy user.
	 */
	@Override
	public void destroy() {
		// The session is closed before the properties are cleared; the user still holds the closed
		// session afterwards.
		session.close();
		properties.clear();
	}

	/*
	 * { "un": <name>, "st": <session token>, "zn": <zone name>, "data": <properties> }
	 */
	@Override
	public JSONObject toJsonShot() {
		JSONObject jO = new JSONObject();
		jO.put("un", getName());
		jO.put("st", getSessionToken());
		jO.put("zn", getZoneName());
		// The JSONObject is built from the map's entries at this moment, so later property changes
		// do not alter the returned snapshot.
		jO.put("data", new JSONObject(properties));
		return jO;
	}

	/**
	 * Describes this user as a multi-line string.
	 * 
	 * @return String with format String.
	 */
	@Override
	public String toString() {
		// Starting with CRLF puts the first field on a new line when the result is appended to a
		// log line; each field then goes on its own tab-indented line.
		String strShow = AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_ID: " + getId() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_NAME: " + getName() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_SESSION_ID: " + getSessionToken() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_PLAYER_ID: " + getPlayerId() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_IP: " + getIpAddress() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_HOST: " + getHostName() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_JOIN_ROOM: " + getJoinedRooms() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_LOGIN_TIME: " + getLoginTime() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_LAST_REQUEST_TIME: " + getLastRequestTime() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_IS_CONNECTED: " + isConnected() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_IS_JOINING: " + isJoining() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_IS_LOGEDIN: " + isLoggedIn() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_IS_PLAYER: " + isPlayer() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_IS_SPECTATOR: " + isSpectator() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_ZONE_NAME: " + getZoneName() + AdConfig.CRLF;
		strShow += "     \t\t>>\tUSER_PRIVILEGE: " + getPrivilege() + AdConfig.CRLF;
		// The properties come last and have no trailing CRLF.
		strShow += "     \t\t>>\tPROPERTIES: "+ toProString();
		
		return strShow;
	}

	@Override
	public Map<String, Object> toJsonFull() {
		// LinkedHashMap keeps insertion order, so the admin page shows the fields in the order
		// they are put here.
		Map<String, Object> json = new LinkedHashMap<String, Object>();

		// The ID cell carries an HTML form appended to the id, so this map is for an admin HTML
		// page, not for clients, and the name is escaped for it; toJson gives the plain values.
		json.put("ID", getId() + htmlFrmDisconnectSessionById());
		json.put("NAME", escapeHtml(getName()) + htmlFrmDisconnectSessionByName());
		json.put("SESSION_ID", getSessionToken());
		json.put("PLAYER_ID", getPlayerId());
		json.put("IP", getIpAddress());
		json.put("HOST", getHostName());
		json.put("JOIN_ROOM", getJoinedRooms());
		// Raw Date objects are stored here, whereas toJson converts them to strings first.
		json.put("LOGIN_TIME", new Date(getLoginTime()));
		json.put("LAST_REQUEST_TIME", new Date(getLastRequestTime()));
		json.put("IS_CONNECTED", isConnected());
		json.put("IS_JOINING", isJoining());
		json.put("IS_LOGEDIN", isLoggedIn());
		json.put("IS_PLAYER", isPlayer());
		json.put("IS_SPECTATOR", isSpectator());
		json.put("ZONE_NAME", getZoneName() + htmlFrmDisconnectUserByName());
		json.put("PRIVILEGE", getPrivilege());
		json.put("PROPERTIES", toProString());
		return json;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("ID", getId());
		json.put("NAME", getName());
		json.put("SESSION_ID", getSessionToken());
		json.put("PLAYER_ID", getPlayerId());
		json.put("IP", getIpAddress());
		json.put("HOST", getHostName());
		json.put("JOIN_ROOM", getJoinedRooms());
		// A login time of 0 becomes the epoch date, so "never set" and "set" cannot be told apart
		// by format alone.
		json.put("LOGIN_TIME", new Date(getLoginTime()).toString());
		json.put("LAST_REQUEST_TIME", new Date(getLastRequestTime()).toString());
		json.put("IS_CONNECTED", isConnected());
		json.put("IS_JOINING", isJoining());
		json.put("IS_LOGEDIN", isLoggedIn());
		json.put("IS_PLAYER", isPlayer());
		json.put("IS_SPECTATOR", isSpectator());
		json.put("ZONE_NAME", getZoneName());
		json.put("PRIVILEGE", getPrivilege());
		// PROPERTIES is a nested JSONObject rather than a flat string, whatever the method name
		// suggests.
		json.put("PROPERTIES", toProString());

		return json;
	}

	/**
	 * Escapes a value for use inside an HTML attribute.
	 */
	private static String escapeHtml(Object value) {
		// String.valueOf turns a null value into the text "null" instead of throwing.
		String text = String.valueOf(value);
		// The ampersand has to be replaced first; otherwise the entities added afterwards would be
		// escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	private String htmlFrmDisconnectSessionById() {
		// The leading space separates the form from the id value it is appended to.
		String html = " ";
		html += "<form enctype='application/json' action='/" + AdConfig.adminZone + "/"
				+ AD_CMD.DISCONNECT_SESSION_REQ.getCmd() + "' method='get'>";
		// The id goes inside a single-quoted attribute, so escaping the apostrophe as &#39; keeps
		// the value from ending the attribute early.
		html += "<input type='hidden' name='id' value='" + escapeHtml(getId()) + "'>";
		html += "<button type='submit'>Dis Session Id</button>";
		html += "</form>";
		return html;
	}

	private String htmlFrmDisconnectSessionByName() {
		String html = " ";
		html += "<form enctype='application/json' action='/" + AdConfig.adminZone + "/"
				+ AD_CMD.DISCONNECT_SESSION_REQ.getCmd() + "' method='get'>";
		html += "<input type='hidden' name='name' value='" + escapeHtml(getName()) + "'>";
		html += "<button type='submit'>Dis Session Name</button>";
		html += "</form>";
		return html;
	}

	private String htmlFrmDisconnectUserByName() {
		String html = " ";
		html += "<form enctype='application/json' action='/" + AdConfig.adminZone + "/"
				+ AD_CMD.DISCONNECT_USER_REQ.getCmd() + "' method='get'>";
		// This form sends both the zone and the user name as hidden fields, so the request names
		// the user within a zone rather than by session.
		html += "<input type='hidden' name='zone' value='" + escapeHtml(getZoneName()) + "'>";
		html += "<input type='hidden' name='user' value='" + escapeHtml(getName()) + "'>";
		html += "<button type='submit'>Dis User Name</button>";
		html += "</form>";
		return html;
	}

	/**
	 * Get properties of user.
	 * 
	 * @return Properties of user.
	 */
	public JSONObject toProString() {
		JSONObject prop = new JSONObject();

		Set<Object> keys = properties.keySet();
		for (Object key : keys) {
			// The cast requires every property key to be a String; a non-String key stored through
			// setProperty makes this throw ClassCastException.
			String strKey = (String) key;
			// Iteration over a ConcurrentHashMap key set is weakly consistent, so a property
			// removed concurrently may give null here, and the result reflects no single point in
			// time.
			prop.put(strKey, properties.get(key));
		}

		return prop;
	}

	// ------------------------------------------------------------------------------------------
	// Getters and Setters
	// ------------------------------------------------------------------------------------------

	@Override
	public String getId() {
		// A session with a channel is identified by its session id; a session without one falls
		// back to its name.
		if (session.getChannel() != null) {
			return session.getId();
		}
		return session.getName();
	}

	@Override
	public String getSessionToken() {
		return session.getHashId();
	}

	@Override
	public int getPlayerId() {
		return playerId;
	}

	@Override
	public void setPlayerId(int id) {
		this.playerId = id;
	}

	@Override
	public boolean isPlayer() {
		// For example, setPlayerId(3) makes this true, while setPlayerId(0) leaves both isPlayer
		// and isSpectator false.
		if (getPlayerId() > 0)
			return true;
		return false;
	}

	@Override
	public boolean isSpectator() {
		if (getPlayerId() < 0)
			return true;
		return false;
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public String getIpAddress() {
		return session.getIpAddress();
	}

	@Override
	public String getHostName() {
		return session.getHostName();
	}

	@Override
	public String getName() {
		return session.getName();
	}

	@Override
	public void setName(String name) {
		session.setName(name);
	}

	@Override
	public Object getLoginInfo() {
		return session.getLoginInfo();
	}

	@Override
	public void setLoginInfo(Object data) {
		session.setLoginInfo(data);
	}

	@Override
	public Object getUserInfo() {
		return _userInfo;
	}

	@Override
	public void setUserInfo(Object data) {
		_userInfo = data;
	}

	@Override
	public boolean isJoining() {
		return this.isJoining;
	}

	@Override
	public void setJoining(boolean joining) {
		this.isJoining = joining;
	}

	@Override
	public long getLastRequestTime() {
		return this.lastRequestTime;
	}

	@Override
	public synchronized void updateLastRequestTime() {
		this.lastRequestTime = System.currentTimeMillis();
	}

	@Override
	public void setZone(String zoneName) {
		session.setZone(zoneName);
	}

	@Override
	public String getZoneName() {
		return session.getZone();
	}

	@Override
	public Zone getZone() {
		// The Zone is looked up by the session's zone name through the server singleton on each
		// call, so it returns whatever the zone manager currently maps to that name.
		return AppNettServer.getInstance().getZoneManager().getZoneByName(session.getZone());
	}

	@Override
	public long getLoginTime() {
		// Returns the value last given to setLastLoginTime, or 0 if it was never called.
		return this.lastLoginTime;
	}

	@Override
	public void setLastLoginTime(long loginTime) {
		this.lastLoginTime = loginTime;
	}

	@Override
	public Long getLastJoinedRoom() {
		return session.getLastJoinedRoom();
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	@Override
	public List<Long> getJoinedRooms() {
		// The list comes straight from the session, so rooms added or removed through it show up
		// in every serialised view.
		return session.getJoinedRooms();
	}

	@Override
	public void addJoinedRoom(Long roomId) {
		session.addJoinedRoom(roomId);
	}

	@Override
	public void removeJoinedRoom(Long roomId) {
		session.removeJoinedRoom(roomId);
	}

	@Override
	public boolean isLoggedIn() {
		return isLogedIn;
	}

	@Override
	public void setLoggedIn(boolean isLogedIn) {
		this.isLogedIn = isLogedIn;
	}

	@Override
	public Object getProperty(Object key) {
		return properties.get(key);
	}

	@Override
	public void setProperty(Object key, Object value) {
		properties.put(key, value);
	}

	@Override
	public boolean containsProperty(Object key) {
		return properties.containsKey(key);
	}

	@Override
	public void removeProperty(Object key) {
		properties.remove(key);
	}

	@Override
	public PRIVILEGE getPrivilege() {
		return session.getPrivilege();
	}

	@Override
	public void setPrivilege(PRIVILEGE privilege) {
		session.setPrivilege(privilege);
	}

	@Override
	public String getNode() {
		return session.getNodeId();
	}

	@Override
	public void setNode(String node) {
		session.setNodeId(node);
	}

}
