/*
 * Runs a small leaking test class through a nested TestNG instance to check that LeakDetector,
 * used as a base class, reports a leaked thread as a configuration failure. It also checks how
 * makeFileSizeString formats byte counts.
 */
package monterey.test.leaklistener;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import monterey.test.TestUtils;

import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

public class LeakDetectorTest {

    /**
     * A test class that takes the detector's own before and after methods, with a test that leaks a thread;
     * not public, so that only the test below runs it.
     */
    static class Leaking extends LeakDetector {
        public Leaking() {
            super(new Settings.Builder().naturalThreadDeathTimeout(200).build());
        }

        @Test
        public void leaksThread() {
            CloudsoftTestFixtureTest.startSleepingThread("leaked", new Runnable() {
                @Override public void run() {
                    TestUtils.sleep(60000);
                }});
        }
    }

    @Test
    public void detectorAsBaseClassFailsLeakingTest() {
        TestNG testng = new TestNG();
        // With default listeners off, the nested run writes no reports, and its results are read
        // from the TestListenerAdapter instead.
        testng.setUseDefaultListeners(false);
        testng.setTestClasses(new Class[] {Leaking.class});
        TestListenerAdapter results = new TestListenerAdapter();
        testng.addListener(results);
        testng.run();
        assertEquals(results.getConfigurationFailures().size(), 1);
        ITestResult failure = results.getConfigurationFailures().get(0);
        assertTrue(failure.getThrowable().getMessage().contains("only cleaned up after interrupt"), failure.getThrowable().toString());
    }

    @Test
    public void makeFileSizeStringScalesByKilobytes() {
        assertEquals(LeakDetector.makeFileSizeString(0), "0");
        assertEquals(LeakDetector.makeFileSizeString(500), "500b");
        // 500 stays in bytes, 1536 is 1536 / 1024 = 1.5k, 20480 is exactly 20k with no decimals,
        // and 0 has no unit.
        assertEquals(LeakDetector.makeFileSizeString(1536), "1.5k");
        assertEquals(LeakDetector.makeFileSizeString(20480), "20k");
    }
}
