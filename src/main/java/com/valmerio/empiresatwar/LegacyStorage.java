/*
 * Recovers a stored device secret from the raw LevelDB files behind a WebView's localStorage,
 * without opening them as a database. scan orders the .log and .ldb files by their leading number,
 * reads each whole and passes the bytes to findIn. findIn decodes them as Latin-1, so each byte is
 * one char, and tries a one-byte pattern and a UTF-16LE pattern. A later file's hit replaces an
 * earlier one, and validSecret gates every result.
 */
package com.valmerio.empiresatwar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fallback reader over a WebView's LevelDB localStorage files: recovers the "device" secret
 *  stored for the origin. */
final class LegacyStorage {
    private LegacyStorage() {}

    // "device" key, a few bytes later \x01 and the secret (32..128 chars [A-Za-z0-9_-]) as Latin-1.
    private static final Pattern LATIN1 = Pattern.compile(
            "device[\\s\\S]{1,10}?\\x01([A-Za-z0-9_-]{32,128})(?![A-Za-z0-9_-])");
    // same but with the value stored as UTF-16LE
    private static final Pattern UTF16 = Pattern.compile(
            "device[\\s\\S]{1,10}?\\x00((?:[A-Za-z0-9_-]\\x00){32,128})(?![A-Za-z0-9_-]\\x00)");

    private static final Pattern SECRET = Pattern.compile("[A-Za-z0-9_-]{32,128}");
    /**
     * 16 << 20 is 16 MiB; read holds a whole file in memory, so this bounds each read.
     */
    private static final long MAX_FILE = 16L << 20;

    static boolean validSecret(String s) {
        return s != null && SECRET.matcher(s).matches();
    }

    /** evaluateJavascript returns a JSON string literal: strip the quotes.
     *  Empty, escaped or non-string values give null. */
    static String unquoteJs(String v) {
        if (v == null) return null;
        // E.g. "abc" gives abc. The "" that the page script yields for a missing key gives null,
        // as does an unquoted result such as null.
        if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
            String inner = v.substring(1, v.length() - 1);
            // no JS escapes expected in base64url: give up on anything weird
            if (!inner.isEmpty() && inner.indexOf('\\') < 0) return inner;
        }
        return null;
    }

    /** Scans the .log and .ldb files of a leveldb dir in file number order (last match wins).
     *  Files larger than MAX_FILE are skipped; unreadable files are ignored. */
    static String scan(File dir, String marker) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".log") || n.endsWith(".ldb"));
        if (files == null || files.length == 0) return null;
        // Names without a leading number sort as -1, so they come first and any numbered file's
        // later match overrides theirs.
        Arrays.sort(files, (a, b) -> Long.compare(fileNo(a.getName()), fileNo(b.getName())));
        String found = null;
        for (File f : files) {
            try {
                if (f.length() > MAX_FILE) continue;
                String s = findIn(read(f), marker);
                if (s != null) found = s;
            } catch (IOException ignored) {}
        }
        return found;
    }

    /** Extracts the secret from raw bytes read as Latin-1; the latest match of either encoding wins. */
    static String findIn(byte[] data, String origin) {
        String s = new String(data, StandardCharsets.ISO_8859_1);
        // Cheap prefilter: skip files with neither the origin nor the key, and files holding
        // only other origins' data.
        if (!s.contains(origin) && !s.contains("device")) return null;
        if (s.contains("_http") && !s.contains(origin)) return null;
        Matcher m = LATIN1.matcher(s);
        int startLat = -1; String vLat = null;
        // Each find overwrites, leaving the last Latin-1 value in vLat and its match start in
        // startLat.
        while (m.find()) { vLat = trim(s, m.start(1), m.group(1)); startLat = m.start(); }
        Matcher mu = UTF16.matcher(s);
        int startUtf = -1; String vUtf = null;
        // Only UTF-16 hits starting after that last Latin-1 start count; with no Latin-1 hit,
        // startLat is -1 so all of them do. Dropping the NULs rejoins the interleaved chars.
        while (mu.find()) { if (mu.start() > startLat) { vUtf = mu.group(1).replace("\0", ""); startUtf = mu.start(); } }
        // E.g. Latin-1 at 100 and UTF-16 at 50 and 300: only 300 is kept, and it wins as 300 >
        // 100. With no match at all, result is null and rejected.
        String result = startUtf > startLat ? vUtf : vLat;
        return validSecret(result) ? result : null;
    }

    /** The value can run into the following record: clip it to the length held two bytes before
     *  the value (stored as length + 1), otherwise cap it at 48 chars. */
    private static String trim(String s, int valStart, String val) {
        // E.g. a byte of 0x21 (33) gives l = 32, which cuts a 40-char capture to 32. A value
        // starting at 0 or 1 has no length byte, so l is -1 and the 48-char cap applies.
        int l = valStart >= 2 ? (s.charAt(valStart - 2) & 0xFF) - 1 : -1;
        if (l >= 32 && l <= val.length()) return val.substring(0, l);
        return val.length() > 48 ? val.substring(0, 48) : val;
    }

    private static long fileNo(String name) {
        // A name without a dot makes substring throw; that and a non-numeric prefix both give -1.
        try { return Long.parseLong(name.substring(0, name.indexOf('.'))); }
        catch (Exception e) { return -1; }
    }

    private static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            List<byte[]> chunks = new ArrayList<>();
            int total = 0, n;
            byte[] buf = new byte[1 << 16];
            // buf is reused, so each read is copied out. The loop ends when read returns -1.
            while ((n = in.read(buf)) > 0) {
                chunks.add(Arrays.copyOf(buf, n));
                total += n;
            }
            byte[] out = new byte[total];
            int off = 0;
            for (byte[] c : chunks) {
                System.arraycopy(c, 0, out, off, c.length);
                off += c.length;
            }
            return out;
        }
    }
}
