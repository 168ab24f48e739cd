/*
 * Settings screen that shows the current operation mode, whether element names are customized and
 * how many devices are activated, and opens a picker or another activity from each row. A
 * Bluetooth communication test runs as a chain of four steps that share sendCount and filePath: a
 * send-count dialog, the file picker activity, the Bluetooth device picker activity, and then a
 * background loop that repeatedly connects and sends the file's structure. A ProgressTracker ties
 * that loop to its progress dialog, carrying cancellation to the loop and messages back to the
 * dialog. Summaries are rebuilt on create, on resume and after the operation mode changes.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.UiUtils;
import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.database.ElementNames;
import si.melnerix.eurolink.database.AppSettings;
import si.melnerix.eurolink.device.AbstractDevice;

public class SettingsActivity extends Activity {

    /**
     * Runs when a static picker dialog ends, whether an item was picked or the dialog was
     * cancelled.
     */
    public interface Callback {
        public void onDone();
    }

    /**
     * Must run on the UI thread, because the Handler binds to the calling thread's looper.
     * onProgress and onMessage can be called from the background test loop, so they post their
     * dialog updates to that handler rather than touching the dialog directly. Cancelling the
     * dialog sets the tracker's cancelled flag, and the loop checks that flag before each send.
     */
    public static ProgressTracker createProgressListener(final ProgressDialog dialog) {
        final Handler handler = new Handler();

        final ProgressTracker tracker = new ProgressTracker() {
            public void onProgress(final int numberOfRetries) {
                handler.post(new Runnable() {
                    public void run() {
                        String format = dialog.getContext().getString(R.string.bluetooth_retry_format);
                        dialog.setMessage(String.format(format, numberOfRetries));
                        // The counter is only changed inside the posted runnable, so it changes on
                        // the handler's thread alone, and onSuccess later reads it into the result
                        // message.
                        retryCount++;
                    }
                });
            }

            public void onMessage(final String msg) {
                Log.d("Eurolink", "progress info: " + msg);
                handler.post(new Runnable() {
                    public void run() {
                        dialog.setMessage(msg);
                    }
                });
            }

            public void onConnected() {
                // Once a device is connected, back or an outside touch can no longer cancel the
                // dialog, so a session that has started is not interrupted from the UI.
                dialog.setCancelable(false);
            }
        };

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface cancelledDialog) {
                tracker.setCancelled(true);
                dialog.dismiss();
            }
        });
        return tracker;
    }

    /**
     * Fills the three summary rows. The mode and names rows are read synchronously. On an error
     * they show a message but still fall back to "not set" or "non-customized". The device count
     * is loaded through CallAsync and filled in when it arrives.
     */
    private void refreshSummaries() {
        String summary = getString(R.string.notSet);
        try {
            AppSettings.OperationMode currentMode = AppSettings.getOperationMode(this);
            // The switch has no default, so any mode other than Eu or Uk leaves the "not set" text
            // in place.
            switch (currentMode) {
                case Eu:
                    summary = getString(R.string.euOperationMode);
                    break;
                case Uk:
                    summary = getString(R.string.ukOperationMode);
                    break;
            }

        } catch (Exception ex) {
            Log.d("Eurolink", "error", ex);
            UiUtils.showError(this, String.format(getString(R.string.error_format), ex.getMessage()));
        }
        TextView summaryText = (TextView)findViewById(R.id.opModeValue);
        summaryText.setText(summary);

        // hasNames stays false if the lookup throws, so the row then reads as non-customized.
        boolean hasNames = false;
        try {
            hasNames = ElementNames.hasNames(this);
        } catch (Exception ex) {
            Log.d("Eurolink", "error", ex);
            UiUtils.showError(this, String.format(getString(R.string.error_format), ex.getMessage()));
        }

        summaryText = (TextView)findViewById(R.id.elementsUsernamesValue);
        summaryText.setText(hasNames ? getString(R.string.customized) : getString(R.string.nonCustomized));

        CallAsync.callAsync(new CallAsync.DataSource() {
            public Object get() {
                return loadCount();
            }

            // The count is the size of the activated-devices list.
            public Integer loadCount() {
                return ActivatedDevices.getActivatedDevices(SettingsActivity.this).size();
            }
        }, new CallAsync.Callback<Integer>() {
            public void onFailure(Exception error) {
                Log.d("Eurolink", "error", error);
                UiUtils.showError(SettingsActivity.this, String.format(getString(R.string.error_format), error.getMessage()));
            }

            public void onSuccess(Integer result) {
                TextView devicesText = (TextView)findViewById(R.id.connectedDevicesValue);
                devicesText.setText(String.format(getString(R.string.activated_devices_info), result));
            }
        });
    }

    /**
     * Both values are set by the test pickers, read by runTest, and saved in onSaveInstanceState
     * so that a recreated activity can finish the chain.
     */
    private String filePath;
    private int sendCount;

    /**
     * Runs sendCount attempts in the background. A failure in one attempt is counted and does not
     * end the loop, while cancellation or a file read error ends the whole test through onFailure.
     * For example, sendCount 10 with 2 failed sends gives attempts 10, failures 2 and a success
     * rate of 80.
     */
    private void runBluetoothTest(final BluetoothDevice device) {
        final ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.show();

        final ProgressTracker tracker = createProgressListener(progressBar);

        CallAsync.callAsync(new CallAsync.DataSource() {
            @Override
            public Object get() throws Exception {
                return runTest();
            }

            public TestResult runTest() throws Exception {
                // The file is read once, before any attempt, so a read error throws out of runTest
                // with no attempt counted.
                EulFileStore.FileData fileData = EulFileStore.readEulFile(SettingsActivity.this, filePath);
                TestResult result = new TestResult();
                for (int i = 0; i < sendCount; i++) {
                    // Cancellation is only seen between attempts, and once connected the dialog
                    // cannot be cancelled, so a send that has started always runs to its end.
                    if (tracker.isCancelled())
                        throw new BluetoothCommunicator.CancelledException(SettingsActivity.this);
                    result.attempts++;
                    // dev stays null when connect throws, so the finally block only ends a session
                    // that was actually opened.
                    AbstractDevice dev = null;
                    try {
                        AbstractDevice.ConnectedDevice contacted = AbstractDevice.connect(SettingsActivity.this, device, tracker);
                        dev = contacted.device;
                        dev.sendStructure(SettingsActivity.this, device, contacted.charset, fileData.items, true, tracker);
                    } catch (Exception ex) {
                        Log.d("Eurolink", "failure for one send", ex);
                        result.failures++;
                    } finally {
                        if (dev != null)
                            dev.endSession(SettingsActivity.this, device);
                    }

                    // Reports the 1-based attempt number, for example "3 of 10" after the third
                    // pass.
                    tracker.onMessage(String.format(getString(R.string.bluetooth_test_progress_format), i + 1, sendCount));
                    // Waits 4000 ms after every attempt, including the last. An interruption
                    // throws out of the loop, and the test then ends through onFailure.
                    Thread.sleep(4000);
                }
                return result;
            }
        }, new CallAsync.Callback<TestResult>() {
            public void onFailure(Exception error) {
                progressBar.dismiss();
                Log.d("Eurolink", "error", error);
                UiUtils.showError(SettingsActivity.this, String.format(getString(R.string.error_format), error.getMessage()));
            }

            public void onSuccess(TestResult result) {
                progressBar.dismiss();

                // Integer division truncates, so 3 attempts with 1 failure gives 2*100/3 = 66.
                int successRate = (result.attempts - result.failures) * 100 / result.attempts;
                String message = String.format(getString(R.string.bluetooth_test_result_format),
                        result.attempts,
                        result.failures,
                        successRate,
                        tracker.retryCount);
                // The summary is shown through UiUtils.notifyError with a dismiss callback that
                // does nothing.
                UiUtils.notifyError(SettingsActivity.this, message, new UiUtils.DismissCallback() {
                    public void onDismiss() {}
                });
            }
        });
    }

    /**
     * Static, so it needs only a Context, and callback may be null. Item 0 stands for Eu and item
     * 1 for Uk. Picking an item saves the mode even if it has not changed, then calls callback and
     * closes the dialog.
     */
    public static void showOperationModePicker(final Context context, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.pickOperationMode));

        final String[] choices = new String[] {
            context.getString(R.string.euOperationMode),
            context.getString(R.string.ukOperationMode)
        };

        // -1 leaves no item preselected, which is what shows when the mode is neither Eu nor Uk or
        // cannot be read.
        int checked = -1;
        try {
            AppSettings.OperationMode currentMode = AppSettings.getOperationMode(context);
            switch (currentMode) {
                case Eu:
                    checked = 0;
                    break;
                case Uk:
                    checked = 1;
                    break;
            }
        } catch (Exception ex) {
            Log.d("Eurolink", "error", ex);
            UiUtils.showError(context, String.format(context.getString(R.string.error_format), ex.getMessage()));
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onDone();
            }
        });
        builder.setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any index other than 0 maps to Uk.
                AppSettings.OperationMode value = which == 0 ? AppSettings.OperationMode.Eu : AppSettings.OperationMode.Uk;

                try {
                    AppSettings.setOperationMode(context, value);
                } catch (Exception ex) {
                    Log.d("Eurolink", "error", ex);
                    UiUtils.showError(context, String.format(context.getString(R.string.error_format), ex.getMessage()));
                }
                // The callback still runs when saving failed, so callers refresh after an error
                // too.
                if (callback != null)
                    callback.onDone();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * First step of the test chain. Picking a count stores it and moves on to the file picker,
     * while cancelling ends the chain with sendCount unchanged.
     */
    private void showSendCountPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pick_number_sending));

        final String[] counts = new String[] {
                "10", "20", "30", "40", "50", "75", "100", "200", "300"
        };
        builder.setSingleChoiceItems(counts, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The count is parsed back from the label, so "75" gives 75. Every choice is at
                // least 10, so a test started here always has attempts greater than zero.
                sendCount = Integer.parseInt(counts[which]);
                pickFile();
            }
        });
        builder.create().show();
    }

    /**
     * The choice is stored as the boolean "oldbtconnectionmethod", true for item 0 (old method)
     * and false for item 1. The default is false, so the new method shows as checked until the
     * user picks otherwise.
     */
    public static void showConnectionMethodPicker(final Context context, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.bt_connection_settings));

        final String[] choices = new String[] {
                context.getString(R.string.use_old_bt_connection_method),
                context.getString(R.string.use_new_bt_connection_method)
        };

        int checked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "oldbtconnectionmethod", false) ? 0 : 1;

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (callback != null)
                    callback.onDone();
            }
        });
        builder.setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // commit() writes the preference synchronously, before the callback runs
                        // and the dialog closes.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                                "oldbtconnectionmethod", true).commit();
                        break;
                    case 1:
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                                "oldbtconnectionmethod", false).commit();
                        break;
                }
                if (callback != null)
                    callback.onDone();
                dialog.dismiss();
            }

        });
        builder.create().show();
    }

    /**
     * Second step of the test chain; onActivityResult receives the result under REQUEST_FILE_CODE.
     */
    private void pickFile() {
        Intent intent = new Intent(this, FilePickerActivity.class);
        startActivityForResult(intent, REQUEST_FILE_CODE);
    }

    /**
     * The two request codes tell the file step apart from the device step in onActivityResult.
     */
    private static final int REQUEST_FILE_CODE = 1;
    private static final int REQUEST_BT_DEVICE_CODE = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled picker, ends the chain quietly and leaves
        // the earlier choices in place.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_FILE_CODE) {
            // file picked
            Bundle bundle = data.getExtras();
            // The path arrives under "file_picked", and the device picker opens at once as the
            // third step.
            filePath = bundle.getString("file_picked");

            Intent intent = new Intent(this, PickBluetoothDeviceActivity.class);
            startActivityForResult(intent, REQUEST_BT_DEVICE_CODE);
        }
        else if (requestCode == REQUEST_BT_DEVICE_CODE) {
            // Final step: the chosen device is tested with the filePath and sendCount chosen
            // earlier in the chain.
            BluetoothDevice device = (BluetoothDevice)data.getExtras().get("bt_device_extrakey");
            runBluetoothTest(device);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The communication test's choices outlive a recreation while a picker is open.
        outState.putInt("send_count", sendCount);
        // These keys must match the ones that onCreate reads back.
        outState.putString("file_picked", filePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent.
        if (savedInstanceState != null) {
            sendCount = savedInstanceState.getInt("send_count");
            filePath = savedInstanceState.getString("file_picked");
        }
        // requestWindowFeature must be called before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        StructureDisplayActivity.setStripedBackground(this, findViewById(R.id.device_structure_root));

        final SettingsActivity theActivity = this;
        // Created on the UI thread, so runnables posted to it run there.
        final Handler handler = new Handler();
        findViewById(R.id.opModeSetting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOperationModePicker(theActivity, new Callback() {
                    public void onDone() {
                        // onDone is called before the picker calls dialog.dismiss(). Posting the
                        // work therefore runs it after the dialog has closed and the click has
                        // been handled.
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    // A failed delete is reported, but the copy and the refresh
                                    // below still run.
                                    EurolinkActivity.deleteVersionFile(theActivity);
                                } catch (Exception ex) {
                                    Log.d("Eurolink", "error", ex);
                                    UiUtils.showError(theActivity, String.format(getString(R.string.error_format), ex.getMessage()));
                                }

                                EurolinkActivity.copyHelpAndDemoFilesToSd(theActivity);

                                // update podatke
                                refreshSummaries();
                            }
                        });
                    }
                });
            }
        });

        findViewById(R.id.communicationBT).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null callback is passed because no summary on this screen reflects the
                // connection method.
                showConnectionMethodPicker(theActivity, null);
            }

        });

        findViewById(R.id.elementsUsernamesSetting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(theActivity, CustomElementsNamesActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.connectedDevicesSetting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(theActivity, ActivatedDevicesActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.communicationTestSetting).setVisibility(View.GONE);
        findViewById(R.id.communicationTestSetting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSendCountPicker();
            }
        });

        // onResume follows and refreshes again. That second refresh is what picks up changes made
        // in the names and devices activities when the user comes back.
        refreshSummaries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSummaries();
    }


    /**
     * Totals for one test run; failures never exceed attempts, since each failure follows an
     * attempt increment.
     */
    private static class TestResult {
        public int attempts;
        public int failures;
    }

    /**
     * Shared between the UI-thread dialog and the background loop. cancelled is set from the
     * dialog's cancel listener and polled by the loop. responding starts false and, once
     * setResponding is called, stays true, with nothing here resetting it. Subclasses supply the
     * progress callbacks.
     */
    private static abstract class ProgressTracker implements BluetoothCommunicator.ProgressListener {
        public int retryCount;
        private boolean cancelled = false;
        private boolean responding = false;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isResponding() {
            return responding;
        }

        @Override
        public void setResponding() {
            responding = true;
        }
    }
}
