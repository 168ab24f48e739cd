/*
 * Shows a confirmation popup with a message, an OK button and an optional cancel button, and
 * counts literal substring occurrences. The short showYesNoDialog overload passes default options
 * to the full one, which fills the layout's text views, hides the cancel button and its separator
 * when cancelTextResId is 0, and sizes the dialog from dimension resources.
 */
package si.melnerix.eurolink;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rendaro.androidutils.customviews.CustomDialog;

public class PopupDialogs {
	public static class PopupOptions
	{
		public Integer titleResId;
		public Integer heightResId;
	}

	public static final int countOccurrences(String haystack, String needle)
	{
		// Pattern.quote makes the needle match literally, and matches never overlap: "aa" occurs
		// twice in "aaaa".
		Matcher matcher = Pattern.compile(Pattern.quote(needle)).matcher(haystack);
		int count = 0;
		while (matcher.find())
			count++;
		return count;
	}

	public static void showYesNoDialog(Context ctx, String text, int okTextResId, int cancelTextResId, final View.OnClickListener okListener, final View.OnClickListener cancelListener)
	{
		PopupOptions options = new PopupOptions();
		showYesNoDialog(ctx, text, okTextResId, cancelTextResId, okListener, cancelListener, options);
	}

	public static void showYesNoDialog(Context ctx, String text, int okTextResId, int cancelTextResId, final View.OnClickListener okListener, final View.OnClickListener cancelListener, PopupOptions options)
	{
		final CustomDialog dialog = CustomDialog.create(ctx, R.drawable.popup_back, R.layout.popup_yes_no);

		((TextView)dialog.findView(R.id.text)).setText(text);
		((TextView)dialog.findView(R.id.okBtn)).setText(ctx.getString(okTextResId));
		if (options.titleResId != null)
			((TextView)dialog.findView(R.id.title)).setText(ctx.getResources().getString(options.titleResId));

		View cancelDlgBtn = dialog.findView(R.id.cancelBtn);
		if (cancelTextResId == 0)
		{
			cancelDlgBtn.setVisibility(View.GONE);
			dialog.findView(R.id.buttonsSeparator).setVisibility(View.GONE);
		}
		else
		{
			((TextView)cancelDlgBtn).setText(ctx.getString(cancelTextResId));
		}

		// Each button dismisses the dialog before calling its listener; a null listener just
		// closes it.
		dialog.findView(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okListener != null)
					okListener.onClick(v);
			}
		});
		cancelDlgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (cancelListener != null)
					cancelListener.onClick(v);
			}
		});

		// heightResId is a dimension resource ID, turned into pixels below; without one the
		// compact height is used.
		int height = options.heightResId != null ? options.heightResId : R.dimen.popup_height_compact;
		dialog.show(ctx.getResources().getDimensionPixelSize(R.dimen.popup_width), ctx.getResources().getDimensionPixelSize(height));
	}
}
