/*
 * Shows an instrument's identification lines in a popup list and can copy them to the clipboard.
 * parseInstrumentData turns the raw lines into an InstrumentData record, and getInfoRow maps a row
 * index to a label and value. Both the list adapter and the copy button draw their seven rows from
 * getInfoRow. A null line array shows an error instead of the dialog.
 */
package si.melnerix.eurolink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaro.androidutils.UiUtils;
import com.rendaro.androidutils.customviews.CustomDialog;

import java.util.Arrays;

public class InstrumentInfoDialog {
	
	private static InstrumentData parseInstrumentData(String[] lines) {
		InstrumentData data = new InstrumentData();
		if (lines.length > 0) {
			// Lines the instrument data lacks read as empty.
			int given = lines.length;
			// With 2 input lines, the array grows to 7 and indexes 2 to 6 become empty strings;
			// with 9 or more lines it keeps its length.
			lines = Arrays.copyOf(lines, Math.max(given, 7));
			Arrays.fill(lines, given, lines.length, "");
			// Each line drops its numbered prefix in either form, so "01.ABC" and "1: ABC" both
			// give "ABC"; replace removes every occurrence, not only a leading one.
			data.identifier = lines[0].replace("1: ", "").replace("01.", "");
			data.name = lines[1].replace("2: ", "").replace("02.", "");
			data.model = lines[2].replace("3: ", "").replace("03.", "");
			data.firmwareVersion = lines[3].replace("4: ", "").replace("04.", "");
			data.hardwareVersion = lines[4].replace("5: ", "").replace("05.", "");
			data.extra = lines[5].replace("6: ", "").replace("06.", "");
			data.serialNumber = lines[6].replace("7: ", "").replace("07.", "");
			// After padding the length is at least 7, so these checks only pass for an eighth or
			// ninth line that was actually given.
			if (lines.length > 7)
				data.firmData = lines[7].replace("8: ", "").replace("08.", "");
			else
				data.firmData = "";
			if (lines.length > 8)
				data.userData = lines[8].replace("9: ", "").replace("09.", "");
			else
				data.userData = "";
		} else {
			// userData stays null in this branch, so the copy button leaves that row out.
			data.identifier = "";
			data.name = "";
			data.model = "";
			data.firmwareVersion = "";
			data.hardwareVersion = "";
			data.extra = "";
			data.serialNumber = "";
			data.firmData = "";
		}
		return data;
	}

	private static String[] getInfoRow(Context context, InstrumentData instrument, int index) {
		String[] ret = new String[2];
		// Indexes 0 to 6 map to the seven displayed fields; identifier and extra are parsed but
		// never shown. Any other index leaves both strings null.
		switch (index) {
		case 0:
			ret[0] = context.getString(R.string.name) + ":";
			ret[1] = instrument.name;
			break;
		case 1:
			ret[0] = context.getString(R.string.model) + ":";
			ret[1] = instrument.model;
			break;
		case 2:
			ret[0] = context.getString(R.string.firmwareVersion) + ":";
			ret[1] = instrument.firmwareVersion;
			break;
		case 3:
			ret[0] = context.getString(R.string.hardwareVersion) + ":";
			ret[1] = instrument.hardwareVersion;
			break;
		case 4:
			ret[0] = context.getString(R.string.serialNumber) + ":";
			ret[1] = instrument.serialNumber;
			break;
		case 5:
			ret[0] = context.getString(R.string.firmData) + ":";
			ret[1] = instrument.firmData;
			break;
		case 6:
			ret[0] = context.getString(R.string.userData) + ":";
			ret[1] = instrument.userData;
			break;
		}
		return ret;
	}

	public static void showInstrumentInfo(final Context context, String[] linesArr) {
		if (linesArr == null) {
			UiUtils.showError(context, context.getString(R.string.noInstrumentData));
			return;
		}
		
		final InstrumentData data = parseInstrumentData(linesArr);
		
		final CustomDialog dlg = CustomDialog.create(context, R.drawable.popup_back, R.layout.popup_instrumentdata);
		
		TextView title = (TextView)dlg.findView(R.id.title);
		title.setText(context.getResources().getString(R.string.instrumentInfoTitle));
		
		ListView list = (ListView)dlg.findView(R.id.list);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Seven rows, matching the cases of getInfoRow and the copy loop below.
				return 7;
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
				if (convertView == null)
					convertView = LayoutInflater.from(context).inflate(R.layout.instrumentinfo_listitem, null);
				TextView title = (TextView)convertView.findViewById(R.id.title);
				TextView value = (TextView)convertView.findViewById(R.id.value);
				String[] rowData = getInfoRow(context, data, position);
				title.setText(rowData[0]);
				value.setText(rowData[1]);
				return convertView;
			}
		});
		
		View okBtn = dlg.findView(R.id.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		
		View copyBtn = dlg.findView(R.id.copyBtn);
		copyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				StringBuilder sb = new StringBuilder();
				// Each row is copied as label, space, value and newline, and rows with a null
				// value are skipped.
				for (int i = 0; i < 7; i++) {
					String[] rowData = getInfoRow(context, data, i);
					if (rowData[1] != null)
						sb.append(rowData[0] + " " + rowData[1] + "\n");
				}
				clipboard.setText( sb.toString() );
				UiUtils.notifyError(context, context.getString(R.string.text_copied_to_clipboard));
			}
		});
		
		// The popup is sized from dimension resources rather than from its content.
		dlg.show(
			context.getResources().getDimensionPixelSize(R.dimen.popup_width), 
			context.getResources().getDimensionPixelSize(R.dimen.popup_height_instrumentdata));
	}
	
	/**
	 * Holder for the parsed lines; only parseInstrumentData fills it.
	 */
	private static class InstrumentData {
		public String identifier;
		public String name;
		public String model;
		public String firmwareVersion;
		public String hardwareVersion;
		public String extra;
		public String serialNumber;
		public String firmData;
		public String userData;
	}
	
}
