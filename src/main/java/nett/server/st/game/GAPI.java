/*
 * Carries out the server's game operations: creating, joining, leaving and removing rooms, logging
 * users in and out, disconnecting sessions, shutting down and sending responses. Each operation
 * first changes zone, room or user state, then, when asked, notifies clients through the response
 * API and dispatches a typed GEvent, whose parameter map is keyed by GEventParam, through the
 * event manager. Shutdown works top-down: each zone's rooms have their users disconnected, then
 * each room is removed, then the zone itself. Room creation can chain into joinRoom, and joinRoom
 * can chain into leaveRoom, so one call may raise several notifications and events.
 */
package nett.server.st.game;

import admin.nett.server.st.entity.AccountManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nett.server.st.AppNettServer;
import nett.server.st.controller.SystemRequest;
import nett.server.st.data.RoomData;
import nett.server.st.data.Session;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GJoinRoomException;
import nett.server.st.game.exception.GLoginException;
import nett.server.st.game.exception.GNullException;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.manager.BanManager;
import nett.server.st.manager.GEventManager;
import nett.server.st.manager.SessionManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GAPI implements IAPI {
	private static final Logger	log	= LoggerFactory.getLogger(GAPI.class);

	protected GEventManager eventManager;
	protected SessionManager globalSessionManager;
	protected IResponseApi responseAPI;

	/**
	 * Reads its three collaborators from the singleton only once, so they must already exist when
	 * GAPI is built. The zone, ban and account lookups below instead go to the singleton on every
	 * call.
	 */
	public GAPI() {
		eventManager = AppNettServer.getInstance().getEventManager();
		globalSessionManager = AppNettServer.getInstance().getSessionManager();
		responseAPI = AppNettServer.getInstance().getResponseApi();
	}

	/**
	 * Wraps a caught GCreateRoomException in a new one that keeps only the message and now also
	 * names the zone and owner. A join failure after a successful creation is only logged, and the
	 * room is still returned.
	 */
	@Override
	public Room createRoom(Zone zone, CreateRoomSettings params, User owner, boolean joinIt, Long roomToLeave,
			boolean fireClientEvent, boolean fireServerEvent) throws GCreateRoomException {
		Room theRoom = null;
		try {
			theRoom = zone.createRoom(params, owner);
			// Room Name
			String roomName = theRoom.getName().isEmpty() ? String.valueOf(theRoom.getId()) : theRoom.getName();
			// The room name exists only for this log line; an empty name falls back to the id, so
			// a room with name "" and id 12 logs as "Room created: 12".
			log.info(String.format("Room created: %s", roomName));

			if (fireClientEvent) {
				responseAPI.notifyRoomAdded(zone, theRoom);
			}
			if (fireServerEvent) {
				Map<GEventParam, Object> eventParams = new HashMap<GEventParam, Object>();
				eventParams.put(GEventParam.ZONE, zone);
				eventParams.put(GEventParam.ROOM, theRoom);
				// The temporary data from the creation settings reaches ROOM_ADDED listeners next
				// to the zone and the new room.
				eventParams.put(GEventParam.ROOM_TEMP_DATA, params.getTempData());
				eventManager.dispatchEvent(new GEvent(GEventType.ROOM_ADDED, eventParams));
			}
		} catch (GCreateRoomException err) {
			if (fireClientEvent) {
				// The error goes back under the CreateRoom request id; it is only sent when client
				// events are on.
				responseAPI.notifyRequestError(err, owner, SystemRequest.CreateRoom);
			}
			String message = String.format("Room creation error. %s, %s, %s", err.getMessage(), zone, owner);
			throw new GCreateRoomException(message);
		}
		// If the Room has been successfully created, the server may decide to join a
		// User immediately, if necessary
		// If the request fails, no exception is thrown because the Room has been
		// created anyway
		if (theRoom != null && owner != null && joinIt) {
			try {
				// This auto-join never notifies the client but always fires USER_JOIN_ROOM. It is
				// passed the caller's roomToLeave, so the owner can also leave that room here.
				joinRoom(owner, theRoom, roomToLeave, false, true);
			} catch (GJoinRoomException e) {
				log.warn("Unable to join the just created Room: " + theRoom + ", reason: " + e.getMessage(), e);
			}
		}
		return theRoom;
	}

	/**
	 * Steps run in a fixed order: check the joining flag, check the session, mark the user as
	 * joining, add the user to the room, notify clients, dispatch USER_JOIN_ROOM, then leave the
	 * old room. The old room is left only after every earlier step has succeeded, so a failed join
	 * leaves the user's previous membership as it was.
	 */
	@Override
	public void joinRoom(User user, Room roomToJoin, Long roomToLeave, boolean fireClientEvent, boolean fireServerEvent)
			throws GJoinRoomException {
		// Verify user is already in Join Operation. Checked before the try, so a discarded request
		// leaves the running join's flag alone. GRuntimeException reaches the caller without a
		// client error notification.
		if (user.isJoining()) {
			throw new GRuntimeException("Join request discarded. User is already in a join transaction! userId:"
					+ user.getId() + " userName:" + user.getName());
		}
		try {
			// Kiem tra user co ton tai khong?
			if (globalSessionManager.containsId(user.getId())) {
				user.setJoining(true);
			} else {
				// This GRuntimeException is not caught by the GJoinRoomException handler below, so
				// no client error is sent. The finally block still runs.
				throw new GRuntimeException("Requested user doesn't exist or deleted from Zone! userId:"
						+ user.getId() + " userName:" + user.getName());
			}
			// Kiem tra room co ton tai khong?
			if (roomToJoin == null) {
				// The handler below catches this, sends the client error if enabled and rethrows
				// it with a prefix: "Requested room doesn't exist" becomes "Join Error - Requested
				// room doesn't exist".
				throw new GJoinRoomException("Requested room doesn't exist");
			}
			roomToJoin.addUser(user);
			user.updateLastRequestTime();
			// client
			if (fireClientEvent) {
				responseAPI.notifyJoinRoomSuccess(user, roomToJoin);
				responseAPI.notifyUserEnterRoom(user, roomToJoin);
			}
			// server
			if (fireServerEvent) {
				Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
				evtParams.put(GEventParam.ZONE, user.getZone());
				evtParams.put(GEventParam.ROOM, roomToJoin);
				evtParams.put(GEventParam.USER, user);
				eventManager.dispatchEvent(new GEvent(GEventType.USER_JOIN_ROOM, evtParams));
			}
			// Leave Room Operation
			if (roomToLeave != null) {
				// The session-based leaveRoom always fires both client and server events, whatever
				// flags were passed to this join. If it throws a GRuntimeException, the caller
				// gets that exception even though the join has already happened.
				leaveRoom(user.getSession(), roomToLeave);
			}
		} catch (GJoinRoomException err) {
			if (fireClientEvent) {
				// Join failures go back under the JoinRoom request id.
				responseAPI.notifyRequestError(err, user, SystemRequest.JoinRoom);
			}
			String message = String.format("Join Error - %s", err.getMessage());
			throw new GJoinRoomException(message);
		} finally {
			// Always clears the joining flag, including after a failure.
			user.setJoining(false);
		}
	}

	// Leave Room One User
	@Override
	public void leaveRoom(Session user, long roomId) {
		// The zone comes from the session's zone name. A room id that is not found in that zone is
		// ignored silently, but a room that exists without this user raises GRuntimeException.
		Zone zone = getZoneByName(user.getZone());
		Room room = zone.getRoomById(roomId);

		if (room != null) {
			User u = room.getUserById(user.getId());

			if (u == null) {
				throw new GRuntimeException("LeaveRoom failed: user is not joined in any room. " + user);
			}
			leaveRoom(u, room, true, true);
		}
	}

	// Leave Room One User
	public void leaveRoom(User user, Room room, boolean fireClientEvent, boolean fireServerEvent) {
		// When no room is given, the user's last joined room is used instead. An exception is
		// raised only when that fallback cannot be found either.
		if (room == null) {
			room = user.getZone().getRoomById(user.getLastJoinedRoom());
			if (room == null) {
				throw new GRuntimeException("LeaveRoom failed: user is not joined in any room. " + user);
			}
		}
		// Kick User Khoi Room
		user.getZone().removeUserFromRoom(user, room);
		user.updateLastRequestTime();
		if (fireClientEvent) {
			responseAPI.notifyUserExitRoom(user, room, true);
		}
		if (fireServerEvent) {
			Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
			evtParams.put(GEventParam.ZONE, user.getZone());
			evtParams.put(GEventParam.ROOM, room);
			evtParams.put(GEventParam.USER, user);
			eventManager.dispatchEvent(new GEvent(GEventType.USER_LEAVE_ROOM, evtParams));
		}
	}

	@Override
	public User getUserById(String ssId) throws GNullException {
		Session ss = AppNettServer.getInstance().getSessionManager().getById(ssId);
		if (ss == null) {
			throw new GNullException("Session Id: " + ssId + " is not exit!");
		}
		Zone zon = getZoneByName(ss.getZone());
		if (zon == null) {
			throw new GNullException("Zone name: " + ss.getZone() + " is not exit!");
		}
		return zon.getUserManager().getUserById(ssId);
	}

	@Override
	public User getUserByName(String name) {
		List<Session> sss = AppNettServer.getInstance().getSessionManager().getByName(name);
		// Stops at the first session whose zone resolves and returns that zone's lookup by name,
		// without trying the remaining sessions. It returns null when the name has no sessions or
		// none of their zones exist.
		for (Session ss : sss) {
			Zone zon = getZoneByName(ss.getZone());
			if (zon != null) return zon.getUserManager().getUserByName(name);
		}
		return null;
	}

	@Override
	public Zone getZoneOfRoom(RoomData roomData) {
		return AppNettServer.getInstance().getZoneManager().getZoneByName(roomData.getZone());
	}

	@Override
	public Zone getZoneByName(String zoneName) {
		return AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
	}

	@Override
	public List<String> getZonesNameByGroup(String groupName) {
		return AppNettServer.getInstance().getZoneManager().getGroupZone(groupName);
	}

	@Override
	public void removeRoom(Room room) {
		// This shorthand removes the room and fires both client and server events.
		removeRoom(room, true, true);
	}

	@Override
	public void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent) {
		// Deactivate the Room
		room.setActive(false);
		// Remove it
		room.getZone().removeRoom(room);
		// fire Client Event
		if (fireClientEvent) {
			responseAPI.notifyRoomRemoved(room.getZone(), room);
		}
		// fire Server Event
		if (fireServerEvent) {
			Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
			evtParams.put(GEventParam.ZONE, room.getZone());
			evtParams.put(GEventParam.ROOM, room);
			eventManager.dispatchEvent(new GEvent(GEventType.ROOM_REMOVED, evtParams));
		}
	}

	@Override
	public void sendExtensionResponse(String cmdName, JSONObject params, List<Session> recipients, Room room) {
		responseAPI.sendExtResponse(cmdName, params, recipients, room);
	}

	@Override
	public void sendStreamingData(String cmdName, JSONObject params, List<Session> recipients) {
		try {
			// A GException from the response API is logged and swallowed, so callers never see a
			// failure to send streaming data.
			responseAPI.sendStreamingData(cmdName, params, recipients);
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void sendVoiceData(String cmdName, JSONObject params, List<Session> recipients) {
		try {
			// Voice data follows the same rule: send errors are logged here and never reach the
			// caller.
			responseAPI.sendVoiceData(cmdName, params, recipients);
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void sendExtensionResponse(String cmdName, JSONObject params, User user, Room room) {
		// The user's single session is wrapped in a fixed-size one-element list so it can share
		// the list-based send path.
		sendExtensionResponse(cmdName, params, Arrays.asList(user.getSession()), room);
	}

	private BanManager ban() {
		return AppNettServer.getInstance().getBanManager();
	}

	@Override
	public User login(Session sender, String name, String pass, String zoneName, JSONObject paramsOut) {
		User user = null;
		// Get zone local
		Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneName);
		if (zone == null) {
			responseAPI.notifyLoginError(GErrorCode.LOGIN_BAD_ZONENAME.getId(),
					"Zone wrong name or does not exist!", zoneName, sender);
			log.info("Bad login request, Zone: " + zoneName + " wrong name or does not exist. Requested by: "
					+ sender.getId());
			return null;
		}
		// The login is refused whenever banUser returns true for this name.
		if (ban().banUser(name)) {
			responseAPI.notifyLoginError(GErrorCode.ERROR_USER_BANED.getId(),
					"User name was baned!", zoneName, sender);
			log.info("Ban login request, Zone: " + zoneName + " User: " + name
					+ " ,this name was baned. Requested by: " + sender.getId());
			return null;
		}
		// Kiem tra Extension co bi ngung
		GExtension ext = zone.getExtension();
		// A zone without an extension skips the stopped check and may still log in.
		if (ext != null && ext.isServerStoped()) {
			responseAPI.notifyLoginError(GErrorCode.ERROR_EXTENSION_STOPED.getId(),
					"Extension Zone is stoped!", zoneName, sender);
			log.info("Bad login request, Zone: " + zoneName + " extension is stoped!. Requested by: "
					+ sender.getId());
			return null;
		}
		// Attempt
		try {
			// may throw login exception:
			user = zone.login(sender, name, pass, zone.isForceLogout());
			user.setConnected(true);
			user.setLoggedIn(true);
			log.info(String.format("Login in: %s - %s ", user.getName(), user.getId()));
			// for inactivity checks...
			user.updateLastRequestTime();
			// client event
			responseAPI.notifyLoginSuccess(zone, user, paramsOut);
			// Server Event
			Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
			evtParams.put(GEventParam.ZONE, zone);
			evtParams.put(GEventParam.USER, user);
			// The same paramsOut object is handed to notifyLoginSuccess before this event, so
			// listeners see whatever that call put into it.
			evtParams.put(GEventParam.LOGIN_IN_DATA, paramsOut);
			eventManager.dispatchEvent(new GEvent(GEventType.USER_JOIN_ZONE, evtParams));
		} catch (GLoginException err) {
			log.info(String.format("Login error: %s . Requested by: %s", err.getMessage(), sender));
			responseAPI.notifyLoginError(GErrorCode.ERROR_API_HANDLER.getId(), err.getMessage(), zoneName,
					sender);
		} finally {
			// Clears the session's login-processing flag after a successful attempt or a
			// GLoginException.
			sender.loginProcessing(false);
		}
		return user;
	}

	@Override
	public void logout(User user) {
		// The joined-room list is read before the user is removed from the zone; the user-lost
		// notice and USER_LOGOUT event use that list. Unlike disconnect, logout does not close the
		// session or remove it from the global session manager.
		if (user == null) throw new GRuntimeException("Cannot logout null user.");
		Zone zone = user.getZone();
		List<Long> joinedRooms = user.getJoinedRooms();
		// Unmark as log-in
		user.setLoggedIn(false);
		// Remove user from the Zone
		zone.removeUser(user);
		// Fire client event
		responseAPI.notifyUserLost(user, joinedRooms);
		responseAPI.notifyLogout(user.getSession());
		// Fire server event
		Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
		evtParams.put(GEventParam.ZONE, zone);
		evtParams.put(GEventParam.USER, user);
		evtParams.put(GEventParam.JOINED_ROOM, joinedRooms);
		eventManager.dispatchEvent(new GEvent(GEventType.USER_LOGOUT, evtParams));
		log.info("User logout id:" + user.getId() + " userName" + user.getName());
	}

	@Override
	public void disconnect(Session session) {
		// With no matching zone, the session is closed if it is connected, and an exception is
		// thrown either way. With a zone, only a user that is found and still connected is
		// disconnected; otherwise nothing happens.
		if (session == null)
			throw new GRuntimeException("Disconnect Session not found!!!");
		Zone zone = getZoneByName(session.getZone());
		if (zone == null) {
			try {
				if (session.isConnected())
					session.close();
			} catch (Exception err) {
				throw new GRuntimeException("Session: " + session + " close error! Exception:" + err);
			}
			throw new GRuntimeException("Disconnect User not join zone!!!");
		} else {
			User user = zone.getUserManager().getUserById(session.getId());
			if (user != null && user.isConnected()) {
				disconnectUser(user);
			}
		}
	}

	@Override
	public void disconnectUser(User user) {
		disconnectUser(user, true);
	}

	/**
	 * The order is: read zone, session and joined rooms; leave the zone; drop the global session;
	 * clear the connected flag; close the session. If closing throws, the user-lost notice and
	 * USER_DISCONNECT are both skipped. During shutdown notifyUserLost is false, so clients get no
	 * user-lost notice but listeners still get the event. The zone in that event may be null.
	 */
	private void disconnectUser(User user, boolean notifyUserLost) {
		// check user
		if (user == null) {
			throw new GRuntimeException("Cannot disconnect user, User object is null.");
		}
		Zone zone = user.getZone();
		Session session = user.getSession();
		List<Long> joinedRooms = user.getJoinedRooms();
		// force logout
		if (zone != null) {
			zone.removeUser(user);
		}
		globalSessionManager.remove(user.getSession());
		// ensure flag unsetting
		user.setConnected(false);
		try {
			if (session.isConnected()) {
				session.close();
			}
		} catch (Exception err) {
			throw new GRuntimeException("Session: " + session + " close error! Exception:" + err);
		}
		if (notifyUserLost) {
			responseAPI.notifyUserLost(user, joinedRooms);
		}
		// Fire server event
		Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
		evtParams.put(GEventParam.ZONE, zone);
		evtParams.put(GEventParam.USER, user);
		evtParams.put(GEventParam.JOINED_ROOM, joinedRooms);
		eventManager.dispatchEvent(new GEvent(GEventType.USER_DISCONNECT, evtParams));
		log.info("User disconnected id:" + user.getId() + " name:" + user.getName() + " notifyUserLost:"
				+ notifyUserLost);
	}

	@Override
	public void shutDownServer() throws GNullException {
		// Disconnects every zone in the order the zone manager lists them.
		List<Zone> zones = AppNettServer.getInstance().getZoneManager().getZoneList();
		for (Zone zone : zones) {
			disconnectZone(zone);
		}
	}

	// Dang duyet Zone
	public void disconnectZone(Zone zone) throws GNullException {
		// Every room is torn down before the zone is removed from the zone manager.
		List<Room> rooms = zone.getRoomList();
		for (Room room : rooms) {
			disconnectRoom(room);
		}
		// Remove the Zone
		AppNettServer.getInstance().getZoneManager().remove(zone);
	}

	// Dang duyet Room
	public void disconnectRoom(Room room) {
		// Users are disconnected without user-lost notices. The room is then removed with only the
		// server event, so clients get no room-removed notice either.
		List<User> users = room.getUserList();
		for (User user : users) {
			disconnectUser(user, false);
		}
		// Remove Room
		removeRoom(room, false, true);
	}

	@Override
	public void serverReady() {
		List<Zone> zones = AppNettServer.getInstance().getZoneManager().getZoneList();
		for (Zone zone : zones) {
			serverReady(zone);
		}
	}

	@Override
	public void serverReady(Zone zone) {
		Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
		evtParams.put(GEventParam.ZONE, zone);
		eventManager.dispatchEvent(new GEvent(GEventType.SERVER_READY, evtParams));
	}

	@Override
	public BanManager banManager() {
		return AppNettServer.getInstance().getBanManager();
	}

	@Override
	public AccountManager accountManager() {
		return AppNettServer.getInstance().getAccountManager();
	}
}
