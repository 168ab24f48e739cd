/*
 * Launches the app from nothing and checks main's first state: all six actions are visible and
 * have click listeners. The operation-mode picker is open with its two choices, so nothing else
 * can happen before a mode is chosen.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsMainScreenAndOperationModePickerOnFirstStart() throws Exception {
        EurolinkActivity activity = launch();
        int[] actions = {R.id.openEulAction, R.id.downloadFromDeviceAction, R.id.newEulAction,
                R.id.settingsAction, R.id.aboutAction, R.id.helpAction};
        for (int id : actions) {
            View action = activity.findViewById(id);
            assertNotNull(action);
            assertEquals(View.VISIBLE, action.getVisibility());
            assertTrue(action.hasOnClickListeners());
        }
        // On a first start the picker is the latest dialog, shown over main.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(picker);
        assertTrue(picker.isShowing());
        assertEquals(activity.getString(R.string.pickOperationMode), shadowOf(picker).getTitle().toString());
        assertEquals(2, shadowOf(picker).getItems().length);
    }
}
