/*
 * Checks the RTMP, Flash policy and TLS listeners of the shared server that TestServer starts on
 * free ports with the shipped configuration. The RTMP check reuses the routine RtmpConnectionTest
 * runs against its own pipeline. The TLS check trusts the server's own keystore and expects the
 * HTTPS and WSS listeners to serve the same admin page and login reply as the plain ones.
 */
package nett.server.st;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nett.server.st.rtmp.RtmpConnectionTest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RTMP, Flash policy and TLS listeners the server starts from the shipped configuration.
 */
public class ListenersTest {

    /**
     * Shares one server per JVM with the other test classes, through TestServer's early return.
     */
    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void rtmpConnectCallAndClose() throws Exception {
        // The same connect, call and close sequence as in RtmpConnectionTest, aimed here at the
        // real server's RTMP port.
        RtmpConnectionTest.connectCallAndClose(ConfigServer.portRtmp);
    }

    @Test
    public void flashPolicyRequestGetsThePolicyFile() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", ConfigServer.portFlashPolicy)) {
            // The request ends in a NUL byte, and the expected reply is the policy file followed
            // by NUL; readAllBytes waits for end of stream, so the server must close the
            // connection after replying.
            socket.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertEquals(Files.readString(Paths.get("nettserver/systemprop/flash-policy.xml")) + "\0", reply);
        }
    }

    @Test
    public void tlsListenersServeWhatTheirPlainTwinsServe() throws Exception {
        // Loads the server's keystore with the same password the server uses and makes it the
        // client's trust store, so the HTTPS and WSS certificates are accepted.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream("nettserver/keystore/keystore.jks"), ConfigServer.sslCertificatePass.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own.
        tls.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(tls).build();

        HttpResponse<String> page = client.send(HttpRequest.newBuilder(
                URI.create("https://127.0.0.1:" + ConfigServer.portSSLHttp + "/AdZ/admin.html")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The admin page under /AdZ/ comes with the zone name filled in.
        assertTrue(page.body().contains("zn: 'AdZ'"));

        // Completes on the first text frame only; later frames are neither requested nor read.
        CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocket socket = client.newWebSocketBuilder().buildAsync(URI.create("wss://127.0.0.1:" + ConfigServer.portSSLWebsocket + "/"),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        reply.complete(data.toString());
                        return null;
                    }
                }).join();
        // The same envelope and login message that TestServer.Client sends over plain WebSocket,
        // with an empty password.
        socket.sendText(new JSONObject().put("cid", 1).put("rid", 1).put("mes", "{\"un\":\"tls\",\"pw\":\"\",\"zn\":\"Game\"}").toString(), true);
        assertEquals("tls", new JSONObject(reply.get(10, TimeUnit.SECONDS)).getJSONObject("mes").getString("un"));
    }
}
