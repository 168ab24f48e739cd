/*
 * Lets the user browse folders on external storage and either open a .eul file or choose a name to
 * save under. The chosen absolute path is returned in the "file_picked" extra with RESULT_OK.
 * Navigation state lives in three stacks: pathStack holds the crumbs down to the folder shown,
 * pathHistory holds copies of pathStack that goUpOneLevel pops to step back, and listStateStack
 * holds scroll positions saved on entering a subfolder. Every folder change ends in loadFolder,
 * which lists directories and then .eul files into a new adapter. Long taps fill selectedFiles;
 * while it is nonempty the bottom bar offers delete, rename and share, and the name dialogs for
 * rename and create folder come back through onActivityResult with request codes 2 and 1.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.FileUtils;
import com.rendaro.androidutils.UiUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

import si.melnerix.eurolink.customviews.BreadCrumbView;

/**
 * Asks the user to pick (or save) a single file.
 * Can get filename to save on create intent and in onActivityResult(Intent) passes the selected file's path
 * in the "file_picked" extra.<br/>
 */
public class FilePickerActivity extends Activity {

	/**
	 * One crumb per folder entered, with the folder shown on top; an empty stack stands for the
	 * external storage root, as in currentDirectory. BreadCrumbView is given this stack to draw.
	 */
	private Stack<PathCrumb> pathStack = new Stack<PathCrumb>();
	/**
	 * After navigateTo, the top copy equals the current pathStack; goUpOneLevel discards it and
	 * restores the copy below, and an empty history ends the activity.
	 */
	private Stack<Stack<PathCrumb>> pathHistory = new Stack<Stack<PathCrumb>>();
	/**
	 * Pushed when a subfolder is entered, and popped when going up or when a crumb tap trims
	 * pathStack.
	 */
	private Stack<ListScrollPosition> listStateStack = new Stack<ListScrollPosition>();
	/**
	 * A nonempty list means selection mode. Rename acts only on the element at index 0.
	 */
	private ArrayList<File> selectedFiles = new ArrayList<File>(); 
	/**
	 * Read from the "file_save_mode" extra; it decides whether tapping a file fills in the name
	 * entry or returns the file at once.
	 */
	private boolean saveMode;
	
	/**
	 * Accepts names ending in ".eul" in any letter case unless they start with a dot; for example
	 * "Route.EUL" passes and ".old.eul" does not.
	 */
	private FilenameFilter eulFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			if( filename.startsWith(".") ) {
								
				return false;
			}
			return filename.toLowerCase().endsWith(".eul");
		}
	};
	
	/**
	 * Keeps directories only; listSortedFiles removes the dot-named ones afterwards.
	 */
	private FileFilter directoryFilter = new FileFilter() {
		
		@Override
		public boolean accept(File pathname) {
			
			return pathname.isDirectory();
		}
	};
	/**
	 * Gets the filesystem path where shared files should be placed.
	 */
	public static String sharedFilesPath() {
		// The leading dot keeps this folder out of listings, since listSortedFiles skips
		// directories whose names start with ".". shareSelected creates the folder with mkdirs
		// when it is missing.
		return Environment.getExternalStorageDirectory() + "/eurolink/.sharedfiles";
	}
	/**
	 * Called when "rename" dialog gets a return.
	 */
	private void handleRenameResult(Intent result) {
		// The new name comes from TextEnterActivity's "comment_text" extra. The file's data folder
		// is renamed first so it follows the file; if that fails an error is shown, but the file
		// rename is still attempted.
		String newName = result.getExtras().getString("comment_text");
		// The renamed file stays in the folder of the selected file, which need not be the one
		// shown.
		String folder = selectedFiles.get(0).getParent();
		
		// rename data folder
		File dataFolderOld = new File(EulFileStore.getDataDirPath(selectedFiles.get(0).getAbsolutePath()));
		if( dataFolderOld.exists() ) {
			if( !dataFolderOld.renameTo(new File(EulFileStore.getDataDirPath(folder + "/" + newName)) ) ) {
				UiUtils.showError(this, getString(R.string.error));
			}
		}
		
		// rename file
		if( !selectedFiles.get(0).renameTo(new File(folder + "/" + newName)) ) {
			UiUtils.showError(this, getString(R.string.error));
		} else {
			
			// Updates the selection to the new path, so later delete or share actions do not use
			// the old name.
			selectedFiles.set(0, new File(folder + "/" + newName));
		}
		
		loadFolder(new File(currentDirectory()));
	}
	/**
	 * Called when user taps a folder or file. Navigates to that path if a folder; for a file, puts its
	 * name into the filename entry in save mode, otherwise returns it as the picked file.
	 */
	private void navigateTo(File file) {
		// For a directory, the scroll position is saved before loadFolder replaces the adapter,
		// then the crumb is pushed and the breadcrumbs are redrawn.
		if( file.isDirectory() ) {
			
			ListView list = (ListView)findViewById(R.id.filesList);
			BreadCrumbView breadcrumbs = (BreadCrumbView)findViewById(R.id.breadcrumbs);
			
			// save ListView position and state
			listStateStack.push(new ListScrollPosition(list));
			
			pathStack.push(new PathCrumb(file));
			breadcrumbs.setPath(pathStack);
			
			// The snapshot is taken after the push, so the top of pathHistory matches the folder
			// now shown.
			pushPathSnapshot();
						
			loadFolder(file);
			
		} else {
			// In save mode a tapped file only prefills the name; the send button is what returns a
			// path.
			if( saveMode ) {
				((EditText)findViewById(R.id.filenameEntry)).setText(file.getName());
			} else {
			
				Intent result = new Intent();
				result.putExtra("file_picked", file.getAbsolutePath());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		}
	}
	/**
	 * Collects all files recursively
	 */
	private void collectFiles(File[] files, ArrayList<File> dest) {
		// Walks depth first and adds only files, never directories, so an empty folder adds
		// nothing.
		for(File f : files) {
			if( f.isDirectory() ) {
				collectFiles(f.listFiles(), dest);
			} else {
				dest.add(f);
			}
		}
	}
	/**
	 * Lists files ready for display in normal state - dirs first, then files
	 */
	private File[] listSortedFiles(File dir, boolean skipFiles) {
		// listFiles gives null when the folder cannot be listed; the empty array keeps the method
		// from throwing and yields an empty list.
		File[] dirs = dir.listFiles(directoryFilter);
		if(dirs == null) dirs = new File[0];
		ArrayList<File> visibleDirs = new ArrayList<File>();
		
		// exclude directories starting with "."
		for(File f : dirs) {
			if(! f.getName().startsWith(".") ) visibleDirs.add(f);
		}
		dirs = new File[visibleDirs.size()];
		visibleDirs.toArray(dirs);
		
		// sort ascending by name
		Arrays.sort(dirs, new Comparator<File>() {

			private int compareNames(File lhs, File rhs) {
				// Compares lowercased names, so "alpha", "Beta", "gamma" sort in that order
				// instead of putting capitals first.
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
			
			@Override
			public int compare(File lhs, File rhs) {
				return compareNames(lhs, rhs);
			}
		});
		
		// append files
		File[] files;
		// The sibling picker passes true to get folders only.
		if(skipFiles) {
			files = new File[0];
		} else {
			files = dir.listFiles(eulFilter);
			if(files == null) files = new File[0];
			
			// sort ascending by name
			Arrays.sort(files, new Comparator<File>() {

				private int compareNames(File lhs, File rhs) {
					return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}
				
				@Override
				public int compare(File lhs, File rhs) {
					return compareNames(lhs, rhs);
				}
			});
		}
		
		// done
		File[] result = new File[dirs.length + files.length];
		System.arraycopy(dirs, 0, result, 0, dirs.length);
		System.arraycopy(files, 0, result, dirs.length, files.length);
		return result;
	}
	
	/**
	 * Handles data from "create folder" dialog (creates and reloads current folder)
	 */
	private void handleCreateFolderResult(Intent result) {
		String newFolderName = result.getExtras().getString("comment_text");
		String currentFolder = currentDirectory();
		// Creates one level in the folder shown; mkdir returns false if the name already exists or
		// cannot be created. The list is reloaded in both cases.
		if(!new File(currentFolder + "/" + newFolderName).mkdir()) {
			UiUtils.showError(this, getString(R.string.error));
		}
		loadFolder(new File(currentFolder));
	}
	
	/**
	 * Selects or deselects a file
	 */
	private void toggleSelection(File file) {
		// File equality compares paths, so tapping the same row a second time removes it.
		// refreshSelectionUi then updates the highlighting and the menu.
		if(selectedFiles.contains(file)) {
			
			selectedFiles.remove(file);
			
		} else {
			
			selectedFiles.add(file);
		}
		
		refreshSelectionUi();
	}

	private boolean isSelectionMode() {
		// The select bar's visibility is set by refreshSelectionUi from whether selectedFiles is
		// nonempty, so this reflects the selection count.
		View sel = findViewById(R.id.top_menubar_select);
		return (sel.getVisibility() == View.VISIBLE );
	}
	
	private void pushPathSnapshot() {
		// Copies the crumbs one by one, so later pushes and pops on pathStack leave the stored
		// snapshot unchanged.
		Stack<PathCrumb> snapshot = new Stack<PathCrumb>();
		for(int i=0; i<pathStack.size(); ++i) {
			snapshot.push(pathStack.get(i));
		}
		pathHistory.push(snapshot);
	}
	
	/**
	 * Lists a folder asynchronously and displays its contents (to the file list)
	 */
	private void loadFolder(final File folder) {
		
		// Shown before the listing starts and dismissed in both onSuccess and onFailure.
		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.show();
		
		// The data source lists the folder and CallAsync hands the array to onSuccess, or any
		// exception to onFailure, which shows it and logs it.
		CallAsync.callAsync(
				new CallAsync.DataSource<File[]>() {

					@Override
					public File[] get() {
						return listFiles();
					}

					public File[] listFiles() {
						return listSortedFiles(folder, false);
					}},
			new CallAsync.Callback<File[]>() {

				@Override
				public void onFailure(Exception e) {
					dlg.dismiss();
					UiUtils.showError(FilePickerActivity.this, 
								String.format(getString(R.string.error_format), e.getMessage()));
					Log.d("Eurolink", "listing files", e);	
				}

				@Override
				public void onSuccess(File[] data) {
					dlg.dismiss();
					ListView elementList = (ListView)findViewById(R.id.filesList);
					
					// ArrayAdapter would show File.toString, which is the full path, so getView
					// replaces the text with the bare name.
					elementList.setAdapter(new ArrayAdapter<File>(FilePickerActivity.this, 
							R.layout.filebrowsing_listitem, R.id.filename, data) {
						@Override
						public View getView(int position, View convertView,
								ViewGroup parent) {
							
							View row = super.getView(position, convertView, parent);
							File file = getItem(position);
							
							// filename
							((TextView)row.findViewById(R.id.filename)).setText(file.getName());
							
							// icon
							ImageView icon = (ImageView)row.findViewById(R.id.itemIcon);
							if( file.isDirectory() ) {
								
								icon.setImageResource(R.drawable.folder_icon);
								
							} else {
								
								icon.setImageResource(R.drawable.eul_fileicon);
							}
							
							// row background
							if( isSelectionMode() ) {
							
								if( selectedFiles.contains(file) ) {
									
									row.setBackgroundResource(R.drawable.structure_element_back_selected);
									
								} else {
									
									row.setBackgroundResource(R.drawable.structure_element_back);
								}
							
							} else {
							
								row.setBackgroundResource(R.drawable.listitem_background);
							}
							
							return row;
						}});
				}});		
	}
	/**
	 * Gets the current directory path.
	 */
	private String currentDirectory() {
		// An empty stack maps to the storage root, the same folder onCrumbSelected loads for a
		// null crumb.
		if( pathStack.size() == 0 ) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			return pathStack.lastElement().getPath();
		}
	}
	/**
	 * Updates UI with selected/unselected files
	 */
	private void refreshSelectionUi() {
		((ListView)findViewById(R.id.filesList)).invalidateViews();
		
		// invalidateViews redraws the rows so their backgrounds follow selectedFiles. The count
		// then picks the select bar, the count text and which bottom menu is shown.
		boolean isSelectMode = (selectedFiles.size() > 0 );
		findViewById(R.id.top_menubar_select).setVisibility(isSelectMode ? View.VISIBLE : View.GONE);

		if( isSelectMode ) {
			((TextView)findViewById(R.id.selection_info)).setText(
					String.format(getString(R.string.selected_items_format), selectedFiles.size()));
			showSelectionMenu();
		} else {
			showNormalMenu();
		}
	}
	/**
	 * Icon 1 becomes add folder and icons 2 to 5 are hidden. Request code 1 routes the entered
	 * name to handleCreateFolderResult.
	 */
	private void showNormalMenu() {
		
		findViewById(R.id.bottom_menubar).setBackgroundResource(R.drawable.bottom_menubar);
		
		ImageView addFolder = (ImageView)findViewById(R.id.bottomIcon1);
		
		addFolder.setImageResource(R.drawable.add_folder);
		addFolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ask for the new folder's name
				Intent getFolderName = new Intent(FilePickerActivity.this, TextEnterActivity.class);
				startActivityForResult(getFolderName, 1);
			}
		});		
		findViewById(R.id.bottomIcon2).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottomIcon3).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottomIcon4).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottomIcon5).setVisibility(View.INVISIBLE);
	}
		
	/**
	 * Icons 1 to 3 become delete, rename and share, and their listeners are replaced on every
	 * call; icons 4 and 5 are hidden.
	 */
	private void showSelectionMenu() {
		
		findViewById(R.id.bottom_menubar).setBackgroundResource(R.drawable.bottom_menubar_selected);
		
		ImageView delete = (ImageView)findViewById(R.id.bottomIcon1);
		
		delete.setImageResource(R.drawable.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
		
		ImageView rename = (ImageView)findViewById(R.id.bottomIcon2);
		rename.setImageResource(R.drawable.rename);
		rename.setVisibility(View.VISIBLE);
		rename.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent enterName = new Intent(FilePickerActivity.this, TextEnterActivity.class);
				// Prefills the dialog with the first selected file's name; request code 2 routes
				// the reply to handleRenameResult.
				enterName.putExtra("existing_text", selectedFiles.get(0).getName());
				startActivityForResult(enterName, 2);
			}
		});
		
		ImageView share = (ImageView)findViewById(R.id.bottomIcon3);
		share.setImageResource(R.drawable.share);
		share.setVisibility(View.VISIBLE);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareSelected();			
			}
		});
		
		findViewById(R.id.bottomIcon4).setVisibility(View.INVISIBLE);
		findViewById(R.id.bottomIcon5).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shares selected files, each in its own zip file
	 */
	private void shareSelected() {
		
		// The zips are built in the data source and the send intent is started in onSuccess.
		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.show();
		CallAsync.callAsync(new CallAsync.DataSource() {
			@Override
			public Object get() throws Exception {
				return listShareItems();
			}

			private ArrayList<String> buildShareList() throws Exception {
				
				ArrayList<String> result = new ArrayList<String>();
				
				for(File f : selectedFiles) {
					
					// Only files ending in .eul are zipped; a selected folder or any other file
					// adds nothing to the result.
					if( !f.isDirectory() ) {
						if( f.getName().toLowerCase().endsWith(".eul") ) {
							
							// get all files that need to go into zip
							ArrayList<File> zipContainThese = new ArrayList<File>();
							zipContainThese.add(f);
							
							File dataDir = new File(EulFileStore.getDataDirPath(f.getAbsolutePath()));
							// The file's data folder is included only if it exists, and
							// collectFiles expands it into its files.
							if( dataDir.exists() ) {
								zipContainThese.add(dataDir);
							}
							
							File[] paths = new File[zipContainThese.size()];
							zipContainThese.toArray(paths);
							
							// get a full list of all the files to be included in zip
							ArrayList<File> shareFiles = new ArrayList<File>();
							collectFiles(paths, shareFiles);
							// get root folder so we get proper relative paths for zipFiles
							String rootFolder = f.getParent();
							// The trailing slash makes the replace below leave "a.eul" rather than
							// "/a.eul".
							if( !rootFolder.endsWith("/") ) {
								rootFolder += "/"; 
							}
							
							String[] relativePaths = new String[shareFiles.size()];
							int n=0;
							for(File t : shareFiles ) { // replace the absolute path part leaving a relative path to zip root
								// Strips the file's folder prefix to get zip-relative entries.
								// For example, with root "/sdcard/eurolink/",
								// "/sdcard/eurolink/a.eul" becomes "a.eul", and files in its data
								// folder get paths relative to the same root.
								relativePaths[n++] = t.getAbsolutePath().replace(rootFolder, "");
							}
							
							// create "shared" folder if missing
							String zipFilename = sharedFilesPath();
							if( !new File(zipFilename).exists() ) {
								if( !new File(zipFilename).mkdirs() ) {
									throw new Exception("Error creating folder " + zipFilename);
								}
							}
							
							// Appends "x" to the lowercased name; for example "Route.eul" becomes
							// "route.eulx" inside the shared folder.
							zipFilename += "/" + f.getName().toLowerCase() + "x";
							
							// zip the files
							FileUtils.zipFiles(rootFolder, relativePaths, zipFilename);
							
							// add zip to list
							result.add(zipFilename);
						}
					}
				}
				
				return result;
			}
			
			public ArrayList<String> listShareItems() throws Exception {
				
				return buildShareList();
			}}, new CallAsync.Callback<ArrayList<String>>() {

				@Override
				public void onFailure(Exception e) {
					dlg.dismiss();
					Log.d("Eurolink", "error", e);
					UiUtils.showError(FilePickerActivity.this, 
							String.format(getString(R.string.error_format), e.getMessage()));
				}

				@Override
				public void onSuccess(ArrayList<String> data) {
					dlg.dismiss();
					// The selection is cleared before the chooser opens, which returns the bar to
					// the normal menu.
					selectedFiles.clear();
					refreshSelectionUi();

					// Each zip path becomes a file Uri in EXTRA_STREAM, and the user picks the
					// receiving app in a chooser.
					Intent send = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					send.setType("text/plain");
					ArrayList<Uri> attachments = new ArrayList<Uri>(); 
					for(String file : data) {
						attachments.add(Uri.fromFile(new File(file)));
					}
					send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

					startActivity(Intent.createChooser(send, getString(R.string.share_title)));
				}
			});
	}
	/**
	 * Asks user to confirm that selected files are deleted permanently
	 */
	private void confirmDelete() {
		
		// On confirmation deleteSelected runs, and any exception it throws is logged and shown.
		// The cancel button gets no listener.
		PopupDialogs.showYesNoDialog(this, getString(R.string.confirmDelete), 
				R.string.proceed, R.string.cancel, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							deleteSelected();
						} catch(Exception e) {
							Log.d("Eurolink", "error", e);
							UiUtils.showError(FilePickerActivity.this, 
									String.format(getString(R.string.error_format), e.getMessage()));
						}
					}},
				null);
	}
	/**
	 * Deletes selected files
	 * @throws FileNotFoundException 
	 */
	private void deleteSelected() throws FileNotFoundException {
		// Iterates backwards so remove(i) never shifts an entry not yet visited. Each file's data
		// folder is deleted before the file itself. If a delete throws, the entries already
		// handled are gone from the selection, and the reload below is skipped.
		for(int i = selectedFiles.size()-1; i>=0; --i) {
			
			File f = selectedFiles.get(i);
			File dataDir = new File(EulFileStore.getDataDirPath(f.getAbsolutePath()));
			if(dataDir.exists()) FileUtils.deleteRecursively(dataDir);

			FileUtils.deleteRecursively(f);
			
			selectedFiles.remove(i);
		}
		
		loadFolder(new File(currentDirectory()));
		refreshSelectionUi();
	}

	/**
	 * Example: opening at /sdcard/eurolink leaves one snapshot, and entering "maps" leaves two.
	 * The first up restores [eurolink]; the second pops the last snapshot and finishes.
	 */
	private void goUpOneLevel() {
		
		if(pathHistory.isEmpty()) {
			
			finish();
			
		} else {
		
			pathHistory.pop();
			if(pathHistory.isEmpty()) {

				finish();		
				
			} else {
			
				Stack<PathCrumb> newTop = pathHistory.lastElement();
				pathStack.clear();
				for(int i = 0; i<newTop.size(); ++i) {
					pathStack.push(newTop.get(i));
				}
				
				loadFolder(new File(pathStack.lastElement().getPath()));
				BreadCrumbView breadcrumbs = (BreadCrumbView)findViewById(R.id.breadcrumbs);
				breadcrumbs.setPath(pathStack);
				
				ListView list = (ListView)findViewById(R.id.filesList);
				if( !listStateStack.isEmpty() ) {
					// Restores the scroll position saved when this level was entered, if one is
					// left.
					listStateStack.pop().restoreScroll(list);
				}
			}
		}
	}
	/**
	 * Asks user to switch to a sibling of the current folder
	 */
	private void showSiblingPicker() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pick_sibling));
		
		String siblingsAt = null;
		// The siblings are the folders in the parent crumb, or in the storage root when only one
		// crumb exists; files are left out.
		if(pathStack.size() > 1) {
			siblingsAt = pathStack.get(pathStack.size()-2).getPath();
		}
		
		final File[] siblings = listSortedFiles(siblingsAt==null ? 
				Environment.getExternalStorageDirectory() : new File(siblingsAt), true);
		
		String[] filenames = new String[siblings.length];
		int selected = -1;
		for(int i=0; i<siblings.length; ++i) {
			
			filenames[i] = siblings[i].getName();
			// Runs only when pathStack is nonempty, so peek has a top. selected stays -1 if the
			// current folder is not found, and then nothing is preselected.
			if( siblings[i].getAbsolutePath().equals(pathStack.peek().getPath()) ) {
				selected = i;
			}
		}
						
		builder.setSingleChoiceItems(filenames, selected, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The snapshot is taken before the switch, so going up pops it and returns to the
				// folder shown before.
				pushPathSnapshot();
				
				// Replacing the top crumb keeps the depth the same: the sibling takes the current
				// folder's place.
				pathStack.pop();
				pathStack.push(new PathCrumb(siblings[which]));
				
				loadFolder(siblings[which]);
				((BreadCrumbView)findViewById(R.id.breadcrumbs)).setPath(pathStack);
				
				dialog.dismiss();
			}
		});
		
		AlertDialog dlg = builder.create();
		dlg.show();				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled dialogs are ignored. Codes 1 and 2 match the startActivityForResult calls in
		// the two menus.
		if( resultCode == Activity.RESULT_OK ) {
			
			if(requestCode == 1) {
				handleCreateFolderResult(data);
			} else if( requestCode == 2 ) {
				handleRenameResult(data);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The no-title request must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filebrowsing);
		StructureDisplayActivity.setStripedBackground(this, findViewById(R.id.device_structure_root));
		
		final BreadCrumbView breadcrumbs = (BreadCrumbView)findViewById(R.id.breadcrumbs);
		breadcrumbs.setRootDescription(getString(R.string.Files));
		
		ListView list = (ListView)findViewById(R.id.filesList);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				File item = (File)adapter.getItemAtPosition(position);
				if(isSelectionMode()) {
					
					toggleSelection(item);
					
				} else {
				
					navigateTo(item);
				}
			}});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				
				File item = (File)adapter.getItemAtPosition(position);
				// A long tap always toggles the item, so the first one starts selection mode.
				// Returning true consumes the event so the normal click does not also fire.
				toggleSelection(item);
				return true;
			}});
		
		breadcrumbs.setListener(new BreadCrumbView.CrumbListener() {
			
			@Override
			public void onCrumbSelected(BreadCrumbView.Crumb crumb) {
				PathCrumb selected = (PathCrumb)crumb;
				
				// Tapping the last crumb opens the sibling picker. Any other crumb trims pathStack
				// down to it, compared by identity. A null crumb empties the stack, and the
				// storage root is loaded.
				if( !pathStack.isEmpty() && selected == pathStack.peek() ) {
					
					showSiblingPicker();
					
				} else {
					
					pushPathSnapshot();
					while( pathStack.size() > 0 && pathStack.peek() != crumb ) {
						
						pathStack.pop();
						// Drops one saved scroll position for each level popped.
						if(listStateStack.size() > 0) listStateStack.pop();
					}
									
					if(selected == null) {
						loadFolder(Environment.getExternalStorageDirectory());
					} else {
						loadFolder(new File(selected.getPath()));
					}
					breadcrumbs.setPath(pathStack);
				}
			}
		});
		
		findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				goUpOneLevel();
			}});
		
		saveMode = getIntent().getBooleanExtra("file_save_mode", false);
		View sendButton = findViewById(R.id.sendButton);
		sendButton.setVisibility(saveMode ? View.VISIBLE : View.GONE);
		 
		final EditText text = (EditText)findViewById(R.id.filenameEntry);
		// The default start folder, replaced by the parent of "file_save_default_file" when that
		// extra is given; that file's name also prefills the entry.
		String startPath = Environment.getExternalStorageDirectory() + "/eurolink/";
		
		if( getIntent().hasExtra("file_save_default_file") ) {
			
			File defaultFile = new File(getIntent().getStringExtra("file_save_default_file"));
			
			text.setText(defaultFile.getName());
			startPath = defaultFile.getParent();
		}
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Rejects blank input, the bare name ".eul", and names that
				// FileUtils.isValidFileName refuses. ".eul" is appended unless already present in
				// any case, so "trip" gives ".../trip.eul" and "Trip.EUL" stays as it is.
				if( text.getText().toString().trim().length() == 0 ) {
					UiUtils.showError(FilePickerActivity.this, getString(R.string.please_enter_filename));
				} else {
					String target = pathStack.size() == 0 ? Environment.getExternalStorageDirectory().getAbsolutePath() : 
															pathStack.lastElement().getPath();
					target += "/" + text.getText().toString();
					
					if( text.getText().toString().toLowerCase().equals(".eul") ) {
						
						UiUtils.showError(FilePickerActivity.this, getString(R.string.invalid_filename));
					
					} else if( !FileUtils.isValidFileName(text.getText().toString()) ) {
						
						UiUtils.showError(FilePickerActivity.this, getString(R.string.invalid_filename));
					
					} else {
						
						if( !target.toLowerCase().endsWith(".eul") ) {
							target += ".eul";
						}
						
						// An existing file needs confirmation. Either way only the path is
						// returned; nothing is written here.
						if( new File(target).exists() ) {
							
							final String existingPath = target;
							PopupDialogs.showYesNoDialog(FilePickerActivity.this, 
									getString(R.string.file_exists_are_you_sure), R.string.proceed, R.string.cancel, 
									new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent result = new Intent();
											result.putExtra("file_picked", existingPath);
											setResult(Activity.RESULT_OK, result);
											finish();
										}
									}, null);
							
						} else {
						
							Intent result = new Intent();
							result.putExtra("file_picked", target);
							setResult(Activity.RESULT_OK, result);
							finish();
						}
					}
				}
			}});
		
		findViewById(R.id.exit_select_mode).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectedFiles.clear();
				refreshSelectionUi();
			}});
		
		// show/hide edit filename block
		findViewById(R.id.filenameBlock).setVisibility(saveMode ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.titleText)).setText(saveMode ? getString(R.string.pick_a_file_save) : 
																	getString(R.string.pick_a_file_open) );
		// The normal menu is set before navigateTo, whose push of startPath gives pathHistory its
		// first snapshot.
		showNormalMenu();
		navigateTo(new File(startPath));
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean result;
		// Back does the same as the up button. Returning true consumes the key, so Android does
		// not close the activity itself; goUpOneLevel decides when to finish.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goUpOneLevel();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
	
	
	/**
	 * Keeps the absolute path and name taken when it was created. onCrumbSelected matches crumbs
	 * by object identity, so each one must be the same instance held in pathStack.
	 */
	private static class PathCrumb implements BreadCrumbView.Crumb {

		private String path, name;
		
		public PathCrumb(File file) {
			
			path = file.getAbsolutePath();
			name = file.getName();
		}
		public String getPath() {
			return path;
		}
		
		@Override
		public String getLabel() {
			return name;
		}
	}
}
