package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import nett.server.st.rtmp.RtmpHeader;

/**
 * Set Chunk Size: the largest chunk payload the sender uses from now on.
 */
public class ChunkSize extends AbstractValueMessage {

    public ChunkSize(int chunkSize) {
        super(chunkSize);
    }

    public ChunkSize(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.CHUNK_SIZE;
    }
}
