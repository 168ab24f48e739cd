/*
 * Checks that a structure is saved to disk and reads back unchanged, and that saving is refused in
 * evaluation mode. The tree is captured as text with dump before any save. Each target file is
 * deleted first, so its existence afterwards proves the action wrote it, and readEulFile's items
 * must dump to the same text.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import si.melnerix.eurolink.database.ActivatedDevices;

public class SaveTest extends OpenedStructureBase {
    @Test
    public void saveSaveAsAndAutosaveWriteTheTreeThatReadsBack() throws Exception {
        firstStart(0);
        // An activated device is added here; the evaluation-mode test adds none and sees saving
        // refused.
        ActivatedDevices.addDevice(app, "DEMO", "90", "20310458", "", "UTF-8");
        StructureDisplayActivity s = open("Demo_EU.EUL");
        String tree = dump(Session.getItems());
        File demo = new File(s.getOpenedFilePath());
        assertTrue(demo.delete());

        s.findViewById(R.id.save_button).performClick();
        assertEquals(tree, dump(EulFileStore.readEulFile(app, demo.getPath()).items));

        s.findViewById(R.id.overflow).performClick();
        s.findViewById(R.id.overflowSaveAs).performClick();
        FilePickerActivity picker = startNext(s);
        ((EditText) picker.findViewById(R.id.filenameEntry)).setText("Copy");
        picker.findViewById(R.id.sendButton).performClick();
        returnResult(s, picker);
        File copy = new File(demo.getParent(), "Copy.eul");
        assertEquals(copy.getPath(), s.getOpenedFilePath());
        EulFileStore.FileData read = EulFileStore.readEulFile(app, copy.getPath());
        assertEquals(tree, dump(read.items));
        // Report comments are written too, and they read back equal to the session's names.
        assertArrayEquals(Session.getSession().names, read.reportComments);

        assertTrue(copy.delete());
        // Pausing the screen saves to the currently opened file, the copy, and recreates it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(s);
        assertEquals(tree, dump(EulFileStore.readEulFile(app, copy.getPath()).items));
    }

    @Test
    public void saveAndSaveAsAreRefusedInEvaluationMode() throws Exception {
        firstStart(0);
        StructureDisplayActivity s = open("Demo_EU.EUL");
        File demo = new File(s.getOpenedFilePath());
        assertTrue(demo.delete());
        s.findViewById(R.id.save_button).performClick();
        assertEquals(s.getString(R.string.notAvailableEvaluation), ShadowToast.getTextOfLatestToast());
        // The refused save wrote nothing to disk.
        assertFalse(demo.exists());
        ShadowToast.reset();
        s.findViewById(R.id.overflow).performClick();
        s.findViewById(R.id.overflowSaveAs).performClick();
        assertEquals(s.getString(R.string.notAvailableEvaluation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());
        // After the refusal the overflow menu is closed again.
        assertEquals(View.GONE, s.findViewById(R.id.overflow_menu).getVisibility());
    }
}
