/*
 * Robolectric tests of element attachments on the structure screen. Text notes, camera photos,
 * video clips and audio recordings are added, shown in the footer below the element list, and
 * tapped to open or play. They are also selected, shared, moved and deleted, and they are carried
 * along when the element is renamed, copied or saved under a new name. Helpers drive the screen as
 * Android would: they pause it before another activity starts, hand results back and resume it.
 * Files live in the data folder beside the opened file, named <label>_<id>_<n>_<type>.<ext>, where
 * the assertions use type 1 for audio, 2 for text, 3 for images and 4 for video.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import com.rendaro.androidutils.FileUtils;
import com.rendaro.androidutils.customviews.BitmapButton;
import com.rendaro.androidutils.customviews.CustomDialog;

import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.attachments.ImageAttachment;
import si.melnerix.eurolink.attachments.TextAttachment;
import si.melnerix.eurolink.customviews.AttachmentsView;
import si.melnerix.eurolink.database.ActivatedDevices;

public class AttachmentsTest extends OpenedStructureBase {
    /**
     * Set by openDemoElement and replaced in photoAfterProcessDeath; every helper below acts on
     * whatever screen this holds.
     */
    private StructureDisplayActivity screen;

    /** From the start: EU mode, storage granted (the demo is copied), open the demo, tap its first element. */
    private Item openDemoElement() throws Exception {
        firstStart(0);
        screen = open("Demo_EU.EUL");
        ListView list = screen.findViewById(R.id.structureDisplay);
        // The adapter's first row is the demo's first element, whose attachments the tests read.
        Item first = (Item) list.getAdapter().getItem(0);
        tapItem(list, first.label);
        // The add button must be visible, since addAttachment and the tests press it next.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_attachment).getVisibility());
        return first;
    }

    /** The attachments footer of the element list. */
    private AttachmentsView footer() {
        ListView list = screen.findViewById(R.id.structureDisplay);
        // Only children the list has laid out are searched, so the footer must be on screen to be
        // found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof AttachmentsView) return (AttachmentsView) list.getChildAt(i);
        throw new AssertionError("no footer among " + list.getChildCount());
    }

    private static Instrumentation instrumentation() {
        // Robolectric's instrumentation lets the tests pause, resume, save and destroy activities
        // at the points where Android would.
        return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    /** Starts what the structure screen asked for; Android pauses the screen first (its autosave makes the data folder). */
    private <T extends Activity> T next() throws Exception {
        instrumentation().callActivityOnPause(screen);
        return startNext(screen);
    }

    /** Hands back the result of finished and resumes the structure screen, as Android does. */
    private void back(Activity finished) {
        returnResult(screen, finished);
        // The result comes first and onResume follows, matching Android's order.
        instrumentation().callActivityOnResume(screen);
        idle();
    }

    /** Hands a result from an app outside this one back to the structure screen and resumes it. */
    private void answer(Intent request, int resultCode, Intent data) {
        // The original request intent is passed so the screen can match the result to the request
        // it made.
        shadowOf(screen).receiveResult(request, resultCode, data);
        instrumentation().callActivityOnResume(screen);
        idle();
    }

    /** Taps add_attachment and picks the type; the intent the screen then started, popped from both of Robolectric's lists. */
    private Intent addAttachment(int type) {
        screen.findViewById(R.id.add_attachment).performClick();
        // The item index follows the type list: 0 note, 1 photo, 2 video, 3 audio, as the tests
        // use it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        // Android pauses the screen before the camera or video app comes to the front.
        instrumentation().callActivityOnPause(screen);
        // Emptying the plain started list keeps a later getNextStartedActivity in the test from
        // returning this request.
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static void writeJpeg(File f, int w, int h) throws Exception {
        // ImageIO.write returns false when no writer handles the format, so the assert catches a
        // JPEG that was never written.
        assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f));
    }

    /** Attachments a session saved before for the demo's first element, named <label>_<id>_<n>_<type>.<ext>; returns the common prefix. */
    private static String saved(String... typeExt) throws Exception {
        // The demo's data folder is hidden: a dot before the file name and _data after it. mkdirs
        // returns false if the folder exists, so saved must run on fresh storage before the demo
        // is opened.
        File data = new File(Environment.getExternalStorageDirectory(), "eurolink/.Demo_EU.EUL_data");
        assertTrue(data.mkdirs());
        // The prefix belongs to element id 1 under the demo's first label.
        String name = data + "/FamilyhouseMainStreet12_1_";
        for (int n = 0; n < typeExt.length; n++) {
            // saved("2.txt", "3.jpg") writes ..._1_0_2.txt and ..._1_1_3.jpg, with each position n
            // placed before its type.
            File f = new File(name + n + "_" + typeExt[n]);
            // Photos are real 400 by 300 JPEGs so their thumbnails can be measured. Other files
            // hold "#n", which later shows which content ended up under which name.
            if (typeExt[n].endsWith("jpg")) writeJpeg(f, 400, 300);
            else Files.write(f.toPath(), ("#" + n).getBytes());
        }
        return name;
    }

    private static void longPress(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A touch down, then one second of looper time, well past the long-press delay, then a
        // touch up at the same point, so the view sees a long press and not a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private String[] dataFiles() {
        // File.list gives names in no fixed order, and null when the folder is missing; sorting
        // makes the array comparable.
        String[] names = new File(dataDir()).list();
        Arrays.sort(names);
        return names;
    }

    private String dataDir() {
        // Follows the opened file, so after Save As this points at the new file's data folder.
        return EulFileStore.getDataDirPath(screen.getOpenedFilePath());
    }

    /** Stands in for the media store the video app returns a content Uri of. */
    public static class VideoStore extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; photoAndVideo sets it before
         * registering the provider.
         */
        static String file;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // One row holding file under the requested projection, for any Uri, so a query of the
            // returned content Uri yields the clip's path.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{file});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** J19, J20: the camera's photo and the video app's clip are copied into the data folder. */
    @Test
    public void photoAndVideo() throws Exception {
        Item element = openDemoElement();
        Intent camera = addAttachment(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen chose where the camera should write, and the test writes the photo there as a
        // camera app would.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(shot, 400, 300);
        answer(camera, Activity.RESULT_OK, null);
        // Element 1, position 0, type 3: the photo is the first attachment.
        assertTrue(new File(dataDir(), "FamilyhouseMainStreet12_1_0_3.jpg").exists());
        // The camera's file is removed once it has been copied.
        assertFalse(shot.exists());

        Intent video = addAttachment(2);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        File clip = new File(app.getExternalFilesDir(null), "clip.3gp");
        // A few bytes shaped like a 3GP header, enough to compare the copy byte for byte.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p'});
        VideoStore.file = clip.getPath();
        Robolectric.setupContentProvider(VideoStore.class, "media");
        answer(video, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        // Position 1 after the photo, and type 4 for video.
        File copied = new File(dataDir(), "FamilyhouseMainStreet12_1_1_4.3gp");
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copied.toPath()));
        assertEquals(2, element.attachments.size());
        assertEquals(4, element.attachments.get(1).getTypeId());
        // a cancelled capture adds nothing
        answer(addAttachment(1), Activity.RESULT_CANCELED, null);
        assertEquals(2, element.attachments.size());
    }

    /** J19: the app's process dies while the camera is in front; the recreated screen still takes the photo. */
    @Test
    public void photoAfterProcessDeath() throws Exception {
        openDemoElement();
        Intent camera = addAttachment(1);
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 300);
        Bundle state = new Bundle();
        instrumentation().callActivityOnSaveInstanceState(screen, state);
        resetStatics(); // what the process held is gone
        // The pending photo path is static too; clearing it makes the recreated screen take the
        // path from the saved state.
        ReflectionHelpers.setStaticField(AttachmentDialogs.class, "pendingImagePath", null);
        // Built with the saved Bundle and the old intent, as Android recreates an activity after
        // its process has died.
        screen = Robolectric.buildActivity(StructureDisplayActivity.class, screen.getIntent()).setup(state).get();
        answer(camera, Activity.RESULT_OK, null);
        assertTrue(new File(dataDir(), "FamilyhouseMainStreet12_1_0_3.jpg").exists());
        // Looked up through the new session, because the old element object belonged to the dead
        // process.
        assertEquals(1, Item.find(Session.getItems(), 1).item.attachments.size());
    }

    /** J18: note written, empty refused, shown in the footer, edited by a tap on its corner, barcode appended. */
    @Test
    public void textNote() throws Exception {
        Item element = openDemoElement();
        screen.findViewById(R.id.add_attachment).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Four types are offered: note, photo, video and audio.
        assertEquals(4, types.getListView().getAdapter().getCount());
        shadowOf(types).clickOnItem(0);
        TextEnterActivity enter = next();
        EditText entry = enter.findViewById(R.id.textentry);
        // The entry must accept several lines; the edit below adds two more.
        assertTrue((entry.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // Blanks alone count as empty, so the screen stays open and a toast explains why.
        entry.setText("  ");
        enter.findViewById(R.id.sendButton).performClick();
        assertFalse(enter.isFinishing());
        assertEquals(enter.getString(R.string.empty_text_not_allowed), ShadowToast.getTextOfLatestToast());
        entry.setText("Fuse OK");
        enter.findViewById(R.id.sendButton).performClick();
        back(enter);
        // The name comes from the element's index, with position 0 and type 2 for a text note.
        File note = new File(dataDir(), "FamilyhouseMainStreet12_" + element.index + "_0_2.txt");
        // The latest toast serves as the assertion message, so a failure shows what the screen
        // reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), note.exists());
        assertEquals(1, element.attachments.size());
        AttachmentsView footer = footer();
        assertTrue(footer.getHeight() > 0);
        tap(footer, 2, 2); // only the lower right corner edits
        assertNull(shadowOf(screen).peekNextStartedActivity());
        // Two pixels in from the lower right corner opens the note again in the text screen.
        tap(footer, footer.getWidth() - 2, footer.getHeight() - 2);
        enter = next();
        entry = enter.findViewById(R.id.textentry);
        assertEquals("Fuse OK", entry.getText().toString());
        entry.append("\nchecked\n");
        enter.findViewById(R.id.barcodeButton).performClick();
        Intent scan = shadowOf(enter).getNextStartedActivityForResult().intent;
        shadowOf(enter).getNextStartedActivity(); // Robolectric keeps both lists for all activities
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result is appended after the text already there, here after the newline the
        // test typed.
        shadowOf(enter).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertEquals("Fuse OK\nchecked\n4006381333931", entry.getText().toString());
        enter.findViewById(R.id.sendButton).performClick();
        // Height taken while the footer still shows the one-line note, before the result is handed
        // back.
        int oneLine = footer.getHeight();
        back(enter);
        assertEquals("Fuse OK\nchecked\n4006381333931", new String(Files.readAllBytes(note.toPath())));
        // Editing rewrites the same file, and no second attachment appears.
        assertEquals(1, element.attachments.size());
        assertTrue(footer.getHeight() > oneLine); // three lines now
        // no scanner installed: the install prompt leads to the market
        tap(footer, footer.getWidth() - 2, footer.getHeight() - 2);
        enter = next();
        // checkActivities(true) makes starting an intent that nothing resolves throw, so the
        // scanner counts as not installed.
        shadowOf(app).checkActivities(true);
        enter.findViewById(R.id.barcodeButton).performClick();
        shadowOf(app).checkActivities(false); // the store is there
        // The prompt's OK starts the scanner's page in the market.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(enter).getNextStartedActivity().getDataString());
    }

    /** J18: a note's height is measured at the width it is shown at, as after a rotation. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noteHeightFollowsWidth() throws Exception {
        // Named by the attachment pattern: element 1, position 0, type 2.
        File f = new File(app.getFilesDir(), "Room_1_0_2.txt");
        Files.write(f.toPath(), "Fuse OK, cable checked, cover fitted".getBytes());
        TextAttachment note = new TextAttachment();
        note.setPath(f.getPath());
        // With no canvas, the call only returns the height the note needs at the given width, 1000
        // here.
        int wide = note.draw(app, null, 0, 1000, true);
        assertTrue(note.draw(app, null, 0, 100, true) > wide); // the text wraps
        Canvas c = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        assertEquals(wide, note.draw(app, c, 0, 1000, false)); // rendered and cached
        // A narrower width is measured anew and not taken from what was cached at 1000.
        assertTrue(note.draw(app, c, 0, 100, false) > wide);
    }

    /** J21: recorded in the app, the running time shown, the recording copied into the data folder. */
    @Test
    public void audio() throws Exception {
        Item element = openDemoElement();
        screen.findViewById(R.id.add_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        RecordAudioActivity recorder = next();
        // The recorder writes to the path the structure screen passed in target_filename.
        String targetName = recorder.getIntent().getStringExtra("target_filename");
        File target = new File(targetName);
        // The private recorder field is read to check its shadow's state and output path.
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(targetName, mic.getOutputPath());
        // The counter follows real elapsed time, so the test sleeps just over a second before
        // running the looper.
        Thread.sleep(1100);
        idle();
        TextView counter = recorder.findViewById(R.id.timeCounter);
        assertTrue(counter.getText().toString().matches("0:0[1-9]"));
        instrumentation().callActivityOnPause(recorder); // the screen turns off and on again: still recording
        instrumentation().callActivityOnResume(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        Files.write(target.toPath(), new byte[]{'#', '!', 'A', 'M', 'R'}); // what the microphone gave
        recorder.findViewById(R.id.doneRecording).performClick();
        // Done returns the same path as saved_filename, which the structure screen then copies
        // from.
        assertEquals(targetName, shadowOf(recorder).getResultIntent().getStringExtra("saved_filename"));
        instrumentation().callActivityOnDestroy(recorder); // finished, Android destroys it: its timer stops
        idle();
        // A short wait and another idle let any tick already queued run out before the counter is
        // cleared.
        Thread.sleep(50);
        idle();
        counter.setText("");
        Thread.sleep(1100);
        idle();
        // Still empty after more than a second, so no tick ran after destroy.
        assertEquals("", counter.getText().toString());
        back(recorder);
        // Copied as audio, type 1 at position 0, and the recording outside the folder is removed.
        File copied = new File(dataDir(), "FamilyhouseMainStreet12_1_0_1.3gp");
        assertEquals("#!AMR", new String(Files.readAllBytes(copied.toPath())));
        assertFalse(target.exists());
        assertEquals(1, element.attachments.get(0).getTypeId());
    }

    /** A microphone that can't be prepared; like Android's, it won't start unprepared. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation protected void prepare() { throw new IllegalStateException("microphone busy"); }
        @Implementation protected void start() { if (getState() != STATE_PREPARED) throw new IllegalStateException("not prepared"); }
    }

    /** J21: the recorder can't be prepared: the error is shown, the screen closes, nothing is added. */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void audioRecorderNotPrepared() throws Exception {
        Item element = openDemoElement();
        screen.findViewById(R.id.add_attachment).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        RecordAudioActivity recorder = next();
        // The recorder screen closes itself at once, during setup.
        assertTrue(recorder.isFinishing());
        // The error shown carries the exception's message.
        assertTrue(lastError(), lastError().contains("microphone busy"));
        back(recorder);
        // Nothing is added when recording never began.
        assertEquals(0, element.attachments.size());
    }

    /** J22: attachments saved before are loaded with the file and shown in the footer; taps open or play them. */
    @Test
    public void footerThumbnails() throws Exception {
        // Saved before the demo opens: a note, a photo, a video and an audio recording, at
        // positions 0 to 3.
        String name = saved("2.txt", "3.jpg", "4.3gp", "1.3gp");
        Item element = openDemoElement();
        assertEquals(4, element.attachments.size());

        AttachmentsView footer = footer();
        // box is the fixed height of a video or audio row.
        int w = footer.getWidth(), box = screen.getResources().getDimensionPixelSize(R.dimen.attachment_display_height);
        Drawable top = screen.getDrawable(R.drawable.picture_frame_top), left = screen.getDrawable(R.drawable.picture_frame_left),
                right = screen.getDrawable(R.drawable.picture_frame_right), bottom = screen.getDrawable(R.drawable.picture_frame_bottom);
        int text = element.attachments.get(0).draw(screen, null, 0, w, true);
        // An image row is its frame plus the picture scaled to the inner width at 3:4, from the
        // 400 by 300 JPEG; an inner width of 400 gives 300.
        int image = top.getMinimumHeight() + (w - left.getMinimumWidth() - right.getMinimumWidth()) * 3 / 4 + bottom.getMinimumHeight();
        assertTrue(text > 0);
        assertEquals(image, element.attachments.get(1).draw(screen, null, 0, w, true));
        // Rows stack in order: the note, the image, then two boxes for video and audio.
        assertEquals(text + image + 2 * box, footer.getHeight());
        // The whole footer is drawn once to make sure rendering all four rows does not throw.
        footer.draw(new Canvas(Bitmap.createBitmap(w, footer.getHeight(), Bitmap.Config.ARGB_8888)));

        // The middle of the image row opens the JPEG in a viewer.
        tap(footer, w / 2, text + image / 2);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(name + "1_3.jpg", view.getData().getPath());
        tap(footer, w / 2, text + image + box / 2);
        view = shadowOf(screen).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        assertEquals(name + "2_4.3gp", view.getData().getPath());

        tap(footer, w / 2, text + image + box + box / 2); // a file no player can open: nothing plays
        // Registers the audio file with a 5000 ms duration so the player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(name + "3_1.3gp"))), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Each new player's shadow is kept in player[0], to check its state and tell players
        // apart.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        tap(footer, w / 2, text + image + box + box / 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Drawn once more while the audio plays.
        footer.draw(new Canvas(Bitmap.createBitmap(w, footer.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(footer, w / 2, text + image + box + box / 2);
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState()); // stopped and released
        tap(footer, w / 2, text + image + box + box / 2); // played to its end: released, the next tap plays anew
        ShadowMediaPlayer played = player[0];
        // Six seconds of looper time pass the five-second clip's end, and completion releases the
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
        tap(footer, w / 2, text + image + box + box / 2);
        // A fresh player is created after completion, not the released one.
        assertNotSame(played, player[0]);
        tap(footer, w / 2, text + image + box + box / 2);
        // a copy, as the clipboard holds it, has no listener yet and plays too
        element.attachments.get(3).copy().onTap(screen, w, box, w / 2, box / 2);
        // player[0] now holds the player of the copy.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    /** J23: select, share, move, delete with renumbering; the files follow rename, copy/paste and Save As; reopening loads them. */
    @Test
    public void manageAttachments() throws Exception {
        // A note, a photo and an audio recording at positions 0, 1 and 2.
        saved("2.txt", "3.jpg", "1.3gp");
        ActivatedDevices.addDevice(app, "DEMO", "90", "20310458", "test", "UTF-8"); // behind the licence gate: Save As
        Item element = openDemoElement();
        // A copy of the original order, so later asserts can name attachments by where they
        // started.
        List<Attachment> atts = new ArrayList<>(element.attachments);
        AttachmentsView footer = footer();
        int w = footer.getWidth(), text = atts.get(0).draw(screen, null, 0, w, true), image = atts.get(1).draw(screen, null, 0, w, true);
        // Ten pixels into the audio and image rows, below their top edges.
        int audioY = text + image + 10, imageY = text + 10;
        // The long press starts selection with the audio, the tap adds the image, and the
        // selection keeps that order.
        longPress(footer, w / 2, audioY);
        tap(footer, w / 2, imageY);
        assertEquals(Arrays.asList(atts.get(2), atts.get(1)), footer.getSelectedAttachments());
        screen.findViewById(R.id.eltBottomIcon4).performClick(); // share
        // Share goes through a chooser that wraps a SEND_MULTIPLE carrying both files.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // The second tap on the image deselects it.
        tap(footer, w / 2, imageY); // audio alone moves up
        screen.findViewById(R.id.eltBottomIcon3).performClick();
        assertEquals(Arrays.asList(atts.get(0), atts.get(2), atts.get(1)), element.attachments);
        // Files are renamed to their new positions: the audio becomes 1 and the image 2.
        assertArrayEquals(new String[]{"FamilyhouseMainStreet12_1_0_2.txt", "FamilyhouseMainStreet12_1_1_1.3gp", "FamilyhouseMainStreet12_1_2_3.jpg"}, dataFiles());
        // The audio still holds "#2", the content written at position 2, so renaming kept each
        // content with its attachment.
        assertEquals("#2", new String(Files.readAllBytes(Paths.get(atts.get(2).getPath()))));

        tap(footer, w / 2, 10); // select the note, deselect the audio, delete the note
        tap(footer, w / 2, text + 10);
        screen.findViewById(R.id.eltBottomIcon1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        idle();
        assertEquals(Arrays.asList(atts.get(2), atts.get(1)), element.attachments);
        // Deleting position 0 shifts the others down to 0 and 1.
        assertArrayEquals(new String[]{"FamilyhouseMainStreet12_1_0_1.3gp", "FamilyhouseMainStreet12_1_1_3.jpg"}, dataFiles());

        screen.findViewById(R.id.up_button).performClick(); // rename the element at the root
        ListView list = screen.findViewById(R.id.structureDisplay);
        // Long-clicking the first root row selects that element; icon 4 then opens the text screen
        // for its new name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        screen.findViewById(R.id.eltBottomIcon4).performClick();
        TextEnterActivity enter = next();
        ((EditText) enter.findViewById(R.id.textentry)).setText("House");
        enter.findViewById(R.id.sendButton).performClick();
        back(enter);
        // Renaming the element renames every attachment file to the new label.
        assertArrayEquals(new String[]{"House_1_0_1.3gp", "House_1_1_3.jpg"}, dataFiles());

        // still selected: copy it and paste it at the root
        screen.findViewById(R.id.overflowCopy).performClick();
        screen.findViewById(R.id.exit_select_mode).performClick();
        screen.findViewById(R.id.paste_button).performClick();
        // The paste lands at the end of the root list.
        Item pasted = Session.getItems().get(Session.getItems().size() - 1);
        assertEquals(2, pasted.attachments.size());
        // The pasted element has its own index, so its files get their own names.
        String p = "House_" + pasted.index + "_";
        // containsAll is used because House's own files remain in the folder as well.
        assertTrue(Arrays.asList(dataFiles()).containsAll(Arrays.asList(p + "0_1.3gp", p + "1_3.jpg")));

        screen.findViewById(R.id.overflowSaveAs).performClick();
        FilePickerActivity picker = next();
        ((EditText) picker.findViewById(R.id.filenameEntry)).setText("Copy");
        picker.findViewById(R.id.sendButton).performClick();
        back(picker);
        assertTrue(screen.getOpenedFilePath().endsWith("/eurolink/Copy.eul"));
        // Save As copied the data folder: two files of House and two of the pasted element.
        assertEquals(4, dataFiles().length);
        // Reading the saved file back restores labels, attachment types and the pasted element's
        // attachments.
        EulFileStore.FileData reopened = EulFileStore.readEulFile(app, screen.getOpenedFilePath());
        Item house = Item.find(reopened.items, 1).item;
        assertEquals("House", house.label);
        assertEquals(1, house.attachments.get(0).getTypeId());
        assertEquals(3, house.attachments.get(1).getTypeId());
        assertEquals(2, Item.find(reopened.items, pasted.index).item.attachments.size());
        // what follows goes to the copy: the original keeps its files
        String originalData = dataDir().replace("Copy.eul", "Demo_EU.EUL");
        screen.findViewById(R.id.exit_select_mode).performClick();
        tapItem(list, "House");
        // A long press at y 10 selects House's first attachment, the audio.
        longPress(footer, w / 2, 10);
        screen.findViewById(R.id.eltBottomIcon1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        idle();
        // House's image moves to position 0, and the pasted element's files stay as they were.
        assertArrayEquals(new String[]{p + "0_1.3gp", p + "1_3.jpg", "House_1_0_3.jpg"}, dataFiles());
        // The original folder still holds its four files.
        assertEquals(4, new File(originalData).list().length);
    }

    /** The shared views: an image button disabled without a disabled image keeps its image; a popup shows over a colour. */
    @Test
    public void buttonImagesAndPopupBackgrounds() throws Exception {
        BitmapButton button = new BitmapButton(app, Robolectric.buildAttributeSet().addAttribute(R.attr.normalImage, "@drawable/play").build());
        button.setEnabled(false);
        assertNotNull(((BitmapDrawable) button.getDrawable()).getBitmap());
        CustomDialog popup = CustomDialog.create(app, R.color.measurement_back_odd_color, R.layout.popup_yes_no);
        // The popup must show even with null arguments.
        popup.show(null, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Names are <label>_<id>_<n>_<type>.<ext>; reading takes id, position and type from them; renaming after a swap keeps each content. */
    @Test
    public void attachmentFileNamesLoadingAndRenaming() throws Exception {
        Item room = new Item(5);
        room.label = "Room 1/2_(A)";
        // Spaces and slashes leave the label while other characters stay. Then come id 5, position
        // 3 and image type 3, inside the hidden .a.eul_data folder next to a.eul.
        assertEquals("/x/.a.eul_data/Room12_(A)_5_3_3.jpg", EulFileStore.getAttachmentPath(room, 3, "/x/a.eul", new ImageAttachment()));

        File eul = new File(Environment.getExternalStorageDirectory(), "a.eul");
        // The demo is copied so that element 1 exists.
        FileUtils.copyAsset(app, "Demo_EU.EUL", eul);
        File data = new File(EulFileStore.getDataDirPath(eul.getPath()));
        assertTrue(data.mkdirs());
        // The label part is ignored when reading: "Old_name", with its own underscore, and "x"
        // both attach to element 1 by position and type.
        Files.write(new File(data, "Old_name_1_1_2.txt").toPath(), "second".getBytes());
        Files.write(new File(data, "x_1_0_2.txt").toPath(), "first\r\nline".getBytes());
        Files.write(new File(data, "gone_99_0_3.jpg").toPath(), new byte[0]); // no element 99: skipped
        // Ordered by position, so "x" at 0 comes before "Old_name" at 1.
        Item element = Item.find(EulFileStore.readEulFile(app, eul.getPath()).items, 1).item;
        assertEquals(2, element.attachments.size());
        // CRLF line ends become LF when a note is read.
        assertEquals("first\nline", ((TextAttachment) element.attachments.get(0)).getText());

        Collections.swap(element.attachments, 0, 1);
        // Renames each file to the element's current label and position.
        EulFileStore.renameAttachments(eul.getPath(), element);
        element = Item.find(EulFileStore.readEulFile(app, eul.getPath()).items, 1).item;
        assertEquals("second", ((TextAttachment) element.attachments.get(0)).getText());
        assertEquals("first\nline", ((TextAttachment) element.attachments.get(1)).getText());
        // The moved note now carries the element's label and position 1.
        assertTrue(new File(data, "FamilyhouseMainStreet12_1_1_2.txt").exists());
        // Two notes plus the skipped jpg, which renaming leaves in place.
        assertEquals(3, data.list().length);

        Files.write(new File(data, "notes.txt").toPath(), new byte[0]); // a name off the pattern stops the read
        try {
            EulFileStore.readEulFile(app, eul.getPath());
            fail();
        } catch (Exception expected) {
            // The error names the file that broke the pattern.
            assertTrue(expected.getMessage().contains("notes.txt"));
        }
    }
}
