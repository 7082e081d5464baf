/*
 * Routes an HTTP request to a zone's extension. The request head picks the zone and command from
 * the URI path and opens a session. Body chunks are collected as UTF-8 text in the inherited
 * buffer, and the last chunk triggers one JSON message holding the command and the body. Requests
 * whose zone is not found go to the admin zone, with the whole decoded URI as the command.
 */
package nett.server.st.netty.handler.http;

import admin.nett.server.st.AdConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;

import nett.server.st.AppNettServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.game.message.DataKey;
import nett.server.st.util.Utilities;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpGameServerHandler extends HttpBaseServerHandler {

    private static final Logger log =  LoggerFactory.getLogger(HttpGameServerHandler.class);
    
    public HttpGameServerHandler(SystemController sysController, ExtensionController extController){
        super(sysController, extController);
    }
   
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpRequest) {
            String httpZone ="";
            String httpData ="";
            HttpRequest request = (HttpRequest) msg;
            if (HttpUtil.is100ContinueExpected(request)) {
                send100Continue(ctx);
            }
            // The buffer is reused across requests on the same handler, so it is emptied when each
            // new head arrives, before any body chunk is appended.
            buf.setLength(0);
            // The query string is dropped. For "/lobby/login?x=1" the path splits into "",
            // "lobby", "login", so index 1 is the zone and index 2 the command; shorter paths
            // leave both empty.
            String[] req_uri = Utilities.decodeUrl(request.uri()).split("\\?");
            String[] req_url = req_uri[0].split("\\/");
            if (req_url.length >= 3) {
                httpZone = req_url[1];
                httpData = req_url[2];
            }
            // This is null when the name is empty or unknown, and that null is what sends the
            // request to the admin zone once the last chunk arrives.
            zone = AppNettServer.getInstance().getZoneManager().getZoneByName(httpZone);
            session = clientConnect(ctx.channel(), request);
            session.setZone(httpZone);
            session.setName(httpData);
            log.debug("INIT HTTPSession token: " + session.getHashId() + 
                    " zone:"+ httpZone + 
                    " name:"+ httpData+ 
                    " id:"+ ctx.channel().id().asShortText() + 
                    " uri:"+ request.uri() );
        } else if (msg instanceof HttpContent) {
            HttpContent content = (HttpContent) msg;
            ByteBuf bufData = content.content();
            if (bufData.isReadable()) {
                buf.append(bufData.toString(CharsetUtil.UTF_8));
            } else {
                log.error("Request HTTP url: " + session.getRequest().uri() 
                +", No Data: " + msg.getClass().getName());
            }
            // Nothing is sent before the last chunk, so a body split across several chunks reaches
            // the extension whole.
            if (msg instanceof LastHttpContent) {
                JSONObject jSend = new JSONObject();
                if (zone == null) {
                    session.setZone(AdConfig.adminZone);
                    jSend.put(DataKey.EXT_COMMAND, Utilities.decodeUrl(session.getRequest().uri()));
                    jSend.put(DataKey.DATA, buf);
                } else {
                    jSend.put(DataKey.EXT_COMMAND, session.getName());
                    jSend.put(DataKey.DATA, buf);
                }
                sendHTTPRequest(session, jSend);
            }
        } else {
            log.error("Not Handle HTTP: " + msg.getClass().getName());
        }
    }

}
