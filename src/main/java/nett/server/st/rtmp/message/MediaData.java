/*
 * Carries audio, video and aggregate payloads untouched: decode copies them out of the incoming
 * buffer, and encode wraps the same array without copying it.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import nett.server.st.rtmp.RtmpHeader;

/**
 * Audio, video or aggregate message whose payload is kept as raw bytes.
 */
public class MediaData extends AbstractMessage {

    private byte[] data;

    public MediaData(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        // Only the decode constructor exists, so the header is already set whenever this is
        // called.
        return header.getMessageType();
    }

    @Override
    public ByteBuf encode() {
        return Unpooled.wrappedBuffer(data);
    }

    @Override
    public void decode(ByteBuf in) {
        data = new byte[in.readableBytes()];
        in.readBytes(data);
    }
}
