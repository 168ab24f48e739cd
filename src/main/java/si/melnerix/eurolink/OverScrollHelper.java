/*
 * Chooses an over-scroll helper by API level: below 9 nothing changes, and from 9 up
 * over-scrolling is turned off.
 */
package si.melnerix.eurolink;

import android.os.Build;
import android.widget.ListView;

public abstract class OverScrollHelper {

    public static OverScrollHelper create() {
        if (Integer.parseInt(Build.VERSION.SDK) < 9)
            return new NoOpOverScrollHelper();
        return new GingerbreadOverScrollHelper();
    }

    public abstract void applyOverScroll(ListView listView);
}
