/*
 * Handles HTTP requests for a media zone in two modes chosen from the request head. Ordinary
 * requests behave like game requests: body chunks gather as UTF-8 text and the last one sends a
 * single command, while an unknown zone is sent to the admin zone straight from the head with
 * empty data. A push whose headers pass the stream check first sends a security command, then
 * keeps raw body bytes in streamData and sends them in pieces. A piece is cut whenever a chunk
 * opens with the zone's split key or the held data grows too large. Whatever is still held goes
 * out at the last chunk or when the channel closes.
 */
package nett.server.st.netty.handler.http;

import admin.nett.server.st.AdConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Set;

import nett.server.st.AppNettServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.game.message.DataKey;
import nett.server.st.util.Utilities;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMediaServerHandler extends HttpBaseServerHandler {

    private static final Logger log =  LoggerFactory.getLogger(HttpMediaServerHandler.class);
    //variable stream media
    private boolean isFFMPEGConnect = false;
    /**
     * Holds a retained reference to the stream bytes not yet sent. It is null between pieces, and
     * otherwise a single chunk or a composite of chunks.
     */
    private ByteBuf streamData = null;
    /**
     * Both defaults are replaced from the zone's split key when a stream begins.
     */
    private String SPLIT_KEY = "H";
    private int SPLIT_BYTE = 0;
    /**
     * This is a per-key-byte limit; the actual size cap is this value times SPLIT_BYTE.
     */
    private int OVERLOAD_BYTE = 20 * 1024;
    
    public HttpMediaServerHandler(SystemController sysController, ExtensionController extController){
        super(sysController, extController);
    }
   
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg)
            throws Exception {
        
        if (msg instanceof HttpRequest) {
            String httpZone ="";
            String httpData ="";
            String secretKey ="";
            HttpRequest request = (HttpRequest) msg;
            if (HttpUtil.is100ContinueExpected(request)) {
                send100Continue(ctx);
            }
            String[] req_uri = request.uri().split("\\?");
            String[] req_url = req_uri[0].split("\\/");
            // A fourth path segment is the secret key: "/media/cam1/abc" gives zone "media", name
            // "cam1" and key "abc". With only three segments the key stays empty.
            if (req_url.length >= 4) {
                httpZone = req_url[1];
                httpData = req_url[2];
                secretKey = req_url[3];
            } else if (req_url.length >= 3) {
                httpZone = req_url[1];
                httpData = req_url[2];
            }
            // Decided once per request head and kept in the field, so every body chunk of this
            // request follows the same branch below.
            isFFMPEGConnect = checkFFMPEGConnect(request);
            zone = AppNettServer.getInstance().getZoneManager().getZoneByName(httpZone);
            session = clientConnect(ctx.channel(), request);
            session.setZone(httpZone);
            session.setName(httpData);
            session.setNodeId(secretKey);
            log.debug("INIT HTTPSession token: " + session.getHashId() + 
                    " zone:"+ httpZone +
                    " name:"+ httpData + 
                    " serect:"+ secretKey+
                    " isFF:"+isFFMPEGConnect + 
                    " id:"+ ctx.channel().id().asShortText()+ 
                    " uri:"+ request.uri());
            
            JSONObject jSend = new JSONObject();
            
            // The admin zone gets the request at once with "{}" as data. Its body chunks are still
            // read below but never sent, because the last-chunk send requires a zone.
            if (zone == null) {
                buf.setLength(0); // RESET buf 
                session.setZone(AdConfig.adminZone);
                session.setName(request.uri());
                jSend.put(DataKey.EXT_COMMAND, session.getRequest().uri());
                jSend.put(DataKey.DATA, new StringBuilder("{}"));
                sendHTTPRequest(session, jSend);
                log.debug("Size lisZone = 0, "+
                        ctx.channel().id().asShortText()+ 
                        "   ======> wrong config zone or bad uri: "+
                        session.getRequest().uri());
            }else if (isFFMPEGConnect) {
                jSend.put(DataKey.EXT_COMMAND, DataKey.MEDIA_SECURITY);
                jSend.put(DataKey.DATA, new StringBuilder("{}"));
                sendHTTPRequest(session, jSend);
                // The key is a comma list, so "a,b,c" gives SPLIT_BYTE 3 and SPLIT_KEY "abc".
                String[] arrSplitCodes = zone.getSplitKey().split(",");
                SPLIT_BYTE = arrSplitCodes.length;
                SPLIT_KEY = String.join("", arrSplitCodes);
                log.debug("SPLIT_BYTE : " + SPLIT_BYTE + " SPLIT_KEY : " + SPLIT_KEY);
                log.warn(ctx.channel().id().asShortText() + " isFFMPEGConnect check security ==> "+jSend.toString());
            } else {
                buf.setLength(0); // RESET buf 
            }
        } else if (msg instanceof HttpContent) {
            if (isFFMPEGConnect) {
                HttpContent content = (HttpContent) msg;
                // The retain keeps the chunk alive after this call returns, because streamData
                // holds onto it until it is flushed.
                delimiterDataStreamingH264(content.content().retain());
                if (msg instanceof LastHttpContent) {
                    flushStreamData(); // the push has ended: its last chunk goes out now
                }
            } else {
                HttpContent content = (HttpContent) msg;
                ByteBuf bufData = content.content();
                if (bufData.isReadable()) {
                    buf.append(bufData.toString(CharsetUtil.UTF_8));
                } else {
                    log.error("Request HTTP url: " + session.getRequest().uri() 
                    +", No Data: " + msg.getClass().getName());
                }
                // A request to an unknown zone was handed to the admin zone with its head, above.
                if (msg instanceof LastHttpContent && zone != null) {
                    JSONObject jSend = new JSONObject();
                    jSend.put(DataKey.EXT_COMMAND, session.getName());
                    jSend.put(DataKey.DATA, buf);
                    sendHTTPRequest(session, jSend);
                }
            }
        } else {
            log.error("Not Handle HTTP: " + msg.getClass().getName());
            ReferenceCountUtil.release(msg);
        }
    }
    
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Without this, bytes held when a push drops before its last chunk would be neither sent
        // nor released.
        flushStreamData(); // a push cut off without its last chunk
        super.channelInactive(ctx);
    }

    /** Sends the chunk collected so far, if any, and releases it. */
    private synchronized void flushStreamData() {
        // Both stream methods are synchronized on the handler, so this check, the send and the
        // release cannot interleave with delimiterDataStreamingH264.
        if (streamData != null) {
            JSONObject jSend = new JSONObject();
            jSend.put(DataKey.EXT_COMMAND, session.getName());
            // A copy goes out so that the release below cannot affect the data being sent.
            jSend.put(DataKey.DATA, Unpooled.copiedBuffer(streamData));
            sendHTTPRequest(session, jSend);
            ReferenceCountUtil.release(streamData);
            streamData = null;
        }
    }

    private boolean checkFFMPEGConnect(HttpRequest request) {
        boolean isff = false;
        HttpMethod method = request.method();
        HttpHeaders header = request.headers();
        
        Set<String> list = header.names();
        for (String string : list) {
            log.warn(string + " : " + header.get(string));
        }
        
        String transferEncoding = header.get(HttpHeaderNames.TRANSFER_ENCODING);
        String userAgent = header.get(HttpHeaderNames.USER_AGENT);
        String icyMetaData = header.get("Icy-MetaData");
        log.warn("method: " + method.name() + " transferEncoding:" 
                + transferEncoding + " userAgent:"
                + userAgent + " icyMetaData: " + icyMetaData);
        // A request counts as a stream only when its User-Agent contains "Lavf/" and its
        // Icy-MetaData header is exactly "1". A missing User-Agent gives false.
        if (userAgent != null && userAgent.indexOf("Lavf/")!=-1 && "1".equals(icyMetaData)) {
            isff = true;
            log.debug("Connect from ffmpeg convert media!");
        }
        return isff;
    }
    
    // Accumulates H264 chunks and flushes the collected data when a chunk starts with the split key or the buffer grows too large
    private synchronized void delimiterDataStreamingH264(ByteBuf bufData) {
        // The first chunk of a stream has nothing to be compared against, so it is only kept, in
        // the else branch.
        if (streamData != null) {
            byte[] checkin = new byte[SPLIT_BYTE];
            // When the chunk is shorter than the key, checkin is left unread and the comparison
            // runs on it as it stands.
            if (bufData.readableBytes() >= SPLIT_BYTE) {
                bufData.readBytes(checkin);
                // Rewinds the reader so the key bytes stay part of the data that is kept and later
                // sent.
                bufData.readerIndex(0);
            }
            String s = Utilities.getByteString(checkin);
            // With a four-byte key the size cap is 20480 * 4 = 81920 bytes. Either condition sends
            // what was held and starts a new piece with this chunk.
            if (s.equals(SPLIT_KEY) || streamData.writerIndex() > OVERLOAD_BYTE * SPLIT_BYTE) {
                flushStreamData();
                streamData = bufData;

            } else {
                // Joins the two buffers without copying. The composite takes over both references,
                // which are released together at the next flush.
                streamData = Unpooled.wrappedBuffer(streamData, bufData);
            }
        } else {
            log.debug("Media NULL   HttpContent => " + bufData.capacity());
            streamData = bufData;
        }
    }

}
