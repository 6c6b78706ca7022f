/*
 * Runs GetVersionCode.main with standard output captured in a buffer and restores the real stream
 * even if main throws. It then expects the trimmed printout to be 1.4.3.
 */
package air.com.sikushenghuo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GetVersionCodeTest {

    @Test
    public void printsVersion() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("1.4.3", out.toString().trim());
    }
}
