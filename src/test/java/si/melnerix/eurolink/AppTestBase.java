/*
 * Base for the Robolectric tests. Before each test it clears static state the app keeps between
 * activities, marks external storage as mounted, and makes AsyncTask work run on the calling
 * thread. It then offers helpers that start activities, hand results back and drain the main
 * looper. Tests start activities through launch or startNext and follow each step with idle, so
 * posted work finishes before the assertions run.
 */
package si.melnerix.eurolink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Starts the app as the launcher does, with the statics that outlive a test cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        // The database holder and the current session are static and would otherwise carry one
        // test's data into the next; reflection reaches their private fields.
        Field db = Class.forName("si.melnerix.eurolink.database.DatabaseHolder").getDeclaredField("database");
        db.setAccessible(true);
        db.set(null, null);
        Field session = Session.class.getDeclaredField("currentSession");
        session.setAccessible(true);
        session.set(null, null);
        Session.setClipboard(null);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running tasks inline makes their results visible after idle, with no wait on another
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The launcher intent from the manifest, started as Android's launcher starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the activity that from asked for last, as Android would, and returns it created,
     * started and resumed.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the result of a finished activity back to the one that started it. */
    protected static void returnResult(Activity from, Activity finished) {
        // A request made with startActivityForResult is used when there is one, so the result
        // carries its request code; otherwise the finished activity's own intent is matched.
        Intent started = shadowOf(from).peekNextStartedActivityForResult() != null
                ? shadowOf(from).getNextStartedActivityForResult().intent : finished.getIntent();
        shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Runs what the main looper holds; background tasks (CallAsync) run at once, see resetStatics. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
