package nett.server.st.game.entity;

import java.util.List;

import nett.server.st.data.RoomData;
import nett.server.st.data.Session;
import nett.server.st.game.exception.GJoinRoomException;
import nett.server.st.game.exception.GRoomException;

import org.json.JSONObject;

public interface Room {
	/**
	 * @return Room Id
	 */
	public long getId();

	/**
	 * @return RoomData
	 */
	public RoomData getData();

	public void setOwner(String owner);

	public String getRoomOwner();

	/**
	 * get owner zone
	 */
	public Zone getZone();

	/**
	 * set owner zone
	 * 
	 * @param zone
	 */
	public void setZone(Zone zone);

	/**
	 * get room name
	 */
	public String getName();

	/**
	 * set room name
	 * 
	 * @param roomName
	 */
	public void setName(String roomName);

	/**
	 * get room Type (Game Room, Stream room, ...)
	 */
	public CreateRoomSettings.ROOM_TYPE getType();

	/**
	 * set room type
	 * 
	 * @param type
	 */
	public void setType(CreateRoomSettings.ROOM_TYPE type);

	/**
	 * Get user by id
	 * 
	 * @param userId
	 */
	public User getUserById(String userId);

	/**
	 * add user to this room
	 * 
	 * @param user
	 * @throws GJoinRoomException
	 */
	public void addUser(User user) throws GJoinRoomException;

	public boolean containsUserId(String userId);

	/**
	 * Remove user from room
	 * 
	 * @param user
	 */
	public void removeUser(User user);

	/**
	 * method to get the auto-removal mode for this Room.
	 */
	public CreateRoomSettings.RoomRemoveMode getAutoRemoveMode();

	public boolean isEmpty();

	public boolean isActive();

	public void setActive(boolean pisActive);

	public int getUserCount();

	/* Room properties */
	/**
	 * get property
	 * 
	 * @param key
	 */
	public Object getProperty(Object key);

	public void setProperty(Object key, Object value);

	public boolean containsProperty(Object key);

	public void removeProperty(Object key);

	public User getUserByName(String userName);

	/**
	 * get user list
	 */
	public List<User> getUserList();

	public boolean containsUserName(String userName);

	/**
	 * to set the way this Room will handle removal from the Zone
	 * 
	 * @param mode
	 */
	public void setAutoRemoveMode(CreateRoomSettings.RoomRemoveMode mode);

	public List<Session> getSessionList();

	/* Triggers events NotifyUserEnterRoom để thông báo cho list client khi có user join game */
	public boolean isNotifyEnterRoom();

	public void setNotifyEnterRoom(boolean notifyEnterRoom);

	/* Triggers events NotifyUserExitRoom để thông báo cho list client khi có user ngắt kết nối, disconnect khi đang trong game */
	public boolean isNotifyExitRoom();

	public void setNotifyExitRoom(boolean notifyExitRoom);

	/**
	 * @param settings
	 */
	public void setSettings(CreateRoomSettings settings);
	
	public String getInfo(int level);
	
	public org.json.JSONObject toJsonFull(int level);
	
	public org.json.JSONObject toJson(int level);
	
	public String toString();

	public void setMaxSpectators(int maxSpectators);
	
	public int getMaxSpectators();
	
	public int getMaxPlayer();
	
	public void setMaxPlayer(int maxUser);

	public void switchSpectatorToPlayer(User user) throws GRoomException;
	
	public List<Session> getSSPlayersList();
	
	public List<Session> getSSSpectatorsList();

	public List<User> getPlayersList();
	
	public List<User> getSpectatorsList();
	
	public void switchPlayerToSpectator(User user) throws GRoomException;

	/* Triggers events NotifyUserLost để thông báo cho list client nếu có bất kỳ ai rớt mạng hay disconnected (đứt kết nối )*/
	public void setNotifyUserLost(boolean notifyUserLost);

	public boolean isNotifyUserLost();

	public void destroy();
}
