/*
 * Helpers for Robolectric structure-screen tests. item and list build an Item tree, and
 * writeStructure starts the app once and saves that tree as a .eul under eurolink on external
 * storage. open passes the file's name to the inherited open. Tests then drive the shown
 * StructureDisplayActivity with tapCrumb and back, which each end in idle(), and read the rows
 * back with labels.
 */
package si.melnerix.eurolink;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;


import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.customviews.BreadCrumbView;

/** Opens a .eul in the structure screen from the app's start, as a user does. */
public abstract class StructureTestBase extends OpenedStructureBase {

    /** Starts the app once, picking the operation mode (0 EU, 1 UK); writes items to eurolink/name. */
    protected File writeStructure(int mode, String name, ArrayList<Item> items) throws Exception {
        // main is null only before the first start, so mode matters only on a test's first call;
        // later calls keep the mode already chosen.
        if (main == null)
            firstStart(mode);
        File file = new File(Environment.getExternalStorageDirectory(), "eurolink/" + name);
        // Creates the eurolink folder when it is absent, so the write has a directory to go into;
        // mkdirs returns false for a folder that already exists, and that result is ignored.
        file.getParentFile().mkdirs();
        // The two null session fields are left empty, and the text is written as windows-1252.
        EulFileStore.writeEulFile(app, new Session.SessionData(items, null, null, Charset.forName("windows-1252")), file.getPath());
        return file;
    }

    protected StructureDisplayActivity open(File file) throws Exception {
        return open(file.getName());
    }

    /** Taps crumb n (0 the root; the last one the current level) where the bar draws it. */
    protected static void tapCrumb(StructureDisplayActivity activity, int n) throws Exception {
        BreadCrumbView bar = activity.findViewById(R.id.breadcrumbs);
        // Draws the bar into an off-screen bitmap first, so that clickRegions holds the regions of
        // the crumbs shown now; createBitmap throws if the bar has not been laid out to a non-zero
        // size.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        Field regions = BreadCrumbView.class.getDeclaredField("clickRegions");
        regions.setAccessible(true);
        // n must be below the number of regions, or get throws IndexOutOfBoundsException.
        Object region = ((List<?>) regions.get(bar)).get(n);
        Field left = region.getClass().getField("left");
        left.setAccessible(true);
        // Touches one pixel inside the crumb's left edge, at height 5; for example, a region with
        // left 120 is tapped at x 121.
        float x = left.getInt(region) + 1;
        // A down and an up at the same point make one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    protected static void back(StructureDisplayActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected static Item item(int id, ElementType type, String label, Item... children) {
        Item item = new Item(id);
        item.type = type;
        item.label = label;
        for (Item child : children) {
            // A leaf keeps children null, because the list is made only when a first child
            // arrives.
            if (item.children == null)
                item.children = new ArrayList<>();
            item.children.add(child);
        }
        return item;
    }

    protected static ArrayList<Item> list(Item... items) {
        ArrayList<Item> list = new ArrayList<>();
        for (Item item : items)
            list.add(item);
        return list;
    }

    /** The labels the structure list shows now. */
    protected static String labels(StructureDisplayActivity activity) {
        ListView list = activity.findViewById(R.id.structureDisplay);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Rows that are not Items are skipped, and labels are joined by bare commas, as in
            // "Site,Room"; an empty list gives an empty string.
            if (row instanceof Item)
                text.append(text.length() > 0 ? "," : "").append(((Item) row).label);
        }
        return text.toString();
    }
}
