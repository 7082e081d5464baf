/*
 * Writes and reads a command's name, transaction id, command object and arguments as a flat run of
 * AMF0 values.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import nett.server.st.rtmp.RtmpHeader;
import nett.server.st.rtmp.amf.Amf0Object;
import nett.server.st.rtmp.amf.Amf0Value;

/**
 * Command encoded in AMF0. A received AMF3 command (type 17) is read here as well: its payload is
 * a zero format byte followed by the same AMF0 values.
 */
public class CommandAmf0 extends Command {

    public CommandAmf0(int transactionId, String name, Amf0Object object, Object... args) {
        super(transactionId, name, object, args);
    }

    public CommandAmf0(RtmpHeader header, ByteBuf in) {
        super(header, in);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.COMMAND_AMF0;
    }

    @Override
    public ByteBuf encode() {
        ByteBuf out = Unpooled.buffer();
        // The header decides, not getMessageType. A received AMF3 command keeps its leading zero
        // byte when re-encoded, while a built command has an AMF0 header and gets no prefix.
        if (header.getMessageType() == MessageType.COMMAND_AMF3) {
            out.writeByte(0);
        }
        Amf0Value.encode(out, name, transactionId, object);
        // args is spread, so each argument becomes a separate value after the command object.
        Amf0Value.encode(out, args);
        return out;
    }

    @Override
    public void decode(ByteBuf in) {
        if (header.getMessageType() == MessageType.COMMAND_AMF3) {
            in.skipBytes(1);
        }
        List<Object> values = Amf0Value.decodeAll(in);
        name = (String) values.get(0);
        // AMF0 numbers decode as Double, so 3.0 becomes transaction id 3.
        transactionId = ((Double) values.get(1)).intValue();
        Object commandObject = values.size() > 2 ? values.get(2) : null;
        // Anything in the third slot other than an object, null included, leaves the command
        // object null.
        object = commandObject instanceof Amf0Object ? (Amf0Object) commandObject : null;
        // Values after the third become args: ["play", 0.0, null, "stream"] gives args ["stream"].
        args = values.size() > 3 ? values.subList(3, values.size()).toArray() : new Object[0];
    }
}
