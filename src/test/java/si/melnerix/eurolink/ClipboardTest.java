/*
 * Tests of cut, copy and paste of structure elements through the list's selection mode, within one
 * file and across two. clip() selects rows by long-press and then cuts or copies them from the
 * overflow menu. The tests check the toasts, the labels shown, the attachment file that follows
 * the element, which element types may be copied and where they may be pasted, and how pasted
 * elements are numbered.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import si.melnerix.eurolink.Item.ElementType;

public class ClipboardTest extends StructureTestBase {
    /** Long-presses the rows, then cut or copy from the selection's overflow menu. */
    private static void clip(StructureDisplayActivity s, int cutOrCopy, int... rows) {
        ListView list = s.findViewById(R.id.structureDisplay);
        for (int row : rows)
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        s.findViewById(R.id.eltBottomIcon5).performClick();
        s.findViewById(cutOrCopy).performClick();
        s.findViewById(R.id.exit_select_mode).performClick();
    }

    @Test
    public void cutCopyAndPasteWithinAFileAndIntoAnother() throws Exception {
        File one = writeStructure(0, "One.eul", list(item(1, ElementType.Object, "House",
                item(2, ElementType.Block, "A"), item(3, ElementType.Block, "B"))));
        File two = writeStructure(0, "Two.eul", list(item(1, ElementType.Object, "Shed")));
        // The asserts below show this note belongs to A: it is deleted when A is cut and copied
        // under the same name when A is pasted into Two.
        File note = new File(EulFileStore.getDataDirPath(one.getPath()), "A_2_0_2.txt");
        Files.write(note.toPath(), "note".getBytes());
        StructureDisplayActivity s = open(one);
        ListView list = s.findViewById(R.id.structureDisplay);
        // Opening House shows A and B, and B (row 1) is copied.
        list.performItemClick(null, 0, 0);
        clip(s, R.id.overflowCopy, 1);
        assertEquals(s.getString(R.string.elements_were_copied), ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.paste_button).performClick();
        assertEquals("A,B,B", labels(s));
        // At the top level only House shows, and pasting a Block there is refused without changing
        // the list.
        s.findViewById(R.id.up_button).performClick();
        s.findViewById(R.id.paste_button).performClick();
        assertEquals(s.getString(R.string.cannot_paste_those_item_types_here), ShadowToast.getTextOfLatestToast());
        assertEquals("House", labels(s));

        // A is cut from inside House, which removes it from the list and deletes its note.
        list.performItemClick(null, 0, 0);
        clip(s, R.id.overflowCut, 0);
        assertEquals(s.getString(R.string.elements_were_cut), ShadowToast.getTextOfLatestToast());
        assertEquals("B,B", labels(s));
        assertFalse(note.exists());
        // The first back leaves House, and the second finishes the activity.
        back(s);
        back(s);
        assertTrue(s.isFinishing());

        // The clipboard still holds A from the cut, and it is pasted into Shed in the other file.
        s = open(two);
        list = s.findViewById(R.id.structureDisplay);
        list.performItemClick(null, 0, 0);
        s.findViewById(R.id.paste_button).performClick();
        idle();
        assertEquals("A", labels(s));
        Item pasted = Session.getItems().get(0).children.get(0);
        // The pasted element gets index 2, one past the only index already in Two.
        assertEquals(2, pasted.index);
        File copied = new File(EulFileStore.getDataDirPath(two.getPath()), "A_2_0_2.txt");
        assertEquals(copied.getPath(), pasted.attachments.get(0).getPath());
        assertArrayEquals("note".getBytes(), Files.readAllBytes(copied.toPath()));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.attachImage).getVisibility());
    }

    @Test
    public void onlyKnownTypesAreCopiedAndOnlyAllowedTypesPasted() throws Exception {
        StructureDisplayActivity s = open(writeStructure(0, "Rules.eul", list(item(1, ElementType.Object, "House",
                item(2, ElementType.Block, "Board", item(3, ElementType.Fuse, "F"), item(4, ElementType.Result, "R"),
                        item(5, ElementType.Empty, "E"))))));
        ListView list = s.findViewById(R.id.structureDisplay);
        // Two clicks open House and then Board, showing F, R, E.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        // Row 2 is the Empty element, which copying refuses.
        clip(s, R.id.overflowCopy, 2);
        assertEquals(s.getString(R.string.cannot_copy_unknown), ShadowToast.getTextOfLatestToast());
        // Rows are selected as 1, then 0, yet the clipboard holds F before R, so it follows list
        // order rather than selection order.
        clip(s, R.id.overflowCopy, 1, 0);
        assertEquals("F,R", Session.getClipboard()[0].label + "," + Session.getClipboard()[1].label);
        s.findViewById(R.id.up_button).performClick();
        s.findViewById(R.id.paste_button).performClick();
        assertEquals(s.getString(R.string.cannot_paste_those_item_types_here), ShadowToast.getTextOfLatestToast());
        assertEquals("Board", labels(s));
        // Each paste appends a full clipboard copy after F, R, E.
        list.performItemClick(null, 0, 0);
        s.findViewById(R.id.paste_button).performClick();
        s.findViewById(R.id.paste_button).performClick();
        assertEquals("F,R,E,F,R,F,R", labels(s));
        Item board = Session.getItems().get(0).children.get(0);
        // New indices continue past the highest existing one, 5, in paste order.
        assertEquals("6,7,8,9", board.children.get(3).index + "," + board.children.get(4).index + ","
                + board.children.get(5).index + "," + board.children.get(6).index);
    }
}
