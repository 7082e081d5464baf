/*
 * Checked GException subtype holding only a message; a catch of GException also receives it.
 */
package nett.server.st.game.exception;

public class GNullException extends GException
{
    private static final long serialVersionUID = 7174351711249263279L;

    public GNullException(String message)
    {
        super(message);
    }

}
