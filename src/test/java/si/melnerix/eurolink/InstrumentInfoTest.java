/*
 * Exercises the instrument-info dialog on the structure screen, reached from the overflow menu, in
 * three cases. A full instrument header is shown row by row and then copied. A header of only six
 * lines shows empty values for the fields it lacks. A new structure with no header gets a toast
 * and no dialog.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import si.melnerix.eurolink.database.ActivatedDevices;

public class InstrumentInfoTest extends OpenedStructureBase {
    @Test
    public void instrumentInfoShowsTheInstrumentLinesAndCopiesThem() throws Exception {
        firstStart(0);
        StructureDisplayActivity s = open("Demo_EU.EUL");
        // The overflow button opens the menu first; picking the entry must also close the menu,
        // which the GONE check proves.
        s.findViewById(R.id.overflow).performClick();
        s.findViewById(R.id.overflowInstrumentInfo).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.overflow_menu).getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();
        StringBuilder shown = new StringBuilder();
        // Each row is built through the adapter rather than read from laid-out children, so every
        // row is checked even before layout; each becomes "title value" on its own line.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            shown.append(((TextView) row.findViewById(R.id.title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.value)).getText()).append('\n');
        }
        // The title view ends in a colon, so "title value" reads as getString(name) + ": " +
        // value, giving seven lines from name to user data.
        String expected = s.getString(R.string.name) + ": Installation tester\n" + s.getString(R.string.model) + ": DEMO\n"
                + s.getString(R.string.firmwareVersion) + ": 1.4.2\n" + s.getString(R.string.hardwareVersion) + ": EU\n"
                + s.getString(R.string.serialNumber) + ": 20310458\n" + s.getString(R.string.firmData) + ": Demo Electric Ltd.\n"
                + s.getString(R.string.userData) + ": J. Novak\n";
        assertEquals(expected, shown.toString());

        dialog.findViewById(R.id.copyBtn).performClick();
        // The copy button puts exactly the text the rows show on the clipboard, one "title: value"
        // line per row.
        assertEquals(expected, ((android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(s.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.okBtn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void instrumentInfoShowsTheSixLinesAFileHoldsAndNoSerial() throws Exception {
        firstStart(0);
        // The header has six numbered lines and no serial line; the tree holds only House.
        eurolinkFile("Six lines.eul", "Version: 3", "CodePage: 1252", "", "$InstrumentData%", "1: 90", "2: Tester", "3: DEMO", "4: 1.4.2", "5: EU", "6: ENGLISH", "------",
                "$StructureItems%", "ID: 1", "PID: -1", "BID: -1", "Name: House", "Type: 1", "----------1");
        StructureDisplayActivity s = open("Six lines.eul");
        s.findViewById(R.id.overflowInstrumentInfo).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        View model = list.getAdapter().getView(1, null, list);
        assertEquals("DEMO", ((TextView) model.findViewById(R.id.value)).getText().toString());
        // Position 4 is the serial row; with no line for it in the file, its value is empty rather
        // than the row being dropped.
        assertEquals("", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void newStructureHasNoInstrumentLinesAndSaysSo() throws Exception {
        firstStart(0);
        // An activated device is needed, since without one the new-structure action is refused in
        // evaluation mode.
        ActivatedDevices.addDevice(app, "DEMO", "90", "20310458", "", "UTF-8");
        main.findViewById(R.id.newEulAction).performClick();
        FilePickerActivity picker = startNext(main);
        assertEquals("Structure1.eul", ((EditText) picker.findViewById(R.id.filenameEntry)).getText().toString());
        picker.findViewById(R.id.sendButton).performClick();
        returnResult(main, picker);
        StructureDisplayActivity s = startNext(main);
        // The dialog that was latest before the click is kept so the last check can prove the
        // click opened no new one.
        Dialog before = ShadowDialog.getLatestDialog();
        s.findViewById(R.id.overflowInstrumentInfo).performClick();
        assertEquals(s.getString(R.string.noInstrumentData), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
