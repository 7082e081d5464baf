/*
 * Declares the contract for a client connection: connecting by URL or by host, app and room,
 * sending named calls whose replies go to a Responder, taking incoming commands through invoke,
 * and a listener that receives status, I/O, security and asynchronous error callbacks.
 */
package nett.server.st.rtmp.client;

import java.util.Map;

import nett.server.st.rtmp.amf.Amf0Object;
import nett.server.st.rtmp.message.Command;

public interface INetConnection {

	interface IListener {
		void onAsyncError(INetConnection source, String message, Exception e);
	
		void onNetStatus(INetConnection source, Map<String, Object> info);
	
		void onIOError(INetConnection source, String message);
	
		void onSecurityError(INetConnection source, String message);
	}

	/**
	 * Empty bodies let a subclass override only the callbacks it needs; NetConnection starts with
	 * one as its listener.
	 */
	class ListenerAdapter implements IListener {
		public void onAsyncError(INetConnection source, String message, Exception e) {
			
		};
	
		public void onNetStatus(INetConnection source, Map<String, Object> info) {
			
		};
	
		public void onIOError(INetConnection source, String message) {
	
		}
	
		public void onSecurityError(INetConnection source, String message) {
	
		}
	
	}

	void client(Object objectClient);

	Object client();

	void call(final String cmd, final Responder responder, final Object... args);

	void call(final String cmd, final Responder responder, final Amf0Object object, final Object... args);

	void invoke(Command message);

	void connect(final String url, final Object... args);

	void connect2(String host, String appName, String roomName, final Object... rtmpParams);

	void close();

	void addEventListener(IListener eventListener);

	IListener getEventListener();

	void removeEventListener(IListener eventListener);

}
