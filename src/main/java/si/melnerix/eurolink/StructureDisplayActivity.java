/*
 * Shows a tree of items held in Session and moves through it level by level, using levelsStack
 * (the root as null at the bottom, the current item on top) and a parallel scrollPositions stack
 * that the navigation code pushes, pops and overwrites together. Each level is shown in the
 * elements fragment, or in the measurements fragment when the item has measurements. The overflow
 * menu reaches a Bluetooth instrument: reading appends the instrument's elements to the session,
 * while sending first checks the tree against the instrument on one connection, asks for
 * confirmation, and then transfers on a second connection. Structures are saved as .eul files, and
 * autosaved on pause and on state save. After a restart the stack is rebuilt from saved element
 * indices, and results of child activities come back through numeric request codes in
 * onActivityResult.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Stack;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.FileUtils;
import com.rendaro.androidutils.UiUtils;
import com.rendaro.androidutils.customviews.CustomDialog;
import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.Item.Market;
import si.melnerix.eurolink.ElementsDisplayFragment.ProgressMode;
import si.melnerix.eurolink.customviews.BreadCrumbView;
import si.melnerix.eurolink.database.AppSettings;
import si.melnerix.eurolink.database.AppSettings.OperationMode;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.device.AbstractDevice.ConnectedDevice;
import si.melnerix.eurolink.device.AbstractDevice.ProbeData;
import si.melnerix.eurolink.device.AbstractDevice.ProgressListener;

public class StructureDisplayActivity extends FragmentActivity implements DisplayCallbacks {
	/**
	 * Wraps one Item as a breadcrumb; the crumb's label is null when the wrapped item is null.
	 */
	private static class BreadCrumbItem implements BreadCrumbView.Crumb {
		private Item element;
		
		public BreadCrumbItem(Item element) {
			this.element = element;
		}
		
		public Item getElement() {
			return element;
		}
		
		@Override
		public String getLabel() {
			return element == null ? null : element.label;
		}
	}
	
	/**
	 * cancelled is raised when the progress dialog is cancelled; responding is raised through setResponding().
	 */
	private abstract static class CancellableProgress implements BluetoothCommunicator.ProgressListener {
		/**
		 * Volatile so that a value set by the dialog's cancel listener is seen by whatever thread
		 * later calls isCancelled.
		 */
		private volatile boolean cancelled = false;
		/**
		 * A one-way latch: setResponding sets it and nothing in this class clears it.
		 */
		private boolean responding = false;
		
		public void setCancelled(boolean value) {
			this.cancelled = value;
		}
		
		@Override
		public boolean isCancelled() {
			return cancelled;
		}
		
		@Override
		public boolean isResponding() {
			return responding;
		}
		
		@Override
		public void setResponding() {
			responding = true;
		}
	}
	
	/**
	 * Filled by checkAgainstDevice. messages stays null when every check passes, which is why
	 * onSuccess tests it for null before its size.
	 */
	private static class ImportResult {
		public Charset charset;
		public ArrayList<String> messages;
		public AbstractDevice.SupportLevel updateMode;
	}
	
	/**
	 * Chosen by getElementKind. Element pairs with elementsFragment and the structureDisplay list,
	 * Measurement with measurementsFragment and the measurementsDisplay list.
	 */
	private enum DisplayMode {
		Element,
		Measurement
	}
	
	/*
	 * Constants for saving instance state.
	 */
	private static final String STATE_OPENEDFILE_PATH = "state_openedfile_path";
	
	/**
	 * Static, so the value is shared by every instance of this activity; the save button sets it
	 * to true.
	 */
	static boolean saveRequested = false;

	/**
	 * Holds levelsStack encoded as element indices joined by colons, as built in
	 * onSaveInstanceState.
	 */
	private static final String STATE_LEVELS_STACK = "state_save_levels_stack";
	private static final String STATE_SCROLLPOS = "state_save_scrollpos";
	/**
	 * Saved separately so that, if the stored scroll positions come back as something other than a
	 * Stack, as many fresh positions can still be pushed.
	 */
	private static final String STATE_SCROLLPOS_COUNT = "state_save_scrollpos_count";
	private static final String STATE_PENDING_IMAGE_PATH = "state_pending_image_path";

    /**
     * The stack keeps the whole history back to the root.
     * Null means root.
     * The last element is the deepest location in the structure.
     */
	private Stack<Item> levelsStack = new Stack<Item>();
	
    /**
     * Both fragments are looked up by id in onCreate; updateFragmentVisibility shows exactly one
     * of them at a time.
     */
    private ElementsDisplayFragment elementsFragment;
    private MeasurementsDisplayFragment measurementsFragment;
	
    /**
     * Parallel to the levels stack some of the list view scroll positions are saved.
     */
    private Stack<ListScrollPosition> scrollPositions = new Stack<ListScrollPosition>();
	
	/**
	 * Null for a structure that has not been saved yet, which makes the save button open the file
	 * picker. It is set from the "structure_source" extra, after a successful Save As, and from
	 * saved state.
	 */
	private String openedFilePath;
	
	/**
	 * Pending element selection (from the blueprint view)
	 */
	private Item pendingElement;

	/**
	 * Each top-level item starts a recursive walk, so one list gathers the paths of all items in
	 * the session whose type the device rejects.
	 */
	private ArrayList<String> getUnsupportedPaths(AbstractDevice dev) {
		ArrayList<String> list = new ArrayList<String>();
		for (Item e : Session.getItems()) {
			collectUnsupportedPaths(dev, e, list, "");
		}
		return list;
	}
	
	/**
	 * Same walk as getUnsupportedPaths, matching on the market of each item's type instead of
	 * device support.
	 */
	private ArrayList<String> getPathsOfType(Item.Market market) {
		ArrayList<String> list = new ArrayList<String>();
		for (Item e : Session.getItems()) {
			collectPathsOfType(e, market, list, "");
		}
		return list;
	}
	
	/**
	 * Only getSupportLevel runs while connected, and endSession sits in finally so the session
	 * ends even if that call throws. The checks after it work only on Session items. They run in
	 * order and stop at the first that finds anything, so messages holds paths from one check
	 * only. For example, a UK variant whose tree holds EU-market types reports those paths, and
	 * the depth check never runs.
	 */
	private ImportResult checkAgainstDevice(BluetoothDevice device, BluetoothCommunicator.ProgressListener progressListener) throws Exception {
		ImportResult res = new ImportResult();
		// progressListener is handed to the connection, so cancelling the dialog can stop the
		// attempt to connect.
		ConnectedDevice contacted = AbstractDevice.connect(this, device, progressListener);
		AbstractDevice dev = contacted.device;
		res.charset = contacted.charset;
		try {
			res.updateMode = dev.getSupportLevel();
		} finally {
			dev.endSession(this, device);
		}
		
		// Validate the structure against the device
		ArrayList<String> unsupportedPaths = getUnsupportedPaths(dev);
		if (unsupportedPaths.size() > 0) {
			res.messages = unsupportedPaths;
		} else {
			ArrayList<String> euPaths = getPathsOfType(Item.Market.Eu);
			ArrayList<String> ukPaths = getPathsOfType(Item.Market.Uk);
			// A UK variant rejects EU-market types, and any other device rejects UK-market types.
			// The depth limit is applied only when the device reports hasLevelLimit, using getLevelCount
			// as the maximum.
			if (dev.isUkVariant() && euPaths.size() > 0) {
				res.messages = euPaths;
			} else if (!dev.isUkVariant() && ukPaths.size() > 0) {
				res.messages = ukPaths;
			} else if (dev.hasLevelLimit()) {
				// getLevelCount is used as the depth threshold, so with a count of 3 the fourth
				// level under the top and anything deeper is reported.
				int maxLevel = dev.getLevelCount();
				ArrayList<String> unsupList = getPathsDeeperThan(maxLevel);
				if (unsupList.size() > 0) {
					res.messages = unsupList;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on the UI thread.
	 * onProgress and onMessage may then be called from the communication thread and still touch
	 * the dialog on the UI thread.
	 */
	public static BluetoothCommunicator.ProgressListener createProgressCallback(final ProgressDialog dialog) {
		final Handler handler = new Handler();
		
		final CancellableProgress callback = new CancellableProgress() {
			@Override
			public void onProgress(final int sessionNo) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The retry format is filled with the session number passed to onProgress.
						String format = dialog.getContext().getString(R.string.bluetooth_retry_format);
						dialog.setMessage(String.format(format, sessionNo));
					}
				});
			}

			@Override
			public void onMessage(final String text) {
				Log.d("Eurolink", "progress info: " + text);
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.setMessage(text);
					}
				});
			}
			
			@Override
			public void onConnected() {
				// Once connected, the dialog can no longer be cancelled, so the user can only
				// cancel while the connection is still being set up.
				dialog.setCancelable(false);
			}
		};
		
		// Cancelling sets the flag that isCancelled returns and also dismisses the dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
			public void onCancel(DialogInterface d) {
				callback.setCancelled(true);
				dialog.dismiss();
			}
		});
		
		return callback;
	}

	/**
	 * Handles request code 1, the device picked for reading from the instrument. The chosen device
	 * arrives under the "bt_device_extrakey" extra.
	 */
	private void onDeviceContacted(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			final BluetoothDevice device = (BluetoothDevice)data.getExtras().get("bt_device_extrakey");

			final ProgressDialog dialog = new ProgressDialog(StructureDisplayActivity.this);
			dialog.show();

			final Handler handler = new Handler();

			BluetoothCommunicator.ProgressListener dialogListener = createProgressCallback(dialog);
			// A second listener shows plain percentages. It posts through the same handler, so
			// both listeners write to one dialog message on the UI thread.
			ProgressListener progressListener = new ProgressListener() {
				@Override
				public void onProgress(final int value) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.setMessage(value + "%");
						}
					});
				}
			};
			// Session.runCommand gets both listeners: the percentage listener and the dialog
			// listener that can be cancelled.
			Session.runCommand(StructureDisplayActivity.this, device, progressListener, dialogListener, new CallAsync.Callback<ProbeData>() {
				@Override
				public void onFailure(Exception error) {
					dialog.dismiss();
					String message = String.format(getString(R.string.error_format), error.getMessage());
					// A cancellation shows its own message as is; any other error is wrapped in
					// error_format.
					if (error instanceof BluetoothCommunicator.CancelledException)
						message = error.getMessage();
					UiUtils.showError(StructureDisplayActivity.this, message);
					Log.d("Eurolink", "contactDevice", error);
				}
				
				@Override
				public void onSuccess(ProbeData result) {
					dialog.dismiss();
					// Data that was only partly recognised still gets appended below; the user is
					// shown an error alongside it.
					if (!result.info.valid) {
						UiUtils.showError(StructureDisplayActivity.this, getString(R.string.parse_didnt_recognize_some_elements));
					}
	                // Elements read from the device are appended to the session's existing items
	                // rather than replacing them. Navigation then restarts at the root with empty
	                // stacks.
	                Session.getItems().addAll(result.elements);
	                levelsStack.clear();
	                scrollPositions.clear();
	                showElementsAt(null, null, ProgressMode.IfAttachments);
				}});
		}
	}
	
	/**
	 * Handles request codes 6 (clearAll false, an update) and 7 (clearAll true, a new structure).
	 * This pass only checks the tree; sendStructureToDevice opens a new connection later if the
	 * user confirms.
	 */
	private void prepareSendToDevice(int resultCode, Intent data, final boolean clearAll) {
		if (resultCode == RESULT_OK) {
			final BluetoothDevice device = (BluetoothDevice)data.getExtras().get("bt_device_extrakey");
			final ProgressDialog dialog = new ProgressDialog(StructureDisplayActivity.this);
			dialog.show();
			
			final BluetoothCommunicator.ProgressListener progressListener = createProgressCallback(dialog);
			
			CallAsync.callAsync(new CallAsync.DataSource<ImportResult>() {
				@Override
				public ImportResult get() throws Exception {
					// CallAsync runs get() away from the UI thread and reports back through the
					// Callback below.
					return execute();
				}
				
				public ImportResult execute() throws Exception {
					return StructureDisplayActivity.this.checkAgainstDevice(device, progressListener);
				}
				
			}, new CallAsync.Callback<ImportResult>() {
				@Override
				public void onFailure(Exception error) {
					dialog.dismiss();
					Log.d("Eurolink", "error", error);
					UiUtils.showError(
							StructureDisplayActivity.this, 
							String.format(getString(R.string.error_format), error.getMessage())
					);
				}

				@Override
				public void onSuccess(ImportResult result) {
					dialog.dismiss();
					// When any path is reported, the list is shown and nothing is sent.
					if (result.messages != null && result.messages.size() > 0) {
						showUnsupportedElements(result.messages);
					} else {
						// The charset and support level read during checking are carried into the
						// transfer.
						confirmSendStructure(device, result.charset, clearAll, result.updateMode);
					}
				}});
		}
	}
	
	/**
	 * Opens its own connection and reuses the charset found during checking. endSession in finally
	 * closes the session whether or not sendStructure throws.
	 */
	private void sendStructureToDevice(final BluetoothDevice device, final Charset charset, final boolean clearAll) {
		final ProgressDialog dialog = new ProgressDialog(StructureDisplayActivity.this);
		dialog.show();
		
		final BluetoothCommunicator.ProgressListener progressListener = 
				createProgressCallback(dialog);
		
		CallAsync.callAsync(new CallAsync.DataSource<Void>() {
			@Override
			public Void get() throws Exception {
				return execute();
			}
			
			public Void execute() throws Exception {
				ConnectedDevice contacted = AbstractDevice.connect(
						StructureDisplayActivity.this, device, progressListener);
				AbstractDevice dev = contacted.device;
				try {
					dev.sendStructure(StructureDisplayActivity.this, device,
							charset, Session.getItems(), clearAll, progressListener);
				} finally {
					dev.endSession(StructureDisplayActivity.this, device);
				}
					
				return null;
			}
		}, new CallAsync.Callback<Void>() {
			@Override
			public void onFailure(Exception error) {
				dialog.dismiss();
				Log.d("Eurolink", error.getMessage(), error);
				UiUtils.showError(StructureDisplayActivity.this, String.format(getString(R.string.error_format), error.getMessage()));
			}

			@Override
			public void onSuccess(Void result) {
				dialog.dismiss();
				// The message depends on the debug flag, and the flag is reset after every
				// successful send.
				if (ApplicationEurolink.getDebugEnabled()) {
					UiUtils.notifyError(StructureDisplayActivity.this, getString(R.string.error));
				} else {
					UiUtils.notifyError(StructureDisplayActivity.this, getString(R.string.structure_was_send_to_device));
				}
			    ApplicationEurolink.setDebugEnabled(false);
			}});
	}
	
	/**
	 * When clearAll is true the transfer is offered whatever the support level. Otherwise
	 * NotSupported is refused with an error, AddOnly gets its own confirmation, and any other
	 * level throws an Error.
	 */
	private void confirmSendStructure(final BluetoothDevice device,
			final Charset charset,
			final boolean clearAll, AbstractDevice.SupportLevel mode) {
		if (!clearAll && mode == AbstractDevice.SupportLevel.NotSupported) {
			UiUtils.showError(this, getString(R.string.notSupportedByDevice));
		} else {
			int messageId;
			if (clearAll) {
				messageId = R.string.confirmUpdateClearAll;
			} else {
				switch (mode) {
				case AddOnly:
					messageId = R.string.confirmUpdateAddOnly;
					break;
				default:
					throw new Error("Unknown update mode: " + mode);
				}
			}
			// Only the proceed button starts sendStructureToDevice; null is passed as the cancel
			// action.
			PopupDialogs.showYesNoDialog(this, getString(messageId), R.string.proceed, R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendStructureToDevice(device, charset, clearAll);
				}
			}, null);
		}
	}
	
	/**
	 * The stripes bitmap is tiled on both axes, so it fills a view of any size.
	 */
	public static void setStripedBackground(Context context, View view) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.background_stripes);
		BitmapDrawable d = new BitmapDrawable(bitmap);
		d.setTileModeX(TileMode.REPEAT);
		d.setTileModeY(TileMode.REPEAT);
		view.setBackgroundDrawable(d);
	}
	
	/**
	 * Set icon for the element depending on its result.
	 */
	public static void setResultIcon(ImageView view, Item measurement)
	{
		// Determine icon to display
		int imageRes;
		// Only Ok and Fail have their own icons; every other result shares testresult_other.
		switch (measurement.getResult()) {
		case Ok:
			imageRes = R.drawable.testresult_success;
			break;
		case Fail:
			imageRes = R.drawable.testresult_failed;
			break;
		default:
			imageRes = R.drawable.testresult_other;
		}
		view.setImageResource(imageRes);
	}

    /**
     * Builds paths joined by " > " and adds each one whose depth is above depthThreshold. Result
     * and ResultGraph items are skipped together with their subtrees. Called from
     * getPathsDeeperThan with depth 2 and threshold 3 on A > B > C > D: B (2) and C (3) are not
     * added, D (4) is added as "A > B > C > D", and so is everything below D.
     */
    private void collectPaths(String parent, int depth, ArrayList<Item> list, int depthThreshold, ArrayList<String> result) {
    	for (int i = 0; i < list.size(); i++) {
    		Item child = list.get(i);
			if (child.type != Item.ElementType.Result 
					&& child.type != Item.ElementType.ResultGraph) {
				String str = parent + " > " + child.label;
				if (depth > depthThreshold) {
					result.add(str);
				}
				if (child.children != null) {
					// The built path is passed down, so a child's path is its parent's path plus
					// its own label.
					collectPaths(str, depth + 1, child.children, depthThreshold, result);
				}
			}
    	}
    }
    
    
	/**
	 * Shows the reported paths in a popup list of a fixed size taken from popup_width and
	 * popup_height; the close button only dismisses it.
	 */
	private void showUnsupportedElements(ArrayList<String> list) {
		final CustomDialog dialog = CustomDialog.create(this, R.drawable.popup_back, R.layout.popup_unsupported_elements);
		
		ListView listView = (ListView) dialog.findView(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(StructureDisplayActivity.this, R.layout.unsupported_elt_listitem, R.id.text, list));
		dialog.findView(R.id.closeBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}});
		
		dialog.show(getResources().getDimensionPixelSize(R.dimen.popup_width),
				getResources().getDimensionPixelSize(R.dimen.popup_height));
	}
    
	/**
	 * Fills in types only for items whose type is Empty, choosing them by depth from 0 at the top
	 * down to 3. With mode Eu the types are Object, Block, Fuse and Connection; with any other
	 * mode they are ObjectUk, DistribBoard, Circuit and Connection. Items already typed keep their
	 * type, but their children are still visited.
	 */
	private void assignTypesByDepth(ArrayList<Item> collection, int level, OperationMode mode) {
		if (level > 3)
			return;
		if (level == 0) {
			for (Item elt : collection) {
				if (elt.type == Item.ElementType.Empty) {
					elt.type = (mode == OperationMode.Eu ? ElementType.Object : ElementType.ObjectUk);
				}
				
				if (elt.children != null) {
					assignTypesByDepth(elt.children, 1, mode);
				}
			}
		} else if (level == 1) {
			for (Item elt : collection) {
				if (elt.type == Item.ElementType.Empty) {
					elt.type = (mode == OperationMode.Eu ? ElementType.Block : ElementType.DistribBoard);
				}
				
				if (elt.children != null) {
					assignTypesByDepth(elt.children, 2, mode);
				}
			}
		} else if (level == 2) {
			for (Item elt : collection) {
				if (elt.type == Item.ElementType.Empty) {
					elt.type = (mode == OperationMode.Eu ? ElementType.Fuse : ElementType.Circuit);
				}
				
				if (elt.children != null) {
					assignTypesByDepth(elt.children, 3, mode);
				}
			}
		} else if (level == 3) {
			// Level 3 does not recurse, so items below it are never changed.
			for (Item elt : collection) {
				if (elt.type == Item.ElementType.Empty) {
					elt.type = (mode == OperationMode.Eu ? ElementType.Connection : ElementType.Connection);
				}
			}
		}
	}
	
	/**
	 * The crumbs are taken from the levelsStack field. Index 0 is skipped because it is the root
	 * entry, whose name comes from setRootDescription. For [null, A, B] the crumbs are A and B.
	 */
	private void updateBreadCrumbs(Stack<Item> stack) {
		BreadCrumbView breadCrumbs = (BreadCrumbView)findViewById(R.id.breadcrumbs);
		Stack<BreadCrumbView.Crumb> crumbs = new Stack<BreadCrumbView.Crumb>();
		for (int i = 1; i < levelsStack.size(); i++) {
			crumbs.add(new BreadCrumbItem(levelsStack.get(i)));
		}
		breadCrumbs.setPath(crumbs);
	}

    /**
     * Tests all the elements recursively, returns a list of unsupported paths.
     * @param dev Device used for testing.
     * @param e The root element
     * @param result The resulting list.
     * @param parent The parent path.
     */
    private void collectUnsupportedPaths(AbstractDevice dev, Item e, ArrayList<String> result, String parent) {
		// Segments are joined by ">" with no spaces, and a top-level item's path is just its
		// label. For example, "Board" with child "Fuse 1" gives "Board>Fuse 1".
		String path = parent.length() > 0 ? (parent + "" + ">" + e.label) : e.label;
		if (!dev.supportsElement(e.type)) {
			// Unsupported element found
			result.add(path);
			// NOTE: don't return if the element has children.
			// Test all the children as well.
		}
		if (e.children != null) {
			for (Item child : e.children) {
				collectUnsupportedPaths(dev, child, result, path);
			}
		}
    }
    
    /**
     * Collects the paths of all the elements whose type belongs to the given market.
     */
    private void collectPathsOfType(Item e, Market market, ArrayList<String> result, String parent) {
		// Uses the same path format as collectUnsupportedPaths, so both lists look alike in the
		// popup.
		String path = parent.length() > 0 ? (parent + "" + ">" + e.label) : e.label;
		if (e.type.getMarket() == market) {
			// Unsupported element found
			result.add(path);
			// NOTE: don't return if the element has children.
			// Test all the children as well.
		}
		if (e.children != null) {
			for (Item child : e.children) {
				collectPathsOfType(child, market, result, path);
			}
		}
    }

    /**
     * Tests the structure recursively and finds paths that are deeper than allowed.
     * @param threshold maximum depth of the tree.
     */
	private ArrayList<String> getPathsDeeperThan(int threshold) {
		ArrayList<String> list = new ArrayList<String>();
		for (Item e : Session.getItems()) {
			if (e.children != null) {
				collectPaths(e.label, 2, e.children, threshold, list);
			}
		}
	    return list;
	}

	/**
	 * Handles request code 9 from BlueprintActivity. It only stores the item; onResume, which runs
	 * after onActivityResult, calls navigateTo and clears it.
	 */
	private void onElementSelected(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// -1 is the default when the extra is missing, and the check below then leaves
			// pendingElement untouched.
			int selectedId = data.getIntExtra("selected_element_id", -1);
			if (selectedId >= 0) {
				pendingElement = Item.find(Session.getItems(), selectedId).item;
			}
		}
	}

	/**
	 * Handles request code 3 from the file picker in save mode. The extension check ignores case:
	 * "report" becomes "report.eul", while "report.EUL" is kept as it is.
	 */
	private void onFilePicked(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
	        try {
	            Bundle extras = data.getExtras();
	            String path = extras.getString("file_picked");
	            if (!path.toLowerCase().endsWith(".eul"))
	            	path += ".eul";
	            final String fPath = path;
	            final ProgressDialog dialog = new ProgressDialog(StructureDisplayActivity.this);
				dialog.show();
				
				CallAsync.callAsync(new CallAsync.DataSource<Void>() {
					@Override
					public Void get() throws Exception {
						return save();
					}
					
					// Writes the new file first. The data directory of the file open until now is
					// copied next to the new file, and the attachments are then pointed at the new
					// folder.
					public Void save() throws Exception {
			            EulFileStore.writeEulFile(StructureDisplayActivity.this, Session.getSession(), fPath);
    					// Also copy the data directory of the current file
    					if (openedFilePath != null) {
    						// The data directory is derived from the file's absolute path, for
    						// both the source and the destination.
    						String currentDataDir = EulFileStore.getDataDirPath(new File(openedFilePath).getAbsolutePath());
    						File src = new File(currentDataDir);
    						if (src.exists()) {
    							File destFile = new File(fPath);
    							File dest = new File(EulFileStore.getDataDirPath(destFile.getAbsolutePath()));
    							FileUtils.copyRecursively(src, dest);
    							EulFileStore.setAttachmentsFolder(fPath, Session.getItems());
    						}
    					}
    					
    					return null;
					}},
				
					new CallAsync.Callback<Void>() {
						@Override
						public void onFailure(Exception error) {
							dialog.dismiss();
							UiUtils.showError(StructureDisplayActivity.this, String.format(getString(R.string.error_format), error.getMessage()));
						}

						@Override
						public void onSuccess(Void result) {
							dialog.dismiss();
							// openedFilePath changes only after success, so later saves and
							// autosaves go to the new file. A failed Save As keeps the old one.
							openedFilePath = fPath;
							BreadCrumbView breadCrumbs = (BreadCrumbView)findViewById(R.id.breadcrumbs);
							// Update title
							File file = new File(fPath);
							breadCrumbs.setRootDescription(file.getName());
						}});
	        } catch (Exception ex) {
	            UiUtils.showError(this, String.format(getString(R.string.error_format), ex.getMessage()));
	            Log.d("Eurolink", "Error saving", ex);
	        }

		}
	}

	/**
	 * Shows one fragment and hides the other in a single committed transaction, chosen by the same
	 * rule as showElements.
	 */
	private void updateFragmentVisibility(Item elt) {
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		switch (getElementKind(elt)) {
		case Element:
			ft.show(elementsFragment);
			ft.hide(measurementsFragment);
			break;
		case Measurement:
			ft.hide(elementsFragment);
			ft.show(measurementsFragment);
			break;
		}
		ft.commit();
	}
	

	/**
	 * Null, meaning the root, is Element. An item with a non-empty measurements list is
	 * Measurement, and every other item is Element.
	 */
	private DisplayMode getElementKind(Item element) {
		if (element == null) {
			return DisplayMode.Element;
		} else {
			if (element.measurements != null && element.measurements.size() > 0) {
				return DisplayMode.Measurement;
			} else {
				if (element.children != null || element.attachments.size() > 0) {
					return DisplayMode.Element;
				} else {
					return DisplayMode.Element;
				}
			}
		}
	}

	/**
	 * Captures the scroll position of whichever list getListView picks for this item.
	 */
	@Override
	public ListScrollPosition getScrollState(Item forElt) {
		return new ListScrollPosition(
				getListView(forElt));
	}

	/**
	 * Zero hides the selection bar; any other count shows it with the count filled into
	 * selected_items_format and switches the bottom bar background.
	 */
	@Override
	public void setSelectedCount(int selectedCount) {
		final View selectorMenu = findViewById(R.id.top_menubar_select);
		View bottomMenubar = findViewById(R.id.bottom_menubar);
		
		// Zero hides the selection bar and restores the normal bottom bar.
		if (selectedCount == 0) {
			selectorMenu.setVisibility(View.GONE);
			bottomMenubar.setBackgroundResource(R.drawable.bottom_menubar);
		} else {
			TextView label = (TextView)findViewById(R.id.selection_info);
			label.setText(String.format(getString(R.string.selected_items_format), selectedCount));
			selectorMenu.setVisibility(View.VISIBLE);
			bottomMenubar.setBackgroundResource(R.drawable.bottom_menubar_selected);
		}
	}

	/**
	 * Only fills the matching fragment for parent; neither stack is changed here.
	 */
	@Override
	public void showElements(Item parent, ListScrollPosition scrollPos, ProgressMode progressMode) {
		switch (getElementKind(parent)) {
		case Element:
			elementsFragment.loadElement(parent, scrollPos, progressMode);
			break;
		case Measurement:
			measurementsFragment.showMeasurementsList(this, parent, scrollPos, progressMode);
			break;
		}
	}

	/**
	 * Returns the list of the fragment that getElementKind picks for elt.
	 */
	@Override
	public ListView getListView(Item elt) {
		ListView view = null;
		switch (getElementKind(elt)) {
		case Element:
			view = (ListView)findViewById(R.id.structureDisplay);
			break;
		case Measurement:
			view = (ListView)findViewById(R.id.measurementsDisplay);
			break;
		}

		return view;
	}

	/* 
	 * Drops the current level from the levels and scroll position stacks.
	 */
	@Override
	public void popLevel() {
		levelsStack.pop();
		scrollPositions.pop();
		updateAddAttachmentVisibility();
	}

	/**
	 * Switches the visible fragment first. For Element items this method leaves both stacks alone
	 * and hands the item to elementsFragment.openElement.
	 */
	@Override
	public void showElementsAt(Item rootElement, ListScrollPosition scrollPos, ProgressMode progressMode) {
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		
		updateFragmentVisibility(rootElement);
		
		switch (getElementKind(rootElement)) {
		case Element:
			elementsFragment.openElement(rootElement, scrollPos, progressMode);
			break;
		case Measurement:
			// For Measurement items the item and the current position of the structure list, which
			// is the list being left, are pushed here. Both selections are then cleared, the
			// crumbs refreshed, and the measurements loaded.
			levelsStack.push(rootElement);
			scrollPositions.push(
					new ListScrollPosition((ListView)findViewById(R.id.structureDisplay)));
			elementsFragment.clearSelection();
			measurementsFragment.clearSelection();
			measurementsFragment.showMeasurementsFromStructure(
					this, rootElement, scrollPos, progressMode);
			updateBreadCrumbs(levelsStack);
			updateAddAttachmentVisibility();
			break;
		}
		
		ft.commit();
	}

	/**
	 * Returns null both when the stack is empty and when the root entry is on top.
	 */
	@Override
	public Item getCurrent() {
		return !levelsStack.isEmpty() ? levelsStack.lastElement() : null;
	}

	/**
	 * The pushed scroll position is the structure list's position at this moment, that is, where
	 * the user was in the parent's list.
	 */
	@Override
	public void setCurrent(Item elt) {
		levelsStack.push(elt);
		scrollPositions.push(
				new ListScrollPosition((ListView)findViewById(R.id.structureDisplay)));
		updateBreadCrumbs(levelsStack);
		updateAddAttachmentVisibility();
	}

	/**
	 * Null when there are fewer than two entries, and also when the entry below the top is the
	 * null root.
	 */
	@Override
	public Item getParentElement() {
		return levelsStack.size() < 2 ? null : levelsStack.get(levelsStack.size() - 2);
	}
	
	public void navigateTo(Item elt) {
		levelsStack.clear();
		scrollPositions.clear();
		// The stack is rebuilt from scratch: the null root, then each parent returned by
		// Item.find, then the target opened by showElementsAt. Every stored scroll position is
		// the structure list's current one.
		ArrayList<Item> collection = Item.find(Session.getItems(), elt.index).path;
		ListView listView = (ListView)findViewById(R.id.structureDisplay);
		// The null root goes in first so that index 0 stays the root, which updateBreadCrumbs
		// skips and getParentElement returns as null.
		levelsStack.push(null);
		scrollPositions.push(new ListScrollPosition(listView));
		if (collection != null) {
			for (Item e : collection) {
				levelsStack.push(e);
				scrollPositions.push(new ListScrollPosition(listView));
			}
		}
        // The target itself is added by showElementsAt: pushed directly for a Measurement item, or
        // handed to openElement for an Element item.
        showElementsAt(elt, null, ProgressMode.IfAttachments);
	}

	/**
	 * Three overflow menus are checked in order. The first visible menu that the touch lands
	 * outside is hidden, and the event is consumed so the touch does not reach the views below.
	 * Touches inside a visible menu, or made when none are visible, go on to super. Only one menu
	 * is closed per touch: with the second menu visible and the touch outside it, the third is not
	 * checked.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		View overflowMenu = findViewById(R.id.overflow_menu);
		if (overflowMenu.getVisibility() != View.VISIBLE ||
				UiUtils.getScreenRect(overflowMenu).contains((int)e.getX(), (int)e.getY())) {
			// Test the second overflow menu
			View bottomOverflowMenu = findViewById(R.id.bottom_overflow_menu);
			if (bottomOverflowMenu.getVisibility() != View.VISIBLE ||
					UiUtils.getScreenRect(bottomOverflowMenu).contains((int)e.getX(), (int)e.getY())) {
				// Test the third, bottom_overflow_menu_selected
				View bottomOverflowMenuSelected = findViewById(R.id.bottom_overflow_menu_selected);
				if (bottomOverflowMenuSelected.getVisibility() != View.VISIBLE ||
						UiUtils.getScreenRect(bottomOverflowMenuSelected).contains((int)e.getX(), (int)e.getY())) {
					return super.dispatchTouchEvent(e);
				} else {
					bottomOverflowMenuSelected.setVisibility(View.GONE);
					return true;
				}
			} else {
				bottomOverflowMenu.setVisibility(View.GONE);
				return true;
			}
		} else {
			overflowMenu.setVisibility(View.GONE);
			return true;
		}
	}
	
	@Override
	public String getOpenedFilePath() {
		return openedFilePath;
	}

	/**
	 * Request codes: 0 picture, 1 read from instrument, 2 comment, 3 file chosen for saving, 4
	 * audio, 5 video, 6 send as update, 7 send as new with clearAll, 8 rename, 9 element chosen in
	 * the blueprint. Attachment results go to the top of levelsStack, and lastElement throws if
	 * the stack is empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
    		AttachmentDialogs.handlePictureResult(resultCode, this, levelsStack.lastElement());
        } else if (requestCode == 1) {
        	onDeviceContacted(resultCode, data);
        } else if (requestCode == 2) {
    		AttachmentDialogs.handleCommentResult(resultCode, data, this, levelsStack.lastElement());
        } else if (requestCode == 3) {
        	onFilePicked(resultCode, data);
        } else if (requestCode == 4) {
        	AttachmentDialogs.handleAudioResult(resultCode, data, this, levelsStack.lastElement());
        } else if (requestCode == 5) {
    		AttachmentDialogs.handleVideoResult(resultCode, data, this, levelsStack.lastElement());
        } else if (requestCode == 6) {
        	prepareSendToDevice(resultCode, data, false);
        } else if (requestCode == 7) {
        	prepareSendToDevice(resultCode, data, true);
        } else if (requestCode == 8) {
        	elementsFragment.handleRenameResult(resultCode, data);
        } else if (requestCode == 9) {
        	onElementSelected(resultCode, data);
        }
	}
	
	/**
	 * The caller gets RESULT_OK before the default back handling finishes the activity. The back
	 * key only falls through to this when onKeyUp passes it to super.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	/**
	 * requestWindowFeature has to come before setContentView, and the fragments can only be found
	 * after the layout is set. The extras must hold "structure_source"; its value may be null for
	 * a new structure.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    setContentView(R.layout.device_structure);
	    
	    elementsFragment = (ElementsDisplayFragment)getSupportFragmentManager().findFragmentById(R.id.elements_display);
	    measurementsFragment = (MeasurementsDisplayFragment)getSupportFragmentManager().findFragmentById(R.id.measurements_display);

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
		// The measurements fragment starts hidden, so the root opens in the elements view.
		ft.hide(measurementsFragment);
		ft.commit();
	    
	    setStripedBackground(this, findViewById(R.id.device_structure_root));
		
	    openedFilePath = getIntent().getExtras().getString("structure_source");
	    BreadCrumbView breadCrumbs = (BreadCrumbView)findViewById(R.id.breadcrumbs);
	    if (openedFilePath != null) {
	    	File f = new File(openedFilePath);
	    	breadCrumbs.setRootDescription(f.getName());
	    } else {
	    	breadCrumbs.setRootDescription(getString(R.string.newStructure));
	    }

	    
	    // Sends BlueprintActivity the indices of every non-null stack entry from the root down, so
	    // the current element is included among the parent ids. For [null, A(5), B(9)] the parent
	    // ids are {5, 9} and cur_element_id is 9. The choice comes back on request code 9.
	    breadCrumbs.setIcon(R.drawable.blueprint_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StructureDisplayActivity.this, BlueprintActivity.class);
				
				intent.putExtra("structure_source", openedFilePath);
				ArrayList<Integer> parents = new ArrayList<Integer>();
				for (int i = 0; i < levelsStack.size(); i++) {
					if (levelsStack.get(i) == null)
						continue;
					parents.add(levelsStack.get(i).index);
				}
				int[] parentArray = new int[parents.size()];
				for (int i = 0; i < parentArray.length; i++) {
					parentArray[i] = parents.get(i);
				}
				intent.putExtra("cur_element_parent_ids", parentArray);
				if (levelsStack.size() > 0 && levelsStack.lastElement() != null) {
					intent.putExtra("cur_element_id", levelsStack.lastElement().index);
				}
				
				startActivityForResult(intent, 9);
			}});
	    breadCrumbs.setListener(new BreadCrumbView.CrumbListener() {
			@Override
			public void onCrumbSelected(BreadCrumbView.Crumb crumb) {
				// A null crumb selects the root.
				Item target = crumb != null ? ((BreadCrumbItem) crumb).getElement() : null;
				
				// Tapping the crumb of the current level also opens the sibling picker, unless the
				// root is the current level.
				if (target == levelsStack.peek() && levelsStack.size() > 1) {
					showSiblingPicker();
				}
				
				boolean changed = false;
				ListScrollPosition scrollPos = null;
				// Pops down to the chosen crumb, with the scroll positions. For the root crumb the
				// target is null, so popping stops at the null root entry.
				while (levelsStack.peek() != target && levelsStack.size() > 0) {
					changed = true;
					levelsStack.pop();
					scrollPos = scrollPositions.pop();
				}
				
				if (changed) {
					elementsFragment.clearSelection();
					measurementsFragment.clearSelection();
				}
				
				// showElements does not push, so the stack stays as trimmed above.
				updateFragmentVisibility(target);
				showElements(target, scrollPos, ProgressMode.IfAttachments);
				updateBreadCrumbs(levelsStack);
				updateAddAttachmentVisibility();
			}});
		
	    // Leaving selection mode clears the selections in both fragments.
	    findViewById(R.id.exit_select_mode).setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				elementsFragment.clearSelection();
				measurementsFragment.clearSelection();
			}});

	    ListView listView = (ListView)findViewById(R.id.structureDisplay);
	    View overflowCutButton = findViewById(R.id.overflowCut);
	    View overflowCopyButton = findViewById(R.id.overflowCopy);
	    View pasteButton = findViewById(R.id.paste_button);
	    View changeTypeButton = findViewById(R.id.overflowChangeElementType);
	    // The elements fragment gets the structure list and the cut, copy, paste and change-type
	    // buttons in one call.
	    elementsFragment.setupListeners(listView, overflowCutButton, overflowCopyButton, pasteButton, changeTypeButton);

		ListView testsListView = (ListView)findViewById(R.id.measurementsDisplay);
		measurementsFragment.setupListView(testsListView);
	    
	    // Giving the bar a click listener makes it consume clicks, so taps on it do not fall
	    // through to the views behind.
	    findViewById(R.id.top_menubar_select).setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				// intercept click.
			}});
	    // With [null, A, B] and positions [s0, sA, sB]: B and sB are popped, sA is popped as
	    // parentPos, and A is popped and reopened with sB. The newest position is then overwritten
	    // with sA, leaving the same layout as when A was first entered. With only the root left,
	    // the activity finishes with RESULT_OK.
	    findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View val) {
                // Pop twice since on top we have the current one.
				if (levelsStack.size() > 1) {
					levelsStack.pop();
					ListScrollPosition scrollPos = scrollPositions.pop();
					// The parent is pushed again; it keeps the position saved for its own parent.
					ListScrollPosition parentPos = scrollPositions.pop();
					showElementsAt(levelsStack.pop(), scrollPos, ProgressMode.IfAttachments);
					scrollPositions.set(scrollPositions.size() - 1, parentPos);
				} else {
					setResult(Activity.RESULT_OK);
                    finish();
				}
			}});

	    // Pastes into the current level, which is null at the root.
	    pasteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View val) {
				ClipboardOperations.pasteInto(StructureDisplayActivity.this, getCurrent());
			}});

	    // Sets saveRequested before anything else, so it is set even in evaluation mode. An opened
	    // file is rewritten in place in the background; a new structure goes to the file picker
	    // instead, whose result arrives in onFilePicked.
	    findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StructureDisplayActivity.saveRequested = true;
				boolean newFile;
				if (EurolinkActivity.isEvaluationMode(StructureDisplayActivity.this)) {
					UiUtils.showError(StructureDisplayActivity.this, getString(R.string.notAvailableEvaluation));
				} else {
					if (openedFilePath == null)
						newFile = true;
					else
						newFile = false;

					if (!newFile) {
						final ProgressDialog progressDialog = new ProgressDialog(StructureDisplayActivity.this);
						progressDialog.show();
						CallAsync.callAsync(new CallAsync.DataSource<Void>() {
							@Override
							public Void get() throws Exception {
								return execute();
							}
							
							public Void execute() throws Exception {
								EulFileStore.writeEulFile(StructureDisplayActivity.this, Session.getSession(), openedFilePath);
								return null;
							}},
						
							new CallAsync.Callback<Void>() {

							@Override
							public void onSuccess(Void result) {
								progressDialog.dismiss();
							}

							@Override
							public void onFailure(Exception error) {
								progressDialog.dismiss();
								Log.d("Eurolink", "error", error);
								UiUtils.showError(StructureDisplayActivity.this, String.format(getString(R.string.error_format), error.getMessage()));
							}});
					} else {
					    if (EurolinkActivity.isEvaluationMode(StructureDisplayActivity.this)) {
							UiUtils.showError(StructureDisplayActivity.this, getString(R.string.notAvailableEvaluation));
						} else {
							Intent intent = new Intent(StructureDisplayActivity.this, FilePickerActivity.class);
					    	intent.putExtra("file_save_mode", true);
			                startActivityForResult(intent, 3);
						}
					}
				}
			}
        });
	    
	    // The bottom overflow menu is hidden first, so only this one can be open while it toggles.
	    findViewById(R.id.overflow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.bottom_overflow_menu).setVisibility(View.GONE);
				View menu = findViewById(R.id.overflow_menu);
				menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}});

	    // The button is hidden when only the root entry is on the stack; see
	    // updateAddAttachmentVisibility.
	    findViewById(R.id.add_attachment).setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		AttachmentDialogs.showAttachTypeDialog(StructureDisplayActivity.this);
	    	}
	    });
	    
	    // The picked device comes back on request code 1 and is read into the session by
	    // onDeviceContacted.
	    findViewById(R.id.overflowUpdateFromInstrument).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				findViewById(R.id.overflow_menu).setVisibility(View.GONE);
				if (EurolinkActivity.isEvaluationMode(StructureDisplayActivity.this)) {
					UiUtils.showError(StructureDisplayActivity.this, getString(R.string.notAvailableEvaluation));
				} else {
					pickDeviceForUpdate();
				}
			}});

	    // Request code 6 leads to prepareSendToDevice with clearAll false.
	    findViewById(R.id.overflowSendToInstrumentUpdate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				findViewById(R.id.overflow_menu).setVisibility(View.GONE);
				if (EurolinkActivity.isEvaluationMode(StructureDisplayActivity.this)) {
					UiUtils.showError(StructureDisplayActivity.this, getString(R.string.notAvailableEvaluation));
				} else {
					pickDeviceForSend();
				}
			}});

	    // Request code 7 leads to prepareSendToDevice with clearAll true, which skips the
	    // support-level refusal.
	    findViewById(R.id.overflowSendToInstrumentNew).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				findViewById(R.id.overflow_menu).setVisibility(View.GONE);
				if (EurolinkActivity.isEvaluationMode(StructureDisplayActivity.this)) {
					UiUtils.showError(StructureDisplayActivity.this, getString(R.string.notAvailableEvaluation));
				} else {
					pickDeviceForNew();
				}
			}});

		    findViewById(R.id.overflowRedefineAll).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close dialog
					findViewById(R.id.overflow_menu).setVisibility(View.GONE);
					redefineAllTypes();
				}});
	    

		// Always opens the file picker, even when a file is already open, which is what makes this
		// Save As.
		findViewById(R.id.overflowSaveAs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EurolinkActivity.isEvaluationMode(StructureDisplayActivity.this)) {
					findViewById(R.id.overflow_menu).setVisibility(View.GONE);
					UiUtils.showError(StructureDisplayActivity.this, getString(R.string.notAvailableEvaluation));
				} else {
					findViewById(R.id.overflow_menu).setVisibility(View.GONE);
					Intent intent = new Intent(StructureDisplayActivity.this, FilePickerActivity.class);
					intent.putExtra("file_save_mode", true);
					startActivityForResult(intent, 3);
				}
			}});

		findViewById(R.id.overflowInstrumentInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				findViewById(R.id.overflow_menu).setVisibility(View.GONE);
				// Shows the names held by the current session.
				InstrumentInfoDialog.showInstrumentInfo(StructureDisplayActivity.this, Session.getSession().names);
			}
		});
	    
	    AttachmentDialogs.bindAllComments(this);
	    
	    // If no structure is loaded yet, nothing is shown here, and onRestoreInstanceState may
	    // reload it and show a level.
	    if (Session.getItems() != null) {
			showElementsAt(null, null, ProgressMode.IfAttachments);
		}
	}

	/**
	 * For the back key, an open overflow menu closes first, checked in the same order as in
	 * dispatchTouchEvent; only then does the key move up one level. With [null] alone, the root is
	 * popped and the key falls through to super, which ends the activity. With [null, A, B] it
	 * follows the same pop and overwrite steps as the up button and returns to A.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View menu = findViewById(R.id.overflow_menu);
			if (menu.getVisibility() == View.VISIBLE) {
				menu.setVisibility(View.GONE);
				handled = true;
			} else {
				View bottomOverflowMenu = findViewById(R.id.bottom_overflow_menu);
				if (bottomOverflowMenu.getVisibility() == View.VISIBLE) {
					bottomOverflowMenu.setVisibility(View.GONE);
					handled = true;
				} else {
					View bottomOverflowMenuSelected = findViewById(R.id.bottom_overflow_menu_selected);
					if (bottomOverflowMenuSelected.getVisibility() == View.VISIBLE) {
						bottomOverflowMenuSelected.setVisibility(View.GONE);
						handled = true;
					} else {
				        if (levelsStack.isEmpty()) {
				            handled = super.onKeyUp(keyCode, event);
				        } else {
				            levelsStack.pop();
				            // When the top entry was the last one, only levelsStack is popped;
				            // scrollPositions keeps its entry.
				            if (levelsStack.isEmpty()) {
				                handled = super.onKeyUp(keyCode, event);
				            } else {
				                // Intercept the back key and go up the stack.
					        	ListScrollPosition scrollPosition = scrollPositions.pop();
					        	ListScrollPosition parentPos = scrollPositions.pop();
				                showElementsAt(levelsStack.pop(), scrollPosition, ProgressMode.IfAttachments);
				                scrollPositions.set(scrollPositions.size() - 1, parentPos);
				                handled = true;
				            }
				        }
					}
				}
			}
		} else {
			handled = super.onKeyUp(keyCode, event);	
		}
		return handled;
	}

	/**
	 * Autosaves to openedFilePath even when it is null. Any failure is only logged, so pausing
	 * goes ahead.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
        // Do only autosave:
        try {
            EulFileStore.writeEulFile(this, Session.getSession(), openedFilePath);
        } catch (Exception e) {
            Log.d("Eurolink", "Error auto-saving", e);
        }
	}
	
	/**
	 * The steps run in order: the path, then the pending image path, then the session reload when
	 * needed, then levelsStack and scrollPositions, and finally the top level is shown.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("Eurolink", "onRestoreInstanceState called");

		openedFilePath = savedInstanceState.getString(STATE_OPENEDFILE_PATH);
		AttachmentDialogs.pendingImagePath = savedInstanceState.getString(STATE_PENDING_IMAGE_PATH);
		// After the process was killed the structure comes back from the autosave, before the
		// levels stack below looks its elements up in it.
		if (Session.getItems() == null) {
			try {
				// Reads the structure back from openedFilePath and puts its items, version, report
				// comments and charset into the session.
				EulFileStore.FileData res = EulFileStore.readEulFile(this, openedFilePath); 
				Session.setSession(res.items, res.version, res.reportComments, res.charset);
			} catch (Exception e) {
				Log.d("Eurolink", "restore from autosave failed", e);
				finish();
			}
		}
		
        // Restore the levels stack from the saved element indices.
		String savedLevels = savedInstanceState.getString(STATE_LEVELS_STACK);
		// The saved form is the element indices joined by colons with a trailing colon, the root
		// entry written as "null". For example "null:12:34:" splits into "null", "12" and "34",
		// because split drops trailing empty strings. Each index is looked up in the current
		// session items.
		String[] levelIndices = savedLevels.split(":");
		// A new stack replaces the one built in onCreate, so entries pushed during onCreate are
		// dropped.
		levelsStack = new Stack<Item>();
		for (int i = 0; i < levelIndices.length; i++) {
			if (levelIndices[i].equals("null")) {
				levelsStack.push(null);
			} else {
				int index = Integer.parseInt(levelIndices[i]);

				// Each index is looked up in the current session items, so the restored entries
				// are objects from the reloaded structure.
				Item curElement = Item.find(Session.getItems(), index).item;
				levelsStack.push(curElement);
			}
		}
        Log.d("Eurolink", "the levels stack has that many elements: " + levelsStack.size());
        Log.d("Eurolink", "the scroll pos stack has that many elements: " + savedInstanceState.getInt(STATE_SCROLLPOS_COUNT));
        
        Object stateScrollPos = savedInstanceState.get(STATE_SCROLLPOS);
        // If the saved scroll positions are not a stack, fill the stack with positions of the structure list.
        if (!(stateScrollPos instanceof Stack<?>)) {
        	Log.d("Eurolink", "using workaround for save scrollpos which is not stack...");
        	ListView listView = (ListView) findViewById(R.id.structureDisplay);
        	scrollPositions = new Stack<ListScrollPosition>();
        	int posCount = savedInstanceState.getInt(STATE_SCROLLPOS_COUNT);
        	for (int i = 0; i < posCount; i++) {
        		scrollPositions.push(new ListScrollPosition(listView));
        	}
        } else {
        	scrollPositions = (Stack<ListScrollPosition>)stateScrollPos;
        }

		if (levelsStack.isEmpty()) {
			showElements(null, null, ProgressMode.IfAttachments);
		} else {
			// showElements only displays the top entry; it pushes nothing onto the restored stack.
			showElements(levelsStack.lastElement(), null, ProgressMode.IfAttachments);
		}
		updateAddAttachmentVisibility();
		updateBreadCrumbs(levelsStack);
	}
	
	/**
	 * The null checks only log. A pending element from the blueprint is navigated to here and then
	 * cleared, so it applies once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (levelsStack == null) {
            Log.d("Eurolink", "mLevelsStack is null!");
        }
        if (Session.getItems() == null) {
            Log.d("Eurolink", "current structure is null!");
        }
        
        if (pendingElement != null) {
        	navigateTo(pendingElement);
        	pendingElement = null;
        }
	}

	/**
	 * The stack is saved as indices, with the root as "null" and every entry followed by a colon:
	 * [null, A(5), B(9)] becomes "null:5:9:". An autosave follows, and super is called last.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("Eurolink", "onSaveInstanceState called");
		
		// Remember all visited elements (their indices) and the scroll positions.
		outState.putString(STATE_OPENEDFILE_PATH, openedFilePath);
		outState.putString(STATE_PENDING_IMAGE_PATH, AttachmentDialogs.pendingImagePath);

		StringBuilder builder = new StringBuilder();
        for (int i = 0; i < levelsStack.size(); i++) {
        	if (levelsStack.get(i) == null) {
        		builder.append("null:");
        	} else {
        		builder.append(levelsStack.get(i).index + ":");
        	}
        }
        outState.putSerializable(STATE_LEVELS_STACK, builder.toString());

        // java.util.Stack is Serializable, so the whole stack is stored under one key alongside
        // its size.
        outState.putSerializable(STATE_SCROLLPOS, scrollPositions);
        outState.putInt(STATE_SCROLLPOS_COUNT, scrollPositions.size());

        // Do only autosave:
        try {
            EulFileStore.writeEulFile(this, Session.getSession(), openedFilePath);
        } catch (Exception e) {
            Log.d("Eurolink", "Error auto-saving", e);
        }
        super.onSaveInstanceState(outState);
	}

	/**
	 * If the operation mode cannot be read, an error is shown and nothing changes. Otherwise every
	 * Empty type in the session is filled by depth and the current level is shown again without
	 * pushing.
	 */
	private void redefineAllTypes() {
		OperationMode oMode;
		try {
			oMode = AppSettings.getOperationMode(this);
		} catch (Exception e) {
			UiUtils.showError(this, String.format(getString(R.string.error_format), e.getMessage()));
			Log.d("Eurolink", "error", e);
			return;
		}
		assignTypesByDepth(Session.getItems(), 0, oMode);
		// Reload the current level.
		Item elt = levelsStack.size() > 0 ? levelsStack.lastElement() : null;
		
		UiUtils.notifyError(this, getString(R.string.operation_completed));
		showElements(elt, null, ProgressMode.IfAttachments);
	}
	
	/**
	 * Each picker uses its own request code so onActivityResult knows which action to continue: 1
	 * reads, 6 updates, 7 sends as new.
	 */
	private void pickDeviceForUpdate() {
		Intent intent = new Intent(this, PickBluetoothDeviceActivity.class);
		startActivityForResult(intent, 1);
	}

	private void pickDeviceForSend() {
		Intent intent = new Intent(this, PickBluetoothDeviceActivity.class);
		startActivityForResult(intent, 6);
	}
	
	private void pickDeviceForNew() {
		Intent intent = new Intent(this, PickBluetoothDeviceActivity.class);
		startActivityForResult(intent, 7);
	}

	/**
	 * Called only when levelsStack has more than one entry, so the entry two from the top exists.
	 * Siblings are the parent's children, or the session items when the parent is the root, and
	 * the current item is preselected.
	 */
	private void showSiblingPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
		builder.setTitle(getString(R.string.pick_sibling));
        
		Item parent = levelsStack.get(levelsStack.size() - 2);
		final ArrayList<Item> siblings = 
				parent == null
				? Session.getItems()
				: parent.children;
		CharSequence[] items = new CharSequence[siblings.size()];
		int selected = -1;
		for (int i = 0; i < siblings.size(); i++) {
			items[i] = siblings.get(i).label;
			
			if (siblings.get(i) == levelsStack.peek())
				selected = i;
		}
		
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // pop current level, display new at parent level
				levelsStack.pop();
				// The current level's position was taken on the parent's list. After
				// showElementsAt adds the sibling, that position overwrites the newest entry. For
				// example, [null, A, B] with [s0, sA, sB] becomes [null, A, C] with [s0, sA, sB].
				ListScrollPosition parentPos = scrollPositions.isEmpty() ? null : scrollPositions.pop();
				// item is an index into the array built from the same list, so it selects the
				// matching sibling.
				Item sibling = levelsStack.peek() == null ? Session.getItems().get(item) : levelsStack.peek().children.get(item);
				showElementsAt(sibling, null, ProgressMode.IfAttachments);
				scrollPositions.set(scrollPositions.size() - 1, parentPos);
		        dialog.dismiss();
		    }
		});
		builder.create().show();
	}
	
	/**
	 * Hidden only when exactly the root entry is present; an empty stack or any deeper level shows
	 * the button.
	 */
	private void updateAddAttachmentVisibility() {
		View addAttachmentBtn = findViewById(R.id.add_attachment);
		if (levelsStack.size() == 1) {
			addAttachmentBtn.setVisibility(View.GONE);
		} else {
			addAttachmentBtn.setVisibility(View.VISIBLE);
		}
	}
}
