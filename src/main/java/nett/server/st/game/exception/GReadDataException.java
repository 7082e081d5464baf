/*
 * Checked GException subtype with only a message; BaseHTTPClientRequestHandler.decode throws it
 * when a request body cannot be read.
 */
package nett.server.st.game.exception;

public class GReadDataException extends GException
{
    private static final long serialVersionUID = 3265064867740301295L;

    public GReadDataException(String message)
    {
        super(message);
    }

}
