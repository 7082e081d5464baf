/*
 * Connects a NetConnection client over loopback to a server pipeline from RtmpServerInitializer,
 * bound to a port the OS picks on a one-thread event loop. The static routine is public so
 * ListenersTest can run it against the real server's RTMP port. Status codes and server callbacks
 * reach the test through blocking queues, each polled for up to 10 seconds in the expected order:
 * connect success, the test_pcr call, then close.
 */
package nett.server.st.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nett.server.st.netty.core.RtmpServerInitializer;
import nett.server.st.rtmp.client.INetConnection;
import nett.server.st.rtmp.client.NetConnection;

import org.junit.jupiter.api.Test;

/**
 * A NetConnection talking over loopback to a pipeline built by RtmpServerInitializer.
 */
public class RtmpConnectionTest {

    /** The client object: the server's test_pcr command lands here. */
    public static class Client {
        /**
         * The test thread waits on this queue with a timeout.
         */
        final BlockingQueue<String[]> calls = new LinkedBlockingQueue<>();

        public void test_pcr(String third, String fourth) {
            calls.add(new String[] { third, fourth });
        }
    }

    @Test
    public void connectCallAndClose() throws Exception {
        // A single thread serves both the accepting channel and the connection.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new RtmpServerInitializer()).bind("127.0.0.1", 0).sync().channel();
            connectCallAndClose(((InetSocketAddress) server.localAddress()).getPort());
        } finally {
            // Shutting the group down also closes the bound server channel.
            group.shutdownGracefully();
        }
    }

    /**
     * Connects, expects the connect result, calls with four arguments and expects test_pcr with
     * the last two, then closes and expects the close status.
     */
    public static void connectCallAndClose(int port) throws Exception {
        BlockingQueue<Object> status = new LinkedBlockingQueue<>();
        NetConnection connection = new NetConnection();
        Client client = new Client();
        // Registers the object that receives the server's test_pcr call.
        connection.client(client);
        connection.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                // Only the code entry of each status is kept.
                status.add(info.get("code"));
            }
        });
        connection.connect("rtmp://127.0.0.1:" + port + "/game");
        assertEquals("NetConnection.Connect.Success", status.poll(10, TimeUnit.SECONDS));

        // Of the four arguments, only the last two are expected back in test_pcr.
        connection.call("echo", null, "first", "second", "third", "fourth");
        assertArrayEquals(new String[] { "third", "fourth" }, client.calls.poll(10, TimeUnit.SECONDS));

        connection.close();
        assertEquals("NetConnection.Connect.Closed", status.poll(10, TimeUnit.SECONDS));
    }
}
