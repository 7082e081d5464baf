package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import nett.server.st.rtmp.RtmpHeader;
import nett.server.st.rtmp.amf.Amf0Object;

/**
 * Base of every RTMP message. A message built to be sent gets a fresh header for its type; a
 * received one keeps the decoded header and reads its payload at construction, so subclasses must
 * not initialise their fields in their declarations.
 */
public abstract class AbstractMessage implements RtmpMessage {

    protected RtmpHeader header;

    public AbstractMessage() {
        header = new RtmpHeader(getMessageType());
    }

    public AbstractMessage(RtmpHeader header, ByteBuf in) {
        this.header = header;
        decode(in);
    }

    public abstract MessageType getMessageType();

    @Override
    public RtmpHeader getHeader() {
        return header;
    }

    /**
     * A name bound to a value: a property of an AMF0 object, or a pending call and its responder.
     */
    public static class Pair {
        public final String name;
        public final Object value;

        public Pair(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public static Pair pair(String name, Object value) {
        return new Pair(name, value);
    }

    public static Amf0Object object(Pair... pairs) {
        Amf0Object object = new Amf0Object();
        for (Pair pair : pairs) {
            object.put(pair.name, pair.value);
        }
        return object;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + header;
    }
}
