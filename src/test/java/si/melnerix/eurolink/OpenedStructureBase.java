/*
 * Helpers for tests that drive the structure screen through real UI events. Files are written into
 * the eurolink folder and opened through the picker. Rows, label paths, swipes and taps are then
 * dispatched, with the main looper idled after each so the screen's handlers have run. dump turns
 * an Item tree into text, so a whole tree, with its measurements and warnings, can be compared in
 * one assertEquals. open uses the main field that firstStart sets, so firstStart must run first.
 */
package si.melnerix.eurolink;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import si.melnerix.eurolink.device.LinesProvider;
import si.melnerix.eurolink.device.TestItem;

/**
 * The structure screen reached as a user reaches it: first start (operation mode, storage grant,
 * demo copied), openEulAction, the file picked in FilePickerActivity, then taps down the tree.
 */
public abstract class OpenedStructureBase extends StartedAppTestBase {
    /** A file in the eurolink folder, written with the given lines. */
    protected static File eurolinkFile(String name, String... lines) throws Exception {
        // Lines are joined with CRLF and end with one, and each character is encoded as one
        // ISO-8859-1 byte. The eurolink folder must already exist, because FileOutputStream does
        // not create it.
        File f = new File(Environment.getExternalStorageDirectory(), "eurolink/" + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }

    /** openEulAction, then the file tapped in the picker: the structure screen it opens. */
    protected StructureDisplayActivity open(String fileName) throws Exception {
        main.findViewById(R.id.openEulAction).performClick();
        FilePickerActivity picker = startNext(main);
        tapItem(picker.findViewById(R.id.filesList), fileName);
        returnResult(main, picker);
        // The returned result makes main start the structure screen, and that screen is what this
        // returns.
        return startNext(main);
    }

    /** Taps the row of a list whose item shows the given text (a File's name or an Item's label). */
    protected static void tapItem(View view, String text) {
        ListView list = (ListView) view;
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            // File rows match on the name only and Item rows on the label; the first match is
            // tapped.
            if ((o instanceof File && ((File) o).getName().equals(text)) || (o instanceof Item && ((Item) o).label.equals(text))) {
                // A real row view is built and passed, so listeners that read the clicked view get
                // one. The idle call then runs any work the click posted.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Failing here keeps a missing row from passing as a tap that changed nothing.
        throw new AssertionError("no row " + text);
    }

    /** Taps down the tree of the structure screen along the labels. */
    protected static void tapPath(StructureDisplayActivity s, String... labels) {
        // Each label is looked up in the list as it stands after the previous tap, so the labels
        // name one element per level, from the top down.
        for (String label : labels)
            tapItem(s.findViewById(R.id.structureDisplay), label);
    }

    /** A finger moved from (x, y1) to (x, y2) within the given time, then lifted. */
    protected static void swipe(View v, float x, float y1, float y2, long millis) {
        // After DOWN come four events spaced evenly in time and y. For example, millis 200 from y1
        // 100 to y2 300 gives MOVE events at 50 ms/150, 100 ms/200 and 150 ms/250, then UP at 200
        // ms/300.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y1, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x, y1 + (y2 - y1) * i / 4, 0));
        idle();
    }

    protected static void tap(View v, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a user's taps are seconds apart
        // A swipe with equal start and end y, lasting 50 ms, acts as a tap at (x, y).
        swipe(v, x, y, y, 50);
    }

    /** The tree as text: ids, types, labels, result headers, measurement lines, hints and warnings. */
    protected static String dump(List<Item> items) {
        StringBuilder sb = new StringBuilder();
        for (Item i : items) {
            // No space goes before the timestamp, because the date pattern starts with one. A null
            // timestamp adds nothing, so untimed items still give one line each.
            sb.append(i.index).append(' ').append(i.type).append(' ').append(i.label).append(' ').append(i.getHints())
                    .append(' ').append(i.getLocation()).append(' ').append(i.getSerialNumber()).append(' ').append(i.getComment())
                    .append(i.getTimestamp() == null ? "" : new SimpleDateFormat(" dd.MM.yyyy HH:mm").format(i.getTimestamp().getTime())).append('\n');
            if (i.measurements != null)
                for (TestItem t : i.measurements)
                    sb.append("  ").append(t.getClass().getName()).append(' ')
                            .append(t instanceof LinesProvider ? Arrays.toString(((LinesProvider) t).getLines()) : t.name).append('\n');
            sb.append("  ").append(i.getWarnings()).append('\n');
            // Children follow their parent's warnings, depth first and without extra indent, so
            // nesting shows only through order and ids.
            if (i.children != null)
                sb.append(dump(i.children));
        }
        return sb.toString();
    }
}
