/*
 * Shows the children of an item (or the session's top-level items when the item is null) in a list
 * with an attachments footer, and tracks a multi-selection of items and attachments. The host
 * activity must implement DisplayCallbacks and is stored in onAttach. setupListeners must run
 * before any method that uses attachmentsView, because it creates that footer. A tap either opens
 * an item through the host or, when anything is selected, toggles it. Every selection change goes
 * through refreshSelectionState, which updates the host's count, the bottom bar, the row
 * highlights and the attachments' selection mode. loadElement binds attachments and then fills the
 * list, either directly or in the background behind a progress dialog.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.customviews.AttachmentsView;
import si.melnerix.eurolink.database.AppSettings;

public class ElementsDisplayFragment extends Fragment {

    /**
     * The activity cast in onAttach. It is null until the fragment is attached, so every host call
     * depends on attachment.
     */
    private DisplayCallbacks host;
    /**
     * Selected items in tap order, compared with Item.equals. The clipboard, bottom-bar, rename
     * and type-change code all read this list.
     */
    private ArrayList<Item> selectedElements = new ArrayList<Item>();
    /**
     * List footer holding the current element's attachments. It stays null until setupListeners
     * runs.
     */
    private AttachmentsView attachmentsView;

    public String getOpenedFilePath() {
        return host.getOpenedFilePath();
    }

    /**
     * Empties both the item and the attachment selections, then refreshes so highlights and the
     * bottom bar drop together.
     */
    public void clearSelection() {
        selectedElements.clear();
        attachmentsView.getSelectedAttachments().clear();
        refreshSelectionState();
    }

    /**
     * Selection mode is on when either kind of selection is non-empty. That decides whether a tap
     * opens or toggles and which row background is used.
     */
    private boolean hasSelection() {
        return attachmentsView.getSelectedAttachments().size() > 0 || selectedElements.size() > 0;
    }

    /**
     * invalidateViews forces every visible row through bindElementView again, which repaints its
     * selected background. Example: 2 items and 1 attachment give a count of 3, and the footer
     * enters selection mode.
     */
    public void refreshSelectionState() {
        ListView structureDisplay = (ListView)getActivity().findViewById(R.id.structureDisplay);
        structureDisplay.invalidateViews();
        int selectedCount = selectedElements.size() + attachmentsView.getSelectedAttachments().size();

        host.setSelectedCount(selectedCount);

        ElementMenus.showBottomBar(getActivity(), host, this, host.getCurrent(), selectedElements, attachmentsView.getSelectedAttachments());

        attachmentsView.setSelectionMode(selectedCount > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_elements_display, container, false);
    }

    /**
     * Renames only the first selected element, so it needs a non-empty selection and an intent
     * whose extras carry comment_text. A 20-character text is cut to its first 16 characters
     * before it is stored as the label.
     */
    public void handleRenameResult(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            String commentText = data.getExtras().getString("comment_text");
            if (commentText.length() > 16)
                commentText = commentText.substring(0, 16);
            selectedElements.get(0).label = commentText;
            try {
                int count = 0;
                if (selectedElements.get(0).attachments != null) {
                    for (Attachment att : selectedElements.get(0).attachments) {
                        // The target path is computed after the new label has been assigned, using
                        // the attachment's 0-based index in list order.
                        String fn = EulFileStore.getAttachmentPath(selectedElements.get(0), count, host.getOpenedFilePath(), att);
                        File newFile = new File(fn);
                        File oldFile = new File(att.getPath());
                        // File.renameTo reports failure by returning false rather than throwing,
                        // so the path is updated only when the move succeeded.
                        if (oldFile.renameTo(newFile))
                            att.setPath(fn);
                        else {
                            // The first failure stops the loop. Earlier attachments are already
                            // moved, later ones keep their old paths, and the new label stays set.
                            throw new Exception("Attachment rename failed!");
                        }
                        count++;
                    }
                }
            } catch (Exception ex) {
                // Rename failures are only logged; the user sees no message.
                Log.d("Eurolink", "attachment rename failed", ex);
            }
            // Reloads the current element without a progress dialog so the new label shows. The
            // selection is left as it was.
            loadElement(host.getCurrent(), null, ProgressMode.No);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement DisplayCallbacks fails here with a
        // ClassCastException.
        host = (DisplayCallbacks) activity;
    }

    /**
     * Must run before any method that touches attachmentsView, because the attachments footer is
     * created here. The paste button is accepted but gets no listener here.
     */
    public void setupListeners(final ListView listView, final View cutButton, final View copyButton, View pasteButton, final View changeTypeButton) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The footer row carries no item, so a tap on it yields null and is ignored.
                Item clicked = (Item) adapterView.getItemAtPosition(i);
                if (clicked != null) {
                    // While anything is selected, a tap extends or shrinks the selection instead
                    // of opening the item. Opening shows progress only when the item has
                    // attachments.
                    if (hasSelection()) {
                        toggleSelection(clicked);
                    } else {
                        host.showElementsAt(clicked, null, ProgressMode.IfAttachments);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Item clicked = (Item) adapterView.getItemAtPosition(i);
                if (clicked != null) {
                    toggleSelection(clicked);
                }
                // Returning true consumes the long press, so a plain click is not delivered as
                // well.
                return true;
            }
        });

        attachmentsView = new AttachmentsView(listView.getContext(), null);
        // The footer is added before any adapter is set, so it appears below the element rows.
        listView.addFooterView(attachmentsView);
        // Selecting an attachment refreshes the same shared state as selecting an item, so the
        // count and the bottom bar cover both.
        attachmentsView.setListener(new AttachmentsView.SelectionListener() {
            @Override
            public void onAttachmentSelected(Attachment attachment) {
                refreshSelectionState();
            }
        });

        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cut gets this fragment as well, which lets the clipboard code work with its
                // selection and display.
                ClipboardOperations.cutOrCopy(cutButton.getContext(), ElementsDisplayFragment.this, host.getCurrent(), selectedElements);
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Copies the selected items of the current element, then closes the overflow
                    // menu on success. Errors are logged and shown with the error_format message.
                    ClipboardOperations.copyToClipboard(cutButton.getContext(), host.getCurrent(), selectedElements, false);
                    ElementMenus.toggleOverflowMenu(getActivity());
                } catch (Exception ex) {
                    Log.d("Eurolink", "error copying", ex);
                    UiUtils.showError(cutButton.getContext(), String.format(cutButton.getContext().getString(R.string.error_format), ex.getMessage()));
                }
            }
        });
        changeTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeTypeDialog();
            }
        });
    }

    private void showChangeTypeDialog() {
        // Results and result graphs can't be retyped, so one such item in the selection aborts the
        // whole operation and closes the menu.
        for (Item selectedElement : selectedElements) {
            if (selectedElement.type == Item.ElementType.Result || selectedElement.type == Item.ElementType.ResultGraph) {
                UiUtils.showError(getActivity(), getString(R.string.cannot_operate_results));
                ElementMenus.toggleOverflowMenu(getActivity());
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pick_item_type));

        final Item parent = host.getCurrent();
        AppSettings.OperationMode region;
        try {
            // Region detection can throw. In that case the dialog is not shown and the error is
            // reported instead.
            region = ElementMenus.detectRegion(getActivity());
        } catch (Exception ex) {
            Log.d("Eurolink", "error", ex);
            UiUtils.showError(getActivity(), String.format(getString(R.string.error_format), ex.getMessage()));
            return;
        }
        ElementType[] args;
        // At the top level, the only candidate is the object type for the detected region. Under a
        // parent, candidates are the parent's allowed child types.
        if (parent == null) {
            if (region == AppSettings.OperationMode.Eu)
                args = new ElementType[]{ElementType.Object};
            else
                args = new ElementType[]{ElementType.ObjectUk};
        } else {
            // An Empty parent has no defined type yet, so there is nothing to derive allowed
            // children from.
            if (parent.type == ElementType.Empty) {
                ElementMenus.toggleOverflowMenu(getActivity());
                UiUtils.showError(getActivity(), getString(R.string.please_define_parent_first));
                return;
            }
            args = parent.getAllowedChildren();
        }
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and rejects
        // remove.
        final ArrayList<ElementType> choices = new ArrayList<ElementType>(Arrays.asList(args));
        // Drop every type that would not accept the existing children of the selected elements
        for (ElementType eType : args) {
            for (Item selElement : selectedElements) {
                if (selElement.children != null) {
                    for (Item e : selElement.children) {
                        // Result, ResultGraph and Empty children never rule a type out. Example: a
                        // child of type X removes candidate T when X is not in childTypesOf(T);
                        // removing T again later does nothing.
                        if (e.type != ElementType.Result && e.type != ElementType.ResultGraph && e.type != ElementType.Empty) {
                            ElementType[] childArg = Item.childTypesOf(eType);
                            if (!Arrays.asList(childArg).contains(e.type)) {
                                choices.remove(eType);
                            }
                        }
                    }
                }
            }
        }
        // If every candidate was ruled out, an error is shown instead of an empty dialog.
        if(choices.size() < 1){
            ElementMenus.toggleOverflowMenu(getActivity());
            UiUtils.showError(getActivity(), getString(R.string.cannot_change_element_type));
            return;
        }
        // Each row shows the icon and text of a candidate type. The -1 argument means no row
        // starts checked.
        builder.setSingleChoiceItems(new BaseAdapter() {
                                         @Override
                                         public int getCount() {
                                             return choices.size();
                                         }

                                         @Override
                                         public Object getItem(int i) {
                                             return choices.get(i);
                                         }

                                         @Override
                                         public long getItemId(int i) {
                                             return i;
                                         }

                                         @Override
                                         public View getView(int i, View view, ViewGroup viewGroup) {
                                             if (view == null)
                                                 view = LayoutInflater.from(getActivity()).inflate(R.layout.attachmenttype_listitem, null);
                                             int iconRes = choices.get(i).getIconRes();
                                             int textRes = choices.get(i).getTextRes();
                                             ((ImageView) view.findViewById(R.id.icon)).setImageResource(iconRes);
                                             ((TextView) view.findViewById(R.id.desc)).setText(getString(textRes));
                                             return view;
                                         }
                                     }, -1, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             // The chosen type is applied to every selected item,
                                             // then the selection is cleared and the parent
                                             // captured when the dialog was built is reloaded.
                                             for(Item selElement : ElementsDisplayFragment.this.selectedElements){
                                                 selElement.type = choices.get(i);
                                             }
                                             ElementMenus.toggleOverflowMenu(getActivity());
                                             ElementsDisplayFragment.this.selectedElements.clear();
                                             refreshSelectionState();
                                             loadElement(parent, null, ProgressMode.IfAttachments);
                                             dialogInterface.dismiss();
                                         }
                                     }
        );
        builder.create().show();
    }

    private void toggleSelection(Item clicked) {
        // Membership uses Item.equals, so a second tap on the same element deselects it.
        if (selectedElements.contains(clicked)) {
            selectedElements.remove(clicked);
        } else {
            selectedElements.add(clicked);
        }
        // Refreshing after each toggle keeps the count, the bottom bar and the highlights in step
        // with the list.
        refreshSelectionState();
    }

    /**
     * Removes each selected item from the displayed list after deleting its attachments, then
     * deletes each selected attachment file and removes it from the current element. Both passed
     * lists are emptied in place as entries succeed.
     */
    public void deleteElements(ArrayList<Item> selection, List<Attachment> selectedAttachments) throws Exception {
        Item parent = host.getCurrent();
        // Walks backward because each pass removes the entry from selection, which keeps the
        // remaining indices valid.
        for (int i = selection.size() - 1; i >= 0; i--) {
            Item el = selection.get(i);
            el.deleteAttachments();
            // With no current element, the shown list is the session's items, so deletion removes
            // from there.
            if (parent == null)
                Session.getItems().remove(el);
            else
                parent.children.remove(el);
            selection.remove(el);
        }
        boolean attachmentsDeleted = false;
        // Also walks backward because of removal. If one attachment fails, its error is shown, it
        // stays selected, and the loop moves on.
        for (int i = selectedAttachments.size() - 1; i >= 0; i--) {
            Attachment att = selectedAttachments.get(i);
            try {
                att.deleteFile();
                parent.attachments.remove(att);
                selectedAttachments.remove(att);
                attachmentsDeleted = true;
            } catch (Exception ex) {
                UiUtils.showError(getActivity(), String.format(getString(R.string.error_format), ex.getMessage()));
            }
        }
        // Remaining attachments are renumbered on disk only when at least one was actually
        // deleted.
        if (attachmentsDeleted) {
            EulFileStore.renameAttachments(host.getOpenedFilePath(), parent);
        }
        // The host redisplays the current element with no progress dialog, and then the bar and
        // the selection state are refreshed.
        host.showElements(parent, null, ProgressMode.No);
        ElementMenus.showBottomBar(getActivity(), host, this, host.getCurrent(), selectedElements, attachmentsView.getSelectedAttachments());
        refreshSelectionState();
    }

    /**
     * The host's current element is set first, so the bottom bar built during loading sees the new
     * element. The selection is cleared because it belongs to the previous list.
     */
    public void openElement(Item newCurrent, ListScrollPosition toRestore, ProgressMode progressMode) {
        host.setCurrent(newCurrent);
        clearSelection();
        loadElement(newCurrent, toRestore, progressMode);
    }

    /**
     * Controls whether loadElement shows a progress dialog: Yes always does, No never does, and
     * IfAttachments does only when the element has at least one attachment.
     */
    public enum ProgressMode {
        Yes,
        No,
        IfAttachments,
    }

    /**
     * A null element never shows progress under IfAttachments. A null mode matches no branch and
     * ends in the thrown Error.
     */
    public void loadElement(final Item element, final ListScrollPosition scrollPosition, ProgressMode progressMode) {
        boolean showProgress;
        if (progressMode == ProgressMode.Yes)
            showProgress = true;
        else if (progressMode == ProgressMode.No)
            showProgress = false;
        else if (progressMode == ProgressMode.IfAttachments)
            showProgress = element != null && element.attachments != null && element.attachments.size() > 0;
        else
            throw new Error("Unknown progress bar mode: " + progressMode);

        final ListView structureDisplay = (ListView) getActivity().findViewById(R.id.structureDisplay);
        if (showProgress) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            // The work starts once the dialog is shown, so the dialog is visible before the
            // attachment work begins.
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    CallAsync.callAsync(new CallAsync.DataSource<Void>() {
                                            @Override
                                            public Void get() {
                                                // Attachment binding and precalculation run through
                                                // CallAsync. The element list is filled only after
                                                // that work has completed.
                                                showAttachments(element, structureDisplay);
                                                return null;
                                            }
                                        },
                            new CallAsync.Callback<Void>() {
                                @Override
                                public void onFailure(Exception ex) {
                                    Log.d("Eurolink", "error", ex);
                                    UiUtils.showError(getActivity(), String.format(getString(R.string.error_format), ex.getMessage()));
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(Void result) {
                                    progressDialog.dismiss();
                                    showElements(element, structureDisplay, scrollPosition);
                                }
                            }
                    );
                }
            });
            progressDialog.show();
        } else {
            // Without progress, both steps run directly on the calling thread in the same order.
            showAttachments(element, structureDisplay);
            showElements(element, structureDisplay, scrollPosition);
        }
    }

    private void showElements(Item element, ListView structureDisplay, ListScrollPosition scrollPosition) {
        populateElementList(element);
        // The scroll is restored only after the adapter has been set, so the restored position
        // refers to the new rows.
        if (scrollPosition != null)
            scrollPosition.restoreScroll(structureDisplay);
    }

    private void populateElementList(final Item parent) {
        final ListView structureDisplay = (ListView) getActivity().findViewById(R.id.structureDisplay);

        // Rebuilds the bottom bar from the host's current element, which may differ from the
        // element being listed here.
        ElementMenus.showBottomBar(getActivity(), host, this, host.getCurrent(), selectedElements, attachmentsView.getSelectedAttachments());

        ListView measDisplay = (ListView) getActivity().findViewById(R.id.measurementsDisplay);
        // The measurements list is hidden and the structure list shown, so only one of them is
        // visible at a time.
        measDisplay.setVisibility(View.GONE);
        ArrayList<Item> items;
        // A null parent means the top level, whose items are the session's items.
        if (parent == null) {
            items = Session.getItems();
        } else {
            items = parent.children;
        }
        // A missing children list is shown as empty rather than failing inside the adapter.
        if (items == null) {
            items = new ArrayList<Item>();
        }
        structureDisplay.setVisibility(View.VISIBLE);
        // ArrayAdapter works on the given list itself, so later removals from the session or
        // children list appear on the next refresh.
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(structureDisplay.getContext(), R.layout.element_listitem, R.id.elementName, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final Item el = getItem(position);
                bindElementView(view, el);
                return view;
            }
        };

        structureDisplay.setAdapter(adapter);
        // Asks the attachments footer to measure again, now that bind has given it new content.
        attachmentsView.requestLayout();
    }

    private void bindElementView(View view, Item el) {
        View rootView = view.findViewById(R.id.element_display_root);
        // Rows use three backgrounds: the normal list background when nothing is selected, and
        // selected or unselected structure backgrounds while in selection mode.
        if (hasSelection()) {
            if (selectedElements.contains(el))
                rootView.setBackgroundResource(R.drawable.structure_element_back_selected);
            else
                rootView.setBackgroundResource(R.drawable.structure_element_back);
        } else
            rootView.setBackgroundResource(R.drawable.listitem_background);

        ((TextView) view.findViewById(R.id.elementName)).setText(el.label);
        ((ImageView) view.findViewById(R.id.elementIcon)).setImageResource(el.type.getIconRes());
        // INVISIBLE rather than GONE keeps the indicator's space, so rows with and without
        // attachments stay aligned.
        view.findViewById(R.id.attachImage).setVisibility(el.hasAttachments() ? View.VISIBLE : View.INVISIBLE);
        StructureDisplayActivity.setResultIcon((ImageView) view.findViewById(R.id.successImage), el);
    }

    private void showAttachments(Item el, ListView structureDisplay) {
        // Runs on the background path when a progress dialog is shown, and on the calling thread
        // otherwise.
        attachmentsView.bind(el, structureDisplay);
        attachmentsView.precalculate(el);
    }
}
