/*
 * Declares what the server needs from a zone: its lifecycle, the attached extension, read-only
 * settings plus a mutable group name and split key, room creation and lookup, login and user
 * removal, and level-based reports as text or JSON. GZone implements it by handing rooms and users
 * to a RoomManager and a UserManager, and getUserManager exposes the latter directly.
 */
package nett.server.st.game.entity;

import java.util.List;

import nett.server.st.data.Session;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GLoginException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.manager.UserManager;

import org.json.JSONObject;

public interface Zone {
	/**
	 * destroy zone
	 */
	public void destroy();

	/**
	 * destroy room
	 */
	public void destroyRoom(Room room);

	/**
	 * set extension for zone
	 * 
	 * @param ext
	 */
	public void setExtension(GExtension ext);

	/**
	 * get extension of zone
	 */
	public GExtension getExtension();

	public String getName();

	public int getId();

	public ZoneSettings.ZONE_TYPE getType();

	public boolean isCustomLogin();

	public boolean isForceLogout();

	public int getMaxAllowedRooms();

	public int getMaxAllowedUsers();

	public Room getRoomById(long roomId);

	public Room getRoomByName(String name);

	public boolean isMedia();

	public String getGroupName();

	public void setGroupName(String groupName);

	public String getSplitKey();

	public void setSplitKey(String splitKey);

	public boolean isNotifyCreateRoom();

	public boolean isNotifyRemoveRoom();

	public boolean isNotifyLogin();

	public Room createRoom(CreateRoomSettings params, User user)
			throws GCreateRoomException;

	public void removeUserFromRoom(User user, Room room);

	public void removeRoom(Room room);

	/**
	 * forceLogout is chosen per call; in GZone it, not isForceLogout(), decides whether an earlier
	 * user with the same name is disconnected first.
	 */
	public User login(Session session, String userName, String password,
			boolean forceLogout) throws GLoginException;

	/**
	 * check connection is already logged in with ZoneId
	 * 
	 * @param connectionId
	 * @return true if connectionId is already logged in
	 */
	public boolean checkConnecionRepeatedLogin(String connectionId);

	public void removeUser(User user);

	public User getUserById(String id);

	public User getUserByName(String name);

	public List<Room> getRoomList();

	public UserManager getUserManager();

	public Room getFreeRoom();

	public int getTotalUser();

	public List<User> getAllUsers();

	public List<Session> getAllSessions();

	/**
	 * In GZone a level below 3 includes each room rendered at the same level, while 3 or higher
	 * reports the zone alone.
	 */
	public String getInfo(int level);
	
	public org.json.JSONObject toJsonFull(int level);
	
	public org.json.JSONObject toJson(int level);
}
