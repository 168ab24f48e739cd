/*
 * Renders one test result as a table: a header row with a title and result icon, then one row per
 * value key kept by filterValidKeys. Rows use alternating background bitmaps, with the key label
 * on the left and the value, symbol codes replaced, in a second column. Row height is the even
 * background bitmap's height, and onMeasure sizes the view to that height times the row count plus
 * one. The background bitmaps are static, so all instances share them; they are scaled to the
 * first width seen and dropped on any size change. setData must be called before measuring or
 * drawing.
 */
package si.melnerix.eurolink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.rendaro.androidutils.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class ValuesMeasurementsView extends View {
	
	/**
	 * Static, so a size change in any instance clears them for every instance.
	 */
	private static Bitmap evenBitmap;
	private static Bitmap oddBitmap;
	/**
	 * One paint reused by every drawing step; drawRows switches its typeface between light and
	 * regular.
	 */
	TextPaint textPaint = new TextPaint();
	private boolean selected = false;
	private MapTestItem data;
	
	public ValuesMeasurementsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Scaled to the view width with its height kept; while the width is still 0 the unscaled
	 * bitmap is cached until onSizeChanged clears it.
	 */
	private Bitmap getEvenBitmap(Context context) {
		if (evenBitmap == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),  R.drawable.measurement_back_even);
			
			if (getWidth() > 0) {
				evenBitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), bitmap.getHeight(), true);
			} else {
				evenBitmap = bitmap;
			}
		}
		return evenBitmap;
	}
	
	/**
	 * Replaces the #S272 and #S258 symbol codes in a result value with their display text (#S258 becomes Omega)
	 */
	public static String replaceSymbols(String resultValue) {
		return resultValue.replace("#S272", "_ ").replace("#S258", "\u03A9");
	}
	

	/**
	 * Keeps the map's insertion order and drops keys whose value is null or exactly one of the
	 * listed placeholders; e.g. {"U":"230V","I":"-A"} gives ["U"].
	 */
	public static ArrayList<String> filterValidKeys(LinkedHashMap<String, String> values) {
		ArrayList<String> validKeys = new ArrayList<String>();	
		for (String key : values.keySet()) {
			if (values.get(key) == null) {
				continue;
			} else {
				// skip keys whose value is an empty placeholder
				final String value = values.get(key);
				if (value.equals("-A") || value.equals("-V") || value.equals("-mm2") || value.equals("-\u03A9") || value.equals("-") || value.equals("-lux") || value.equals("nullV") || value.equals("nullA")
					  || value.equals("nullmm2") || value.equals("null\u03A9")  || value.equals("nulllux") || value.equals("#S272#S272#S272") || value.equals("#S272#S272#S272A") || value.equals("#S272#S272#S272\u03A9")
					  || value.equals("#S272#S272#S272ms") || value.equals("#S272#S272#S272#S272ms")  || value.equals("---\u03A9")) {
					continue;
				} 
			}
			validKeys.add(key);	
		}
		return validKeys;
	}
	
	/**
	 * index points into the filtered key list, top is the row's y, and span is how many rows the
	 * vertical rule covers.
	 */
	private class RowLine {
		
		Integer top;
		Integer span;
		Integer index;
		public RowLine(Integer index, Integer top, Integer span) {
			this.index = index;
			this.top = top;
			this.span = span;
		}
	}
	
	private void drawRows(Canvas canvas, Context context, TextPaint textPaint, int rowHeight) {
		ArrayList<String> values = filterValidKeys(data.values);

		textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf" ));
		int maxWidth = 0;
		
		List<RowLine> lines = new ArrayList<RowLine>();
		for (int i = 0; i < values.size(); i++) {
			// Rows start at 1 because the header fills row 0; the first value row therefore gets
			// the odd background.
			int top = (i + 1) * rowHeight;
			Bitmap bitmap = ((i + 1) % 2 == 0) ? getEvenBitmap(context) : getOddBitmap(context);
			String symbol = values.get(i) + ":";
			canvas.drawBitmap(bitmap, 0, top, textPaint);
			
			// Example: key "R$line$3" becomes "R$line$3:", then "R$line$3" splits into
			// ["R","line","3"], so span is 3 and the label is drawn as "R" without the colon; a
			// non-numeric tail makes parseInt throw.
			if (symbol.contains("$line$")) {
				String[] parts = symbol.replace(":", "").split("\\$");
				int span = Integer.parseInt(parts[parts.length - 1]);
				lines.add(new RowLine(i, top, span));
				symbol = symbol.split("\\$")[0];
			}

			int symbolWidth = (int) Math.ceil(textPaint.measureText(symbol.replace("$line$", "")));
			
			// save max symbol width
			maxWidth = symbolWidth > maxWidth ? symbolWidth : maxWidth;
			canvas.drawText(symbol, context.getResources().getDimensionPixelOffset(R.dimen.result_display_margin_left), UiUtils.getCenteredTextY(textPaint, symbol, top + rowHeight/2), textPaint);
		}
		
		for (RowLine lineData : lines) {
			
			// The value is looked up with the original key, $line$ suffix included.
			final String inStr = data.values.get(values.get(lineData.index));
			
			final int measuredStringWidth = (int)Math.ceil(textPaint.measureText(replaceSymbols(inStr))); 
			final float nameColumnSpacing = context.getResources().getDimension(R.dimen.measurements_col_spacing);
			final int spaceVal = (int)(measuredStringWidth + nameColumnSpacing);
			final int dispMargin = context.getResources().getDimensionPixelOffset(R.dimen.result_display_margin_left);
			// The underline runs from the margin to the value width plus spacing plus margin plus
			// 1.25 times maxWidth; e.g. margin 10, maxWidth 80, value 60 and spacing 20 end it at
			// x=190.
			final int colWidth = dispMargin + maxWidth + maxWidth / 4;
			
			canvas.drawLine(dispMargin, lineData.top + rowHeight, spaceVal + colWidth, lineData.top + rowHeight, textPaint);
			
			int lineX = context.getResources().getDimensionPixelOffset(R.dimen.result_display_table_line_margin_left);
			// A vertical rule at the label column's edge runs from the row's top down span rows.
			canvas.drawLine(lineX + maxWidth, lineData.top, lineX + maxWidth, lineData.top + lineData.span * rowHeight, textPaint);
			
		}
		
		textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf" ));
		
		for (int i = 0; i < values.size(); i++) {
		
			final String inStr = data.values.get(values.get(i));
			String finalStr = replaceSymbols(inStr);
			
			final float spaceVal = context.getResources().getDimension(R.dimen.measurements_col_spacing);
			final int valMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.result_display_margin_left);
			// Every value starts at the same x, just past the widest label plus the column
			// spacing.
			final float left = (valMarginLeft + maxWidth + spaceVal);
			
			canvas.drawText(finalStr, left, UiUtils.getCenteredTextY(textPaint, finalStr, rowHeight * (i + 1) + rowHeight/2), textPaint);

		}
		
		// Drawn last so the tint covers the whole view, header included.
		if (selected) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), AttachmentsView.createSelectionPaint(getContext()));
		}
	}
	
	private void drawHeader(Canvas canvas, Context context, TextPaint textPaint, int rowHeight, int width) {
		canvas.drawBitmap(getEvenBitmap(context), 0, 0, textPaint);
		// draw title
		String title = context.getString(data.getTitleRes());
		canvas.drawText(title, context.getResources().getDimensionPixelOffset(R.dimen.result_display_margin_left), UiUtils.getCenteredTextY(textPaint, title, rowHeight/2), textPaint);
		
		Bitmap bitmap;
		// Ok and Fail get their own icons, and every other result shares one; the icon is
		// right-aligned and centred in the header row.
		switch (data.result) {
		
		case Ok:
			bitmap = BitmapFactory.decodeResource(context.getResources(),  R.drawable.testresult_success);
			break;
		case Fail:
			bitmap = BitmapFactory.decodeResource(context.getResources(),  R.drawable.testresult_failed);
			break;
		default:
			bitmap = BitmapFactory.decodeResource(context.getResources(),  R.drawable.testresult_other);
			break;
		}
		canvas.drawBitmap(bitmap, width - bitmap.getWidth(), (rowHeight - bitmap.getHeight())/2, textPaint);
	}
	
	private Bitmap getOddBitmap(Context context) {
		if (oddBitmap == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),  R.drawable.measurement_back_odd);
			if (getWidth() > 0) {
				oddBitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), bitmap.getHeight(), true);
			} else {
				oddBitmap = bitmap;
			}
		}
		return oddBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf" ));
		textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.measurement_textsize));
		
		// Every row, the header included, takes the even bitmap's height.
		int rowHeight = getEvenBitmap(getContext()).getHeight();
		drawHeader(canvas, getContext(), textPaint, rowHeight, getWidth());	
		drawRows(canvas, getContext(), textPaint, rowHeight);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ArrayList<String> values = filterValidKeys(data.values);
		
		// Example: 4 valid keys and a 40 px bitmap give 40 + 4*40 = 200 px.
		int height = getEvenBitmap(getContext()).getHeight() + values.size() * getEvenBitmap(getContext()).getHeight();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Dropping both forces the next draw to rescale them to the new width.
		oddBitmap = null;
		evenBitmap = null;
	}
	
	public void setData(MapTestItem data) {
		this.data = data;
	}
	
	public void setIsSelected(boolean selected) {
		this.selected = selected;
	}
}
