/*
 * Common base for WebSocket handlers that turn text frames into requests for one of two
 * controllers. A subclass creates the ClientSession, normally in userEventTriggered, and stores it
 * in the shared session field. channelRead0 attaches that session as sender of each parsed frame,
 * and dispatchRequestToController routes it by target controller id. When the channel goes
 * inactive the session is handed to the server API to disconnect and then removed from the session
 * manager by channel id.
 */
package nett.server.st.netty.handler.websocket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.text.ParseException;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.data.ClientSession;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.game.exception.RequestQueueFullException;
import nett.server.st.game.message.IRequest;
import nett.server.st.game.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebSocketBaseServerHandler extends
		SimpleChannelInboundHandler<TextWebSocketFrame> {
	private static final Logger log = LoggerFactory.getLogger(WebSocketBaseServerHandler.class);
	private SystemController systemController;
	private ExtensionController extensionController;
	/**
	 * Stays null until a subclass assigns it, so a frame read earlier is sent with a null sender.
	 */
	protected ClientSession session;
	public WebSocketBaseServerHandler(SystemController sysController, ExtensionController extController) {
		this.systemController = sysController;
		this.extensionController = extController;
	}
	public abstract void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception;
	
	
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		log.debug("Session channelActive: ==> " + ctx.channel().id().asLongText());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		clientDisConnect(ctx.channel());
		log.debug("Session Removed: " + ctx.channel().id().asLongText());
	}
	protected ClientSession clientConnect(Channel ch) {
		// Host name and IP start as the placeholder "N/A"; only the channel is filled in before
		// the session joins the global session manager.
		ClientSession session = new ClientSession();
		session.setHostName("N/A");
		session.setIpAddress("N/A");
		session.setChannel(ch);
		AppNettServer.getInstance().getSessionManager().add(session);
		return session;
	}
	protected void clientDisConnect(Channel ch) {
		// Disconnect uses the session field, not the channel argument; a GRuntimeException from
		// the API is only logged, and the finally block still removes the entry keyed by the
		// channel's long id.
		String conectId = ch.id().asLongText();
		try {
			AppNettServer.getInstance().getApi().disconnect(session);
		} catch (GRuntimeException e) {
			log.error("Disconnect Id: " + conectId + " GRuntimeException ==> " + e.getMessage());
		} finally {
			AppNettServer.getInstance().getSessionManager().remove(conectId);
		}
	}
	
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
		ctx.flush();
	}
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg)
			throws Exception {
		String connectionId = ctx.channel().id().asLongText();
		try {
			// A ParseException here means the frame text could not be parsed; the error text is
			// sent back and the channel is closed once that write completes.
			IRequest request = new Request(msg.text());
			request.setSender(session);
			dispatchRequestToController(request);
		} catch (ParseException e) {
			String ems = "Server is close connection! connectionId:"+connectionId+" |||| Error: " + e.getMessage();
			ChannelFuture f = ctx.writeAndFlush(new TextWebSocketFrame(ems));
			f.addListener(new ChannelFutureListener(){
				@Override
				public void operationComplete(ChannelFuture future) {
					future.channel().close();
				}
				
			});
			log.error(ems + " ||| request: " + msg.text(), e);
		}
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		// Logs only; unlike the policy handler, this does not close the channel.
		log.warn("exceptionCaught ==> id: "+ctx.channel().id().asLongText()+" | ctx: "+ctx.toString()+" | " +
				"channel: "+ctx.channel().toString()+"\r\n getMessage: "+cause.getMessage()+" | " +
				"getLocalizedMessage: "+cause.getLocalizedMessage()+" | " +
				"getStackTrace: "+cause.getStackTrace()+" | " +
				"cause.toString: "+cause.toString(), cause);
	}
	
	protected void dispatchRequestToController(IRequest request) {
		try {
			// The extension controller id goes to the extension queue, the system controller id to
			// the system queue, and any other id is logged and dropped. A full queue drops the
			// request with an error log, and the outer catch keeps any other exception from
			// reaching the pipeline.
			int targetController = request.getTargetController();
			try {
				if (targetController == ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID)
				{
					extensionController.enqueueRequest(request);
				}
				else if (targetController == ConfigServer.CORE_SYSTEM_CONTROLLER_ID)
				{
					systemController.enqueueRequest(request);
				}
				else {
					log.info("Invalid Request: missing controllerId: "+targetController + "  request: "
							+ request);
				}
			} catch (RequestQueueFullException e) {
				log.error("controllerId: "+targetController + "  request: "+ request + " ERROR: "+e.getMessage());
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}

}
