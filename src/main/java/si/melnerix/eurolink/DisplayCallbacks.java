package si.melnerix.eurolink;

import android.widget.ListView;

/**
 * Operations a display host provides for navigating the element tree and redrawing lists.
 */
public interface DisplayCallbacks {
	ListScrollPosition getScrollState(Item current);
	void showElements(Item current, ListScrollPosition scroll, ElementsDisplayFragment.ProgressMode pm);
	void showElementsAt(Item current, ListScrollPosition scroll, ElementsDisplayFragment.ProgressMode pm);
	String getLabel();
	Item getCurrent();
	void setCurrent(Item current);
	Item getRoot();
	void refresh();
	ListView getListView(Item element);
	void setSelectedIndex(int newIndex);
}
