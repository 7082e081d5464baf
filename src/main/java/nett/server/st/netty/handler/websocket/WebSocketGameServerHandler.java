/*
 * Game-socket variant of the base handler that opens a session only when the WebSocket handshake
 * finishes. On HandshakeComplete it creates and registers a ClientSession and stores it for the
 * frames that follow; any other user event is just logged.
 */
package nett.server.st.netty.handler.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketGameServerHandler extends WebSocketBaseServerHandler {
	private static final Logger log = LoggerFactory.getLogger(WebSocketGameServerHandler.class);
	
	public WebSocketGameServerHandler(SystemController sysController, ExtensionController extController) {
		super(sysController, extController);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
			WebSocketServerProtocolHandler.HandshakeComplete hsc = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
			session = clientConnect(ctx.channel());

			log.debug("HANDSHAKE_COMPLETE URL: " + hsc.requestUri() + " Session Added: " + session.getId() + " IP: "
					+ session.getIpAddress());
		} else {
			log.info(evt + " --- " + evt.toString());
		}
	}

}
