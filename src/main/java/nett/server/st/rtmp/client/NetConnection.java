/*
 * Runs an RTMP client over a Netty channel: connect or connect2 builds ClientOptions, and _connect
 * opens a channel whose pipeline comes from RtmpClientInitializer, which is handed this object.
 * Each outgoing call gets a transaction id, and its responder is kept in a map until a _result or
 * _error with that id reaches invoke. invoke also runs server-initiated calls by reflection on the
 * client object. When the channel closes, the listener gets a NetConnection.Connect.Closed status
 * and the event loop group is shut down; if the reconnect flag is set, a fresh connection is made
 * after a delay.
 */
package nett.server.st.rtmp.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import nett.server.st.rtmp.amf.Amf0Object;
import nett.server.st.rtmp.message.AbstractMessage;
import nett.server.st.rtmp.message.Command;
import nett.server.st.rtmp.message.CommandAmf0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetConnection implements INetConnection {
	
	private static final Logger log = LoggerFactory.getLogger(NetConnection.class);
	
	/**
	 * Next transaction id; transactionId() hands out 1 to 1000 and then starts again at 1.
	 */
	private int _transactionId = 1;
	/**
	 * Pending calls keyed by transaction id, each holding the command name and its Responder; a
	 * _result or _error for that id removes the entry, and a reused id makes put replace any entry
	 * still pending there.
	 */
	private Map<Integer, AbstractMessage.Pair> _transactionToCommandMap = new HashMap<Integer, AbstractMessage.Pair>();

	private ClientOptions _options;
	/**
	 * Target of server-initiated calls; the default plain Object has only Object's methods, which
	 * getFunctionPRC refuses, so such calls fail until client(...) sets a real object.
	 */
	private Object _objectClient = new Object();
	private IListener _eventListener = new ListenerAdapter();

	private EventLoopGroup _workerGroup;
	private Bootstrap _bootstrap;
	private Channel _connection;
	
	/**
	 * Milliseconds slept in reconnect before connecting again.
	 */
	private int _delayReconnect = 1000;
	private boolean _reConnect = false;
	
	/**
	 * Lets the anonymous close listener pass this connection, because this inside it means the
	 * listener.
	 */
	private NetConnection _THIS=this;
	
	/**
	 * Each call makes a new event loop group and bootstrap, replacing the fields from any earlier
	 * connect; the close listener releases the old group before reconnect comes back here.
	 */
	private void _connect(final ClientOptions options) {

		_workerGroup = new NioEventLoopGroup();

		_bootstrap = new Bootstrap(); 
		_bootstrap.group(_workerGroup);
		_bootstrap.channel(NioSocketChannel.class);
		_bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		_bootstrap.handler(new RtmpClientInitializer(options, this));

		try {
			
			log.debug("RTMP Client connecting... >>> ClientOptions: {}", options.toString());
			
			// channel() is available before the connect completes, so _connection is set at once
			// and connected() reports whether it is open.
			_connection = _bootstrap.connect(options.getHost(), options.getPort()).channel();
			
			ChannelFuture f = _connection.closeFuture();
			
			// Runs once when this channel closes, whether through close(), a server close command
			// or the network; it reports the closure, shuts the group down and, with the reconnect
			// flag on, starts over with the same options.
			f.addListener(new ChannelFutureListener() {
				
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					
					Map<String,Object> info = new HashMap<String,Object>();
					info.put("level","status");
					info.put("code","NetConnection.Connect.Closed");
					info.put("description","Connection Closed (Alex (^-^))");
					
					getEventListener().onNetStatus(_THIS, info); 

					release();
					
					if ( isReConnect()  ) {
						reconnect(options);
					}
					
				}
				
			});
			
		} catch (Exception e) {
			
			// Exceptions thrown while setting up or starting the connect become an I/O error and
			// the new group is shut down; no reconnect follows from here.
			log.error("=====================================================================");
			log.error(e.getMessage());
			log.error("=====================================================================");
			
			getEventListener().onIOError(this, e.getMessage());
			release();
			
		}
		
	}
	
	/**
	 * Needs a prior connect, since both _workerGroup and _options are set there.
	 */
	public void release() {
		_workerGroup.shutdownGracefully();
		log.debug("RTMP Client shutdownGracefully ... >>> ClientOptions: {}", _options.toString());
	}
	
	@Override
	public void connect2(String host, String appName, String roomName, final Object... rtmpParams) {
		// Example: host h, app live and room r1 give the app name live/r1; a null or empty room
		// leaves the app name as given.
		if ( roomName != null && !roomName.equals("") ) 
			appName = appName + "/" + roomName;
		
		_options = new ClientOptions(host, appName, "", "");
		// rtmpParams is null only when a caller passes null explicitly; with no extra arguments it
		// is an empty array.
		if ( rtmpParams != null ) 
			_options.setArgs(rtmpParams);
		_connect(_options);
	}

	@Override
	public void connect(final String url, final Object... rtmpParams) {
		_options = new ClientOptions(url, "");
		if ( rtmpParams != null ) 
			_options.setArgs(rtmpParams);
		_connect(_options);
	}

	/**
	 * Example: after returning 1000 the counter holds 1001, so the next call resets it and returns
	 * 1.
	 */
	private int transactionId() {
		if (_transactionId > 1000)
			_transactionId = 1;
		return _transactionId++;
	}

	@Override
	public void client(Object _objectClient) {
		this._objectClient = _objectClient;
	}

	@Override
	public Object client() {
		return _objectClient;
	}

	public boolean connected() {
		if (_connection == null)
			return false;
		return _connection.isOpen();
	}

	/**
	 * Sends no command object; the other overload receives null for it.
	 */
	@Override
	public void call(final String cmd, final Responder responder, final Object... args) {
		call(cmd, responder, null, args);
	}

	@Override
	public void call(final String cmd, final Responder responder, final Amf0Object object, final Object... args) {
		// The responder is registered before the connection check, so when not connected the entry
		// stays in the map while the listener gets an I/O error instead of a send.
		int id = transactionId();
		_transactionToCommandMap.put(id, AbstractMessage.pair(cmd, responder));

		CommandAmf0 amf0 = new CommandAmf0(id, cmd, object, args);
		
		if ( connected() ) {
			_connection.writeAndFlush(amf0);
		} else {
			getEventListener().onIOError(this, String.format("Client Not connted, so call PRC Fail, Id:%s, cmd:%s, responder:%s, object:%s, params:%s", 
				getConnectionId(), cmd, responder, object, args ));
		}

	}

	/**
	 * Returns null when no call with this id is pending, which invoke reports as
	 * ResponderNotFound.
	 */
	private Responder getAndRemoveResponder(int transactionId) {
		Responder resp = null;
		final AbstractMessage.Pair pair = removeResponder(transactionId);
		if (pair != null)
			resp = (Responder) pair.value;
		return resp;
	}

	private AbstractMessage.Pair removeResponder(int transactionId) {
		return _transactionToCommandMap.remove(transactionId);
	}

	/**
	 * 處理Server回應Client端的Command (_result, _error, onStatus, close, 和 FunctionPRC)
	 * 
	 * @param message
	 */
	@Override
	public void invoke(Command message) {
		
		final String name = message.getName();
		final Object[] args = message.getArg();
		final int transactionId = message.getTransactionId();

		// Only a reply (_result or _error) takes its call's responder out; onStatus, close and RPC
		// calls leave a pending call's responder in place.
		final Responder responder = name.equals("_result") || name.equals("_error") ? getAndRemoveResponder(transactionId) : null;
		
		Method prc;
				
		if (name.equals("_result")) {
			
			if (responder != null) {
				responder.onResult(args);
			}
			else {
				getEventListener().onAsyncError(this, "ResponderNotFound", 
						new Exception(String.format("Method %s NOT Found! >>> %s", name, message.toString())));
			}
			
		} else if ( name.equals("_error") ) {
			if ( responder != null ) {
				// An error reply hands its first argument to onStatus as a map, so args needs at
				// least one element here.
				responder.onStatus((Map<String, Object>)args[0]);
			} else {
				getEventListener().onAsyncError(this, "ResponderNotFound", 
						new Exception(String.format("Method %s NOT Found! >>> %s", name, message.toString())));
			}
		} else if (name.equals("onStatus")) {
			
			// Status messages are only logged, at error level, and reach no listener.
			log.error("onStatus  >>> {}", message);
			
		} else if (name.equals("close")) {

			log.info("server called close, closing channel, {}", message);
			// Closing fires the close listener, which reconnects if the flag is set.
			close();

		} else {
			
			/**
			 * 取得參數的型態, 用來找 Client 上對應的方法
			 */
			Class<?>[] parameterTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
            	// A null argument matches an Object parameter.
            	parameterTypes[i] = args[i] == null ? Object.class : args[i].getClass();
            }
            
            // getMethod matches these runtime classes exactly against public methods, so for args
            // "x" and 1.0 only a public m(String, Double) matches, not m(String, double) or
            // m(Object, Object).
            prc = getFunctionPRC( name, parameterTypes);
			// A missing method yields two async errors: one from getFunctionPRC and
			// invoke_Method_null here.
			if (prc != null) {
				
				/**
				 * 呼叫 Client 的方法
				 */
				try {

					// Exceptions thrown by the client method arrive wrapped as
					// InvocationTargetException.
					prc.invoke(_objectClient, args);

				} catch (IllegalAccessException e) {
					getEventListener().onAsyncError(this, "invoke_IllegalAccessException", e);
				} catch (IllegalArgumentException e) {
					getEventListener().onAsyncError(this, "invoke_IllegalArgumentException", e);
				} catch (InvocationTargetException e) {    
					getEventListener().onAsyncError(this, "invoke_InvocationTargetException", e);
				} 

			} else {
				getEventListener().onAsyncError(this, "invoke_Method_null", 
						new Exception(String.format("Method %s NOT Found! >>> %s", name, message.toString())));
			}

		}

	}

	/**
	 * 找出 Client 上對應 Server 端 RPC Call 的方法
	 * 
	 * @param name
	 * @param parameTypes
	 */
	private Method getFunctionPRC(String name, Class<?>... parameTypes) {

		Method prc = null;
		try {
			prc = _objectClient.getClass().getMethod(name, parameTypes);
			// Methods inherited from Object, such as toString or hashCode, are refused by taking
			// the not-found path.
			if (prc.getDeclaringClass() == Object.class) {
				throw new NoSuchMethodException(name);
			}
		} catch (NoSuchMethodException e) {
			getEventListener().onAsyncError(this, "getFunctionPRC_NoSuchMethodException", e);
		} catch (SecurityException e) {
			getEventListener().onAsyncError(this, "getFunctionPRC_SecurityException", e);
		}

		return prc;
	}

	@Override
	public void close() {
		
		// Does nothing before connect or after close; otherwise closing fires the close listener
		// set in _connect.
		if (connected()) {
			_connection.close();
		}
	}

	@Override
	public void addEventListener(IListener eventListener) {
		// Replaces the current listener; only one is held at a time.
		this._eventListener = eventListener;
	}

	@Override
	public IListener getEventListener() {
		return _eventListener;
	}

	@Override
	public void removeEventListener(IListener eventListener) {
		// Whatever argument is passed, the do-nothing listener takes its place, so later callbacks
		// through getEventListener() still have a listener.
		this._eventListener = new ListenerAdapter();
	}

	/**
	 * Null before the first connect attempt, which makes the channel.
	 */
	public String getConnectionId() {
		if (_connection == null)
			return null;
		// The channel's short id, a dash, then the app name, which includes any room joined by
		// connect2.
		return _connection.id().asShortText() + "-" + _options.getAppName();
	}

	public ClientOptions getOptions() {
		return _options;
	}

	public boolean isReConnect() {
		return _reConnect;
	}

	public void setReConnect(boolean reConnect) {
		this._reConnect = reConnect;
	}

	public void delayReconnect(int _delayReconnect) {
		this._delayReconnect = _delayReconnect;
	}
	
	/**
	 * Runs on the thread that completes the close listener and blocks it for the delay; the new
	 * channel gets its own close listener, so while the flag stays set each close leads to another
	 * attempt.
	 */
	public void reconnect(ClientOptions options) { 
		try {
			Thread.sleep(_delayReconnect);
			_connect(options);
			log.debug("reconnect Sucess ===>>> id:{}, delay:{}, info:{}",getConnectionId(),_delayReconnect,options);
		} catch (InterruptedException e) {
			// An interrupt during the sleep skips the connect and is reported as an I/O error.
			log.error("reconnect Fail ===>>> id:{}, error:{}",getConnectionId(),e.getMessage());
			getEventListener().onIOError(this, e.getMessage());
		}
	}

}
