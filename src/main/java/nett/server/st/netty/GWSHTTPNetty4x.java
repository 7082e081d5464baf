/*
 * Runs the plain HTTP listener, whose Netty event loops execute on the thread pools of two
 * controllers created at construction. The constructor builds and initialises a system controller
 * and an HTTP extension controller, sized from ConfigServer. start() reuses their thread pools as
 * executors for the accept and I/O groups and passes both controllers to HttpServerInitializer for
 * the per-connection pipeline. It then tunes socket options and binds synchronously to
 * ipHttp:portHttp. start() relies on the constructor having run initControllers, because it reads
 * getThreadPool() from both controllers.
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
import nett.server.st.controller.ExtensionControllerHttp;
import nett.server.st.controller.SystemController;
import nett.server.st.game.exception.GException;
import nett.server.st.netty.core.AbstractServerNetty4x;
import nett.server.st.netty.core.HttpServerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWSHTTPNetty4x extends AbstractServerNetty4x {
	private static final Logger log = LoggerFactory.getLogger(GWSHTTPNetty4x.class);

	public GWSHTTPNetty4x() {
		super();
		// This must run before start(), which takes its executors from these controllers; the
		// names come out as "Sys-HTTP4x" and "Ext-HTTP4x".
		initControllers("HTTP4x");
	}

	protected void initControllers(String protocolName) {
		sysController = new SystemController();
		sysController.setId(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		sysController.setName("Sys-" + protocolName);
		// Sets up the threadpool size
		sysController.setThreadPoolSize(ConfigServer.sysHttpControllerPoolSize);
		sysController.setMaxQueueSize(ConfigServer.sysHttpControllerQueueSize);
		sysController.setThreadEvenLoop(ConfigServer.sysHTTPControllerEvenLoop);
		// init() comes after all setters, so it sees the configured pool size, queue size and
		// event-loop setting.
		sysController.init();

		extController = new ExtensionControllerHttp();
		extController.setId(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		extController.setName("Ext-" + protocolName);
		extController.setThreadPoolSize(ConfigServer.extHttpControllerPoolSize);
		extController.setMaxQueueSize(ConfigServer.extHttpControllerQueueSize);
		extController.setThreadEvenLoop(ConfigServer.extHTTPControllerEvenloop);
		extController.init();
	}

	@Override
	public void start() throws GException {
		// bossPoolhttp loops run on the system controller's pool and workerPoolhttp loops on the
		// extension controller's pool, so those pools' threads also run the Netty event loops.
		masterGroup = new NioEventLoopGroup(ConfigServer.bossPoolhttp, sysController.getThreadPool());
		slaveGroup = new NioEventLoopGroup(ConfigServer.workerPoolhttp, extController.getThreadPool());
		bootstrap = new ServerBootstrap();
		bootstrap.group(masterGroup, slaveGroup)
		.channel(NioServerSocketChannel.class)
		.childHandler(new HttpServerInitializer(sysController, extController));

		bootstrap.option(ChannelOption.SO_REUSEADDR, true);
		// Unlike the websocket and RTMP listeners, accepted HTTP connections run without
		// keep-alive probes and leave Nagle batching on.
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, false);
		bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, false);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		bootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		// Receive buffers of 2 * 1024 * 1024 = 2,097,152 bytes for the listening socket and 8 *
		// 1024 * 1024 = 8,388,608 bytes for each accepted connection are requested from the OS.
		bootstrap.option(ChannelOption.SO_RCVBUF, 2 * 1024 * 1024);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024);
		// Both the listening and accepted channels draw ByteBufs from Netty's shared pooled
		// allocator.
		bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		bootstrap.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		try {
			localAddress = new InetSocketAddress(ConfigServer.ipHttp, ConfigServer.portHttp);
			// sync() waits for the bind and rethrows its failure, which the catch logs and rewraps
			// as "HTTP SERVER - " plus the original message.
			ChannelFuture f = bootstrap.bind(localAddress).sync();
			f.channel().closeFuture();
			channel = f.channel();
			log.debug(getInfoServer(channel, getClass().getName()));
		} catch (Exception e) {
			log.error("=====================================================================");
			log.error(e.getMessage());
			log.error("=====================================================================");
			throw new GException("HTTP SERVER - " + e.getMessage());
		}
	}
}
