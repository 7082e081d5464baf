/*
 * Keeps the rooms of one zone in two concurrent maps, one keyed by id and one by name, which
 * addRoom and removeRoom always update together. createRoom checks a name against the ban manager
 * and the name map, takes the next id from a counter, builds a GRoom bound to the owner zone,
 * registers it and then activates it. Removing a user from a room first moves a player to
 * spectator, then drops the user. For rooms whose auto-remove mode is WHEN_EMPTY, it then asks the
 * server API to remove the room once it is empty.
 */
package nett.server.st.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nett.server.st.AppNettServer;
import nett.server.st.data.RoomData;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.GRoom;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GRoomException;
import nett.server.st.game.exception.GRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomManager {
	private final static Logger log = LoggerFactory
			.getLogger(RoomManager.class);
	/**
	 * Starts at 0 and is incremented before use, so the first room gets id 1, the next 2, and so
	 * on; ids are never reused.
	 */
	private final AtomicLong currentRoomId;

	/**
	 * Both maps must hold the same rooms: lookups, counts and lists read the id map, while the
	 * duplicate-name check reads the name map.
	 */
	private final Map<Long, Room> roomsById = new ConcurrentHashMap<Long, Room>();
	private final Map<String, Room> roomsByName = new ConcurrentHashMap<String, Room>();
	private Zone ownerZone;

	public Zone getOwnerZone() {
		return ownerZone;
	}

	public void setOwnerZone(Zone ownerZone) {
		this.ownerZone = ownerZone;
	}

	public RoomManager() {
		currentRoomId = new AtomicLong(0);
	}

	/**
	 * Destroys each room before clearing the maps; the owner zone is also dropped, so rooms
	 * created afterwards get a null zone.
	 */
	public void destroy() {
		for (Room r : roomsById.values()) {
			r.destroy();
		}
		roomsById.clear();
		roomsByName.clear();
		ownerZone = null;
	}

	/**
	 * Looked up from the server singleton on every call rather than cached.
	 */
	private BanManager ban() {
		return AppNettServer.getInstance().getBanManager();
	}

	/**
	 * The name is checked against banned words and existing rooms before an id is taken;
	 * synchronized, so two calls with the same name cannot both pass the check.
	 */
	public synchronized Room createRoom(CreateRoomSettings params, User owner) throws GCreateRoomException {

		String roomName = params.getName();

		if (ban().banWordBad(roomName))
			throw new GCreateRoomException("Room name is word bad, can't create room!");

		if (existedByName(roomName))
			throw new GCreateRoomException("Room name already exist, can't create room!");

		// The id is taken only after both checks pass, so a rejected name consumes no id.
		Long id = getNewRoomId();
		log.info("createRoom>>>> id: " + id);
		RoomData roomData = new RoomData(id);
		roomData.setName(roomName);

		// Rooms without an owning user get an empty-string owner id.
		if (owner != null)
			roomData.setOwner(owner.getId());
		else
			roomData.setOwner("");

		Room newRoom = new GRoom(roomData);
		newRoom.setSettings(params);
		newRoom.setZone(ownerZone);

		// The room becomes visible in both maps before it is marked active.
		this.addRoom(newRoom);
		newRoom.setActive(true);
		return newRoom;
	}

	/**
	 * Puts replace any room already stored under the same id or name, and no check for that
	 * happens here.
	 */
	public void addRoom(Room room) {
		this.roomsById.put(room.getId(), room);
		this.roomsByName.put(room.getName(), room);
	}

	private long getNewRoomId() {
		synchronized (currentRoomId) {
			return currentRoomId.addAndGet(1);
		}
	}

	public Room getRoomById(long roomId) {
		return this.roomsById.get(roomId);
	}

	public Room getRoomByName(String name) {
		return this.roomsByName.get(name);
	}

	public void removeUser(User user, Room room) throws GRuntimeException {
		// Label used only for logging: a room with id 7 and an empty name is logged as "7".
		String roomName = room.getName().isEmpty() ? String.valueOf(room.getId()) : room.getName();
		if (room.containsUserId(user.getId())) {
			// A failed switch to spectator is logged, and the user is still removed.
			if (user.isPlayer()) {
				try {
					room.switchPlayerToSpectator(user);
				} catch (GRoomException e) {
					log.error("ERROR switchPlayerToSpectator User:" + user.getName() + " UserId:" + user.getId() + " from Room: " + roomName);
				}

			}

			room.removeUser(user);
			log.info("User:" + user.getName() + " userId: " + user.getId() + " removed from Room: " + roomName);

			// Runs after the removal so that isEmpty sees the updated user count.
			handleAutoRemove(room);
		} else {
			log.error("Can't find remove User:" + user.getName() + " UserId:" + user.getId() + " from Room: " + roomName);
		}

	}

	private void handleAutoRemove(Room room) {
		// Check empty Room Remove
		switch (room.getAutoRemoveMode()) {
		case WHEN_EMPTY:
			if (room.isEmpty()) {
				AppNettServer.getInstance().getApi().removeRoom(room);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Null ids and ids of rooms not held by this manager are skipped silently.
	 */
	public void removeUser(User user) throws GRuntimeException {
		// Remove the user from every room it has joined
		List<Long> roomIds = user.getJoinedRooms();
		log.debug("roomIds - 1: " + roomIds);
		for (Long roomId : roomIds) {
			if (roomId != null) {
				Room room = getRoomById(roomId);
				if (room != null) {
					removeUser(user, room);
					log.debug("roomIds- 2: " + roomIds + " userId:" + user.getId() + " userId:" + user.getName());
				}

			}

		}
	}

	public void removeRoom(Room room) {
		this.roomsById.remove(room.getId());
		this.roomsByName.remove(room.getName());
		log.info("Room Removed =>> roomId:" + room.getId() + " roomName:" + room.getName() + " userCount:" + room.getUserCount());
	}

	public List<Room> getRoomList() {
		return new ArrayList<Room>(this.roomsById.values());
	}

	public int totalRoom() {
		return roomsById.size();
	}

	/**
	 * Starts from room 1, or from nothing if it is absent, and moves to any room with the same or
	 * fewer users. The result has the lowest count, and ties go to the room seen later. Example:
	 * counts 3, 2, 2 in iteration order select the second room with 2 users.
	 */
	public Room getFreeRoom() {
		Room room = null;
		if (totalRoom() <= 0)
			return room;
		room = getRoomById(1);
		for (Room r : getRoomList()) {

			if (room == null || room.getUserCount() >= r.getUserCount()) {
				room = r;

			}
		}
		return room;
	}

	public boolean existedByName(String roomName) {
		Room r = getRoomByName(roomName);
		if (r == null)
			return false;
		return true;
	}
}
