/*
 * Draws a one-line breadcrumb bar: a background bitmap scaled to the view, an optional icon at the
 * left, then either the root description alone or "root > crumb > ... > last" followed by a
 * dropdown arrow. When the text is too wide, leading crumbs are dropped first and the remaining
 * labels are shortened last. Every draw rebuilds clickRegions, horizontal ranges that onTouchEvent
 * checks on finger-up to report a crumb to the listener. A touch over the icon goes to the icon
 * click listener instead, and crumb touches only resolve after at least one draw.
 */
package si.melnerix.eurolink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.rendaro.androidutils.UiUtils;

import java.util.ArrayList;
import java.util.Stack;

import si.melnerix.eurolink.R;

public class BreadCrumbView extends View {
	
	public interface Crumb {
		String getLabel();
	}
	
	public interface CrumbListener {
		void onCrumbSelected(Crumb crumb);
	}
	
	private String rootDescription;
	private CrumbListener listener;
	/**
	 * The last element is the current location, drawn bold; all earlier ones form the clickable
	 * prefix.
	 */
	private Stack<? extends Crumb> path = new Stack<Crumb>();
	private int iconResId = R.drawable.padding_hack;
	private Bitmap iconBitmap;
	private OnClickListener clickListener;
	
	private ArrayList<ClickRegion> clickRegions = new ArrayList<ClickRegion>();

	/**
	 * Width of the whole line as drawn: e.g. labels ["Root","A"] and last "B" measure "Root > A
	 * >x" in the regular face plus "B" in bold.
	 */
	private int measureCrumbs(TextPaint regularPaint, TextPaint boldPaint, ArrayList<Pair<String, Crumb>> crumbs, String lastCrumbName) {
		String[] labels = new String[crumbs.size()];
		int i = 0;
		for (Pair<String, Crumb> crumb : crumbs) {
			labels[i] = crumb.first;
			i++;
		}
		String joined = UiUtils.join(labels, " > ") + " >x";
		return (int)regularPaint.measureText(joined) + (int)boldPaint.measureText(lastCrumbName);
	}

	public BreadCrumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The icon is decoded once on first use and cached, so iconResId is read only at that moment.
	 */
	private Bitmap getIconBitmap(Context context) {
		if (iconBitmap == null) {
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
		}
		return iconBitmap;
	}
	
	/**
	 * Each pass cuts two characters and appends '.', a net loss of one: "Measurements" becomes
	 * "Measuremen.", then "Measureme.", until it fits or is two characters long.
	 */
	private static String ellipsize(TextPaint paint, String text, int targetWidth) {
		while (paint.measureText(text) > targetWidth && text.length() > 2) {
			text = text.substring(0, text.length() - 2) + ".";
		}
		return text;
	}
	
	private void drawCrumbs(Canvas canvas, TextPaint regularPaint, TextPaint boldPaint, int w, Bitmap dropdownButton, ArrayList<Pair<String, Crumb>> crumbs, String lastCrumb, Crumb lastCrumbItem) {
		// Each prefix crumb gets a region from its own start to the start of the next, shifted by
		// w to clear the icon; the root pair carries a null crumb, so tapping it reports null to
		// the listener.
		int xpos = 0;
		Rect r = new Rect();
		for (Pair<String, Crumb> stringCrumbPair: crumbs) {
			String p = stringCrumbPair.first + " >";
			regularPaint.getTextBounds(p, 0, p.length(), r);
			canvas.drawText(p, w + xpos, UiUtils.getCenteredTextY(regularPaint, p, getHeight()/2), regularPaint);
			// Advance is the text bounds width plus a fixed dimension offset, so the regions touch
			// with no gap.
			int newXpos = xpos + r.width() + getResources().getDimensionPixelSize(R.dimen.breadcrumb_workaround_offset);
			clickRegions.add(new ClickRegion(w + xpos, w + newXpos, stringCrumbPair.second));
			xpos = newXpos;
		}
		
		Rect bounds = new Rect();
		boldPaint.getTextBounds(lastCrumb, 0, lastCrumb.length(), bounds);
		canvas.drawText(lastCrumb, w + xpos, UiUtils.getCenteredTextY(boldPaint, lastCrumb, getHeight()/2), boldPaint);
		int btnPos = xpos + bounds.width() + getResources().getDimensionPixelSize(R.dimen.breadcrumb_before_arrow_offset);
		canvas.drawBitmap(dropdownButton, w + btnPos, (getHeight() - dropdownButton.getHeight())/2, regularPaint);
		// The last region spans both the bold label and the arrow, so either one reports the
		// current crumb.
		clickRegions.add(new ClickRegion(w + xpos, w + btnPos + dropdownButton.getWidth(), lastCrumbItem));
		
	}
	
	public void setIcon(int resId, OnClickListener iconListener) {
		iconResId = resId;
		clickListener = iconListener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Cleared first so the regions always match what this pass draws.
		clickRegions.clear();
		TextPaint regularPaint = new TextPaint();
		regularPaint.setAntiAlias(true);
		regularPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),  "Roboto-Regular.ttf"));
		regularPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_breadcrumbs));
		
		TextPaint boldPaint = new TextPaint();
		boldPaint.setAntiAlias(true);
		boldPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),  "Roboto-Bold.ttf"));
		boldPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize_breadcrumbs));
		
        Bitmap bImage = BitmapFactory.decodeResource(getResources(),  R.drawable.breadcrumbs_back);
		
		canvas.drawBitmap(Bitmap.createScaledBitmap(bImage, getWidth(), getHeight(), true), 0, 0, regularPaint);
		
		int w = 0;
		Bitmap icon = getIconBitmap(getContext());
		// A failed decode yields null; w stays 0 and the text starts at the left edge.
		if (icon != null) {
            w = icon.getWidth();
			canvas.drawBitmap(icon, 0, (getHeight() - icon.getHeight())/2, regularPaint);
		}
		
		// noLabels stays true only when path is empty or every label is null; in that case only
		// rootDescription is drawn.
		boolean noLabels = true;
		for (Crumb c: path) {
			if (c.getLabel() != null) {
				noLabels = false;
				break;
			}
		}
		
		if (path != null && !noLabels) {
			// draw crumb path
			Bitmap dropdownButton = BitmapFactory.decodeResource(getResources(),  R.drawable.dropdown_icon);
			// Room left for text once the icon and dropdown arrow are taken away.
			int width = getWidth() - w - dropdownButton.getWidth();
			
			ArrayList<Pair<String, Crumb>> crumbs = new ArrayList<Pair<String,Crumb>>();
			// The root description always heads the prefix, with no Crumb behind it.
			crumbs.add(new Pair<String,Crumb>(rootDescription, null));
			for (int i = 0; i < path.size() - 1; i++) {
				crumbs.add(new Pair<String,Crumb>(path.get(i).getLabel(), path.get(i)));
			}
			Crumb lastCrumbItem = path.lastElement();
			String lastCrumb = lastCrumbItem.getLabel();
			// too much for one line - ellipsize
			while (measureCrumbs(regularPaint, boldPaint, crumbs, lastCrumb) > width) {				
				if (crumbs.size() > 1) {
					// remove first
					crumbs.remove(0);
				} else {
					width -= (int)regularPaint.measureText(" >x");
					Pair<String, Crumb> last = crumbs.get(0);
					crumbs.clear();
					crumbs.add(new Pair<String, Crumb>(ellipsize(regularPaint, last.first, width/2), last.second));
					lastCrumb = ellipsize(boldPaint, lastCrumb, width/2);
					break;
				}
			}
			
			drawCrumbs(canvas, regularPaint, boldPaint, w, dropdownButton, crumbs, lastCrumb, lastCrumbItem);
		} else {
			// Shown when there is nothing to list, in the bold face.
			canvas.drawText(rootDescription, w, UiUtils.getCenteredTextY(boldPaint, rootDescription, getHeight()/2), boldPaint);
		}
	}
	
	/**
	 * Both ends are inclusive; where neighbours share a boundary pixel, the earlier region wins.
	 */
	private static class ClickRegion {
		
		public int left;
		public int right;
		public Crumb crumb;
		
		public ClickRegion(int left, int right, Crumb crumb) {
			this.left = left;
			this.right = right;
			this.crumb = crumb;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// icon click?
			int iconWidth = getIconBitmap(getContext()) != null ? getIconBitmap(getContext()).getWidth() : 0;
			// Any x left of the icon's width goes to the icon listener, even when none is set, and
			// crumbs are not checked.
			if (event.getX() < iconWidth) {
				if (clickListener != null) {
					clickListener.onClick(BreadCrumbView.this);
				}
			} else if (listener != null) {
				// check for crumb clicks
				for (ClickRegion region : clickRegions) {
					if (region.left <= event.getX() && region.right >= event.getX()) {
						listener.onCrumbSelected(region.crumb);
						break;
					}
				}
			}
		}
		
		return true;
	}

	public void setListener(CrumbListener listener) {
		this.listener = listener;
	}
	
	public void setPath(Stack<? extends Crumb> path) {
		// Stored by reference and redrawn at once; setRootDescription, by contrast, waits for the
		// next redraw.
		this.path = path;
		invalidate();
	}

	public void setRootDescription(String rootDescription) {
		this.rootDescription = rootDescription;
	}
	
}
