/*
 * Reads a data message's payload into a name and the values that follow, and writes them back in
 * the same layout.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import nett.server.st.rtmp.RtmpHeader;
import nett.server.st.rtmp.amf.Amf0Value;

/**
 * Data message (such as onMetaData): a name followed by AMF0 values. The AMF3 form starts with a
 * zero format byte before the AMF0 values.
 */
public class Metadata extends AbstractMessage {

    private String name;
    private List<Object> data;

    public Metadata(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        // The type is taken from the decoded header, so one class serves both the AMF0 and the
        // AMF3 form.
        return header.getMessageType();
    }

    public String getName() {
        return name;
    }

    @Override
    public ByteBuf encode() {
        ByteBuf out = Unpooled.buffer();
        if (header.getMessageType() == MessageType.METADATA_AMF3) {
            out.writeByte(0);
        }
        Amf0Value.encode(out, name);
        Amf0Value.encode(out, data.toArray());
        return out;
    }

    @Override
    public void decode(ByteBuf in) {
        if (header.getMessageType() == MessageType.METADATA_AMF3) {
            in.skipBytes(1);
        }
        data = Amf0Value.decodeAll(in);
        // The first decoded value is removed as the name, leaving only the values after it in
        // data; an empty payload makes this throw.
        name = (String) data.remove(0);
    }

    @Override
    public String toString() {
        return super.toString() + " name: " + name + " data: " + data;
    }
}
