/*
 * Tracks users in three concurrent maps, keyed by id, by lower-cased name and by session, which
 * addUser fills and removeUser clears together. Name lookups lower-case their argument, so "Bob"
 * and "bob" reach the same user. Every remove-by and disconnect-by variant first looks the user up
 * and then ends in removeUser. A missing user is only logged, except in removeUserBySession, which
 * throws GRuntimeException.
 */
package nett.server.st.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nett.server.st.data.Session;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GRuntimeException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager {

	private final static Logger log = LoggerFactory.getLogger(UserManager.class);
	private final ConcurrentMap<String, User> usersByName;
	private final ConcurrentMap<Session, User> usersBySession = new ConcurrentHashMap<Session, User>();

	private final ConcurrentMap<String, User> usersById;
	/**
	 * Apart from its accessors and destroy, read only to build the duplicate-user message in
	 * addUser.
	 */
	private Room ownerRoom;
	private Zone ownerZone;

	public UserManager() {
		usersByName = new ConcurrentHashMap<String, User>();
		usersById = new ConcurrentHashMap<String, User>();
	}

	/**
	 * Calls each user's destroy before clearing all three maps and both owner references.
	 */
	public void destroy() {
		for (User user : usersById.values()) {
			user.destroy();
		}
		usersByName.clear();
		usersBySession.clear();
		usersById.clear();
		ownerRoom = null;
		ownerZone = null;
	}

	public Zone getOwnerZone() {
		return ownerZone;
	}

	public void setOwnerZone(Zone zone) {
		this.ownerZone = zone;
	}

	/**
	 * Only the id is checked for duplicates; a new user whose lower-cased name or session is
	 * already mapped replaces that entry in the other maps.
	 */
	public void addUser(User user) throws GRuntimeException {
		if (containsId(user.getId()))
			throw new GRuntimeException("Can't add User: " + user.getName() + " - Already exists in Room: " + ownerRoom);

		usersById.put(user.getId(), user);
		usersByName.put(user.getName().toLowerCase(), user);
		usersBySession.put(user.getSession(), user);
	}

	public User getUserById(String id) {
		return usersById.get(id);
	}

	/**
	 * name must be non-null because it is lower-cased before the lookup.
	 */
	public User getUserByName(String name) {
		return usersByName.get(name.toLowerCase());
	}

	public User getUserBySession(Session session) {
		return usersBySession.get(session);
	}

	public void removeUserById(String userId) {
		User user = usersById.get(userId);
		if (user == null) {
			log.info("Can't remove user with ID: " + userId + ". User was not found.");
		} else {
			removeUser(user);
		}
	}

	public void removeUserByName(String name) {
		User user = usersByName.get(name.toLowerCase());
		if (user == null) {
			log.info("Can't remove user with name: " + name + ". User was not found.");
		} else {
			removeUser(user);
		}
	}

	public void removeUserBySession(Session session) throws GRuntimeException {
		User user = usersBySession.get(session);
		if (user == null) {
			throw new GRuntimeException("Can't remove user with session: " + session + ". User was not found.");
		} else {
			removeUser(user);
		}
	}

	/**
	 * Removes by the user's id, lower-cased name and session; keys that are not present are
	 * ignored.
	 */
	public void removeUser(User user) {
		usersById.remove(user.getId());
		usersByName.remove(user.getName().toLowerCase());
		usersBySession.remove(user.getSession());
	}

	public boolean containsId(String userId) {
		return usersById.containsKey(userId);
	}

	public boolean containsName(String name) {
		return usersByName.containsKey(name.toLowerCase());
	}

	public boolean containsSessions(Session session) {
		return usersBySession.containsKey(session);
	}

	public Room getOwnerRoom() {
		return ownerRoom;
	}

	public void setOwnerRoom(Room ownerRoom) {
		this.ownerRoom = ownerRoom;
	}

	public List<User> getAllUsers() {
		return new ArrayList<User>(this.usersById.values());
	}

	public List<Session> getAllSessions() {
		return new ArrayList<Session>(this.usersBySession.keySet());
	}

	public int getUserCount() {
		return this.usersById.values().size();
	}

	/**
	 * The int id is turned into its decimal string for the lookup, e.g. 42 becomes "42".
	 */
	public void disconnectUser(int userId) {
		User user = usersById.get(String.valueOf(userId));
		if (user == null) {
			log.info("Can't disconnect user with id: " + userId + ". User was not found.");
		} else {
			disconnectUser(user);
		}
	}

	public void disconnectUser(Session session) {
		User user = usersBySession.get(session);
		if (user == null) {
			log.info("Can't disconnect user with session: " + session + ". User was not found.");
		} else {
			disconnectUser(user);
		}
	}

	public void disconnectUser(String name) {
		User user = usersByName.get(name.toLowerCase());
		if (user == null) {
			log.info("Can't disconnect user with name: " + name + ". User was not found.");
		} else {
			disconnectUser(user);
		}
	}

	/**
	 * Disconnecting here only unregisters the user from the maps; it has the same effect as
	 * removeUser.
	 */
	public void disconnectUser(User user) {
		if (user == null) {
			log.info("Can't disconnect user with user is NULL.");
		} else {
			this.removeUser(user);
		}
	}

	/**
	 * Serialises a snapshot of all users, one toJson element per user, in map iteration order.
	 */
	public JSONArray listUserToJson() {
		JSONArray jAs = new JSONArray();
		for (User u : getAllUsers()) {
			jAs.put(u.toJson());
		}
		return jAs;
	}
}
