/*
 * Always creates a new room in the sender's zone, with no check for an existing room of the same
 * name. validate requires a name, and preProcess maps the JSON keys to CreateRoomSettings with
 * removal when empty. execute passes those settings to the server API together with the user's
 * last joined room.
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

public class CreateRoom extends BaseControllerCommand {
	private static final Logger log = LoggerFactory.getLogger(CreateRoom.class);

	public static final String KEY_NAME = "n";
	public static final String KEY_MAXUSERS = "mu";
	public static final String KEY_MAXSPECTATORS = "ms";
	public static final String KEY_ROOM_TEMP_DATA = "d";
	public static final String KEY_ROOM_TYPE_ID = "t";
	public static final String KEY_ROOM_TYPE_NAME = "tn";

	public CreateRoom() {
		super(SystemRequest.CreateRoom);
	}

	@Override
	public Object preProcess(IRequest request) throws Exception {
		JSONObject obj = request.getContent();
		String name = obj.getString(KEY_NAME);
		CreateRoomSettings params = new CreateRoomSettings();
		params.setName(name);
		// Every room made here is marked WHEN_EMPTY; max players, spectators, temp data and type
		// keep their CreateRoomSettings defaults unless their key is sent.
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
		
		// "t" takes precedence over "tn"; a non-numeric "t" value becomes type 0 through optInt's
		// default.
		if (obj.has(KEY_ROOM_TYPE_ID)) {
			int gameTypeID = obj.optInt(KEY_ROOM_TYPE_ID, 0);
			params.setType(CreateRoomSettings.ROOM_TYPE.parse(gameTypeID));
		} else if (obj.has(KEY_ROOM_TYPE_NAME)) {
			String nameGame = obj.getString(KEY_ROOM_TYPE_NAME);
			params.setType(CreateRoomSettings.ROOM_TYPE.fromString(nameGame.toUpperCase()));
		}	

		return params;
	}

	@Override
	public boolean validate(IRequest request) throws Exception {
		JSONObject obj = request.getContent();
		// Rejects both an absent name and {"n":null}; getString in preProcess would otherwise
		// throw a less descriptive JSONException.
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
		
		// The request time is refreshed before creation, so it is updated even if createRoom then
		// throws.
		user.updateLastRequestTime();

		Room newRoom = AppNettServer.getInstance().getApi().createRoom(zone, params, user, true, user.getLastJoinedRoom(), true, true);
		
		log.debug("Created room: " + newRoom.getName());

	}

}
