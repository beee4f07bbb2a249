/*
 * Pins MD5Utils' hex conventions: md5 gives the lowercase hex digest and null for empty input;
 * hexStringToBytes ignores whitespace and takes either letter case; bytesToHexString writes
 * lowercase.
 */
package sg.bigo.sdk.stat.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MD5UtilsTest {

    @Test
    public void md5IsLowercaseHexOfTheDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.md5("abc"));
        assertNull(MD5Utils.md5(""));
    }

    @Test
    public void hexStringsSkipWhitespaceAndTakeBothCases() {
        assertArrayEquals(new byte[]{0x1f, 0x0a, (byte) 0xa3}, MD5Utils.hexStringToBytes(" 1F 0a\tA3\n"));
        assertEquals("1f0aa3", MD5Utils.bytesToHexString(new byte[]{0x1f, 0x0a, (byte) 0xa3}));
    }
}
