/*
 * Brings the app to the state a user reaches after the first launch, so later tests begin on main
 * with a mode chosen, storage granted and the demo files copied. firstStart replays the mode
 * dialog, the explanation and the permission answer in order. It idles the looper between steps,
 * so each dialog exists before it is clicked. main keeps the launched activity for subclasses, and
 * messages and popups are read from Robolectric's record of the latest toast and dialog.
 */
package si.melnerix.eurolink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The app started the first time as a user does: mode picked, storage granted, files copied. */
public abstract class StartedAppTestBase extends AppTestBase {
    protected EurolinkActivity main;

    protected static File eurolinkDir() {
        return new File(Environment.getExternalStorageDirectory(), "eurolink");
    }

    /**
     * As on a phone: the app may not write system settings (Settings.System.canWrite is false).
     * The static result flag of an earlier test's start from another app is cleared.
     */
    @Before
    public void denyWriteSettings() throws Exception {
        // returnForResult is static, as set(null, …) shows, so it outlives its activity and would
        // carry over between tests. It is reached through reflection.
        java.lang.reflect.Field returnForResult = EurolinkActivity.class.getDeclaredField("returnForResult");
        returnForResult.setAccessible(true);
        returnForResult.set(null, false);
        // The mode is set for this app's own uid and package name.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    /** First start: picks the operation mode (0 EU, 1 UK), OKs the explanation, grants storage. */
    protected EurolinkActivity firstStart(int mode) throws Exception {
        main = launch();
        // The mode picker is the latest dialog right after launch, and the clicked index is the
        // mode.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(mode);
        idle();
        // The explanation is a support-library dialog, so it is cast from the latest dialog
        // instead of being read through ShadowAlertDialog.
        android.support.v7.app.AlertDialog explanation = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Whatever permissions the app asked for are granted, both in the shadow and through
        // onRequestPermissionsResult with every result granted, as a user's answer would.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, granted);
        shadowOf(main).clearNextStartedActivities(); // the system's permission screen, answered above
        idle();
        return main;
    }

    /** Text of the message shown last (UiUtils.showError shows it as a toast). */
    protected static String lastError() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Yes/No popup (PopupDialogs) shown last. */
    protected static Dialog lastPopup() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String popupText(Dialog popup) {
        return ((TextView) popup.findViewById(R.id.text)).getText().toString();
    }
}
