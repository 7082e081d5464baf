package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import nett.server.st.rtmp.RtmpHeader;

/**
 * Acknowledgement: the number of bytes received so far, as a 32-bit sequence number.
 */
public class BytesRead extends AbstractValueMessage {

    public BytesRead(long bytesRead) {
        super((int) bytesRead);
    }

    public BytesRead(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.BYTES_READ;
    }
}
