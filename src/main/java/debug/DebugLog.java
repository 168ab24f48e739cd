/*
 * Collects trace text in one shared buffer under the class lock and logs it as a single debug
 * entry only when a caller asks to flush.
 */
package debug;

import android.util.Log;

/**
 * Collects the protocol trace while debugging is enabled and writes it to the log in blocks.
 */
public class DebugLog {
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * Appends text to the trace; flush writes what was collected to the log and starts anew.
     */
    public static synchronized void append(String text, boolean flush) {
        buffer.append(text);
        if (flush) {
            Log.d("EurolinkDebug", buffer.toString());
            // Cleared after each write, so no text is logged twice.
            buffer.setLength(0);
        }
    }
}
