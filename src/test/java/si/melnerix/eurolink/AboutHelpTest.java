/*
 * Tests the About and Help actions of the main screen under Robolectric. About must show the
 * version, and its More button must open the news page listing the activated devices. Help must
 * open the mode's PDF manual, ask for a mode first, or offer to install a viewer. Each test starts
 * the app through StartedAppTestBase and checks the intents the activity asks Android to start.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

import si.melnerix.eurolink.database.ActivatedDevices;

public class AboutHelpTest extends StartedAppTestBase {
    @Test
    public void aboutShowsVersionAndMoreOpensNews() throws Exception {
        EurolinkActivity main = firstStart(0);
        // These two names are what the news link must list, in the order they were added.
        ActivatedDevices.addDevice(app, "Tester A", "82", "21001234", "KEY", "UTF-8");
        ActivatedDevices.addDevice(app, "Tester B", "83", "21005678", "KEY", "UTF-8");
        main.findViewById(R.id.aboutAction).performClick();
        idle();
        Dialog about = lastPopup();
        assertEquals(main.getString(R.string.about), ((TextView) about.findViewById(R.id.title)).getText().toString());
        assertEquals("Eurolink version 1.0", popupText(about));
        assertEquals(main.getString(R.string.more), ((TextView) about.findViewById(R.id.cancelBtn)).getText().toString());
        about.findViewById(R.id.cancelBtn).performClick();
        idle();
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, news.getAction());
        // Names are joined by commas with no spaces, and version 1 matches the 1.0 shown in the
        // About text.
        assertEquals(Uri.parse(main.getString(R.string.newsBaseUrl) + "?devices=Tester A,Tester B&version=1"), news.getData());
    }

    @Test
    public void helpOpensModesManualInPdfViewer() throws Exception {
        EurolinkActivity main = firstStart(1);
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.ViewerActivity");
        // Registers a viewer activity that accepts application/pdf with the default category, so
        // the help intent resolves to an installed app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        main.findViewById(R.id.helpAction).performClick();
        idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The mode chosen by firstStart(1) selects the UK manual, opened from the app's eurolink
        // folder.
        assertEquals(Uri.fromFile(new File(eurolinkDir(), "user_manual_uk.pdf")), view.getData());
    }

    @Test
    public void helpWithoutViewerPromptsInstallAndWithoutModeAsksForIt() throws Exception {
        // launch starts the app without a mode, so Help must refuse and start nothing.
        EurolinkActivity main = launch();
        main.findViewById(R.id.helpAction).performClick();
        idle();
        assertEquals(main.getString(R.string.pleaseChooseOpModeEuUkFirst), lastError());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A fresh start with a mode but no PDF viewer registered leads to the install prompt
        // instead.
        main = firstStart(0);
        main.findViewById(R.id.helpAction).performClick();
        idle();
        Dialog prompt = lastPopup();
        assertEquals(main.getString(R.string.must_install_pdf_viewer), popupText(prompt));
        prompt.findViewById(R.id.okBtn).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.adobe.reader"), shadowOf(main).getNextStartedActivity().getData());
    }
}
