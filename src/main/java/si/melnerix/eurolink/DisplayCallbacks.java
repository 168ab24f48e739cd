/*
 * Operations a host screen offers to the element views: drawing an element with a scroll position
 * and progress mode, tracking the current element and level, finding lists and reporting the
 * selection count.
 */
package si.melnerix.eurolink;

import android.widget.ListView;

public interface DisplayCallbacks {
	ListScrollPosition getScrollState(Item current);
	void showElements(Item current, ListScrollPosition scroll, ElementsDisplayFragment.ProgressMode progressMode);
	void showElementsAt(Item current, ListScrollPosition scroll, ElementsDisplayFragment.ProgressMode progressMode);
	String getOpenedFilePath();
	Item getCurrent();
	void setCurrent(Item current);
	Item getParentElement();
	void popLevel();
	ListView getListView(Item element);
	void setSelectedCount(int selectedCount);
}
