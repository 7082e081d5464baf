/*
 * Keeps a listener set per event type and delivers a dispatched event by queuing one task per
 * listener on a thread pool, so listeners run asynchronously and possibly in parallel. init must
 * precede dispatchEvent: it builds the pool and subscribes the extension manager to every type,
 * which destroy undoes before stopping the pool and clearing all sets.
 */
package nett.server.st.manager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.event.IGEventListener;
import nett.server.st.game.scheduler.NamedThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GEventManager {

    private static final Logger log = LoggerFactory.getLogger(GEventManager.class);
    private ThreadPoolExecutor threadPool;
    /**
     * The inner sets are CopyOnWriteArraySet, so dispatchEvent can iterate without locking while
     * add and remove run under the instance lock.
     */
    private final Map<GEventType, Set<IGEventListener>> listenersByEvent;

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public GEventManager() {
        listenersByEvent = new ConcurrentHashMap();
    }

    public synchronized void init() {
        // With an unbounded queue the pool starts extra threads only when the queue rejects a
        // task, which it does not, so tasks beyond the core threads wait in the queue.
        threadPool = new ThreadPoolExecutor(ConfigServer.eventCorePoolSize, ConfigServer.eventMaxPoolSize,
                ConfigServer.eventKeepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                new NamedThreadFactory("GEventManager"));

        log.info("eventCorePoolSize: " + ConfigServer.eventCorePoolSize
                + " eventMaxPoolSize: " + ConfigServer.eventMaxPoolSize
                + " eventKeepAliveTime: " + ConfigServer.eventKeepAliveTime);

        for (GEventType type : GEventType.values()) {
            addEventListener(type, AppNettServer.getInstance().getExtensionManager());
            log.info("INIT:" + type + " -- listener: " + "ExtensionManager");
        }
    }

    public synchronized void destroy() {
        for (GEventType type : GEventType.values()) {
            removeEventListener(type, AppNettServer.getInstance().getExtensionManager());
        }
        // shutdownNow interrupts running handlers and returns queued tasks that never started;
        // those events are not delivered.
        List<Runnable> leftOvers = this.threadPool.shutdownNow();
        int listenerTypes = this.listenersByEvent.size();
        this.listenersByEvent.clear();
        log.info("2GEventManager stopping: " + getClass().getName() + ", Unprocessed tasks: " + leftOvers.size() + "/" + listenerTypes);
    }

    public synchronized void addEventListener(GEventType type, IGEventListener listener) {
        Set<IGEventListener> listeners = listenersByEvent.get(type);
        // Creating the set inside this synchronized method keeps two callers from each installing
        // a set and losing a listener.
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet();
            this.listenersByEvent.put(type, listeners);
        }
        listeners.add(listener);
    }

    public synchronized void removeEventListener(GEventType type, IGEventListener listener) {
        Set<IGEventListener> listeners = this.listenersByEvent.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void dispatchEvent(GEvent event) {
        Set<IGEventListener> listeners = this.listenersByEvent.get(event.getType());
        if ((listeners == null) || (listeners.size() <= 0)) {
            return;
        }

        for (IGEventListener listener : listeners) {
            // Iteration uses a snapshot of the set, so a listener removed during dispatch may
            // still receive this event; order among listeners is not guaranteed.
            this.threadPool.execute(new GEventRunner(listener, event));
        }
    }

    private static final class GEventRunner implements Runnable {

        private final IGEventListener listener;
        private final GEvent event;

        public GEventRunner(IGEventListener listener, GEvent event) {
            this.listener = listener;
            this.event = event;
        }

        @Override
        public void run() {
            try {
                this.listener.handleServerEvent(this.event);
            } catch (Exception e) {
                log.error("Error in event handler: " + e + ", Event: " + this.event + " Listener: " + this.listener, e);
            }
        }
    }
}
