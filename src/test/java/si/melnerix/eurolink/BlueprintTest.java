package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

public class BlueprintTest extends OpenedStructureBase {
    @Test
    public void blueprintDrawsTreeHighlightsPathAndTapNavigatesThere() throws Exception {
        firstStart(0);
        StructureDisplayActivity s = open("Demo_EU.EUL");
        tapPath(s, "Family house, Main Street 12", "Main distribution board", "RCD 40A/30mA");
        View crumbs = s.findViewById(R.id.breadcrumbs);
        tap(crumbs, 2, crumbs.getHeight() / 2f);
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        android.callActivityOnPause(s);
        BlueprintActivity blueprint = startNext(s);
        assertEquals(3, blueprint.getIntent().getIntExtra("cur_element_id", -1));
        assertArrayEquals(new int[] {1, 2, 3}, blueprint.getIntent().getIntArrayExtra("cur_element_parent_ids"));

        View view = blueprint.findViewById(R.id.blueprint);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        StringBuilder labels = new StringBuilder();
        ShadowCanvas.TextHistoryEvent kitchen = null;
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.append(drawn.getDrawnTextEvent(i).text).append('|');
            if (drawn.getDrawnTextEvent(i).text.equals("Kitchen sockets"))
                kitchen = drawn.getDrawnTextEvent(i);
        }
        // depth first, as far as the view's height reaches
        assertTrue(labels.toString(), labels.toString().startsWith("Family house, Main Street 12|Main distribution board|"
                + "RCD 40A/30mA|RCD|B16 Kitchen sockets|Kitchen sockets|B10 Lighting|Main equipotential bonding|"));
        assertTrue(drawn.getDescription(), drawn.getDescription().contains("blueprint_element_back_current at"));

        tap(view, kitchen.x + 2, kitchen.y - 4);
        assertTrue(blueprint.isFinishing());
        returnResult(s, blueprint);
        android.callActivityOnResume(s);
        assertEquals("Kitchen sockets", s.getCurrent().label);
        ListView list = s.findViewById(R.id.measurementsDisplay);
        assertEquals(View.VISIBLE, list.getVisibility());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Kitchen sockets", ((TextView) header.findViewById(R.id.elementName)).getText().toString());
    }
}
