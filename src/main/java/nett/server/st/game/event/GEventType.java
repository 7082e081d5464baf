/*
 * Kinds of server event; GExtension uses the type as the key when it picks which registered event
 * handler runs.
 */
package nett.server.st.game.event;

public enum GEventType
{
    SERVER_READY,
    ZONE_ADDED,
    ROOM_ADDED,
    USER_JOIN_ROOM,
    USER_LEAVE_ROOM,
    ROOM_REMOVED,
    USER_LOGIN,
    USER_JOIN_ZONE,
    USER_DISCONNECT,
    USER_LOGOUT
}
