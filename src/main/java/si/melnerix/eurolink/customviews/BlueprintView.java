/*
 * Draws the tree of items from Session.getItems() as an indented blueprint that can be scrolled,
 * flung, pinch-zoomed and tapped. Each draw walks the tree depth first. Every item gets one row of
 * twice the square size, and each level is indented by the same amount. Along the way the walk
 * records the content size and one hit rectangle per drawn item. Gesture handlers update scale and
 * the content-space scrollX/scrollY and then invalidate, and onDraw applies them with a canvas
 * scale and translate. setHighlight marks a path of ids and scrolls near one of them, and a tap
 * that hits an item passes it to the ElementListener when one is set.
 */
package si.melnerix.eurolink.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import java.util.Calendar;
import java.util.HashMap;

import com.rendaro.androidutils.UiUtils;
import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.Session;

public class BlueprintView extends View {
    /**
     * Current zoom. A pinch keeps it in 0.3..1.5 and a double tap sets it to 1.3 or 0.6; baseScale
     * holds the zoom at the start of the running pinch.
     */
    private float scale = 1;
    private float baseScale = 1;
    private Item selected;
    /**
     * Scroll offsets in unscaled content pixels. onDraw applies them with canvas.translate after
     * scaling, and hit tests add them back after dividing by scale.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Rebuilt by drawTree on every onDraw from all items, visible or not, and read between frames
     * by the fling, scroll and scrollbar bounds.
     */
    private int contentWidth;
    private int contentHeight;
    private Scroller scroller;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Reset at the start of each onDraw; the first grows by two per drawn element, the second by
     * one per connector bitmap drawn.
     */
    private Position elementCounter = new Position();
    private Position connectorCounter = new Position();
    /**
     * Hit rectangles in content coordinates, keyed by item and refilled each frame for drawn rows
     * only.
     */
    private HashMap<Item, Rect> elementRects = new HashMap<>();
    /**
     * Ellipsized labels keyed by the original text, one cache per text width resource, so each
     * distinct text is measured only once per width.
     */
    private HashMap<String, String> labels = new HashMap<>();
    private HashMap<String, String> attachLabels = new HashMap<>();
    private ElementListener listener;
    /**
     * Decoded lazily by the getters below and then reused; bitmaps needed only for highlighted or
     * selected rows are decoded again on each use.
     */
    private Bitmap umbilicalCordBitmap;
    private Bitmap umbilicalCordProlongBitmap;
    private Bitmap elementBackground;
    private Bitmap elementBackgroundAttach;
    private Bitmap resultIcon;
    private TextPaint textPaint;
    /**
     * Ids drawn with the current-colored cord and connector; highlightedId alone also gets the
     * current background. Both are set by setHighlight.
     */
    private int[] highlightIds;
    private int highlightedId;

    public BlueprintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the start of the pinch, so it multiplies baseScale,
                // which onScaleEnd and a double tap update. The result is clamped to 0.3..1.5.
                scale = baseScale * detector.getScaleFactor();
                if (scale < 0.3f) {
                    scale = 0.3f;
                } else if (scale > 1.5f) {
                    scale = 1.5f;
                }
                invalidate();
                // Returning false leaves the event unhandled, so the detector keeps measuring from
                // the pinch start rather than from the last event, which is what the
                // multiplication with baseScale expects.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Accepts every pinch so that onScale and onScaleEnd are delivered.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Stores the clamped zoom so the next pinch starts from it.
                baseScale = scale;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // toggle between zoomed in and zoomed out
                if (scale < 1.0001f) {
                    // A zoom below 1.0001, which includes exactly 1 despite float rounding, counts
                    // as zoomed out. From the default 1 the first double tap gives 1.3, the next
                    // 0.6, then 1.3 again. baseScale is set too, so a later pinch starts from the
                    // new zoom.
                    scale = baseScale = 1.3f;
                    invalidate();
                } else {
                    scale = baseScale = 0.6f;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so the finger takes hold of the content where it is;
                // returning true lets the detector go on to report scrolls and taps.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Largest scroll offsets are the content extent plus the start offset, minus the
                // viewport size in content pixels. Velocities are negated because dragging right
                // must move the offset left.
                int maxX = (contentWidth + getXstartOffset() - (int) (getWidth() / scale));
                int maxY = (contentHeight + getYstartOffset() - (int) (getHeight() / scale));
                scroller.fling(scrollX, scrollY, -(int) velocityX, -(int) velocityY, 0, maxX, 0, maxY);
                // onDraw polls the scroller with computeScrollOffset, so this redraw starts the
                // fling animation.
                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // An axis scrolls only when the scaled content is larger than the view. Screen
                // distances are divided by scale to get content pixels: at scale 0.5 a 10 px drag
                // moves the offset 20 px. The offset is then clamped to 0..max.
                if ((contentWidth + getXstartOffset()) * scale / getWidth() > 1) {
                    int maxX = (contentWidth + getXstartOffset() - (int) (getWidth() / scale));
                    scrollX += distanceX / scale;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    if (scrollX > maxX) {
                        scrollX = maxX;
                    }
                }

                if ((contentHeight + getYstartOffset()) * scale / getHeight() > 1) {
                    int maxY = (contentHeight + getYstartOffset() - (int) (getHeight() / scale));
                    scrollY += distanceY / scale;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    if (scrollY > maxY) {
                        scrollY = maxY;
                    }
                }
                invalidate();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // Selects on press so the pressed item is drawn before the finger lifts.
                selectElementAt(e);
                invalidate();
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Hit-tests again at release, then reports a hit to the listener.
                selectElementAt(e);

                if (selected != null && listener != null) {
                    listener.onElementClick(selected);
                }
                return true;
            }
        });
    }

    /**
     * Same as getLabel, but fitted to the attachment text width and cached separately.
     */
    private String getAttachLabel(String origLabel) {
        if (!attachLabels.containsKey(origLabel)) {
            int colWidth = getResources().getDimensionPixelSize(R.dimen.blueprint_element_attach_text_width);
            String newLabel = ellipsize(origLabel, colWidth);
            attachLabels.put(origLabel, newLabel);
        }
        return attachLabels.get(origLabel);
    }

    /**
     * Walks every item depth first in drawing order without drawing. curY gains one row (2 *
     * square) per item, so end is the full tree height plus the top offset. curX gains a row only
     * for items before the one whose index is elementId, so start is that item's row offset from
     * the top of the tree, or null if no item matches. Example with square 20 and items A(B, C),
     * D: target C gives start 80 (A and B before it) and end 160 plus the y start.
     */
    private Extent measureToElement(int elementId) {
        Position curX = new Position();
        Position curY = new Position();
        MeasureFlag mf = new MeasureFlag();

        for (Item element : Session.getItems()) {
            if (element.index == elementId) {
                mf.found = true;
            }
            if (!mf.found) {
                curX.value += getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2;
            }
            curY.value += getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2;
            measureChildren(element, elementId, mf, curX, curY);
        }
        Extent result = new Extent();
        result.end = curY.value + getYstartOffset();
        if (mf.found) {
            result.start = curX.value;
        }
        return result;
    }

    private void drawScrollbars(Canvas canvas) {
        int blockThickness = getResources().getDimensionPixelSize(R.dimen.blueprint_scrollbar_height);
        // Ratio of scaled content to view size; above 1 the content overflows and a bar is drawn.
        // The handle length is the view size divided by this ratio, and its offset maps scrollX
        // over 0..maxX onto the free track. Example: extent 2000, scale 1 and width 1000 give
        // ratio 2, handle 500 and maxX 1000, and scrollX 500 places the handle at 250.
        float hSize = (contentWidth + getXstartOffset()) * scale / getWidth();
        int handleThicknessH = (int) (getWidth() / hSize);
        float vSize = (contentHeight + getYstartOffset()) * scale / getHeight();
        int handleThicknessV = (int) (getHeight() / vSize);
        int maxX = (contentWidth + getXstartOffset() - (int) (getWidth() / scale));
        int pixelOrigin;
        // A zero maxX would divide by zero, so the handle then stays at the start.
        if (maxX != 0) {
            pixelOrigin = (getWidth() - handleThicknessH) * scrollX / maxX;
        } else {
            pixelOrigin = 0;
        }
        int maxY = (contentHeight + getYstartOffset() - (int) (getHeight() / scale));
        int pixelOriginY;
        if (maxY != 0) {
            pixelOriginY = (getHeight() - handleThicknessV) * scrollY / maxY;
        } else {
            pixelOriginY = 0;
        }
        // Drawn after onDraw restores the canvas, so these bounds are screen pixels, unaffected by
        // zoom or scroll.
        if (hSize > 1) {
            NinePatchDrawable scrollH = (NinePatchDrawable) getResources().getDrawable(R.drawable.scrollbar_handle_horizontal);
            scrollH.setBounds(pixelOrigin, getHeight() - blockThickness, pixelOrigin + handleThicknessH, getHeight());
            scrollH.draw(canvas);
        }
        if (vSize > 1) {
            NinePatchDrawable scrollV = (NinePatchDrawable) getResources().getDrawable(R.drawable.scrollbar_handle_vertical);
            scrollV.setBounds(getWidth() - blockThickness, pixelOriginY, getWidth(), pixelOriginY + handleThicknessV);
            scrollV.draw(canvas);
        }
    }

    /**
     * Picks the bitmaps for one item row at content position (x, y), records its hit rectangle and
     * draws cord, background, icon and label. Items with attachments use the attach background and
     * the attach label width.
     */
    private void drawElement(Canvas canvas, Item element, int x, int y) {
        Bitmap lineBitmap, elemBitmapBack;
        if (element.attachments.size() > 0) {
            // highlightedId gets the current cord and the current background; other ids in
            // highlightIds get only the current cord.
            if (element.index == highlightedId) {
                lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_current);
                elemBitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_element_back_current_attach);
            } else if (UiUtils.contains(highlightIds, element.index)) {
                lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_current);
                elemBitmapBack = getElementBackgroundBitmapAttach();
            } else {
                lineBitmap = getUmbilicalCordBitmap();
                elemBitmapBack = getElementBackgroundBitmapAttach();
            }
        } else {
            if (element.index == highlightedId) {
                lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_current);
                elemBitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_element_back_current);
            } else if (UiUtils.contains(highlightIds, element.index)) {
                lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_current);
                elemBitmapBack = getElementBackgroundBitmap();
            } else {
                lineBitmap = getUmbilicalCordBitmap();
                elemBitmapBack = getElementBackgroundBitmap();
            }
        }
        // The selected item is drawn with the plain background resource, which replaces the
        // current background when it is also the highlighted one.
        if (selected != null && element.index == selected.index) {
            if (element.attachments.size() > 0) {
                elemBitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_element_back_attach);
            } else {
                elemBitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_element_back);
            }
        }

        Rect rect;
        // One Rect per drawn element; onDraw clears the map each frame, so hit tests see only the
        // latest positions.
        if (elementRects.containsKey(element)) {
            rect = elementRects.get(element);
        } else {
            rect = new Rect();
            elementRects.put(element, rect);
        }
        // The rectangle size follows the background actually chosen, so attach rows hit-test with
        // the attach bitmap's size.
        rect.left = x;
        rect.top = y;
        rect.right = elemBitmapBack.getWidth() + x;
        rect.bottom = elemBitmapBack.getHeight() + y;

        // The cord sits just left of the row and ends at x, with its bottom at the vertical middle
        // of the standard background.
        canvas.drawBitmap(lineBitmap, x - getUmbilicalCordBitmap().getWidth(), y - getUmbilicalCordBitmap().getHeight()
                        + getElementBackgroundBitmap().getHeight() / 2,
                getPaint());
        canvas.drawBitmap(elemBitmapBack, x, y, getPaint());
        // Result and ResultGraph share one cached icon; other icons are decoded on every draw.
        Bitmap elementIcon = element.type == Item.ElementType.Result || element.type == Item.ElementType.ResultGraph ?
                getResultIconBitmap() :
                BitmapFactory.decodeResource(getResources(), element.type.getSmallIconRes());

        canvas.drawBitmap(elementIcon, x, y + getElementBackgroundBitmap().getHeight() / 2 - elementIcon.getHeight() / 2, getPaint());

        String text;
        if (element.attachments.size() > 0) {
            text = getAttachLabel(element.label);
        } else {
            text = getLabel(element.label);
        }
        // The label starts at a fixed offset from x and passes the background's middle y to
        // UiUtils.getCenteredTextY for the baseline.
        canvas.drawText(text,
                x + getResources().getDimensionPixelSize(R.dimen.blueprint_element_text_x),
                UiUtils.getCenteredTextY(getPaint(), text, y + getElementBackgroundBitmap().getHeight() / 2),
                getPaint());
    }

    /**
     * Recursive depth-first layout. Every element advances the shared y by one row (2 * square)
     * and grows contentWidth/contentHeight, but only rows reaching into the visible band
     * [scrollY, scrollY + height / scale) are actually drawn.
     */
    private void drawTree(Canvas canvas, Item element, Position x, Position y, Rect src, Rect dst) {
        // A row is visible when [y, y + background height) overlaps the band in content pixels.
        // Example: scrollY 400, height 800 and scale 2 give the band 400..800.
        if (y.value + getElementBackgroundBitmap().getHeight() > scrollY && y.value < scrollY + getHeight() / scale) {
            drawElement(canvas, element, x.value, y.value);
            elementCounter.value += 2;
            connectorCounter.value++;
        }
        // Content size grows for every item, drawn or not, so scroll bounds cover the whole tree.
        if (x.value + getElementBackgroundBitmap().getWidth() > contentWidth) {
            contentWidth = x.value + getElementBackgroundBitmap().getWidth();
        }
        if (y.value + getElementBackgroundBitmap().getHeight() > contentHeight) {
            contentHeight = y.value + getElementBackgroundBitmap().getHeight();
        }
        // y is shared through the recursion, so after this call it points at the row below this
        // item's last descendant.
        y.value += getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2;

        int screenMinY = scrollY;
        int screenMaxY = scrollY + (int) (getHeight() / scale);

        if (element.children != null && element.children.size() > 0) {
            // lastY ends at the row top of the last child, and highlightY at the row of the last
            // child in highlightIds. nextY stays at the first child's row.
            Position lastY = new Position();
            lastY.value = y.value;
            Position nextX = new Position();
            Position nextY = new Position();
            nextY.value = y.value;
            Position highlightY = null;
            // Children are indented one row width to the right. drawTree never changes x, so all
            // siblings share nextX.
            nextX.value = x.value + getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2;
            for (Item child : element.children) {
                lastY.value = y.value;
                if (UiUtils.contains(highlightIds, child.index)) {
                    highlightY = new Position();
                    highlightY.value = y.value;
                }
                drawTree(canvas, child, nextX, y, src, dst);
            }
            // The vertical connector joins the children at nextX. The source bitmap is stretched
            // from src into dst, clipped to the visible band so it covers only what can be seen.
            // With a highlighted child, the current-colored part runs from one square above the
            // first child's row down to that child's row, and the plain part continues to the end.
            if (highlightY != null) {
                // draw current selected highlight line
                dst.left = nextX.value - getUmbilicalCordBitmap().getWidth();
                dst.right = dst.left + getUmbilicalCordProlongBitmap().getWidth();
                dst.top = Math.max(screenMinY, nextY.value -
                        getResources().getDimensionPixelSize(R.dimen.blueprint_square_size));
                dst.bottom = Math.min(screenMaxY, highlightY.value);
                canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_prolong_current), src, dst, getPaint());
                connectorCounter.value++;

                dst.left = nextX.value - getUmbilicalCordBitmap().getWidth();
                dst.right = dst.left + getUmbilicalCordProlongBitmap().getWidth();
                dst.top = Math.max(screenMinY, highlightY.value);
                dst.bottom = Math.min(screenMaxY, lastY.value - 2 * getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) + getElementBackgroundBitmap().getHeight());
                canvas.drawBitmap(getUmbilicalCordProlongBitmap(), src, dst, getPaint());
                connectorCounter.value++;
            } else {
                // draw ordinary connector line
                dst.left = nextX.value - getUmbilicalCordBitmap().getWidth();
                dst.right = dst.left + getUmbilicalCordProlongBitmap().getWidth();
                dst.top = Math.max(screenMinY, nextY.value);
                dst.bottom = Math.min(screenMaxY, lastY.value - 2 * getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) + getElementBackgroundBitmap().getHeight());
                canvas.drawBitmap(getUmbilicalCordProlongBitmap(), src, dst, getPaint());
                connectorCounter.value++;
            }
        }
    }

    /**
     * Maps the touch into content coordinates by inverting the scale and translate of onDraw: at
     * scale 0.5 with scrollX 100, a touch at x 60 becomes 220. HashMap order is unspecified, so if
     * rectangles overlap, any of the matches may be taken. A miss clears the selection.
     */
    private void selectElementAt(MotionEvent e) {
        // Holds a rect for every element drawn in the last frame. The first rect containing the
        // point wins.
        for (Item element : elementRects.keySet()) {
            if (elementRects.get(element).contains((int) (e.getX() / scale) + scrollX, (int) (e.getY() / scale) + scrollY)) {
                selected = element;
                return;
            }
        }
        selected = null;
    }

    /**
     * Recursive part of measureToElement. It visits children in the same order as drawTree, so the
     * row counts agree, and the shared flag stops curX from growing once the target is found.
     */
    private void measureChildren(Item element, int elementId, MeasureFlag measureFlag, Position curX, Position curY) {
        if (element.children != null) {
            for (Item child : element.children) {
                if (child.index == elementId) {
                    measureFlag.found = true;
                }
                if (!measureFlag.found) {
                    curX.value += getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2;
                }
                curY.value += getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2;
                measureChildren(child, elementId, measureFlag, curX, curY);
            }
        }
    }

    /**
     * Returns the label ellipsized to the standard text width, computed once per distinct text.
     */
    private String getLabel(String origLabel) {
        if (!labels.containsKey(origLabel)) {
            int colWidth = getResources().getDimensionPixelSize(R.dimen.blueprint_element_text_width);
            String newLabel = ellipsize(origLabel, colWidth);
            labels.put(origLabel, newLabel);
        }
        return labels.get(origLabel);
    }

    /**
     * Lazily decoded and reused. This bitmap's size also sets the visible-row test, content size
     * and cord placement for every row.
     */
    private Bitmap getElementBackgroundBitmap() {
        if (elementBackground == null) {
            elementBackground = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_element_back);
        }
        return elementBackground;
    }

    private Bitmap getElementBackgroundBitmapAttach() {
        if (elementBackgroundAttach == null) {
            elementBackgroundAttach = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_element_back_attach);
        }
        return elementBackgroundAttach;
    }

    /**
     * Shared by every drawBitmap and drawText call and by ellipsize, so the text size set here
     * also decides where labels are cut.
     */
    private TextPaint getPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Roboto-Regular.ttf"));
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.blueprint_text_size));
        }
        return textPaint;
    }

    private Bitmap getResultIconBitmap() {
        if (resultIcon == null) {
            resultIcon = BitmapFactory.decodeResource(getResources(), Item.ElementType.Result.getSmallIconRes());
        }
        return resultIcon;
    }

    private Bitmap getUmbilicalCordBitmap() {
        if (umbilicalCordBitmap == null) {
            umbilicalCordBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord);
        }
        return umbilicalCordBitmap;
    }

    private Bitmap getUmbilicalCordProlongBitmap() {
        if (umbilicalCordProlongBitmap == null) {
            umbilicalCordProlongBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_prolong);
        }
        return umbilicalCordProlongBitmap;
    }

    /**
     * Left margin: one row width, less half the line width, plus the cord width. This leaves room
     * for the cord drawn one cord width left of each top-level item.
     */
    private int getXstartOffset() {
        return getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2 - getResources().getDimensionPixelSize(R.dimen.blueprint_umbilical_line_width) / 2 +
                getUmbilicalCordBitmap().getWidth();
    }

    private int getYstartOffset() {
        return getResources().getDimensionPixelSize(R.dimen.blueprint_y_start);
    }

    // shortens the label with "..." until it fits into the given width
    private String ellipsize(String origLabel, int colWidth) {
        // Each pass drops one more trailing character and appends "...", until the measured width
        // fits: a too-wide "Blueprint" becomes "Blueprin...", then "Bluepri...", and so on. A text
        // that fits is returned unchanged.
        String result;
        int trunc = 0;
        while (true) {
            if (trunc == 0) {
                result = origLabel;
            } else {
                result = origLabel.substring(0, origLabel.length() - trunc) + "...";
            }
            if ((int) getPaint().measureText(result) <= colWidth) {
                break;
            }
            trunc++;
        }
        return result;
    }

    /**
     * Puts the target three rows below the top, or at 0 when it is closer than that: start 80 with
     * square 20 gives 80 - 120, clamped to 0. An unmatched id leaves scrollY as it is.
     */
    private void setScrollPositionToElement(int elementId) {
        Extent details = measureToElement(elementId);
        if (details.start != null) {
            scrollY = Math.max(details.start - getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) * 2 * 3, 0);
        }
    }

    /**
     * Does not invalidate. The new highlight and scroll show on the next draw, where onDraw also
     * clamps scrollY.
     */
    public void setHighlight(int elementId, int[] ids) {
        highlightedId = elementId;
        highlightIds = ids;
        setScrollPositionToElement(elementId);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Content size is rebuilt by drawTree during this pass.
        contentWidth = 0;
        contentHeight = 0;
        // Index -1 measures only the total height, used to clamp scrollY so the view never rests
        // below the last row after a zoom change or setHighlight. Example: end 1000, height 800
        // and scale 1 allow at most 200.
        Extent origDetails = measureToElement(-1);
        scrollY = Math.min(scrollY, Math.max(0, origDetails.end - (int) (getHeight() / scale)));
        elementCounter.value = 0;
        connectorCounter.value = 0;
        long start = Calendar.getInstance().getTimeInMillis();
        // A running fling overrides the offsets and keeps requesting frames until it finishes.
        if (scroller.computeScrollOffset()) {
            Log.d("Eurolink", "scroller, curY: " + scroller.getCurrY());
            scrollX = scroller.getCurrX();
            scrollY = scroller.getCurrY();
            invalidate();
        }
        canvas.save();

        // everything is drawn absolute, so we must scroll offsets before drawing
        canvas.scale(scale, scale, 0, 0);
        canvas.translate(-scrollX, -scrollY);

        // The tiled background is decoded every frame. Its bounds start on a tile boundary so the
        // pattern stays fixed to the content: tile width 64 and scrollX 150 give a left edge of
        // 128.
        Bitmap tiledBackground = BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_tiled_background);
        BitmapDrawable background = new BitmapDrawable(tiledBackground);
        background.setTileModeX(Shader.TileMode.REPEAT);
        background.setTileModeY(Shader.TileMode.REPEAT);
        background.setBounds(scrollX - scrollX % tiledBackground.getWidth(),
                scrollY - scrollY % tiledBackground.getHeight(),
                scrollX + (int) (getWidth() / scale),
                scrollY + (int) (getHeight() / scale));
        background.draw(canvas);

        // Top-level items start at the left margin and the top offset; x stays there because
        // drawTree only moves y.
        Position x = new Position();
        x.value = getXstartOffset();
        Position y = new Position();
        y.value = getYstartOffset();
        // src covers the whole prolong bitmap; dst is reused for every connector, and the bitmap
        // is stretched over it.
        Rect src = new Rect(0, 0,
                getUmbilicalCordProlongBitmap().getWidth(), getUmbilicalCordProlongBitmap().getHeight());
        Rect dst = new Rect();

        int screenMinY = scrollY;
        int screenMaxY = scrollY + (int) (getHeight() / scale);

        Position lastY = new Position();
        lastY.value = y.value;
        Position nextY = new Position();
        nextY.value = y.value;
        Position highlightY = null;
        // Cleared before drawing so only rows drawn in this frame can be hit.
        elementRects.clear();
        // Same sibling bookkeeping as in drawTree, applied at the top level.
        for (Item child : Session.getItems()) {
            lastY.value = y.value;
            if (UiUtils.contains(highlightIds, child.index)) {
                highlightY = new Position();
                highlightY.value = y.value;
            }
            drawTree(canvas, child, x, y, src, dst);
        }
        // Top-level vertical connector, built like the child connector in drawTree.
        if (highlightY != null) {
            // draw current selected highlight line
            dst.left = x.value - getUmbilicalCordBitmap().getWidth();
            dst.right = dst.left + getUmbilicalCordProlongBitmap().getWidth();
            dst.top = Math.max(screenMinY, nextY.value -
                    getResources().getDimensionPixelSize(R.dimen.blueprint_square_size));
            dst.bottom = Math.min(screenMaxY, highlightY.value);
            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blueprint_umbilical_cord_prolong_current), src, dst, getPaint());
            connectorCounter.value++;

            dst.left = x.value - getUmbilicalCordBitmap().getWidth();
            dst.right = dst.left + getUmbilicalCordProlongBitmap().getWidth();
            dst.top = Math.max(screenMinY, highlightY.value);
            dst.bottom = Math.min(screenMaxY, lastY.value - 2 * getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) + getElementBackgroundBitmap().getHeight());
            canvas.drawBitmap(getUmbilicalCordProlongBitmap(), src, dst, getPaint());
            connectorCounter.value++;
        } else {
            // draw ordinary connector line
            dst.left = x.value - getUmbilicalCordBitmap().getWidth();
            dst.right = dst.left + getUmbilicalCordProlongBitmap().getWidth();
            dst.top = Math.max(screenMinY, nextY.value);
            dst.bottom = Math.min(screenMaxY, lastY.value - 2 * getResources().getDimensionPixelSize(R.dimen.blueprint_square_size) + getElementBackgroundBitmap().getHeight());
            canvas.drawBitmap(getUmbilicalCordProlongBitmap(), src, dst, getPaint());
            connectorCounter.value++;
        }

        canvas.restore();
        drawScrollbars(canvas);

        long stop = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return true;
    }

    public void setListener(ElementListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the item hit by a single tap.
     */
    public interface ElementListener {
        void onElementClick(Item element);
    }

    /**
     * Mutable int box so recursive calls share one row cursor.
     */
    private static class Position {
        public int value;
    }

    /**
     * Shared between measureToElement and measureChildren across the recursion.
     */
    private static class MeasureFlag {
        public boolean found;
    }

    /**
     * start stays null when no item matched; end is the tree height plus the top offset.
     */
    private static class Extent {
        Integer start;
        int end;
    }
}
