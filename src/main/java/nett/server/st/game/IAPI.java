package nett.server.st.game;

import admin.nett.server.st.entity.AccountManager;

import java.util.List;

import nett.server.st.data.RoomData;
import nett.server.st.data.Session;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GJoinRoomException;
import nett.server.st.game.exception.GNullException;
import nett.server.st.manager.BanManager;

import org.json.JSONObject;

/**
 * This interface define some logic use as common for all application.
 * Developer can inherits this interfaces with more details application's logics.
 */
public interface IAPI {
	
	/**
	 * Create new room on specific zone.
	 * @param zone Zone contain new room
	 * @param createSetting Create Room configuration
	 * @param owner Owner
	 * @param joinIt Is Owner join to new created room
	 * @param roomToLeave Room the owner leaves after joining (null to leave none).
	 * @param fireClientEvent Notify clients of the new room (and of an error).
	 * @param fireServerEvent Dispatch ROOM_ADDED to the extensions.
	 * @return Newly created room.
	 * @throws GCreateRoomException If any error occurs during creating room process.
	 */
	Room createRoom(Zone zone, CreateRoomSettings createSetting, User owner, boolean joinIt, Long roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws GCreateRoomException;
	
	/**
	 * Join user to new room.
	 * @param user Player want to join new room.
	 * @param newRoom New room user want to join.
	 * @param roomToLeave Room the player leaves after joining (null to leave none).
	 * @param fireClientEvent Notify the player and the room members (and of an error).
	 * @param fireServerEvent Dispatch USER_JOIN_ROOM to the extensions.
	 * @throws GJoinRoomException If any error occurs during join room process.
	 */
	void joinRoom(User user, Room newRoom, Long roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws GJoinRoomException;
	
	/**
	 * Get user by ID.
	 * @param userId User ID need loading.
	 * @return User object with requested user ID.
	 * @throws GNullException If user is null.
	 */
	User getUserById(String userId) throws GNullException;
	
	/**
	 * Get user by name.
	 * @param userName User name
	 * @return User object with requested user name.
	 */
	User getUserByName(String userName);
	
	/**
	 * Get zone by name.
	 * @param zoneName Zone name
	 * @return Zone object with requested zone name.
	 */
	Zone getZoneByName(String zoneName);
	
	/**
	 * Get list of zone by group.
	 * @param group Drop group
	 * @return list of zone by group.
	 */
	List<String> getZonesNameByGroup(String group);
	
	/**
	 * Leave room process.
	 * @param user
	 * @param roomId
	 */
	void leaveRoom(Session user, long roomId);
	
	/**
	 * Get zone by room information.
	 * @param joinRoomData Room information.
	 * @return Zone by room information.
	 */
	Zone getZoneOfRoom(RoomData joinRoomData);
	
	/**
	 * Remove room
	 * @param room Room want to remove.
	 */
	void removeRoom(Room room);
	
	/**
	 * Remove room
	 * @param room Room want to remove.
	 * @param fireClientEvent Notify the zone's clients.
	 * @param fireServerEvent Dispatch ROOM_REMOVED to the extensions.
	 */
	void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent);
	
	/**
	 * Send stream data process.
	 * @param cmdName Command name
	 * @param params extent params.
	 * @param recipients Who receive this response.
	 */
	void sendStreamingData(String cmdName, JSONObject params, List<Session> recipients);
	
	/**
	 * Send voice data process.
	 * @param cmdName Command name
	 * @param params Extent parameters.
	 * @param recipients Who receive this response.
	 */
	void sendVoiceData(String cmdName, JSONObject params, List<Session> recipients);
	
	/**
	 * Send extension response process.
	 * @param cmdName Command name
	 * @param params Extent parameters.
	 * @param recipients Who receive this response.
	 * @param sourceRoom Where the request sent.
	 */
	void sendExtensionResponse(String cmdName, JSONObject params, List<Session> recipients, Room sourceRoom);
	
	/**
	 * Send extension response process.
	 * @param cmdName Command name
	 * @param params Extent parameters.
	 * @param recipient Who receive this response.
	 * @param sourceRoom Where the request sent.
	 */
	void sendExtensionResponse(String cmdName, JSONObject params, User recipient, Room sourceRoom);
	
	/**
	 * User login process.
	 * @param session Session connect to the server
	 * @param zoneName User login zone name.
	 * @param params Extent parameters.
	 * @return User object after login.
	 */
	User login(Session session, String username, String password, String zoneName, JSONObject params);
	
	/**
	 * User logout process.
	 * @param recipient User want to logout.
	 */
	void logout(User recipient);
	
	/**
	 * Shutdown server process.
	 */
	void shutDownServer() throws GNullException;
	
	/**
	 * Disconnect user process.
	 * @param user User want to disconnect.
	 */
	void disconnectUser(User user);
	
	/**
	 * Disconnect session process.
	 * @param session Session want to disconnect.
	 */
	void disconnect(Session session);
	
	/**
	 * Set server status to ready.
	 */
	void serverReady();
	
	/**
	 * Set specific zone status to ready.
	 * @param zone
	 */
	void serverReady(Zone zone);
	
	/**
	 * Gives access to the BanManager.
	 */
	BanManager banManager();
	
	/**
	 * Gives access to the AccountManager.
	 */
	AccountManager accountManager();

}
