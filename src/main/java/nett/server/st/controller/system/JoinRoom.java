/*
 * Joins the sender to a room of its zone by numeric id. validate only checks that the id key is
 * present. execute reads the id and an optional flag for the client event, then joins through the
 * server API when the zone holds that room.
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
import nett.server.st.util.Utilities;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinRoom extends BaseControllerCommand {
	
	private static final Logger log = LoggerFactory.getLogger(JoinRoom.class);

	public static final String KEY_ROOM_ID = "i";
	public static final String KEY_FIRE_CLIENT = "f";

	public JoinRoom() {
		super(SystemRequest.JoinRoom);
	}

	@Override
	public boolean validate(IRequest request) throws GRequestValidationException {
		JSONObject content = request.getContent();

		if (!content.has(KEY_ROOM_ID)) {
			throw new GRequestValidationException("No Room id/name was specified");
		}

		return true;
	}

	@Override
	public void execute(IRequest request) throws Exception {
		User user = checkRequestPermissions(request);
		Zone zone = user.getZone();
		JSONObject content = request.getContent();

		// getLong throws a JSONException when the value under "i" cannot be read as a number, even
		// though validate accepted the key.
		Long roomToJoin = content.getLong(KEY_ROOM_ID);
		boolean fireClientEvent = false;
		// Any exception while reading "f" is logged, and the join goes ahead with fireClientEvent
		// left false.
		try {
			if (content.has(KEY_FIRE_CLIENT)) {
				fireClientEvent = Utilities.parseBool(content.getString(KEY_FIRE_CLIENT));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		Room room = zone.getRoomById(roomToJoin);
		user.updateLastRequestTime();
		// When no room has that id, nothing is joined and this method raises no error.
		if (room != null) {
			AppNettServer.getInstance().getApi().joinRoom(user, room, user.getLastJoinedRoom(), fireClientEvent, true);
		}

	}
}
