/*
 * Builds JSON notifications for login, room, extension and disconnect events and sends them to
 * client sessions. Most methods follow the same pattern. They may first check a zone or room flag
 * and return early when that notification is off. They then put a few short keys into a JSONObject
 * and wrap it in a Response that carries a SystemRequest id and a target controller. Finally they
 * set the recipients and write it. Write failures are logged and swallowed, except in
 * sendStreamingData and sendVoiceData, which let GException reach the caller.
 */
package nett.server.st.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.controller.SystemRequest;
import nett.server.st.data.Session;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GException;
import nett.server.st.game.message.IResponse;
import nett.server.st.game.message.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GResponseAPI implements IResponseApi {

	private static final Logger log = LoggerFactory.getLogger(GResponseAPI.class);

	@Override
	public void notifyLoginSuccess(Zone zone, User user, JSONObject paramsOut) {
		// When the zone turns login notification off, the method returns without sending anything,
		// so the client gets no login confirmation from here.
		if(!zone.isNotifyLogin()) return; 
		
    	JSONObject resObj = new JSONObject();
		IResponse response = new Response();
		response.setId(SystemRequest.Login);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		resObj.put("id", user.getId());
		resObj.put("zn", zone.getName());
		resObj.put("un", user.getName());
		// The "p" key is added only when paramsOut has at least one key, so a null or empty object
		// leaves it out and clients must treat "p" as optional.
		if(paramsOut != null && paramsOut.length() > 0)
			resObj.put("p", paramsOut); //extent data response
		response.setContent(resObj);
		// Only the logged-in user's own session receives the success message.
		response.setRecipients(user.getSession());
		try {
			response.write();
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void notifyLoginError(int errorCode, String errMessage, String zoneName, Session sender) {
		JSONObject resObj = new JSONObject();
		IResponse response = new Response();
		response.setId(SystemRequest.Login);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		resObj.put("ep", errMessage);
		resObj.put("ec", errorCode);
		resObj.put("zn", zoneName);
		response.setContent(resObj);
		// Login failed, so there is no User yet and the reply goes straight to the raw sender
		// session.
		response.setRecipients(sender);
		try {
			response.write();
			// This is the only method that also logs the sent response at info level.
			log.info(response.toString());
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void notifyRoomAdded(Zone zone, Room newRoom) {
		if(!zone.isNotifyCreateRoom()) return;
		
		// Recipients are every session held by the zone's user manager. Unlike notifyRoomRemoved,
		// there is no empty check, so write is still called when this collection is empty.
		Collection<Session> recipients = zone.getUserManager().getAllSessions();
		JSONObject resObj = new JSONObject();
		IResponse response = new Response();
		response.setId(SystemRequest.CreateRoom);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		response.setRecipients(recipients);
		resObj.put("r", newRoom.getId());
		response.setContent(resObj);
		try {
			response.write();
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void notifyRequestError(GException exception, User recipient, int requestType) {
		// A null recipient leaves no session to deliver to, so the error is only logged.
		if(recipient != null){
			JSONObject resObj = new JSONObject();
			resObj.put("ep", exception.getMessage());
			IResponse response = new Response();
			// The id is the caller's requestType rather than a fixed SystemRequest value, so the
			// client can match the error to the request it sent.
			response.setId(requestType);
			response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
			response.setRecipients(recipient.getSession());
			response.setContent(resObj);
			try{
				response.write();
			}catch(GException e){
				log.error(e.getMessage(), e);
			}
		}else{
			log.info("Can't send error notification to client.");
		}
	}
	
	@Override
	public void notifyJoinRoomSuccess(User recipient, Room joinedRoom) {
		JSONObject resObj = new JSONObject();
		IResponse response = new Response();
		response.setId(SystemRequest.JoinRoom);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		response.setRecipients(recipient.getSession());
		resObj.put("r", joinedRoom.getId());
		response.setContent(resObj);
		try{
			response.write();
		}catch(GException e){
			log.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void notifyUserEnterRoom(User user, Room room) {
		if(!room.isNotifyEnterRoom()) return;
		
		List<Session> recipients = room.getSessionList();
		// The entering user's own session is dropped so that only the other members hear about the
		// entry.
		recipients.remove(user.getSession());
		
		// If the entering user was alone in the room, nothing is sent.
		if(recipients.size() > 0){
			JSONObject resObj = new JSONObject();
			resObj.put("r", room.getId());
			resObj.put("u", user.getId());
			
			IResponse response = new Response();
			response.setId(SystemRequest.OnUserEnterRoom);
			response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
			response.setRecipients(recipients);
			response.setContent(resObj);
			try{
				response.write();
			}catch(GException e){
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void notifyUserExitRoom(User user, Room room, boolean sendOwn) {
		if(!room.isNotifyExitRoom()) return;
		
		// A fresh list is filled from the room so that adding the user's session below changes
		// only this local list.
		List<Session> recipients = new ArrayList<Session>();
		
		recipients.addAll(room.getSessionList());
		
		// With sendOwn true, the leaving user's session is added as well, so that user also gets
		// the exit message.
		if(sendOwn){
			recipients.add(user.getSession());
		}
		JSONObject resObj = new JSONObject();
		IResponse response = new Response();
		response.setId(SystemRequest.OnUserExitRoom);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		response.setRecipients(recipients);
		resObj.put("u", user.getId());
		resObj.put("r", room.getId());
		response.setContent(resObj);
		try{
			response.write();
		}catch(GException e){
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void notifyRoomRemoved(Zone zone, Room room) {
		if(!zone.isNotifyRemoveRoom()) return;
		
		Collection<Session> recipients = zone.getUserManager().getAllSessions();
		// Nothing is sent when the zone has no sessions.
		if(recipients.size() > 0){
			JSONObject resObj = new JSONObject();
			IResponse response = new Response();
			response.setId(SystemRequest.OnRoomLost);
			response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
			response.setRecipients(recipients);
			resObj.put("r", room.getId());
			response.setContent(resObj);
			try{
				response.write();
			}catch(GException e){
				log.error(e.getMessage(), e);
			}
		}
	}

	
	@Override
	public void sendExtResponse(String cmdName, JSONObject params, List<Session> recipients, Room room) {
		JSONObject resObj = new JSONObject();
		resObj.put("c", cmdName);
		// A null params becomes an empty string, so "p" is always present but its type varies: for
		// example, a null params gives {"c":"move","p":""}.
		resObj.put("p", params != null ? params : "");	
		// The "r" key is added only when a source room is given.
		if(room != null){
			resObj.put("r", room.getId());
		}
		IResponse response = new Response();
		response.setId(SystemRequest.CallExtension);
		// Extension traffic targets the extensions controller rather than the system controller.
		response.setTargetController(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		response.setRecipients(recipients);
		response.setContent(resObj);
		try {
			response.write();
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void sendStreamingData(String cmdName, JSONObject params, List<Session> recipients) throws GException {
		
		IResponse response = new Response();
		response.setId(SystemRequest.SendStreaming);
		response.setTargetController(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		response.setRecipients(recipients);
		// The params object is sent as the whole content, without the "c"/"p" wrapper used by
		// sendExtResponse. writeStream failures are thrown to the caller without being logged
		// here.
		response.setContent(params);
		
		response.writeStream();
	}

	
	@Override
	public void sendVoiceData(String cmdName, JSONObject params, List<Session> recipients) throws GException{
		JSONObject resObj = new JSONObject();
		resObj.put("c", cmdName);
		// Same envelope and id (CallExtension) as sendExtResponse, but sent via writeVoice. Errors
		// are logged and passed on to the caller.
		resObj.put("p", params != null ? params : "");	
		IResponse response = new Response();
		response.setId(SystemRequest.CallExtension);
		response.setTargetController(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		response.setRecipients(recipients);
		response.setContent(resObj);
		try {
			response.writeVoice();
		} catch (GException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}

	@Override
	public void notifyUserLost(User user, List<Long> joinedRoomId) {
		// Sessions are gathered in a set across all notifying rooms. For example, a user lost from
		// rooms 3 and 7 gives a member of both rooms a single message with "ljr" equal to [3,7].
		Set recipients = new HashSet();
		JSONArray listJoinedRoom = new JSONArray();

		for (Long roomId : joinedRoomId) {
			Room room = user.getZone().getRoomById(roomId);
			// Room ids that the user's zone no longer resolves are skipped without logging.
			if (room != null) {
				if (!room.isNotifyUserLost()) {
					log.info("room:" + room.getName() + " NOT notifyUserLost to Client.");
				} else {
					log.info("room:" + room.getName() + " notifyUserLost to Client.");

					recipients.addAll(room.getSessionList());

					// The "ljr" key lists only the rooms whose user-lost notification is on.
					listJoinedRoom.put(roomId);
				}
			}
		}
		// No message is sent when no notifying room had any sessions.
		if (recipients.size() > 0) {
			JSONObject resObj = new JSONObject();
			IResponse response = new Response();
			response.setId(SystemRequest.OnUserLost);
			response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
			response.setRecipients(recipients);
			resObj.put("u", user.getId());
			resObj.put("ljr", listJoinedRoom);
			response.setContent(resObj);
			try {
				response.write();
			} catch (GException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void notifyLogout(Session recipient) {
		// The content stays empty, so the Logout id alone tells the client what happened.
		JSONObject resObj = new JSONObject();
		IResponse response = new Response();
		response.setId(SystemRequest.Logout);
		response.setTargetController(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		response.setRecipients(recipient);
		response.setContent(resObj);
		try {
			response.write();
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void notifyServerShutDown() {
		// Every connected session is told it is being logged out.
		for (Session session : AppNettServer.getInstance().getSessionManager().getAll()) {
			// Each session gets its own response, and a failed write is logged inside
			// notifyLogout, so the loop moves on to the remaining sessions.
			notifyLogout(session);
		}
	}

}
