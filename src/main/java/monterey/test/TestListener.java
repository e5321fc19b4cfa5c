/*
 * Prints a line to standard output when TestNG starts a test method, and another when the method
 * ends as PASS, FAIL or SKIP. The suite-level start and finish callbacks print nothing.
 */
package monterey.test;

import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestResult;

/**
 * Logs the start of each test, and its outcome (PASS, FAIL or SKIP), to standard output.
 */
public class TestListener implements ITestListener {

    @Override
    public void onStart(ITestContext context) {
    }

    @Override
    public void onFinish(ITestContext context) {
    }

    @Override
    public void onTestStart(ITestResult tr) {
        System.out.println("INFO: Starting test "+tr.getMethod()+" ("+tr.getTestClass()+")");
    }

    @Override
    public void onTestSuccess(ITestResult tr) {
        logTestFinished(tr, "PASS");
    }

    @Override
    public void onTestFailure(ITestResult tr) {
        logTestFinished(tr, "FAIL");
    }

    @Override
    public void onTestSkipped(ITestResult tr) {
        logTestFinished(tr, "SKIP");
    }

    /**
     * A failure within the success percentage is not logged, so such a test shows a start line
     * without a matching finished line.
     */
    @Override
    public void onTestFailedButWithinSuccessPercentage(ITestResult result) {
    }
    
    /**
     * Shared by the three outcome callbacks so every finished line has one format.
     */
    private void logTestFinished(ITestResult tr, String status) {
        System.out.println("INFO: Finished "+tr.getMethod()+"; status="+status);
    }
}
