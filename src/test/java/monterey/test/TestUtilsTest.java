/*
 * Checks the polling helpers in TestUtils: assertEventually with a value that another thread sets,
 * and failing after its timeout. It also covers assertEqualsEventually on lists and sets,
 * assertSucceedsEventually returning a value or rethrowing, assertContinually failing once its
 * condition turns false, and sleep under interrupt.
 */
package monterey.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.testng.annotations.Test;

public class TestUtilsTest {

    @Test
    public void assertEventuallyReturnsOnceAnotherThreadSetsTheValue() throws Exception {
        final AtomicReference<String> value = new AtomicReference<String>();
        Thread setter = new Thread(new Runnable() {
            @Override public void run() {
                // The 50 ms delay means the first polls see null, so the helper has to retry
                // rather than decide on its first look.
                TestUtils.sleep(50);
                value.set("done");
            }});
        setter.start();
        TestUtils.assertEventually(new Supplier<String>() {
            @Override public String get() {
                return value.get();
            }
        }, Predicates.equalTo("done"), 5000);
        setter.join();
    }

    @Test(expectedExceptions = AssertionError.class, expectedExceptionsMessageRegExp = ".*; still waiting.*")
    public void assertEventuallyFailsAfterTimeoutWithMessage() {
        TestUtils.assertEventually(Suppliers.ofInstance("x"), Predicates.equalTo("y"), "still waiting", 20);
    }

    @Test
    public void assertEqualsEventuallyComparesListsByOrderAndSetsByMembership() {
        List<Integer> actual = new ArrayList<Integer>(Arrays.asList(1, 2));
        TestUtils.assertEqualsEventually(actual, Arrays.asList(1, 2), 20);
        // The set {2, 1} is expected to match the list [1, 2], while the list [2, 1] below must
        // not, so a set is compared by membership and a list by order.
        TestUtils.assertEqualsEventually(actual, new HashSet<Integer>(Arrays.asList(2, 1)), 20);
        try {
            TestUtils.assertEqualsEventually(actual, Arrays.asList(2, 1), 20);
        } catch (AssertionError e) {
            return;
        }
        fail("a list in another order matched");
    }

    @Test
    public void assertSucceedsEventuallyReturnsValueAfterFailedAttempts() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        Integer result = TestUtils.assertSucceedsEventually(new Callable<Integer>() {
            @Override public Integer call() {
                // Attempts 1 and 2 throw and attempt 3 returns, so the helper has to retry past
                // exceptions and hand back 3.
                if (attempts.incrementAndGet() < 3) throw new IllegalStateException("not yet");
                return attempts.get();
            }}, 5000);
        assertEquals(result, Integer.valueOf(3));
    }

    @Test
    public void assertSucceedsEventuallyRethrowsLastExceptionUnchanged() throws Exception {
        final AtomicReference<IOException> last = new AtomicReference<IOException>();
        try {
            TestUtils.assertSucceedsEventually(new Callable<Object>() {
                @Override public Object call() throws IOException {
                    last.set(new IOException("attempt failed"));
                    throw last.get();
                }}, 20);
            fail("no exception");
        } catch (IOException e) {
            // assertSame shows that the caught exception is the very object the last attempt
            // threw, not a wrapper around it.
            assertSame(e, last.get());
        }
    }

    @Test(expectedExceptions = AssertionError.class)
    public void assertContinuallyFailsWhenPredicateTurnsFalse() {
        // The condition holds for about 20 ms and then turns false, well inside the 5000 ms
        // window, so the helper has to fail early.
        final long end = System.currentTimeMillis() + 20;
        TestUtils.assertContinually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                return System.currentTimeMillis() < end;
            }
        }, Predicates.equalTo(true), 5000);
    }

    @Test
    public void sleepReturnsEarlyWhenInterruptedAndKeepsTheFlag() {
        long start = System.currentTimeMillis();
        // Setting the interrupt flag first makes the sleep return at once; Thread.interrupted then
        // checks that the flag is still set and clears it for later tests.
        Thread.currentThread().interrupt();
        TestUtils.sleep(5000);
        assertTrue(Thread.interrupted());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
