/*
 * Exercises moving through a structure tree on the structure screen. Tapping a row descends one
 * level. The up button, back and breadcrumb taps climb out again, and the crumb of the current
 * level offers its siblings. Each step is checked through the comma-joined labels of the shown
 * level and, where it matters, the row icons. Further tests cover restoring the screen after the
 * session is lost, and the list's scroll position returning with its level.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rendaro.androidutils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import si.melnerix.eurolink.Item.ElementType;

public class StructureNavigationTest extends StructureTestBase {
    private static int drawn(View row, int id) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void treeShowsMarksGoesInAndBackOut() throws Exception {
        // writeStructure is used only for its folder; the demo asset is copied beside it as
        // Demo.eul.
        File file = new File(writeStructure(0, "x.eul", list()).getParent(), "Demo.eul");
        FileUtils.copyAsset(app, "Demo_EU.EUL", file);
        // A note file is put in the structure's data folder. Two levels down, the first row then
        // shows the attachment mark and the second does not.
        File note = new File(EulFileStore.getDataDirPath(file.getPath()), "B16Kitchensockets_5_0_2.txt");
        note.getParentFile().mkdirs();
        java.nio.file.Files.write(note.toPath(), "note".getBytes());
        StructureDisplayActivity s = open(file);
        ListView list = s.findViewById(R.id.structureDisplay);
        assertEquals("Family house, Main Street 12", labels(s));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.element_object, drawn(row, R.id.elementIcon));
        assertEquals(R.drawable.testresult_success, drawn(row, R.id.successImage));

        // Two taps on the first row descend twice: into the object, then into its first child.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        assertEquals("RCD 40A/30mA,B10 Lighting", labels(s));
        row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.element_rcd, drawn(row, R.id.elementIcon));
        assertEquals(View.VISIBLE, row.findViewById(R.id.attachImage).getVisibility());
        row = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.testresult_other, drawn(row, R.id.successImage));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.attachImage).getVisibility());

        list.performItemClick(null, 0, 0);
        assertEquals("RCD,B16 Kitchen sockets", labels(s));
        // Tapping this level's first row hides the elements list. The first back shows the list
        // again at the same level instead of going up.
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.elements_display).isHidden());
        back(s);
        assertFalse(s.getSupportFragmentManager().findFragmentById(R.id.elements_display).isHidden());
        assertEquals("RCD,B16 Kitchen sockets", labels(s));
        s.findViewById(R.id.up_button).performClick();
        assertEquals("RCD 40A/30mA,B10 Lighting", labels(s));
        back(s);
        assertEquals("Main distribution board,Main equipotential bonding", labels(s));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        // Crumb 1 jumps back to the object's children, and crumb 0 to the top level.
        tapCrumb(s, 1);
        assertEquals("Main distribution board,Main equipotential bonding", labels(s));
        tapCrumb(s, 0);
        assertEquals("Family house, Main Street 12", labels(s));

        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        // Two levels down, crumb 2 lists its level's two siblings. Picking the second shows that
        // sibling's children.
        tapCrumb(s, 2);
        AlertDialog siblings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, siblings.getListView().getAdapter().getCount());
        shadowOf(siblings).clickOnItem(1);
        idle();
        assertEquals("Water pipe,Foundation earth electrode", labels(s));
        // Back climbs one level at a time; the third back, at the top level, finishes the screen.
        back(s);
        back(s);
        back(s);
        assertTrue(s.isFinishing());
    }

    @Test
    public void restoreAfterProcessDeathRereadsTheFileBeforeTheLevels() throws Exception {
        StructureDisplayActivity s = open(writeStructure(0, "Restore.eul", list(item(1, ElementType.Object, "House",
                item(2, ElementType.Block, "Board")))));
        tapPath(s, "House");
        // The state is saved while inside House, then the session is cleared. The restored screen
        // must reread the file from its intent before it reapplies the saved levels.
        Bundle state = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(s, state);
        Session.setSession(null, null, null, null); // the process died
        StructureDisplayActivity restored = Robolectric.buildActivity(StructureDisplayActivity.class, s.getIntent()).setup(state).get();
        idle();
        assertEquals("Board", labels(restored));
        // getCurrent is the element whose children are shown.
        assertEquals("House", restored.getCurrent().label);
    }

    @Test
    public void scrollPositionComesBackWithItsLevel() throws Exception {
        ArrayList<Item> objects = list(), blocks = list();
        for (int i = 1; i <= 20; i++) {
            objects.add(item(i, ElementType.Object, "O" + i));
            blocks.add(item(100 + i, ElementType.Block, "B" + i));
        }
        // Only O15, at index 14, has children: twenty blocks, so both levels are long enough to
        // scroll.
        objects.get(14).children = blocks;
        StructureDisplayActivity s = open(writeStructure(0, "Scroll.eul", objects));
        ListView list = s.findViewById(R.id.structureDisplay);
        // Four ways back are tried in turn: after switching to a sibling with a crumb, with the up
        // button, with back, and with crumb 0. Each must bring the top level back scrolled to row
        // 14.
        for (int way = 0; way < 4; way++) {
            list.setSelection(14);
            idle();
            list.performItemClick(null, 14, 14);
            list.setSelection(11);
            idle();
            list.performItemClick(null, 11, 11);
            if (way == 0) {
                tapCrumb(s, 2);
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
                idle();
            }
            if (way < 2) {
                // The first up returns to the block level, scrolled to row 11 where its tap
                // happened. The second up returns to the top.
                s.findViewById(R.id.up_button).performClick();
                idle();
                assertEquals(11, list.getFirstVisiblePosition());
                s.findViewById(R.id.up_button).performClick();
            } else if (way == 2) {
                back(s);
                back(s);
            } else {
                tapCrumb(s, 0);
            }
            idle();
            // O1 as the first label shows the top level is displayed again, and it is scrolled
            // back to row 14.
            assertEquals("way " + way, "O1", labels(s).substring(0, 2));
            assertEquals("way " + way, 14, list.getFirstVisiblePosition());
        }
    }
}
