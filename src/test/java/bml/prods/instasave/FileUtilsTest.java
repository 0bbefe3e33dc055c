package bml.prods.instasave;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rule that names saved files.
 */
public class FileUtilsTest {

    @Test
    public void sanitizeKeepsSafeCharactersUpTo64AndTrims() {
        assertEquals("dave_2014-05-21_22-59-47", FileUtils.sanitizeFileName("dave_2014-05-21_22-59-47"));
        assertEquals("ab c", FileUtils.sanitizeFileName(" a/b c! "));
        String name = FileUtils.sanitizeFileName("x".repeat(70) + "y");
        assertEquals("x".repeat(64), name);
    }
}
