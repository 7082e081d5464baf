/*
 * Checked exception carrying a message; it extends Exception directly, so catching GException does
 * not catch it.
 */
package nett.server.st.game.exception;

public class GBanException extends Exception
{
    private static final long serialVersionUID = -3622152192021022572L;

    public GBanException(String message)
    {
        super(message);
    }
}
