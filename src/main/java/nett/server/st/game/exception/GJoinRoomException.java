/*
 * Another GRoomException subtype with just a message; catch blocks for GRoomException or
 * GException receive it too.
 */
package nett.server.st.game.exception;

public class GJoinRoomException extends GRoomException
{

    private static final long serialVersionUID = 1518100813543934223L;

    public GJoinRoomException(String message)
    {
        super(message);
    }

}
