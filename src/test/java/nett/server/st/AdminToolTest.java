/*
 * Exercises the admin zone AdZ on the shared test server: logins by password and by issued token,
 * admin commands over WebSocket, the admin page, HTTP command pages that need the login cookie,
 * and the token-based zone control endpoint. Because every test uses one server, commands that
 * stop or remove something are followed by ones that bring it back. Privilege data changed in one
 * test is restored in a finally block.
 */
package nett.server.st;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import admin.nett.server.st.entity.AccountManager;

import nett.server.st.TestServer.Client;
import nett.server.st.data.PRIVILEGE;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.Zone;
import nett.server.st.util.Utilities;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin tool (zone AdZ) over WebSocket and HTTP.
 */
public class AdminToolTest {

    /**
     * The %s slot takes a password or an issued token and %d the lt value; the tests pair 1 with a
     * password and 0 with a token.
     */
    private static final String LOGIN = "{\"un\":\"admin\",\"pw\":\"%s\",\"zn\":\"AdZ\",\"ld\":{\"lt\":%d}}";

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    private static Zone zone(String name) {
        return AppNettServer.getInstance().getZoneManager().getZoneByName(name);
    }

    /** Sends an admin command and returns the data of its reply. */
    private static Object command(Client admin, String command, String params) throws Exception {
        // Sent in the same frame shape the extension tests use for client requests, with the
        // command name in c and its parameters in p.
        admin.send(2, 13, "{\"c\":\"" + command + "\",\"p\":" + params + "}");
        JSONObject reply = (JSONObject) admin.expectCommand(command);
        // Any reply code other than 1 fails, naming the command.
        assertEquals(1, reply.getInt("code"), command);
        return reply.get("data");
    }

    private static String get(String path, String cookie) throws Exception {
        return TestServer.http("GET", path, cookie, null).body();
    }

    @Test
    public void adminLoginSendsTokenMenuZonesAndSessions() throws Exception {
        Client admin = new Client();
        // A password login with lt 1 is answered with a jwt command that carries the issued token.
        admin.send(1, 1, String.format(LOGIN, "admin123", 1));
        JSONObject jwt = (JSONObject) admin.expectCommand("jwt");
        assertEquals(1, jwt.getInt("code"));
        JSONObject reply = admin.expect(1);
        assertEquals("admin", reply.getString("un"));
        assertEquals("AdZ", reply.getString("zn"));
        // The admin joins room AdR, and the room reply carries that room's id under r.
        assertEquals(zone("AdZ").getRoomByName("AdR").getId(), admin.expect(4).getLong("r"));
        // After the join the server pushes the admin page, the zone file list and the session
        // list, which must already hold this session's id.
        assertTrue(((JSONObject) admin.expectCommand("admin.html")).getString("data").contains("/AdZ/zone_info'"));
        assertTrue(((JSONObject) admin.expectCommand("zconfig")).getJSONArray("data").toString().contains("Game.zone.xml"));
        assertTrue(((JSONObject) admin.expectCommand("sessionlist")).getJSONArray("data").toString().contains(reply.getString("id")));

        Client wrongPassword = new Client();
        wrongPassword.send(1, 1, String.format(LOGIN, "nope", 1));
        // A wrong password and a string that is not a token both fail with the extension handler
        // error code.
        assertEquals(GErrorCode.ERROR_EXTENTION_HANDLER.getId(), wrongPassword.expect(1).getInt("ec"));
        Client wrongToken = new Client();
        wrongToken.send(1, 1, String.format(LOGIN, "not.a.token", 0));
        assertEquals(GErrorCode.ERROR_EXTENTION_HANDLER.getId(), wrongToken.expect(1).getInt("ec"));
        Client token = new Client();
        // The token from the first login, sent with lt 0, logs in as admin.
        token.send(1, 1, String.format(LOGIN, jwt.getString("data"), 0));
        assertEquals("admin", token.expect(1).getString("un"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void tokenLoginOnlyForTheNameItWasIssuedTo() throws Exception {
        // The account list is private, so reflection adds a moderator with an MD5-hashed password
        // straight into it.
        Field admins = AccountManager.class.getDeclaredField("admins");
        admins.setAccessible(true);
        ((List<AccountManager.Acc>) admins.get(AppNettServer.getInstance().getAccountManager()))
                .add(new AccountManager.Acc("moderator", Utilities.md5("mod123"), "MODERATOR", "", "{\"menu\":{}}"));
        Client moderator = new Client();
        // replace changes only the user name, because no other part of the template contains
        // admin.
        moderator.send(1, 1, LOGIN.replace("admin", "moderator").formatted("mod123", 1));
        String token = ((JSONObject) moderator.expectCommand("jwt")).getString("data");
        Client asAdmin = new Client();
        // The moderator's token, presented under the name admin, must be refused.
        asAdmin.send(1, 1, String.format(LOGIN, token, 0));
        assertEquals(GErrorCode.ERROR_EXTENTION_HANDLER.getId(), asAdmin.expect(1).getInt("ec"));
    }

    @Test
    public void webSocketCommands() throws Exception {
        Client victim = new Client();
        String victimId = victim.login("victim", "Game").getString("id");
        Client other = new Client();
        other.login("other", "Game");
        Client admin = new Client();
        // The admin session comes from adminCookie; only the HTTP tests use the cookie string it
        // returns.
        admin.adminCookie();

        assertEquals("Game", ((JSONObject) command(admin, "zone_info", "{\"zn\":\"Game\"}")).getString("NAME"));
        // server_info must hold exactly four entries.
        assertEquals(4, ((org.json.JSONArray) command(admin, "server_info", "{}")).length());
        assertTrue(((JSONObject) command(admin, "config_info", "{}")).has("server.tcp.port.http"));
        assertTrue(((JSONObject) command(admin, "statistics", "{}")).has("CPU"));
        assertTrue(command(admin, "userlist", "{\"zn\":\"Game\"}").toString().contains("\"victim\""));
        assertTrue(command(admin, "update_ban_data", "{}").toString().contains("banned"));
        assertTrue(command(admin, "update_acc_data", "{}").toString().contains("\"admin\""));

        assertEquals("OK", command(admin, "add_room", "{\"zn\":\"Game\",\"rn\":\"WsRoom\"}"));
        // remove_room takes the room id rather than its name, so the id is looked up from the zone
        // first.
        long room = zone("Game").getRoomByName("WsRoom").getId();
        assertEquals("OK", command(admin, "remove_room", "{\"zn\":\"Game\",\"ri\":" + room + "}"));
        assertNull(zone("Game").getRoomByName("WsRoom"));
        // Media is removed and then added back from its zone file, so the zone exists again
        // afterwards and must return as a media zone.
        assertEquals("OK", command(admin, "remove_zone", "{\"zn\":\"Media\"}"));
        assertNull(zone("Media"));
        assertEquals("OK", command(admin, "add_zone", "{\"sn\":\"Media.zone.xml\"}"));
        assertTrue(zone("Media").isMedia());
        assertEquals("OK", command(admin, "stop_extension", "{\"zn\":\"Game\"}"));
        assertTrue(zone("Game").getExtension().isServerStoped());
        assertEquals("OK", command(admin, "start_extension", "{\"zn\":\"Game\"}"));
        assertFalse(zone("Game").getExtension().isServerStoped());
        // The identity check after reload_extension proves the extension object was replaced, not
        // just restarted.
        Object before = zone("Game").getExtension();
        assertEquals("OK", command(admin, "reload_extension", "{\"sn\":\"Game.zone.xml\"}"));
        assertTrue(before != zone("Game").getExtension());

        // dis_session and dis_user are answered with a refreshed list instead of a code, so they
        // bypass the command helper.
        admin.send(2, 13, "{\"c\":\"dis_session\",\"p\":{\"si\":\"" + victimId + "\"}}");
        // The refreshed session list must no longer contain the disconnected session's id.
        assertFalse(admin.expectCommand("sessionlist").toString().contains(victimId));
        admin.send(2, 13, "{\"c\":\"dis_user\",\"p\":{\"zn\":\"Game\",\"un\":\"other\"}}");
        assertFalse(admin.expectCommand("userlist").toString().contains("\"other\""));
    }

    @Test
    public void adminPageIsFilledIn() throws Exception {
        String page = get("/AdZ/admin.html", null);
        // The page's placeholders must be filled with this host's address and the WebSocket port.
        assertTrue(page.contains("new WebSocket('ws://" + InetAddress.getLocalHost().getHostAddress() + ":"
                + ConfigServer.portWebsocket + "/')"));
        assertTrue(page.contains("zn: 'AdZ'"));
        assertTrue(page.contains("document.cookie = 'login='"));
        // No $$$ marker may be left anywhere in the page.
        assertFalse(page.contains("$$$"));
    }

    @Test
    public void httpCommandsWithTheCookie() throws Exception {
        String cookie = new Client().adminCookie();
        for (String command : new String[] { "dis_session", "dis_user", "add_zone", "remove_zone", "reload_extension",
                "stop_extension", "start_extension", "add_room", "remove_room", "private_message",
                "public_message_zone", "public_message_room" }) {
            // Called without parameters, each command answers with a form that posts back to its
            // own path.
            assertTrue(get("/AdZ/" + command, cookie).contains("action='/AdZ/" + command + "'"), command);
        }
        assertTrue(get("/AdZ/add_zone", cookie).contains("<option value='Game.zone.xml'>"));
        assertTrue(get("/AdZ/zone_info", cookie).contains("NAME: Game"));
        Client ivy = new Client();
        ivy.login("<i>ivy</i>", "Game");
        ivy.send(1, 4, "{\"i\":1,\"f\":\"true\"}");
        // This waits for ivy's kind-4 reply, the kind that answered the room joins above, so the
        // zone listing is read after it.
        ivy.expect(4);
        // The user name must appear HTML-escaped, directly followed by its form.
        assertTrue(get("/AdZ/zone_info", cookie).contains("&lt;i&gt;ivy&lt;/i&gt; <form"));
        assertTrue(get("/AdZ/update_ban_data", cookie).contains("ban.data.list.user=banned"));

        // With zone and room given, the command runs and answers with a plain confirmation line.
        assertTrue(get("/AdZ/add_room?zone=Game&room=HttpRoom", cookie).startsWith("Zone: Game Add Room:HttpRoom OK!"));
        assertTrue(get("/AdZ/remove_room?zone=Game&room=HttpRoom", cookie).startsWith("Zone: Game Remove Room:HttpRoom OK!"));
        assertNull(zone("Game").getRoomByName("HttpRoom"));

        // favicon.ico is served outside any zone, with the icon content type.
        HttpResponse<String> icon = TestServer.http("GET", "/favicon.ico", null, null);
        assertEquals("image/x-icon", icon.headers().firstValue("content-type").orElse(""));
        // An unknown AdZ path gets a JSON error body.
        assertTrue(get("/AdZ/nosuch", cookie).contains("\"errorMessage\":\"GET Request Wrong!\""));
    }

    @Test
    public void httpCommandsRefuseMissingCookieUnknownUserAndMenu() throws Exception {
        String cookie = new Client().adminCookie();
        // Without the cookie the request is refused and the room is not created.
        assertEquals("ADMIN NOT LOGIN!", get("/AdZ/add_room?zone=Game&room=NoCookie", null));
        for (String command : new String[] { "zone_info", "server_info", "config_info", "start_stop_dealer", "@startDealer?zone=Game" }) {
            assertEquals("ADMIN NOT LOGIN!", get("/AdZ/" + command, null), command);
        }
        // A cookie whose id matches no session is refused with the user-id message.
        assertEquals("ADMIN REQUEST WRONG USERID or NOT LOGIN!",
                get("/AdZ/add_room?zone=Game&room=NoUser", cookie.replaceAll("\"id\":\"[^\"]*\"", "\"id\":\"nobody\"")));
        JSONObject data = PRIVILEGE.ADMIN.data();
        // An empty menu allows no commands; the original privilege data comes back in finally so
        // other tests keep their access.
        PRIVILEGE.ADMIN.data(new JSONObject().put("menu", new JSONObject()));
        try {
            assertTrue(get("/AdZ/add_room?zone=Game&room=NoMenu", cookie).startsWith("THIS REQUEST IS NOT ALLOW"));
        } finally {
            PRIVILEGE.ADMIN.data(data);
        }
        // None of the refused requests may have created its room.
        assertNull(zone("Game").getRoomByName("NoCookie"));
        assertNull(zone("Game").getRoomByName("NoUser"));
        assertNull(zone("Game").getRoomByName("NoMenu"));
    }

    @Test
    public void mobileApiControlsTheZoneWithTheToken() throws Exception {
        Client admin = new Client();
        admin.send(1, 1, String.format(LOGIN, "admin123", 1));
        String token = admin.expectCommand("jwt").toString();
        // The token goes in the query for GET and DELETE and in a JSON body for PUT and POST.
        String query = "/AdZ/ctrzone?zone=Game&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        String body = new JSONObject().put("zone", "Game").put("token", token).toString();

        // GET returns the zone settings, with data holding them as a JSON string whose NAME is
        // Game.
        JSONObject settings = new JSONObject(get(query, null));
        assertEquals(1, settings.getInt("code"));
        assertEquals("Game", new JSONObject(settings.getString("data")).getString("NAME"));
        // PUT stops the Game extension and POST restarts it; each change is checked on the zone
        // itself.
        assertEquals("Stop Ext Zone:Game OK!", new JSONObject(TestServer.http("PUT", "/AdZ/ctrzone", null, body).body()).getString("data"));
        assertTrue(zone("Game").getExtension().isServerStoped());
        assertEquals("Start Ext Zone:Game OK!", new JSONObject(TestServer.http("POST", "/AdZ/ctrzone", null, body).body()).getString("data"));
        assertFalse(zone("Game").getExtension().isServerStoped());
        // DELETE reloads the extension from its zone file.
        assertEquals("Reload Extension:Game.zone.xml OK!", new JSONObject(TestServer.http("DELETE", query, null, null).body()).getString("data"));

        JSONObject refused = new JSONObject(get("/AdZ/ctrzone?zone=Game&token=bad", null));
        // A bad token gets code 0 in a normal body, not an HTTP error.
        assertEquals(0, refused.getInt("code"));
    }
}
