/*
 * Walks the settings screen after an EU first start. Each row's value text reflects stored
 * settings, and clicking a row opens a single-choice dialog or another screen. Choices made in
 * dialogs are checked through AppSettings and shared preferences as well as on screen. Reopening
 * settings from main shows values changed in storage, because the values are filled in when the
 * screen is created.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.database.ElementNames;
import si.melnerix.eurolink.database.AppSettings;

public class SettingsTest extends StartedAppTestBase {
    private static String text(SettingsActivity settings, int id) {
        // Value texts are compared as plain strings.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsChangeModeAndConnectionMethodAndOpenEntries() throws Exception {
        EurolinkActivity main = firstStart(0);
        main.findViewById(R.id.settingsAction).performClick();
        SettingsActivity settings = startNext(main);
        assertEquals("EU", text(settings, R.id.opModeValue));
        assertEquals("Not customized", text(settings, R.id.elementsUsernamesValue));
        assertEquals("0 activated", text(settings, R.id.connectedDevicesValue));

        File uk = new File(eurolinkDir(), "Demo_UK.EUL");
        settings.findViewById(R.id.opModeSetting).performClick();
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0, EU, is checked because it was chosen at first start.
        assertEquals(0, modes.getListView().getCheckedItemPosition());
        // Switching to UK copies the UK demo and manual into the eurolink folder. It also writes
        // .app_version holding 1, and the row then reads UK.
        shadowOf(modes).clickOnItem(1);
        idle();
        assertEquals(AppSettings.OperationMode.Uk, AppSettings.getOperationMode(app));
        assertTrue(uk.exists() && new File(eurolinkDir(), "user_manual_uk.pdf").exists());
        assertEquals("1", new String(Files.readAllBytes(new File(eurolinkDir(), ".app_version").toPath())));
        assertEquals("UK", text(settings, R.id.opModeValue));

        settings.findViewById(R.id.communicationBT).performClick();
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        // The second connection method starts selected. Picking the first stores
        // oldbtconnectionmethod as true, and the false default proves it was written.
        assertEquals(1, methods.getListView().getCheckedItemPosition());
        shadowOf(methods).clickOnItem(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("oldbtconnectionmethod", false));

        settings.findViewById(R.id.elementsUsernamesSetting).performClick();
        // These rows only start other screens; the test checks which class each one starts.
        assertEquals(CustomElementsNamesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.connectedDevicesSetting).performClick();
        assertEquals(ActivatedDevicesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A custom name and a device are stored directly. A fresh settings screen must then show
        // Customized and a count of 1.
        ElementNames.saveName(app, Item.ElementType.Object, "Building");
        ActivatedDevices.addDevice(app, "Tester A", "82", "21001234", "KEY", "UTF-8");
        main.findViewById(R.id.settingsAction).performClick();
        settings = startNext(main);
        assertEquals("Customized", text(settings, R.id.elementsUsernamesValue));
        assertEquals("1 activated", text(settings, R.id.connectedDevicesValue));
    }
}
