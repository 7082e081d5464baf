/*
 * Starts and stops a game server process held in a static singleton. main loads the two
 * configuration singletons, creates the instance and registers a JVM shutdown hook, then builds
 * the event, API, ban, zone and account managers. It then starts whichever Netty listeners the
 * ConfigServer flags enable, loads the admin tool and calls serverReady. All managers and
 * listeners live in static fields, so the instance getters only hand out shared state, and several
 * of them return null until startup has reached the step that sets them. The hook runs shutDown,
 * which sends a shutdown notice, waits a configured delay, stops each started listener, then
 * releases the API, extensions and events.
 */
package nett.server.st;

import admin.nett.server.st.AdConfig;
import admin.nett.server.st.AdminTool;
import admin.nett.server.st.entity.AccountManager;

import java.io.IOException;

import nett.server.st.game.GAPI;
import nett.server.st.game.GResponseAPI;
import nett.server.st.game.IAPI;
import nett.server.st.game.IResponseApi;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GNullException;
import nett.server.st.manager.BanManager;
import nett.server.st.manager.ExtensionManager;
import nett.server.st.manager.GEventManager;
import nett.server.st.manager.SessionManager;
import nett.server.st.manager.ZoneManager;
import nett.server.st.netty.GWSFlashPolicyNetty4x;
import nett.server.st.netty.GWSHTTPNetty4x;
import nett.server.st.netty.GWSRTMPNetty4x;
import nett.server.st.netty.GWSSSLHTTPNetty4x;
import nett.server.st.netty.GWSSSLWebsocketNetty4x;
import nett.server.st.netty.GWSWebsocketNetty4x;
import nett.server.st.netty.core.IServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppNettServer {

	private static final Logger log = LoggerFactory.getLogger(AppNettServer.class);

	/**
	 * Set once by startInstance; getInstance returns null before that.
	 */
	private static AppNettServer _instance;

	private static IResponseApi responseApi = new GResponseAPI();

	private static ExtensionManager extensionManager = new ExtensionManager();

	private static SessionManager sessionManager = new SessionManager();

	private static GEventManager eventManager = new GEventManager();

	/**
	 * api and the three managers below stay null until loadExtensionAndZones assigns them.
	 */
	private static IAPI api;

	private static ZoneManager zoneManager;
	private static BanManager banManager;
	private static AccountManager accountManager;
	
	/**
	 * Each listener stays null unless its ConfigServer flag was true when initNettyServer ran;
	 * shutDown relies on that null to skip listeners that were never started.
	 */
	private static IServer serverRtmp;
	private static IServer serverHttp;
	private static IServer serverSSLHttp;
	private static IServer serverFlashPolicy;
	private static IServer serverWebsocket;
	private static IServer serverSSLWebsocket;
	
	private static AdminTool adminTool;
	
	private AppNettServer() {

	}

	public static AppNettServer getInstance() {
		return _instance;
	}

	/**
	 * Only the first call creates the instance and registers the hook, so shutDown is hooked at
	 * most once; a later call only logs a warning.
	 */
	private static void startInstance() {
		if (_instance == null) {
			_instance = new AppNettServer();
			Runtime.getRuntime().addShutdownHook(new Thread("addShutdownHook") {
				@Override
				public void run() {
					_instance.shutDown();
				}
			});
		} else {
			log.warn("Instance AppServer already exists.");
		}
	}

	/**
	 * Listeners start in a fixed order: RTMP, HTTP, SSL HTTP, Flash policy, websocket, SSL
	 * websocket. An exception from any start propagates to main, which calls System.exit. That
	 * exit runs the shutdown hook, which stops whichever listeners had already started.
	 */
	public void initNettyServer() throws Exception {
		log.debug(" runWebsocketServer: " + ConfigServer.runWebsocketServer + " runSSLWebsocketServer: " + ConfigServer.runSSLWebsocketServer
				+ " runHttpServer: " + ConfigServer.runHttpServer + " runSSLHttpServer: " + ConfigServer.runSSLHttpServer
				+ " runFlashPolicyServer: " + ConfigServer.runFlashPolicyServer + " runRtmpServer: " + ConfigServer.runRtmpServer);
		if (ConfigServer.runRtmpServer) {
			serverRtmp = new GWSRTMPNetty4x();
			serverRtmp.start();
		}

		if (ConfigServer.runHttpServer) {
			serverHttp = new GWSHTTPNetty4x();
			serverHttp.start();
		}

		if (ConfigServer.runSSLHttpServer) {
			serverSSLHttp = new GWSSSLHTTPNetty4x();
			serverSSLHttp.start();
		}

		if (ConfigServer.runFlashPolicyServer) {
			serverFlashPolicy = new GWSFlashPolicyNetty4x();
			serverFlashPolicy.start();
		}

		if (ConfigServer.runWebsocketServer) {
			serverWebsocket = new GWSWebsocketNetty4x();
			serverWebsocket.start();
		}

		if (ConfigServer.runSSLWebsocketServer) {
			serverSSLWebsocket = new GWSSSLWebsocketNetty4x();
			serverSSLWebsocket.start();
		}
	}

	public void shutDown() {
		try {

			// The notice goes out before the sleep, so sessions get ConfigServer.delay
			// milliseconds (for example 3000) before the listeners close.
			_instance.getResponseApi().notifyServerShutDown();
			log.info(String.format("Shutdown....after [%d]ms", ConfigServer.delay));
			Thread.sleep(ConfigServer.delay);
			if (serverRtmp != null) {
				serverRtmp.stop();
			}
			if (serverHttp != null) {
				serverHttp.stop();
			}
			if (serverSSLHttp != null) {
				serverSSLHttp.stop();
			}
			if (serverFlashPolicy != null) {
				serverFlashPolicy.stop();
			}
			if (serverWebsocket != null) {
				serverWebsocket.stop();
			}
			if (serverSSLWebsocket != null) {
				serverSSLWebsocket.stop();
			}

		} catch (InterruptedException e) {
			log.info("Shutdown error..." + e.getMessage(), e);
		} finally {
			try {
				// A GNullException here is logged rather than rethrown, so the extension and event
				// managers are still destroyed.
				_instance.getApi().shutDownServer();
			} catch (GNullException e) {
				log.info(e.getMessage(), e);
			}
			_instance.getExtensionManager().destroy();
			_instance.getEventManager().destroy();
			log.debug("Sessions:" + _instance.getSessionManager().getAll().size());
			log.debug("Zones:" + _instance.getZoneManager().getZoneList().size());
			log.info("Shutdown Finish...");
			// Runs inside the shutdown hook: the JVM exits once it returns.
		}

	}

	/**
	 * Any GException or IOException from these steps ends the process with System.exit(0), which
	 * also runs the shutdown hook registered earlier by startInstance.
	 */
	private void loadExtensionAndZones() {
		try {
			eventManager.init();
			api = new GAPI();
			
			banManager = new BanManager();
			banManager.initData();

			zoneManager = new ZoneManager();
			zoneManager.init();
			
			accountManager = new AccountManager();
			accountManager.initData();
		} catch (GException | IOException e) {
			log.error(e.getMessage(), e);
			System.exit(0);
		}
	}
	
	private void loadAdminExtension() {
		adminTool = new AdminTool();
		adminTool.init();
	}
	
	/**
	 * Runs the whole startup through main with null arguments, which main never reads, and returns
	 * the singleton to the caller.
	 */
	public static AppNettServer runGEServer() {
		
		main(null);
		return _instance;
	}
	
	/**
	 * The configs load first because initNettyServer reads the ConfigServer flags. startInstance
	 * must precede loadExtensionAndZones, which is called on _instance. The admin tool loads only
	 * after the listeners have started.
	 */
	public static void main(String[] args) {
		ConfigServer.getInstance();
		AdConfig.getInstance();
		startInstance();
		_instance.loadExtensionAndZones();
		try {
			_instance.initNettyServer();
			log.info("######################## ### GAME ### ENGINE ### ######################## \r\n" + System.getProperty("user.dir") + "\r\n");
		} catch (Exception e) {
			log.error("######################## START SERVER ERROR ! ######################## " + e.getMessage());
			System.exit(0);
		}
		/** init admin extension **/
		_instance.loadAdminExtension();

		// Reaching this line means loadExtensionAndZones succeeded, since its failure exits the
		// process, so api is set here.
		api.serverReady();
	
	}

	public ZoneManager getZoneManager() {
		return zoneManager;
	}

	public BanManager getBanManager() {
		return banManager;
	}

	public AccountManager getAccountManager() {
		return accountManager;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public GEventManager getEventManager() {
		return eventManager;
	}

	public ExtensionManager getExtensionManager() {
		return extensionManager;
	}

	public IResponseApi getResponseApi() {
		return responseApi;
	}

	public IAPI getApi() {
		return api;
	}

	public IServer getServerHttp() {
		return serverHttp;
	}

	public IServer getSSLServerHttp() {
		return serverSSLHttp;
	}

	public IServer getServerWebsocket() {
		return serverWebsocket;
	}

	public IServer getSSLServerWebsocket() {
		return serverSSLWebsocket;
	}
	
	public IServer getServerFlashPolicy() {
		return serverFlashPolicy;
	}

}
