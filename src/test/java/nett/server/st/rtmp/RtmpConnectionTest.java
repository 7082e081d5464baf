/*
 * Exercises the RTMP server pipeline two ways. In the first it is bound to a loopback port, and a
 * NetConnection connects, makes calls and closes while the test watches status codes and the calls
 * the server makes back onto Client. In the second it runs inside an EmbeddedChannel fed a raw
 * handshake asking for RTMPE, followed by a connect command split in two. Status codes and server
 * calls go into blocking queues, so the test waits for each in arrival order with a 10 s timeout.
 */
package nett.server.st.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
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
import nett.server.st.rtmp.message.AbstractMessage;
import nett.server.st.rtmp.message.CommandAmf0;
import nett.server.st.rtmp.message.MessageType;
import nett.server.st.rtmp.message.RtmpMessage;

import org.junit.jupiter.api.Test;

/**
 * A NetConnection talking over loopback to a pipeline built by RtmpServerInitializer.
 */
public class RtmpConnectionTest {

    /** The client object: the server's test_pcr command lands here. */
    public static class Client {
        /**
         * Each test_pcr call adds its two arguments here, and poll lets the test wait for one.
         */
        final BlockingQueue<String[]> calls = new LinkedBlockingQueue<>();

        public void test_pcr(String third, String fourth) {
            calls.add(new String[] { third, fourth });
        }
    }

    @Test
    public void connectCallAndClose() throws Exception {
        // One event-loop thread serves the listener and its connections; binding port 0 lets the
        // system pick a free port, read back from localAddress.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new RtmpServerInitializer()).bind("127.0.0.1", 0).sync().channel();
            connectCallAndClose(((InetSocketAddress) server.localAddress()).getPort());
        } finally {
            // Runs in finally so a failed assertion does not leave the loop running.
            group.shutdownGracefully();
        }
    }

    /**
     * Connects, expects the connect result, calls with four arguments and expects test_pcr with
     * the last two, then closes and expects the close status.
     */
    public static void connectCallAndClose(int port) throws Exception {
        // Public and static and needing only a port, so it can run against any listener built with
        // this pipeline; status keeps the codes reported to onNetStatus, in order.
        BlockingQueue<Object> status = new LinkedBlockingQueue<>();
        NetConnection connection = new NetConnection();
        Client client = new Client();
        // Registers client as the object on which the server's calls are invoked.
        connection.client(client);
        connection.addEventListener(new INetConnection.ListenerAdapter() {
            @Override
            public void onNetStatus(INetConnection source, Map<String, Object> info) {
                status.add(info.get("code"));
            }
        });
        connection.connect("rtmp://127.0.0.1:" + port + "/game");
        assertEquals("NetConnection.Connect.Success", status.poll(10, TimeUnit.SECONDS));

        connection.call("short", null, "first"); // too few arguments to answer: the connection stays
        // The four-argument call is answered with test_pcr carrying the third and fourth
        // arguments.
        connection.call("echo", null, "first", "second", "third", "fourth");
        assertArrayEquals(new String[] { "third", "fourth" }, client.calls.poll(10, TimeUnit.SECONDS));

        connection.close();
        // close reports Closed through the same listener, read after Success.
        assertEquals("NetConnection.Connect.Closed", status.poll(10, TimeUnit.SECONDS));
        connection.removeEventListener(null);
        connection.call("late", null); // reported to the do-nothing listener
    }

    @Test
    public void bytesThatFollowAnRtmpeHandshakeArePassedOn() {
        RtmpServerInitializer initializer = new RtmpServerInitializer();
        // Both handlers are inner instances of one initializer, with the real decoder and encoder
        // between them, as in the server pipeline but without a socket.
        EmbeddedChannel server = new EmbeddedChannel(initializer.new ServerHandshakeHandler(), new RtmpDecoder(),
                new RtmpEncoder(), initializer.new RtmpServerHandler());
        EmbeddedChannel client = new EmbeddedChannel(new RtmpEncoder());
        // A separate encoder turns the connect command into the bytes a client would send.
        client.writeOutbound(new CommandAmf0(1, "connect", AbstractMessage.object(AbstractMessage.pair("app", "game"))));
        ByteBuf connect = client.readOutbound();
        // C0 asking for RTMPE, C1, C2 and the first half of connect arrive together, the rest later
        server.writeInbound(Unpooled.buffer().writeByte(6).writeZero(2 * RtmpHandshake.HANDSHAKE_SIZE)
                .writeBytes(connect, connect.readableBytes() / 2));
        // writeBytes(connect, n) above advanced connect's reader index by half its length, so this
        // write delivers only the remainder.
        server.writeInbound(connect);

        EmbeddedChannel replies = new EmbeddedChannel(new RtmpDecoder());
        ByteBuf bytes = Unpooled.buffer();
        // All server output is merged into one buffer, each piece released after it is copied.
        for (ByteBuf out; (out = server.readOutbound()) != null; out.release()) {
            bytes.writeBytes(out);
        }
        // Skipping one byte and two handshake blocks drops S0, S1 and S2, leaving RTMP messages; a
        // WINDOW_ACK_SIZE decoded first shows the connect bytes reached the handler after the
        // RTMPE request.
        replies.writeInbound(bytes.skipBytes(1 + 2 * RtmpHandshake.HANDSHAKE_SIZE));
        assertEquals(MessageType.WINDOW_ACK_SIZE, ((RtmpMessage) replies.readInbound()).getHeader().getMessageType());
    }
}
