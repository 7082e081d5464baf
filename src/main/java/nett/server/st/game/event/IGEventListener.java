/*
 * Callback contract for receiving server events; GExtension implements it to route each event to
 * its registered handler.
 */
package nett.server.st.game.event;

public interface IGEventListener
{
    public void handleServerEvent(GEvent event) throws Exception;
}
