/*
 * Starts a TLS-secured HTTP server on Netty 4. The constructor builds a system controller and an
 * HTTP extension controller, and start later runs the accepting and worker event loop groups on
 * those controllers' thread pools. start loads a JKS key store from a path under the working
 * directory and combines it with the JVM's default trust material into a TLS SSLContext.
 * SSLHttpServerInitializer receives both controllers and that context for each accepted
 * connection. The groups, bootstrap, address and bound channel go into fields inherited from
 * AbstractServerNetty4x, and any failure is logged and rethrown as GException.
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
import nett.server.st.controller.ExtensionControllerHttp;
import nett.server.st.controller.SystemController;
import nett.server.st.game.exception.GException;
import nett.server.st.netty.core.AbstractServerNetty4x;
import nett.server.st.netty.core.SSLHttpServerInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GWSSSLHTTPNetty4x extends AbstractServerNetty4x {
	private static final Logger log = LoggerFactory.getLogger(GWSSSLHTTPNetty4x.class);

	public GWSSSLHTTPNetty4x() {
		super();
		// Runs in the constructor, so both controllers exist before start reads their thread
		// pools; protocolName only feeds the controller names.
		initControllers("SSLHTTP4x");
	}

	/**
	 * Each controller gets its id from a ConfigServer constant and a name built from the prefix
	 * plus protocolName, for example "SSLSys-SSLHTTP4x". It then gets the HTTP-specific pool size,
	 * queue size and event-loop setting, and init is called only after all of these are set.
	 */
	protected void initControllers(String protocolName) {
		sysController = new SystemController();
		sysController.setId(ConfigServer.CORE_SYSTEM_CONTROLLER_ID);
		sysController.setName("SSL" + "Sys-" + protocolName);
		// Sets up the threadpool size
		sysController.setThreadPoolSize(ConfigServer.sysHttpControllerPoolSize);
		sysController.setMaxQueueSize(ConfigServer.sysHttpControllerQueueSize);
		sysController.setThreadEvenLoop(ConfigServer.sysHTTPControllerEvenLoop);
		sysController.init();

		extController = new ExtensionControllerHttp();
		extController.setId(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID);
		extController.setName("SSL" + "Ext-" + protocolName);
		extController.setThreadPoolSize(ConfigServer.extHttpControllerPoolSize);
		extController.setMaxQueueSize(ConfigServer.extHttpControllerQueueSize);
		extController.setThreadEvenLoop(ConfigServer.extHTTPControllerEvenloop);
		extController.init();
	}

	@Override
	public void start() throws GException {
		// The accepting group gets ConfigServer.bossPoolhttp loops on the system controller's
		// pool, and the worker group gets ConfigServer.workerPoolhttp loops on the extension
		// controller's pool, so connection I/O threads come from those controllers.
		masterGroup = new NioEventLoopGroup(ConfigServer.bossPoolhttp, sysController.getThreadPool());
		slaveGroup = new NioEventLoopGroup(ConfigServer.workerPoolhttp, extController.getThreadPool());

		KeyManagerFactory kmf = null;
		SSLContext sslContext = null;
		try {
			TrustManagerFactory tmFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore tmpKS = null;
			// A null key store makes the factory fall back to the JVM's default trust material.
			tmFactory.init(tmpKS);

			KeyStore ks = KeyStore.getInstance("JKS");
			// Surrounding whitespace in the configured password is dropped, and the same value
			// unlocks both the store and its key entries.
			String pass = ConfigServer.sslCertificatePass.trim();
			String path = System.getProperty("user.dir");
			// Plain concatenation with no separator added: a working directory of /opt/app and a
			// configured path of /conf/server.jks give /opt/app/conf/server.jks, so the configured
			// path must start with a separator.
			String configUrl = path + ConfigServer.propSSLCertificatePath;

			ks.load(new FileInputStream(configUrl), pass.toCharArray());

			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(ks, pass.toCharArray());
			KeyManager[] km = kmf.getKeyManagers();
			TrustManager[] tm = tmFactory.getTrustManagers();

			sslContext = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the JVM choose its default source.
			sslContext.init(km, tm, null);
		} catch (Exception er) {
			log.error("==========================SSL HTTP============================");
			log.error(er.getMessage());
			log.error("=========================END SSL HTTP=========================");
			throw new GException("SSL HTTP SERVER - " + er.getMessage());
		}
		bootstrap = new ServerBootstrap();
		bootstrap.group(masterGroup, slaveGroup).channel(NioServerSocketChannel.class)
				.childHandler(new SSLHttpServerInitializer(sysController, extController, sslContext));

		// option settings apply to the listening socket, childOption settings to each accepted
		// connection.
		bootstrap.option(ChannelOption.SO_REUSEADDR, true);
		// Accepted HTTP connections send no TCP keep-alive probes and keep Nagle's algorithm on,
		// so small writes may be coalesced.
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, false);
		bootstrap.childOption(ChannelOption.SO_REUSEADDR, true);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, false);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		bootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, ConfigServer.clientConnectTimeout);
		// Receive buffers are 2 MiB on the listening socket and 8 MiB per accepted connection;
		// both kinds of channel use Netty's pooled allocator.
		bootstrap.option(ChannelOption.SO_RCVBUF, 2 * 1024 * 1024);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, 8 * 1024 * 1024);
		bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		bootstrap.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

		try {
			localAddress = new InetSocketAddress(ConfigServer.ipSSLHttp, ConfigServer.portSSLHttp);
			// sync blocks until the bind finishes and rethrows a bind failure, such as a port
			// already in use, which the catch turns into GException.
			ChannelFuture f = bootstrap.bind(localAddress).sync();
			f.channel().closeFuture();
			// The bound listening channel is stored in the inherited field and described in the
			// debug log.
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
