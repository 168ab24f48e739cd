/*
 * Drives opening a structure file the ways a user or another app does, then checks the screen that
 * follows. Every test begins with firstStart, so the eurolink folder already holds the demo files
 * and main is on screen. openWithPicker clicks Open, finds the file's row in the picker, taps it
 * and hands the picker's result back to main. Main then starts the structure screen, which
 * startNext picks up. Errors are read as the latest toast through lastError, so each check sees
 * only the message shown last.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class OpenFileTest extends StartedAppTestBase {
    /**
     * The shadow builds the list's rows so that getCount, getItemAtPosition and item clicks work
     * on the adapter's real contents.
     */
    private static ListView listOf(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /** Open -> the file picker -> a tap on the file; returns the picker's result to main. */
    private void openWithPicker(EurolinkActivity main, File file) throws Exception {
        main.findViewById(R.id.openEulAction).performClick();
        FilePickerActivity picker = startNext(main);
        ListView files = listOf(picker, R.id.filesList);
        // Rows hold File objects and are matched with File.equals. The last matching row wins, and
        // at stays -1 if no row matches.
        int at = -1;
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals(file)) at = i;
        shadowOf(files).performItemClick(at);
        // The tap must finish the picker; only after that is its result handed back to main.
        assertTrue(picker.isFinishing());
        returnResult(main, picker);
    }

    @Test
    public void openPicksDemoFileAndStructureScreenShowsItsTree() throws Exception {
        EurolinkActivity main = firstStart(0);
        File demo = new File(eurolinkDir(), "Demo_EU.EUL");
        openWithPicker(main, demo);
        StructureDisplayActivity structure = startNext(main);
        // The structure screen receives the picked file's absolute path in the structure_source
        // extra.
        assertEquals(demo.getAbsolutePath(), structure.getIntent().getStringExtra("structure_source"));
        ListView tree = listOf(structure, R.id.structureDisplay);
        // The footer row is subtracted, so exactly one top-level element is expected.
        assertEquals(1, tree.getCount() - tree.getFooterViewsCount());
        assertEquals("Family house, Main Street 12", ((Item) tree.getAdapter().getItem(0)).label);
        assertEquals(null, lastError());
    }

    @Test
    public void unsupportedFormatIsRefusedAndUnrecognisedLinesWarn() throws Exception {
        EurolinkActivity main = firstStart(0);
        File bad = new File(eurolinkDir(), "bad.eul");
        // This content does not have the demo's layout, so the whole file is rejected: no
        // structure screen starts, and the unsupported-format text is shown inside the
        // error_format template.
        Files.write(bad.toPath(), "Name;Value\r\nRCD;30mA\r\n".getBytes());
        openWithPicker(main, bad);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(String.format(main.getString(R.string.error_format), main.getString(R.string.unsupportedFileFormat)), lastError());

        File odd = new File(eurolinkDir(), "odd.eul");
        // The demo is read and written back as windows-1252, so its non-ASCII bytes come through
        // the round trip unchanged.
        String demo = new String(Files.readAllBytes(new File(eurolinkDir(), "Demo_EU.EUL").toPath()), "windows-1252");
        // One extra line goes before each occurrence of the marker. The file still opens, but with
        // the parse warning.
        Files.write(odd.toPath(), demo.replace("----------4", "FP_String: ZZ;1\r\n----------4").getBytes("windows-1252"));
        openWithPicker(main, odd);
        assertEquals(main.getString(R.string.parse_didnt_recognize_some_elements), lastError());
        StructureDisplayActivity structure = startNext(main);
        // One is subtracted for the footer, as in the first test. The unrecognised line leaves the
        // single top element in place.
        assertEquals(1, listOf(structure, R.id.structureDisplay).getCount() - 1);
    }

    @Test
    public void otherAppOpensFileAndGetsPathAndChangeFlagBackOrStartsNewStructure() throws Exception {
        // Mode 1 is UK, so Demo_UK.EUL is present in the folder.
        firstStart(1);
        File demo = new File(eurolinkDir(), "Demo_UK.EUL");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(demo));
        // The intent is resolved through the package manager, as the system would resolve it for
        // another app. The manifest must route ACTION_VIEW for this file to EurolinkActivity.
        view.setComponent(view.resolveActivity(app.getPackageManager()));
        assertEquals(EurolinkActivity.class.getName(), view.getComponent().getClassName());
        EurolinkActivity main = Robolectric.buildActivity(EurolinkActivity.class, view).setup().get();
        idle();
        StructureDisplayActivity structure = startNext(main);
        assertEquals(demo.getAbsolutePath(), structure.getIntent().getStringExtra("structure_source"));
        assertTrue(listOf(structure, R.id.structureDisplay).getCount() > 0);

        // With OpenFromHandyman, main returns a result instead of staying open. Leaving the
        // structure screen finishes main with RESULT_OK, the file path and the change flag.
        Intent handyman = new Intent(app, EurolinkActivity.class).setData(Uri.fromFile(demo)).putExtra("OpenFromHandyman", true);
        main = Robolectric.buildActivity(EurolinkActivity.class, handyman).setup().get();
        idle();
        structure = startNext(main);
        structure.findViewById(R.id.up_button).performClick();
        assertTrue(structure.isFinishing());
        returnResult(main, structure);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(demo.getAbsolutePath(), shadowOf(main).getResultIntent().getStringExtra("EurolinkReturnedFilePath"));
        // The default passed is true, so this passes only if FileHasChanged is present and false.
        assertFalse(shadowOf(main).getResultIntent().getBooleanExtra("FileHasChanged", true));

        si.melnerix.eurolink.database.ActivatedDevices.addDevice(app, "Tester A", "82", "21001234", "KEY", "UTF-8");
        // An empty file URI makes main start a new structure. It opens the picker in save mode and
        // proposes Structure1.eul in the eurolink folder.
        handyman.setData(Uri.parse("file://"));
        main = Robolectric.buildActivity(EurolinkActivity.class, handyman).setup().get();
        idle();
        FilePickerActivity save = startNext(main);
        assertTrue(save.getIntent().getBooleanExtra("file_save_mode", false));
        assertEquals(new File(eurolinkDir(), "Structure1.eul").getPath(), save.getIntent().getStringExtra("file_save_default_file"));
    }
}
