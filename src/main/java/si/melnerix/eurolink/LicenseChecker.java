/*
 * Accepts a key only if it equals the serial XORed with a fixed constant and then passed through
 * scramble twenty-one times; any parse failure gives false.
 */
package si.melnerix.eurolink;

import android.util.Log;

public class LicenseChecker {

    public static int scramble(int x) {
        int b0a5 = x >> 24 & 0xff;
        int b0a3 = x >> 18 & 0xff;
        int b0a2 = x >> 9 & 0xff;
        int b0a01 = x & 0x7fffff;
        int b0a01sl8 = b0a01 << 8;
        // Since ^ binds tighter than |, the three XORed bytes fill the low eight bits, and bit 31
        // always stays clear, so the result is never negative.
        return b0a5 ^ b0a3 ^ b0a2 | b0a01sl8;
    }

    public static boolean verifyKey(String key, String serial) {
        boolean ok = true;
        try {
            int serialNumber = Integer.parseInt(serial);
            int seed = serialNumber ^ 0x55AA1234;
            for (int repeat = 1; repeat <= 21; repeat++)
                seed = scramble(seed);
            int realKey = Integer.parseInt(key);
            ok = realKey == seed;
        } catch (Exception ignore) {
            ok = false;
            Log.d("Eurolink", "error", ignore);
        }
        return ok;
    }
}
