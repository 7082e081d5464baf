/*
 * Base for the handler of one server event type: subclasses implement handleServerEvent, and
 * GExtension creates them by reflection and sets the parent before calling them. getApi reaches
 * the parent's ExtensionAPI, so the parent must be set first.
 */
package nett.server.st.game.extension;

import nett.server.st.game.ExtensionAPI;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.exception.GException;

public abstract class BaseServerEventHandler
{
    GExtension parentExtension;

    public BaseServerEventHandler()
    {
        super();
    }

    public abstract void handleServerEvent(GEvent event) throws GException;

    public void setParentExtension(GExtension extension)
    {
        parentExtension = extension;
    }

    public GExtension getParentExtension()
    {
        return parentExtension;
    }

    public ExtensionAPI getApi()
    {
        return parentExtension.getApi();
    }
}
