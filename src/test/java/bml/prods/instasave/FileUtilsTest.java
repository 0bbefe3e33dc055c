/*
 * Plain JUnit tests, run without Robolectric, of how FileUtils cleans names and formats
 * timestamps.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

/**
 * The rules that name saved files.
 */
public class FileUtilsTest {

    @Test
    public void sanitizeKeepsSafeCharactersUpTo64AndTrims() {
        assertEquals("dave_2014-05-21_22-59-47", FileUtils.sanitizeFileName("dave_2014-05-21_22-59-47"));
        // The slash and the ! are dropped, the inner space stays and the ends are trimmed, so "
        // a/b c! " becomes "ab c".
        assertEquals("ab c", FileUtils.sanitizeFileName(" a/b c! "));
        String name = FileUtils.sanitizeFileName("x".repeat(70) + "y");
        assertEquals("x".repeat(64), name);
    }

    @Test
    public void timestampIsWrittenInLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone with daylight saving makes the expected strings exact; the finally restores
        // the JVM default for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals("2014-05-22_00-59-47", FileUtils.formatTimestamp(1400713187L));
            assertEquals("2014-01-01_01-00-00", FileUtils.formatTimestamp(1388534400L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
