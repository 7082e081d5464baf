/*
 * Drives the game server in-process. TestServer.start boots it once for the whole class. Each test
 * then opens WebSocket clients, logs them into zones and sends numbered commands on controller 1,
 * waiting for numbered replies and notifications with expect or next. All tests share that one
 * server with its zones, rooms and users, so each test logs in under names no other test uses, and
 * a flag set directly on a User is put back before the test ends. Two tests call the zone API or a
 * GZone directly instead of the wire.
 */
package nett.server.st;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import nett.server.st.TestServer.Client;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.GZone;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.entity.ZoneSettings;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GRuntimeException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game protocol over WebSocket (system controller, cid 1) against the running server.
 */
public class GameProtocolTest {

    /**
     * Runs once before any test, so the server and everything the tests create on it live across
     * the whole class.
     */
    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void startLoadsZonesRoomsAndListeners() {
        AppNettServer server = AppNettServer.getInstance();
        // Zones, rooms and listener ports all come from the configuration loaded at start; a
        // missing zone or room yields null and fails here.
        assertNotNull(server.getZoneManager().getZoneByName("Game").getRoomByName("Table1"));
        assertNotNull(server.getZoneManager().getZoneByName("AdZ").getRoomByName("AdR"));
        assertEquals(ConfigServer.portHttp, server.getServerHttp().getJOInfoServer().getInt("serverPort"));
        assertEquals(ConfigServer.portWebsocket, server.getServerWebsocket().getJOInfoServer().getInt("serverPort"));
    }

    @Test
    public void loginRepliesAndRefusals() throws Exception {
        Client client = new Client();
        JSONObject reply = client.login("ann", "Game");
        assertEquals("ann", reply.getString("un"));
        assertEquals("Game", reply.getString("zn"));
        assertTrue(reply.getString("id").length() > 0);
        // A second login on a connection already logged in is refused with the ERROR_API_HANDLER
        // code in ec.
        assertEquals(GErrorCode.ERROR_API_HANDLER.getId(), client.login("ann2", "Game").getInt("ec"));

        Client other = new Client();
        // Refused logins leave this connection logged out, so the same client can try again under
        // another name.
        assertEquals(GErrorCode.LOGIN_BAD_ZONENAME.getId(), other.login("ann3", "NoSuchZone").getInt("ec"));
        assertEquals(GErrorCode.ERROR_USER_BANED.getId(), other.login("banned", "Game").getInt("ec"));
        other.send(1, 1, "{\"un\":\"ann4\",\"zn\":\"Game\"}");
        // The bare payload sent as command 1 draws no answer within 500 ms, so next returns null;
        // the login after it shows the connection still works.
        assertNull(other.next(500));
        assertEquals("ann4", other.login("ann4", "Game").getString("un"));
    }

    @Test
    public void roomsAndTheirNotifications() throws Exception {
        Client amy = new Client();
        Client ben = new Client();
        String amyId = amy.login("amy", "Game").getString("id");
        String benId = ben.login("ben", "Game").getString("id");

        // Ben gets the same 6 with the same r although he took no part, so the notification
        // reaches other users of the zone.
        amy.send(1, 6, "{\"n\":\"RoomX\"}");
        long room = amy.expect(6).getLong("r");
        assertEquals(room, ben.expect(6).getLong("r"));

        ben.send(1, 5, "{\"n\":\"RoomX\"}");
        // Ben is answered with 4 carrying RoomX's r, and amy, already in RoomX, hears 41 naming
        // ben.
        assertEquals(room, ben.expect(4).getLong("r"));
        assertEquals(benId, amy.expect(41).getString("u"));

        // Amy moves to the room with i 1; ben, still in RoomX, gets 45 naming amy and RoomX, which
        // shows amy was placed in the room she created.
        amy.send(1, 4, "{\"i\":1,\"f\":\"true\"}");
        assertEquals(1, amy.expect(4).getLong("r"));
        JSONObject exit = ben.expect(45);
        assertEquals(amyId, exit.getString("u"));
        assertEquals(room, exit.getLong("r"));

        // Command 14 for RoomX sends 44 to ben and also to amy, who has left it, and ben gets 45
        // for himself.
        ben.send(1, 14, "{\"r\":" + room + "}");
        assertEquals(room, ben.expect(44).getLong("r"));
        assertEquals(room, amy.expect(44).getLong("r"));
        assertEquals(benId, ben.expect(45).getString("u"));
    }

    @Test
    public void roomRulesAreAnsweredWithErrors() throws Exception {
        Client client = new Client();
        client.login("rita", "Game");
        client.send(1, 6, "{\"n\":\"Lobby\"}");
        // An existing name and a name holding a filtered word are each answered on command 6 with
        // an ep text.
        assertTrue(client.expect(6).getString("ep").contains("already exist"));
        client.send(1, 6, "{\"n\":\"badword\"}");
        assertTrue(client.expect(6).getString("ep").contains("word bad"));
    }

    @Test
    public void discardedJoinLeavesTheRunningJoinInPlace() throws Exception {
        Zone game = AppNettServer.getInstance().getZoneManager().getZoneByName("Game");
        User jay = game.getUserById(new Client().login("jay", "Game").getString("id"));
        jay.setJoining(true); // a join of jay's is still running
        // With the flag already set the API refuses the join by throwing, and the check after it
        // shows the refusal left the running join's flag set.
        assertThrows(GRuntimeException.class,
                () -> AppNettServer.getInstance().getApi().joinRoom(jay, game.getRoomByName("Lobby"), null, true, true));
        assertTrue(jay.isJoining());
        // Reset by hand because the server and jay outlive this test.
        jay.setJoining(false);
    }

    @Test
    public void zoneRefusesRoomsOverItsLimit() throws Exception {
        ZoneSettings settings = new ZoneSettings("Small");
        settings.maxRooms = 1;
        Zone zone = new GZone(settings);
        CreateRoomSettings room = new CreateRoomSettings();
        room.setName("first");
        zone.createRoom(room, null);
        // The same settings object is reused under a new name, so the refusal comes from the limit
        // of one room, not a clashing name.
        room.setName("second");
        assertThrows(GCreateRoomException.class, () -> zone.createRoom(room, null));
    }

    @Test
    public void pingIsEchoed() throws Exception {
        Client client = new Client();
        client.login("pete", "Game");
        client.send(1, 50, "{\"p\":\"hello\"}");
        assertEquals("hello", client.expect(50).getString("p"));
    }

    @Test
    public void logoutAndDisconnectNotifyTheRoom() throws Exception {
        Client leo = new Client();
        Client max = new Client();
        Client ned = new Client();
        String leoId = leo.login("leo", "Game").getString("id");
        String maxId = max.login("max", "Game").getString("id");
        ned.login("ned", "Game");
        // Each joins the room with i 2 and waits for its 4 reply, so all joins have finished
        // before the logout.
        for (Client client : new Client[] { leo, max, ned }) {
            client.send(1, 4, "{\"i\":2,\"f\":\"true\"}");
            client.expect(4);
        }

        leo.send(1, 2, "{}");
        // Command 2 is answered with an empty object; ned, in the same room, gets 43 naming leo,
        // with room 2 first in ljr.
        assertEquals(0, leo.expect(2).length());
        JSONObject lost = ned.expect(43);
        assertEquals(leoId, lost.getString("u"));
        assertEquals(2, lost.getJSONArray("ljr").getLong(0));

        // Max sends no command 2, yet after abort ned is still told of him with 43.
        max.abort();
        assertEquals(maxId, ned.expect(43).getString("u"));
    }
}
