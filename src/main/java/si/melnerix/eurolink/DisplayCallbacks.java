package si.melnerix.eurolink;

import android.widget.ListView;

/**
 * Operations a display host provides for navigating the element tree and redrawing lists.
 */
public interface DisplayCallbacks {
	ListScrollPosition getScrollState(Element current);
	void showElements(Element current, ListScrollPosition scroll, ElementsDisplayFragment.ProgressMode pm);
	void showElementsAt(Element current, ListScrollPosition scroll, ElementsDisplayFragment.ProgressMode pm);
	String getLabel();
	Element getCurrent();
	void setCurrent(Element current);
	Element getRoot();
	void refresh();
	ListView getListView(Element element);
	void setSelectedIndex(int newIndex);
}
