/*
 * Unchecked exception, so it escapes methods without a throws clause; the constructor that takes
 * an exception copies only its message, not the exception as cause.
 */
package nett.server.st.game.exception;

public class GRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 6051531412656855299L;

    public GRuntimeException(String message)
    {
        super(message);
    }

    public GRuntimeException(Exception err)
    {
        this(err.getMessage());
    }

}
