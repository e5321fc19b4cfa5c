package monterey.test.leaklistener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadUsageRegistry {

    private static volatile ThreadUsageRegistry singleton = null;

    public static ThreadUsageRegistry getSharedInstance() {
        if (singleton != null)
            return singleton;
        // The second check under the class lock keeps two callers who both saw null from each
        // creating an instance.
        synchronized (ThreadUsageRegistry.class) {
            if (singleton != null)
                return singleton;
            singleton = new ThreadUsageRegistry();
            return singleton;
        }
    }

    /** Use leak detection without interfering with shared detection. */
    public static ThreadUsageRegistry newPrivateInstance() {
        return new ThreadUsageRegistry();
    }

    private ThreadUsageRegistry() {
    }

    /**
     * Walks up to the root group so threads in every group are listed, not just the caller's.
     */
    public static Thread[] getCurrentThreads() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        int oldCount = g.activeCount();
        // Thread.enumerate drops threads that don't fit, so a result that reaches oldCount may be
        // cut short and is retried with a larger array. With 10 active threads, oldCount becomes
        // 15 and the array holds 21; a count of 15 to 21 retries with 20 and 27.
        for (;;) {
            oldCount += 5;
            Thread[] threads = new Thread[(int) (1.1 * oldCount + 5)];
            int newCount = g.enumerate(threads, true);
            if (newCount >= oldCount) // retry for more
                continue;
            Thread[] result = new Thread[newCount];
            System.arraycopy(threads, 0, result, 0, newCount);
            return result;
        }
    }

    /**
     * Mark all current threads as expected losses and return whether any
     * still-alive threads were previously unassigned.
     */
    public synchronized boolean assignNewThreads(String owner) {
        // Returns false and leaves the owner map unchanged when no unignored thread is found.
        Set<Thread> newThreads = peekNewThreads(true);
        if (newThreads.isEmpty())
            return false;
        Set<Thread> existing = getLostThreadsByOwner().get(owner);
        if (existing == null) {
            lostThreadsByOwner.put(owner, newThreads);
        } else {
            existing.addAll(newThreads);
        }
        return true;
    }

    /**
     * Return any currently active threads that are still unassigned.
     */
    public Set<Thread> peekNewThreads() {
        return peekNewThreads(false);
    }

    /**
     * Return any currently active threads that are still unassigned.
     * 
     * @param onlyShowAssignableThreads if false, include common but expected
     *        losses to assist in manual tuning.
     * @return the threads that are both active and unassigned
     */
    public Set<Thread> peekNewThreads(boolean onlyShowAssignableThreads) {
        Set<Thread> threads = peekNewThreadsIncludingIgnoreRegex();
        if (threads.isEmpty())
            return threads;
        // Remove everything explicitly excepted from leak tracking:
        Iterator<Thread> it = threads.iterator();
        outer: while (it.hasNext()) {
            Thread thread = it.next();
            // An empty stack trace means the thread has finished or not yet started.
            if (thread.getStackTrace().length < 1) {
                // No stack trace: treat as a dead thread.
                it.remove();
                continue;
            }
            if (!onlyShowAssignableThreads) {
                for (String regex : ignoreNamesRegexButIncludeInPeek) {
                    if (thread.getName().matches(regex)
                            || thread.getClass().getName().matches(regex)) {
                        // Expected loss, kept for tuning: skips the second loop, which would
                        // remove it.
                        continue outer;
                    }
                }
            }
            for (String regex : ignoreNamesRegex) {
                if (thread.getName().matches(regex)
                        || thread.getClass().getName().matches(regex)) {
                    // Acceptable loss.
                    it.remove();
                    // Stop at the first match for the same reason: each element may be removed
                    // only once.
                    break;
                }
            }
        }
        return threads;
    }

    public Set<Thread> peekNewThreadsIncludingIgnoreRegex() {
        Thread[] currentThreads = getCurrentThreads();
        Set<Thread> threads = new LinkedHashSet<>();
        for (Thread thread : currentThreads) {
            threads.add(thread);
        }
        // Removal is by thread identity, so only threads captured by the last ignoreCurrentThreads
        // call, and threads already assigned to an owner, are excluded. While that call hasn't
        // run, the array is empty and excludes nothing.
        for (Thread thread : ignoredThreads) {
            threads.remove(thread);
        }
        for (Set<Thread> assigned : lostThreadsByOwner.values()) {
            threads.removeAll(assigned);
        }
        return threads;
    }

    Thread[] ignoredThreads = new Thread[0];

    public synchronized void ignoreCurrentThreads() {
        ignoredThreads = getCurrentThreads();
    }

    private Map<String, Set<Thread>> lostThreadsByOwner = new LinkedHashMap<>();

    public Map<String, Set<Thread>> getLostThreadsByOwner() {
        return lostThreadsByOwner;
    }

    List<String> ignoreNamesRegex = new ArrayList<>();

    List<String> ignoreNamesRegexButIncludeInPeek = new ArrayList<>();

    public void ignoreThreadNameRegex(String pattern) {
        ignoreThreadNameRegex(pattern, false);
    }

    /**
     * The pattern always goes into ignoreNamesRegex; allowPeeking also adds it to the list that
     * peekNewThreads(false) checks, so that it still shows the matching threads.
     */
    public void ignoreThreadNameRegex(String pattern,
            boolean allowPeeking) {
        this.ignoreNamesRegex.add(pattern);
        if (allowPeeking)
            ignoreNamesRegexButIncludeInPeek.add(pattern);
    }

    /**
     * Matching uses String.matches, so a pattern must cover the whole thread name or class name.
     * For example, "Java.*" hides "JavaThread-1" but not "MyJavaThread".
     */
    public void ignoreCommonAcceptableLosses() {
        ignoreThreadNameRegex("ack-flusher");
        ignoreThreadNameRegex(".*ActiveTicketCache.*", true);
        ignoreThreadNameRegex("Worker-.*");
        ignoreThreadNameRegex("Java.*");
        ignoreThreadNameRegex("AWT.*");
        ignoreThreadNameRegex("Image.*");
        ignoreThreadNameRegex("File Reaper.*");
        ignoreThreadNameRegex("Keep-Alive-Timer");
        ignoreThreadNameRegex("GC Daemon.*");
        ignoreThreadNameRegex("RMI.*");
        ignoreThreadNameRegex(".*resource-usage-dumper");
        ignoreThreadNameRegex(".*resource-usage-logger");
        ignoreThreadNameRegex(".*Attach Listener.*");
        ignoreThreadNameRegex(".*SunPKCS11.*");
    }
}
