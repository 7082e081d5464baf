/*
 * Builds non-daemon threads named "<name>-N", with N counting up from 1 per factory, in the
 * security manager's thread group when one is installed or else the caller's group.
 */
package nett.server.st.game.scheduler;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    final ThreadGroup group;
    /**
     * Incremented atomically, so concurrent newThread calls never share a number.
     */
    final AtomicInteger threadNumber = new AtomicInteger(1);
    final String namePrefix;
    final PRIORITY levelPriority;

    public NamedThreadFactory(String name) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = name + "-";
        this.levelPriority = PRIORITY.NO_PRIORITY;
    }

    public NamedThreadFactory(String name, PRIORITY priority) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = name + "-";
        this.levelPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
        // A new thread inherits daemon status and priority from the thread that creates it, so
        // both are reset here; NO_PRIORITY forces normal priority and any other value uses its
        // level().
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (levelPriority.equals(PRIORITY.NO_PRIORITY)) {
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
        } else {
            t.setPriority(levelPriority.level());
        }

        return t;
    }
}
