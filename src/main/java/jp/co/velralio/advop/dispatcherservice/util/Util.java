/*
 * Reads one line of at most limit characters from a reader; callers can cap a request line before
 * they parse it.
 */
package jp.co.velralio.advop.dispatcherservice.util;

import java.io.BufferedReader;
import java.io.IOException;

public class Util {

    /**
     * Reads one line, up to '\n' or the end of the stream, of at most limit characters.
     * @return the line without its '\n', or null at the end of the stream before any character
     * @throws IOException when the line is longer than limit
     */
    public static String readLimitedLine(BufferedReader br, int limit) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = br.read()) != -1 && c != '\n') {
            // The check runs before the append, so a line of exactly limit characters passes. With
            // limit 3, "abc\n" gives "abc" and "abcd" throws on 'd'.
            if (sb.length() >= limit) {
                throw new IOException("line longer than " + limit);
            }
            sb.append((char) c);
        }
        // Null only when the stream ends with nothing read. "\n" gives "", and a last line without
        // '\n' is still returned.
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }
}
