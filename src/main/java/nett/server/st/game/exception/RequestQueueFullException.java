/*
 * Checked GException subtype with only a message, catchable on its own or as GException.
 */
package nett.server.st.game.exception;

public class RequestQueueFullException extends GException
{
    private static final long serialVersionUID = -2045720413136579056L;

    public RequestQueueFullException(String message)
    {
        super(message);
    }

}
