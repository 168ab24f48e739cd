/*
 * Turns off over-scrolling on a list view by setting its over-scroll mode to never.
 */
package si.melnerix.eurolink;

import android.view.View;
import android.widget.ListView;

public class GingerbreadOverScrollHelper extends OverScrollHelper {
    @Override
    public void applyOverScroll(ListView listView) {
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
