/*
 * Enters a room by name for the sender, joining it when the sender's zone already has a room of
 * that name and creating it otherwise. validate rejects a request without a name, and preProcess
 * turns the JSON content into CreateRoomSettings. execute runs the permission check, looks the
 * name up, and then calls either joinRoom or createRoom on the server API.
 */
package nett.server.st.controller.system;

import nett.server.st.AppNettServer;
import nett.server.st.controller.BaseControllerCommand;
import nett.server.st.controller.SystemRequest;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GRequestValidationException;
import nett.server.st.game.message.IRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOrJoinRoom extends BaseControllerCommand {
	private static final Logger log = LoggerFactory.getLogger(CreateOrJoinRoom.class);

	public static final String KEY_NAME = "n";
	public static final String KEY_MAXUSERS = "mu";
	public static final String KEY_MAXSPECTATORS = "ms";
	public static final String KEY_ROOM_TEMP_DATA = "d";
	public static final String KEY_ROOM_TYPE_ID = "t";
	public static final String KEY_ROOM_TYPE_NAME = "tn";

	public CreateOrJoinRoom() {
		super(SystemRequest.CreateOrJoinRoom);
	}

	@Override
	public Object preProcess(IRequest request) throws Exception {
		JSONObject obj = request.getContent();
		String name = obj.getString(KEY_NAME);
		CreateRoomSettings params = new CreateRoomSettings();
		params.setName(name);
		params.setAutoRemoveMode(CreateRoomSettings.RoomRemoveMode.WHEN_EMPTY);

		if (obj.has(KEY_MAXUSERS)) {
			params.setMaxPlayers(obj.getInt(KEY_MAXUSERS));
		}
		if (obj.has(KEY_MAXSPECTATORS)) {
			params.setMaxSpectators(obj.getInt(KEY_MAXSPECTATORS));
		}
		
		if(obj.has(KEY_ROOM_TEMP_DATA)){
			params.setTempData(obj.getString(KEY_ROOM_TEMP_DATA));
		}
		
		// A numeric type under "t" wins over a name under "tn"; optInt falls back to 0 when the
		// value is not numeric, so {"t":"x"} is parsed as type 0.
		if (obj.has(KEY_ROOM_TYPE_ID)) {
			int gameTypeID = obj.optInt(KEY_ROOM_TYPE_ID, 0);
			params.setType(CreateRoomSettings.ROOM_TYPE.parse(gameTypeID));
		} else if (obj.has(KEY_ROOM_TYPE_NAME)) {
			String nameGame = obj.getString(KEY_ROOM_TYPE_NAME);
			// Upper-casing first means "abc" and "Abc" resolve to the same type.
			params.setType(CreateRoomSettings.ROOM_TYPE.fromString(nameGame.toUpperCase()));
		}		
		
		return params;
	}

	@Override
	public boolean validate(IRequest request) throws Exception {
		JSONObject obj = request.getContent();
		// isNull is true both for a missing key and for an explicit JSON null, so either is
		// rejected; an empty string still passes.
		if (obj.isNull(KEY_NAME)) {
			throw new GRequestValidationException("Room name is missing");
		}

		return true;
	}

	@Override
	public void execute(IRequest request) throws Exception {
		User user = checkRequestPermissions(request);

		Zone zone = user.getZone();

		CreateRoomSettings params = (CreateRoomSettings) preProcess(request);

		// When a room is found, only the name from the settings is used; max players, spectators,
		// temp data and type matter only on the create path.
		Room room = zone.getRoomByName(params.getName());	
		user.updateLastRequestTime();
		if(room != null) {
			// Join if the room already exists, create it otherwise
			AppNettServer.getInstance().getApi().joinRoom(user, room, user.getLastJoinedRoom(), true, true);
		}else{
			room = AppNettServer.getInstance().getApi().createRoom(zone, params, user, true, user.getLastJoinedRoom(), true, true);
		}
		
		log.debug("Create Or join room: " +room.getName());
		
	}

}
