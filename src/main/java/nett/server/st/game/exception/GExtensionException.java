/*
 * Checked GException subtype holding only a message, so callers can catch it apart from its
 * siblings.
 */
package nett.server.st.game.exception;

public class GExtensionException extends GException
{

    private static final long serialVersionUID = 2981930669651503200L;

    public GExtensionException(String message)
    {
        super(message);
    }

}
