/*
 * Adds comment, picture, video and audio attachments to the current Item and keeps comments
 * editable when tapped. showAttachTypeDialog starts one of four capture flows through
 * startActivityForResult, and each handle*Result method takes the matching result, writes or
 * copies the content to a path from EulFileStore, appends the attachment and redraws the element.
 * Two static fields carry state across that round trip: pendingImagePath for the camera file and
 * editedComment for the comment being edited. Each capture must therefore be started here before
 * its result is handled.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import com.rendaro.androidutils.FileUtils;
import com.rendaro.androidutils.UiUtils;

import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.attachments.AudioAttachment;
import si.melnerix.eurolink.attachments.ImageAttachment;
import si.melnerix.eurolink.attachments.TextAttachment;
import si.melnerix.eurolink.attachments.VideoAttachment;

public class AttachmentDialogs {
	
	/**
	 * Comment whose tap opened the text editor; when it is non-null, the next OK text result
	 * rewrites that attachment's file instead of adding a new one. It is set in bindCommentEdit
	 * and cleared by launchTextEntry, by a non-OK result and after an edit is saved.
	 */
	private static Attachment editedComment = null;
	/**
	 * Temporary file the camera writes to. It is set by capturePicture and read back in
	 * handlePictureResult; StructureDisplayActivity keeps it in its saved state, so it outlives
	 * the process.
	 */
	static String pendingImagePath;
	
	/**
	 * Any non-OK result clears editedComment, so a cancelled edit does not carry over to the next
	 * text entry.
	 */
	public static void handleCommentResult(int resultCode, Intent data, StructureDisplayActivity activity, Item currentElement) {
		if (resultCode != Activity.RESULT_OK) {
			editedComment = null;
			return;
		}
		
		// The text entry screen returns the typed text under the "comment_text" extra.
		String commentText = data.getExtras().getString("comment_text");
		try {
			if (editedComment != null) {
				String path = editedComment.getPath();
				FileWriter fw = new FileWriter(path);
				BufferedWriter out = new BufferedWriter(fw);
				// The try/finally closes the writer even when write throws; the exception then
				// goes to the outer catch.
				try {
					out.write(commentText);
				} finally {
					out.close();
				}
				
				editedComment.setPath(path);
				editedComment = null;
			} else {
				TextAttachment elem = new TextAttachment();
				// The new attachment's index is the element's current attachment count, so an
				// element holding 3 attachments gets index 3 for this one.
				String path = EulFileStore.getAttachmentPath(
					currentElement, 
					currentElement.attachments.size(), 
					activity.getOpenedFilePath(), 
					elem);
				
				FileWriter fw = new FileWriter(path);
				BufferedWriter out = new BufferedWriter(fw);
				try {
					out.write(commentText);
				} finally {
					out.close();
				}
				elem.setPath(path);
				
				// Binding the tap listener before adding lets a new comment be reopened for
				// editing, just like the comments bound by bindAllComments.
				bindCommentEdit(activity, elem);
				currentElement.attachments.add(elem);
			}
		} catch(Exception ex) {
			// Failures show the exception message, and the display below is still refreshed.
			UiUtils.showError(activity, String.format(activity.getString(R.string.error_format), ex.getMessage()));
		}
		
		activity.showElements(currentElement, null, ElementsDisplayFragment.ProgressMode.Yes);
	}

	public static void handlePictureResult(int resultCode, StructureDisplayActivity activity, Item currentElement) {
		// A non-OK result leaves the camera file where it is and adds nothing.
		if (resultCode == Activity.RESULT_OK) {
		
			ImageAttachment elem = new ImageAttachment();
			String path = EulFileStore.getAttachmentPath(
				currentElement, 
				currentElement.attachments.size(), 
				activity.getOpenedFilePath(), 
				elem);
			
			try {
				// The camera wrote to pendingImagePath, which capturePicture set. The temporary
				// file is deleted only after the copy succeeds; on IOException nothing is added
				// and the temporary file stays.
				FileUtils.copyFile(new File(pendingImagePath), new File(path));
				elem.setPath(path);
				(new File(pendingImagePath)).delete();
				currentElement.attachments.add(elem);
				
				activity.showElements(currentElement, null, ElementsDisplayFragment.ProgressMode.Yes);
			} catch(IOException ex) {
				UiUtils.showError(activity, String.format(activity.getString(R.string.error_format), ex.getMessage()));
			}
		}
	}

	public static void showAttachTypeDialog(final StructureDisplayActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.pick_attach_type));
		// Four rows, one per attachment type; their positions must stay in step with the switch in
		// getView and the dispatch in onClick. The -1 checked item leaves no row preselected.
		builder.setSingleChoiceItems(new BaseAdapter() {
			@Override
			public int getCount() {
				return 4;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are recycled through convertView, so the icon and title are set again
					// below for every position.
					convertView = LayoutInflater.from(activity).inflate(R.layout.attachmenttype_listitem, null);
				}
				
				int iconId = 0;
				int titleId = 0;
				switch (position) {
				case 0:
					iconId = R.drawable.comment_icon;
					titleId = R.string.attach_comment;
					break;
				case 1:
					iconId = R.drawable.picture_icon;
					titleId = R.string.attach_picture;
					break;
				case 2:
					iconId = R.drawable.video_record_logo;
					titleId = R.string.attach_video;
					break;
				case 3:
					iconId = R.drawable.audio_record_logo;
					titleId = R.string.attach_audio;
					break;
				}
				
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
				icon.setImageResource(iconId);
				TextView title = (TextView)convertView.findViewById(R.id.desc);
				title.setText(activity.getString(titleId));
				
				return convertView;
			}
		}, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Position 0 is comment, 1 picture, 2 video and 3 audio, matching the rows drawn
				// by getView. The dialog is dismissed after the flow is started.
				if (which == 0) {
					launchTextEntry(activity);
				} else if (which == 1) {
					capturePicture(activity);
				} else if (which == 2) {
					captureVideo(activity);
				} else if (which == 3) {
					recordAudio(activity);
				}
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	// Re-attaches the edit listener to every text attachment in the element tree.
	private static void bindComments(Item element, final StructureDisplayActivity activity) {
		
		if (element.attachments != null) {
			for (Attachment attachment : element.attachments) {
				switch (attachment.getTypeId()) {
				// Only attachments with type id 2 are cast to TextAttachment and bound; other
				// types are left alone.
				case 2:
					bindCommentEdit(activity, (TextAttachment)attachment);
					break;
				}
			}
		}
		
		// Recursion reaches every descendant; null attachment or child lists are skipped.
		if (element.children != null) {
			for (Item current : element.children) {
				bindComments(current, activity);
			}
		}
	}

	/**
	 * Rebinds comment tap listeners for every element of the session and its descendants. Does
	 * nothing when the session has no items.
	 */
	public static void bindAllComments(final StructureDisplayActivity activity) {
		if (Session.getItems() != null) {
			for (Item current : Session.getItems()) {
				bindComments(current, activity);
			}
		}
	}

	/**
	 * Each tap stores the tapped attachment in editedComment and opens the editor with its current
	 * text, so the result overwrites that comment's file. It shares request code 2 with
	 * launchTextEntry.
	 */
	public static void bindCommentEdit(final StructureDisplayActivity activity, final TextAttachment attachment) {
		attachment.setTapListener(new TextAttachment.TapListener() {
			@Override
			public void onTap(TextAttachment attachment) {
				editedComment = attachment;
				Intent i = new Intent(activity, TextEnterActivity.class);
				i.putExtra("existing_text", attachment.getText());
				i.putExtra("multi_line", true);
				activity.startActivityForResult(i, 2);
			}
		});
	}

	/**
	 * Copies the recorded video into the attachment store. The recorded file itself is not deleted.
	 */
	public static void handleVideoResult(int resultCode, Intent data, StructureDisplayActivity activity, Item currentElement) {
		if (resultCode == Activity.RESULT_OK) {
			Uri selection = data.getData();
			// The returned URI is turned into a file path so FileUtils can copy it.
			String path = UiUtils.getFilePath(activity, selection);
			
			VideoAttachment va = new VideoAttachment();
			String attachmentFilename = EulFileStore.getAttachmentPath(
				currentElement, 
				currentElement.attachments.size(), 
				activity.getOpenedFilePath(), 
				va);
			
			// A failed copy reports the error and returns before the attachment is added or the
			// display is redrawn.
			try {
				FileUtils.copyFile(new File(path), new File(attachmentFilename));
			} catch (IOException ex) {
				UiUtils.showError(activity, String.format(activity.getString(R.string.error_format), ex.getMessage()));
				return;
			}
			va.setPath(attachmentFilename);
			currentElement.attachments.add(va);
			
			activity.showElements(currentElement, null, ElementsDisplayFragment.ProgressMode.Yes);
		}
	}

	public static void handleAudioResult(int resultCode, Intent data, StructureDisplayActivity activity, Item currentElement) {
		if (resultCode == Activity.RESULT_OK) {
			
			Bundle extras = data.getExtras();
			// The audio result carries the recorded file under "saved_filename". That file is
			// copied into the store and deleted only after the copy succeeds.
			String filename = extras.getString("saved_filename");
			AudioAttachment elem = new AudioAttachment();
			String path = EulFileStore.getAttachmentPath(
				currentElement, 
				currentElement.attachments.size(), 
				activity.getOpenedFilePath(), 
				elem);
			
			try {
				FileUtils.copyFile(new File(filename), new File(path));
				elem.setPath(path);
				(new File(filename)).delete();
				currentElement.attachments.add(elem);
				
				activity.showElements(currentElement, null, ElementsDisplayFragment.ProgressMode.Yes);
			} catch(IOException ex) {
				UiUtils.showError(activity, String.format(activity.getString(R.string.error_format), ex.getMessage()));
			}
		}
	}
	
	private static void recordAudio(StructureDisplayActivity activity) {
		// Like captureVideo and capturePicture, this refuses to start unless external storage is
		// mounted.
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			UiUtils.showError(activity, activity.getString(R.string.sdcard_must_be_mounted));
			return;
		}
		// A random UUID names the recording so repeated recordings in the eurolink folder do not
		// collide. The target is passed under "target_filename" with request code 4.
		String audioFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink//" + UUID.randomUUID().toString() + ".3gp";
		Intent i = new Intent(activity, RecordAudioActivity.class);
		i.putExtra("target_filename", audioFilename);
		activity.startActivityForResult(i, 4);
	}

	private static void captureVideo(StructureDisplayActivity activity) {
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			UiUtils.showError(activity, activity.getString(R.string.sdcard_must_be_mounted));
			return;
		}
		// No output location is given, so the result's data URI tells handleVideoResult where the
		// video was saved; the request code is 5.
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		activity.startActivityForResult(i, 5);
	}

	private static void capturePicture(StructureDisplayActivity activity) {
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			UiUtils.showError(activity, activity.getString(R.string.sdcard_must_be_mounted));
			return;
		}
		Intent pictureCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The path is kept in a static field because the camera result carries no path. It must be
		// set before the intent starts, and handlePictureResult reads it back; the request code is
		// 0.
		pendingImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink//" + UUID.randomUUID().toString() + ".jpg";
		pictureCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pendingImagePath)));
		activity.startActivityForResult(pictureCaptureIntent, 0);
	}
	
	private static void launchTextEntry(StructureDisplayActivity activity) {
		// Clearing editedComment makes the next OK result create a new comment rather than
		// overwrite the one tapped last.
		editedComment = null;
		Intent i = new Intent(activity, TextEnterActivity.class);
		i.putExtra("multi_line", true);
		activity.startActivityForResult(i, 2);
	}
	
	
}
