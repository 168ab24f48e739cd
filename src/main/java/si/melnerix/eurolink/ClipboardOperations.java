/*
 * Copies or cuts selected items into a clipboard folder on external storage and into Session, and
 * pastes them back as new copies. A paste goes either at top level, where every item must be the
 * object type of the detected region, or under a parent that allows their types. Each pasted copy
 * is renumbered from the session's current highest index. Its attachment files are also copied
 * into the opened file's data folder.
 */
package si.melnerix.eurolink;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.rendaro.androidutils.FileUtils;
import com.rendaro.androidutils.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.database.AppSettings;

public class ClipboardOperations {
	
	public static void clearClipboardFolder() throws FileNotFoundException{
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/.clipboard/");
		if (path.exists())
			FileUtils.deleteRecursively(path);
	}
	
	/**
	 * Always copies in cut mode, and deletes the originals only when copyToClipboard returns true.
	 * A rejected selection or a thrown error leaves the originals in place.
	 */
	public static void cutOrCopy(Context context, ElementsDisplayFragment elementsDisplayFragment, Item parentElement, ArrayList<Item> selectedElements){
		try {
			if (ClipboardOperations.copyToClipboard(context, parentElement, selectedElements, true))
				elementsDisplayFragment.deleteElements(selectedElements, new ArrayList());
		} catch (Exception e) {
			Log.d("Eurolink", "error cutting", e);
			UiUtils.showError(context, String.format(context.getString(R.string.error_format), e.getMessage()));
		}
	}

	private static void pasteFromClipboard(StructureDisplayActivity structureDisplayActivity){
		AppSettings.OperationMode operationMode;
		try {
			// A failure to detect the region ends the paste before any item is checked.
			operationMode = ElementMenus.detectRegion(structureDisplayActivity);
		} catch (Exception e) {
			Log.d("Eurolink", "error", e);
			UiUtils.showError(structureDisplayActivity, String.format(structureDisplayActivity.getString(R.string.error_format), e.getMessage()));
			return; 
		}

		Item.ElementType correctType;
		switch (operationMode){
		case Eu:
			correctType =Item.ElementType.Object;
			break;
		case Uk:
			correctType = Item.ElementType.ObjectUk;
			break;
		default:
			throw new Error("Unknown operation mode: "+operationMode);
		}

		Item[] clipboard = Session.getClipboard();
		for (Item item : clipboard) {
			// Every item is checked before any is added, so one item of the wrong type cancels the
			// whole paste. Only the object type that matches the region is accepted at top level.
			if (item.type == ElementType.Result || item.type == ElementType.ResultGraph || item.type != correctType) {
				UiUtils.showError(structureDisplayActivity, structureDisplayActivity.getString(R.string.cannot_paste_those_item_types_here));
				return;
			}
		}

		// A failing item shows an error and the loop goes on with the rest. Each item is added to
		// the session before the next is prepared, so the next maximum index also counts the
		// indexes just given out.
		for (Item item : clipboard) {
			try {
				Item newItem = item.copyTo(null);
				prepareElement(structureDisplayActivity, newItem);
				Session.getItems().add(newItem);
			} catch (Exception e) {
				UiUtils.showError(structureDisplayActivity, String.format(structureDisplayActivity.getString(R.string.error_format), e.getMessage()));
			}
		}

		structureDisplayActivity.showElements(null, null, ElementsDisplayFragment.ProgressMode.IfAttachments);
	}
	
	public static void pasteInto(StructureDisplayActivity structureDisplayActivity, Item parent){
		// With an empty clipboard nothing happens; a null parent means paste at top level.
		if (Session.getClipboard() == null) return;
		if (parent == null)
			pasteFromClipboard(structureDisplayActivity);
		else
			pasteChildren(structureDisplayActivity, parent);
	}
	
	/**
	 * Gives the item a new index and then recurses, so a parent is numbered before its children.
	 * Each attachment file is copied to a path built from the item, the attachment's position and
	 * the opened file, and the attachment then points at the copy.
	 */
	private static void copyElementTree(StructureDisplayActivity structureDisplayActivity, Item item, EulFileStore.IdCounter idCounter) throws IOException {
		item.index = idCounter.next();

		if (item.attachments != null) {
			int i = 0;
			for (Attachment attachment : item.attachments) {
				String newPath = EulFileStore.getAttachmentPath(item, i, structureDisplayActivity.getOpenedFilePath(), attachment);
				FileUtils.copyFile(new File(attachment.getPath()), new File(newPath));
				attachment.setPath(newPath);
				i++;
			}
		}

		if (item.children != null)
			for (Item child : item.children)
				copyElementTree(structureDisplayActivity, child, idCounter);
	}
	
	public static boolean copyToClipboard(Context context, Item parent, ArrayList<Item> selectedElements, boolean cut) throws IOException {

		// A single Empty item rejects the whole selection, and nothing is copied.
		for (Item element : selectedElements)
			if (element.type == Item.ElementType.Empty) {
				UiUtils.notifyError(context, context.getString(R.string.cannot_copy_unknown));
				return false;
			}

		// Sorting by position in the parent's children, or in the top-level list, keeps the
		// clipboard in on-screen order. An item missing from that list gets -1 and sorts first.
		final ArrayList<Item> order = parent == null? 
				Session.getItems() : parent.children;

				Collections.sort(selectedElements, new Comparator<Item>() 
						{
							public int compareItems(Item lhs, Item rhs) {
								return order.indexOf(lhs) - order.indexOf(rhs);
							}

							public int compare(Item lhs, Item rhs) {
								return compareItems(lhs, rhs);
							}

						});

				// A failure to clear the old folder is only reported; the copy goes on.
				try {
					ClipboardOperations.clearClipboardFolder();
				} catch (Exception e) {
					Log.d("Eurolink", "error clearing clipboard", e);
					UiUtils.showError(context, String.format(context.getString(R.string.error_clearing_clipboard_format), e.getMessage()));
				}

				File clipboardPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/.clipboard/");
				if (!clipboardPath.exists()) {
					if (!clipboardPath.mkdirs()) 
						throw new IOException("Error creating folder /eurolink/.clipboard/");
				}

				Item[] clipboard = new Item[selectedElements.size()];
				int i = 0;
				// Each item is copied into the clipboard folder, so the clipboard keeps its own
				// copies.
				for (Item element : selectedElements)
					clipboard[i++] = element.copyTo(Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/.clipboard/");

				Session.setClipboard(clipboard);
				// Success is reported through the same notification call with either the cut or
				// the copied text.
				if (cut)
					UiUtils.notifyError(context, context.getString(R.string.elements_were_cut));
				else
					UiUtils.notifyError(context, context.getString(R.string.elements_were_copied));
				return true;
	}
	
	/**
	 * Makes sure the opened file's data folder exists, then renumbers the whole tree starting from
	 * the session's current maximum index.
	 */
	private static void prepareElement(StructureDisplayActivity structureDisplayActivity, Item item) throws Exception {
		EulFileStore.createDataFolder(structureDisplayActivity.getOpenedFilePath());
		int maxIndex = Session.getMaxIndex();
		EulFileStore.IdCounter idCounter = new EulFileStore.IdCounter(maxIndex);
		copyElementTree(structureDisplayActivity, item, idCounter);
	}
	
	private static void pasteChildren(StructureDisplayActivity structureDisplayActivity, Item parent) {
		// Result and ResultGraph items can be pasted under any parent; every other item must be
		// one of the parent's allowed child types.
		List<ElementType> typesAllowed = Arrays.asList(parent.getAllowedChildren());
		Item[] clipboard = Session.getClipboard();
		for (Item item : clipboard)
			if (item.type != ElementType.Result && item.type != ElementType.ResultGraph && !typesAllowed.contains(item.type)) {
				UiUtils.showError(structureDisplayActivity, structureDisplayActivity.getString(R.string.cannot_paste_those_item_types_here));
				return;
			}

		// A parent with no children yet gets a new list, so the copies have somewhere to go.
		if (parent.children == null)
			parent.children = new ArrayList<Item>();
		for (Item item : clipboard) {
			try {
				Item newItem = item.copyTo(null);
				prepareElement(structureDisplayActivity, newItem);
				parent.children.add(newItem);
			} catch (Exception e) {
				UiUtils.showError(structureDisplayActivity, String.format(structureDisplayActivity.getString(R.string.error_format), e.getMessage()));
			}
		}

		// Refreshes the view of the parent the items were pasted into.
		structureDisplayActivity.showElements(parent, null, ElementsDisplayFragment.ProgressMode.IfAttachments);
	}
}
