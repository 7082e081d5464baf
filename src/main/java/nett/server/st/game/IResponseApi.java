package nett.server.st.game;

import java.util.List;

import nett.server.st.data.Session;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GException;

import org.json.JSONObject;

/**
 * This interface define some logic use as common for all application.
 * Developer can inherits this interfaces with more details application's logics.
 */
public interface IResponseApi {
	
	/**
	 * Notify to client login success
	 * @param zone Zone contain new user
	 * @param user User login success
	 * @param paramsOut Extent data
	 */
	public void notifyLoginSuccess(Zone zone, User user, JSONObject paramsOut);

	/**
	 * Notify to client login error
	 * @param errorCode Error code
	 * @param errMessage Error message
	 * @param zoneName Zone name
	 * @param sender Session connect to game server
	 */
	public void notifyLoginError(int errorCode, String errMessage,
			String zoneName, Session sender);

	/**
	 * Notify to client have a new room added
	 * @param zone
	 * @param newRoom
	 */
	public void notifyRoomAdded(Zone zone, Room newRoom);
	
	/**
	 * Notify to client have request error
	 * @param se GException object
	 * @param recipient User request
	 * @param requestType Request type
	 */
	public void notifyRequestError(GException se,
			User recipient, int requestType);
	
	/**
	 * Notify to client join room success
	 * @param recipient User request
	 * @param joinedRoom Joined room
	 */
	public void notifyJoinRoomSuccess(User recipient,
			Room joinedRoom);

	/**
	 * Notify to other in the same room have update to room
	 * @param user User change room
	 * @param room The room have change
	 */
	public void notifyUserEnterRoom(User user, Room room);

	/**
	 * Notify to other in the same room have update to room
	 * @param user User change room
	 * @param room The room have change
	 * @param sendOwn <code>true</code> if send to owner, <code>false</code> if send to other in the same room
	 */
	public void notifyUserExitRoom(User user, Room room, boolean sendOwn);

	/**
	 * Notify to all user in game destroy a room
	 * @param zone
	 * @param room Room was destroy
	 */
	public void notifyRoomRemoved(Zone zone, Room room);
	/**
	 * Notify for other extent response command
	 * @param cmdName Command name
	 * @param params Extent content
	 * @param recipients List of user will receive response
	 */
	public void sendExtResponse(String cmdName, JSONObject params,
			List<Session> recipients, Room room);
	
	/**
	 * Notify for other extent response command steaming data
	 * @param cmdName Command name
	 * @param params Extent content
	 * @param recipients List of user will receive response
	 * @throws GException
	 */
	public void sendStreamingData(String cmdName, JSONObject params,
			List<Session> recipients) throws GException;
	
	
	/**
	 * Sends an extension-style payload on the voice channel. See the matching note in the
	 * implementation for which errors escape.
	 */
	public void sendVoiceData(String cmdName, JSONObject params,
			List<Session> recipients) throws GException;

	/**
	 * Notify to all user in the same room that the user lost connection
	 * @param user
	 * @param joinedRoomId List of user join room
	 */
	public void notifyUserLost(User user, List<Long> joinedRoomId);
	
	/**
	 * Notify to client that it will be disconnect
	 * @param recipient User will be disconnect
	 */
	public void notifyLogout(Session recipient);

	/**
	 * Notify to all user in game that server will be shutdown
	 */
	public void notifyServerShutDown();
	
}
