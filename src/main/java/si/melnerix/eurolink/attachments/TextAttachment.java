/*
 * Shows the contents of a text file as an italic TextView on a background drawable. The view is
 * laid out at the available width to find its height and then rendered offscreen into a bitmap.
 * setPath reads the whole file into text and drops stale renders, so it must run before drawing,
 * and copy rereads the file through it. Unselected renders go into the shared LRU cache, while the
 * last measured height and width serve selected draws. Taps in the lower-right area go to an
 * optional TapListener.
 */
package si.melnerix.eurolink.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import si.melnerix.eurolink.R;

public class TextAttachment extends Attachment {
    private String text;
    private transient TapListener tapListener;
    /**
     * Last measured height and the width it was measured at, reused for selected draws at that
     * width so they skip layout.
     */
    private int height;
    private int heightWidth;

    public interface TapListener {
        public void onTap(TextAttachment attach);
    }

    /**
     * Each call builds a new view and loads the font from the assets again.
     */
    private TextView createTextView(Context ctx) {
        TextView tv = new TextView(ctx);
        tv.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "Roboto-Italic.ttf"));
        tv.setText(text);
        tv.setBackgroundResource(R.drawable.attach_text);

        return tv;
    }

    @Override
    public int draw(final Context ctx, Canvas c, int offsetFromTop, int availableWidth, boolean selected) {
        // Selected draws with a height known for this width do no layout or rendering.
        if (selected && height > 0 && heightWidth == availableWidth) {
            return height;
        }

        Bitmap bitmap = AttachmentCache.bitmapCache.get(this);
        // The cached bitmap's own width is checked, because it is always rendered at the full
        // available width.
        if (bitmap != null && bitmap.getWidth() == availableWidth) {
            if (c != null) {
                Paint p = getPaint();
                c.drawBitmap(bitmap, 0, offsetFromTop, p);
            }

            return bitmap.getHeight();
        }

        LinearLayout linearLayout = new LinearLayout(ctx);

        // Lay out the text view at the available width to find its height.
        TextView tv = createTextView(ctx);
        linearLayout.addView(tv, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring at an exact width with an unbounded height lets the text wrap and report its
        // full wrapped height.
        tv.measure(
                View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        linearLayout.measure(
                View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tv.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
        );
        // Layout gives the views real bounds, which drawing needs; measuring alone leaves their
        // size at zero.
        linearLayout.layout(0, 0, availableWidth, tv.getMeasuredHeight());

        if (selected || c != null) {
            bitmap = Bitmap.createBitmap(availableWidth, tv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            linearLayout.draw(bitmapCanvas);
            if (c != null) {
                Paint p = getPaint();
                c.drawBitmap(bitmap, 0, offsetFromTop, p);
            }

            // Selected renders stay out of the shared cache.
            if (!selected) {
                AttachmentCache.bitmapCache.put(this, bitmap);
            }
        }

        // Recorded on every path, including measuring without a canvas.
        height = tv.getMeasuredHeight();
        heightWidth = availableWidth;
        return tv.getMeasuredHeight();
    }

    @Override
    public void onTap(Context ctx, int availableWidth, int availableHeight, int x, int y) {
        if (tapListener != null) {
            // Only the bottom-right region counts: x from two thirds of the width and y from half
            // the height. For example, 600 by 200 needs x of at least 400 and y of at least 100.
            if (x >= availableWidth * 2 / 3 && y >= availableHeight / 2) {
                tapListener.onTap(this);
            }
        }
    }

    @Override
    public void setPath(String path) throws IOException {
        this.path = path;

        StringBuilder text = new StringBuilder();
        String line;
        String lineSeparator = "\n";
        // FileReader uses the platform's default charset. If the file is missing, this throws
        // after path has already changed but before text and the caches are touched.
        BufferedReader br = new BufferedReader(new FileReader(path));

        try {
            while ((line = br.readLine()) != null) {
                // Each line gets a newline appended and the last one is cut off below, so "a\nb\n"
                // and "a\nb" both give "a\nb".
                text.append(line + lineSeparator);
            }
        } finally {
            br.close();
        }
        this.text = text.toString();

        // An empty file leaves text empty, and this check keeps the substring end from going
        // negative.
        if (this.text.length() > 0) {
            this.text = this.text.substring(0, this.text.length() - lineSeparator.length());
        }

        // Old renders and heights belong to the previous text. heightWidth may stay, but a height
        // of 0 blocks the selected-draw shortcut.
        AttachmentCache.bitmapCache.remove(this);
        height = 0;
    }

    public void setTapListener(TapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public String getExtension() {
        return ".txt";
    }

    @Override
    public Attachment copy() {
        TextAttachment newAttachment = new TextAttachment();
        // An IOException from setPath, such as a missing file, is rethrown as an Error.
        try {
            newAttachment.setPath(path);

            return newAttachment;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public String getText() {
        return text;
    }
}
