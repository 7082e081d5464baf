/*
 * Starts a Netty TCP listener on the configured flash policy address and port, and
 * FlashPolicyServerInitializer builds each accepted connection's pipeline. start() creates
 * one-thread accept and I/O event loop groups and configures the bootstrap. It then binds
 * synchronously and stores the bound channel and address in the superclass fields.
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
import nett.server.st.netty.core.FlashPolicyServerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWSFlashPolicyNetty4x extends AbstractServerNetty4x {
	private static final Logger log = LoggerFactory.getLogger(GWSFlashPolicyNetty4x.class);

	@Override
	public void start() throws Exception {
		// The accept group has one named thread, and so does the child group below, so every
		// policy connection shares a single I/O thread.
		masterGroup = new NioEventLoopGroup(1, Executors.newCachedThreadPool(new NamedThreadFactory("MASTER_POLICY")));
		slaveGroup = new NioEventLoopGroup(1, Executors.newCachedThreadPool(new NamedThreadFactory("SLAVE_POLICY")));
		bootstrap = new ServerBootstrap();
		bootstrap.group(masterGroup, slaveGroup)
		.channel(NioServerSocketChannel.class)
		.childHandler(new FlashPolicyServerInitializer());

		// option() applies to the listening socket and childOption() to each accepted connection;
		// TCP_NODELAY sends small replies without Nagle batching.
		bootstrap.option(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, true);

		try {
			localAddress = new InetSocketAddress(ConfigServer.ipFlashPolicy, ConfigServer.portFlashPolicy);
			// sync() blocks until the bind finishes and rethrows any failure, so a bind error
			// message M reaches callers as "FLASH POLICY SERVER - M".
			ChannelFuture f = bootstrap.bind(localAddress).sync();
			f.channel().closeFuture();
			channel = f.channel();
			log.debug(getInfoServer(channel, getClass().getName()));
		} catch (Exception e) {
			log.error("=====================================================================");
			log.error(e.getMessage());
			log.error("=====================================================================");
			throw new GException("FLASH POLICY SERVER - " + e.getMessage());
		}
	}
}
