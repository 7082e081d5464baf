/*
 * Checked GException subtype that carries only a message and is caught directly or through
 * GException.
 */
package nett.server.st.game.exception;

public class GRequestValidationException extends GException
{

    private static final long serialVersionUID = 4648506521807203972L;

    public GRequestValidationException(String message)
    {
        super(message);
    }

}
