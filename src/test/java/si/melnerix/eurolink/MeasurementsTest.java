/*
 * Opens a structure written on the spot with two results under one item, and walks its
 * measurements list. The first result is a schedule of inspections whose rows show checkboxes. A
 * fling at the list's end moves to the second result, whose values are drawn as text on a canvas.
 * A long press then selects rows for copying to the clipboard or sharing.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MeasurementsTest extends OpenedStructureBase {
    @Test
    public void resultShowsValuesAndCheckboxesFlingsToNeighbourAndCopiesText() throws Exception {
        firstStart(1);
        eurolinkFile("Two results.eul", "Version: 13", "CodePage: 1252", "", "$InstrumentData%", "------",
                "$StructureItems%",
                "ID: 1", "PID: -1", "BID: -1", "Name: 1 Ring final sockets", "Type: 33", "----------1",
                "ID: 2", "PID: 1", "BID: -1", "Name: Schedule of inspections", "Type: 23",
                "ResText: X#PD21.05.2024 10:05",
                "FP_String: F;37;0;0;001111117017111110111111111177C7111111011111111111;1",
                "FP_String: F;37;0;0;11111111111111101117777777701111117777701171111107;2", "----------2",
                "ID: 3", "PID: 1", "BID: 2", "Name: Ring final circuit", "Type: 23",
                "ResText: X#PD21.05.2024 10:52 (J. Smith)",
                "FP_String: F;25;1;0;0.31;0.32;0.51;0.21;1.37",
                "FP_String: F;2;3;0;500;1.00M;>999M;>999M;>999M;530;530;530", "----------3");
        StructureDisplayActivity s = open("Two results.eul");
        // Tapping the item, then its first result, shows that result's measurements.
        tapPath(s, "1 Ring final sockets", "Schedule of inspections");

        ListView list = s.findViewById(R.id.measurementsDisplay);
        assertEquals(View.VISIBLE, list.getVisibility());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Schedule of inspections", ((TextView) header.findViewById(R.id.elementName)).getText().toString());
        assertEquals("21.05.2024", ((TextView) header.findViewById(R.id.calendarText)).getText().toString());
        // header, 100 schedule rows, attachments footer, bottom cap
        assertEquals(103, list.getCount());
        // The first result's ResText names no user, so the icon is INVISIBLE; the second has one
        // in parentheses after the time and shows it.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.userIcon).getVisibility());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("1.1 Service cable", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        ImageView box = row.findViewById(R.id.checkbox);
        // Row 3 is a schedule line whose box shows the OK drawable; row 1 has no checkbox at all.
        assertEquals(R.drawable.checkbox_ok, shadowOf(box.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).getVisibility());

        // an upward fling at the bottom of the list opens the next result
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        swipe(list, 100, 400, 100, 60);
        // The longer idle lets the switch finish. The header view read earlier is then updated in
        // place with the next result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Ring final circuit", ((TextView) header.findViewById(R.id.elementName)).getText().toString());
        assertEquals("J. Smith", ((TextView) header.findViewById(R.id.userText)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.userIcon).getVisibility());
        // 5 rows: header, two value rows for the two FP_String lines, attachments footer and
        // bottom cap.
        assertEquals(5, list.getCount());
        View values = list.getAdapter().getView(1, null, list).findViewById(R.id.measurementsView);
        // The values view draws its text rather than holding TextViews, so it is measured and laid
        // out at width 480 and drawn to read its text events in order. The labels come first, then
        // each value with Ω.
        values.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        values.layout(0, 0, 480, values.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, values.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        values.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        assertTrue(drawn.toString(), drawn.toString().equals("Ring|Type:|r1:|rN:|r2:|(R1+R2)max:|Limit:|R1R2|0.31Ω|0.32Ω|0.51Ω|0.21Ω|1.37Ω|"));

        // long press selects the rows; the bottom icons then copy and share the text
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        s.findViewById(R.id.mesBottomIcon1).performClick();
        String text = ((android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
        // Copied text starts with the element name, then "label: value" lines, including the
        // second measurement's R_LPE value.
        assertTrue(text, text.startsWith("Ring final circuit\n") && text.contains("r1: 0.31Ω\n") && text.contains("R_LPE: >999MΩ\n"));
        assertEquals(s.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.mesBottomIcon2).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps a send intent in a chooser, and the send carries the same text that was
        // copied.
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
