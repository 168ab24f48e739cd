/*
 * Exercises element editing in the structure screen of an emulated app. It covers adding children
 * from the bottom icon row, moving, renaming, changing type and deleting. It also covers
 * redefine-all, which turns chains of Empty elements into typed ones. Each test writes a small
 * tree with writeStructure, opens it and compares two string forms: icons joins the drawable ids
 * of the visible bottom icons, iconsOf joins the icon ids of given types in the same format, and
 * labels lists the current level. Clicking a row descends into it, so later checks refer to that
 * child level.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.database.ElementNames;

public class ElementEditTest extends StructureTestBase {
    /**
     * The bottom icon slots in screen order; icons reads them in this order, so the joined string
     * keeps slot order.
     */
    private static final int[] ICONS = {R.id.eltBottomIcon1, R.id.eltBottomIcon2, R.id.eltBottomIcon3,
            R.id.eltBottomIcon4, R.id.eltBottomIcon5};

    /** The drawables of the visible bottom icons, joined. */
    private static String icons(StructureDisplayActivity s) {
        StringBuilder text = new StringBuilder();
        for (int id : ICONS) {
            ImageView icon = s.findViewById(id);
            // Invisible and gone slots are skipped, so a shorter string means fewer shown icons,
            // not empty gaps.
            if (icon.getVisibility() == View.VISIBLE)
                text.append(shadowOf(icon.getDrawable()).getCreatedFromResId()).append(' ');
        }
        return text.toString();
    }

    private static String iconsOf(ElementType... types) {
        StringBuilder text = new StringBuilder();
        // Each id is followed by a space exactly as icons writes it, so both strings match when
        // the same types show in the same slots.
        for (ElementType type : types)
            text.append(type.getIconRes()).append(' ');
        return text.toString();
    }

    @Test
    public void addOffersTheAllowedChildrenWithNumberedNames() throws Exception {
        StructureDisplayActivity s = open(writeStructure(0, "Add.eul", list()));
        // The custom Block name is saved after the structure is opened and is still used by the
        // adds below.
        ElementNames.saveName(app, ElementType.Block, "Board");
        assertEquals(iconsOf(ElementType.Object), icons(s));
        s.findViewById(R.id.eltBottomIcon1).performClick();
        s.findViewById(R.id.eltBottomIcon1).performClick();
        // Each add appends a child labelled with the type name and a running number, so two taps
        // give Object1 and Object2.
        assertEquals("Object1,Object2", labels(s));
        ListView list = s.findViewById(R.id.structureDisplay);
        // Clicking row 1 descends into Object2, so the icon row now offers the child types of
        // Object.
        list.performItemClick(null, 1, 1);
        assertEquals(iconsOf(Item.childTypesOf(ElementType.Object)), icons(s));
        s.findViewById(R.id.eltBottomIcon1).performClick();
        s.findViewById(R.id.eltBottomIcon5).performClick();
        s.findViewById(R.id.eltBottomIcon1).performClick();
        // Slot 1 adds a Block under the saved name and slot 5 a Floor. Each type numbers its own
        // elements, so the second Block is Board2 while Floor starts at Floor1.
        assertEquals("Board1,Floor1,Board2", labels(s));
        assertEquals(ElementType.Floor, ((Item) list.getItemAtPosition(1)).type);
    }

    @Test
    public void rootTypeFollowsTheFileRegionAndMoreThanFiveTypesGoToTheOverflowRow() throws Exception {
        StructureDisplayActivity s = open(writeStructure(0, "Uk.eul", list(
                item(1, ElementType.ObjectUk, "Object1", item(2, ElementType.DistribBoard, "DB")),
                item(3, ElementType.ObjectUk, "Object3"))));
        assertEquals(iconsOf(ElementType.ObjectUk), icons(s));
        s.findViewById(R.id.eltBottomIcon1).performClick();
        // With Object1 and Object3 present the new root gets Object4; the number goes one past the
        // highest in use rather than filling the gap at 2.
        assertEquals("Object1,Object3,Object4", labels(s));
        ListView list = s.findViewById(R.id.structureDisplay);
        assertEquals(ElementType.ObjectUk, ((Item) list.getItemAtPosition(2)).type);

        list.performItemClick(null, 0, 0);
        // Two clicks on row 0 descend into Object1 and then into DB.
        list.performItemClick(null, 0, 0);
        ElementType[] types = Item.childTypesOf(ElementType.DistribBoard);
        // DistribBoard has more child types than the five slots hold, so slots 1 to 4 show the
        // first four types and slot 5 shows the overflow icon.
        assertEquals(iconsOf(types[0], types[1], types[2], types[3]) + R.drawable.ic_action_overflow_light + " ", icons(s));
        s.findViewById(R.id.eltBottomIcon5).performClick();
        ViewGroup rows = s.findViewById(R.id.bottom_overflow_menu);
        assertEquals(View.VISIBLE, rows.getVisibility());
        // The overflow row holds two child views per remaining type, from types[4] on. Child 2
        // therefore picks the second of them, types[5].
        assertEquals(2 * (types.length - 4), rows.getChildCount());
        rows.getChildAt(2).performClick();
        assertEquals(View.GONE, rows.getVisibility());
        // DB had no children, so the new element is the type's name with 1, and the overflow row
        // hides again after the pick.
        assertEquals(s.getString(types[5].getTextRes()) + "1", labels(s));
        assertEquals(types[5], ((Item) list.getItemAtPosition(0)).type);
    }

    @Test
    public void selectMoveRenameChangeTypeAndDelete() throws Exception {
        File file = writeStructure(0, "Edit.eul", list(item(1, ElementType.Object, "House",
                item(2, ElementType.Block, "A"), item(3, ElementType.Block, "B"), item(4, ElementType.Block, "C"))));
        // A note file in the structure's data folder, named after element B and its id; deleting B
        // must remove it.
        File note = new File(EulFileStore.getDataDirPath(file.getPath()), "B_3_0_2.txt");
        Files.write(note.toPath(), "note".getBytes());
        StructureDisplayActivity s = open(file);
        ListView list = s.findViewById(R.id.structureDisplay);
        // Descend into House, then long-press row 0 (A) to enter select mode with one element
        // selected.
        list.performItemClick(null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, s.findViewById(R.id.top_menubar_select).getVisibility());
        assertEquals("1 selected", ((TextView) s.findViewById(R.id.selection_info)).getText().toString());
        // Slot 2 moves the selection down one place and slot 3 moves it up. The second up tap,
        // with A already first, leaves the order unchanged.
        s.findViewById(R.id.eltBottomIcon2).performClick();
        assertEquals("B,A,C", labels(s));
        s.findViewById(R.id.eltBottomIcon3).performClick();
        s.findViewById(R.id.eltBottomIcon3).performClick();
        assertEquals("A,B,C", labels(s));

        s.findViewById(R.id.eltBottomIcon4).performClick();
        TextEnterActivity rename = startNext(s);
        assertEquals("A", ((EditText) rename.findViewById(R.id.textentry)).getText().toString());
        ((EditText) rename.findViewById(R.id.textentry)).setText("Kitchen and living room");
        rename.findViewById(R.id.sendButton).performClick();
        returnResult(s, rename);
        // The rename screen starts with the current label, and the stored label keeps only the
        // first 16 characters of the new one.
        assertEquals("Kitchen and livi,B,C", labels(s));

        s.findViewById(R.id.eltBottomIcon5).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.bottom_overflow_menu_selected).getVisibility());
        s.findViewById(R.id.overflowChangeElementType).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // The type dialog lists the child types of the parent, an Object, with Floor at index 4;
        // choosing a type also leaves select mode.
        assertEquals(Item.childTypesOf(ElementType.Object).length, types.getListView().getAdapter().getCount());
        assertEquals(ElementType.Floor, types.getListView().getAdapter().getItem(4));
        shadowOf(types).clickOnItem(4);
        idle();
        assertEquals(ElementType.Floor, ((Item) list.getItemAtPosition(0)).type);
        assertEquals(View.GONE, s.findViewById(R.id.top_menubar_select).getVisibility());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // With row 1 (B) selected, slot 1 is delete and asks for confirmation first.
        s.findViewById(R.id.eltBottomIcon1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.confirmDelete), ((TextView) confirm.findViewById(R.id.text)).getText().toString());
        confirm.findViewById(R.id.okBtn).performClick();
        idle();
        assertEquals("Kitchen and livi,C", labels(s));
        // Removing B also removes the note file kept for it.
        assertFalse(note.exists());
    }

    private static void changeType(StructureDisplayActivity s, int row) {
        // Selects the row and taps change type, which opens a dialog or shows a toast. It then
        // leaves select mode so the next call starts clean, while any dialog stays for the caller
        // to inspect and dismiss.
        ListView list = s.findViewById(R.id.structureDisplay);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        s.findViewById(R.id.eltBottomIcon5).performClick();
        s.findViewById(R.id.overflowChangeElementType).performClick();
        s.findViewById(R.id.exit_select_mode).performClick();
    }

    @Test
    public void changeTypeOffersOnlyTypesThatFitParentAndChildren() throws Exception {
        StructureDisplayActivity s = open(writeStructure(0, "Types.eul", list(
                item(1, ElementType.Object, "House", item(2, ElementType.Block, "P", item(3, ElementType.Fuse, "F")),
                        item(4, ElementType.Block, "Q", item(5, ElementType.Connection, "K")),
                        item(6, ElementType.Result, "R")),
                item(7, ElementType.Empty, "E", item(8, ElementType.Block, "Z")))));
        ListView list = s.findViewById(R.id.structureDisplay);
        changeType(s, 0);
        // A root Object can only be an Object, so the dialog has a single choice.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        assertEquals(ElementType.Object, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        list.performItemClick(null, 0, 0);
        changeType(s, 0);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // Inside House, P holds a Fuse, so Block is the only type that fits both the parent and
        // that child.
        assertEquals(ElementType.Block, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        changeType(s, 1);
        // Q holds a Connection and no type fits both sides, so a toast is shown instead of a
        // dialog.
        assertEquals(s.getString(R.string.cannot_change_element_type), ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        s.findViewById(R.id.eltBottomIcon5).performClick();
        // For the Result row R the change-type entry is hidden and slot 4, rename, is invisible.
        assertEquals(View.GONE, s.findViewById(R.id.overflowChangeElementType).getVisibility());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.eltBottomIcon4).getVisibility());
        s.findViewById(R.id.exit_select_mode).performClick();

        s.findViewById(R.id.up_button).performClick();
        list.performItemClick(null, 1, 1);
        changeType(s, 0);
        // Z sits under the Empty element E, so its type cannot change until the parent has a type,
        // and Z stays a Block.
        assertEquals(s.getString(R.string.please_define_parent_first), ShadowToast.getTextOfLatestToast());
        assertEquals(ElementType.Block, ((Item) list.getItemAtPosition(0)).type);
    }

    private static Item emptyChain(int depth, ElementType kept) {
        // Builds E1 to E<depth> as Empty elements, each nested in the one before, with ids 1 to
        // depth. Only E1 also gets a first child of the kept type, with id 90.
        Item top = item(1, ElementType.Empty, "E1"), last = top;
        top.children = list(item(90, kept, "Kept"));
        for (int i = 2; i <= depth; i++) {
            Item next = item(i, ElementType.Empty, "E" + i);
            last.children.add(next);
            last = next;
            last.children = list();
        }
        return top;
    }

    private static String typesDown(Item item) {
        String text = item.type.name();
        // Follows only children whose label starts with E, so the kept element is skipped and the
        // result lists the chain's types from the top down.
        for (Item child : item.children != null ? item.children : list())
            if (child.label.startsWith("E"))
                text += "," + typesDown(child);
        return text;
    }

    @Test
    public void redefineAllGivesEmptyTypesByDepth() throws Exception {
        StructureDisplayActivity s = open(writeStructure(0, "Redefine.eul", list(emptyChain(5, ElementType.Rcd))));
        ListView list = s.findViewById(R.id.structureDisplay);
        list.performItemClick(null, 0, 0);
        s.findViewById(R.id.overflow).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.overflow_menu).getVisibility());
        s.findViewById(R.id.overflowRedefineAll).performClick();
        assertEquals(View.GONE, s.findViewById(R.id.overflow_menu).getVisibility());
        assertEquals(s.getString(R.string.operation_completed), ShadowToast.getTextOfLatestToast());
        // Depth 5 gives five Empty levels; the first four become Object, Block, Fuse and
        // Connection, and the fifth stays Empty.
        assertEquals("Object,Block,Fuse,Connection,Empty", typesDown(Session.getItems().get(0)));
        // Row 0 inside the top element is the kept Rcd, which keeps its own type.
        assertEquals(ElementType.Rcd, ((Item) list.getItemAtPosition(0)).type);
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is E2, and its freshly built row view shows the Block icon, so the display follows
        // the new types.
        assertEquals(ElementType.Block.getIconRes(),
                shadowOf(((ImageView) row.findViewById(R.id.elementIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void redefineAllUsesUkTypesInUkMode() throws Exception {
        StructureDisplayActivity s = open(writeStructure(1, "RedefineUk.eul", list(emptyChain(4, ElementType.BondingGas))));
        s.findViewById(R.id.overflow).performClick();
        s.findViewById(R.id.overflowRedefineAll).performClick();
        // In UK mode the same chain of depth 4 becomes ObjectUk, DistribBoard, Circuit and
        // Connection, and the root now offers ObjectUk.
        assertEquals("ObjectUk,DistribBoard,Circuit,Connection", typesDown(Session.getItems().get(0)));
        assertEquals(iconsOf(ElementType.ObjectUk), icons(s));
    }
}
