/*
 * Holds one zone's configuration, copied from ZoneSettings, together with a RoomManager and
 * UserManager that the zone creates itself, and routes room and user operations through them.
 * Login checks the session for a repeated login, optionally disconnects an earlier user with the
 * same name, enforces the user cap and name uniqueness, then wraps the session in a GUser and
 * registers it. createRoom enforces the room cap before delegating to the room manager. getInfo,
 * toJson and toJsonFull render the zone for the admin side, adding its rooms when the level is
 * below AdConfig.LEVEL_ZONE; the two JSON methods return an empty object for the admin zone.
 * destroy removes the extension registered under the zone's name, then tears down the rooms and
 * the users.
 */
package nett.server.st.game.entity;

import admin.nett.server.st.AD_CMD;
import admin.nett.server.st.AdConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GLoginException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.manager.RoomManager;
import nett.server.st.manager.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GZone implements Zone {
	/**
	 * The logger is keyed to the Zone interface, so this class logs under that name.
	 */
	private final static Logger log = LoggerFactory.getLogger(Zone.class);
	private String name;

	/**
	 * Stays -1 when the zone is built from a name only; the settings constructor replaces it with
	 * the settings' generated id.
	 */
	private int id = -1;
	private boolean customLogin = false;
	private boolean forceLogout = true;
	/**
	 * Both caps stay 0 under the name-only constructor, and with 0 the checks in login and
	 * createRoom refuse every request.
	 */
	private int maxAllowedUsers;
	private int maxAllowedRooms;

	private boolean isNotifyCreateRoom = true;
	private boolean isNotifyRemoveRoom = true;
	private boolean isNotifyLogin = true;
	/**
	 * Room manager
	 */
	private RoomManager roomManager;

	/**
	 * User manager
	 */
	private UserManager userManager;

	private boolean isMedia = false;
	public ZoneSettings.ZONE_TYPE type;
	private String groupName = "default";
	private String splitKey = "";
	
	/**
	 * Null means no extension; getInfo, toJson and toJsonFull each have a branch for that case.
	 */
	private GExtension _ext;
	
	@Override
	public void destroy() {
		log.debug(name+" roomManager size:"+ roomManager.getRoomList().size());
		log.debug(name+" userManager size:"+this.userManager.getUserCount());
		
		// The extension is looked up by zone name and destroyed before the room and user managers.
		AppNettServer.getInstance().getExtensionManager().destroyExtension(name);
		
		roomManager.destroy();
		userManager.destroy();
	}
	
	/**
	 * Takes the room's users out of the zone's user manager entirely, not just out of the room. It
	 * then drops the room from the room manager and clears the room id from every remaining user's
	 * joined-room list before destroying the room. A null room is logged and ignored.
	 */
	public void destroyRoom(Room room){
		if(room==null){
			log.error("Room is null.");
			return;
		}
		
		List<User> lus = room.getUserList();
		
		for(User user : lus)
			userManager.removeUser(user);
		
		removeRoom(room);
		
		// Users that were not listed in the room can still record it as joined, so each remaining
		// user is cleared.
		for(User user: userManager.getAllUsers()){
			user.removeJoinedRoom(room.getId());
		}
		
		room.destroy();
	}
	
	public void setExtension(GExtension ext){
		_ext = ext;
	}
	
	public GExtension getExtension(){
		return _ext;
	}
	
	/**
	 * Each zone gets its own managers; the room manager is given this zone as its owner before any
	 * room exists.
	 */
	public GZone(String name) {
		this.name = name;
		roomManager = new RoomManager();
		roomManager.setOwnerZone(this); // set owner Zone
		userManager = new UserManager();
	}

	/**
	 * Chains to the name constructor so both managers exist before the settings are copied in.
	 */
	public GZone(ZoneSettings zoneSettings) {
		this(zoneSettings.name);

		// ZoneSettings assigns this id lazily from a shared counter, so the zone reuses the
		// settings' number.
		this.id = zoneSettings.getId();
		this.customLogin = zoneSettings.isCustomLogin;
		this.forceLogout = zoneSettings.isForceLogout;
		this.maxAllowedUsers = zoneSettings.maxUsers;
		this.maxAllowedRooms = zoneSettings.maxRooms;
		this.isNotifyCreateRoom = zoneSettings.isNotifyCreateRoom;
		this.isNotifyRemoveRoom = zoneSettings.isNotifyRemoveRoom;
		this.isNotifyLogin = zoneSettings.isNotifyLogin;
		this.type = zoneSettings.type;
		this.isMedia = zoneSettings.isMedia;
		this.groupName = zoneSettings.groupName;
		this.splitKey = zoneSettings.splitKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public ZoneSettings.ZONE_TYPE getType() {
		return type;
	}

	@Override
	public boolean isCustomLogin() {
		return customLogin;
	}

	@Override
	public boolean isForceLogout() {
		return forceLogout;
	}

	@Override
	public int getMaxAllowedRooms() {
		return maxAllowedRooms;
	}

	@Override
	public int getMaxAllowedUsers() {
		return maxAllowedUsers;
	}

	@Override
	public Room getRoomById(long roomId) {

		return roomManager.getRoomById(roomId);
	}

	@Override
	public Room getRoomByName(String name) {

		return roomManager.getRoomByName(name);
	}

	@Override
	public boolean isMedia() {
		return isMedia;
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	@Override
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public String getSplitKey() {
		return splitKey;
	}

	@Override
	public void setSplitKey(String splitKey) {
		this.splitKey = splitKey;
	}

	@Override
	public boolean isNotifyCreateRoom() {
		return isNotifyCreateRoom;
	}

	@Override
	public boolean isNotifyRemoveRoom() {
		return isNotifyRemoveRoom;
	}

	@Override
	public boolean isNotifyLogin() {
		return isNotifyLogin;
	}

	@Override
	public Room createRoom(CreateRoomSettings params, User user)
			throws GCreateRoomException {
		// The check runs before creation, so a zone at the cap is refused: with maxRooms 500, the
		// 500th room is created when 499 exist, and any request made when 500 exist throws.
		if (getMaxAllowedRooms() <= roomManager.totalRoom()) {
			throw new GCreateRoomException(
					"Room creation error. Zon is max room created");
		}

		return roomManager.createRoom(params, user);
	}

	@Override
	public void removeUserFromRoom(User user, Room room) {
		roomManager.removeUser(user, room);
	}

	@Override
	public void removeRoom(Room room) {
		roomManager.removeRoom(room);
	}

	/**
	 * The checks run in a fixed order: repeated connection, optional force-logout, capacity,
	 * duplicate name, and only then user creation. The forceLogout parameter decides, not the
	 * zone's field.
	 */
	@Override
	public User login(Session session, String userName, String password,
			boolean forceLogout) throws GLoginException {
		// An empty name marks a guest: guests skip the duplicate-name check and are named from
		// their session id.
		boolean isEmptyName = userName.length() == 0;
		// Repeated login
		if (checkConnecionRepeatedLogin(session.getId())) {
			throw new GLoginException("Connection Id: " + session.getId()
					+ " already logged in.");
		}

		// Runs before the capacity and name checks, so those checks see the user manager after the
		// earlier instance is disconnected.
		if (forceLogout) { // disconnect previous logged-in instance
			applyForceLogin(userName);
		}

		// The count is compared before this user is added: with maxAllowedUsers 1000 and 1000
		// users present, the login is refused.
		if (userManager.getUserCount() >= maxAllowedUsers) {// check max users
			throw new GLoginException("The Zone is full, can't login user: "
					+ userName);
		} else if (!isEmptyName && userManager.getUserByName(userName) != null) {
			throw new GLoginException(
					"Another user is already logged with the same name: "
							+ userName);
		}

		// The timestamp and zone name are set before the user is added, so the stored user already
		// carries them.
		User user = defaultLogin(session, userName, password);

		user.setLastLoginTime(System.currentTimeMillis());
		user.setZone(getName());
		userManager.addUser(user);

		return user;
	}

	/**
	 * Returns true only when a user exists for the connection id and reports itself logged in.
	 */
	public boolean checkConnecionRepeatedLogin(String connectionId) {
		User oldUser = userManager.getUserById(connectionId);

		if (oldUser == null)
			return false;

		if (oldUser.isLoggedIn()) {
			log.error(
					"Connection Id: " + oldUser.getId()
							+ " already logged in. Can't continue login: "
							+ oldUser.getName());
			return true;
		}

		return false;
	}

	private void applyForceLogin(String userName) {
		User oldUser = userManager.getUserByName(userName);

		if (oldUser == null)
			return;

		log.error("User already logged in. Disconnecting previous instance : "
				+ oldUser.getId());

		// The ERROR_ALREADY_LOGGED notice goes to the old session before the disconnect call.
		AppNettServer
				.getInstance()
				.getResponseApi()
				.notifyLoginError(GErrorCode.ERROR_ALREADY_LOGGED.getId(),
						"RepeatedLogin", oldUser.getZoneName(),
						oldUser.getSession());

		AppNettServer
				.getInstance().getApi()
				.disconnectUser(oldUser);
	}

	private User defaultLogin(Session session, String userName, String password)
			throws GLoginException {
		// For example, a session with id abc and an empty user name is named Guest_abc.
		if (userName.length() == 0) {
			session.setName("Guest_" + session.getId());
		} else {
			session.setName(userName);
		}

		return new GUser(session);
	}

	/**
	 * The user manager disconnects the user first, and only then does the room manager remove the
	 * user.
	 */
	@Override
	public void removeUser(User user) {// disconnect
		userManager.disconnectUser(user);
		roomManager.removeUser(user); // remove from room list

		log.debug("User: " + user.getId() + " was disconnected.");
	}

	@Override
	public User getUserById(String id) {
		return getUserManager().getUserById(id);
	}

	@Override
	public User getUserByName(String name) {
		return getUserManager().getUserByName(name);
	}

	@Override
	public List<Room> getRoomList() {
		return roomManager.getRoomList();
	}

	@Override
	public UserManager getUserManager() {
		return userManager;
	}

	@Override
	public Room getFreeRoom() {
		return roomManager.getFreeRoom();
	}

	@Override
	public int getTotalUser() {
		return userManager.getUserCount();
	}

	@Override
	public List<User> getAllUsers() {
		return userManager.getAllUsers();
	}

	@Override
	public List<Session> getAllSessions() {
		return userManager.getAllSessions();
	}

	/**
	 * Produces plain text with CRLF line ends, one line for each zone setting.
	 */
	@Override
	public String getInfo(int level) {
		String strShow = " ============ZONE=============== " + AdConfig.CRLF;
		strShow += " ID: " + getId() + AdConfig.CRLF;
		strShow += " NAME: " + getName() + AdConfig.CRLF;
		strShow += " MAX_ROOM: " + getMaxAllowedRooms() + AdConfig.CRLF;
		strShow += " MAX_USER: " + getMaxAllowedUsers() + AdConfig.CRLF;
		strShow += " TOTAL_USER: " + getTotalUser() + AdConfig.CRLF;
		strShow += " CUSTOM_LOGIN: " + isCustomLogin() + AdConfig.CRLF;
		strShow += " FORCE_LOGOUT: " + isForceLogout() + AdConfig.CRLF;
		strShow += " IS_MEDIA: " + isMedia() + AdConfig.CRLF;
		strShow += " NOTIFY_CREATE_ROOM: " + isNotifyCreateRoom() + AdConfig.CRLF;
		strShow += " NOTIFY_REMOVE_ROOM: " + isNotifyRemoveRoom() + AdConfig.CRLF;

		GExtension ext = getExtension();

		if (ext != null) {
			strShow += " EXTENSION: " + ext.toJson() + AdConfig.CRLF;
		} else {
			strShow += " EXTENSION: NULL" + AdConfig.CRLF;
		}

		// A level below LEVEL_ZONE asks for more detail, so each room's own text is appended at
		// the same level.
		if (level < AdConfig.LEVEL_ZONE) {
			for (Room r : getRoomList()) {
				strShow += r.getInfo(level);
			}
			return strShow;
		}

		return strShow;
	}

	/**
	 * Builds an admin form that sends this zone's name as a GET parameter to the REMOVE_ZONE_REQ
	 * path under the admin zone.
	 */
	private String htmlDoRemoveZone() {
		String html = " ";

		html += "<form enctype='application/json' action='/"+AdConfig.adminZone+"/" + AD_CMD.REMOVE_ZONE_REQ.getCmd()
				+ "' method='get'>";
		html += "<input type='hidden' name='zone' value='" + getName() + "'>";
		html += "<button type='submit'>Remove Zone</button>";
		html += "</form>";

		return html;
	}

	private String htmlDoStartStopExt(boolean isStop) {
		String cmd = "";
		String btnName = "";
		
		// The button offers the opposite of the current state: a stopped extension gets a Start
		// button, a running one gets a Stop button.
		if (isStop) {
			cmd = AD_CMD.START_EXT_REQ.getCmd();
			btnName = "Start Extension";
		} else {
			cmd = AD_CMD.STOP_EXT_REQ.getCmd();
			btnName = "Stop Extension";
		}

		String html = " ";

		html += "<form enctype='application/json' action='/"+AdConfig.adminZone+"/" + cmd + "' method='get'>";
		html += "<input type='hidden' name='zone' value='" + getName() + "'>";
		html += "<button type='submit'>" + btnName + "</button>";
		html += "</form>";

		return html;
	}

	/**
	 * Returns {"ZONE": {...}, "LIST_ROOM": [...]}, with the room list kept beside the zone object,
	 * not inside it.
	 */
	public JSONObject toJsonFull(int level) {
		JSONObject jrs = new JSONObject();
		
		if (getName().equals(AdConfig.adminZone)) // skip admin Zone
			return jrs;

		Map<String, Object> jZone = new LinkedHashMap<String, Object>();
		jZone.put("ID", getId());
		// NAME holds the zone name followed directly by the remove form's HTML.
		jZone.put("NAME", getName() + this.htmlDoRemoveZone());
		jZone.put("MAX_ROOM", getMaxAllowedRooms());
		jZone.put("MAX_USER", getMaxAllowedUsers());
		jZone.put("TOTAL_USER", getTotalUser());

		jZone.put("CUSTOM_LOGIN", isCustomLogin());
		jZone.put("FORCE_LOGOUT", isForceLogout());
		jZone.put("IS_MEDIA", isMedia());
		jZone.put("NOTIFY_CREATE_ROOM", isNotifyCreateRoom());
		jZone.put("NOTIFY_REMOVE_ROOM", isNotifyRemoveRoom());

		GExtension ext = getExtension();
		if (ext != null) {
			jZone.put("EXTENSION", ext.toJson());
			// The start/stop control is added only when an extension is attached.
			jZone.put("EXT_CONTROL", this.htmlDoStartStopExt(ext.isServerStoped()));
		} else {
			jZone.put("EXTENSION", "NULL");
		}

		JSONArray jRooms = new JSONArray();
		if (level < AdConfig.LEVEL_ZONE) {
			for (Room r : getRoomList()) {
				jRooms.put(r.toJsonFull(level));
			}
		}

		jrs.put("ZONE", jZone);
		jrs.put("LIST_ROOM", jRooms);

		return jrs;
	}

	/**
	 * Unlike toJsonFull, LIST_ROOM is nested inside the zone object, no HTML is added, and a
	 * missing extension becomes an empty object rather than the text NULL.
	 */
	public JSONObject toJson(int level) {
		JSONObject jZone = new JSONObject();
		
		if (getName().equals(AdConfig.adminZone)) // skip admin Zone
			return jZone;
		
		jZone.put("ID", getId());
		jZone.put("NAME", getName());
		jZone.put("MAX_ROOM", getMaxAllowedRooms());
		jZone.put("MAX_USER", getMaxAllowedUsers());
		jZone.put("TOTAL_USER", getTotalUser());

		jZone.put("CUSTOM_LOGIN", isCustomLogin());
		jZone.put("FORCE_LOGOUT", isForceLogout());
		jZone.put("IS_MEDIA", isMedia());
		jZone.put("NOTIFY_CREATE_ROOM", isNotifyCreateRoom());
		jZone.put("NOTIFY_REMOVE_ROOM", isNotifyRemoveRoom());

		GExtension ext = getExtension();
		if (ext != null) {
			jZone.put("EXTENSION", ext.toJson());
		} else {
			jZone.put("EXTENSION", new JSONObject());
		}

		JSONArray jRooms = new JSONArray();
		if (level < AdConfig.LEVEL_ZONE) {
			for (Room r : getRoomList()) {
				jRooms.put(r.toJson(level));
			}
		}

		jZone.put("LIST_ROOM", jRooms);

		return jZone;
	}
}
