/*
 * Encodes and decodes user control events, whose data layout depends on the event type: two ints
 * for SET_BUFFER, one time for the pings, nothing for SWFV_REQUEST, the rest of the payload for
 * SWFV_RESPONSE and a stream id for every other event. Outgoing events come from the three
 * factories, and each one sets only the field its type uses.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import nett.server.st.rtmp.RtmpHeader;
import nett.server.st.util.Utilities;

/**
 * User Control message: a 2-byte event type followed by the event data.
 */
public class Control extends AbstractMessage {

    public enum Type {
        STREAM_BEGIN(0),
        STREAM_EOF(1),
        STREAM_DRY(2),
        SET_BUFFER(3),
        STREAM_IS_RECORDED(4),
        PING_REQUEST(6),
        PING_RESPONSE(7),
        SWFV_REQUEST(26),
        SWFV_RESPONSE(27),
        BUFFER_EMPTY(31),
        BUFFER_FULL(32);

        private final int id;

        private Type(int id) {
            this.id = id;
        }

        /**
         * Overloads Enum.valueOf(String). Unlike MessageType.valueOf, it throws for an id that is
         * not listed, so decoding an unknown event fails instead of yielding null.
         */
        public static Type valueOf(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown user control event: " + id);
        }
    }

    /**
     * These fields have no initialisers, because decode runs inside the super constructor and
     * initialisers would overwrite the decoded values.
     */
    private Type type;
    private int streamId;
    private int bufferLength;
    private int time;
    private byte[] bytes;

    /**
     * The implicit super() call gives the message a new CONTROL header.
     */
    private Control(Type type) {
        this.type = type;
    }

    public Control(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    public static Control streamBegin(int streamId) {
        Control control = new Control(Type.STREAM_BEGIN);
        control.streamId = streamId;
        return control;
    }

    public static Control pingResponse(int time) {
        Control control = new Control(Type.PING_RESPONSE);
        control.time = time;
        return control;
    }

    public static Control swfvResponse(byte[] bytes) {
        Control control = new Control(Type.SWFV_RESPONSE);
        control.bytes = bytes;
        return control;
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.CONTROL;
    }

    public Type getType() {
        return type;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    public int getTime() {
        return time;
    }

    @Override
    public ByteBuf encode() {
        // A capacity of 10 fits the largest fixed layout, SET_BUFFER's 2 + 4 + 4 bytes; a longer
        // SWFV_RESPONSE makes the buffer grow.
        ByteBuf out = Unpooled.buffer(10);
        out.writeShort(type.id);
        switch (type) {
            case SET_BUFFER:
                out.writeInt(streamId);
                out.writeInt(bufferLength);
                break;
            case PING_REQUEST:
            case PING_RESPONSE:
                out.writeInt(time);
                break;
            case SWFV_REQUEST:
                break;
            case SWFV_RESPONSE:
                out.writeBytes(bytes);
                break;
            // Covers STREAM_BEGIN, STREAM_EOF, STREAM_DRY, STREAM_IS_RECORDED, BUFFER_EMPTY and
            // BUFFER_FULL; for example, streamBegin(1) encodes as 00 00 00 00 00 01.
            default:
                out.writeInt(streamId);
        }
        return out;
    }

    @Override
    public void decode(ByteBuf in) {
        // readUnsignedShort keeps ids in the range 0 to 65535, so none comes out negative.
        type = Type.valueOf(in.readUnsignedShort());
        switch (type) {
            case SET_BUFFER:
                streamId = in.readInt();
                bufferLength = in.readInt();
                break;
            case PING_REQUEST:
            case PING_RESPONSE:
                time = in.readInt();
                break;
            case SWFV_REQUEST:
                break;
            case SWFV_RESPONSE:
                // Takes every remaining readable byte, since this event has no length field of its
                // own.
                bytes = new byte[in.readableBytes()];
                in.readBytes(bytes);
                break;
            default:
                streamId = in.readInt();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + type + " streamId: " + streamId + " bufferLength: " + bufferLength
                + " time: " + time + (bytes == null ? "" : " bytes: " + Utilities.toHex(bytes));
    }
}
