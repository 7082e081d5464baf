/*
 * Routes HTTP client requests for an extension to handler classes registered per command string.
 * addHTTPRequestHandler and removeHTTPRequestHandler maintain the command-to-class map.
 * handleHTTPClientRequest resolves a handler through getHTTPHandlerInstance, which creates it,
 * binds it to this extension and command, and reuses it when its class is annotated as
 * single-instance. The send methods write a text body on the user's session, and sendHttpError
 * also closes the connection once that write completes.
 */
package nett.server.st.game.extension;

import admin.nett.server.st.AD_CMD;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.ConcurrentHashMap;

import nett.server.st.game.Instantiation;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GRuntimeException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GExtensionHTTP extends GExtension {

	private static final Logger log = LoggerFactory
			.getLogger(GExtensionHTTP.class);

	/**
	 * Maps a command string to a handler class rather than an instance, so a new handler is built
	 * per request unless its class is marked single-instance.
	 */
	protected ConcurrentHashMap<String, Class<? extends BaseHTTPClientRequestHandler>> _httpRequestHandler = new ConcurrentHashMap<>();

	public GExtensionHTTP() {

	}

	/**
	 * Register client request handler
	 */
	public void addHTTPRequestHandler(String cmd,
			Class<? extends BaseHTTPClientRequestHandler> handlerClass) {
		_httpRequestHandler.put(cmd, handlerClass);
	}

	/**
	 * Unregister client request handler and drop its cached instance.
	 */
	public void removeHTTPRequestHandler(String cmd) {
		Class<? extends BaseHTTPClientRequestHandler> handlerClass = _httpRequestHandler
				.remove(cmd);
		removecachedHandlers(handlerClass);
	}

	/**
	 * Get client request handler by command
	 */
	protected synchronized Object getHTTPHandlerInstance(String key)
			throws InstantiationException, IllegalAccessException {
		Class handlerClass = _httpRequestHandler.get(key);
		if (handlerClass == null) {
			return null;
		}
			
		// The lock on this method keeps the cache check, creation and cache put together, so two
		// threads asking for one single-instance class cannot both create and cache a handler.
		Object handler = _cachedHandlers.get(handlerClass);

		if (handler != null) {
			return handler;
		}

		// newInstance needs an accessible no-argument constructor; its InstantiationException and
		// IllegalAccessException reach the caller.
		handler = handlerClass.newInstance();
		// The parent extension and command are set before caching, so if two commands map to the
		// same single-instance class, the cached handler keeps the command it was first created
		// for.
		if (handler instanceof BaseHTTPClientRequestHandler) {
			((BaseHTTPClientRequestHandler) handler).setParentExtension(this);
			((BaseHTTPClientRequestHandler) handler).setCmd(key);
		}

		// Without the annotation, or with any other mode, the instance is returned uncached and
		// the next call builds a fresh one.
		if (handlerClass.isAnnotationPresent(Instantiation.class)) {
			Instantiation instAnnotation = (Instantiation) handlerClass
					.getAnnotation(Instantiation.class);

			// SINGLE_INSTANCE: cache the instance in our hashmap
			if (instAnnotation.value() == Instantiation.InstantiationMode.SINGLE_INSTANCE) {
				_cachedHandlers.put(handlerClass, handler);
			}
		}

		return handler;
	}

	public abstract void init();

	/**
	 * Handles data sent from client to server.
	 */
	public void handleHTTPClientRequest(String cmd, User sender, Object message)
			throws GException {
		if (_httpRequestHandler != null) {
			try {
				BaseHTTPClientRequestHandler handler = (BaseHTTPClientRequestHandler) getHTTPHandlerInstance(cmd);
				// An unknown command falls back to whatever handler is registered under
				// AD_CMD.REQUEST_WRONG; the request fails only when that is absent too.
				if (handler == null) {
					
					handler = (BaseHTTPClientRequestHandler) getHTTPHandlerInstance(AD_CMD.REQUEST_WRONG
							.getCmd());
				}

				if (handler == null) {
					String msg = "HTTP Request handler not found: '" + cmd
							+ "'. Make sure the handler is registered in your extension using addHTTPRequestHandler()";
					log.info(msg);
					// GRuntimeException is not caught by the two catch blocks below, so it
					// propagates to the caller.
					throw new GRuntimeException(msg);
				}
				handler.handleClientRequest(sender, message);

			} catch (InstantiationException ex) {
				log.info("Error InstantiationException: " + ex.getMessage(), ex);
			} catch (IllegalAccessException ex) {
				log.info("Error IllegalAccessException: " + ex.getMessage(), ex);
			}
		}
	}

	public abstract void destroy();

	public ChannelFuture sendHtmlText(User user, String data){
		String type="text/html; charset=UTF-8";
		ChannelFuture future=null;
		// When writeHttp throws GException, the error is logged and null is returned instead of
		// propagating; sendPlainText below behaves the same way.
		try {
			future = user.getSession().writeHttp(data, type);
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
		return future;
	}
	
	public ChannelFuture sendPlainText(User user, String data){
		String type="text/plain; charset=UTF-8";
		ChannelFuture future=null;
		try {
			future = user.getSession().writeHttp(data, type);
			
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
		return future;
	}
	
	
	public void sendHttpError(User user, String data){
		// A null body is sent as the literal text null.
		if(data==null) data="null";
		ChannelFuture future = sendPlainText(user, data);
		// sendPlainText returns null when the channel is no longer active; there is nothing to close.
		if (future != null) future.addListener(new ChannelFutureListener(){
			@Override
			public void operationComplete(ChannelFuture future) {
				future.channel().close();
				
			}
		});
		
		// This line logs the error even when no write was made.
		log.error("HTTPZone:"+getParentZone().getName()+" HTTPID:"+user.getSession().getId()+" err:"+data);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public JSONObject showInfo() {
		// The handler map becomes a JSON object of command-to-class entries, nested under
		// HttpRequestHandler in the parent's info.
		JSONObject jHttpRequestHandler = new JSONObject(_httpRequestHandler);
		JSONObject jrs = super.showInfo();
		jrs.put("HttpRequestHandler", jHttpRequestHandler);
		return jrs;
	}

}
