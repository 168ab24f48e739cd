/*
 * Checks what the first and later starts of the app do on disk and on screen. This covers the
 * dialogs shown, the storage permission request, and copying the user manual and demo structure
 * for the chosen mode and language. firstStart takes the index of the operation mode picked at
 * first start, and launch starts the app again over the same data. Later tests can therefore see
 * what is copied once and what is redone.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.nio.file.Files;

public class FirstStartTest extends StartedAppTestBase {
    @Test
    public void firstStartPicksModeAsksStorageAndCopiesManualAndDemo() throws Exception {
        EurolinkActivity main = firstStart(0);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(main.getString(R.string.release_notes_text), message(shown.get(0)));
        assertEquals(main.getString(R.string.permission_explanation), message(shown.get(1)));
        assertEquals(main.getString(R.string.file_permission_explanation), message(shown.get(3)));
        // Storage access is requested with code 2909, asking for write and read together.
        assertEquals(2909, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        File dir = eurolinkDir();
        assertTrue(new File(dir, "user_manual_eu.pdf").length() > 0);
        assertTrue(new File(dir, "Demo_EU.EUL").length() > 0);
        // Mode 0 copies only the EU manual and EU demo; the UK demo is not written.
        assertFalse(new File(dir, "Demo_UK.EUL").exists());
        // The .app_version file records the version the start ran under, here 1.
        assertEquals("1", new String(Files.readAllBytes(new File(dir, ".app_version").toPath())));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanFirstStartCopiesGermanManualAndDemoThatOpens() throws Exception {
        firstStart(0);
        // Under the German locale the German manual and a different demo file are copied.
        assertTrue(new File(eurolinkDir(), "user_manual_de.pdf").length() > 0);
        File demo = new File(eurolinkDir(), "Demo_EU_ZVEH_SINA.EUL");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(demo));
        view.setComponent(view.resolveActivity(app.getPackageManager()));
        // The view intent resolves to the app's own activity, which opens the demo in the
        // structure screen.
        EurolinkActivity main = Robolectric.buildActivity(EurolinkActivity.class, view).setup().get();
        idle();
        StructureDisplayActivity structure = startNext(main);
        ListView tree = structure.findViewById(R.id.structureDisplay);
        // Footer rows are subtracted, so the check needs at least one real element.
        assertTrue(tree.getCount() - tree.getFooterViewsCount() > 0);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void secondStartCopiesNothingAndReleaseNotesShowOncePerVersion() throws Exception {
        firstStart(1);
        File demo = new File(eurolinkDir(), "Demo_UK.EUL");
        // Mode 1 copies the UK manual and UK demo instead.
        assertTrue(new File(eurolinkDir(), "user_manual_uk.pdf").exists());
        assertTrue(demo.delete());
        ShadowDialog.reset();
        launch();
        // A second start copies nothing, so the deleted demo stays gone, and only the permission
        // explanation is shown.
        assertFalse(demo.exists());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.permission_explanation), message(ShadowDialog.getLatestDialog()));

        // Raising the package's version code makes the next start show the release notes again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        ShadowDialog.reset();
        launch();
        assertEquals(app.getString(R.string.release_notes_text), message(ShadowDialog.getShownDialogs().get(0)));
    }

    @Test
    public void startAfterAnUpgradeCopiesTheNewManual() throws Exception {
        firstStart(0);
        File manual = new File(eurolinkDir(), "user_manual_eu.pdf");
        assertTrue(manual.delete());
        // the upgrade level an older version left
        app.getSharedPreferences(EurolinkActivity.EUROLINK_VERSION_PREF, Context.MODE_PRIVATE).edit().putInt("7", 0).commit();
        launch();
        // The start sees the older upgrade level and copies the manual again, so the deleted file
        // is back.
        assertTrue(manual.length() > 0);
    }
}
