/*
 * Intermediate GException subtype with only a message; the create-room and join-room exceptions
 * extend it, so one catch covers both.
 */
package nett.server.st.game.exception;

public class GRoomException extends GException
{

    private static final long serialVersionUID = -6169500637767870785L;

    public GRoomException(String message)
    {
        super(message);
    }

}
