/*
 * Starts a TLS-secured WebSocket server on Netty 4. The constructor builds a system controller and
 * a plain extension controller, and start later runs the accepting and worker event loop groups on
 * those controllers' thread pools. start builds a TLS SSLContext from a JKS key store under the
 * working directory and the JVM's default trust material. SSLWebSocketServerInitializer receives
 * both controllers and that context for each accepted connection. The server binds to the
 * configured SSL WebSocket address, stores its state in fields inherited from
 * AbstractServerNetty4x, and rethrows any failure as GException.
 */
package nett.server.st.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.game.exception.GException;
import nett.server.st.netty.core.AbstractServerNetty4x;
import nett.server.st.netty.core.SSLWebSocketServerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWSSSLWebsocketNetty4x extends AbstractServerNetty4x {
	private static final Logger log = LoggerFactory.getLogger(GWSSSLWebsocketNetty4x.class);

	public GWSSSLWebsocketNetty4x() {
		super();
		// Must run before start, which takes the thread pools from these controllers; the protocol
		// name only ends up in controller names.
		initControllers("SSLWSOCKET4x");
	}

	/**
	 * Uses the general, non-HTTP ConfigServer pool, queue and event-loop settings and a plain
	 * ExtensionController, giving names such as "SSLExt-SSLWSOCKET4x"; init is called last on each
	 * controller.
	 */
	protected void initControllers(String protocolName) {
		sysController = new SystemController();
		sysController.setId(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		sysController.setName("SSL" + "Sys-" + protocolName);
		// Sets up the threadpool size
		sysController.setThreadPoolSize(ConfigServer.sysControllerPoolSize);
		sysController.setThreadEvenLoop(ConfigServer.sysControllerEvenLoop);
		sysController.setMaxQueueSize(ConfigServer.sysControllerQueueSize);
		sysController.init();

		extController = new ExtensionController();
		extController.setId(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		extController.setName("SSL" + "Ext-" + protocolName);
		extController.setThreadPoolSize(ConfigServer.extControllerPoolSize);
		extController.setThreadEvenLoop(ConfigServer.extControllerEvenloop);
		extController.setMaxQueueSize(ConfigServer.extControllerQueueSize);
		extController.init();
	}

	@Override
	public void start() throws GException {
		// Loop counts come from the WebSocket settings, while the threads come from the
		// controllers' pools, as in the accepting/worker split of the HTTP variant.
		masterGroup = new NioEventLoopGroup(ConfigServer.bossPoolWebsocket, sysController.getThreadPool());
		slaveGroup = new NioEventLoopGroup(ConfigServer.workerPoolWebsocket, extController.getThreadPool());

		KeyManagerFactory kmf = null;
		SSLContext sslContext = null;
		try {
			TrustManagerFactory tmFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore tmpKS = null;
			// With a null key store the factory uses the JVM's default trusted certificates.
			tmFactory.init(tmpKS);

			KeyStore ks = KeyStore.getInstance("JKS");

			String path = System.getProperty("user.dir");
			// The working directory and configured path are joined with no separator, so the
			// configured path needs a leading one, as in /opt/app plus /conf/ws.jks.
			String configUrl = path + ConfigServer.propSSLCertificatePath;
			// The trimmed password serves as both the store password and the key password for the
			// key manager.
			String pass = ConfigServer.sslCertificatePass.trim();

			ks.load(new FileInputStream(configUrl), pass.toCharArray());

			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(ks, pass.toCharArray());
			KeyManager[] km = kmf.getKeyManagers();
			TrustManager[] tm = tmFactory.getTrustManagers();

			sslContext = SSLContext.getInstance("TLS");
			// Passing null for SecureRandom selects the JVM default.
			sslContext.init(km, tm, null);

		} catch (Exception er) {
			log.error("=====================SSL WEBSOCKET SERVER==========================");
			log.error(er.getMessage());
			log.error("====================END SSL WEBSOCKET SERVER=======================");
			throw new GException("SSL WEBSOCKET SERVER - " + er.getMessage());
		}
		bootstrap = new ServerBootstrap();
		bootstrap.group(masterGroup, slaveGroup).channel(NioServerSocketChannel.class)
				.childHandler(new SSLWebSocketServerInitializer(sysController, extController, sslContext));

		bootstrap.option(ChannelOption.SO_REUSEADDR, true);
		// Unlike the HTTP server, accepted connections keep TCP keep-alive on and disable Nagle's
		// algorithm, so small frames are sent without delay.
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		bootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		// Both the listening socket and each accepted connection ask for 1 MiB receive buffers.
		bootstrap.option(ChannelOption.SO_RCVBUF, 1 * 1024 * 1024);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, 1 * 1024 * 1024);
		// Java gives SO_LINGER in seconds, so closing an accepted socket may wait up to 100
		// seconds for unsent data.
		bootstrap.childOption(ChannelOption.SO_LINGER, 100);
		// The pooled allocator is set here for the listening channel.
		bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		try {
			localAddress = new InetSocketAddress(ConfigServer.ipSSLWebsocket, ConfigServer.portSSLWebsocket);
			// sync waits for the bind and rethrows its failure, which the catch reports as a
			// WebSocket server error.
			ChannelFuture f = bootstrap.bind(localAddress).sync();
			f.channel().closeFuture();
			// The bound listening channel is stored in the inherited field and logged at debug
			// level.
			channel = f.channel();
			log.debug(getInfoServer(channel, getClass().getName()));
		} catch (Exception e) {
			log.error("=====================================================================");
			log.error(e.getMessage());
			log.error("=====================================================================");
			throw new GException("WEBSOCKET SERVER - " + e.getMessage());
		}
	}
}
