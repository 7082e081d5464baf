package nett.server.st.rtmp.message;

/**
 * RTMP message type ids, as carried in the type byte of a chunk message header.
 */
public enum MessageType {
    CHUNK_SIZE(1),
    BYTES_READ(3),
    CONTROL(4),
    WINDOW_ACK_SIZE(5),
    SET_PEER_BW(6),
    AUDIO(8),
    VIDEO(9),
    METADATA_AMF3(15),
    COMMAND_AMF3(17),
    METADATA_AMF0(18),
    COMMAND_AMF0(20),
    AGGREGATE(22);

    private final int id;

    private MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Protocol control messages (ids 1 to 6) travel on chunk stream 2, everything else on 3.
     */
    public int getChannel() {
        return id <= 6 ? 2 : 3;
    }

    /**
     * Returns null for an id this server does not handle.
     */
    public static MessageType valueOf(int id) {
        for (MessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
