/*
 * Extends the 4-byte window value with one limit-type byte, so each message is five bytes; for
 * example, dynamic(2500000) writes the window and then 2.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import nett.server.st.rtmp.RtmpHeader;

/**
 * Set Peer Bandwidth: a window size followed by the limit type (0 hard, 1 soft, 2 dynamic).
 */
public class SetPeerBw extends AbstractValueMessage {

    private static final int LIMIT_DYNAMIC = 2;

    /**
     * Has no initialiser, because decode sets it during the super constructor.
     */
    private int limitType;

    public SetPeerBw(int windowSize, int limitType) {
        super(windowSize);
        this.limitType = limitType;
    }

    public SetPeerBw(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    public static SetPeerBw dynamic(int windowSize) {
        return new SetPeerBw(windowSize, LIMIT_DYNAMIC);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.SET_PEER_BW;
    }

    @Override
    public ByteBuf encode() {
        // The limit byte must follow the window, so it is appended after the superclass has
        // written its value.
        return super.encode().writeByte(limitType);
    }

    @Override
    public void decode(ByteBuf in) {
        super.decode(in);
        // Read as unsigned, so limitType falls in the range 0 to 255.
        limitType = in.readUnsignedByte();
    }

    @Override
    public String toString() {
        return super.toString() + " limitType: " + limitType;
    }
}
