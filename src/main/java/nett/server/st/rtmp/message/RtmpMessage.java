/*
 * An RTMP message exposes its header and encodes to, or decodes from, a Netty ByteBuf.
 */
package nett.server.st.rtmp.message;

import io.netty.buffer.ByteBuf;

import nett.server.st.rtmp.RtmpHeader;

public interface RtmpMessage {

    RtmpHeader getHeader();

    ByteBuf encode();

    void decode(ByteBuf in);

}
