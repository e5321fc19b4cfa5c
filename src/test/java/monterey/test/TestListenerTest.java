/*
 * Checks the two console lines that TestListener writes when a test starts and when it is skipped,
 * by pointing System.out at a buffer while the listener runs.
 */
package monterey.test;

import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.testng.ITestResult;
import org.testng.Reporter;
import org.testng.annotations.Test;

public class TestListenerTest {

    @Test
    public void logsStartAndStatusLines() {
        ITestResult result = Reporter.getCurrentTestResult();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            TestListener listener = new TestListener();
            listener.onTestStart(result);
            listener.onTestSkipped(result);
        } finally {
            // Restoring System.out in finally lets later tests print to the console even if the
            // listener throws.
            System.setOut(original);
        }
        String[] lines = out.toString().split(System.lineSeparator());
        assertTrue(lines[0].startsWith("INFO: Starting test ") && lines[0].contains("logsStartAndStatusLines"), lines[0]);
        assertTrue(lines[1].startsWith("INFO: Finished ") && lines[1].endsWith("; status=SKIP"), lines[1]);
    }
}
