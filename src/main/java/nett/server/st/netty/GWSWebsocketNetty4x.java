/*
 * Builds and binds a Netty WebSocket server whose two event loop groups run on the thread pools of
 * a system controller and an extension controller. The constructor creates both controllers first,
 * so that start can hand their pools to the groups. start then configures the bootstrap with
 * socket options and the pipeline initializer, binds synchronously, and stores the bound channel
 * for the base class's stop and status methods. A bind failure is logged and rethrown as a
 * GException.
 */
package nett.server.st.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.game.exception.GException;
import nett.server.st.netty.core.AbstractServerNetty4x;
import nett.server.st.netty.core.WebSocketServerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWSWebsocketNetty4x extends AbstractServerNetty4x {
	private static final Logger log = LoggerFactory.getLogger(GWSWebsocketNetty4x.class);

	public GWSWebsocketNetty4x() {
		super();
		// The controllers must exist before start runs, because start reads their thread pools and
		// uses them as executors for the event loop groups.
		initControllers("WSOCKET4x");
	}

	/**
	 * Creates and initializes the system and extension controllers.
	 *
	 * @param protocolName suffix used in the controller names
	 */
	protected void initControllers(String protocolName) {
		sysController = new SystemController();
		sysController.setId(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		sysController.setName("Sys-" + protocolName);
		sysController.setThreadPoolSize(ConfigServer.sysControllerPoolSize);
		sysController.setThreadEvenLoop(ConfigServer.sysControllerEvenLoop);
		sysController.setMaxQueueSize(ConfigServer.sysControllerQueueSize);
		// init runs only after every setter above, so the controller already has its id, name,
		// pool size, event loop setting and queue limit when it starts.
		sysController.init();
		extController = new ExtensionController();
		extController.setId(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		extController.setName("Ext-" + protocolName);
		extController.setThreadPoolSize(ConfigServer.extControllerPoolSize);
		extController.setThreadEvenLoop(ConfigServer.extControllerEvenloop);
		extController.setMaxQueueSize(ConfigServer.extControllerQueueSize);
		extController.init();
	}

	@Override
	public void start() throws GException {

		// The acceptor group uses the system controller's pool as its executor, so its threads
		// come from that pool instead of threads Netty would create itself.
		masterGroup = new NioEventLoopGroup(ConfigServer.bossPoolWebsocket, sysController.getThreadPool());
		// Accepted connections are served by this group, whose threads come from the extension
		// controller's pool, the same pool that getExtThreadPool returns.
		slaveGroup = new NioEventLoopGroup(ConfigServer.workerPoolWebsocket, extController.getThreadPool());
		bootstrap = new ServerBootstrap();
		bootstrap.group(masterGroup, slaveGroup)
			.channel(NioServerSocketChannel.class)
			.childHandler(new WebSocketServerInitializer(sysController, extController));
		bootstrap.option(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, true);

		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		bootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		// 1048576 bytes is 1 MiB, set on the listening socket and again on each accepted socket.
		bootstrap.option(ChannelOption.SO_RCVBUF, 1048576);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, 1048576);
		// The linger time is given in seconds, so closing a socket with unsent data may wait up to
		// 100 seconds.
		bootstrap.childOption(ChannelOption.SO_LINGER, 100);

		bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

		try {
			localAddress = new InetSocketAddress(ConfigServer.ipWebsocket, ConfigServer.portWebsocket);
			// sync blocks until the bind finishes and rethrows its failure, which the catch below
			// turns into a GException.
			ChannelFuture f = bootstrap.bind(localAddress).sync();
			f.channel().closeFuture();
			// channel is only set after a successful bind, which stop and getJOInfoServer rely on
			// by checking it for null.
			channel = f.channel();
			log.debug(getInfoServer(channel, this.getClass().getName()));
		} catch (Exception e) {
			log.error("=====================================================================");
			log.error(e.getMessage());
			log.error("=====================================================================");
			throw new GException("WEBSOCKET SERVER - " + e.getMessage());
		}
	}
}
