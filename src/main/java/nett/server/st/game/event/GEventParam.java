/*
 * Keys for the parameter map a GEvent carries, naming the zone, room, user, session, login and
 * room data an event can hold.
 */
package nett.server.st.game.event;

public enum GEventParam
{
    ZONE,
    ROOM,
    USER,
    PLAYER_ID,
    IS_CHANGE_OWNER,
    SESSION,
    LOGIN_NAME,
    LOGIN_PASSWORD,
    LOGIN_IN_DATA,
    JOINED_ROOM,
    ROOM_TEMP_DATA
}
