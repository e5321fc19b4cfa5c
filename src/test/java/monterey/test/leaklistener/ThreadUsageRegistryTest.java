/*
 * Checks ThreadUsageRegistry on private instances: which threads count as new once the current
 * threads and a name pattern are ignored, and how assigning new threads to an owner files each
 * thread once. Threads started here sleep for a minute and are interrupted and joined after each
 * test.
 */
package monterey.test.leaklistener;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import monterey.test.TestUtils;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class ThreadUsageRegistryTest {

    private final List<Thread> started = new ArrayList<Thread>();

    private Thread startThread(String name) {
        Thread thread = CloudsoftTestFixtureTest.startSleepingThread(name, new Runnable() {
            @Override public void run() {
                TestUtils.sleep(60000);
            }});
        started.add(thread);
        return thread;
    }

    /**
     * alwaysRun makes this run after failed tests too, so sleeping threads don't outlive their
     * test.
     */
    @AfterMethod(alwaysRun = true)
    public void endThreads() throws InterruptedException {
        for (Thread thread : started) {
            thread.interrupt();
            thread.join();
        }
        started.clear();
    }

    @Test
    public void newThreadsLeaveOutIgnoredOnes() {
        ThreadUsageRegistry registry = ThreadUsageRegistry.newPrivateInstance();
        registry.ignoreCurrentThreads();
        registry.ignoreThreadNameRegex("ignored-.*");
        Thread fresh = startThread("fresh");
        Thread ignored = startThread("ignored-1");
        Set<Thread> threads = registry.peekNewThreads();
        assertTrue(threads.contains(fresh));
        assertFalse(threads.contains(ignored));
        // The test thread already existed when ignoreCurrentThreads ran, so it must not appear
        // here.
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    public void assignNewThreadsFilesOnlyUnassignedThreads() {
        ThreadUsageRegistry registry = ThreadUsageRegistry.newPrivateInstance();
        registry.ignoreCurrentThreads();
        Thread first = startThread("first");
        assertTrue(registry.assignNewThreads("a"));
        Thread second = startThread("second");
        assertTrue(registry.assignNewThreads("b"));
        Set<Thread> ofB = registry.getLostThreadsByOwner().get("b");
        assertTrue(ofB.contains(second));
        assertFalse(ofB.contains(first));
        // No thread has started since "b" was assigned, so "c" gets nothing and the call returns
        // false.
        assertFalse(registry.assignNewThreads("c"));
        assertTrue(registry.peekNewThreads().isEmpty());
    }
}
