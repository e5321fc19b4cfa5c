package monterey.test;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.testng.Assert;

public class TestUtils {

    /**
     * Zero or negative values return at once. An interrupt sets the flag again instead of
     * throwing, so later sleeps end at once and polling loops retry without pausing until their
     * timeout.
     */
    public static void sleep(long millis) {
        try {
            if (millis > 0) Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Repeatedly compares the given collection with the expected one (as a list or set if the expected
     * collection is one) until they are equal, asserting after the timeout that they are.
     */
    public static <T> void assertEqualsEventually(
            final Collection<? extends T> actual, 
            final Collection<? super T> expected, long timeout) {

        assertEventually(
                Suppliers.ofInstance(actual),
                new Predicate<Collection<? extends T>>() {
                    @Override public boolean apply(Collection<? extends T> input) {
                        // Lists and sets compare a copy of the current contents, so any collection
                        // type matches by order or by membership. The supplier always returns this
                        // same instance, so it must change in place to ever match.
                        if (expected instanceof List) {
                            return expected.equals(new ArrayList<Object>(actual));
                        } else if (expected instanceof Set) {
                            return expected.equals(new HashSet<Object>(actual));
                        } else {
                            return expected.equals(input);
                        }
                    }
                    @Override public String toString() {
                        return "equals("+expected+")";
                    }
                },
                timeout);
    }
    
    /**
     * Repeatedly evaluates the given condition, until it returns true. After the given timeout it will evaluate one
     * more time, asserting (i.e. throwing {@link AssertionError}) if it returns false.
     */
    public static <T> void assertEventually(Supplier<Boolean> supplier, long timeout) {
        assertEventually(supplier, Predicates.equalTo(true), timeout);
    }
    
    /**
     * Repeatedly applies the predicate to the given supplied value and returns successfully if the predicate evaluates
     * to true. After the given timeout it will evaluate one more time, assertion (i.e. throwing
     * {@link AssertionError}) if it returns false.
     */
    public static <T> void assertEventually(Supplier<? extends T> supplier, Predicate<T> predicate, long timeout) {
        assertEventually(supplier, predicate, null /* message */, timeout);
    }
    
    /**
     * Repeatedly applies the predicate to the given supplied value and returns successfully if the predicate evaluates
     * to true. After the given timeout it will evaluate one more time, assertion (i.e. throwing
     * {@link AssertionError}) if it returns false (with the given error message).
     */
    public static <T> void assertEventually(Supplier<? extends T> supplier, Predicate<T> predicate, String errMsg, long timeout) {
        // Pauses double from 1 ms up to a cap of timeout/100 (at least 1 ms) and are clipped to
        // the time left. For example, timeout 5000 gives pauses of 1, 2, 4, 8, 16, 32, 50, 50, …
        // ms.
        long maxSleepTimeBetweenAttempts = Math.max(1, timeout / 100);
        long sleepTimeBetweenAttempts = 1;
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() < startTime + timeout) {
            if (predicate.apply(supplier.get())) {
                return;
            }
            long sleepTime = Math.min(sleepTimeBetweenAttempts, startTime + timeout - System.currentTimeMillis());
            if (sleepTime > 0) {
                sleep(sleepTime);
            }
            sleepTimeBetweenAttempts = Math.min(sleepTimeBetweenAttempts * 2, maxSleepTimeBetweenAttempts);
        }

        // This final check always runs, so a timeout of zero or less means a single evaluation.
        // The supplier is called again for the message, so the value shown may differ from the one
        // tested.
        Assert.assertTrue(predicate.apply(supplier.get()), "supplied="+supplier.get()+"; predicate="+predicate+(errMsg != null ? "; "+errMsg : ""));
    }
    
    /**
     * Runs the given runnable until either it returns without an exception, or the timeout is reached.
     * If the last attempt fails then that exception is propagated to the caller.
     */
    public static <T> void assertSucceedsEventually(final Runnable job, long timeout) throws Throwable {
        assertSucceedsEventually(new Callable<Object>() {
            @Override public Object call() throws Exception {
                job.run();
                return null;
            }}, timeout);
    }
    
    /**
     * Repeatedly calls {@link Callable#call()}, with growing pauses between attempts, until either the call returns,
     * or the timeout is reached. If the timeout is reached, calls one more time and propagates any exception as-is.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <T> T assertSucceedsEventually(Callable<T> job, long timeout) throws Exception {
        long maxSleepTimeBetweenAttempts = Math.max(1, timeout / 100);
        long sleepTimeBetweenAttempts = 1;
        long startTime = System.currentTimeMillis();

        // Any other Throwable, including AssertionError, is retried. A timeout of zero or less
        // skips the loop.
        while (System.currentTimeMillis() < startTime + timeout) {
            try {
                return job.call();
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable e) {
                long sleepTime = Math.min(sleepTimeBetweenAttempts, startTime + timeout - System.currentTimeMillis());
                if (sleepTime > 0) {
                    sleep(sleepTime);
                }
                sleepTimeBetweenAttempts = Math.min(sleepTimeBetweenAttempts * 2, maxSleepTimeBetweenAttempts);
            }
        }
        
        // Called outside any catch, so the last attempt's exception reaches the caller unchanged.
        return job.call();
    }

    /**
     * Asserts that the predicate holds for the supplied value, checking repeatedly for the given duration.
     */
    public static <T> void assertContinually(Supplier<? extends T> supplier, Predicate<T> predicate, long duration) {
        assertContinually(supplier, predicate, null, duration);
    }

    /**
     * Asserts that the predicate holds for the supplied value, checking repeatedly for the given duration;
     * failures include the given error message.
     */
    public static <T> void assertContinually(Supplier<? extends T> supplier, Predicate<T> predicate, String errMsg, long duration) {
        long startTime = System.currentTimeMillis();

        // Checked at least once, even when duration is zero. There is no pause between checks.
        do {
            Assert.assertTrue(predicate.apply(supplier.get()), "supplied="+supplier.get()+"; predicate="+predicate+(errMsg != null ? "; "+errMsg : ""));
        } while (System.currentTimeMillis() < startTime + duration);
    }
}
