/*
 * Keeps up to six rendered attachment bitmaps, keyed by the attachment object, and drops the least
 * recently used first.
 */
package si.melnerix.eurolink.attachments;

import android.graphics.Bitmap;

public class AttachmentCache {
    public final static android.support.v4.util.LruCache<Attachment, Bitmap> bitmapCache = new android.support.v4.util.LruCache<>(6);
}
