/*
 * Checked GException subtype that carries a message and nothing else, caught directly or as
 * GException.
 */
package nett.server.st.game.exception;

public class GParseException extends GException
{
    private static final long serialVersionUID = 9067552847207823045L;

    public GParseException(String message)
    {
        super(message);
    }

}
