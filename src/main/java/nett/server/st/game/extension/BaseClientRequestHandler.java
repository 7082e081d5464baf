/*
 * Base for the handler of one client command: subclasses implement handleClientRequest and receive
 * the sending user and the JSON parameters. GExtension creates instances by reflection, so a
 * no-argument constructor is needed, and it sets the parent extension and the command before the
 * first call.
 */
package nett.server.st.game.extension;

import nett.server.st.game.ExtensionAPI;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;

import org.json.JSONObject;

public abstract class BaseClientRequestHandler
{
    /**
     * Stays empty until setCmd is called.
     */
    String extCmd = "";
    GExtension parentExtension;

    public BaseClientRequestHandler()
    {
        super();
    }

    public abstract void handleClientRequest(User sender, JSONObject params) throws GException;

    public void setCmd(String cmd)
    {
        this.extCmd = cmd;
    }

    public String getCmd()
    {
        return this.extCmd;
    }
    
    public void setParentExtension(GExtension extension)
    {
        parentExtension =  extension;
    }

    public GExtension getParentExtension()
    {
        return parentExtension;
    }

    /**
     * Throws NullPointerException if the parent extension has not been set yet.
     */
    public ExtensionAPI getApi()
    {
        return parentExtension.getApi();
    }
}
