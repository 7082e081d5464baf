package nett.server.st.game;

import admin.nett.server.st.entity.AccountManager;

import java.util.List;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GJoinRoomException;
import nett.server.st.game.exception.GNullException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.manager.BanManager;

import org.json.JSONObject;

/**
 * Facade handed to a GExtension; every call is forwarded to the server-wide IAPI fetched once at
 * construction, so the server instance must already hold its API before an extension is built.
 */
public class ExtensionAPI {
	private GExtension	extension;
	private IAPI		api;

	public ExtensionAPI(GExtension m_extension) {
		this.extension = m_extension;
		api = AppNettServer.getInstance().getApi();
	}

	public User getUserByName(String name) {
		return api.getUserByName(name);
	}

	public User getUserById(String id) throws GNullException {
		return api.getUserById(id);
	}

	public List<String> getZonesNameByGroup(String groupName) {
		return api.getZonesNameByGroup(groupName);
	}

	public Room createRoom(Zone zone, CreateRoomSettings settings, User owner, boolean joinIt,
			Long roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws GCreateRoomException {
		return api.createRoom(zone, settings, owner, joinIt, roomToLeave, fireClientEvent,
				fireServerEvent);
	}

	/**
	 * Joins a User to a designated Room. When fireClientEvent is set, the User
	 * is notified of the successful join and the Room members are notified of
	 * the arrival of the new User; on failure the User gets a request error.
	 * 
	 * @param user
	 *            - User se join Room
	 * @param room
	 *            - Room can Join
	 * @param roomToLeave
	 *            - Room User se roi
	 * @param fireClientEvent
	 *            - join success / user enter room / request error
	 * @param fireServerEvent
	 *            - USER_JOIN_ROOM
	 */
	public void joinRoom(User user, Room room, Long roomToLeave, boolean fireClientEvent, boolean fireServerEvent)
			throws GJoinRoomException {
		api.joinRoom(user, room, roomToLeave, fireClientEvent, fireServerEvent);
	}

	/**
	 * ham mac dinh: theo ham tren, roi Room join gan nhat, chi gui USER_JOIN_ROOM
	 * (khong gui client event)
	 */
	public void joinRoom(User user, Room room) throws GJoinRoomException {
		// Leaves the room the user last joined, sends no client notifications and still dispatches
		// USER_JOIN_ROOM; a null last-joined room means nothing is left.
		api.joinRoom(user, room, user.getLastJoinedRoom(), false, true);
	}

	/**
	 * ham mac dinh: theo ham tren join Room
	 */
	public void joinRoom(User user, Room room, Long roomToLeave) throws GJoinRoomException {
		// Same defaults as above but the caller chooses the room to leave; pass null to stay in
		// every current room.
		api.joinRoom(user, room, roomToLeave, false, true);
	}

	public void leaveRoom(User user, Room room) {
		// Leaving goes through the session and room id, so the room is looked up again in the
		// user's zone and an unknown id is silently ignored.
		api.leaveRoom(user.getSession(), room.getId());
	}

	public void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent) {
		api.removeRoom(room, fireClientEvent, fireServerEvent);
	}

	public void disconnect(User user) {
		api.disconnectUser(user);
	}

	public void disconnect(Session session) {
		api.disconnect(session);
	}

	/**
	 * The string is wrapped as {"data": data} before sending; receivers must read the "data" key
	 * rather than a bare string.
	 */
	public void sendToUser(User user, String cmd, String data) {
		JSONObject jsonO = new JSONObject();
		jsonO.put("data", data);
		sendToUser(user, cmd, jsonO);
	}

	public void sendToUser(User user, String cmd, JSONObject jsonO) {
		// A null room is passed, so the response is addressed only to this user's session.
		api.sendExtensionResponse(cmd, jsonO, user, null);
	}

	public void sendToListUser(List<Session> session, String cmd, String data) {
		JSONObject jsonO = new JSONObject();
		jsonO.put("data", data);
		sendToListUser(session, cmd, jsonO);
	}

	public void sendToListUser(List<Session> session, String cmd, JSONObject jsonO) {
		api.sendExtensionResponse(cmd, jsonO, session, null);
	}

	public void sendStreamingData(List<Session> session, String cmd, JSONObject jsonO) {
		api.sendStreamingData(cmd, jsonO, session);
	}

	public void sendVoiceData(List<Session> session, String cmd, JSONObject jsonO) {
		api.sendVoiceData(cmd, jsonO, session);
	}

	public BanManager banManager() {
		return api.banManager();
	}

	public boolean allowAdminIp(String ip) {
		// Convenience wrappers that resolve the ban manager on every call instead of caching it.
		return banManager().allowAdminIp(ip);
	}

	public boolean allowAdminHost(String host) {
		return banManager().allowAdminHost(host);
	}

	public boolean banIp(String ip) {
		return banManager().banIp(ip);
	}

	public boolean banHost(String host) {
		return banManager().banHost(host);
	}

	public boolean banUser(String user) {
		return banManager().banUser(user);
	}

	public boolean banWordBad(String word) {
		return banManager().banWordBad(word);
	}

	public AccountManager accountManager() {
		return api.accountManager();
	}

	public boolean checAdminLogin(String name, String pass) {
		return accountManager().checAdminLogin(name, pass);
	}

	public boolean checUserLogin(String name, String pass) {
		return accountManager().checUserLogin(name, pass);
	}

	public AccountManager.Acc getAdmin(String name, String pass) {
		return accountManager().getAdmin(name, pass);
	}

	public AccountManager.Acc getAdmin(String name) {
		return accountManager().getAdmin(name);
	}

	public AccountManager.Acc getUser(String name, String pass) {
		return accountManager().getUser(name, pass);
	}
}
