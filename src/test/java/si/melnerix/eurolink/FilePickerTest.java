/*
 * Drives the file picker in an emulated app. Browsing covers breadcrumbs, sibling folders, up,
 * back and creating a folder. Select mode covers renaming, sharing and deleting an .eul file
 * together with its hidden data folder, and a last test covers the save mode reached from the
 * new-structure action. Helpers read the list rows as files, tap a breadcrumb with touch events,
 * and answer the text entry screen the picker starts. files idles before every read, so each check
 * sees the list after the last action's queued work.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import si.melnerix.eurolink.customviews.BreadCrumbView;
import si.melnerix.eurolink.database.ActivatedDevices;

public class FilePickerTest extends StartedAppTestBase {
    private static ListView files(Activity picker) {
        idle();
        ListView list = picker.findViewById(R.id.filesList);
        // populateItems lays out the row views under Robolectric, which getChildAt and row clicks
        // rely on.
        shadowOf(list).populateItems();
        return list;
    }

    private static List<String> names(Activity picker) {
        ListView list = files(picker);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }

    private static int row(Activity picker, String name) {
        // Gives -1 when the name is not listed.
        return names(picker).indexOf(name);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found and this throws.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Draws the breadcrumbs as the screen does, then taps the crumb labelled label. */
    private static void tapCrumb(Activity picker, String label) throws Exception {
        BreadCrumbView crumbs = picker.findViewById(R.id.breadcrumbs);
        // Click regions are gathered while drawing, so drawing onto an offscreen bitmap of the
        // view's size fills them before the search.
        crumbs.draw(new Canvas(Bitmap.createBitmap(crumbs.getWidth(), crumbs.getHeight(), Bitmap.Config.ARGB_8888)));
        for (Object region : (List<?>) field(crumbs, "clickRegions")) {
            BreadCrumbView.Crumb crumb = (BreadCrumbView.Crumb) field(region, "crumb");
            if (crumb != null && crumb.getLabel().equals(label)) {
                // The touch goes to the horizontal middle of the crumb's region and the vertical
                // middle of the view; down and up share one time so the pair acts as a tap.
                float x = ((int) field(region, "left") + (int) field(region, "right")) / 2f;
                long t = SystemClock.uptimeMillis();
                crumbs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, crumbs.getHeight() / 2f, 0));
                crumbs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, crumbs.getHeight() / 2f, 0));
                idle();
                return;
            }
        }
        // Fails the test when no drawn crumb has that label.
        throw new AssertionError("no crumb " + label);
    }

    /** Enters text in the TextEnterActivity that picker started and hands it back. */
    private void enterText(Activity picker, String text) throws Exception {
        TextEnterActivity enter = startNext(picker);
        ((EditText) enter.findViewById(R.id.textentry)).setText(text);
        enter.findViewById(R.id.sendButton).performClick();
        returnResult(picker, enter);
    }

    @Test
    public void browseFoldersBreadcrumbsSiblingsUpBackAndNewFolder() throws Exception {
        EurolinkActivity main = firstStart(0);
        File dir = eurolinkDir();
        assertTrue(new File(dir, "site a").mkdir() && new File(dir, "Site B").mkdir() && new File(dir, ".hidden").mkdir());
        assertTrue(new File(dir, "site a/a1.eul").createNewFile() && new File(dir, "Site B/b1.eul").createNewFile());
        assertTrue(new File(dir, "a.eul").createNewFile() && new File(dir, "notes.txt").createNewFile());
        main.findViewById(R.id.openEulAction).performClick();
        FilePickerActivity picker = startNext(main);
        // Folders come before .eul files, and each group sorts without regard to case. The hidden
        // folder and notes.txt are left out, and Demo_EU.EUL is the demo copied at first start.
        assertEquals(List.of("site a", "Site B", "a.eul", "Demo_EU.EUL"), names(picker));

        shadowOf(files(picker)).performItemClick(0);
        assertEquals(List.of("a1.eul"), names(picker));
        // Tapping the crumb of the current folder opens a list of its sibling folders instead of
        // moving; the hidden folder is not among them.
        tapCrumb(picker, "site a");
        AlertDialog siblings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(picker.getString(R.string.pick_sibling), shadowOf(siblings).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"site a", "Site B"}, shadowOf(siblings).getItems());
        shadowOf(siblings).clickOnItem(1);
        assertEquals(List.of("b1.eul"), names(picker));
        // Up steps back through the visited folders, not to the parent, so from Site B it returns
        // to site a.
        picker.findViewById(R.id.up_button).performClick();
        assertEquals(List.of("a1.eul"), names(picker));
        tapCrumb(picker, "eurolink");
        // The top crumb opens the top folder again, with its four entries.
        assertEquals(4, names(picker).size());

        picker.findViewById(R.id.bottomIcon1).performClick();
        enterText(picker, "New");
        assertTrue(new File(dir, "New").isDirectory());
        // The new folder joins the folder group at the front of the list.
        assertEquals(List.of("New", "site a", "Site B", "a.eul", "Demo_EU.EUL"), names(picker));

        picker.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back follows the same history as up. The top folder was entered from site a, so back
        // returns there, one more up reaches the top with five entries, and the last up finishes
        // the picker.
        assertEquals(List.of("a1.eul"), names(picker));
        picker.findViewById(R.id.up_button).performClick();
        assertEquals(5, names(picker).size());
        picker.findViewById(R.id.up_button).performClick();
        assertTrue(picker.isFinishing());
    }

    private static void longPress(Activity picker, String name) {
        ListView list = files(picker);
        int at = row(picker, name);
        // The row's current child view is passed as the clicked view; a missing name gives -1 and
        // a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, at);
    }

    @Test
    public void selectRenameShareAndDeleteFileWithItsDataFolder() throws Exception {
        EurolinkActivity main = firstStart(0);
        File dir = eurolinkDir();
        // A file's data folder sits beside it as a hidden folder named with a dot, the file name
        // and _data.
        assertTrue(new File(dir, "a.eul").createNewFile() && new File(dir, ".a.eul_data").mkdir());
        assertTrue(new File(dir, ".a.eul_data/note_1_0_2.txt").createNewFile());
        main.findViewById(R.id.openEulAction).performClick();
        FilePickerActivity picker = startNext(main);

        longPress(picker, "a.eul");
        assertEquals(View.VISIBLE, picker.findViewById(R.id.top_menubar_select).getVisibility());
        assertEquals("1 selected", ((TextView) picker.findViewById(R.id.selection_info)).getText().toString());
        picker.findViewById(R.id.bottomIcon2).performClick();
        // Renaming moves the data folder with the file, so the note is found under the new name.
        enterText(picker, "b.eul");
        assertFalse(new File(dir, "a.eul").exists() || new File(dir, ".a.eul_data").exists());
        assertTrue(new File(dir, ".b.eul_data/note_1_0_2.txt").exists());
        assertTrue(names(picker).contains("b.eul"));

        picker.findViewById(R.id.bottomIcon3).performClick();
        idle();
        // Sharing packs the file and its data folder into a .eulx archive in the hidden
        // .sharedfiles folder.
        try (ZipFile zip = new ZipFile(new File(dir, ".sharedfiles/b.eulx"))) {
            assertTrue(zip.getEntry("b.eul") != null && zip.getEntry(".b.eul_data/note_1_0_2.txt") != null);
        }
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The chooser wraps an ACTION_SEND_MULTIPLE intent whose stream list holds only the
        // archive, and select mode ends afterwards.
        assertEquals(List.of(Uri.fromFile(new File(dir, ".sharedfiles/b.eulx"))), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(View.GONE, picker.findViewById(R.id.top_menubar_select).getVisibility());

        longPress(picker, "b.eul");
        picker.findViewById(R.id.bottomIcon1).performClick();
        Dialog confirm = lastPopup();
        assertEquals(picker.getString(R.string.confirmDelete), popupText(confirm));
        confirm.findViewById(R.id.okBtn).performClick();
        // A confirmed delete also removes the data folder, leaving only the demo.
        assertFalse(new File(dir, "b.eul").exists() || new File(dir, ".b.eul_data").exists());
        assertEquals(List.of("Demo_EU.EUL"), names(picker));
    }

    @Test
    public void fileSelectedInAnotherFolderIsRenamedAndSharedInItsOwnFolder() throws Exception {
        EurolinkActivity main = firstStart(0);
        File site = new File(eurolinkDir(), "site");
        assertTrue(new File(site, ".c.eul_data").mkdirs() && new File(site, "c.eul").createNewFile());
        assertTrue(new File(site, ".c.eul_data/note_1_0_2.txt").createNewFile());
        main.findViewById(R.id.openEulAction).performClick();
        FilePickerActivity picker = startNext(main);
        shadowOf(files(picker)).performItemClick(row(picker, "site"));
        longPress(picker, "c.eul");
        // The selection survives leaving the folder, so the actions below still apply to c.eul in
        // site.
        picker.findViewById(R.id.up_button).performClick();
        picker.findViewById(R.id.bottomIcon2).performClick();
        enterText(picker, "d.eul");
        // The rename happens in the file's own folder, not in the folder now shown.
        assertTrue(new File(site, "d.eul").exists() && new File(site, ".d.eul_data/note_1_0_2.txt").exists());
        picker.findViewById(R.id.bottomIcon3).performClick();
        idle();
        // The archive still lands in .sharedfiles of the top folder.
        try (ZipFile zip = new ZipFile(new File(eurolinkDir(), ".sharedfiles/d.eulx"))) {
            assertTrue(zip.getEntry("d.eul") != null && zip.getEntry(".d.eul_data/note_1_0_2.txt") != null);
        }
    }

    @Test
    public void saveModeRefusesBadNamesAppendsEulAndConfirmsOverwrite() throws Exception {
        EurolinkActivity main = firstStart(0);
        ActivatedDevices.addDevice(app, "Tester A", "82", "21001234", "KEY", "UTF-8");
        main.findViewById(R.id.newEulAction).performClick();
        FilePickerActivity save = startNext(main);
        EditText name = save.findViewById(R.id.filenameEntry);
        View send = save.findViewById(R.id.sendButton);
        // Each pair is a name and the error it must raise: blank, a colon, a question mark, and a
        // name that is only the extension.
        Object[][] refused = {{" ", R.string.please_enter_filename}, {"a:b", R.string.invalid_filename},
                {"x?.eul", R.string.invalid_filename}, {".EUL", R.string.invalid_filename}};
        for (Object[] r : refused) {
            name.setText((String) r[0]);
            send.performClick();
            assertEquals((String) r[0], save.getString((Integer) r[1]), lastError());
            // A refused name leaves the picker open.
            assertFalse(save.isFinishing());
        }
        shadowOf(files(save)).performItemClick(row(save, "Demo_EU.EUL"));
        // Tapping an existing file copies its name into the entry field.
        assertEquals("Demo_EU.EUL", name.getText().toString());
        send.performClick();
        Dialog overwrite = lastPopup();
        assertEquals(save.getString(R.string.file_exists_are_you_sure), popupText(overwrite));
        // An existing name asks before overwriting. Cancel keeps the picker open, and OK returns
        // the path in the file_picked extra.
        overwrite.findViewById(R.id.cancelBtn).performClick();
        assertFalse(save.isFinishing());
        send.performClick();
        lastPopup().findViewById(R.id.okBtn).performClick();
        assertEquals(new File(eurolinkDir(), "Demo_EU.EUL").getPath(), shadowOf(save).getResultIntent().getStringExtra("file_picked"));

        main.findViewById(R.id.newEulAction).performClick();
        save = startNext(main);
        ((EditText) save.findViewById(R.id.filenameEntry)).setText("report");
        save.findViewById(R.id.sendButton).performClick();
        // A name without extension gets .eul added and, as no such file exists, the picker
        // finishes at once.
        assertTrue(save.isFinishing());
        assertEquals(new File(eurolinkDir(), "report.eul").getPath(), shadowOf(save).getResultIntent().getStringExtra("file_picked"));
    }
}
