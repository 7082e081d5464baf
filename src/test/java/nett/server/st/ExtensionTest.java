/*
 * Checks the example extension as the Game and Media zones run it. The tests cover loading from
 * its jar, the login event that joins a named room, the stop flag, and the WebSocket and HTTP echo
 * handlers with the fallback for unknown commands. They also cover admin commands forwarded to the
 * zone and a chunked media push that is split into units and streamed to a viewer.
 */
package nett.server.st;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import nett.server.st.TestServer.Client;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.extension.GExtension;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example extension (nettserver/extensions/example.jar) in the Game and Media zones.
 */
public class ExtensionTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void extensionIsLoadedFromItsJarAndGetsServerEvents() throws Exception {
        GExtension extension = AppNettServer.getInstance().getZoneManager().getZoneByName("Game").getExtension();
        assertEquals("example.ExampleExtension", extension.getClass().getName());
        // The class is not on the test class path, so finding it in the zone shows it was loaded
        // from the jar through another class loader.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("example.ExampleExtension"));

        Client client = new Client();
        // The login data names Table1, so the join-on-login handler puts the user into that room.
        client.send(1, 1, "{\"un\":\"evan\",\"pw\":\"\",\"zn\":\"Game\",\"ld\":{\"rn\":\"Table1\"}}");
        client.expect(1);
        // Table1, the second room in the zone file, is expected to have id 2.
        assertEquals(2, client.expect(4).getLong("r"));
    }

    @Test
    public void showInfoHoldsTheZoneFile() {
        JSONObject zone = AppNettServer.getInstance().getExtensionManager().getZoneExtension("Game").showInfo()
                .getJSONObject("ZoneConfig").getJSONObject("zone");
        assertEquals("Game", zone.getString("name"));
        JSONArray rooms = zone.getJSONObject("rooms").getJSONArray("room");
        // Rooms keep the order of the zone file.
        assertEquals("Lobby", rooms.getJSONObject(0).getString("name"));
        assertEquals("Table1", rooms.getJSONObject(1).getString("name"));
    }

    @Test
    public void stoppedExtensionRefusesLogins() throws Exception {
        GExtension extension = AppNettServer.getInstance().getZoneManager().getZoneByName("Game").getExtension();
        // The flag is cleared in finally so a failed assertion cannot leave the zone refusing
        // logins for other tests.
        extension.setServerStoped(true);
        try {
            assertEquals(GErrorCode.ERROR_EXTENSION_STOPED.getId(), new Client().login("stan", "Game").getInt("ec"));
        } finally {
            extension.setServerStoped(false);
        }
        // Once the flag is cleared, the same name logs in.
        assertEquals("stan", new Client().login("stan", "Game").getString("un"));
    }

    @Test
    public void webSocketRequestReachesItsHandler() throws Exception {
        Client client = new Client();
        client.login("wes", "Game");
        // The unknown command must not produce a kind-13 reply before the echo, so the first one
        // read is the echo's.
        client.send(2, 13, "{\"c\":\"nosuch\",\"p\":{}}");
        client.send(2, 13, "{\"c\":\"echo\",\"p\":{\"n\":7}}");
        JSONObject reply = client.expect(13);
        assertEquals("echo", reply.getString("c"));
        assertEquals(7, reply.getJSONObject("p").getInt("n"));
    }

    @Test
    public void httpRequestReachesItsHandlerOrTheFallback() throws Exception {
        // A GET has an empty body, which leaves a trailing space after the uri.
        assertEquals("echo /Game/echo?x=1 ", TestServer.http("GET", "/Game/echo?x=1", null, null).body());
        assertEquals("echo /Game/echo sent", TestServer.http("POST", "/Game/echo", null, "sent").body());
        // The unknown path falls to Stream, whose refusal text names the command.
        assertEquals("unknown command: nosuch", TestServer.http("GET", "/Game/nosuch", null, null).body());
    }

    @Test
    public void adminForwardsReachTheZoneExtension() throws Exception {
        StringWriter log = new StringWriter();
        // A log4j appender captures the extension's log, where AdminCommand reports each forward.
        Logger.getLogger("example.ExampleExtension").addAppender(new WriterAppender(new SimpleLayout(), log));
        String cookie = new Client().adminCookie();
        String[] commands = { "view_info_server", "start_stop_dealer", "@startDealer", "@stopDealer",
                "@startRabbitMQ", "@stopRabbitMQ", "media_start_ffmpeg", "media_stop_ffmpeg", "media_info_ffmpeg" };
        for (String command : commands) {
            String page = TestServer.http("GET", "/AdZ/" + command + "?zone=Game", cookie, null).body();
            assertTrue(page.contains("<form"), command + ": " + page);
            // The sender belongs to AdZ, not Game, so the handler only logs and the page itself
            // comes from the admin tool.
            String logLine = "admin command " + command + " from zone AdZ";
            // start_stop_dealer sends its page before it forwards, so its log line may come later.
            for (int i = 0; i < 50 && !log.toString().contains(logLine); i++) Thread.sleep(20);
            assertTrue(log.toString().contains(logLine), command);
        }
        String page = TestServer.http("GET", "/AdZ/@forceUpdatePending?zone=Game&mess=42", cookie, null).body();
        assertTrue(page.endsWith("update pending OK!"));
        // The forwarded message is the query as a JSON object, while the admin tool still answers
        // the page.
        assertTrue(log.toString().contains("admin command @forceUpdatePending from zone AdZ: {\"zone\":\"Game\",\"mess\":\"42\"}"));
    }

    @Test
    public void mediaPushIsSplitAndStreamedToTheRoom() throws Exception {
        // Reset in finally so the other tests run against a non-media server.
        ConfigServer.isMediaServer = true;
        try {
            // Connecting to this path logs the viewer in as vic and puts it in a room, which the
            // two replies confirm.
            Client viewer = new Client("ws://127.0.0.1:" + ConfigServer.portWebsocket + "/Media/live/vic");
            assertEquals("vic", viewer.expect(1).getString("un"));
            viewer.expect(4);
            try (Socket push = new Socket("127.0.0.1", ConfigServer.portHttp)) {
                OutputStream out = push.getOutputStream();
                // The chunked POST is written by hand over a raw socket so the test controls chunk
                // boundaries and timing.
                out.write(("POST /Media/live HTTP/1.1\r\nHost: localhost\r\nUser-Agent: Lavf/58.76.100\r\n"
                        + "Icy-MetaData: 1\r\nTransfer-Encoding: chunked\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                for (String part : new String[] { "\0\0\0\1AA", "aa", "\0\0\0\1BB", "\0\0\0\1CC" }) {
                    // Each chunk is its hex length, CRLF, the bytes, then CRLF. ISO-8859-1 keeps
                    // every char one byte, so "\0\0\0\1AA" is 6 bytes and its length is written as
                    // 6.
                    out.write((Integer.toHexString(part.length()) + "\r\n" + part + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    Thread.sleep(200);
                }
                // A unit starts at each 0,0,0,1 prefix. "aa" has no prefix and joins the AA unit,
                // which is sent only once the BB prefix arrives.
                assertEquals("\0\0\0\1AAaa", viewer.binary.poll(10, TimeUnit.SECONDS));
                assertEquals("\0\0\0\1BB", viewer.binary.poll(10, TimeUnit.SECONDS));
                // CC is held back while the push stays open, because no later prefix has closed it
                // yet.
                assertNull(viewer.binary.poll(500, TimeUnit.MILLISECONDS));
                out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); // the push ends
                out.flush();
                // The terminating zero-length chunk releases the last unit.
                assertEquals("\0\0\0\1CC", viewer.binary.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            ConfigServer.isMediaServer = false;
        }
    }
}
