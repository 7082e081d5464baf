/*
 * Loads one extension per zone from a jar and forwards each server event to the extension of the
 * event's zone, on the event manager's pool threads. After an extension handles a system event, a
 * follow-up command class carried in the event is created and run with its request. Login
 * exceptions become a login error sent to the request's sender; other exceptions are logged and
 * dropped. The manager subscribes to every event type on each load and unsubscribes once no
 * extension remains.
 */
package nett.server.st.manager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.controller.IControllerCommand;
import nett.server.st.data.Session;
import nett.server.st.game.GErrorCode;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.event.GEventSysParam;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.event.GSystemEvent;
import nett.server.st.game.event.IGEventListener;
import nett.server.st.game.exception.GExtensionException;
import nett.server.st.game.exception.GLoginException;
import nett.server.st.game.extension.GExtension;
import nett.server.st.game.message.IRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionManager implements IGEventListener {

    private static final Logger log = LoggerFactory.getLogger(ExtensionManager.class);
    /**
     * Keyed by zone name; putting a new extension for a name replaces the old entry without
     * calling its destroy.
     */
    private final ConcurrentMap<String, GExtension> extensionsByZone;

    public void init() {
    }

    public ExtensionManager() {
        extensionsByZone = new ConcurrentHashMap<>();
    }

    /**
     * Destroys and forgets every extension but leaves this manager's event registrations in place.
     */
    public void destroy() {
        for (GExtension extension : this.extensionsByZone.values()) {
            extension.destroy();
        }

        this.extensionsByZone.clear();
    }

    /**
     * Once the last zone extension is gone, this manager unregisters from every event type.
     * Loading a new extension registers it again.
     */
    public void destroyExtension(String zoneName) {
        GExtension extension = extensionsByZone.remove(zoneName);
        if (extension != null) {
            extension.destroy();
        }

        if (this.extensionsByZone.size() == 0) {
            for (GEventType type : GEventType.values()) {
                AppNettServer.getInstance().getEventManager().removeEventListener(type, this);
            }
        }
    }

    @Override
    public void handleServerEvent(GEvent event) throws Exception {
        // Every event must carry a ZONE parameter; its name picks the extension.
        Zone zone = (Zone) event.getParameter(GEventParam.ZONE);
        GExtension extension = this.extensionsByZone.get(zone.getName());
        if (extension != null) {
            try {
                extension.handleServerEvent(event);
                // The command runs only if the extension returned normally, and on the same pool
                // thread.
                if (event instanceof GSystemEvent) {
                    this.executeEventCommand((GSystemEvent) event);
                }
            } catch (GLoginException logErr) {
                // Catches login failures from the extension or the follow-up command; the event is
                // cast to a system event to reach its request.
                this.handleLoginException((GSystemEvent) event, logErr, zone.getName());
            } catch (Exception ex) {
                log.error("Zone:" + zone.getName() + " Event: " + event.getType().toString()
                        + " | " + event.toString()
                        + " \r\n Exception: " + ex.getMessage()
                        + " | getStackTrace: " + ex.getStackTrace().toString()
                        + " | getLocalizedMessage: " + ex.getLocalizedMessage()
                        + " | errorString: " + ex.toString(), ex);
            }
        } else {
            log.debug("zone:" + zone.getName() + " -- extension is Null. " + event.getType());
        }
    }

    private void executeEventCommand(GSystemEvent sysEvent) throws Exception {
        // Both the command class and the request must be present; the class is instantiated
        // through its no-arg constructor on every event.
        Class commandClass = (Class) sysEvent.getSysParameter(GEventSysParam.NEXT_COMMAND);
        IRequest request = (IRequest) sysEvent.getSysParameter(GEventSysParam.REQUEST_OBJ);

        if ((commandClass != null) && (request != null)) {
            IControllerCommand command = (IControllerCommand) commandClass.newInstance();
            command.execute(request);
        }
    }

    private void handleLoginException(GSystemEvent sysEvent, GLoginException logErr, String zoneName) {
        IRequest request = (IRequest) sysEvent.getSysParameter(GEventSysParam.REQUEST_OBJ);
        Session sender = request.getSender();
        // Every login exception maps to the extension-handler error code, with only the message
        // varying.
        int errorCode = GErrorCode.ERROR_EXTENTION_HANDLER.getId();
        AppNettServer.getInstance().getResponseApi().notifyLoginError(errorCode, logErr.getMessage(), zoneName, sender);
    }

    public GExtension loadExtension(String extensionFile, String className, Zone parentZone) throws GExtensionException {
        GExtension extension = null;

        try {
            String path = System.getProperty("user.dir");
            String configUrl = path + ConfigServer.EXTENSION_JAR_FOLDER + extensionFile;
            File jarFile = new File(configUrl);
            // Each load gets a new class loader with this class's loader as parent, so the
            // extension can use server classes.
            ClassLoader extensionClassLoader = new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, getClass().getClassLoader());
            Class<?> extensionClass = extensionClassLoader.loadClass(className);
            extension = (GExtension) extensionClass.newInstance();
            // The zone is set before init so init can use it; the map entry and the listener
            // registration come only after init returns.
            extension.setZone(parentZone);
            extension.init();
            this.extensionsByZone.put(parentZone.getName(), extension);
            for (GEventType type : GEventType.values()) {
                AppNettServer.getInstance().getEventManager().addEventListener(type, this);
            }
            parentZone.setExtension(extension);
            return extension;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new GExtensionException("Extension boot error. " + e.getMessage());
        }
    }

    public GExtension getZoneExtension(String zoneName) {
        return extensionsByZone.get(zoneName);
    }

    /**
     * Stores the extension under its parent zone's name without calling init or registering for
     * events.
     */
    public void addExtension(GExtension extension) {
        this.extensionsByZone.put(extension.getParentZone().getName(), extension);
    }
}
