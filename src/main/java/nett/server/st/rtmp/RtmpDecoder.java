/*
 * Turns the inbound byte stream into RtmpMessage objects for the next handler in the Netty
 * pipeline. decode marks the reader index and readChunk parses one chunk; when the chunk is not
 * yet whole it returns false and the index is reset, so the same bytes are parsed again later.
 * Per-chunk-stream state in chunkStreams supplies the fields that compressed headers omit, and a
 * Set Chunk Size message changes chunkSize for every later chunk.
 */
package nett.server.st.rtmp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nett.server.st.rtmp.message.BytesRead;
import nett.server.st.rtmp.message.ChunkSize;
import nett.server.st.rtmp.message.CommandAmf0;
import nett.server.st.rtmp.message.Control;
import nett.server.st.rtmp.message.MediaData;
import nett.server.st.rtmp.message.MessageType;
import nett.server.st.rtmp.message.Metadata;
import nett.server.st.rtmp.message.RtmpMessage;
import nett.server.st.rtmp.message.SetPeerBw;
import nett.server.st.rtmp.message.WindowAckSize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads RTMP chunks (basic header, message header of format 0 to 3, extended timestamp) and
 * reassembles the chunks of each chunk stream into messages. Chunks are at most 128 bytes until
 * the peer sends Set Chunk Size. One chunk is consumed per call; an incomplete chunk is left in
 * the buffer until more bytes arrive.
 */
public class RtmpDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(RtmpDecoder.class);
    /**
     * Message header lengths indexed by the chunk format: 11 bytes for format 0, 7 for 1, 3 for 2,
     * none for 3.
     */
    private static final int[] MESSAGE_HEADER_SIZES = { 11, 7, 3, 0 };
    /**
     * A 3-byte time field equal to this means the real timestamp follows in 4 extra bytes.
     */
    private static final int EXTENDED_TIMESTAMP = 0xFFFFFF;

    private int chunkSize = 128;
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();

    /**
     * What the last header of one chunk stream said, and the message being reassembled on it.
     */
    private static class ChunkStream {
        int time;
        int delta;
        int size;
        int typeId;
        int streamId;
        boolean extended;
        ByteBuf payload;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        in.markReaderIndex();
        if (!readChunk(in, out)) {
            in.resetReaderIndex();
        }
    }

    private boolean readChunk(ByteBuf in, List<Object> out) {
        // Example: first byte 0x43 gives format 1 and chunk stream 3; low six bits 0 or 1 mean the
        // id needs one or two more bytes.
        int first = in.readUnsignedByte();
        int fmt = first >> 6;
        int channelId = first & 0x3F;
        if (channelId == 0) {
            if (in.readableBytes() < 1) return false;
            channelId = 64 + in.readUnsignedByte();
        } else if (channelId == 1) {
            if (in.readableBytes() < 2) return false;
            // Two-byte form: the id is 64 plus the first byte plus 256 times the second, so bytes
            // 10 and 1 give 330.
            channelId = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
        }
        if (in.readableBytes() < MESSAGE_HEADER_SIZES[fmt]) return false;
        ChunkStream previous = chunkStreams.get(channelId);
        // Formats 1 to 3 reuse the previous header's fields, so a stream's first chunk must be
        // format 0.
        if (previous == null && fmt != 0) {
            throw new DecoderException("Chunk stream " + channelId + " starts without a full header, format " + fmt);
        }
        // Read into locals first: nothing is stored until the whole chunk is in the buffer.
        int timeField = fmt <= 2 ? in.readUnsignedMedium() : 0;
        int size = fmt <= 1 ? in.readUnsignedMedium() : previous.size;
        int typeId = fmt <= 1 ? in.readUnsignedByte() : previous.typeId;
        int streamId = fmt == 0 ? in.readIntLE() : previous.streamId;
        boolean extended = fmt <= 2 ? timeField == EXTENDED_TIMESTAMP : previous.extended;
        if (extended) {
            if (in.readableBytes() < 4) return false;
            timeField = in.readInt();
        }
        // A format 3 chunk with a message in progress carries more of that payload; otherwise it
        // starts a new message with the old header.
        boolean continuing = fmt == 3 && previous.payload != null;
        // Example: a 300-byte message at chunk size 128 arrives as chunks of 128, 128 and 44
        // bytes.
        int length = Math.min(chunkSize, size - (continuing ? previous.payload.writerIndex() : 0));
        if (in.readableBytes() < length) return false;

        ChunkStream stream = previous == null ? new ChunkStream() : previous;
        chunkStreams.put(channelId, stream);
        if (!continuing) {
            // A new header while a message is unfinished drops the partial payload.
            if (stream.payload != null) {
                stream.payload.release();
            }
            stream.delta = fmt == 3 ? stream.delta : timeField;
            // Example: format 0 at 1000, then format 2 with 40 gives 1040, then a format 3 new
            // message reuses delta 40 for 1080.
            stream.time = fmt == 0 ? timeField : stream.time + stream.delta;
            stream.size = size;
            stream.typeId = typeId;
            stream.streamId = streamId;
            stream.extended = extended;
            // Capacity and maximum are both the declared size, so writing past it fails.
            stream.payload = Unpooled.buffer(size, size);
        }
        stream.payload.writeBytes(in, length);
        if (stream.payload.writerIndex() == stream.size) {
            ByteBuf payload = stream.payload;
            stream.payload = null;
            try {
                RtmpMessage message = toMessage(channelId, stream, payload);
                if (message != null) {
                    out.add(message);
                }
            } finally {
                // The payload is released as soon as toMessage returns, so a message must not keep
                // it beyond construction.
                payload.release();
            }
        }
        return true;
    }

    private RtmpMessage toMessage(int channelId, ChunkStream stream, ByteBuf payload) {
        MessageType type = MessageType.valueOf(stream.typeId);
        if (type == null) {
            log.warn("ignoring message type: {} size: {}", stream.typeId, stream.size);
            return null;
        }
        RtmpHeader header = new RtmpHeader(channelId, stream.time, stream.size, type, stream.streamId);
        switch (type) {
            case CHUNK_SIZE:
                ChunkSize chunkSizeMessage = new ChunkSize(header, payload);
                // The new size applies from the next chunk, since each decode call reads one
                // chunk.
                chunkSize = chunkSizeMessage.getValue();
                return chunkSizeMessage;
            case BYTES_READ:
                return new BytesRead(header, payload);
            case CONTROL:
                return new Control(header, payload);
            case WINDOW_ACK_SIZE:
                return new WindowAckSize(header, payload);
            case SET_PEER_BW:
                return new SetPeerBw(header, payload);
            case METADATA_AMF0:
            case METADATA_AMF3:
                return new Metadata(header, payload);
            case COMMAND_AMF0:
            case COMMAND_AMF3:
                return new CommandAmf0(header, payload);
            default:
                return new MediaData(header, payload);
        }
    }

    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) throws Exception {
        // Releases payloads of messages left unfinished when the handler leaves the pipeline.
        for (ChunkStream stream : chunkStreams.values()) {
            if (stream.payload != null) {
                stream.payload.release();
            }
        }
        chunkStreams.clear();
    }
}
