/*
 * Decides whether the release-notes dialog is due by comparing the app's versionCode with the one
 * last recorded in private shared preferences, and records the code when the dialog is built.
 * Callers check isDue, then call createDialog and show its result.
 */
package si.melnerix.eurolink.releasenotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import si.melnerix.eurolink.R;

/**
 * The notes on what is new in this version, shown once per versionCode.
 */
public class ReleaseNotes {
    private static final String PREFS = "release_notes";
    private static final String SHOWN_VERSION = "shown_version";

    private final Context context;
    private final int versionCode;

    public ReleaseNotes(Context context) {
        this.context = context;
        int code;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info the code is 0. That still differs from the default -1, so the
            // notes count as due.
            code = 0;
        }
        this.versionCode = code;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True until the notes of this versionCode have been shown.
     */
    public boolean isDue() {
        return prefs().getInt(SHOWN_VERSION, -1) != versionCode;
    }

    /**
     * Builds the notes dialog and marks this versionCode as shown.
     */
    public AlertDialog createDialog() {
        // The code is recorded before the dialog is even shown, so the notes are not offered again
        // even if the dialog is never displayed.
        prefs().edit().putInt(SHOWN_VERSION, versionCode).apply();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.release_notes_title)
                .setMessage(R.string.release_notes_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
