/*
 * Checked GException subtype holding only a message, catchable on its own or as GException.
 */
package nett.server.st.game.exception;

public class GLoginException extends GException
{

    private static final long serialVersionUID = 5554190909205165630L;

    public GLoginException(String message)
    {
        super(message);
    }

}
