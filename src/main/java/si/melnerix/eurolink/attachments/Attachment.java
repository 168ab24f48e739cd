/*
 * Defines the common base for the attachment kinds and maps the integer type ids 1 to 4 to the
 * concrete subclasses, so an attachment can be stored as an id, rebuilt with create and identified
 * again with getTypeId. Each subclass draws itself into a canvas below a given offset and returns
 * the height it takes, reacts to taps, and points at a backing file through path, which deleteFile
 * removes. Subclasses get a shared Paint that is made lazily.
 */
package si.melnerix.eurolink.attachments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Attachment {
    /**
     * getTypeId and create both read this map. A subclass without an entry here makes getTypeId
     * throw an Error.
     */
    private static final Map<Integer, Class<?>> typeClasses = Collections.unmodifiableMap(new HashMap<Integer, Class<?>>() {{
        put(1, AudioAttachment.class);
        put(2, TextAttachment.class);
        put(3, ImageAttachment.class);
        put(4, VideoAttachment.class);
    }});

    protected String path;

    public interface CompletionListener {
        public void onComplete();
    }
    protected CompletionListener listener;

    // returns the height
    public abstract int draw(Context ctx, Canvas c, int offsetFromTop, int availableWidth, boolean selected);
    public void onTap(Context ctx, int availableWidth, int availableHeight, int x, int y) {}
    public abstract void setPath(String path) throws IOException;
    public String getPath() {
        return path;
    }
    public void setListener(CompletionListener l) {
        listener = l;
    }
    public abstract String getExtension();

    /**
     * File.delete returns false rather than throwing, for example when the file is missing, so
     * that result is turned into an Exception here.
     */
    public void deleteFile() throws Exception {
        File f = new File(path);
        if (!f.delete()) {
            throw new Exception("File deletion failed");
        }
    }

    public abstract Attachment copy();

    /**
     * Searches the map by value, comparing runtime classes by reference. A subclass of a
     * registered class therefore has no id and reaches the Error.
     */
    public int getTypeId() {
        for (int id : typeClasses.keySet()) {
            if (typeClasses.get(id) == getClass()) {
                return id;
            }
        }
        throw new Error("No type id for me..." + getClass().getName());
    }

    /**
     * For an unknown id, get returns null. That NullPointerException, like a failed no-argument
     * construction, is logged and rethrown as an Error.
     */
    public static Attachment create(int typeId) {
        try {
            return (Attachment) typeClasses.get(typeId).newInstance();
        } catch (Exception e) {
            Log.d("Eurolink", "wth?", e);

            throw new Error(e);
        }
    }

    /**
     * Created on first use and then reused by every draw of this attachment.
     */
    private Paint paint;
    protected Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
        }

        return paint;
    }
}
