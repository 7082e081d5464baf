/*
 * Base checked exception for the game server; most exception types in this package extend it,
 * directly or through GRoomException.
 */
package nett.server.st.game.exception;

public class GException extends Exception
{
    private static final long serialVersionUID = -4374382230034783007L;

    public GException(String message)
    {
        super(message);
    }
}
