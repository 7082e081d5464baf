/*
 * Subtype of GRoomException carrying only a message, so catching GRoomException or GException also
 * catches it.
 */
package nett.server.st.game.exception;

public class GCreateRoomException extends GRoomException
{

    private static final long serialVersionUID = -6004763657734456415L;

    public GCreateRoomException(String message)
    {
        super(message);
    }
}
