/*
 * Checks shutdown two ways. One test runs the server as its own JVM and terminates it while a
 * logged-in WebSocket client waits, then checks the notification, the listener order and the exit
 * time. The other builds a SystemController alone and checks that destroy lets its thread pool
 * finish.
 */
package nett.server.st;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import nett.server.st.TestServer.Client;
import nett.server.st.controller.SystemController;

import org.junit.jupiter.api.Test;

/**
 * SIGTERM to a server started the way the README starts it, with the shipped configuration.
 */
public class ShutdownTest {

    @Test
    public void sigtermNotifiesClientsThenStopsListenersAndExits() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child JVM reuses this test's java binary and classpath, with stdout and stderr both
        // written to target/shutdown-test.log.
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                AppNettServer.class.getName()).redirectErrorStream(true)
                .redirectOutput(new File("target/shutdown-test.log")).start();
        try {
            waitForPort(9099);
            Client client = new Client("ws://127.0.0.1:9099/");
            client.login("sam", "Game");

            // Timing starts just before destroy, so the 2000 ms check measures only the shutdown.
            long start = System.nanoTime();
            server.destroy();
            assertEquals(0, client.expect(2).length());
            // Connecting here succeeds after the client has its empty command 2, so this listener
            // is still open once clients are notified.
            new Socket("127.0.0.1", 1935).close();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            // The process must exit within 30 s yet take at least 2000 ms from destroy.
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 2000);
        } finally {
            // Kills the process if a failure left it running.
            server.destroyForcibly();
        }
    }

    @Test
    public void destroyEndsControllerWorkersWaitingForRequests() throws Exception {
        SystemController controller = new SystemController();
        controller.setName("Sys-Test");
        controller.setThreadPoolSize(2);
        controller.setThreadEvenLoop(1);
        controller.setMaxQueueSize(10);
        controller.init();
        controller.destroy();
        // Workers blocked on an empty queue must end on destroy, or awaitTermination returns false
        // after 5 s.
        assertTrue(controller.getThreadPool().awaitTermination(5, TimeUnit.SECONDS));
    }

    private static void waitForPort(int port) throws InterruptedException {
        // Up to 150 attempts 200 ms apart, about 30 s plus connect time; the first accepted
        // connection is followed by a further 500 ms wait before returning.
        for (int i = 0; i < 150; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                Thread.sleep(500);
                return;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
        throw new AssertionError("server did not open port " + port);
    }
}
