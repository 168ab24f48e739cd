/*
 * Runs the custom element names settings end to end in an emulated app. The test reads the list of
 * renamable types and renames Block through the text entry screen. It then checks that adding a
 * Block in the demo structure uses the new name. Rows are built straight from the adapter, so a
 * type's index in rows is also the position used to click it.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomNamesTest extends OpenedStructureBase {
    @Test
    public void customNameFromSettingsIsUsedWhenAdding() throws Exception {
        firstStart(0);
        main.findViewById(R.id.settingsAction).performClick();
        SettingsActivity settings = startNext(main);
        settings.findViewById(R.id.elementsUsernamesSetting).performClick();
        CustomElementsNamesActivity names = startNext(settings);
        ListView list = names.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Rows come from getView on the adapter rather than from the visible children, so every
        // entry counts even where the list would scroll.
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemTypeName)).getText().toString());
        // the EU mode's types by type id, without the UK ones, Result and Empty
        assertEquals("[Object, Block, Lightning rod, MPE, Fuse, RCD, Electrode, Electrode connection, MPE connection, "
                + "Earthing, Floor, Room, Table, Connection, Inverter, Panel, String, EVSE, Level 1, Level 2, Level 3]", rows.toString());

        tapItemAt(list, rows.indexOf(names.getString(Item.ElementType.Block.getTextRes())));
        TextEnterActivity enter = startNext(names);
        EditText entry = enter.findViewById(R.id.textentry);
        assertEquals(names.getString(Item.ElementType.Block.getTextRes()), entry.getText().toString());
        entry.setText("Sub-board");
        enter.findViewById(R.id.sendButton).performClick();
        // The entry screen's result is handed back first; the row below is built afterwards so it
        // shows the saved name.
        returnResult(names, enter);
        View blockRow = list.getAdapter().getView(rows.indexOf(names.getString(Item.ElementType.Block.getTextRes())), null, list);
        assertEquals("Sub-board", ((TextView) blockRow.findViewById(R.id.value)).getText().toString());

        StructureDisplayActivity s = open("Demo_EU.EUL");
        tapPath(s, "Family house, Main Street 12");
        // Icon slots follow the order of the node's allowed children, so Block's index picks its
        // icon. Only four slots are listed, so an index above three or a missing Block (-1) throws
        // here.
        int slot = Arrays.asList(s.getCurrent().getAllowedChildren()).indexOf(Item.ElementType.Block);
        int[] icons = {R.id.eltBottomIcon1, R.id.eltBottomIcon2, R.id.eltBottomIcon3, R.id.eltBottomIcon4};
        s.findViewById(icons[slot]).performClick();
        List<Item> children = s.getCurrent().children;
        // The new child is appended last and carries the custom name with a number, here 2.
        assertEquals("Sub-board2", children.get(children.size() - 1).label);
    }

    private static void tapItemAt(ListView list, int i) {
        // idle lets the click's queued work, such as starting the entry screen, run before the
        // caller looks for it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle();
    }
}
