/*
 * Holds the single 32-bit value shared by the acknowledgement, chunk-size, window and
 * peer-bandwidth messages, writing and reading it big-endian through Netty's writeInt and readInt.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import nett.server.st.rtmp.RtmpHeader;

/**
 * Protocol control message whose payload starts with one 4-byte value.
 */
public abstract class AbstractValueMessage extends AbstractMessage {

    protected int value;

    public AbstractValueMessage(int value) {
        this.value = value;
    }

    public AbstractValueMessage(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    public int getValue() {
        return value;
    }

    @Override
    public ByteBuf encode() {
        // An initial capacity of 5 is the 4-byte value plus the one limit byte that SetPeerBw
        // appends, so that subclass writes without the buffer growing.
        ByteBuf out = Unpooled.buffer(5);
        out.writeInt(value);
        return out;
    }

    @Override
    public void decode(ByteBuf in) {
        value = in.readInt();
    }

    @Override
    public String toString() {
        return super.toString() + " value: " + value;
    }
}
