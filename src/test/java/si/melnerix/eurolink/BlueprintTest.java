/*
 * Robolectric tests of the blueprint screen that is opened from the breadcrumbs of the structure
 * display. The first test walks three levels into the demo file and checks the element path passed
 * in the intent. It then draws the view onto a recording canvas to read the label order and the
 * highlight, and taps a drawn label to return to the structure display on that element. The second
 * test builds raw multi-touch events with fingers() to double tap and then pinch, and reads the
 * view's private zoom field by reflection.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import si.melnerix.eurolink.customviews.BlueprintView;

import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowCanvas;

public class BlueprintTest extends OpenedStructureBase {
    @Test
    public void blueprintDrawsTreeHighlightsPathAndTapNavigatesThere() throws Exception {
        firstStart(0);
        StructureDisplayActivity s = open("Demo_EU.EUL");
        tapPath(s, "Family house, Main Street 12", "Main distribution board", "RCD 40A/30mA");
        View crumbs = s.findViewById(R.id.breadcrumbs);
        // A tap two pixels in from the left edge of the breadcrumb bar, halfway down, is what
        // makes startNext find the blueprint activity.
        tap(crumbs, 2, crumbs.getHeight() / 2f);
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        // The structure display is paused by hand before the next activity is taken, so that it
        // goes through the same lifecycle as when it is covered.
        android.callActivityOnPause(s);
        BlueprintActivity blueprint = startNext(s);
        // The parent id chain ends with the current id itself: after three taps the current
        // element is 3 and the chain is 1, 2, 3.
        assertEquals(3, blueprint.getIntent().getIntExtra("cur_element_id", -1));
        assertArrayEquals(new int[] {1, 2, 3}, blueprint.getIntent().getIntArrayExtra("cur_element_parent_ids"));

        View view = blueprint.findViewById(R.id.blueprint);
        // The bitmap matches the laid-out view size, so the drawing covers exactly as much of the
        // tree as fits on screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder labels = new StringBuilder();
        ShadowCanvas.TextHistoryEvent kitchen = null;
        // Every drawn label is joined with '|' so a failure message shows the whole order, and the
        // Kitchen sockets event is kept for its coordinates.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.append(drawn.getDrawnTextEvent(i).text).append('|');
            if (drawn.getDrawnTextEvent(i).text.equals("Kitchen sockets"))
                kitchen = drawn.getDrawnTextEvent(i);
        }
        // depth first, as far as the view's height reaches
        assertTrue(labels.toString(), labels.toString().startsWith("Family house, Main Street 12|Main distribution board|"
                + "RCD 40A/30mA|RCD|B16 Kitchen sockets|Kitchen sockets|B10 Lighting|Main equipotential bonding|"));
        // The canvas description lists the drawables drawn, so this shows the current element was
        // drawn with its highlight background.
        assertTrue(drawn.getDescription(), drawn.getDescription().contains("blueprint_element_back_current at"));

        // The recorded y is the text baseline, so the tap lands 4 pixels above it and 2 to the
        // right to hit the glyphs.
        tap(view, kitchen.x + 2, kitchen.y - 4);
        assertTrue(blueprint.isFinishing());
        returnResult(s, blueprint);
        android.callActivityOnResume(s);
        // Once the result is delivered and the activity resumed, the tapped element is current and
        // its measurements list is showing.
        assertEquals("Kitchen sockets", s.getCurrent().label);
        ListView list = s.findViewById(R.id.measurementsDisplay);
        assertEquals(View.VISIBLE, list.getVisibility());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Kitchen sockets", ((TextView) header.findViewById(R.id.elementName)).getText().toString());
    }

    /** A touch of the given fingers (x, y pairs) at time t of a gesture that began at down. */
    private static MotionEvent fingers(long down, long t, int action, float... xy) {
        // Coordinates come in x, y pairs, so the pointer count is half the array length. Pointer
        // ids equal their index.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Meta and button state, device id, edge flags and flags are 0, precision is 1, and the
        // source is the touchscreen.
        return MotionEvent.obtain(down, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchAfterDoubleTapZoomGoesOnFromTheDoubleTapScale() throws Exception {
        firstStart(0);
        StructureDisplayActivity s = open("Demo_EU.EUL");
        View crumbs = s.findViewById(R.id.breadcrumbs);
        tap(crumbs, 2, crumbs.getHeight() / 2f);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(s);
        View view = startNext(s).findViewById(R.id.blueprint);
        long t = SystemClock.uptimeMillis();
        // The double tap targets a point 3 pixels inside the bottom-right corner, while the pinch
        // is centred on the view.
        float x = view.getWidth() - 3, y = view.getHeight() - 3, cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // Two 50 ms taps start 150 ms apart, leaving a 100 ms gap that is short enough for them to
        // count as a double tap.
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(fingers(t + 150 * i, t + 150 * i, MotionEvent.ACTION_DOWN, x, y));
            view.dispatchTouchEvent(fingers(t + 150 * i, t + 150 * i + 50, MotionEvent.ACTION_UP, x, y));
        }
        // A one-second pause keeps the pinch's first finger from being read as a third tap.
        t += 1000;
        view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy - 100));
        int d = 100;
        // The second finger goes down with pointer index 1 shifted into the action bits, then
        // three moves follow. The half-spread d is 100 at pointer down, then 110, 116 and 122 on
        // the moves. Each event is 20 ms after the previous one.
        for (int step : new int[] {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE}) {
            view.dispatchTouchEvent(fingers(t, t += 20, step, cx - d, cy - d, cx + d, cy + d));
            d += step == MotionEvent.ACTION_MOVE ? 6 : 10;
        }
        // The zoom is read through reflection from BlueprintView's private scale field.
        Field scale = BlueprintView.class.getDeclaredField("scale");
        scale.setAccessible(true);
        // the double tap zoomed in to 1.3; the fingers spread by a tenth then
        assertTrue(String.valueOf(scale.get(view)), (float) scale.get(view) > 1.3f);
    }
}
