/*
 * Turns RtmpMessage objects into chunked bytes, the inverse of RtmpDecoder. No header compression
 * state is kept between messages; only chunkSize carries over between calls.
 */
package nett.server.st.rtmp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import nett.server.st.rtmp.message.ChunkSize;
import nett.server.st.rtmp.message.RtmpMessage;

/**
 * Writes each RTMP message as a format 0 chunk followed by format 3 chunks of at most the current
 * chunk size (128 until this side sends Set Chunk Size).
 */
public class RtmpEncoder extends MessageToByteEncoder<RtmpMessage> {

    private static final int EXTENDED_TIMESTAMP = 0xFFFFFF;

    private int chunkSize = 128;

    @Override
    protected void encode(ChannelHandlerContext ctx, RtmpMessage message, ByteBuf out) throws Exception {
        ByteBuf payload = message.encode();
        try {
            RtmpHeader header = message.getHeader();
            // Overwrites the header's size with the encoded length, so any size set beforehand is
            // ignored.
            header.setSize(payload.readableBytes());
            // From 0xFFFFFF up, the 3-byte field holds the marker and the full time follows after
            // every chunk header, format 3 ones included.
            boolean extended = header.getTime() >= EXTENDED_TIMESTAMP;
            int fmt = 0;
            do {
                writeBasicHeader(out, fmt, header.getChannelId());
                if (fmt == 0) {
                    out.writeMedium(extended ? EXTENDED_TIMESTAMP : header.getTime());
                    out.writeMedium(header.getSize());
                    out.writeByte(header.getMessageType().getId());
                    out.writeIntLE(header.getStreamId());
                }
                if (extended) {
                    out.writeInt(header.getTime());
                }
                // Example: 300 bytes at chunk size 128 go out as 128, 128 and 44; an empty payload
                // still gets one header.
                out.writeBytes(payload, Math.min(chunkSize, payload.readableBytes()));
                fmt = 3;
            } while (payload.isReadable());
        } finally {
            payload.release();
        }
        if (message instanceof ChunkSize) {
            // Updated after writing, so the Set Chunk Size message itself is cut at the old size.
            chunkSize = ((ChunkSize) message).getValue();
        }
    }

    private static void writeBasicHeader(ByteBuf out, int fmt, int channelId) {
        if (channelId < 64) {
            out.writeByte(fmt << 6 | channelId);
        } else if (channelId < 320) {
            out.writeByte(fmt << 6);
            // Ids 64 to 319 use one extra byte: 100 is written as 36.
            out.writeByte(channelId - 64);
        } else {
            out.writeByte(fmt << 6 | 1);
            out.writeByte((channelId - 64) & 0xFF);
            out.writeByte((channelId - 64) >> 8);
        }
    }
}
