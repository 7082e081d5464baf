/*
 * Value holder shared by RtmpDecoder, which builds it from chunk headers, and RtmpEncoder, which
 * reads it to write them; only the size can change after construction.
 */
package nett.server.st.rtmp;

import nett.server.st.rtmp.message.MessageType;

/**
 * Chunk message header: chunk stream (channel), timestamp, payload size, message type and message
 * stream id.
 */
public class RtmpHeader {

    private int channelId;
    private int time;
    private int size;
    private MessageType messageType;
    private int streamId;

    /**
     * A header for sending: the chunk stream comes from the message type, with time and stream id
     * 0 and size 0 until the encoder sets it.
     */
    public RtmpHeader(MessageType messageType) {
        this(messageType.getChannel(), 0, 0, messageType, 0);
    }

    public RtmpHeader(int channelId, int time, int size, MessageType messageType, int streamId) {
        this.channelId = channelId;
        this.time = time;
        this.size = size;
        this.messageType = messageType;
        this.streamId = streamId;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getTime() {
        return time;
    }

    public int getSize() {
        return size;
    }

    /**
     * RtmpEncoder calls this with the encoded payload length before writing.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public int getStreamId() {
        return streamId;
    }

    @Override
    public String toString() {
        return "[channel: " + channelId + " time: " + time + " size: " + size + " type: " + messageType
                + " stream: " + streamId + "]";
    }
}
