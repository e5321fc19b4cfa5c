/*
 * Catches uncaught exceptions from any thread during each TestNG test method and fails that method
 * afterwards. Before each method it installs a default handler that records the thread and its
 * error in a shared synchronized map, then passes them on to the previous default handler. After
 * each method it logs what was recorded and throws an IllegalThreadStateException carrying the
 * first error. It then clears the map and puts the previous handler back, even when it throws.
 */
package monterey.test.leaklistener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

public class UncaughtExceptionDetector {
    private static final Logger LOG = Logger.getLogger(UncaughtExceptionDetector.class.getName());

    /**
     * Keyed by thread in insertion order. A second error from the same thread replaces the first
     * but keeps the thread's original position, so the first thread to fail supplies the rethrown
     * error.
     */
    private final Map<Thread, Throwable> uncaught = Collections
            .synchronizedMap(new LinkedHashMap<Thread, Throwable>());

    private String testName;

    private Thread.UncaughtExceptionHandler previousHandler;

    public class CapturingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler chain;

        public CapturingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler chain) {
            this.chain = chain;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Records before chaining, so the error is kept even if the chained handler itself
            // throws.
            recordError(t, e);
            if (chain != null)
                chain.uncaughtException(t, e);
        }
    }

    @BeforeMethod(alwaysRun = true)
    protected void exceptionDetectorSetUp() throws Exception {
        testName = "<todo-deduce-testname>";
        // Wraps the current default so earlier handling still runs. tearDown puts the previous
        // handler back.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CapturingUncaughtExceptionHandler(previousHandler));
    }

    @AfterMethod(alwaysRun = true)
    protected void exceptionDetectorTearDown() throws Exception {
        try {
            // Iterating the synchronized map needs its lock, which also holds off other threads'
            // errors until the reading is done.
            synchronized (uncaught) {
                int size = uncaught.size();
                if (size > 0) {
                    Map.Entry<Thread, Throwable> problem;
                    String msg;
                    // With one error, only a WARNING is logged. With three, each is logged at INFO
                    // as 1/3, 2/3 and 3/3, and the thrown message gives the count 3 and the first
                    // entry.
                    if (size == 1) {
                        problem = uncaught.entrySet().iterator().next();
                        msg = "Uncaught error during " + testName + " "
                                + "from thread " + problem.getKey()
                                + " (rethrowing): " + problem.getValue();
                        LOG.log(Level.WARNING, msg, problem.getValue());
                    } else {
                        int i = 1;
                        problem = uncaught.entrySet().iterator().next();
                        msg = "" + size + " uncaught errors " + "during " + testName
                                + ", including " + "from thread " + problem.getKey()
                                + " (rethrowing): " + problem.getValue();
                        for (Map.Entry<Thread, Throwable> problemI : uncaught.entrySet()) {
                            String msgI = "  " + i + "/" + size + " uncaught errors " + "during "
                                    + testName
                                    + ", including " + "from thread " + problemI.getKey()
                                    + " (rethrowing): " + problemI.getValue();
                            LOG.log(Level.INFO, msgI, problemI.getValue());
                            i += 1;
                        }
                    }
                    IllegalThreadStateException e = new IllegalThreadStateException(msg);
                    // The first recorded error becomes the cause, so the test failure shows its
                    // stack trace.
                    e.initCause(problem.getValue());
                    throw e;
                }
            }
        } finally {
            // Runs on the throwing path too, so errors from this method can't fail the next test.
            uncaught.clear();
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    public void recordError(Thread t, Throwable e) {
        uncaught.put(t, e);
    }
}
