package nett.server.st;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Starts the server once per test JVM through AppNettServer.main, with the shipped configuration
 * under nettserver/ but free ports, and talks to it as a WebSocket client would.
 */
public final class TestServer {

    public static synchronized void start() throws IOException {
        if (AppNettServer.getInstance() != null) {
            return;
        }
        ConfigServer.getInstance();
        ConfigServer.portWebsocket = freePort();
        ConfigServer.portHttp = freePort();
        ConfigServer.portSSLWebsocket = freePort();
        ConfigServer.portSSLHttp = freePort();
        ConfigServer.portRtmp = freePort();
        ConfigServer.portFlashPolicy = freePort();
        AppNettServer.main(null);
    }

    /** An HTTP request to the server's HTTP listener; the cookie may be null. */
    public static HttpResponse<String> http(String method, String path, String cookie, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ConfigServer.portHttp + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** One WebSocket connection; every text frame received is kept as JSON, in order. */
    public static class Client implements WebSocket.Listener {
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        public final BlockingQueue<String> binary = new LinkedBlockingQueue<>();
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket socket;

        public Client(String uri) {
            socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(uri), this).join();
        }

        public Client() {
            this("ws://127.0.0.1:" + ConfigServer.portWebsocket + "/");
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                received.add(new JSONObject(partial.toString()));
                partial.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            binary.add(StandardCharsets.ISO_8859_1.decode(data).toString());
            webSocket.request(1);
            return null;
        }

        public void send(int cid, int rid, String mes) {
            JSONObject envelope = new JSONObject().put("cid", cid).put("rid", rid).put("mes", mes);
            socket.sendText(envelope.toString(), true).join();
        }

        /** The content of the next message with this request id; other messages before it are skipped. */
        public JSONObject expect(int rid) throws InterruptedException {
            while (true) {
                JSONObject message = received.poll(10, TimeUnit.SECONDS);
                if (message == null) {
                    throw new AssertionError("no message with rid " + rid);
                }
                if (message.getInt("rid") == rid) {
                    return message.getJSONObject("mes");
                }
            }
        }

        /** The parameters of the next extension message for this command; others before it are skipped. */
        public Object expectCommand(String command) throws InterruptedException {
            while (true) {
                JSONObject mes = expect(13);
                if (mes.getString("c").equals(command)) {
                    return mes.get("p");
                }
            }
        }

        /** Whatever arrives within the time given, or null. */
        public JSONObject next(long millis) throws InterruptedException {
            return received.poll(millis, TimeUnit.MILLISECONDS);
        }

        public JSONObject login(String user, String zone) throws InterruptedException {
            send(1, 1, new JSONObject().put("un", user).put("pw", "").put("zn", zone).toString());
            return expect(1);
        }

        /** Logs this connection in as the shipped admin; returns the cookie the admin page sets. */
        public String adminCookie() throws InterruptedException {
            JSONObject login = new JSONObject().put("un", "admin").put("pw", "admin123").put("zn", "AdZ")
                    .put("ld", new JSONObject().put("lt", 1));
            send(1, 1, login.toString());
            JSONObject reply = expect(1);
            expect(4); // joined the admin room: the admin commands work from here on
            return "login=" + new JSONObject().put("zn", reply.getString("zn")).put("un", reply.getString("un"))
                    .put("id", reply.getString("id"));
        }

        public void abort() {
            socket.abort();
        }
    }
}
