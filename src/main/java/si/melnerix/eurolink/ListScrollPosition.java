/*
 * Captures and restores a ListView's scroll as the first visible row plus that row's pixel top
 * offset. Because it is Serializable, it can be kept in a saved-state Bundle.
 */
package si.melnerix.eurolink;

import android.view.View;
import android.widget.ListView;

import java.io.Serializable;

public class ListScrollPosition implements Serializable {
	private int position;
	private int offset;
	
	public ListScrollPosition(int position, int offset) {
		this.position = position;
		this.offset = offset;
	}
	
	public ListScrollPosition(ListView lv) {
		position = lv.getFirstVisiblePosition();
		View v = lv.getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		offset = (v == null) ? 0 : v.getTop();
	}

	public int getOffset() {
		return offset;
	}

	public void restoreScroll(ListView lv) {
		lv.setSelectionFromTop(position, offset);
	}

	public int getPosition() {
		return position;
	}
}
