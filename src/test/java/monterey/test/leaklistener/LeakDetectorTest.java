package monterey.test.leaklistener;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class LeakDetectorTest {

    @Test
    public void makeFileSizeStringScalesByKilobytes() {
        assertEquals(LeakDetector.makeFileSizeString(0), "0");
        assertEquals(LeakDetector.makeFileSizeString(500), "500b");
        assertEquals(LeakDetector.makeFileSizeString(1536), "1.5k");
        assertEquals(LeakDetector.makeFileSizeString(20480), "20k");
    }
}
