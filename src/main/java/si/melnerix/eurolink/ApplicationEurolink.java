/*
 * Keeps the application context in a static field once onCreate has run, plus a process-wide debug
 * flag that defaults to off and has no persistence.
 */
package si.melnerix.eurolink;

import android.app.Application;
import android.content.Context;

public class ApplicationEurolink extends Application {

    private static Context appContext;

    private static boolean debugEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setDebugEnabled(boolean isDebugEnabled) {
        debugEnabled = isDebugEnabled;
    }

    public static boolean getDebugEnabled() {
        return debugEnabled;
    }

}
