/*
 * Keys for the second, system-level map that GSystemEvent keeps alongside the ordinary event
 * parameters.
 */
package nett.server.st.game.event;

public enum GEventSysParam
{
    REQUEST_OBJ, NEXT_COMMAND
}
