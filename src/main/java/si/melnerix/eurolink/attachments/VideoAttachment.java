/*
 * Shows a video attachment as the same fixed-height box that AudioAttachment draws, always with
 * the play button and a video logo, and hands the file to an external player when tapped. No
 * playback state is kept, only the path.
 */
package si.melnerix.eurolink.attachments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import si.melnerix.eurolink.R;

public class VideoAttachment extends Attachment {
    @Override
    public int draw(Context ctx, Canvas c, int offsetFromTop, int availableWidth, boolean selected) {
        if (c == null) {
            // Measuring without a canvas returns the shared box height, so audio and video
            // attachments take the same height.
            return AudioAttachment.getDisplayHeight(ctx);
        } else {
            int boxSize = AudioAttachment.drawBox(ctx, c, availableWidth, offsetFromTop, false);

            // draw logo in the middle
            Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.video_record_logo);
            if (c != null) {
                // Placed like the audio logo: centred in a square of box size at the left edge of
                // the box.
                c.drawBitmap(logo, (boxSize - logo.getHeight()) / 2, (boxSize - logo.getHeight()) / 2 + offsetFromTop, new Paint());
            }

            return boxSize;
        }
    }

    @Override
    public void onTap(Context ctx, int availableWidth, int availableHeight, int x, int y) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + path), "video/*");
        ctx.startActivity(intent);
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getExtension() {
        return ".3gp";
    }

    @Override
    public Attachment copy() {
        // The copy shares only the path.
        VideoAttachment newAttachment = new VideoAttachment();
        newAttachment.setPath(path);

        return newAttachment;
    }
}
