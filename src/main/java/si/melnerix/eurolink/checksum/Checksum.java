/*
 * Computes a frame's two-digit hex checksum once, in the constructor, and keeps it for getValue
 * and for comparing with received digits.
 */
package si.melnerix.eurolink.checksum;

import java.nio.charset.Charset;

/**
 * Checksum of a protocol frame: the text before ";!" (a sent message, or the first length
 * characters of a received line), encoded in the session's charset. The algorithm is the sum
 * of the encoded bytes modulo 256, written as two upper-case hexadecimal digits.
 */
public class Checksum {
    private final String value;

    public Checksum(String text, Charset charset) {
        this(text, text.length(), charset);
    }

    public Checksum(String text, int length, Charset charset) {
        int sum = 0;
        for (byte b : text.substring(0, length).getBytes(charset)) {
            sum += b & 0xff;
        }
        // "Hi" gives 72 + 105 = 177, written "B1"; a sum of 300 keeps 44, "2C".
        value = String.format("%02X", sum & 0xff);
    }

    public String getValue() {
        return value;
    }

    public boolean matches(String received) {
        // Trims and ignores case, so " b1\n" matches "B1".
        return value.equalsIgnoreCase(received.trim());
    }
}
