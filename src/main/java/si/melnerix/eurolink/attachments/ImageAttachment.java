/*
 * Renders an image attachment. It decodes the file at reduced size, turns it to match its EXIF
 * orientation, scales it to the width left inside a nine-patch picture frame, and draws image and
 * frame into an offscreen bitmap that is then copied onto the target canvas. Two caches avoid
 * repeated work: the shared LRU bitmap cache for unselected draws, and the last height with its
 * width for selected draws. A tap opens the file in an external viewer.
 */
package si.melnerix.eurolink.attachments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import si.melnerix.eurolink.R;

public class ImageAttachment extends Attachment {
    /**
     * Width of the last offscreen render. Together with cacheHeight it lets a selected draw at the
     * same width return the height at once.
     */
    private int cacheWidth;
    private int cacheHeight;
    /**
     * Width at which the bitmap in AttachmentCache was rendered. A cached bitmap from another
     * width is rendered again.
     */
    private int bitmapCacheWidth;

    @Override
    public int draw(Context ctx, Canvas c, int offsetFromTop, int availableWidth, boolean selected) {
        // A selected draw at the width of the last render returns the height without drawing, even
        // when a canvas is given.
        if (selected && cacheWidth == availableWidth && cacheHeight != 0) {
            return cacheHeight;
        }

        // The LRU cache may have dropped this entry, in which case the full render below runs
        // again.
        Bitmap bitmap = AttachmentCache.bitmapCache.get(this);
        if (bitmap != null && bitmapCacheWidth == availableWidth) {
            if (c != null) {
                Log.d("Eurolink", "AttachmentsView - ImageAttachment.drawAttachment(): reusing cache, mBitmapCacheWidthInput=" + bitmapCacheWidth + " width=" + availableWidth);
                Paint p = getPaint();
                c.drawBitmap(bitmap, 0, offsetFromTop, p);
            }

            return bitmap.getHeight();
        }

        NinePatchDrawable topBg = (NinePatchDrawable) ctx.getResources().getDrawable(R.drawable.picture_frame_top);
        NinePatchDrawable leftBg = (NinePatchDrawable) ctx.getResources().getDrawable(R.drawable.picture_frame_left);
        NinePatchDrawable rightBg = (NinePatchDrawable) ctx.getResources().getDrawable(R.drawable.picture_frame_right);
        NinePatchDrawable bottomBg = (NinePatchDrawable) ctx.getResources().getDrawable(R.drawable.picture_frame_bottom);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decodes every fourth pixel in each direction, so a 4000x3000 photo becomes 1000x750 in
        // memory.
        opt.inSampleSize = 4;
        Bitmap original = BitmapFactory.decodeFile(path, opt);
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = 0;
            // Any other orientation, including the default ORIENTATION_NORMAL, leaves the image
            // unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
            Log.d("Eurolink", "exif orientation is " + orientation + " - angle: " + rotation);
            // rotate bitmap
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // A rotation of 90 or 270 swaps width and height, so the ratio below is taken
                // after this step.
                original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            Log.d("Eurolink", "error getting exif orientation", e);
        }
        // For example, a 1000x750 image gives a ratio of about 1.33.
        float ratio = (float) original.getWidth() / (float) original.getHeight();
        Log.d("Eurolink", "width to consider: " + availableWidth);
        // The image gets the width left between the frame's side pieces. For example, 600
        // available with 20-pixel sides leaves 560, and a ratio of 1.33 gives a height of 420.
        int actualWidth = availableWidth - leftBg.getMinimumWidth() - rightBg.getMinimumWidth();
        int actualHeight = (int) ((float) actualWidth / ratio);
        // With 20-pixel top and bottom pieces, the example gives a total height of 460.
        int totalHeight = topBg.getMinimumHeight() + actualHeight + bottomBg.getMinimumHeight();

        // With no canvas and no selection, only the height is computed; nothing is rendered or
        // cached.
        if (selected || c != null) {
            bitmap = Bitmap.createBitmap(availableWidth, totalHeight, Bitmap.Config.ARGB_8888);
            cacheWidth = availableWidth;
            Canvas bitmapCanvas = new Canvas(bitmap);

            // Only unselected renders enter the shared cache. A selected render is kept only
            // through cacheWidth and cacheHeight.
            if (!selected) {
                Log.d("Eurolink", "AttachmentsView - ImageAttachment.drawAttachment(): storing render in cache. Width=" + availableWidth);
                bitmapCacheWidth = availableWidth;
                // The bitmap is cached before it is drawn into, but since the cache holds this
                // same object, the entry ends up with the finished frame and image.
                AttachmentCache.bitmapCache.put(this, bitmap);
            }

            // Scale imageview to actual width
            Log.d("Eurolink", "creating a scaled bitmap, " + actualWidth + "x" + actualHeight);
            Bitmap imageScaled = Bitmap.createScaledBitmap(original, actualWidth, actualHeight, true);

            // draw the frame around the image
            leftBg.setBounds(0, 0, leftBg.getMinimumWidth(), topBg.getMinimumHeight() + actualHeight + bottomBg.getMinimumHeight());
            leftBg.draw(bitmapCanvas);

            // top
            topBg.setBounds(0, 0, actualWidth, topBg.getMinimumHeight());
            bitmapCanvas.save();
            bitmapCanvas.translate(leftBg.getMinimumWidth(), 0);
            topBg.draw(bitmapCanvas);
            bitmapCanvas.restore();

            // right
            rightBg.setBounds(0, 0, rightBg.getMinimumWidth(), topBg.getMinimumHeight() + actualHeight + bottomBg.getMinimumHeight());
            bitmapCanvas.save();
            bitmapCanvas.translate(leftBg.getMinimumWidth() + actualWidth, 0);
            rightBg.draw(bitmapCanvas);
            bitmapCanvas.restore();

            // bottom
            bottomBg.setBounds(0, 0, actualWidth, bottomBg.getMinimumHeight());
            bitmapCanvas.save();
            bitmapCanvas.translate(leftBg.getMinimumWidth(), actualHeight + topBg.getMinimumHeight());
            bottomBg.draw(bitmapCanvas);
            bitmapCanvas.restore();

            // The image sits at the inner corner of the frame, just inside the left and top
            // pieces.
            bitmapCanvas.drawBitmap(imageScaled, leftBg.getMinimumWidth(), topBg.getMinimumHeight(), new Paint());
            if (c != null) {
                Paint p = getPaint();
                c.drawBitmap(bitmap, 0, offsetFromTop, p);
            }
        }

        // Set on every path, including measuring without a canvas, whereas cacheWidth changes only
        // when a bitmap was rendered above.
        cacheHeight = totalHeight;

        return totalHeight;
    }

    @Override
    public void onTap(Context ctx, int availableWidth, int availableHeight, int x, int y) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type is fixed to JPEG, matching getExtension, and the URI is built by prefixing the
        // raw path.
        intent.setDataAndType(Uri.parse("file://" + path), "image/jpeg");
        ctx.startActivity(intent);
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getExtension() {
        return ".jpg";
    }

    @Override
    public Attachment copy() {
        ImageAttachment newAttachment = new ImageAttachment();
        // The copy is a separate cache key with empty size fields, so it renders again on its
        // first draw.
        newAttachment.setPath(path);

        return newAttachment;
    }
}
