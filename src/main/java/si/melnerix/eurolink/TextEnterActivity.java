package si.melnerix.eurolink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.rendaro.androidutils.UiUtils;

/**
 * Reusable text-entry screen driven entirely by intent extras: "existing_text" prefills the field,
 * "max_length" caps its length, "html_text" shows an intro, "text_input_type" and "multi_line"
 * shape the field, and "allow_empty_string" permits blank input. Submitting by the button or the
 * Enter key returns the text under "comment_text" with RESULT_OK and finishes. The barcode button
 * launches an external scanner with request code 1, and onActivityResult appends the scanned value
 * to the field. The soft keyboard is forced open on start and toggled again on submit and before
 * scanning.
 */
public class TextEnterActivity extends Activity {

    private void submitText(EditText entry, InputMethodManager inputManager) {
        // The blank check uses trimmed text, so "   " is rejected unless allowed, but the text
        // returned is never trimmed.
        if (!getIntent().getBooleanExtra("allow_empty_string", false) && entry.getText().toString().trim().length() == 0) {
            UiUtils.showError(this, getString(R.string.empty_text_not_allowed));
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("comment_text", entry.getText().toString());
        setResult(RESULT_OK, intent);

        // Toggles the keyboard that onCreate forced open, so it does not linger after the activity
        // finishes.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 1 is the scanner launched below. Its result is appended after any text
            // already typed, not put in place of it.
            if (requestCode == 1) {
                String contents = data.getStringExtra("SCAN_RESULT");
                EditText entry = (EditText) findViewById(R.id.textentry);
                entry.setText(entry.getText().toString() + contents);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_textenter);

        final EditText entry = (EditText) findViewById(R.id.textentry);

        if (getIntent().hasExtra("existing_text")) {
            entry.setText(getIntent().getStringExtra("existing_text"));
        }

        if (getIntent().hasExtra("max_length")) {
            InputFilter[] fArray = new InputFilter[1];
            // setFilters replaces any existing filters with this single length limit.
            fArray[0] = new InputFilter.LengthFilter(getIntent().getIntExtra("max_length", -1));
            entry.setFilters(fArray);
        }

        if (getIntent().hasExtra("html_text")) {
            TextView introText = (TextView)findViewById(R.id.introText);
            introText.setVisibility(View.VISIBLE);
            introText.setText(Html.fromHtml(getIntent().getStringExtra("html_text")));
        } else {
            // INVISIBLE rather than GONE, so the intro keeps its space in the layout even when
            // empty.
            findViewById(R.id.introText).setVisibility(View.INVISIBLE);
        }

        // The input type changes only when the extra is present. Without "multi_line" the field is
        // single-line.
        if (getIntent().hasExtra("text_input_type"))
            entry.setInputType(getIntent().getIntExtra("text_input_type", InputType.TYPE_CLASS_TEXT));
        entry.setSingleLine(!getIntent().getBooleanExtra("multi_line", false));

        entry.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard at once, without waiting for the user to tap the field.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        entry.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits, so one press is not handled twice.
                // Enter submits even in multi-line mode. Returning false lets the event go on to
                // the field's default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitText(entry, inputManager);
                }
                return false;
            }
        });

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitText(entry, inputManager);
            }
        });

        findViewById(R.id.barcodeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the keyboard away before the scanner takes over the screen.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // Asks the scanner for one-dimensional barcode formats only and tells it not to
                // keep a scan history.
                intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                intent.putExtra("SAVE_HISTORY", false);

                // If no installed app handles the scan action, the launch throws. The user is then
                // offered the scanner's store page instead.
                try {
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    PopupDialogs.showYesNoDialog(TextEnterActivity.this,
                            getString(R.string.must_install_barcode),
                            R.string.proceed,
                            R.string.cancel,
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(marketIntent);
                                }
                            },
                            null);
                }
            }
        });
    }
}
