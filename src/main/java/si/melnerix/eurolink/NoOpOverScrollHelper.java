/*
 * Leaves a list view's over-scroll behaviour as the platform sets it.
 */
package si.melnerix.eurolink;

import android.widget.ListView;

public class NoOpOverScrollHelper extends OverScrollHelper {
    @Override
    public void applyOverScroll(ListView listView) {
    }
}
