/*
 * GException subtype holding only a message, caught as itself or through GException like its
 * siblings.
 */
package nett.server.st.game.exception;

public class JwtValidateExpception extends GException 
{

    private static final long serialVersionUID = -6993260419994377375L;

    public JwtValidateExpception(String message) 
    {
        super(message);
    }

}
