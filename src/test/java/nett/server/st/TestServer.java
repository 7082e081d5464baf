package nett.server.st;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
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
        AppNettServer.main(null);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** One WebSocket connection; every text frame received is kept as JSON, in order. */
    public static class Client implements WebSocket.Listener {
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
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

        /** Whatever arrives within the time given, or null. */
        public JSONObject next(long millis) throws InterruptedException {
            return received.poll(millis, TimeUnit.MILLISECONDS);
        }

        public JSONObject login(String user, String zone) throws InterruptedException {
            send(1, 1, new JSONObject().put("un", user).put("pw", "").put("zn", zone).toString());
            return expect(1);
        }

        public void abort() {
            socket.abort();
        }
    }
}
