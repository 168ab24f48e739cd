/*
 * Runs the start screen that leads into structure editing: it opens .eul files, downloads a
 * structure from a Bluetooth device, or starts a new one, and in each case fills Session and
 * launches StructureDisplayActivity with a "structure_source" extra. Child pickers are started
 * with request codes, and onActivityResult routes their results, chaining the file picker, device
 * picker and device contact steps. On start it asks for runtime permissions and creates the
 * eurolink folder on external storage. It copies the user manual and demo files there once per
 * upgrade level, tracked by a .app_version file and shared preference counters. When launched with
 * the openFromHandymanExtra flag it works in a return-result mode that reports the edited path and
 * whether the file changed.
 */
package si.melnerix.eurolink;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.FileUtils;
import com.rendaro.androidutils.UiUtils;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import si.melnerix.eurolink.releasenotes.ReleaseNotes;
import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.database.AppSettings;
import si.melnerix.eurolink.device.AbstractDevice;

public class EurolinkActivity extends AppCompatActivity {
    /**
     * Selects the file name prefix used by createUniqueFilePath.
     */
    private enum FileNameMode { NewStructure, Download };
    /**
     * Builds the first free path of the form <external storage>/eurolink/<prefix><n>.eul, counting
     * n from 1. A number counts as taken if either the .eul file or the data directory
     * EulFileStore.getDataDirPath derives from it exists. Example: with Structure1.eul and
     * Structure2.eul present, NewStructure mode returns .../eurolink/Structure3.eul. The loop has
     * no upper bound and stops only when a free number is found; nothing is created on disk.
     */
    private String createUniqueFilePath(FileNameMode mode) {
        final String defDir = Environment.getExternalStorageDirectory() + "/eurolink/";
        String ext = ".eul";
        String prefix;

        switch (mode) {
            case NewStructure:
                prefix = "Structure";
                break;

            case Download:
                prefix = "Download";
                break;

            default:
                // Reached only for an enum value that has no prefix case above.
                throw new Error("Unknown new filename mode: " + mode);
        }

        int num = 1;
        String currentFullPath = null;
        boolean foundUnique = false;
        while (!foundUnique) {
            currentFullPath = defDir + prefix + num + ext;
            if (!new File(currentFullPath).exists() && !new File(EulFileStore.getDataDirPath(currentFullPath)).exists()) {
                foundUnique = true;
            }
            // The counter also moves past the free number, but currentFullPath already holds the
            // found path, so the result is unaffected.
            num++;
        }

        return currentFullPath;
    }

    /**
     * Snapshot of the file opened or created, taken at that moment; onActivityResult asks it
     * hasChanged() when the editor returns under reopenRequestCode. Null until a file is opened or
     * created.
     */
    private FileChangeChecker currentDocument;

    /**
     * Request codes matched in onRequestPermissionsResult, where their results are only logged.
     */
    private final int bluetoothPermissionRequest = 2911;
    private final int cameraPermissionRequest = 2912;
    private final int audioPermissionRequest = 2913;

    /**
     * Reads a structure from the given Bluetooth device through Session.runCommand, showing a
     * progress dialog for the whole call. On success the elements, fields and charset become the
     * session, and the editor opens with pendingFilePath as its source; that is the save path
     * chosen before the device was picked. On failure the dialog is closed and the error shown.
     */
    private void contactDevice(BluetoothDevice device) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.show();
        // Created on the UI thread here, so progress reports arriving on another thread can be
        // posted back to update the dialog.
        final Handler handler = new Handler();
                final BluetoothCommunicator.ProgressListener progressListener = StructureDisplayActivity.createProgressCallback(progressDialog);

        Session.runCommand(EurolinkActivity.this, device, new AbstractDevice.ProgressListener() {
                    @Override
                    public void onProgress(final int percent) {
                        // Dialog updates must run on the UI thread, hence the post. Example: a
                        // report of 40 shows "40%".
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(percent + "%");
                            }
                        });
                    }
                }
                , progressListener, new CallAsync.Callback<AbstractDevice.ProbeData>() {
                    @Override
                    public void onFailure(Exception ex) {
                        progressDialog.dismiss();

                        String errorMessage = String.format(getString(R.string.error_format), ex.getMessage());

                        // A cancellation shows its own message as is, without the error_format
                        // wrapping used for other failures.
                        if (ex instanceof BluetoothCommunicator.CancelledException) {
                            errorMessage = ex.getMessage();
                        }

                        UiUtils.showError(EurolinkActivity.this, errorMessage);

                        Log.d("Eurolink", "contactDevice", ex);
                    }

                    @Override
                    public void onSuccess(AbstractDevice.ProbeData result) {
                        progressDialog.dismiss();

                        // A structure with unrecognised elements is still opened; the user only
                        // gets a warning.
                        if (result.info.valid == false) {
                            UiUtils.showError(EurolinkActivity.this
                                        , getString(R.string.parse_didnt_recognize_some_elements));
                        }

                        // The file version is null because this structure came from a device, not
                        // from a file.
                        Session.setSession(result.elements, null, result.fields, result.charset);

                        Intent intent = new Intent(EurolinkActivity.this, StructureDisplayActivity.class);

                        intent.putExtra("structure_source", pendingFilePath);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Save path picked in the download flow (requestCodeDownloadFile). It is held until the device
     * read in contactDevice succeeds and is then passed on to the editor.
     */
    private String pendingFilePath;

    /**
     * Reads an .eul file off the UI thread via EulFileStore.readEulFile. On success it records the
     * file as current, puts its items, version, report comments and charset into Session and opens
     * the editor. In return-result mode the editor is started with reopenRequestCode, so its
     * return ends this activity with a result; otherwise it is a plain start.
     */
    private void openFile(final String path) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.show();

        CallAsync.callAsync(new CallAsync.DataSource<EulFileStore.FileData>() {
            @Override
            public EulFileStore.FileData get() throws Exception {
                return EulFileStore.readEulFile(EurolinkActivity.this, path);
            }
        }, new CallAsync.Callback<EulFileStore.FileData>() {
            @Override
            public void onSuccess(EulFileStore.FileData fd) {
                progress.dismiss();

                // Partial parse: warn, but keep opening.
                if (fd.state.valid == false) {
                    UiUtils.showError(EurolinkActivity.this
                            , getString(R.string.parse_didnt_recognize_some_elements));
                }

                File f = new File(path);

                // Both are set before the editor starts, so finishWithResult can report this path
                // and the change check compares against the file as it was on open.
                currentFilePath = path;
                currentDocument = new FileChangeChecker(path);

                // fd.reportComments fills the same Session slot that contactDevice fills with the
                // device fields.
                Session.setSession(fd.items, fd.version, fd.reportComments, fd.charset);

                Intent intent = new Intent(EurolinkActivity.this, StructureDisplayActivity.class);
                intent.putExtra("structure_source", f.getAbsolutePath());

                if (returnForResult) {
                    startActivityForResult(intent, reopenRequestCode);
                } else {
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                progress.dismiss();
                UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_format), ex.getMessage()));
                Log.d("Eurolink", "open error", ex);
            }
        });
    }

    /**
     * Copies the user manual PDF and the demo .EUL asset matching the operation mode into
     * /eurolink on external storage; for Eu the display language also decides the files. The copy
     * runs in the background and is skipped when isVersionUpToDate reports that the stored version
     * code matches the installed one. Nothing happens when the mode is None or cannot be read,
     * since a failed read leaves the mode at None.
     */
    public static void copyHelpAndDemoFilesToSd(Context c) {
        AppSettings.OperationMode opMode = AppSettings.OperationMode.None;
        try {
            opMode = AppSettings.getOperationMode(c);
        } catch (Exception ex) {
            Log.d("Eurolink", "error", ex);
        }

        if (opMode == AppSettings.OperationMode.None) {
            Log.d("Eurolink", "copyHelpAndDemoFilesToSd(): operation mode not set, bailing out.");
        } else {
            String userManual = null;
            String demoFile = null;

            switch (opMode) {
                case Eu:
                    // getDisplayLanguage names the language in the default locale's own language,
                    // so a German locale yields "Deutsch" and a Polish one "polski". Any other
                    // language in Eu mode gets the generic EU manual and demo.
                    String language = Locale.getDefault().getDisplayLanguage();

                    if (language.contains("Deutsch")) {
                        userManual = "user_manual_de.pdf";
                        demoFile = "Demo_EU_ZVEH_SINA.EUL";
                    } else {
                        if (language.contains("polski")) {
                            userManual = "user_manual_pl.pdf";
                            demoFile = "Demo_EU.EUL";
                        } else {
                            userManual = "user_manual_eu.pdf";
                            demoFile = "Demo_EU.EUL";
                        }
                    }
                    break;

                case Uk:
                    userManual = "user_manual_uk.pdf";
                    demoFile = "Demo_UK.EUL";
                    break;

                default:
                    Log.d("Eurolink", "op mode is not eu nor uk!? " + opMode);
                    break;
            }

            final ProgressDialog progress = new ProgressDialog(c);
            // Must be created on a thread with a looper; the background task uses it to show the
            // dialog.
            final Handler handler = new Handler();
            final Context context = c;
            // Final copies so the anonymous background task can capture them.
            final String manualName = userManual;
            final String demoName = demoFile;

            CallAsync.callAsync(new CallAsync.DataSource<Void>() {
                @Override
                public Void get() throws Exception {
                    if (!isVersionUpToDate(context)) {

                        // The dialog is shown only when a copy is actually needed. It is posted
                        // because get() runs off the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.show();
                            }
                        });

                        final String userManualPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/" + manualName;
                        File userManFile = new File(userManualPath);
                        FileUtils.copyAsset(context, manualName, userManFile);

                        final String demoEulPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/" + demoName;
                        File demoEulfile = new File(demoEulPath);
                        FileUtils.copyAsset(context, demoName, demoEulfile);

                        // Written only after both copies succeed; if a copy throws, no version
                        // file is written, so the next call tries again.
                        writeVersionFile(context);
                    }

                    return null;
                }
            }, new CallAsync.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    progress.dismiss();
                }

                @Override
                public void onFailure(Exception ex) {
                    progress.dismiss();
                    Log.d("Eurolink", "error", ex);
                    UiUtils.showError(context, String.format(context.getString(R.string.error_format), ex.getMessage()));
                }
            });
        }
    }

    /**
     * Intent extra key; a true boolean under it switches the activity into return-result mode in
     * onCreate.
     */
    public String openFromHandymanExtra = "OpenFromHandyman";
    /**
     * Result extra key carrying the path of the edited file.
     */
    public String returnedFilePathExtra = "EurolinkReturnedFilePath";
    /**
     * Static, so it outlives this instance. It is set in onCreate for the return-result launch and
     * cleared in finishWithResult. openFile and the new-file flow read it to decide whether the
     * editor is started for a result.
     */
    private static boolean returnForResult = false;
    private int defaultRequestCode = 14124;
    private String currentFilePath = "";
    /**
     * Request code used for the editor in return-result mode; its result triggers
     * finishWithResult.
     */
    private int reopenRequestCode = 1123;

    /**
     * Returns RESULT_OK to the caller with the edited path and the change flag. It then clears the
     * current path and the return-result mode before finishing, so a later start does not inherit
     * them.
     */
    private void finishWithResult(boolean fileChanged) {
        Intent result = new Intent();
        result.putExtra(returnedFilePathExtra, currentFilePath);
        result.putExtra(fileChangedExtra, fileChanged);
        setResult(RESULT_OK, result);
        currentFilePath = "";
        returnForResult = false;
        finish();
    }

    private static final String fileChangedExtra = "FileHasChanged";

    /**
     * Removes /eurolink/.app_version if present. isVersionUpToDate then returns false, which
     * forces the next copyHelpAndDemoFilesToSd call to copy again. The delete result is not
     * checked.
     */
    public static void deleteVersionFile(Context context) {
        final String defDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/";
        File eurolinkDir = new File(defDir);
        if (eurolinkDir.exists()) {
            File versionFile = new File(eurolinkDir + "/.app_version");
            if (versionFile.exists()) {
                versionFile.delete();
            }
        }
    }

    /**
     * Evaluation mode means the activated devices list is empty. The flag defaults to true, so a
     * failing device lookup also counts as evaluation mode and blocks the download and
     * new-structure actions.
     */
    public static boolean isEvaluationMode(Context context) {
        boolean evalMode = true;

        try {
            ArrayList<ActivatedDevices.ActivatedDevice> devices = ActivatedDevices.getActivatedDevices(context);
            evalMode = devices.size() == 0;
        } catch (Exception ex) {
            Log.d("Eurolink", "error finding whether evaluation mode", ex);
        }

        return evalMode;
    }



    /**
     * True only when /eurolink exists, /eurolink/.app_version exists and its first line parses to
     * the installed package versionCode. Example: the file holds "57" and the app's versionCode is
     * 58, so the result is false and the files are copied again. An empty file makes readLine
     * return null, and Integer.parseInt then throws NumberFormatException, which propagates to the
     * caller like the declared exceptions.
     */
    private static boolean isVersionUpToDate(Context context) throws PackageManager.NameNotFoundException, IOException {
        boolean returnVal = false;

        final String defDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/";
        File eurolinkDir = new File(defDir);
        if (!eurolinkDir.exists()) {
            Log.i("EUROLINK", "No eurolink directory file !!!!");
            returnVal = false;
        } else {
            File versionFile = new File(eurolinkDir + "/.app_version");
            if (!versionFile.exists()) {
                Log.i("EUROLINK", "No version file !!!!");
                returnVal = false;
            } else {
                FileInputStream fstream = new FileInputStream(versionFile);
                DataInputStream din = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(din));
                String readversion = br.readLine();
                // Closing the DataInputStream also closes the FileInputStream beneath it.
                din.close();

                int parsedVersionCode = Integer.parseInt(readversion);

                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (parsedVersionCode != pInfo.versionCode) {
                    Log.i("EUROLINK", "Version changed upgrading !!!!");
                    returnVal = false;
                } else {
                    Log.i("EUROLINK", "Version didnt change not upgrading !!!!");
                    returnVal = true;
                }
            }
        }

        return returnVal;
    }

    /**
     * Creates /eurolink if needed and throws if mkdirs fails. It then writes the installed
     * versionCode as text into .app_version, replacing any earlier content; isVersionUpToDate
     * later compares against this value.
     */
    private static void writeVersionFile(Context context) throws Exception {
        final String defDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/";
        File eurolinkDir = new File(defDir);
        if (!eurolinkDir.exists()) {
            if (!eurolinkDir.mkdirs()) {
                throw new Exception("Error creating: " + defDir);
            }
        }

        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File versionFile = new File(eurolinkDir + "/.app_version");
        FileWriter fw = new FileWriter(versionFile);
        //Buffered writer is used here
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(Integer.toString(pInfo.versionCode));
        bw.close();
    }

    /**
     * Returns the encoding of the last entry in the activated devices list, used as the charset of
     * a new empty structure. An empty list makes get(-1) throw; like any lookup error, that falls
     * back to AbstractDevice.DEFAULT_CHARSET.
     */
    private Charset findLastDeviceEncoding(Context context) {
        Charset lastDeviceEncoding;

        try {
            ArrayList<ActivatedDevices.ActivatedDevice> activated = ActivatedDevices.getActivatedDevices(context);
            lastDeviceEncoding = activated.get(activated.size() - 1).encoding;
        } catch (Exception ex) {
            Log.d("Eurolink", "Error finding the encoding of the last device", ex);
            lastDeviceEncoding = AbstractDevice.DEFAULT_CHARSET;
        }

        return lastDeviceEncoding;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Request code for requestAllPermissions; onRequestPermissionsResult handles its result.
     */
    private final int allPermissionsRequest = 2900;

    /**
     * On API 23 and up, asks for external storage read and write after an explanation dialog. It
     * asks only when the app cannot write system settings and write storage is not yet granted.
     * Code 2909 in onRequestPermissionsResult handles the grant, then creates the folder and
     * copies the files. When nothing is missing, no dialog appears.
     */
    private void requestFileAccessPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            final List<String> permissions = new ArrayList<>();
            final int RC_HANDLE_STORAGE_PERMS = 2909;

            // Settings.System.canWrite reports the separate write-settings permission; storage is
            // requested only when that is also missing.
            if (!Settings.System.canWrite(this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }

            if (!permissions.isEmpty()) {
                AlertDialog.Builder permissionsDialog = new AlertDialog.Builder(this);
                permissionsDialog.setMessage(getString(R.string.file_permission_explanation));
                permissionsDialog.setCancelable(true);
                permissionsDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        final String[] permissionArray = permissions.toArray(new String[permissions.size()]);

                        // requestPermissions exists only from API 23, so the call stays guarded
                        // inside the listener as well.
                        if (Build.VERSION.SDK_INT >= 23) {
                            requestPermissions(permissionArray, RC_HANDLE_STORAGE_PERMS);
                        }
                    }
                });
                permissionsDialog.show();
            }
        }
    }

    /**
     * Name of the shared preferences file that holds the upgrade levels under keys "7" and "15".
     */
    public static final String EUROLINK_VERSION_PREF = "EurolinkVersionPref";

    /**
     * Runs the help and demo copy once per upgrade level. If the value stored under key "7" is
     * below 19, it deletes the version file so the copy cannot be skipped, starts the copy and
     * stores 19. A fresh install reads the default 0 and so copies. The copy is asynchronous, and
     * the level is committed right away without waiting for it to finish.
     */
    private void checkVersionUpgrade() {
        SharedPreferences shPref = getSharedPreferences(EUROLINK_VERSION_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPref.edit();

        int upgradeLevel = shPref.getInt("7", 0);
        if (upgradeLevel < 19) {
            try {
                deleteVersionFile(this);
            } catch (Exception ex) {
                Log.d("Eurolink", "error", ex);
                UiUtils.showError(this, String.format(getString(R.string.error_format), ex.getMessage()));
            }

            Log.d("Eurolink", "Upgrade version changed, copying new files !!!");
            //Copy demo file and user manuals
            copyHelpAndDemoFilesToSd(this);

            editor.putInt("7", 19);
            editor.commit();
        } else {
            Log.d("Eurolink", "Upgrade version didnt change!!!");
        }
    }

    /**
     * Blocked in evaluation mode. With no operation mode set, the user picks one first, which then
     * leads to the save picker; otherwise the save picker opens directly.
     */
    private void createNewStructure() {
        if (isEvaluationMode(this)) {
            UiUtils.showError(EurolinkActivity.this, getString(R.string.notAvailableEvaluation));
        } else {
            try {
                AppSettings.OperationMode opMode = AppSettings.getOperationMode(this);

                if (opMode == AppSettings.OperationMode.None) {
                    chooseOperationMode();
                } else {
                    pickSaveLocation();
                }
            } catch (Exception ex) {
                UiUtils.showError(this, String.format(getString(R.string.error_format), ex.getMessage()));
            }
        }
    }

    /**
     * Used when no installed app can view PDFs: offers to open the store page of the package in
     * the market URI. Cancel has no action.
     */
    private void promptPdfViewerInstall() {
        PopupDialogs.showYesNoDialog(EurolinkActivity.this, getString(R.string.must_install_pdf_viewer), R.string.proceed, R.string.cancel
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri marketUri = Uri.parse("market://details?id=com.adobe.reader");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                        startActivity(marketIntent);
                    }
                }
                , null
        );
    }

    /**
     * Builds the news URL off the UI thread and opens it in a viewer. Format: newsBaseUrl +
     * "?devices=" + comma-joined device models + "&version=" + versionCode. Example: models A and
     * B with versionCode 42 give base?devices=A,B&version=42; with no devices the result is
     * base?devices=&version=42.
     */
    private void openNewsPage() {
        CallAsync.callAsync(new CallAsync.DataSource<String>() {
            @Override
            public String get() throws PackageManager.NameNotFoundException {
                StringBuilder sb = new StringBuilder(getString(R.string.newsBaseUrl));
                ArrayList<ActivatedDevices.ActivatedDevice> devices = ActivatedDevices.getActivatedDevices(EurolinkActivity.this);

                sb.append("?devices=");

                boolean first = true;
                // first suppresses the comma before the first model.
                for (ActivatedDevices.ActivatedDevice d : devices) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(",");
                    }

                    sb.append(d.model);
                }

                sb.append("&version=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

                return sb.toString();
            }
        }, new CallAsync.Callback<String>() {
            @Override
            public void onSuccess(String result) {
                Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
                startActivity(newsIntent);
            }

            @Override
            public void onFailure(Exception ex) {
                Log.d("Eurolink", "error", ex);
                UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_format), ex.getMessage()));
            }
        });
    }

    /**
     * Opens FilePickerActivity in save mode, pre-filled with a free StructureN.eul path; the
     * chosen path comes back under requestCodeNewFile.
     */
    private void pickSaveLocation() {
        final String defFile = createUniqueFilePath(FileNameMode.NewStructure);
        Intent savePickIntent = new Intent(EurolinkActivity.this, FilePickerActivity.class);
        savePickIntent.putExtra("file_save_mode", true);
        savePickIntent.putExtra("file_save_default_file", defFile);
        startActivityForResult(savePickIntent, requestCodeNewFile);
    }

    /**
     * Single-choice dialog with no item preselected (-1); tapping index 0 stores Eu and index 1
     * stores Uk. A successful save closes the dialog, tells the user the mode can be changed in
     * settings and continues to the save picker. If saving throws, the dialog stays open and the
     * error is shown.
     */
    private void chooseOperationMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pickOperationMode));
        builder.setSingleChoiceItems(new String[] { getString(R.string.euOperationMode), getString(R.string.ukOperationMode) }
                , -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.OperationMode newOpMode = AppSettings.OperationMode.None;
                        if (which == 0) {
                            newOpMode = AppSettings.OperationMode.Eu;
                        } else if (which == 1) {
                            newOpMode = AppSettings.OperationMode.Uk;
                        }

                        try {
                            AppSettings.setOperationMode(EurolinkActivity.this, newOpMode);
                            dialog.dismiss();

                            UiUtils.notifyError(EurolinkActivity.this, getString(R.string.youCanChangeOpModeLaterInSettings));

                            pickSaveLocation();
                        } catch (Exception ex) {
                            UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_format), ex.getMessage()));
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On API 23 and up, collects each missing permission among storage, Bluetooth admin, coarse
     * location, camera and audio recording. Storage is added under the same condition as in
     * requestFileAccessPermission. All are requested together under allPermissionsRequest after an
     * explanation dialog.
     */
    private void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            final List<String> permissions = new ArrayList<>();

            if (!Settings.System.canWrite(this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            if (!permissions.isEmpty()) {
                AlertDialog.Builder permissionsDialog = new AlertDialog.Builder(this);
                permissionsDialog.setMessage(getString(R.string.permission_explanation));
                permissionsDialog.setCancelable(true);
                permissionsDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        final String[] permissionArray = permissions.toArray(new String[permissions.size()]);

                        if (Build.VERSION.SDK_INT >= 23) {
                            requestPermissions(permissionArray, allPermissionsRequest);
                        }
                    }
                });
                permissionsDialog.show();
            }
        }
    }

    /**
     * Only for a German display language, copies the German demo file to /eurolink once per
     * upgrade level: a value under key "15" below 19 triggers the copy and is then set to 19. A
     * failed copy is printed and skipped. The level is still stored, so the copy is not retried on
     * later starts.
     */
    public void copyGermanDemoFiles(Context context) {
        String language = Locale.getDefault().getDisplayLanguage();

        if (language.contains("Deutsch")) {
            int demoLevel = 1;
            SharedPreferences shPref = getSharedPreferences(EUROLINK_VERSION_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shPref.edit();

            demoLevel = shPref.getInt("15", 0);
            if (demoLevel < 19) {
                Log.d("Eurolink", "Copying new DE demo file.");

                final String[] demoFiles = {"Demo_EU_ZVEH_SINA.EUL"};

                for (String df : demoFiles) {
                    final String demoEulPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/" + df;
                    File demoEulfile = new File(demoEulPath);

                    try {
                        FileUtils.copyAsset(context, df, demoEulfile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                editor.putInt("15", 19);
                editor.commit();
            } else {
                Log.d("Eurolink", "Version didnt chenge DE demo files stays the same.");
            }
        }
    }

    /**
     * Continues the multi-step flows by request code; any result other than RESULT_OK is ignored
     * and the activity stays as it was. Open: the picked path is loaded. Download: the picked save
     * path is kept in pendingFilePath and the Bluetooth device picker starts; its result then
     * triggers contactDevice. New: an empty-structure session is set and the editor opened.
     * Reopen: the editor has returned in return-result mode, and the activity finishes with a
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeOpenFile) {
                openFile(data.getExtras().getString("file_picked"));
            } else if (requestCode == requestCodeDownloadFile) {
                pendingFilePath = data.getExtras().getString("file_picked");
                startActivityForResult(new Intent(this, PickBluetoothDeviceActivity.class), requestCodeDeviceForDownload);
            } else if (requestCode == requestCodeDeviceForDownload) {
                contactDevice((BluetoothDevice) data.getExtras().get("bt_device_extrakey"));
            } else if (requestCode == requestCodeNewFile) {
                String newFile = data.getExtras().getString("file_picked");
                currentFilePath = newFile;
                // A fresh snapshot for each new file, so the change check compares against the
                // state right after the path was picked.
                currentDocument = new FileChangeChecker(newFile);
                // A new structure starts with an empty item list and no file version or device
                // info. It uses the encoding of the last activated device.
                Session.setSession(new ArrayList<Item>(), null, null, findLastDeviceEncoding(this));
                final Intent intent = new Intent(EurolinkActivity.this, StructureDisplayActivity.class);
                intent.putExtra("structure_source", newFile);
                if (returnForResult) {
                    startActivityForResult(intent, reopenRequestCode);
                } else {
                    startActivity(intent);
                }
            } else if (requestCode == reopenRequestCode) {
                // With no snapshot to compare against, the file is reported as changed.
                boolean fileHasChanged = true;
                if (currentDocument != null) {
                    fileHasChanged = currentDocument.hasChanged();
                }

                finishWithResult(fileHasChanged);
            }
        }
    }

    /**
     * Handles the results of the permission dialogs. Each branch looks only at the first grant
     * result, which belongs to whichever permission was listed first in the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A denial only shows a toast; the activity keeps running.
            case allPermissionsRequest: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permissions", "Granted");
                } else {
                    Toast.makeText(getApplicationContext(), "Without this permissions application cant work. Please restart and grant permissions", Toast.LENGTH_LONG).show();
                    Log.e("Permissions", "Denied");
                }
                return;
            }

            // Matches RC_HANDLE_STORAGE_PERMS from requestFileAccessPermission. A grant runs the
            // same folder creation and file copies that onCreate runs when storage is already
            // granted. A denial finishes the activity.
            case 2909:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File eurolinkDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/");
                    if (!eurolinkDir.exists()) {
                        if (!eurolinkDir.mkdirs()) {
                            UiUtils.showError(EurolinkActivity.this, getString(R.string.error_creating_default_folder));
                        }
                    }

                    //Copy demo file and user manuals
                    checkVersionUpgrade();

                    //Copy german demo file
                    copyGermanDemoFiles(EurolinkActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), "Without file read/write permissions application cant work. Please restart and grant permission", Toast.LENGTH_LONG).show();
                    // Ends the activity; the toast asks the user to restart and grant access.
                    EurolinkActivity.this.finish();
                    Log.e("File permission", "Denied");
                }
                break;
            case bluetoothPermissionRequest:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Bluetooth Granted");
                } else {
                    Log.e("Permission", "Bluetooth Denied");
                }
                return;

            case cameraPermissionRequest:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Camera Granted");
                } else {
                    Log.e("Permission", "Camera Denied");
                }
                return;

            case audioPermissionRequest:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Audio Granted");
                } else {
                    Log.e("Permission", "Audio Denied");
                }
                return;

            default:
                break;
        }
    }

    /**
     * Sets up the start screen and the one-off storage work, then wires the six main buttons and
     * clears leftover clipboard and shared temp files. Last it handles the launch state: a missing
     * operation mode brings up the mode picker, ACTION_VIEW opens the given file, and the
     * openFromHandymanExtra flag switches on return-result mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        ReleaseNotes rn = new ReleaseNotes(this);
        if (rn.isDue()) {
            AlertDialog ad = rn.createDialog();
            ad.show();
        }

        // Below API 23, permissions are granted at install, so the folder and file setup runs at
        // once; from 23 on it runs once storage access is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            requestAllPermissions();
        }
        // If storage is already usable, the folder is created and the files copied right away.
        // Otherwise this work waits for the grant in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File eurolinkDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/");
            if (!eurolinkDir.exists()) {
                if (!eurolinkDir.mkdirs()) {
                    UiUtils.showError(EurolinkActivity.this, getString(R.string.error_creating_default_folder));
                }
            }

            //Copy demo file and user manuals
            checkVersionUpgrade();

            //Cppy demo file for DE users
            copyGermanDemoFiles(EurolinkActivity.this);
        }

        findViewById(R.id.openEulAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EurolinkActivity.this, FilePickerActivity.class);
                startActivityForResult(intent, requestCodeOpenFile);
            }
        });

        findViewById(R.id.downloadFromDeviceAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEvaluationMode(EurolinkActivity.this)) {
                    UiUtils.showError(EurolinkActivity.this, getString(R.string.notAvailableEvaluation));
                } else {
                    // The save location is picked first; the device is picked after the picker
                    // returns under requestCodeDownloadFile.
                    final String defFile = createUniqueFilePath(FileNameMode.Download);
                    Intent saveIntent = new Intent(EurolinkActivity.this, FilePickerActivity.class);
                    saveIntent.putExtra("file_save_mode", true);
                    saveIntent.putExtra("file_save_default_file", defFile);
                    startActivityForResult(saveIntent, requestCodeDownloadFile);
                }
            }
        });

        findViewById(R.id.newEulAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewStructure();
            }
        });

        findViewById(R.id.settingsAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EurolinkActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.aboutAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupDialogs.PopupOptions opts = new PopupDialogs.PopupOptions();
                opts.titleResId = R.string.about;
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("Eurolink", "error when getting the package version!?", e);
                }

                // The Close button has no action; More opens the news page.
                PopupDialogs.showYesNoDialog(EurolinkActivity.this
                        , String.format(getString(R.string.version_string), pInfo.versionName)
                        , R.string.close, R.string.more
                        , null
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openNewsPage();
                            }
                        }
                        , opts
                );
            }
        });

        // Shared listener for the help button. It chooses the manual file by the same mode and
        // language rules as copyHelpAndDemoFilesToSd and opens it in a PDF viewer, or offers to
        // install one. With no operation mode set, it asks the user to choose one first.
        final View.OnClickListener showUserManual = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.OperationMode opMode = AppSettings.OperationMode.None;
                try {
                    opMode = AppSettings.getOperationMode(EurolinkActivity.this);
                } catch (Exception ex) {
                    Log.d("Eurolink", "error", ex);
                    UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_format), ex.getMessage()));
                    return;
                }

                String manualName = null;
                switch (opMode) {
                    case Eu:
                        String language = Locale.getDefault().getDisplayLanguage();

                        if (language.contains("Deutsch")) {
                            manualName = "user_manual_de.pdf";
                        } else {
                            if (language.contains("polski")) {
                                manualName = "user_manual_pl.pdf";
                            } else {
                                manualName =  "user_manual_eu.pdf";
                            }
                        }
                        break;

                    case Uk:
                        manualName =  "user_manual_uk.pdf";
                        break;

                    default:
                        UiUtils.showError(EurolinkActivity.this, getString(R.string.pleaseChooseOpModeEuUkFirst));
                        return;
                }

                final String finalName = manualName;
                // The background step only builds the File; whether it exists is not checked here.
                CallAsync.callAsync(new CallAsync.DataSource<File>() {
                    @Override
                    public File get() {
                        final String userManualPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/eurolink/" + finalName;
                        return new File(userManualPath);
                    }
                }, new CallAsync.Callback<File>() {
                    @Override
                    public void onSuccess(File result) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(result), "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        PackageManager packageManager = getPackageManager();

                        // queryIntentActivities finds any app able to handle the PDF view intent.
                        // With none, startActivity would throw ActivityNotFoundException, so the
                        // install prompt is shown instead.
                        if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                            startActivity(intent);
                        } else {
                            promptPdfViewerInstall();
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        Log.d("Eurolink", "error", ex);
                        UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_format), ex.getMessage()));
                    }
                });
            }
        };

        findViewById(R.id.helpAction).setOnClickListener(showUserManual);

        // Leftover clipboard contents from an earlier run are cleared on every start. A failure is
        // shown but does not stop startup.
        try {
            ClipboardOperations.clearClipboardFolder();
        } catch (Exception ex) {
            Log.d("Eurolink", "error clearing clipboard", ex);
            UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_clearing_clipboard_format), ex.getMessage()));
        }

        try {
            // Deletes the directory of files shared from the picker, if present, on every start.
            File tempFile = new File(FilePickerActivity.sharedFilesPath());
            if (tempFile.exists()) {
                FileUtils.deleteRecursively(tempFile);
            }
        } catch (Exception ex) {
            Log.d("Eurolink", "error clearing temp zip file", ex);
            UiUtils.showError(EurolinkActivity.this, String.format(getString(R.string.error_temp_zip_file_format), ex.getMessage()));
        }

        AppSettings.OperationMode opMode = AppSettings.OperationMode.None;

        try {
            opMode = AppSettings.getOperationMode(this);
        } catch (Exception ex) {
            Log.d("Eurolink", "error", ex);
            UiUtils.showError(this, String.format(getString(R.string.error_format), ex.getMessage()));
        }

        // copyHelpAndDemoFilesToSd does nothing while the mode is None, so the copy is started
        // again once the picker is done. On API 23 and up this goes through the storage permission
        // request, whose grant runs the copy; below that the copy runs directly.
        if (opMode == AppSettings.OperationMode.None) {
            final Handler hndl = new Handler();
            SettingsActivity.showOperationModePicker(this, new SettingsActivity.Callback() {
                @Override
                public void onDone() {
                    // Posts to this thread's queue, so the follow-up runs on the UI thread after
                    // the picker callback returns.
                    hndl.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= 23) {
                                requestFileAccessPermission();
                            } else {
                                EurolinkActivity.copyHelpAndDemoFilesToSd(EurolinkActivity.this);
                            }
                        }
                    });
                }
            });
        }

        // A view intent opens the file at the path of its data URI.
        if ((getIntent().getAction() != null) && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            openFile(getIntent().getData().getPath());
        }

        // Started by the Handyman app: the result is returned to it when editing ends
        if (getIntent().hasExtra(openFromHandymanExtra)
            && (getIntent().getBooleanExtra(openFromHandymanExtra, false))) {
            returnForResult = true;
            // An empty path in the data URI starts a new structure instead of opening a file.
            if (getIntent().getData().getPath().length() > 0) {
                openFile(getIntent().getData().getPath());
            } else {
                createNewStructure();
            }
        }
    }

    /**
     * Request codes for the picker flows in onActivityResult; they must stay distinct from each
     * other and from reopenRequestCode.
     */
    private static final int requestCodeOpenFile = 1;
    private static final int requestCodeDownloadFile = 4;
    private static final int requestCodeDeviceForDownload = 2;
    private static final int requestCodeNewFile = 3;
}
