/*
 * Right-pads text with spaces to a fixed column width for aligned text output.
 */
package si.melnerix.eurolink.device;

/**
 * Pads text into fixed-width columns.
 */
public class TextPadder {
    /**
     * Returns text followed by spaces up to width characters; longer text is returned whole.
     */
    public static String pad(String text, int width) {
        StringBuilder sb = new StringBuilder(text);
        // pad("ab", 4) gives "ab  "; a width of 0 or less returns text unchanged.
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
