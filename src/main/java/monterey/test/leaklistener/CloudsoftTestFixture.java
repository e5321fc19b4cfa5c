package monterey.test.leaklistener;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

/** 
 * Creates a LeakDetector and an UncaughtExceptionDetector around each test method.
 */
public class CloudsoftTestFixture {

    private LeakDetector leakDetector;
    private UncaughtExceptionDetector exceptionDetector;

    /**
     * If greater than 0, used as the period within which leaked threads are expected to end
     * naturally; otherwise the default settings apply.
     */
    protected long getNaturalThreadDeathTimeout() {
        return -1;
    }
    
    @BeforeMethod(alwaysRun=true)
    public void cloudsoftSetUp() throws Exception {
        long naturalThreadDeathTimeout = getNaturalThreadDeathTimeout();
        // Settings rejects a timeout that is not positive, so such values fall back to the default
        // settings (2000 ms).
        LeakDetector.Settings leakSettings = naturalThreadDeathTimeout <= 0 
                ? new LeakDetector.Settings()
                : new LeakDetector.Settings.Builder().naturalThreadDeathTimeout(naturalThreadDeathTimeout).build();
        leakDetector = new LeakDetector(leakSettings);
        exceptionDetector = new UncaughtExceptionDetector();

        leakDetector.leakDetectorSetUp();
        exceptionDetector.exceptionDetectorSetUp();
    }
    
    @AfterMethod(alwaysRun = true)
    public void cloudsoftTearDown() throws Exception {
        // The null checks cover a setup that threw before both detectors were assigned. If the
        // leak teardown fails, the next line does not run.
        if (leakDetector != null) leakDetector.leakDetectorTearDown();
        if (exceptionDetector != null) exceptionDetector.exceptionDetectorTearDown();
    }
}
