/*
 * Builds a one-line description of the running phone from Android's Build constants for error
 * reports, reading them afresh on every call.
 */
package si.melnerix.eurolink;

import android.os.Build;

/**
 * Facts about the hardware the app runs on, for error reports.
 */
public class DeviceInfo {
    public static class Phone {
        /**
         * Manufacturer, model and Android version of this phone, e.g. "acme X1 (Android 14, API 34)".
         */
        public static String describe() {
            return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + ")";
        }
    }
}
