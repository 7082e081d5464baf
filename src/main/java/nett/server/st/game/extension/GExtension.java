/*
 * Routes server events and client commands to handler classes that subclasses register by event
 * type or command string, and creates the handler instances by reflection. Subclasses implement
 * init and destroy and call addEventHandler and addRequestHandler. On dispatch the class is looked
 * up and a new instance is created, unless the class is annotated SINGLE_INSTANCE and an instance
 * is already cached. Each new handler gets this extension as its parent, and request handlers also
 * get their command key. One cache keyed by class serves both kinds of handler, and removing a
 * registration also evicts that class from it. The class also sends responses through the server
 * API and reports its registrations as JSON.
 */
package nett.server.st.game.extension;

import admin.nett.server.st.AD_CMD;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nett.server.st.AppNettServer;
import nett.server.st.data.Session;
import nett.server.st.game.ExtensionAPI;
import nett.server.st.game.Instantiation;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.event.IGEventListener;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.util.Utilities;
import nett.server.st.util.ZoneUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GExtension implements IGEventListener
{
    private static final Logger log = LoggerFactory.getLogger(GExtension.class);

    /**
     * Holds one handler class per event type; registering the same type again replaces the earlier
     * class.
     */
    private ConcurrentHashMap<GEventType, Class<? extends BaseServerEventHandler>> _eventHandler = new ConcurrentHashMap<GEventType, Class<? extends BaseServerEventHandler>>();
    /**
     * Holds one handler class per command string; subclasses can reach it directly because it is
     * protected.
     */
    protected ConcurrentHashMap<String, Class<? extends BaseClientRequestHandler>> _requestHandler = //
            new ConcurrentHashMap<String, Class<? extends BaseClientRequestHandler>>();
    /**
     * Holds only instances of SINGLE_INSTANCE classes and is shared by event and request handlers.
     * Because it is keyed by class, a class registered under several commands gets one instance,
     * which keeps the command it was created with.
     */
    protected ConcurrentHashMap<Class, Object> _cachedHandlers = new ConcurrentHashMap<Class, Object>();

    private ExtensionAPI exApi;
    private Zone ownerZone;
    /**
     * Here the flag is only stored and reported by showInfo and toJson.
     */
    private boolean serverStoped;

    public boolean isServerStoped()
    {
        return serverStoped;
    }

    public void setServerStoped(boolean serverStoped)
    {
        this.serverStoped = serverStoped;
    }

    public ExtensionAPI getApi()
    {
        return exApi;
    }

    /**
     * The ExtensionAPI is bound to this instance at construction, so getApi never returns null.
     */
    public GExtension()
    {
        serverStoped = false;
        exApi = new ExtensionAPI(this);
    }

    public String getLevel()
    {
        return "ZONE";
    }

    public String getZoneName()
    {
        // Depends on setZone having been called first; with no zone set, getParentZone returns
        // null and this call fails.
        return getParentZone().getName();
    }

    public Zone getParentZone()
    {
        return ownerZone;
    }

    public void setZone(Zone ownerZone)
    {
        this.ownerZone = ownerZone;
    }

    public abstract void init();

    public abstract void destroy();

    /*
     * ---------------------------------------------------------------- SERVER
     * EVENT HANLDER
     * ----------------------------------------------------------------
     */

    public void addEventHandler(GEventType eventType, Class<? extends BaseServerEventHandler> handlerClass)
    {
        // Replacing a class leaves the old class's cached instance in _cachedHandlers; only the
        // remove methods evict.
        _eventHandler.put(eventType, handlerClass);
    }

    public void removeEventHandler(GEventType eventType)
    {
        // remove returns null when the type was not registered, and removecachedHandlers ignores
        // null.
        Class<? extends BaseServerEventHandler> handlerClass = _eventHandler.remove(eventType);
        removecachedHandlers(handlerClass);
    }

    /**
     * Evicts by class, so it also drops the shared instance for any other key that maps to the
     * same class.
     */
    public void removecachedHandlers(Class<?> clazz)
    {
        if (clazz != null)
        {
            _cachedHandlers.remove(clazz);
        }
    }

    /*
     * ---------------------------------------------------------------- CLIENT
     * REQUEST HANDLER
     * ----------------------------------------------------------------
     */

    public void addRequestHandler(String cmd, Class<? extends BaseClientRequestHandler> handlerClass)
    {
        _requestHandler.put(cmd, handlerClass);
    }

    public void removeRequestHandler(String cmd)
    {
        Class<? extends BaseClientRequestHandler> handlerClass = _requestHandler.remove(cmd);
        removecachedHandlers(handlerClass);
    }

    /*
     * ---------------------------------------------------------------- DISPATCH
     * ----------------------------------------------------------------
     */

    /**
     * Dispatches a server event to the handler registered for its type.
     */
    @Override
    public void handleServerEvent(GEvent event) throws GException
    {

        GEventType eventType = event.getType();
        if (_eventHandler != null)
        {
            try
            {
                // The GEventType overload is chosen by the argument's static type. A null result
                // means no class is registered, and the event is then ignored without error.
                BaseServerEventHandler handler = (BaseServerEventHandler) getHandlerInstance(eventType);
                if (handler != null)
                {
                    handler.handleServerEvent(event);
                }
            }
            catch (InstantiationException ex)
            {
                // Reflection failures are logged and swallowed, so the caller does not see an
                // exception.
                log.error("Error InstantiationException: " + ex.getMessage(), ex);
            }
            catch (IllegalAccessException ex)
            {
                log.error("Error IllegalAccessException: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Dispatches a client request to the handler registered for the command,
     * falling back to the REQUEST_WRONG handler.
     */
    public void handleClientRequest(String cmd, User sender, JSONObject params) throws GException
    {
        if (_requestHandler != null)
        {
            try
            {
                // If the command is not registered, the handler for REQUEST_WRONG is used instead.
                // For example, an unregistered "foo" reaches the REQUEST_WRONG handler, whose cmd
                // is the REQUEST_WRONG key, not "foo".
                BaseClientRequestHandler handler = (BaseClientRequestHandler) getHandlerInstance(cmd);
                if (handler == null)
                {
                    handler = (BaseClientRequestHandler) getHandlerInstance(AD_CMD.REQUEST_WRONG.getCmd());
                }

                if (handler != null)
                {
                    handler.handleClientRequest(sender, params);
                }
                else
                {
                    // This branch is reached only when neither the command nor REQUEST_WRONG has a
                    // registered class.
                    String msg = "Request handler not found: '" + cmd + "'. Make sure the handler is registered in your extension using addRequestHandler()";
                    log.info(msg);
                    throw new GRuntimeException(msg);
                }
            }
            catch (InstantiationException ex)
            {
                // These are logged at info level and not rethrown, unlike the GRuntimeException
                // above.
                log.info("Error InstantiationException: " + ex.getMessage(), ex);
            }
            catch (IllegalAccessException ex)
            {
                log.info("Error IllegalAccessException: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Get the instance of the event handler registered for the event type
     * 
     * @param eventType
     * @return the Object
     * @throws InstantiationException
     *             the instantiation exception
     * @throws IllegalAccessException
     *             the illegal access exception
     */
    private synchronized Object getHandlerInstance(GEventType eventType) throws InstantiationException, IllegalAccessException
    {
        // Both overloads are synchronized on this, so checking the cache and creating an instance
        // cannot overlap. Without the lock, two threads could each create a SINGLE_INSTANCE
        // handler.
        Class handlerClass = _eventHandler.get(eventType);
        if (handlerClass == null)
            return null;

        Object handler = _cachedHandlers.get(handlerClass);
        if (handler != null)
            return handler;

        // This needs an accessible no-argument constructor. Otherwise it throws the checked
        // exceptions that the dispatch methods catch.
        handler = handlerClass.newInstance();

        // The parent is set before the handler is cached or returned, so a handler always sees its
        // extension when it runs.
        if (handler instanceof BaseServerEventHandler)
        {
            ((BaseServerEventHandler) handler).setParentExtension(this);
        }

        // Without the annotation, or with any other mode, nothing is cached, and each dispatch
        // works on a fresh instance.
        if (handlerClass.isAnnotationPresent(Instantiation.class))
        {
            Instantiation instAnnotation = (Instantiation) handlerClass.getAnnotation(Instantiation.class);
            if (instAnnotation.value() == Instantiation.InstantiationMode.SINGLE_INSTANCE)
            {
                _cachedHandlers.put(handlerClass, handler);
            }
        }

        return handler;
    }

    protected synchronized Object getHandlerInstance(String key) throws InstantiationException, IllegalAccessException
    {
        // Same flow as the event overload, but it reads _requestHandler and is protected so
        // subclasses can use it.
        Class handlerClass = _requestHandler.get(key);
        if (handlerClass == null)
            return null;

        Object handler = _cachedHandlers.get(handlerClass);
        if (handler != null)
            return handler;

        handler = handlerClass.newInstance();

        if (handler instanceof BaseClientRequestHandler)
        {
            ((BaseClientRequestHandler) handler).setParentExtension(this);
            ((BaseClientRequestHandler) handler).setCmd(key);
        }

        if (handlerClass.isAnnotationPresent(Instantiation.class))
        {
            Instantiation instAnnotation = (Instantiation) handlerClass.getAnnotation(Instantiation.class);
            if (instAnnotation.value() == Instantiation.InstantiationMode.SINGLE_INSTANCE)
            {
                _cachedHandlers.put(handlerClass, handler);
            }
        }
        return handler;
    }

    public void send(String cmdName, JSONObject params, List<Session> recipients)
    {
        // Delegates to the AppNettServer singleton's API and passes null as the last argument.
        AppNettServer.getInstance().getApi().sendExtensionResponse(cmdName, params, recipients, null);
    }

    public void send(String cmdName, JSONObject params, User recipient)
    {
        AppNettServer.getInstance().getApi().sendExtensionResponse(cmdName, params, recipient, null);
    }

    public JSONObject showInfo()
    {
        // Unlike toJson, this passes the request map to JSONObject as it is, without converting
        // classes to names. It also adds the zone's XML config, which needs ownerZone to be set.
        JSONObject jEventHandler = new JSONObject(convertEvent(_eventHandler));
        JSONObject jRequestHandler = new JSONObject(_requestHandler);
        JSONObject jCachedHandlers = new JSONObject(convertCached(_cachedHandlers));
        String zoneConfig = ZoneUtils.getConfigZoneXml(ownerZone.getName());

        JSONObject jrs = new JSONObject();

        jrs.put("EventHandler", jEventHandler);
        jrs.put("RequestHandler", jRequestHandler);
        jrs.put("CachedHandlers", jCachedHandlers);
        // The zone config is read through ZoneUtils by zone name and converted to JSON by
        // Utilities.xmlToJson.
        jrs.put("ZoneConfig", Utilities.xmlToJson(zoneConfig));
        jrs.put("IsServerStoped", isServerStoped());

        return jrs;
    }

    public JSONObject toJson()
    {
        JSONObject jEventHandler = new JSONObject(convertEvent(_eventHandler));
        // Request handlers are reported as command to class name, using convertExt.
        JSONObject jRequestHandler = new JSONObject(convertExt(_requestHandler));
        JSONObject jCachedHandlers = new JSONObject(convertCached(_cachedHandlers));

        JSONObject jrs = new JSONObject();

        jrs.put("EventHandler", jEventHandler);
        jrs.put("RequestHandler", jRequestHandler);
        jrs.put("CachedHandlers", jCachedHandlers);
        jrs.put("IsServerStoped", isServerStoped());

        return jrs;
    }

    /**
     * Turns enum keys into their name() and handler classes into their fully qualified names, so
     * the map can be put into a JSONObject. For example, a key LOGIN mapped to a class
     * pkg.LoginHandler gives "LOGIN" to "pkg.LoginHandler".
     */
    private Map<String, Object> convertEvent(ConcurrentHashMap<GEventType, Class<? extends BaseServerEventHandler>> map)
    {
        Map<String, Object> newMap = new HashMap<String, Object>();
        for (Map.Entry<GEventType, Class<? extends BaseServerEventHandler>> entry : map.entrySet())
        {
            try
            {
                if (entry.getKey() instanceof GEventType)
                {
                    GEventType key = entry.getKey();
                    newMap.put(key.name(), entry.getValue().getName());
                }
            }
            catch (ClassCastException e)
            {
                log.error("ERROR: " + entry.getKey() + " -> " + entry.getValue() + " not added, as " + entry.getValue() + " is not a String");
            }
        }
        return newMap;
    }

    /**
     * Keeps the command string as the key and reports the handler class by name.
     */
    private Map<String, Object> convertExt(ConcurrentHashMap<String, Class<? extends BaseClientRequestHandler>> map)
    {
        Map<String, Object> newMap = new HashMap<String, Object>();
        for (Map.Entry<String, Class<? extends BaseClientRequestHandler>> entry : map.entrySet())
        {
            try
            {
                if (entry.getKey() instanceof String)
                {
                    String key = entry.getKey();
                    newMap.put(key, entry.getValue().getName());
                }
            }
            catch (ClassCastException e)
            {
                log.error("ERROR: " + entry.getKey() + " -> " + entry.getValue() + " not added, as " + entry.getValue() + " is not a String");
            }
        }
        return newMap;
    }

    private Map<String, Object> convertCached(ConcurrentHashMap<Class, Object> map)
    {
        Map<String, Object> newMap = new HashMap<String, Object>();
        for (Map.Entry<Class, Object> entry : map.entrySet())
        {
            try
            {
                if (entry.getKey() instanceof Class)
                {
                    Class key = entry.getKey();
                    // The value is the cached instance's toString, so what appears depends on the
                    // handler class.
                    newMap.put(key.getName(), entry.getValue().toString());
                }
            }
            catch (ClassCastException e)
            {
                log.error("ERROR: " + entry.getKey() + " -> " + entry.getValue() + " not added, as " + entry.getValue() + " is not a String");
            }
        }
        return newMap;
    }
}
