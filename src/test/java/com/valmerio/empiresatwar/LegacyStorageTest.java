/*
 * Checks LegacyStorage's recovery of an account value from old WebView localStorage files. record
 * and utf16 build raw entries in either string encoding, and find runs findIn over them as Latin-1
 * bytes. The tests cover which entry wins, how the length byte bounds a value, which files scan
 * reads, and which literals unquoteJs accepts.
 */
package com.valmerio.empiresatwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LegacyStorageTest {
    /**
     * Two distinct 43-character values, so the tests can tell which entry was returned.
     */
    static final String A = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789-_abcde";
    static final String B = "zyxwvutsrqponmlkjihgfedcba9876543210_-ZYXWV";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A localStorage put as LevelDB writes it: key, value length + 1, then 1 and the Latin-1 value. */
    static byte[] record(String origin, String value) {
        // The length char is the value length plus one, so 44 for A, followed by the 1 flag;
        // ISO-8859-1 turns each char into exactly one byte.
        return ("_" + origin + "\0\1eaw.device" + (char) (value.length() + 1) + "\1" + value)
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The same value stored as UTF-16LE, after a 0 byte. */
    static String utf16(String value) {
        StringBuilder b = new StringBuilder("_" + MainActivity.ORIGIN + "\0\1eaw.device")
                .append((char) (2 * value.length() + 1)).append('\0');
        for (char c : value.toCharArray()) b.append(c).append('\0');
        return b.toString();
    }

    static String find(String data) {
        return LegacyStorage.findIn(data.getBytes(StandardCharsets.ISO_8859_1), MainActivity.ORIGIN);
    }

    static String latin1(String value) {
        return new String(record(MainActivity.ORIGIN, value), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void latestValueOfEitherEncodingWins() {
        assertEquals(A, find(latin1(A)));
        assertEquals(A, find(utf16(A)));
        assertEquals(B, find(latin1(A) + utf16(B)));
        assertEquals(B, find(utf16(A) + latin1(B)));
    }

    @Test
    public void lengthByteClipsValueElseCappedAt48() {
        // The value runs three chars past the 43 that its length byte of 44 covers, so only A is
        // expected back.
        assertEquals(A, find(latin1(A).replace(A, A + "xyz")));
        String longer = A + A;
        // This entry has no origin key and a length byte of 5, yet the expected result is the
        // first 48 of the 86 characters.
        assertEquals(longer.substring(0, 48), find("eaw.device\5\1" + longer));
    }

    @Test
    public void otherOriginsDataAndShortValuesGiveNull() {
        assertNull(find(new String(record("https://other.example", A), StandardCharsets.ISO_8859_1)));
        assertNull(find(latin1("tooShort")));
    }

    @Test
    public void scanTakesLastNumberedFileAndSkipsHugeOnes() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "10.log").toPath(), record(MainActivity.ORIGIN, B));
        Files.write(new File(dir, "9.ldb").toPath(), record(MainActivity.ORIGIN, A));
        Files.write(new File(dir, "LOG.log").toPath(), record(MainActivity.ORIGIN, A));
        Files.write(new File(dir, "MANIFEST-000001").toPath(), record(MainActivity.ORIGIN, A));
        // Only 10.log counts: LOG.log and MANIFEST-000001 carry no number, and 10 beats 9 as a
        // number although "9.ldb" sorts after it as text.
        assertEquals(B, LegacyStorage.scan(dir, MainActivity.ORIGIN));
        try (RandomAccessFile huge = new RandomAccessFile(new File(dir, "11.ldb"), "rw")) {
            huge.write(record(MainActivity.ORIGIN, A));
            // At 16 MiB plus one byte, 11.ldb is skipped even though its number is the highest, so
            // B from 10.log still wins.
            huge.setLength((16L << 20) + 1);
        }
        assertEquals(B, LegacyStorage.scan(dir, MainActivity.ORIGIN));
        assertNull(LegacyStorage.scan(tmp.newFolder(), MainActivity.ORIGIN));
    }

    @Test
    public void unquoteJsTakesOnlyPlainStrings() {
        assertEquals(A, LegacyStorage.unquoteJs("\"" + A + "\""));
        assertNull(LegacyStorage.unquoteJs("\"\""));
        assertNull(LegacyStorage.unquoteJs("\"a\\\"b\""));
        assertNull(LegacyStorage.unquoteJs("null"));
        assertNull(LegacyStorage.unquoteJs(null));
    }
}
