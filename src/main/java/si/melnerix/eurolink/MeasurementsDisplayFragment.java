/*
 * Shows one measurement item as a list with a header (name, result icon, date, time, comment) and
 * an attachments footer, and exports measurement text to the clipboard or a share chooser. The
 * host activity is cast to DisplayCallbacks on attach and supplies the current item, its parent
 * and navigation. setupListView must run first: it creates the header and footer views and the
 * gesture handling. showMeasurementsList then fills the footer, on a background thread behind a
 * progress dialog when asked, and then the list. Taps, long presses and attachment picks toggle a
 * shared selection state, and vertical flings at either end of the list jump to the neighbouring
 * result.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.UiUtils;
import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.customviews.AttachmentsView;
import si.melnerix.eurolink.customviews.ValuesMeasurementsView;
import si.melnerix.eurolink.device.CheckboxTest;
import si.melnerix.eurolink.device.CheckboxTest.CheckboxItem;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.TestItem;

/**
 * Fragment to show measurements in the eurolink app. The activity that hosts this fragment must
 * implement DisplayCallbacks.
 */
public class MeasurementsDisplayFragment extends Fragment {

    /**
     * Hosting activity, set in onAttach; supplies the current item, its parent, navigation and the
     * selected-count display.
     */
    private DisplayCallbacks host;
    /**
     * Created in setupListView and fed every touch of the list.
     */
    private GestureDetector gestureDetector;
    /**
     * Attachments footer; its selected attachments count toward the selection together with
     * selectionMode.
     */
    private AttachmentsView footerView;
    /**
     * True while the measurements themselves are selected; it counts as one selected entry in
     * updateSelectionState and shows the selection mask on every row.
     */
    private boolean selectionMode = false;
    /**
     * List header holding the name, result icon, date, time, comment and extra header; inflated in
     * setupListView.
     */
    private View headerView;

    /**
     * Taps toggle selection only when this is true, so starting a selection from nothing takes a
     * long press.
     */
    private boolean hasSelection() {
        return footerView.getSelectedAttachments().size() > 0 || selectionMode;
    }

    /**
     * Builds plain text for one item. The type of its first measurement picks the format, so the
     * list must not be empty and every entry is cast to that same type. Checkbox items give one
     * line each, a tag such as "<FAIL> " and then the label. Other tests give a title line, one
     * "key: value" line per valid key and a blank line.
     */
    private static String getMeasurementsText(final Context context, final Item elementToShare) {

        StringBuilder text = new StringBuilder();

        text.append(elementToShare.label + "\n");

        if (elementToShare.measurements.get(0) instanceof CheckboxTest) {
            for(TestItem test : elementToShare.measurements) {
                Iterable<CheckboxItem> measurements = ((CheckboxTest) test).getMeasurements();
                for (CheckboxItem item : measurements) {
                    // Items without a type get no tag, and a type outside the listed cases also
                    // adds only the label.
                    if (item.typed) {
                        switch (item.type) {
                            case empty:
                                text.append("< > ");
                                break;
                            case ok:
                                text.append("<OK> ");
                                break;
                            case fail:
                                text.append("<FAIL> ");
                                break;
                            case na:
                                text.append("<NA> ");
                                break;
                            case c1:
                                text.append("<c1> ");
                                break;
                            case c2:
                                text.append("<c2> ");
                                break;
                            case c3:
                                text.append("<c3> ");
                                break;
                            case fi:
                                text.append("<fi> ");
                                break;
                            case lim:
                                text.append("<lim> ");
                                break;
                            default:
                                break;
                        }
                    }
                    text.append(item.label + "\n");
                }
            }
        } else {

            for(TestItem test : elementToShare.measurements) {
                // getTitleRes() is used as a string resource id for the measurement title.
                text.append(context.getString(test.getTitleRes()) + "\n");
                MapTestItem mapTest = (MapTestItem)test;

                // Only keys that pass filterValidKeys are written, each value after
                // replaceSymbols.
                for (final String labelKey : ValuesMeasurementsView.filterValidKeys(mapTest.values)) {
                    text.append(labelKey + ": " + ValuesMeasurementsView.replaceSymbols(mapTest.values.get(labelKey)) + "\n");
                }

                // A blank line separates consecutive tests; the checkbox format adds none.
                text.append("\n");
            }
        }

        return text.toString();
    }

    /**
     * Copies the text of all given items, in order, to the clipboard as one string and then shows
     * a notice; with no items the clipboard gets an empty string.
     */
    public static void copyToClipboard(final Context context, final Item... elementsToShare) {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        StringBuilder text = new StringBuilder();

        for (Item elem : elementsToShare) {
            text.append(getMeasurementsText(context, elem));
        }

        clipboard.setText(text.toString());

        UiUtils.notifyError(context, context.getString(R.string.text_copied_to_clipboard));
    }

    /**
     * Shares the measurements of the given elements as plain text.
     */
    public static void shareMeasurements(final FragmentActivity activity, final Item... elementsToShare) {

        // ACTION_SEND with a text/plain type lets any app that accepts plain text receive the
        // concatenated text.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        StringBuilder text = new StringBuilder();

        for (Item elem : elementsToShare) {
            text.append(getMeasurementsText(activity, elem));
        }

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());

        // Wrapping the intent in a chooser shows the app picker each time instead of a remembered
        // default.
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_text_title)));
    }

    /**
     * Opens the previous (delta -1) or next (delta 1) result among the current element's siblings.
     * The siblings are the parent's children, or the session's items when there is no parent. Only
     * Result and ResultGraph elements count. Example: with 3 results and the current one at index
     * 2, delta 1 gives 3, which is out of range, so nothing happens.
     */
    private void scrollToNeighbour(final ListView listView, final int delta) {

        // Without a current item there is nothing to move from.
        Item currentElement = host.getCurrent();

        if (currentElement == null) {
            return;
        }

        Item elementParent = host.getParentElement();

        ArrayList<Item> children;

        // When the current item has no parent, its siblings are the session's top-level items.
        if (elementParent == null) {
            children = Session.getItems();
        } else {
            children = elementParent.children;
        }

        ArrayList<Item> resultsOnPage = new ArrayList<Item>();

        for (Item elem : children) {
            if (elem.type == Item.ElementType.Result || elem.type == Item.ElementType.ResultGraph) {
                resultsOnPage.add(elem);
            }
        }

        // Stays -1 when the current item is not among the results; then delta 1 opens index 0, the
        // first result, while delta -1 gives -2 and returns.
        int currentIndex = -1;

        for (int i = 0; i < resultsOnPage.size(); ++i) {
            // Compared by identity, not by equals.
            if (resultsOnPage.get(i) == currentElement) {
                currentIndex = i;
            }
        }

        if (currentIndex + delta < 0 || currentIndex + delta >= resultsOnPage.size()) {
            return;
        }

        final Item target = resultsOnPage.get(currentIndex + delta);

        // Next slides the list up by its full height and previous slides it down, so the content
        // leaves in the direction of travel.
        float toPos;
        if (delta > 0) {
            toPos = -listView.getHeight();
        } else {
            toPos = listView.getHeight();
        }

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, toPos);
        anim.setDuration(500);
        listView.setAnimation(anim);

        // Waits 500 ms, the animation length, so the slide finishes before the current level is
        // popped and the target is shown; IfAttachments shows a progress dialog only when the
        // target has attachments.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.popLevel();
                host.showElementsAt(target, null, ElementsDisplayFragment.ProgressMode.IfAttachments);
            }
        }, 500);
    }

    /**
     * Reacts only to mostly vertical flings, where |velocityY| > |velocityX|. A slow fling, below
     * fling_switch_min_velocity, plays a short overshooting bounce in the fling direction. Any
     * vertical fling then checks the list ends: a downward fling (positive velocityY) with the
     * first row visible opens the previous result, and an upward one with the last row visible
     * opens the next.
     */
    private void handleFling(final ListView listView, final MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            Log.d("Eurolink", "Miminum accepted for a flip: " + getResources().getDimensionPixelSize(R.dimen.fling_switch_min_velocity));
            Log.d("Eurolink", "Current value: " + Math.abs(velocityY));
            if (Math.abs(velocityY) < getResources().getDimensionPixelSize(R.dimen.fling_switch_min_velocity)) {
                int direction;
                if (velocityY > 0) {
                    direction = 1;
                } else {
                    direction = -1;
                }
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, direction * getResources().getDimensionPixelSize(R.dimen.fling_anim_extent));
                anim.setDuration(400);
                anim.setInterpolator(new OvershootInterpolator());
                listView.setAnimation(anim);
            }

            if (velocityY > 0) {
                // Position 0 is the header view.
                if (listView.getFirstVisiblePosition() == 0) {
                    Log.d("Eurolink", "scrolled past the top");
                    scrollToNeighbour(listView, -1);
                }
            } else {
                // The count includes the header and both footer views, which ListView adds to the
                // adapter it returns, so this holds once the bottom cap row is visible.
                if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
                    Log.d("Eurolink", "scrolled past the bottom");
                    scrollToNeighbour(listView, 1);
                }
            }
        }
    }

    /**
     * Shows a single CheckboxTest. Its header text goes into the extra header when present;
     * otherwise the extra header is hidden.
     */
    private void showGroupElement(final ListView listView, final CheckboxTest groupElement) {

        TextView extraHeader = (TextView) headerView.findViewById(R.id.extraHeader);

        final String headerText = groupElement.getHeaderText();

        if (headerText != null) {
            extraHeader.setVisibility(View.VISIBLE);
            extraHeader.setText(headerText);
        } else {
            extraHeader.setVisibility(View.GONE);
        }

        // Rows reuse the standard ArrayAdapter view with R.id.desc as the text field; getView then
        // sets the icon, the label and the stripe colour.
        ArrayAdapter<CheckboxItem> adapter = new ArrayAdapter<CheckboxItem>(listView.getContext(),
                R.layout.checkbox_measurement_listitem,
                R.id.desc,
                groupElement.getMeasurements()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View userRow = super.getView(position, convertView, parent);

                CheckboxItem item = getItem(position);

                ImageView checkbox = (ImageView) userRow.findViewById(R.id.checkbox);
                TextView desc = (TextView) userRow.findViewById(R.id.desc);

                // Untyped items hide the icon with GONE, so the label takes its place.
                if (item.typed) {
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setImageResource(item.type.getIconRes());
                } else {
                    checkbox.setVisibility(View.GONE);
                }

                desc.setText(item.label);

                // Rows alternate colours by position: rows 0, 2 and 4 use the even colour.
                userRow.setBackgroundResource(position % 2 == 0 ? R.color.measurement_back_even_color : R.color.measurement_back_odd_color);

                // The mask covers every row alike, because selectionMode is one flag for the whole
                // item, not for single rows.
                userRow.findViewById(R.id.selectionMask).setVisibility(selectionMode ? View.VISIBLE : View.GONE);

                return userRow;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Fills the header from the item and installs the adapter, using the headerView and footerView
     * created by setupListView. When the first measurement is a CheckboxTest, only that first test
     * is listed; otherwise every measurement is shown as a MapTestItem row.
     */
    private void showMeasurement(final Item element) {

        ListView structureList = (ListView) getActivity().findViewById(R.id.structureDisplay);
        structureList.setVisibility(View.GONE);

        ListView listView = (ListView) getActivity().findViewById(R.id.measurementsDisplay);
        listView.setVisibility(View.VISIBLE);

        // Bottom icons are built from the host's current item and the present selection.
        MeasurementBottomIcons.updateBottomIcons(getActivity(), host, host.getCurrent(), selectionMode,
                footerView.getSelectedAttachments());

        TextView name = (TextView) headerView.findViewById(R.id.elementName);

        name.setText(element.label);

        ImageView resultImage = (ImageView) headerView.findViewById(R.id.successImage);
        StructureDisplayActivity.setResultIcon(resultImage, element);

        TextView dateText = (TextView) headerView.findViewById(R.id.calendarText);
        // The same timestamp fills the date field (day.month.year) and the time field (24-hour
        // hours:minutes).
        dateText.setText(new SimpleDateFormat("dd.MM.yyyy").format(element.getTimestamp().getTime()));

        TextView timeText = (TextView) headerView.findViewById(R.id.timeText);
        timeText.setText(new SimpleDateFormat("HH:mm").format(element.getTimestamp().getTime()));

        // A null or whitespace-only comment hides the user icon with INVISIBLE, which keeps its
        // space in the layout; the text is set either way.
        boolean emptyComment = element.getComment() == null || element.getComment().trim().length() == 0;

        headerView.findViewById(R.id.userIcon).setVisibility(emptyComment ? View.INVISIBLE : View.VISIBLE);
        TextView userComment = (TextView) headerView.findViewById(R.id.userText);
        userComment.setText(element.getComment());

        if (element.measurements.get(0) instanceof CheckboxTest) {
            showGroupElement(listView, (CheckboxTest)element.measurements.get(0));
        } else {
            // Only checkbox tests use the extra header, so it is hidden here.
            TextView extraHeader = (TextView) headerView.findViewById(R.id.extraHeader);
            extraHeader.setVisibility(View.GONE);

            ArrayAdapter<TestItem> adapter = new ArrayAdapter<TestItem>(getActivity(),
                    R.layout.measurement_listitem,
                    R.id.forArrayAdapter,
                    element.measurements) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);

                    MapTestItem measurement = (MapTestItem)getItem(position);

                    ValuesMeasurementsView vmv = (ValuesMeasurementsView) row.findViewById(R.id.measurementsView);
                    vmv.setData(measurement);
                    // Each value view draws its own selection state from the fragment-wide flag.
                    vmv.setIsSelected(selectionMode);

                    // Asks for a new layout because the row content was just replaced on a
                    // possibly reused view.
                    row.requestLayout();

                    return row;
                }
            };

            listView.setAdapter(adapter);
        }

        footerView.requestLayout();
    }

    /**
     * Binds the footer to the item and list, then precalculates its content; showMeasurementsList
     * may run this on a background thread before it shows the list.
     */
    private void refreshFooter(final Item element, final ListView listView) {
        footerView.bind(element, listView);
        footerView.precalculate(element);
    }

    /**
     * Restores the saved scroll only after showMeasurement has installed the adapter the position
     * refers to; a null position leaves the list where the new adapter puts it.
     */
    private void showMeasurementWithCallback(final Item element, final ListView listView, final ListScrollPosition scrollPosition) {

        showMeasurement(element);

        if (scrollPosition != null) {
            scrollPosition.restoreScroll(listView);
        }
    }

    /**
     * Drops both the attachment selection and the measurement selection, then refreshes the rows,
     * counters and icons.
     */
    public void clearSelection() {
        footerView.setSelectedAttachments(new ArrayList<Attachment>());
        selectionMode = false;
        updateSelectionState();
    }

    /**
     * Counts the selected attachments plus one when the measurements are selected; for example, 2
     * attachments with selectionMode on gives 3. The count goes to the host, and the footer stays
     * in selection mode while it is above zero. invalidateViews redraws the rows so their masks
     * follow selectionMode.
     */
    public void updateSelectionState() {
        ListView listView = (ListView) getActivity().findViewById(R.id.measurementsDisplay);
        listView.invalidateViews();

        int selectedCount = footerView.getSelectedAttachments().size();
        if (selectionMode) {
            ++selectedCount;
        }
        host.setSelectedCount(selectedCount);

        MeasurementBottomIcons.updateBottomIcons(getActivity(), host, host.getCurrent(), selectionMode,
                footerView.getSelectedAttachments());

        footerView.setSelectionMode(selectedCount > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_measurements_display, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement DisplayCallbacks.
        this.host = (DisplayCallbacks) activity;
    }

    /**
     * Switches from the structure list to the measurements list and shows the item. ProgressMode
     * Yes always loads the footer in the background and No never does. IfAttachments does so only
     * for an item with at least one attachment, so an item with a null or empty attachment list
     * loads at once. Any other mode, null included, throws an Error.
     */
    public void showMeasurementsList(final Activity activity, final Item element,
                                     final ListScrollPosition scrollPosition,
                                     final ElementsDisplayFragment.ProgressMode progressMode) {

        boolean loadInBackground;

        if (progressMode == ElementsDisplayFragment.ProgressMode.Yes) {
            loadInBackground = true;
        } else if (progressMode == ElementsDisplayFragment.ProgressMode.No) {
            loadInBackground = false;
        } else if (progressMode == ElementsDisplayFragment.ProgressMode.IfAttachments) {
            loadInBackground = element != null && element.attachments != null && element.attachments.size() > 0;
        } else {
            throw new Error("Unknown progress bar mode: " + progressMode);
        }

        ListView structureList = (ListView) getActivity().findViewById(R.id.structureDisplay);
        structureList.setVisibility(View.GONE);

        final ListView listView = (ListView) getActivity().findViewById(R.id.measurementsDisplay);
        listView.setVisibility(View.VISIBLE);

        if (loadInBackground) {
            // The footer is prepared in the background while the progress dialog is shown
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            // The load starts from onShow, so the dialog is on screen before the work begins.
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    CallAsync.callAsync(new CallAsync.DataSource<Void>() {
                        @Override
                        public Void get() {
                            return loadInBackground();
                        }

                        public Void loadInBackground() {
                            refreshFooter(element, listView);
                            return null;
                        }
                    }, new CallAsync.Callback<Void>() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d("Eurolink", "error", e);
                            UiUtils.showError(getActivity(), String.format(getString(R.string.error_format), e.getMessage()));
                            progressDialog.dismiss();
                        }

                        // Only after the footer is ready is the list filled and the scroll
                        // restored.
                        @Override
                        public void onSuccess(Void empty) {
                            progressDialog.dismiss();
                            showMeasurementWithCallback(element, listView, scrollPosition);
                        }
                    });
                }
            });
            progressDialog.show();
        } else {
            refreshFooter(element, listView);
            showMeasurementWithCallback(element, listView, scrollPosition);
        }
    }

    /**
     * Must run before any showMeasurementsList call. It installs the overscroll helper, wires
     * gestures and clicks, and adds the header, the attachments footer and the bottom cap image.
     * The footer's selection listener, taps and long presses all lead to updateSelectionState.
     */
    public void setupListView(final ListView listView) {

        OverScrollHelper.create().applyOverScroll(listView);

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {

                // Marks the touched row as pressed by hand so it shows feedback at once; a touch
                // off the rows gives INVALID_POSITION, getChildAt returns null for that index, and
                // nothing is marked.
                int x = (int) e.getX();
                int y = (int) e.getY();

                int pos = listView.pointToPosition(x, y);

                View v = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                if (v != null) {
                    try {
                        v.setPressed(true);
                    } catch (NullPointerException ex) {
                    }
                }
                // The listener's defaults return false here and below, so the touch listener
                // reports touches as unhandled and the ListView keeps its own scrolling and click
                // handling.
                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
                Log.d("Eurolink", "y variance: " + (e1 != null ? e1.getY() : "e1 is null") + " -> " + (e2 != null ? e2.getY() : "e2 is null"));
                handleFling(listView, e1, e2, velocityX, velocityY);
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                int item = listView.pointToPosition((int) e.getX(), (int) e.getY());
                // Toggles the measurement selection only while something is already selected; taps
                // off the rows give a negative position and are ignored.
                if (item >= 0 && hasSelection()) {
                    selectionMode = !selectionMode;
                    updateSelectionState();
                }

                return super.onSingleTapUp(e);
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The header and footers are added here, before showMeasurementsList sets an adapter.
        headerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.measurements_header, null);

        listView.addHeaderView(headerView);

        footerView = new AttachmentsView(listView.getContext(), null);
        listView.addFooterView(footerView);
        // Picking an attachment refreshes the counters, the icons and the footer mode.
        footerView.setListener(new AttachmentsView.SelectionListener() {
            @Override
            public void onAttachmentSelected(Attachment attachment) {
                updateSelectionState();
            }
        });

        // A plain image closes the list below the attachments, stretched with FIT_XY to fill its
        // row.
        ImageView bottomCap = new ImageView(listView.getContext());
        bottomCap.setImageResource(R.drawable.measurement_header);
        bottomCap.setScaleType(ImageView.ScaleType.FIT_XY);
        listView.addFooterView(bottomCap);

        // A long press toggles the selection whether or not anything is selected; returning true
        // consumes the press, so no item click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemParent, int pos, long id) {
                if (pos >= 0) {
                    selectionMode = !selectionMode;
                    updateSelectionState();
                }

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemParent, int pos, long id) {
                if (pos >= 0 && hasSelection()) {
                    selectionMode = !selectionMode;
                    updateSelectionState();
                }
            }
        });
    }

    /**
     * Shows the measurements of the given element.
     */
    public void showMeasurementsFromStructure(final StructureDisplayActivity activity, final Item element,
                                              ListScrollPosition position,
                                              ElementsDisplayFragment.ProgressMode progressMode) {
        // Passes all arguments unchanged to showMeasurementsList.
        showMeasurementsList(activity, element, position, progressMode);
    }
}
