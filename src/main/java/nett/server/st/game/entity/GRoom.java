/*
 * Implements a room that keeps its members in a UserManager, its identity and limits in a RoomData
 * record, and arbitrary per-room values in a concurrent map. Members join with player id -1,
 * meaning no seat. Switching to player claims a numbered seat from the inner PlayerIdGenerator,
 * and setZone creates that seat table, so setZone must run before any seat, removal or player-list
 * call. Player lists resolve seated user ids through the UserManager, while spectator lists filter
 * all members by isSpectator. Seat changes are serialized by switchUserLock and by locking the
 * slot array, and room state can be rendered as text, JSON or an admin remove-room form.
 */
package nett.server.st.game.entity;

import admin.nett.server.st.AD_CMD;
import admin.nett.server.st.AdConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nett.server.st.AppNettServer;
import nett.server.st.data.RoomData;
import nett.server.st.data.Session;
import nett.server.st.game.exception.GJoinRoomException;
import nett.server.st.game.exception.GRoomException;
import nett.server.st.manager.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"rawtypes","unused"})
public class GRoom  implements Room
{
	private static final Logger log = LoggerFactory.getLogger(GRoom.class);
	// Holds the id, name, zone name, owner and player and spectator limits; most accessors
	// delegate here, and destroy sets it to null.
	protected  RoomData data;
	private UserManager userManager;
	
	private boolean isActive;
	private boolean isNotifyEnterRoom = true;
	private boolean isNotifyExitRoom = true;
	// Starts as true here, but setSettings replaces it with the CreateRoomSettings value, whose
	// own default is false.
	private boolean isNotifyUserLost = true;
	
	// Being a ConcurrentHashMap, this store rejects null keys and null values with an exception
	// from setProperty and the lookups.
	private final Map<Object, Object> properties;
	private CreateRoomSettings.RoomRemoveMode autoRemoveMode = CreateRoomSettings.RoomRemoveMode.NEVER_REMOVE;
	private CreateRoomSettings.ROOM_TYPE type = CreateRoomSettings.ROOM_TYPE.GAME;
	// Held while a user's seat changes, so the capacity check and seat claim in the private
	// switchSpectatorToPlayer run as one step relative to other switches.
	private final Lock switchUserLock;

	// Stays null until setZone runs; removeUser, the switch methods and the player lists all read
	// it.
	private PlayerIdGenerator playerIdGenerator; // for Game
	
	public GRoom(RoomData data)
	{
		this.data = data;
		userManager = new UserManager();
		switchUserLock = new ReentrantLock();
		properties = new ConcurrentHashMap<Object, Object>();
	}
	@Override
	public void destroy()
	{
		// Afterwards data and userManager are null, so almost every other method would fail; this
		// must be the last call on the room.
		userManager.destroy();
		properties.clear();
		data = null;
		userManager = null ;	
	}
	
	@Override
	public String getInfo(int level)
	{
		String strShow = AdConfig.CRLF;
	
		strShow += "   \t.\tROOM_ID: ==== " + getId() + " ===="+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_NAME: " + escapeHtml(getName())+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_MAX_PLAYER: " + getMaxPlayer()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_MAX_SPECTATOR: " + getMaxSpectators()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_USER_COUNT: " + getUserCount()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_IS_ACTIVE: " + isActive()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_IS_EMPTY: " + isEmpty()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_NOTIFY_ENTER_ROOM: " + isNotifyEnterRoom()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_NOTIFY_EXIT_ROOM: " + isNotifyExitRoom()+ AdConfig.CRLF;
		strShow += "   \t.\tROOM_NOTIFY_USER_LOST: " + isNotifyUserLost()+ AdConfig.CRLF;
		// Levels below LEVEL_ROOM include each user; from LEVEL_ROOM up, room fields only.
		if (level < AdConfig.LEVEL_ROOM){
			for (User u : getUserList())
			{
				strShow += u.toString();
			}
		}
		return strShow;
	}
	@Override
	public JSONObject toJsonFull(int level)
	{
		String html = " ";
		// Builds a GET form that sends this room's zone and name to the admin remove-room command;
		// both values are escaped because they sit inside single-quoted attributes.
		html += "<form enctype='application/json' action='/"+AdConfig.adminZone+"/"+AD_CMD.REMOVE_ROOM_REQ.getCmd()+"' method='get'>";	
		html +=	"<input type='hidden' name='zone' value='"+escapeHtml(getData().getZone())+"'>";
		html +=	"<input type='hidden' name='room' value='"+escapeHtml(getName())+"'>";
		html +=	"<button type='submit'>Remove Room</button>";		
		html +="</form>";

		JSONObject json = new JSONObject();
		Map<String,Object> jRoom = new LinkedHashMap<String, Object>();
		jRoom.put("ID", getId());
		// The NAME entry carries the escaped name followed by the form markup, so that one value
		// is both the label and the remove button.
		jRoom.put("NAME",escapeHtml(getName())+html);
		jRoom.put("MAX_PLAYER",getMaxPlayer());
		jRoom.put("MAX_SPECTATOR"	,getMaxSpectators());
		jRoom.put("USER_COUNT",getUserCount());
		jRoom.put("IS_ACTIVE",isActive());
		jRoom.put("IS_EMPTY",isEmpty());
		jRoom.put("NOTIFY_ENTER_ROOM",isNotifyEnterRoom());
		jRoom.put("NOTIFY_EXIT_ROOM",isNotifyExitRoom());
		jRoom.put("NOTIFY_USER_LOST",isNotifyUserLost());
		
		JSONArray jUsers = new JSONArray();
		if (level < AdConfig.LEVEL_ROOM){
			for (User u : getUserList())
			{
				jUsers.put(u.toJsonFull());
			}
		}
		json.put("ROOM_INFOS", jRoom);
		json.put("LIST_USERS", jUsers);
		return json;
	}
	// Replaces the five HTML-special characters with entities, so a<b&'c becomes
	// a&lt;b&amp;&#39;c; a null value becomes the text "null" through String.valueOf.
	private static String escapeHtml(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	@Override
	public String toString()
	{
		// Gives an unescaped one-line summary that includes the zone name but never lists users;
		// the join and seat error messages embed it.
		String strShow = "";
		strShow += " - ROOM_ID: " + getId();
		strShow += " - ROOM_NAME: " + getName();
		strShow += " - ZONE_NAME: " + getData().getZone();
		strShow += " - ROOM_MAX_PLAYER: " + getMaxPlayer();
		strShow += " - ROOM_MAX_SPECTATOR: " + getMaxSpectators();
		strShow += " - ROOM_USER_COUNT: " + getUserCount();
		strShow += " - ROOM_IS_ACTIVE: " + isActive();
		strShow += " - ROOM_IS_EMPTY: " + isEmpty();
		strShow += " - ROOM_NOTIFY_ENTER_ROOM: " + isNotifyEnterRoom();
		strShow += " - ROOM_NOTIFY_EXIT_ROOM: " + isNotifyExitRoom();
		strShow += " - ROOM_NOTIFY_USER_LOST: " + isNotifyUserLost();
		return strShow;
	}
	@Override
	public JSONObject toJson(int level)
	{
		JSONObject jShow = new JSONObject();
		jShow.put("ROOM_ID", getId());
		jShow.put("ROOM_NAME", getName());
		jShow.put("ZONE_NAME", getData().getZone());
		jShow.put("ROOM_MAX_PLAYER", getMaxPlayer());
		jShow.put("ROOM_MAX_SPECTATOR", getMaxSpectators());
		jShow.put("ROOM_USER_COUNT", getUserCount());
		jShow.put("ROOM_IS_ACTIVE", isActive());
		jShow.put("ROOM_IS_EMPTY", isEmpty());

		jShow.put("ROOM_NOTIFY_ENTER_ROOM", isNotifyEnterRoom());
		jShow.put("ROOM_NOTIFY_EXIT_ROOM", isNotifyExitRoom());
		jShow.put("ROOM_NOTIFY_USER_LOST", isNotifyUserLost());
		
		JSONArray jUsers = new JSONArray();
		if (level < AdConfig.LEVEL_ROOM){
			for (User u : getUserList())
			{
				jUsers.put(u.toJsonFull());
			}
		}
		jShow.put("LIST_USERS", jUsers);
		return jShow;
	}
	@Override
	public CreateRoomSettings.ROOM_TYPE getType()
	{
		return type;
	}
	
	@Override
	public void setType(CreateRoomSettings.ROOM_TYPE type)
	{
		this.type = type;
	}
	@Override
	public long getId()
	{
		return (int)data.getId();
	}
	@Override
	public RoomData getData()
	{
		return data;
	}
	@Override
	public void setOwner(String owner)
	{
		data.setOwner(owner);
	}
	@Override
	public String getRoomOwner()
	{
		return data.getRoomOwner();
	}
	
	@Override
	public Zone getZone()
	{
		// Looks the zone up by its stored name on every call from the server's zone manager
		// instead of holding a reference, so this can return whatever the manager returns for a
		// name it no longer has.
		return AppNettServer.getInstance().getZoneManager().getZoneByName(data.getZone());
	}
	
	@Override
	public void setZone(Zone zone)
	{
		// Recording the zone also builds a new seat table sized from the current max player count,
		// dropping any existing seats. A later setMaxPlayer does not resize that table, so the
		// limit should be set before this call.
		data.setZone(zone.getName());
		playerIdGenerator = new PlayerIdGenerator();
		playerIdGenerator.init();
	}
	@Override
	public String getName()
	{
		return data.getName();
	}
	@Override
	public void setName(String name)
	{
		data.setName(name);
	}
	@Override
	public boolean isEmpty()
	{
		if (userManager.getUserCount() == 0)
		{
			return true;
		}
		return false;
	}
	@Override
	public boolean isActive()
	{
		return isActive;
	}
	@Override
	public void setActive(boolean active)
	{
		this.isActive = active;
	}
	@Override
	public Object getProperty(Object key)
	{
		return properties.get(key);
	}
	@Override
	public void setProperty(Object key, Object value)
	{
		properties.put(key, value);
	}
	@Override
	public boolean containsProperty(Object key)
	{
		return properties.containsKey(key);
	}
	@Override
	public void removeProperty(Object key)
	{
		properties.remove(key);
	}
	@Override
	public User getUserById(String userId)
	{
		return userManager.getUserById(userId);
	}
	@Override
	public User getUserByName(String userName)
	{
		return userManager.getUserByName(userName);
	}
	public User getUserBySession(Session session)
	{
		return userManager.getUserBySession(session);
	}
	@Override
	public List<User> getUserList()
	{
		return userManager.getAllUsers();
	}
	@Override
	public void addUser(User user) throws GJoinRoomException
	{
		// A user whose id is already present is refused with GJoinRoomException before the room or
		// the user changes.
		if (userManager.containsId(user.getId()))
		{
			String message = String.format("User already joined: %s, Room: %s", user, this);
			log.info(message);
			throw new GJoinRoomException(message);
		}
		synchronized(this)
		{
			userManager.addUser(user);
		}
		// Every joiner starts unseated with player id -1, whatever id the user object held before,
		// and the room id is recorded on the user.
		user.setPlayerId(-1);
		user.addJoinedRoom(getId());
		log.info(String.format("User: %s - %s joined roomId: %s", user.getName(), user.getId(), getId()));
	}
	@Override
	public boolean containsUserName(String name)
	{
		return userManager.containsName(name);
	}
	@Override
	public boolean containsUserId(String userId)
	{
		return userManager.containsId(userId);
	}
	@Override
	public void removeUser(User user)
	{
		// Clears whichever seat holds this user's id, if any, so that a departing player's seat
		// number can be handed to the next player.
		userManager.removeUser(user);
		playerIdGenerator.freeUserSlot(user.getId());
		user.removeJoinedRoom(getId());
	}
	@Override
	public CreateRoomSettings.RoomRemoveMode getAutoRemoveMode()
	{
		return autoRemoveMode;
	}
	@Override
	public void setAutoRemoveMode(CreateRoomSettings.RoomRemoveMode autoRemoveMode)
	{
		this.autoRemoveMode = autoRemoveMode;
	}
	@Override
	public List<Session> getSessionList()
	{
		return userManager.getAllSessions();
	}
	@Override
	public boolean isNotifyEnterRoom()
	{
		return this.isNotifyEnterRoom;
	}
	
	@Override
	public void setNotifyEnterRoom(boolean value)
	{
		this.isNotifyEnterRoom = value;
	}
	
	@Override
	public boolean isNotifyExitRoom()
	{
		return this.isNotifyExitRoom;
	}
	
	@Override
	public void setNotifyExitRoom(boolean value)
	{
		this.isNotifyExitRoom = value;
	}
	@Override
	public void setNotifyUserLost(boolean value)
	{
		this.isNotifyUserLost = value;
	}
	@Override
	public boolean isNotifyUserLost()
	{
		return this.isNotifyUserLost;
	}
	
	@Override
	public void setSettings(CreateRoomSettings settings)
	{
		// Copies everything except the name: the type and flags are stored on the room, while the
		// two limits go into RoomData.
		setType(settings.getType());
		setMaxPlayer(settings.getMaxPlayers());
		setMaxSpectators(settings.getMaxSpectators());
		setAutoRemoveMode(settings.getAutoRemoveMode());
		setNotifyEnterRoom(settings.isNotifyEnterRoom());
		setNotifyExitRoom(settings.isNotifyExitRoom());
		setNotifyUserLost(settings.isNotifyUserLost());
	}
	@Override
	public int getUserCount()
	{
		return userManager.getUserCount();
	}
	@Override
	public int getMaxPlayer()
	{
		return data.getMaxPlayer();
	}
	@Override
	public void setMaxPlayer(int maxPlayer)
	{
		data.setMaxPlayer(maxPlayer);
	}
	@Override
	public void setMaxSpectators(int maxSpect)
	{
		data.setMaxSpectators(maxSpect);
	}
	@Override
	public int getMaxSpectators()
	{
		return data.getMaxSpectators();
	}
	@Override
	public void switchPlayerToSpectator(User user) throws GRoomException
	{
		if (!userManager.containsId(user.getId()))
		{
			throw new GRoomException(String.format("%s is not joined in %s", user.getName(), this));
		}

		switchUserLock.lock();
		try
		{
			// An unseated user's id of -1 is ignored by freePlayerSlot, so switching a spectator
			// only resets the id to -1.
			int currentPlayerId = user.getPlayerId();
			user.setPlayerId(-1);
			playerIdGenerator.freePlayerSlot(currentPlayerId);
		}
		finally
		{
			switchUserLock.unlock();
		}
	}
	@Override
	public void switchSpectatorToPlayer(User user) throws GRoomException
	{
		// Seated users have positive ids; -1, and also 0, go on to take a seat.
		if (user.getPlayerId() > 0)
		{
			throw new GRoomException(" User are already Player!");
		}
		// This lookup runs without switchUserLock, so the seat may be taken before the overload
		// claims it; a result of 0 makes the overload search again under the lock.
		int slot = playerIdGenerator.getOneFreeSlot();
		switchSpectatorToPlayer(user, slot);
	}
	private void switchSpectatorToPlayer(User user, int slot) throws GRoomException
	{
		if (!userManager.containsId(user.getId()))
		{
			throw new GRoomException(String.format("%s is not joined in %s", user.getName(), this));
		}
		switchUserLock.lock();
		try
		{
			// Refused once the players reach the maximum.
			if (getPlayersList().size() >= getMaxPlayer()) {
				throw new GRoomException(" Player slots are already occupied!");
			}
			// A non-positive slot means none was free at the first lookup, so one more search runs
			// under the lock before the call gives up.
			if (slot <= 0) {
				slot = playerIdGenerator.getOneFreeSlot();
			}
			if (slot <= 0) {
				throw new GRoomException(" Have no slot for user! " + user.getId());
			}
			// sitDownSlot throws if another thread filled this seat after it was chosen; the
			// user's player id is set only after the seat is claimed, so a failure leaves it
			// unchanged.
			playerIdGenerator.sitDownSlot(slot, user);
			user.setPlayerId(slot);
		}
		finally
		{
			switchUserLock.unlock();
		}
	}
	@Override
	public List<Session> getSSPlayersList()
	{
		List<Session> playerList = new ArrayList<Session>();
		// Walks the seats in ascending order, so sessions come back ordered by player id; a seated
		// id with no matching member is skipped.
		for (String i : playerIdGenerator.getUserIdList()) {
			User u = userManager.getUserById(i); 
			if (u != null) playerList.add(u.getSession());
		}
		return playerList;
	}
	@Override
	public List<Session> getSSSpectatorsList()
	{
		List<Session> specList = new ArrayList<Session>();
		// Spectators are whoever User.isSpectator reports, not users derived from the seat table.
		for (User user : userManager.getAllUsers()) {
			if (user.isSpectator()) specList.add(user.getSession());
		}
		return specList;
	}
	@Override
	public List<User> getPlayersList()
	{
		List<User> playerList = new ArrayList<User>();
		for (String i : playerIdGenerator.getUserIdList()) {
			User u = userManager.getUserById(i); 
			if (u != null) playerList.add(u);
		}
		return playerList;
	}
	@Override
	public List<User> getSpectatorsList()
	{
		List<User> specList = new ArrayList<User>();
		for (User user : userManager.getAllUsers()) {
			if (user.isSpectator()) specList.add(user);
		}
		return specList;
	}
	
	/////  --------PlayerIdGenerator --------------------------////
	
	/**
	 * Mỗi người chơi có một ID người chơi (slot) duy nhất trong room. Vì người sử dụng có thể rời khỏi phòng, ID người chơi có thể được tái sử dụng bằng người chơi mới.
	 * Slot trống được đánh dấu bằng "0", slot đã có người giữ userId.
	 */
	
	private class PlayerIdGenerator
	{
		private final Logger log = LoggerFactory.getLogger(PlayerIdGenerator.class);
		/**
		 * Index 0 is never used; index n holds the id of the user seated as player n, or "0" when
		 * free. For example, maxPlayers 4 gives length 5, with seats 1 to 4.
		 */
		private volatile String[] playerSlots;
		
		public PlayerIdGenerator(){	}
		public void init()
		{
			playerSlots = new String[getMaxPlayer() + 1];
			Arrays.fill(playerSlots, "0");
		}
		public int getOneFreeSlot()
		{
			// Returns the lowest free seat number, or 0 when every seat is taken; with seats 1 and
			// 3 free it returns 1. It only reads the table and reserves nothing.
			int playerId = 0;
			synchronized (playerSlots)
			{
				for (int ii = 1; ii < playerSlots.length; ii++)
				{
					if ( playerSlots[ii].equals("0"))
					{
						playerId = ii;
						break;
					}
				}
				return playerId;
			}
		}

		public int sitDownSlot(int playerId, User user) throws GRoomException
		{
			// An id of -1 or one past the end of the array is ignored and reports 0 without
			// seating anyone.
			if ((playerId == -1) || (playerId >= playerSlots.length)) {
				return 0;
			}
			synchronized (playerSlots)
			{
				if (!playerSlots[playerId].equals("0")) {
					throw new GRoomException("This slot already have user");								
				}
				playerSlots[playerId] = user.getId();
				log.debug("room:"+ getId() +" ("+getName()+")" +" playerId:" +playerId + " userId:"+user.getId()+" userName:"+user.getName());
			}
			return playerId;		
		}

		public void freePlayerSlot(int playerId)
		{
			// Ignores -1 (the unseated marker) and out-of-range ids, so freeing a spectator
			// changes nothing.
			if ((playerId == -1) || (playerId >= playerSlots.length)) {
				return;
			}
			synchronized (playerSlots)
			{
				playerSlots[playerId] = "0";		
			}
		}	
		
		/**
		 * Clears the first seat holding userId and returns its number, or 0 if the user had no
		 * seat.
		 */
		public int freeUserSlot(String userId)
		{
			int result = 0;
			synchronized (playerSlots)
			{
				for (int ii = 1; ii < playerSlots.length; ii++)
				{
					if (playerSlots[ii].equals(userId))
					{
						playerSlots[ii] = "0";
						result = ii;
						break;
					}
				}		
			}
			log.debug("room:" + getId() + " (" + getName() + ")" + " playerId:" + result + " userId:" + userId);
			return result;
		}
		
		/**
		 * Copies the seated ids under the lock, so callers iterate a snapshot in seat order that
		 * later changes do not affect.
		 */
		public List<String> getUserIdList()
		{
			List<String> result = new ArrayList<String>();
			synchronized (playerSlots)
			{
				for (int ii = 1; ii < playerSlots.length; ii++)
				{
					if (!playerSlots[ii].equals("0"))
					{	
						result.add(playerSlots[ii]);
					}
				}
			}
			return result;
		}
		
	}

}
