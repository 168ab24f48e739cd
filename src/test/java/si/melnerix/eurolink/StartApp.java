/*
 * Launches the app as a device would and saves one screen as a PNG. An instrument loaded from the
 * asset demo file is installed before the first activity is built. Up to five activities are then
 * chained: each is built, set up and given about two seconds of looper time before its next
 * started intent is taken. The last activity's window is drawn into a bitmap, with any showing
 * dialog centred over a dimmed layer, and written to the output file.
 */
package si.melnerix.eurolink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import si.melnerix.eurolink.stubs.Instrument;
import si.melnerix.eurolink.stubs.ShadowInstrumentDevice;

/**
 * The start command (see README): launches the launcher activity from the manifest under
 * Robolectric as Android's launcher does, or, with -Deul=PATH, sends the file as ACTION_VIEW as
 * another app would; follows the activities the app starts, lets them run, and saves what the
 * screen shows to target/screen.png. A stand-in instrument holding the EU demo structure is paired
 * (serial settable with -Dinstrument.serial). Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h960dp", shadows = ShadowInstrumentDevice.class)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        File demo = new File(app.getCacheDir(), "Demo_EU.EUL");
        // The asset is copied to a real file, because Instrument.load takes a path.
        Files.copy(app.getAssets().open("Demo_EU.EUL"), demo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Instrument instrument = new Instrument(0, "").load(app, demo.getPath());
        Instrument.install(instrument.set(7, System.getProperty("instrument.serial", "20310458")));
        String eul = System.getProperty("eul", "");
        Intent intent = eul.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(eul).getAbsoluteFile()));
        // An ACTION_VIEW intent has no component until it is resolved, and the loop needs one to
        // know which class to build.
        if (!eul.isEmpty())
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        Activity top = null;
        // There are at most five hops, and the chain also ends as soon as an activity starts
        // nothing further.
        for (int i = 0; i < 5 && intent != null; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Twenty rounds of idling with 100 ms sleeps give background work about two seconds to
            // post results to the main looper.
            for (int n = 0; n < 20; n++) {
                idle();
                Thread.sleep(100);
            }
            top = controller.get();
            intent = shadowOf(top).getNextStartedActivity();
            // Intents with no component, or for another package, cannot be built here, so they end
            // the chain at the current activity.
            if (intent != null && (intent.getComponent() == null
                    || !app.getPackageName().equals(intent.getComponent().getPackageName())))
                intent = null;
        }
        View root = top.getWindow().getDecorView();
        // Each size is at least 1, because createBitmap rejects zero, so an unmeasured window
        // still gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // A translucent black layer, alpha 0x66, is drawn over the whole screen before the
            // dialog.
            canvas.drawColor(0x66000000);
            // The dialog is centred. For example, a root 400 wide and a dialog 300 wide give x =
            // 50.
            float x = (root.getWidth() - d.getWidth()) / 2f, y = (root.getHeight() - d.getHeight()) / 2f;
            canvas.translate(x, y);
            // Clipping to the dialog's size, then filling white, gives it an opaque background
            // without touching the dimmed screen around it.
            canvas.clipRect(0, 0, d.getWidth(), d.getHeight());
            canvas.drawColor(Color.WHITE);
            d.draw(canvas);
        }
        File out = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen of " + top.getClass().getSimpleName() + " saved to " + out.getAbsolutePath());
    }
}
