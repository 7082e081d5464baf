/*
 * Leaves a room chosen by id under "r" or, failing that, by name under "n" in the sender's zone.
 * The resolved id goes to the server API with the user's session, or -1 when neither key yields a
 * room.
 */
package nett.server.st.controller.system;

import nett.server.st.AppNettServer;
import nett.server.st.controller.BaseControllerCommand;
import nett.server.st.controller.SystemRequest;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.GRequestValidationException;
import nett.server.st.game.message.IRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaveRoom extends BaseControllerCommand {
	private static final Logger log = LoggerFactory.getLogger(LeaveRoom.class);

	public static final String KEY_ROOM_ID = "r";
	public static final String KEY_NAME = "n";

	public LeaveRoom() {
		super(SystemRequest.LeaveRoom);
	}

	@Override
	public boolean validate(IRequest request) throws GRequestValidationException {
		return true;
	}

	@Override
	public void execute(IRequest request) throws Exception {
		User user = checkRequestPermissions(request);
		JSONObject reqObj = request.getContent();

		// -1 marks that no room was resolved; it is passed on as is when neither key is sent or
		// the name matches no room.
		long roomId = -1;

		if (reqObj.has(KEY_ROOM_ID)) {
			roomId = reqObj.getInt(KEY_ROOM_ID);
		}

		// The name is consulted only when no id was sent or the id sent was -1; {"r":5,"n":"x"}
		// leaves room 5.
		if (reqObj.has(KEY_NAME) && roomId == -1) {
			Zone zone = user.getZone();
			Room room = zone.getRoomByName(reqObj.getString(KEY_NAME));
			if (room != null) {
				roomId = room.getId();
			}
		}

		AppNettServer.getInstance().getApi().leaveRoom(user.getSession(), roomId);

		log.debug("roomId: " + roomId + ", user: " + user.toString());

	}

}
