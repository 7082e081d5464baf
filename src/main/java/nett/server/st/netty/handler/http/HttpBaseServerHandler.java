/*
 * Base Netty inbound handler for HTTP channels that logs connection lifecycle events, builds an
 * HttpSession from a request head and turns a finished request into an IRequest queued on a
 * controller. Subclasses implement channelRead0 and fill the protected session, zone and buf
 * fields while reading, then call sendHTTPRequest. That method wraps the JSON payload and routes
 * it by target controller id to the extension or system controller. Queue-full and other dispatch
 * errors are logged rather than thrown, so a rejected request is dropped and the channel stays
 * open.
 */
package nett.server.st.netty.handler.http;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.InetSocketAddress;
import java.text.ParseException;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.data.HttpSession;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.exception.RequestQueueFullException;
import nett.server.st.game.message.IRequest;
import nett.server.st.game.message.Request;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpBaseServerHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger log =  LoggerFactory.getLogger(HttpBaseServerHandler.class);
    private SystemController systemController;
    private ExtensionController extensionController;
    /**
     * Null until a subclass handles the first request head, which is why the lifecycle logs below
     * fall back to "NULL" placeholders.
     */
    protected HttpSession session;
    
    protected Zone zone;
    /**
     * Accumulates request body text across content parts; subclasses clear it when a new request
     * head arrives and put it into the JSON payload once the body is complete.
     */
    protected final StringBuilder buf = new StringBuilder();
    
    public HttpBaseServerHandler(SystemController sysController, ExtensionController extController){
        this.systemController = sysController;
        this.extensionController = extController;
    }
    
    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        log.debug("Session channelActive id: " + ctx.channel().id().asShortText());
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Channel ch = ctx.channel();
        InetSocketAddress socketAddress = (InetSocketAddress) ch.remoteAddress();
        // getHostName may perform a reverse DNS lookup, while the next line reads the literal IP
        // address.
        String hostName = socketAddress.getHostName();
        String hostAdress = socketAddress.getAddress().getHostAddress();
        String httpZone = "NULL";
        String httpData = "NULL";
        if (session != null){
            httpZone = session.getZone();
            httpData = session.getRequest().uri();
        }
        log.debug("Session channelInactive httpZone: " +httpZone + 
                " httpData: " +httpData + 
                " id: " + ctx.channel().id().asShortText()+
                " hostName: " +hostName+" hostAdress:"+hostAdress);
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        String httpZone = "NULL";
        String httpData = "NULL";
        if (session != null){
            httpZone = session.getZone();
            httpData = session.getName();
        }
        log.error("exceptionCaught httpZone: " +httpZone + 
                " httpData: " +httpData + 
                " id: " + ctx.channel().id().asShortText()+
                " - " + cause.getMessage(), cause);
        // Closing the channel after logging ends the connection on any pipeline error, which in
        // turn fires channelInactive.
        ctx.close();
    }
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushing once per read batch sends any writes still buffered from channelRead0 instead
        // of flushing after each one.
        ctx.flush();
    }
    
    protected HttpSession clientConnect(Channel ch, HttpRequest request) {
        HttpSession session = new HttpSession();
        session.setHostName("N/A");
        session.setIpAddress("N/A");
        session.setChannel(ch);
        session.setRequest(request);
        // The token is the current epoch milliseconds in hex, e.g. 4096 ms gives "1000"; host name
        // and IP stay as "N/A" placeholders.
        session.setHashId(Long.toHexString(System.currentTimeMillis()));
        return session;
    }
    
    protected abstract void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception;

    protected void sendHTTPRequest(HttpSession httpss, JSONObject data) {
        try {
            // The extension controller id is passed as the first constructor argument and 0 as the
            // second; dispatchRequestToController then routes on getTargetController(), and a
            // ParseException from the constructor is only logged.
            IRequest request = new Request(ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID, 0, data);
            request.setSender(httpss);
            dispatchRequestToController(request);
        } catch (ParseException e) {
             log.error("ParseException error -> " + e.getMessage());
        }
    }

    private void dispatchRequestToController(IRequest request) {
        try {
            int targetController = request.getTargetController();
            try {
                // Only the two core ids are routed; any other id is logged at info level and the
                // request is discarded.
                if (targetController == ConfigServer.CORE_EXTENSIONS_CONTROLLER_ID) {
                    extensionController.enqueueRequest(request);
                } else 
                    if (targetController == ConfigServer.CORE_SYSTEM_CONTROLLER_ID) {
                    systemController.enqueueRequest(request);
                } else {
                    log.info("Invalid Request: missing controllerId: " + targetController + "  request: " + request);
                }
            } catch (RequestQueueFullException e) {
                log.error("controllerId: " + targetController + "  request: " + 
                    request + " ERROR: " + e.getMessage());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    protected static void send100Continue(ChannelHandlerContext ctx) {
        log.warn(ctx.channel().id().asShortText() + " >>>>>>>>>>>>>> send100Continue!");
        // A client that sent Expect: 100-continue waits for this interim response before
        // transmitting the body.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        ctx.writeAndFlush(response);
    }
}
