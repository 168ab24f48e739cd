/*
 * Stacks a bound item's attachments vertically in one view, measuring each by calling its draw
 * method with a null canvas and the measure flag, then painting them and routing touches to them.
 * A GestureDetector turns touches into actions. A long press (only when a selection listener is
 * set), or a tap in selection mode, toggles the touched attachment in the selected list and
 * notifies the listener. Any other tap is forwarded to the attachment with coordinates local to
 * it. bind must come first, because measuring and drawing read the list view's width; attachments
 * report back through onComplete, which triggers a redraw.
 */
package si.melnerix.eurolink.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.attachments.Attachment;

public class AttachmentsView extends View implements Attachment.CompletionListener {
	/**
	 * Bound item whose attachments list is walked everywhere; while null, the view measures to
	 * height 0 and draws nothing.
	 */
	private Item attachments;
	private boolean selectionMode;
	private GestureDetector gestureDetector;
	private SelectionListener listener;
	/**
	 * Membership uses contains/remove, so equality of Attachment decides duplicates;
	 * setSelectedAttachments swaps in another list and getSelectedAttachments hands out this same
	 * instance.
	 */
	private List<Attachment> selectedAttachments = new ArrayList<Attachment>();
	private ListView listView;
	
	/**
	 * The width field actually holds the hit item's measured height, and offset is the touch y
	 * measured from that item's top.
	 */
	private static class AttachmentHit {
		Attachment attachment;
		int width;
		float offset;
		public AttachmentHit(Attachment attachment, int width, float offset) {
			this.attachment = attachment;
			this.width = width;
			this.offset = offset;
		}
	}
	
	/**
	 * Builds a new Paint on every call; ValuesMeasurementsView reuses it for its own selection
	 * overlay.
	 */
	public static Paint createSelectionPaint(Context context) {
    	Paint selectionPaint = new Paint();
    	selectionPaint.setColor(context.getResources().getColor(R.color.holo_button_pressed_back_alpha));
    	return selectionPaint;
    }
	
	/**
	 * Items are stacked vertically, each as tall as its draw(..., null, ..., true) returns. The
	 * offset is the position within the hit item.
	 */
	private AttachmentHit getItemAt(float y) {
		if (attachments != null) {
			// Example: heights 100 and 80, y=130 misses [0,100), then ylevel becomes 100 and
			// [100,180) matches, giving the second item with offset 30; y at or past 180 returns
			// null.
			int ylevel = 0;
			for (Attachment at : attachments.attachments) {
				int h = at.draw(getContext(), null, 0, getWidth(), true);
				if (y >= ylevel && y < ylevel + h) {
					return new AttachmentHit(at, h, y - ylevel);
				} 
				ylevel += h;
			}
		}
		return null;
	}
	
	/**
	 * A second toggle of the same attachment removes it again.
	 */
	private void toggleSelection(Attachment at) {
		if (selectedAttachments.contains(at)) {
			selectedAttachments.remove(at);
		} else {
			selectedAttachments.add(at);
		}
	}
	
	public AttachmentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public void onLongPress(MotionEvent e) {
				// Without a listener a long press does nothing, not even a selection change.
				if (listener != null) {
					AttachmentHit hit = getItemAt(e.getY());
					if (hit != null) {
						toggleSelection(hit.attachment);
						listener.onAttachmentSelected(hit.attachment);
					}
				}
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				AttachmentHit hit = getItemAt(e.getY());
				if (hit != null) {
					if (selectionMode) {
						toggleSelection(hit.attachment);
						listener.onAttachmentSelected(hit.attachment);
					} else {
						// Outside selection mode the attachment handles the tap itself, given view
						// width, its own height, x and y within it.
						hit.attachment.onTap(getContext(), getWidth(), hit.width, (int)e.getX(), (int)hit.offset);
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public void onComplete() {
		invalidate();
	}
	
	/**
	 * Measures attachments ahead of layout, using the list view's width while this view still has
	 * width 0; it only works once an item is bound, and it then measures the item passed in.
	 */
	public void precalculate(Item attachments) {
		Log.d("Eurolink", "AttachmentsView, precalculate() " + getWidth() + " - " + listView.getWidth());
		int width = getWidth();
		
		// A zero width would measure every attachment wrongly, so with no usable width it returns
		// without work.
		if (width == 0) {
			 width = listView.getWidth();
			if (width == 0) {
				Log.d("Eurolink", "precalculate(): width=0, giving up.");
				return; // safety check
			}
		}
		if (this.attachments != null) {
			for (Attachment at : attachments.attachments) {
				at.draw(getContext(), null, 0, width, true);
			}
		}
	}
	
	/**
	 * Must be called before measuring or drawing, since both read listView. Each attachment
	 * reports completion back through onComplete().
	 */
	public void bind(Item attachments, ListView listView) {
		this.attachments = attachments;
		this.listView = listView;
		// A null item is allowed; no listeners are attached then.
		if (this.attachments != null) {
			for (Attachment at : attachments.attachments) {
				at.setListener(this);
			}
		}
	}
	
	public List<Attachment> getSelectedAttachments() {
		return selectedAttachments;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.attachments != null) {
			
			// calc sizes
			int[] sizes = new int[attachments.attachments.size()];
			int idx = 0, allHeight = 0;
			for (Attachment at : attachments.attachments) {
				sizes[idx] = at.draw(getContext(), null, 0, listView.getWidth(), true);
				allHeight += sizes[idx];
				idx++;
			}

			int ylevel = 0;
			// When the view is scrolled partly above its parent, getTop is negative; e.g. top -250
			// gives startLevel 250, so items ending above y=250 are skipped.
			int startLevel = getTop() >= 0 ? 0 : -getTop();
			// Visible bottom plus 500 px of slack, capped at total height; e.g. list height 800
			// and top -250 gives min(allHeight, 1550).
			int clipBottom = Math.min(allHeight, listView.getHeight() - getTop() + 500); 

			idx = 0;
			for (Attachment at : attachments.attachments) {
				if (ylevel > clipBottom) {
					break;
				}
				// Skipped items still advance ylevel and idx so the following items land at their
				// real positions.
				if (ylevel + sizes[idx] < startLevel) {
					ylevel += sizes[idx];
					idx++;
					continue;
				}
				Log.d("Eurolink", "drawing attachment " + idx);
				
				// The real draw's return value, not the precomputed size, advances ylevel.
				int drawReturn = at.draw(getContext(), canvas, ylevel, getWidth(), false);
				
				if (this.selectedAttachments.contains(at)) {
					canvas.drawRect(0, ylevel, getWidth(), ylevel + drawReturn, createSelectionPaint(getContext()));
				}
				ylevel += drawReturn;
				idx++;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the sum of all measured attachment heights at the list view's width; width
		// comes straight from the spec size.
		int measuredHeight = 0;
		if (this.attachments != null) {
			int ylevel = 0;
			for (Attachment at : attachments.attachments) {
				ylevel += at.draw(getContext(), null, 0, listView.getWidth(), true);
			}
			measuredHeight = ylevel;
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps the gesture stream coming, so the detector sees the
		// up and long-press timing after a down.
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	

	public interface SelectionListener {
		void onAttachmentSelected(Attachment att);
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Stores the given list by reference, so later toggles change the caller's list too.
	 */
	public void setSelectedAttachments(List<Attachment> selectedAttachments) {
		this.selectedAttachments = selectedAttachments;
		invalidate();
	}
	
	/**
	 * Changes only how later taps behave; nothing is redrawn.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}
}
