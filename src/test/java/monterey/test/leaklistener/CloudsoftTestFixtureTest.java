/*
 * Runs CloudsoftTestFixture's setup and teardown by hand with a 200 ms natural-death timeout. It
 * checks teardown against four threads: one that ends by itself, one that sleeps until
 * interrupted, one that swallows interrupts, and one that threw. The expected message shows which
 * step ended each leaked thread.
 */
package monterey.test.leaklistener;

import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import monterey.test.TestUtils;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class CloudsoftTestFixtureTest {

    private CloudsoftTestFixture fixture;

    /**
     * Starts a thread and waits until it sleeps, so that it shows a stack trace to the detector.
     */
    static Thread startSleepingThread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.start();
        // Yields until the thread is in a timed wait, so it is running its body, not still
        // starting, when the caller carries on.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        return thread;
    }

    @BeforeMethod
    public void setUp() throws Exception {
        fixture = new CloudsoftTestFixture() {
            // A short timeout, so tests that leave a sleeping thread behind don't wait long in
            // teardown.
            @Override protected long getNaturalThreadDeathTimeout() {
                return 200;
            }
        };
        fixture.cloudsoftSetUp();
    }

    @Test
    public void threadThatEndsBySelfPasses() throws Exception {
        startSleepingThread("ends-by-itself", new Runnable() {
            @Override public void run() {
                // 50 ms is well under the 200 ms timeout, so this thread ends without help and
                // teardown passes.
                TestUtils.sleep(50);
            }});
        fixture.cloudsoftTearDown();
    }

    @Test
    public void sleepingThreadFailsAfterInterrupt() throws Exception {
        startSleepingThread("sleeper", new Runnable() {
            @Override public void run() {
                TestUtils.sleep(60000);
            }});
        assertTearDownFails("only cleaned up after interrupt");
    }

    @Test
    public void threadIgnoringInterruptsFailsAfterStop() throws Exception {
        startSleepingThread("deaf", new Runnable() {
            @Override public void run() {
                // The loop catches and drops each InterruptedException, so an interrupt on its own
                // never ends this thread.
                while (true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // ignored on purpose
                    }
                }
            }});
        assertTearDownFails("only cleaned up after Thread.stop");
    }

    @Test
    public void exceptionInAnotherThreadFailsTearDown() throws Exception {
        final RuntimeException failure = new RuntimeException("boom");
        Thread thrower = new Thread(new Runnable() {
            @Override public void run() {
                throw failure;
            }});
        thrower.start();
        // Joining first means the exception has already been thrown when teardown runs; the test
        // expects it as the cause.
        thrower.join();
        try {
            fixture.cloudsoftTearDown();
            fail("teardown passed");
        } catch (IllegalThreadStateException e) {
            assertSame(e.getCause(), failure);
        }
    }

    private void assertTearDownFails(String expected) throws Exception {
        try {
            fixture.cloudsoftTearDown();
        } catch (AssertionError e) {
            assertTrue(e.getMessage().contains(expected), e.getMessage());
            return;
        }
        fail("teardown passed");
    }
}
