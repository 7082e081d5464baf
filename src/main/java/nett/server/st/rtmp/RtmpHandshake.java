package nett.server.st.rtmp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import nett.server.st.rtmp.client.ClientOptions;

/**
 * The plain RTMP handshake. Each side sends a version byte (C0/S0) and a 1536-byte block (C1/S1)
 * holding a 4-byte time, 4 version bytes and random filler, then echoes the block it received
 * (C2/S2). A peer version byte asking for RTMPE is only reported; the stream is never decrypted.
 */
public class RtmpHandshake {

    public static final int HANDSHAKE_SIZE = 1536;
    private static final int VERSION_RTMP = 0x03;
    private static final int VERSION_RTMPE = 0x06;

    private final byte[] ownPart1 = new byte[HANDSHAKE_SIZE];
    private byte[] peerPart1;
    private int peerVersionByte;

    public RtmpHandshake() {
        ThreadLocalRandom.current().nextBytes(ownPart1);
        int time = (int) (System.currentTimeMillis() / 1000);
        ownPart1[0] = (byte) (time >>> 24);
        ownPart1[1] = (byte) (time >>> 16);
        ownPart1[2] = (byte) (time >>> 8);
        ownPart1[3] = (byte) time;
        Arrays.fill(ownPart1, 4, 8, (byte) 0);
    }

    /**
     * Client side; the plain handshake needs nothing from the options.
     */
    public RtmpHandshake(ClientOptions options) {
        this();
    }

    public boolean isRtmpe() {
        return peerVersionByte == VERSION_RTMPE;
    }

    /**
     * The 4 version bytes of the peer's first block; all zero for old clients.
     */
    public byte[] getPeerVersion() {
        return Arrays.copyOfRange(peerPart1, 4, 8);
    }

    /**
     * SWF verification needs the hash of a SWF file, which no ClientOptions names, so this stays
     * null.
     */
    public byte[] getSwfvBytes() {
        return null;
    }

    private static ByteBuf version() {
        return Unpooled.buffer(1).writeByte(VERSION_RTMP);
    }

    private void readPart1(ByteBuf in) {
        peerVersionByte = in.readUnsignedByte();
        peerPart1 = new byte[HANDSHAKE_SIZE];
        in.readBytes(peerPart1);
    }

    // ------------------------------------------------------------------ server side

    public void decodeClient0And1(ByteBuf in) {
        readPart1(in);
    }

    public ByteBuf encodeServer0() {
        return version();
    }

    public ByteBuf encodeServer1() {
        return Unpooled.wrappedBuffer(ownPart1.clone());
    }

    public ByteBuf encodeServer2() {
        return Unpooled.wrappedBuffer(peerPart1.clone());
    }

    public void decodeClient2(ByteBuf in) {
        in.skipBytes(HANDSHAKE_SIZE);
    }

    // ------------------------------------------------------------------ client side

    public ByteBuf encodeClient0() {
        return version();
    }

    public ByteBuf encodeClient1() {
        return Unpooled.wrappedBuffer(ownPart1.clone());
    }

    /**
     * Reads S0, S1 and S2 in one go.
     */
    public void decodeServerAll(ByteBuf in) {
        readPart1(in);
        in.skipBytes(HANDSHAKE_SIZE);
    }

    public ByteBuf encodeClient2() {
        return Unpooled.wrappedBuffer(peerPart1.clone());
    }
}
