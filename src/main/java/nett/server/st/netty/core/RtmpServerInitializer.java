/*
 * Sets up each RTMP connection as a Netty pipeline in which a handshake decoder first collects the
 * client's C0 and C1, answers with S0, S1 and S2, then waits for C2 and passes every later byte to
 * the RTMP decoder. Decoded messages reach the server handler, which counts incoming message sizes
 * to send bytes-read acknowledgements, answers window and bandwidth settings with the matching
 * counterpart, and replies to connect with the usual setup messages and result. Both handlers are
 * inner classes created for each channel, so their fields hold the state of one connection only.
 */
package nett.server.st.netty.core;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import nett.server.st.rtmp.RtmpDecoder;
import nett.server.st.rtmp.RtmpEncoder;
import nett.server.st.rtmp.RtmpHandshake;
import nett.server.st.rtmp.message.BytesRead;
import nett.server.st.rtmp.message.Command;
import nett.server.st.rtmp.message.CommandAmf0;
import nett.server.st.rtmp.message.Control;
import nett.server.st.rtmp.message.MessageType;
import nett.server.st.rtmp.message.RtmpMessage;
import nett.server.st.rtmp.message.SetPeerBw;
import nett.server.st.rtmp.message.WindowAckSize;
import nett.server.st.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpServerInitializer extends ChannelInitializer<SocketChannel> {

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        // Inbound data passes handshaker, decoder, then handler; the encoder is outbound and sits
        // after the handshaker, so the handshaker's own writes skip it and go out as the raw
        // buffers the handshake returns.
        p.addLast("handshaker", new ServerHandshakeHandler());
        p.addLast("decoder", new RtmpDecoder());
        p.addLast("encoder", new RtmpEncoder());
        p.addLast("handler", new RtmpServerHandler());
    }

    /**
     * Decodes in two stages tracked by the two flags: partOneDone once C0 and C1 are consumed and
     * the server reply is written, handshakeDone once C2 is consumed. ByteToMessageDecoder keeps
     * unread bytes between calls, so an early return just waits for more input.
     */
    public class ServerHandshakeHandler extends ByteToMessageDecoder {
        private final Logger logger = LoggerFactory.getLogger(ServerHandshakeHandler.class);
        private boolean rtmpe;
        private final RtmpHandshake handshake = new RtmpHandshake();
        private boolean partOneDone;
        private boolean handshakeDone;

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            if (!partOneDone) {
                // 1537 is the one-byte C0 plus the 1536-byte C1; with fewer bytes nothing is read,
                // and decode runs again when more bytes arrive.
                if (in.readableBytes() < 1537) {
                    return;
                }
                handshake.decodeClient0And1(in);
                // Saved here because it later decides whether this decoder leaves the pipeline.
                rtmpe = handshake.isRtmpe();
                // S0, S1 and S2 are written in this order; writes on one channel leave in order,
                // so nothing waits on the event loop.
                ctx.writeAndFlush(handshake.encodeServer0());
                ctx.writeAndFlush(handshake.encodeServer1());
                ctx.writeAndFlush(handshake.encodeServer2());
                partOneDone = true;
            }
            if (!handshakeDone) {
                // C2 is 1536 bytes; it may come in the same read as C1 or in a later one, and this
                // check covers both cases.
                if (in.readableBytes() < 1536) {
                    return;
                }
                handshake.decodeClient2(in);
                handshakeDone = true;
                logger.info("handshake done, rtmpe: {}", rtmpe);
                // Only logged; nothing below depends on this comparison.
                if (Arrays.equals(handshake.getPeerVersion(), Utilities.fromHex("00000000"))) {
                    logger.info("old client version, disabled 'aggregate' mode");
                }
                // With RTMPE the decoder stays in place, and since both flags are then set, each
                // later call only forwards the bytes that arrived.
                if (!rtmpe) {
                    // disable this decoder
                    ctx.pipeline().remove(this);
                    logger.info("||||||||||||||=============REMOVE ServerHandshakeHandler============|||||||||||||||||||");
                }
            }
            // Runs only once both stages are done, because every earlier exit returns. Whatever
            // bytes remain after the handshake go on to the RTMP decoder, once: they are read
            // here, so the removal of this handler has nothing left to forward.
            if (in.isReadable()) {
                // The retained slice shares the accumulated buffer's memory and keeps it alive
                // after the decoder releases its own reference; the next handler then owns that
                // release.
                out.add(in.readRetainedSlice(in.readableBytes()));
            }
        }
    }

    /**
     * Handles decoded RTMP messages for one connection: it keeps the acknowledgement counters and
     * answers flow-control settings and commands. SimpleChannelInboundHandler releases each
     * message after channelRead0 returns.
     */
    public class RtmpServerHandler extends SimpleChannelInboundHandler<Object> {

        private final Logger logger = LoggerFactory.getLogger(RtmpServerHandler.class);

        /**
         * Window sizes in bytes: bytesReadWindow is both the threshold for our acks and the peer
         * bandwidth announced to the client, and bytesWrittenWindow is the acknowledgement size
         * announced to it.
         */
        private int bytesReadWindow = 2500000;
        /**
         * Running total of incoming message sizes, and its value when the last ack was sent.
         */
        private long bytesRead;
        private long bytesReadLastSent;
        private long bytesWritten;
        private int bytesWrittenWindow = 2500000;
        private int bytesWrittenLastReceived;
        private String clientId;
        private int streamId;
        private int bufferDuration;

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            logger.debug("Session channelActive id: " + ctx.channel().id().asLongText());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            logger.info("Session channelInactive ====>>>> >>> >>>");
            Channel ch = ctx.channel();
            InetSocketAddress socketAddress = (InetSocketAddress) ch.remoteAddress();
            String hostName = socketAddress.getHostName();
            String hostAdress = socketAddress.getAddress().getHostAddress();

            logger.debug("Session channelInactive id: " + ctx.channel().id().asLongText() +
                    " hostName: " + hostName + " hostAdress:" + hostAdress);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

            logger.error("exceptionCaught id: " + ctx.channel().id().asLongText() + " - " + cause.getMessage());
            // Any error closes the channel and ends the session; channelInactive then runs and
            // logs the peer address.
            ctx.close();
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
            // Sends any writes still buffered once a batch of reads ends.
            ctx.flush();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof RtmpMessage)) {
                logger.error("msg NOT instanceof RtmpMessage :   >>>>>> " + msg);
                return;
            }
            RtmpMessage message = (RtmpMessage) msg;
            // increment number of bytes read
            bytesRead += message.getHeader().getSize();
            // Acks only when the gap strictly exceeds the window: with 2500000, a gap of 2500000
            // sends nothing and 2500001 sends one, and the gap then counts from that total. Sizes
            // come from message headers, not from raw chunk bytes.
            if (bytesRead - bytesReadLastSent > bytesReadWindow) {
                logger.info("sending bytes read ack after: {}", bytesRead);
                BytesRead ack = new BytesRead(bytesRead);
                ctx.writeAndFlush(ack);
                bytesReadLastSent = bytesRead;
            }
            logger.info("getMessageType " + message.getHeader().getMessageType().toString());
            switch (message.getHeader().getMessageType()) {
                case CHUNK_SIZE:
                    break;
                case BYTES_READ:
                    BytesRead bytesReadByClient = (BytesRead) message;
                    bytesWrittenLastReceived = bytesReadByClient.getValue();
                    logger.debug("bytes read ack from client: {}, actual: {}", bytesReadByClient, bytesWritten);

                    break;
                case CONTROL: {
                    Control control = (Control) message;
                    switch (control.getType()) {
                        case SET_BUFFER:
                            // The buffer length is stored and the method returns; no control
                            // message gets a reply.
                            bufferDuration = control.getBufferLength();
                            logger.debug("received bufferDuration: {} control: {}", bufferDuration, control);
                            return;
                        default:
                            logger.info("ignored control: {}", control);
                            return;
                    }
                }
                case WINDOW_ACK_SIZE: {
                    WindowAckSize was = (WindowAckSize) message;
                    // A client window that differs from ours is answered with our read window as a
                    // dynamic peer bandwidth; an equal one gets no reply.
                    if (was.getValue() != bytesReadWindow) {
                        ctx.writeAndFlush(SetPeerBw.dynamic(bytesReadWindow));
                    }
                    logger.info("WINDOW_ACK_SIZE");
                    break;
                }
                case SET_PEER_BW: {
                    SetPeerBw spb = (SetPeerBw) message;
                    // Likewise, a differing peer bandwidth is answered with our write window as
                    // the acknowledgement size.
                    if (spb.getValue() != bytesWrittenWindow) {
                        ctx.writeAndFlush(new WindowAckSize(bytesWrittenWindow));
                    }
                    logger.info("SET_PEER_BW");
                    break;
                }
                case AUDIO:
                case VIDEO:
                    logger.info("AUDIO or VIDEO");
                case AGGREGATE:
                    logger.info("AGGREGATE");
                    break;
                case METADATA_AMF3:
                case METADATA_AMF0:
                    logger.info("METADATA_AMF0 or METADATA_AMF3");
                    break;
                case COMMAND_AMF3:
                case COMMAND_AMF0:
                    Command command = (Command) message;
                    String name = command.getName();
                    logger.info("command: "+command.toString()+" name: " + name);
                    // Only "connect" gets the full response sequence. The named stream commands
                    // are logged or ignored, and any other command name gets the generic AMF0
                    // reply when it carries four arguments.
                    if (name.equals("connect")) {
                        connectResponse(ctx.channel(), command);
                    }else if(name.equals("createStream") || name.equals("play")){
                        // no response sent
                    }else if (name.equals("deleteStream")) {
                        // AMF0 numbers arrive as Double; any other argument type throws, which
                        // reaches exceptionCaught and closes the channel.
                        int deleteStreamId = ((Double) command.getArg(0)).intValue();
                        logger.info("deleting stream id: {}", deleteStreamId);
                    } else if (name.equals("closeStream")) {
                        // Takes the stream id from the message header, not from an argument.
                        int clientStreamId = command.getHeader().getStreamId();
                        logger.info("closing stream id: {}", clientStreamId);
                    }else if (name.equals("pause") || name.equals("seek") || name.equals("publish")){
                        // no response sent
                    } else {
                        cmdAMF0Response(ctx.channel(), command);
                    }
                    return;
                default:
                    logger.warn("ignoring message: {}", message);
                    break;
            }
        }

        /**
         * Sends, in this order, the acknowledgement size, the peer bandwidth, stream begin, the
         * connect result carrying the client's transaction id, and onBWDone. Each write is only
         * queued, and the single flush at the end sends them together in that order.
         */
        private void connectResponse(Channel channel, Command connect) {
            // A missing app entry gives null; a value that is not a String throws
            // ClassCastException.
            String appName = (String) connect.getObject().get("app");
            logger.info("appName: " + appName + " streamId: " + streamId);
            // The short form of the channel id is the client id logged for this session.
            clientId = channel.id().asShortText();
            logger.info("connect, client id: {}, application: {}", clientId, appName);
            // send window acknowledgement size
            channel.write(new WindowAckSize(bytesWrittenWindow));
            // set peer bandwidth
            channel.write(SetPeerBw.dynamic(bytesReadWindow));
            // send stream begin
            channel.write(Control.streamBegin(streamId));
            // respond with connect result
            Command result = Command.connectSuccess(connect.getTransactionId());
            channel.write(result);
            channel.write(Command.onBWDone());
            channel.flush();
        }

        private void cmdAMF0Response(Channel channel, Command cmd) {

            // Arguments 2 and 3 are echoed, so a command with fewer than four gets no reply; a null
            // one is sent as "null".
            if (cmd.getArg().length < 4) {
                logger.info("no reply to {}: fewer than four arguments", cmd.getName());
                return;
            }
            // The reply has transaction id 0 and the name "test_pcr", reuses the command's object,
            // and carries arguments 2 and 3 as strings.
            CommandAmf0 amf0 = new CommandAmf0(0, "test_pcr", cmd.getObject(), String.valueOf(cmd.getArg(2)), String.valueOf(cmd.getArg(3)));
            channel.writeAndFlush(amf0);
        }
    }
}
