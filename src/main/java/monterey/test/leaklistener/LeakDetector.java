package monterey.test.leaklistener;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

/**
 * Delegating logic for the actual work of detecting leaks.
 */
public class LeakDetector {

    /** default logger for test-resource-usage-related events; before/after details are logged at fine level
     * only if at least one of the actions (memory cleanup / thread stopping) is enabled.
     * 
     * @see {@link Settings#actOnThreads} 
     * @see {@link Settings#actOnMemory} */
    public static final Logger DEFAULT_TEST_RESOURCE_LOG = Logger.getLogger("test.resource.usage");

    private final Settings settings;

    LeakDetector() {
        this(new Settings());
    }
    LeakDetector(Settings settings) {
        this.settings = settings;
    }
    public Settings getSettings() {
        return settings;
    }
    
    ThreadUsageRegistry threads = null;
    long memUsedBeforeTest = -1;
    private String testName;
    private int threadCountBeforeTest;
    private long memUsedAfterTestBeforeCleanup;
    
    @BeforeMethod(alwaysRun=true)
    protected void leakDetectorSetUp() throws Exception {
        this.testName = "<todo-deduce-testname>";
        threads = ThreadUsageRegistry.newPrivateInstance();
        threads.assignNewThreads("before");
        // threads already running before the test are not reported as leaks
        threads.ignoreCurrentThreads();
        threadCountBeforeTest = Thread.activeCount();
        memUsedBeforeTest = getMemoryUsed();
        if (getSettings().logger.isLoggable(Level.FINE) &&
                (getSettings().isActOnMemory() || getSettings().isActOnThreads())) {
            getSettings().logger.fine("resource usage before "+testName+": "+
                threadCountBeforeTest + " threads, mem "+makeFileSizeString(memUsedBeforeTest));
        }
    }
    
    @AfterMethod(alwaysRun=true)
    protected void leakDetectorTearDown() throws Exception {
        // Enforced only when assertions are enabled.
        assert memUsedBeforeTest > 0 && threads!=null : "setup not yet called";
        // Read before checkThreads, because thread cleanup runs GC and would lower this figure.
        memUsedAfterTestBeforeCleanup = getMemoryUsed();

        if (getSettings().logger.isLoggable(Level.FINE) &&
                (getSettings().isActOnMemory() || getSettings().isActOnThreads())) {
            getSettings().logger.fine("cleaning up after "+testName+": "+Thread.activeCount()+" threads, mem "+
                    makeFileSizeString(memUsedAfterTestBeforeCleanup));
        }
        
        // Threads are checked first, so the memory figure reflects any thread cleanup. A failure
        // here skips everything below.
        String newThreads = checkThreads();
        String memoryUsage = checkMemory();
        getSettings().logger.info("resource usage after "+testName+": "+newThreads+", mem "+memoryUsage);
        
        // and log any leaks
        Set<Thread> lost = threads.peekNewThreads();
        // Reached only when no check failed. With thread action off, these threads were never
        // cleaned.
        for (Thread t: lost) getSettings().logger.info("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
    }
    

    public static long getMemoryUsed() {
        // This is heap in use (total minus free), and it shifts with any collection.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }
    
    protected void cleanupMemory() {
        // just an attempt to force gc
        System.gc();
        // System.gc is only a request, so repeating it makes collection more likely but not
        // certain.
        System.gc();
    }
    
    protected String checkMemory() {
        // There are three modes. With memory action on, GC runs and the result is compared. With
        // both actions off, the reading taken before cleanup is reported. With threads only, there
        // is no GC, but the figure reflects thread cleanup.
        if (getSettings().isActOnMemory()) {
            cleanupMemory();
        } else {
            if (!getSettings().isActOnThreads()) {
                // only report results if we aren't doing thread cleanup
                long leak = memUsedAfterTestBeforeCleanup - memUsedBeforeTest;
                return makeFileSizeString(memUsedAfterTestBeforeCleanup) + " (" + 
                        (leak>=0 ? "+" : "-") + makeFileSizeString(Math.abs(leak)) + ")";
            }
            // else proceed, so we log the diff
        }
        long memUsedAfterCleanup = getMemoryUsed();
        long leak = memUsedAfterCleanup - memUsedBeforeTest;
        String result = makeFileSizeString(memUsedAfterCleanup) + " (" + 
            (leak>=0 ? "+" : "-") + makeFileSizeString(Math.abs(leak)) +
            "; " + makeFileSizeString(memUsedAfterTestBeforeCleanup-memUsedAfterCleanup) + " GC)";
        // A limit of -1 disables the check. The limit is only enforced when memory action is on.
        if (getSettings().isActOnMemory() && getSettings().getMemoryMaxLeakDeltaAllowed()!=-1 && leak > getSettings().getMemoryMaxLeakDeltaAllowed()) {
            Assert.fail("Too much leaked memory when running " + testName + " (leaked " + 
                makeFileSizeString(leak) + "; " +
                "using "+result+")");
        }
        return result;
    }
    
    protected String checkThreads() throws InterruptedException {
        // threads commonly left behind are not counted as leaks
        threads.ignoreCommonAcceptableLosses();
        Set<Thread> lost = threads.peekNewThreads();
        // Cleanup runs only when threads are acted on and some remain after the ignores.
        if (getSettings().isActOnThreads() && !lost.isEmpty()) {
            cleanupThreads();
            lost = threads.peekNewThreads();
        }
        return makeLostThreadsSummary(lost);
    }

    protected String makeLostThreadsSummary(Set<Thread> lost) {
        int currentUsed = Thread.activeCount();
        StringBuilder result = new StringBuilder();
        // For example, 5 threads before and 7 now gives "7 threads (+2"; 4 now gives "(-1",
        // because the sign comes from the number itself.
        result.append(""+currentUsed+" thread"+(currentUsed!=1?"s":"")+" ("+
                (currentUsed==threadCountBeforeTest ? "no change" :
                    (currentUsed>threadCountBeforeTest?"+":"")+(currentUsed-threadCountBeforeTest)));
        if (!lost.isEmpty()) {
            result.append("; "+lost.size()+" leaked");
            int i=0;
            for (Thread lt : lost) {
                // At most three names are listed. For example, 5 leaked threads give three names
                // then ", and 2 more".
                if (i++>2) {
                    result.append(", and "+(lost.size()-(i-1))+" more");
                    break;
                } else result.append(", "+lt.getName());
            }
        } else if (currentUsed > threadCountBeforeTest) {
            // Threads grew, but every new one was ignored.
            result.append("; all ignored");
        }
        result.append(")");

        return result.toString();
    }
    protected void cleanupThreads() throws InterruptedException {
        Set<Thread> lost = threads.peekNewThreads();
        getSettings().logger.fine("cleaning up threads after "+testName+": "+makeLostThreadsSummary(lost));

        cleanupMemory();

        int i=0;
        // Polls every 100 ms, at most timeout/100 times. The default 2000 ms gives up to 20 polls
        // per phase, and a timeout below 100 gives none. Each later phase fails the test even if
        // its threads then end.
        while (i++ < (getSettings().getNaturalThreadDeathTimeout() / 100) &&  ! threads.peekNewThreads().isEmpty()) {
            Thread.sleep(100); // give the threads time to end naturally
        }
        lost = threads.peekNewThreads();
        // Only this path returns normally. Every path after the interrupt ends in Assert.fail.
        if (lost.isEmpty()) {
            // cleaned up
            return;
        }
        
        // lost non-empty
        getSettings().logger.warning("interrupting leaked threads after "+testName+": "+makeLostThreadsSummary(lost));

        for (Thread t: lost) getSettings().logger.warning("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
        // in a second round, interrupt those which didn't die naturally and complain
        for (Thread t : lost) {
            t.interrupt();
        }
      
        cleanupMemory();

        i = 0;
        while (i++ < (getSettings().getNaturalThreadDeathTimeout() / 100) &&  ! threads.peekNewThreads().isEmpty()) {
            Thread.sleep(100); // give the threads time to end after the interrupt
        }
        // Kept so the failure names the threads that needed the interrupt, not the now-empty set.
        Set<Thread> nonemptyLeaked = lost;
        lost = threads.peekNewThreads();
        if (lost.isEmpty()) {
            // the threads ended only after being interrupted
            Assert.fail("Threads leaked in test "+testName+", only cleaned up after interrupt: "+makeLostThreadsSummary(nonemptyLeaked));
        }
        
        getSettings().logger.warning("stopping leaked threads after "+testName+": "+makeLostThreadsSummary(lost));

        for (Thread t: lost) getSettings().logger.warning("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
        
        // in a third round, stop those which didn't die and complain
        for (Thread t : lost) {
            t.stop();
        }

        cleanupMemory();

        i = 0;
        while (i++ < (getSettings().getNaturalThreadDeathTimeout() / 100) &&  ! threads.peekNewThreads().isEmpty()) {
            Thread.sleep(100); // give the threads time to end after being stopped
        }
        nonemptyLeaked = lost;
        lost = threads.peekNewThreads();
        if (lost.isEmpty()) {
            // the threads ended only after being stopped
            Assert.fail("Threads leaked in test "+testName+", only cleaned up after Thread.stop: "+makeLostThreadsSummary(nonemptyLeaked));
        }

        // let it fall to normal test failing code
        getSettings().logger.warning("unstoppable leaked threads after "+testName+": "+makeLostThreadsSummary(lost));

        for (Thread t: lost) getSettings().logger.warning("  leaked thread: "+t.getName()+": "+Arrays.toString(t.getStackTrace()));
        
        Assert.fail("Threads leaked in test "+testName+", could not be cleaned up at all: "+makeLostThreadsSummary(nonemptyLeaked));
    }

    private static final String[] FILESIZE_SUFFIXES_LOWERCASE_SHORT = new String[]{"b", "k", "M", "G", "T", "E"};
    public static String makeFileSizeString(long size) {
        return makeFileSizeString(size, FILESIZE_SUFFIXES_LOWERCASE_SHORT);
    }
    
    private static String makeFileSizeString(long size, String[] suffixes) {
        String result = "";
        if (size==0) result = "0";
        else {
            double s = size;
            int exponent = 0;
            // Strictly greater, so 1024 stays "1024b". For example, 1536 gives 1.5 and "1.5k", and
            // 20480 gives "20k". Negative sizes skip scaling.
            while (s > 1024) {
                s /= 1024;
                exponent++;
            }
            // Values above 10 are whole numbers; smaller ones keep one decimal place, so 1 gives
            // "1.0".
            if (s>10) result = ""+(int)Math.round(s);
            else result = ""+(int)Math.round(s*10d)/10d;
            
            switch (exponent) {
            case 0: case 1: case 2: case 3: case 4:
                result += suffixes[exponent];
                break;
            default:
                result += suffixes[5]+(exponent*3);
            }
        }
        return result;
    }

    public static class Settings {
        protected final Logger logger;
        protected final boolean actOnThreads;
        protected final boolean actOnMemory;
        protected final long naturalThreadDeathTimeout;
        protected final long memoryMaxLeakDeltaAllowed;

        public static class Builder {
            
            private Logger logger = DEFAULT_TEST_RESOURCE_LOG;
            private boolean actOnThreads = true;
            private boolean actOnMemory = true;
            /**
             * The defaults are to act on threads and memory, wait up to 2000 ms, and apply no
             * memory limit.
             */
            private long naturalThreadDeathTimeout = 2000;
            private long memoryMaxLeakDeltaAllowed = -1;
            
            /** sets the logger to which leaks are reported and which nags about threads/memory used before/after test are logged;
             * must not be null
             */
            public Builder logger(Logger val) { logger = val; return this; }
            /** whether to stop leaked threads, by default true */
            public Builder actOnThreads(boolean val) { actOnThreads = val; return this; }
            /** whether to GC memory after the test; if set to false, nags about mem used are only logged if {@link #actOnThreads} is false;
             * default true */
            public Builder actOnMemory(boolean val) { actOnMemory = val; return this; }
            /** how long to wait for 'natural' thread shutdown; note that when threads are stopped (disconnected from events they might be listening to)
             * this might not be enough time for threads to end */
            public Builder naturalThreadDeathTimeout(long val) { naturalThreadDeathTimeout = val; return this; }
            /** how much difference in memory (in bytes) is allowed remaining before test 
             * and after test, before failing the test;
             * default -1 (disabled)
             * */
            public Builder memoryMaxLeakDeltaAllowed(long val) { memoryMaxLeakDeltaAllowed = val; return this; }

            public Settings build() { return new Settings(this); }
        }
        public Settings() {
            this( new Builder() );
        }
        private Settings(Builder builder) {
            // A null logger or a timeout that is not positive fails here at build time, not during
            // a test.
            this.logger = Preconditions.checkNotNull(builder.logger);
            this.actOnThreads = builder.actOnThreads;
            this.actOnMemory = builder.actOnMemory;
            this.naturalThreadDeathTimeout = builder.naturalThreadDeathTimeout;
            this.memoryMaxLeakDeltaAllowed = builder.memoryMaxLeakDeltaAllowed;
            
            // the natural thread death timeout must be positive
            Preconditions.checkArgument(naturalThreadDeathTimeout>0);
        }
        
        public long getMemoryMaxLeakDeltaAllowed() {
            return memoryMaxLeakDeltaAllowed;
        }
        public long getNaturalThreadDeathTimeout() {
            return naturalThreadDeathTimeout;
        }
        public boolean isActOnMemory() {
            return actOnMemory;
        }
        public boolean isActOnThreads() {
            return actOnThreads;
        }
        public Logger getLogger() {
            return logger;
        }
        
    }

}
