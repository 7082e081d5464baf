package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import nett.server.st.rtmp.RtmpHeader;

/**
 * Window Acknowledgement Size: how many bytes the peer may receive before it must acknowledge.
 */
public class WindowAckSize extends AbstractValueMessage {

    public WindowAckSize(int windowSize) {
        super(windowSize);
    }

    public WindowAckSize(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.WINDOW_ACK_SIZE;
    }
}
