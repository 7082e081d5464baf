/*
 * Starts a Netty TCP listener at ConfigServer.ipRtmp:portRtmp, and RtmpServerInitializer builds
 * each connection's pipeline. start() builds single-thread accept and I/O event loop groups on
 * named cached thread pools, sets socket options and binds synchronously. It keeps the bound
 * channel and address in the superclass fields. A bind failure is logged and rethrown as a
 * GException.
 */
package nett.server.st.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import nett.server.st.ConfigServer;
import nett.server.st.game.exception.GException;
import nett.server.st.game.scheduler.NamedThreadFactory;
import nett.server.st.netty.core.AbstractServerNetty4x;
import nett.server.st.netty.core.RtmpServerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWSRTMPNetty4x extends AbstractServerNetty4x {
    private static final Logger log =LoggerFactory.getLogger(GWSRTMPNetty4x.class);
    @Override
    public void start() throws Exception {
        // Each group has one thread: the boss loop accepts connections, and all RTMP connections'
        // I/O then runs on the single worker loop thread.
        masterGroup = new NioEventLoopGroup(1,
                Executors.newCachedThreadPool(new NamedThreadFactory("MASTER_RTMP")));
        slaveGroup = new NioEventLoopGroup(1,
                Executors.newCachedThreadPool(new NamedThreadFactory("SLAVE_RTMP")));
        bootstrap = new ServerBootstrap();
        bootstrap.group(masterGroup, slaveGroup)
               .channel(NioServerSocketChannel.class)
               .childHandler(new RtmpServerInitializer());

       bootstrap.option(ChannelOption.SO_REUSEADDR, true);
       // Accepted connections get keep-alive probes and have Nagle batching off, so small writes
       // go out at once.
       bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
       bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
       bootstrap.childOption(ChannelOption.TCP_NODELAY, true);

       try {
           localAddress = new InetSocketAddress( ConfigServer.ipRtmp,
           ConfigServer.portRtmp);
           // sync() blocks until the port is bound; on failure, a message M reaches callers as
           // "RTMP SERVER - M".
           ChannelFuture f = bootstrap.bind(
                   localAddress).sync();
           f.channel().closeFuture();
           channel = f.channel();
           log.debug(getInfoServer(channel, this.getClass().getName()));
       } catch (Exception e) {
           log.error("=====================================================================");
           log.error(e.getMessage());
           log.error("=====================================================================");
           throw new GException("RTMP SERVER - " + e.getMessage());
       }
    }

}
