/*
 * Round-trips RTMP data through the Netty codec classes without a network. transfer pushes encoder
 * output into a separate decoder in small pieces. The tests check that commands, a chunk-size
 * change and AMF0 values come back equal, and which C0 byte the handshake reports as RTMPE.
 */
package nett.server.st.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nett.server.st.rtmp.amf.Amf0Object;
import nett.server.st.rtmp.amf.Amf0Value;
import nett.server.st.rtmp.message.AbstractMessage;
import nett.server.st.rtmp.message.ChunkSize;
import nett.server.st.rtmp.message.Command;
import nett.server.st.rtmp.message.CommandAmf0;

import org.junit.jupiter.api.Test;

public class RtmpCodecTest {

    /** Encodes the messages on one side and feeds the bytes, split in small pieces, to a decoder. */
    private static EmbeddedChannel transfer(Object... messages) {
        // Sender and receiver are separate channels, so any state the decoder keeps, such as chunk
        // size, comes only from bytes it receives.
        EmbeddedChannel sender = new EmbeddedChannel(new RtmpEncoder());
        EmbeddedChannel receiver = new EmbeddedChannel(new RtmpDecoder());
        sender.writeOutbound(messages);
        ByteBuf bytes;
        while ((bytes = sender.readOutbound()) != null) {
            while (bytes.isReadable()) {
                // readRetainedSlice gives each piece its own reference for the decoder to release,
                // while the whole buffer is released after; a 130-byte buffer arrives as 50, 50
                // and 30, cutting headers and payloads at arbitrary points.
                receiver.writeInbound(bytes.readRetainedSlice(Math.min(50, bytes.readableBytes())));
            }
            bytes.release();
        }
        return receiver;
    }

    @Test
    public void messageLongerThanOneChunkSurvives() {
        String longText = "x".repeat(1000);
        // At RTMP's standard default chunk size the 1000 characters span many chunks, which the
        // decoder must join again.
        EmbeddedChannel receiver = transfer(new CommandAmf0(7, "say", AbstractMessage.object(AbstractMessage.pair("app", "game")), longText));
        Command command = receiver.readInbound();
        assertEquals("say", command.getName());
        assertEquals(7, command.getTransactionId());
        assertEquals("game", command.getObject().get("app"));
        assertEquals(longText, command.getArg(0));
    }

    @Test
    public void setChunkSizeFromPeerIsHonoured() {
        String longText = "y".repeat(3000);
        // ChunkSize is written first, so the command is encoded at 4096 and the decoder must
        // switch size from the message it just read; that message is also passed on and read
        // before the command.
        EmbeddedChannel receiver = transfer(new ChunkSize(4096), new CommandAmf0(1, "big", null, longText));
        assertEquals(4096, ((ChunkSize) receiver.readInbound()).getValue());
        Command command = receiver.readInbound();
        assertEquals(longText, command.getArg(0));
    }

    @Test
    public void amf0ValuesRoundTrip() {
        Amf0Object object = AbstractMessage.object(AbstractMessage.pair("n", 1.5), AbstractMessage.pair("s", "text"));
        Map<String, Object> ecma = new LinkedHashMap<>();
        ecma.put("k", true);
        Date date = new Date(1700000000000L);
        ByteBuf buf = Unpooled.buffer();
        Amf0Value.encode(buf, 42.0, false, "str", object, null, ecma, new Object[] { 1.0, "two" }, date);

        // Values decode in order with their types kept apart: the object as Amf0Object, the ECMA
        // map as a plain map that is not one, the array as Object[], and null and the Date in
        // place.
        List<Object> values = Amf0Value.decodeAll(buf);
        assertEquals(42.0, values.get(0));
        assertEquals(false, values.get(1));
        assertEquals("str", values.get(2));
        assertEquals(object, values.get(3));
        assertTrue(values.get(3) instanceof Amf0Object);
        assertEquals(null, values.get(4));
        assertEquals(ecma, values.get(5));
        assertFalse(values.get(5) instanceof Amf0Object);
        assertArrayEquals(new Object[] { 1.0, "two" }, (Object[]) values.get(6));
        assertEquals(date, values.get(7));
    }

    @Test
    public void handshakeReportsRtmpeOnlyWhenAsked() {
        RtmpHandshake handshake = new RtmpHandshake();
        // One handshake object decodes two C0/C1 pairs: a C0 of 6 reports RTMPE, and a later C0 of
        // 3 turns the flag off again, so it follows each decode.
        handshake.decodeClient0And1(Unpooled.buffer().writeByte(6).writeZero(RtmpHandshake.HANDSHAKE_SIZE));
        assertTrue(handshake.isRtmpe());
        handshake.decodeClient0And1(Unpooled.buffer().writeByte(3).writeZero(RtmpHandshake.HANDSHAKE_SIZE));
        assertFalse(handshake.isRtmpe());
    }
}
