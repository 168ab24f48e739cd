/*
 * Sets up the row of five bottom icons on a measurement screen. updateBottomIcons hides them all
 * when the view is not for a single element and the attachment list is empty. Otherwise
 * showBottomIcons picks one of three layouts: all hidden when a single element comes with
 * attachments, copy and share for a single element alone, or the ElementMenus selection actions
 * when there are attachments.
 */
package si.melnerix.eurolink;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import si.melnerix.eurolink.attachments.Attachment;

public class MeasurementBottomIcons {
	
	private static void hideBottomIcons(FragmentActivity activity) {
		((ImageView)activity.findViewById(R.id.mesBottomIcon1)).setVisibility(View.INVISIBLE);
		((ImageView)activity.findViewById(R.id.mesBottomIcon2)).setVisibility(View.INVISIBLE);
		((ImageView)activity.findViewById(R.id.mesBottomIcon3)).setVisibility(View.INVISIBLE);
		((ImageView)activity.findViewById(R.id.mesBottomIcon4)).setVisibility(View.INVISIBLE);
		((ImageView)activity.findViewById(R.id.mesBottomIcon5)).setVisibility(View.INVISIBLE);
	}
	
	public static void updateBottomIcons(FragmentActivity activity, DisplayCallbacks callbacks, Item currentElement, boolean isSingle, List<Attachment> resources) {
		// For example, isSingle false with 2 attachments shows the icons, while isSingle false
		// with none hides them.
		boolean show = isSingle || resources.size() > 0;
		if (show)
			showBottomIcons(activity, callbacks, currentElement, isSingle, resources);
		else
			hideBottomIcons(activity);
	}
	
	private static void showBottomIcons(final FragmentActivity activity, final DisplayCallbacks callbacks, final Item currentElement, boolean isSingleElement, List<Attachment> resources) {
		final Context context = activity.getApplicationContext();
		ImageView icon1 = (ImageView)activity.findViewById(R.id.mesBottomIcon1);
		ImageView icon2 = (ImageView)activity.findViewById(R.id.mesBottomIcon2);
		ImageView icon3 = (ImageView)activity.findViewById(R.id.mesBottomIcon3);
		ImageView icon4 = (ImageView)activity.findViewById(R.id.mesBottomIcon4);
		ImageView icon5 = (ImageView)activity.findViewById(R.id.mesBottomIcon5);

		// A single element with attachments keeps all five icons hidden, and bindSelectionIcons is
		// not called.
		if (isSingleElement && resources.size() > 0) {
			icon1.setVisibility(View.INVISIBLE);
			icon2.setVisibility(View.INVISIBLE);
			icon3.setVisibility(View.INVISIBLE);
			icon4.setVisibility(View.INVISIBLE);
			icon5.setVisibility(View.INVISIBLE);
		} else {
			if (isSingleElement) {
				icon1.setVisibility(View.VISIBLE);
				icon1.setImageResource(R.drawable.copy);
				icon1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copy and share act only on the current element, wrapped in a one-item
						// array.
						MeasurementsDisplayFragment.copyToClipboard(context, new Item[] { currentElement });
					}
				});
				
				icon2.setVisibility(View.VISIBLE);
				icon2.setImageResource(R.drawable.share);
				icon2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MeasurementsDisplayFragment.shareMeasurements(activity, new Item[] { currentElement });
					}
				});
				
				icon3.setVisibility(View.INVISIBLE);
				icon4.setVisibility(View.INVISIBLE);
				icon5.setVisibility(View.INVISIBLE);
			}
			// This is reached only when the view is not for a single element, since the
			// single-with-attachments case is handled above. The icons are bound with an empty
			// item list plus the attachments, using the fragment in R.id.elements_display.
			if (resources.size() > 0) {
				ElementMenus.bindSelectionIcons(activity, callbacks, 
					(ElementsDisplayFragment)activity.getSupportFragmentManager().findFragmentById(R.id.elements_display),
					currentElement, 
					new ArrayList<Item>(), 
					resources, 
					icon1, icon2, icon3, icon4, icon5);
			}
		}
	}
	
}
