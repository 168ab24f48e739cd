/*
 * Covers new-structure creation from the main screen. With an activated device the save picker
 * proposes Structure1.eul, and the structure screen then opens empty on that path. Without one,
 * the action is refused in evaluation mode. With no operation mode set, the app asks for one
 * before the picker and skips names already taken.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.database.AppSettings;

public class NewStructureTest extends StartedAppTestBase {
    @Test
    public void newStructureSavePickerThenEmptyStructureScreen() throws Exception {
        EurolinkActivity main = firstStart(0);
        // An activated device lifts evaluation mode, so the action opens the save picker.
        ActivatedDevices.addDevice(app, "Tester A", "82", "21001234", "KEY", "UTF-8");
        main.findViewById(R.id.newEulAction).performClick();
        FilePickerActivity save = startNext(main);
        assertEquals("Structure1.eul", ((TextView) save.findViewById(R.id.filenameEntry)).getText().toString());
        save.findViewById(R.id.sendButton).performClick();
        assertTrue(save.isFinishing());
        returnResult(main, save);
        StructureDisplayActivity structure = startNext(main);
        String path = new File(eurolinkDir(), "Structure1.eul").getPath();
        // The new file's path reaches the structure screen under "structure_source".
        assertEquals(path, structure.getIntent().getStringExtra("structure_source"));
        assertEquals(0, Session.getItems().size());
        ListView tree = structure.findViewById(R.id.structureDisplay);
        // Footer rows are subtracted so only item rows count, and there are none.
        assertEquals(0, tree.getCount() - tree.getFooterViewsCount());
    }

    @Test
    public void refusedInEvaluationModeAsksModeIfUnsetAndSkipsTakenNames() throws Exception {
        EurolinkActivity main = launch();
        main.findViewById(R.id.newEulAction).performClick();
        assertEquals(main.getString(R.string.notAvailableEvaluation), lastError());
        assertNull(shadowOf(main).getNextStartedActivity());

        ActivatedDevices.addDevice(app, "Tester A", "82", "21001234", "KEY", "UTF-8");
        eurolinkDir().mkdirs();
        new File(eurolinkDir(), "Structure1.eul").createNewFile();
        // Both the file Structure1.eul and the hidden ".Structure2.eul_data" directory count as
        // taken, so the default skips to Structure3.eul.
        new File(eurolinkDir(), ".Structure2.eul_data").mkdir();
        main.findViewById(R.id.newEulAction).performClick();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second entry of the modes list sets Uk mode, and a message says it can be changed
        // later in Settings.
        modes.getListView().performItemClick(null, 1, 1);
        assertEquals(AppSettings.OperationMode.Uk, AppSettings.getOperationMode(app));
        assertEquals(main.getString(R.string.youCanChangeOpModeLaterInSettings), lastError());
        FilePickerActivity save = startNext(main);
        assertEquals(new File(eurolinkDir(), "Structure3.eul").getPath(), save.getIntent().getStringExtra("file_save_default_file"));
    }
}
