/*
 * Shows the blueprint structure with the current element and its parents highlighted, as passed in
 * the starting intent. Tapping an element returns its index as selected_element_id with RESULT_OK
 * and closes the activity. The file path and highlight survive recreation through the saved state.
 * When the shared Session holds no items after a restore, it is reread from that file.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import si.melnerix.eurolink.customviews.BlueprintView;

/**
 * Activity for browsing through blueprint (basic) structure elements
 *
 */
public class BlueprintActivity extends Activity {

	/**
	 * Path of the structure file; it is used only to rebuild Session after the activity is
	 * recreated.
	 */
	private String structureSource;

	// currently highlighted element and its parents
	private int curElementId;
	private int[] curElementParentIds;

	/**
	 * Activity created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blueprint);
		
		Intent intent = getIntent();
		
		structureSource = intent.getStringExtra("structure_source");
		// -1 stands for no current element; the restore path reapplies the highlight only when the
		// id is 0 or more.
		curElementId = intent.getIntExtra("cur_element_id", -1);
		curElementParentIds = intent.getIntArrayExtra("cur_element_parent_ids");
		
		BlueprintView v = (BlueprintView)findViewById(R.id.blueprint);
		v.setHighlight(curElementId, curElementParentIds);
		v.setListener(new BlueprintView.ElementListener() {			
			@Override
			public void onElementClick(Item selected) {
				Intent intent = new Intent();
				intent.putExtra("selected_element_id", selected.index);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}	
	
	/**
	 * Restore previous state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);		
		
		structureSource = savedInstanceState.getString("state_openedfile_path");
		curElementId = savedInstanceState.getInt("state_cur_elt_id");
		curElementParentIds = savedInstanceState.getIntArray("state_cur_elt_parents_ids");
		
		// Session data is reread from the file only when the session holds no items. If the read
		// fails, the activity closes.
		if (Session.getItems() == null) {
			
            try {
            	EulFileStore.FileData res = EulFileStore.readEulFile(this, structureSource);
            	Session.setSession(res.items, res.version, res.reportComments, res.charset);

				// The highlight is reapplied only after Session has been reloaded successfully.
				if (curElementId >= 0) {
					BlueprintView v = (BlueprintView)findViewById(R.id.blueprint);
					v.setHighlight(curElementId, curElementParentIds);
				}
			}
			catch (Exception e) {
				Log.d("Eurolink", "restore from autosave failed", e);
				finish();
			}
		}
	}

	/**
	 * Activity saving state - no need for DB handling here
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);		
		
		// These keys must match the ones read back in onRestoreInstanceState.
		savedInstanceState.putString("state_openedfile_path", structureSource);
		savedInstanceState.putInt("state_cur_elt_id", curElementId);
		savedInstanceState.putIntArray("state_cur_elt_parents_ids", curElementParentIds);
	}

}
