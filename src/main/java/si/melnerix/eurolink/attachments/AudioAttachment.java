/*
 * Draws an audio attachment as a fixed-height box with a play or stop button and a logo, and plays
 * the file with a MediaPlayer when tapped. The player field is both the playback handle and the
 * state the box shows: non-null means playing, so draw shows the stop button. drawBox and
 * getDisplayHeight are static so that VideoAttachment can draw the same box. The listener is told
 * after a tap and when playback ends, so its owner can redraw.
 */
package si.melnerix.eurolink.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import si.melnerix.eurolink.R;

public class AudioAttachment extends Attachment {
    private MediaPlayer player;

    @Override
    public int draw(final Context context, Canvas c, int offsetFromTop, int availableWidth, boolean selected) {
        // A null canvas means only measuring, so the height comes from the dimension resource
        // without decoding any bitmaps.
        if (c == null) {
            return getDisplayHeight(context);
        } else {
            int boxSize = drawBox(context, c, availableWidth, offsetFromTop, player != null);

            // draw logo in the middle
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_record_logo);
            // Both coordinates use the logo's height, which centres it in a square of box size at
            // the left edge. For example, a box of 120 and a logo of 80 put it at x 20 and 20
            // below the offset.
            c.drawBitmap(logo, (boxSize - logo.getHeight()) / 2, (boxSize - logo.getHeight()) / 2 + offsetFromTop, new Paint());

            return boxSize;
        }
    }

    /**
     * Stretches the nine-patch background to the full width and the box height, then draws the
     * button over it. Returns the box height, which is always getDisplayHeight.
     */
    public static int drawBox(Context context, Canvas c, int availableWidth, int offsetFromTop, boolean showStop) {
        int boxSize = getDisplayHeight(context);
        Paint p = new Paint();
        // draw background to finish this flat thing
        NinePatchDrawable boxBg = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.attachment_box);
        boxBg.setBounds(0, 0, availableWidth, boxSize);
        // The drawable's bounds start at zero, so the canvas is shifted down by the offset and
        // then restored, keeping the shift from moving the button drawn afterwards.
        c.save();
        c.translate(0, offsetFromTop);
        boxBg.draw(c);
        c.restore();

        // draw the button
        Bitmap button;
        if (showStop) {
            button = BitmapFactory.decodeResource(context.getResources(), R.drawable.stop);
        } else {
            button = BitmapFactory.decodeResource(context.getResources(), R.drawable.play);
        }
        // The button's gap from the right edge equals its vertical gap. For example, width 600,
        // box 120 and button 80 give x = 600 - 80 - 20 = 500 and y = 20 plus the offset.
        c.drawBitmap(button, availableWidth - button.getWidth() - (boxSize - button.getHeight()) / 2, (boxSize - button.getHeight()) / 2 + offsetFromTop, p);
        return boxSize;
    }

    public static int getDisplayHeight(Context context) {
        // The dimension converted to whole pixels for this device's display.
        return context.getResources().getDimensionPixelSize(R.dimen.attachment_display_height);
    }

    @Override
    public void onTap(Context ctx, int availableWidth, int availableHeight, int x, int y) {
        // A tap toggles between play and stop. The completion callback releases and clears player,
        // so the next tap starts playback again.
        if (player != null) {
            player.stop();
            player.release();
            // Clearing player makes the next draw show the play button and makes the next tap
            // start playback again.
            player = null;
        } else {
            player = MediaPlayer.create(ctx, Uri.fromFile(new File(path)));
            // create gives null for a file it cannot play: nothing starts.
            if (player == null) {
                return;
            }
            player.start();
            // The callback runs only when playback reaches the end, not after a stop by tap, which
            // already released the player itself.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    player = null;
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
        // Reached on both the start and the stop path so the box can redraw with the new button. A
        // file that could not be opened returns earlier, without telling the listener.
        if (listener != null) {
            listener.onComplete();
        }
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
        // The copy shares only the path. Its player starts null, so it shows as stopped.
        AudioAttachment newAttachment = new AudioAttachment();
        newAttachment.setPath(path);

        return newAttachment;
    }
}
