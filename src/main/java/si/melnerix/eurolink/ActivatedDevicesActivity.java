/*
 * Manages the stored list of activated devices. The list is reloaded on every resume and shown as
 * model and serial rows. A long press toggles a row into the selection, and plain taps toggle only
 * while something is selected. The delete button removes every selected record after a yes/no
 * confirmation. Adding a device runs in steps: pick a Bluetooth device (request 1), connect and
 * read its fields, check that it is not already activated, then ask for a number (request 2). That
 * number is verified with LicenseChecker before the record is stored, and the parsed values wait
 * in instance fields between the steps.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaro.androidutils.CallAsync;
import com.rendaro.androidutils.UiUtils;

import java.util.ArrayList;

import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.device.AbstractDevice;

public class ActivatedDevicesActivity extends Activity {

    /**
     * A non-empty selection means selection mode: plain taps toggle rows, the add button is
     * replaced by delete, and the top selection bar shows the count.
     */
    private ArrayList<ActivatedDevices.ActivatedDevice> selectedDevices = new ArrayList<>();
    /**
     * These four fields are filled while activateDevice runs and read later by
     * confirmSerialAndActivate, after the text-entry screen returns, so they carry one activation
     * across that round trip.
     */
    private String modelName;
    private String serialNumber;
    private String deviceName;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_activated_devices);

        StructureDisplayActivity.setStripedBackground(this
                , findViewById(R.id.device_structure_root));

        findViewById(R.id.addConnectedDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivatedDevicesActivity.this, PickBluetoothDeviceActivity.class);
                // Request code 1 makes onActivityResult pass the picked device to activateDevice.
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.deleteConnectedDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupDialogs.showYesNoDialog(ActivatedDevicesActivity.this,
                        getString(R.string.confirm_disable_devices), R.string.confirm, R.string.cancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                disableSelectedDevices();
                            }
                        }
                        , null);
            }
        });

        findViewById(R.id.exit_select_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the selection and refreshing hides the selection bar and brings back
                // the add button.
                selectedDevices.clear();
                refreshList();
            }
        });

        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ActivatedDevices.ActivatedDevice item = (ActivatedDevices.ActivatedDevice)
                        parent.getItemAtPosition(position);

                // Outside selection mode a plain tap does nothing; only a long press can start a
                // selection.
                if (selectedDevices.size() > 0)
                    toggleSelection(item);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ActivatedDevices.ActivatedDevice item = (ActivatedDevices.ActivatedDevice)
                        parent.getItemAtPosition(position);

                toggleSelection(item);

                // Returning true consumes the long press, so the normal click listener does not
                // run as well and toggle the same row back.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the fields from an unfinished activation simply stay
        // until the next one overwrites them.
        if (resultCode == RESULT_OK) {

            if (requestCode == 1) {
                BluetoothDevice device = (BluetoothDevice) data.getExtras().get("bt_device_extrakey");
                activateDevice(device);
            }
            else if (requestCode == 2) {
                // The number typed into TextEnterActivity for request 2 arrives under this key.
                String deviceSerial = data.getExtras().getString("comment_text");
                confirmSerialAndActivate(deviceSerial);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded each time the activity comes to the foreground, which includes
        // returning from the picker and text-entry screens.
        loadActivatedDevices();
    }
    private void loadActivatedDevices() {
        // The progress dialog is dismissed in both onSuccess and onFailure, so it never outlives
        // the load.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();

        CallAsync.callAsync(new CallAsync.DataSource() {

            @SuppressWarnings("unchecked")
            @Override
            public Object get() {
                return loadDevices();
            }

            public ArrayList<ActivatedDevices.ActivatedDevice> loadDevices() {
                return ActivatedDevices.getActivatedDevices(ActivatedDevicesActivity.this);
            }
        }, new CallAsync.Callback<ArrayList<ActivatedDevices.ActivatedDevice>>() {
            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                Log.d("Eurolink", "error", e);
                UiUtils.showError(ActivatedDevicesActivity.this,
                        String.format(getString(R.string.error_format), e.getMessage()));
            }

            @Override
            public void onSuccess(final ArrayList<ActivatedDevices.ActivatedDevice> list) {
                dialog.dismiss();

                final ListView listView = (ListView) findViewById(R.id.list);

                // The serial TextView is the adapter's default text target; getView then
                // overwrites it with entry.serial and fills in the model name.
                ArrayAdapter<ActivatedDevices.ActivatedDevice> adapter = new ArrayAdapter<ActivatedDevices.ActivatedDevice>(ActivatedDevicesActivity.this
                        , R.layout.connected_devices_list_item, R.id.deviceSerialNumber, list) {

                    public View getView(int position, View convertView, ViewGroup parent) {
                        //let default implementation create or reuse view
                        View view = super.getView(position, convertView, parent);

                        // Rows are read from the same list given to the adapter, so position
                        // indexes it directly.
                        final ActivatedDevices.ActivatedDevice entry = list.get(position);

                        TextView deviceModelName = (TextView) view.findViewById(R.id.deviceModelName);
                        deviceModelName.setText(entry.model);

                        TextView deviceSerialNumber = (TextView) view.findViewById(R.id.deviceSerialNumber);
                        deviceSerialNumber.setText(entry.serial);

                        View root = view.findViewById(R.id.root);
                        // Highlighting is decided here on every bind; refreshList's
                        // invalidateViews makes this rerun after each selection change.
                        if (selectedDevices.contains(entry)) {
                            root.setBackgroundResource(R.drawable.structure_element_back_selected);
                        }
                        else {
                            root.setBackgroundResource(R.drawable.structure_element_back);
                        }

                        return view;
                    }
                };

                listView.setAdapter(adapter);
            }
        });
    }
    /**
     * Zero hides the selection bar and restores the normal bottom bar background. Any other count
     * is written into selected_items_format; for example, 3 gives that string formatted with 3.
     */
    private void updateSelectionBar(int selectedCount) {

        View selectionBar = findViewById(R.id.top_menubar_select);
        View menuBar = findViewById(R.id.bottom_menubar);

        if (selectedCount == 0) {
            selectionBar.setVisibility(View.GONE);
            menuBar.setBackgroundResource(R.drawable.bottom_menubar);
        }
        else {
            TextView selectionInfo = (TextView) findViewById(R.id.selection_info);
            String selString = String.format(getString(R.string.selected_items_format)
                    , selectedCount);
            selectionInfo.setText(selString);

            selectionBar.setVisibility(View.VISIBLE);
            menuBar.setBackgroundResource(R.drawable.bottom_menubar_selected);
        }
    }

    private void activateDevice(final BluetoothDevice device) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();

        // The listener ties connection progress to the dialog shown above.
        final BluetoothCommunicator.ProgressListener listener = StructureDisplayActivity.createProgressCallback(dialog);

        CallAsync.callAsync(new CallAsync.DataSource<String[]>() {

            @Override
            public String[] get() throws Exception {
                return loadDeviceData();
            }

            public String[] loadDeviceData() throws Exception {
                // The session is ended as soon as the fields have been read; only the fields and
                // the charset are kept.
                AbstractDevice.ConnectedDevice res = AbstractDevice.connectWithCheck(ActivatedDevicesActivity.this, device, listener, false);

                res.device.endSession(ActivatedDevicesActivity.this, device);

                // deviceName is set here, inside the data source, to the display name of the
                // connection's charset, before onSuccess fills the other three fields.
                deviceName = res.charset.displayName();

                return res.fields;
            }
        }, new CallAsync.Callback<String[]>() {
            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                Log.d("Eurolink", "error", e);
                UiUtils.showError(ActivatedDevicesActivity.this,
                        String.format(getString(R.string.error_format), e.getMessage()));
            }

            @Override
            public void onSuccess(String[] fields) {
                dialog.dismiss();

                ActivatedDevicesActivity.this.modelName = AbstractDevice.parseModelName(fields);
                // serialNumber takes the value from parseOptions; it is checked for duplicates,
                // shown in the prompt, used as the LicenseChecker reference and stored.
                ActivatedDevicesActivity.this.serialNumber = AbstractDevice.parseOptions(fields);
                ActivatedDevicesActivity.this.deviceId = AbstractDevice.parseModelCode(fields);

                // If the lookup itself throws, the error is only logged and the flow goes on to
                // the prompt as if the device were not yet activated.
                try {
                    if (ActivatedDevices.isActivated(ActivatedDevicesActivity.this, serialNumber)) {
                        // already activated
                        UiUtils.showError(ActivatedDevicesActivity.this,
                                getString(R.string.device_already_activated));
                        return;
                    }
                }
                catch (Exception e) {
                    Log.d("Eurolink", "error", e);
                    // continue running as usual
                }

                Intent intent = new Intent(ActivatedDevicesActivity.this, TextEnterActivity.class);
                String html = String.format(getString(R.string.enter_serial_format), modelName, serialNumber);
                intent.putExtra("html_text", html);
                // TYPE_CLASS_NUMBER gives the entry field a numeric keyboard; request code 2
                // routes the typed text to confirmSerialAndActivate.
                intent.putExtra("text_input_type", InputType.TYPE_CLASS_NUMBER);
                startActivityForResult(intent, 2);
            }
        });
    }
    /**
     * Nothing is stored unless LicenseChecker accepts the typed value against serialNumber from
     * the last activateDevice; a rejected value is shown back in the error message.
     */
    private void confirmSerialAndActivate(final String deviceSerial) {

        // verify valid serial
        if (!LicenseChecker.verifyKey(deviceSerial, serialNumber)) {
            // invalid password
            UiUtils.showError(this,
                    String.format(getString(R.string.invalid_password_format), deviceSerial));
        }
        else {
            CallAsync.callAsync(new CallAsync.DataSource() {
                @Override
                public Object get() {
                    return addDeviceRecord();
                }

                public Void addDeviceRecord() {
                    // The record combines the values parsed from the device, the verified number
                    // the user typed, and deviceName.
                    ActivatedDevices.addDevice(ActivatedDevicesActivity.this
                            , modelName, deviceId, serialNumber
                            , deviceSerial, deviceName);

                    return null;
                }
            }, new CallAsync.Callback<Void>() {
                @Override
                public void onFailure(Exception e) {
                    UiUtils.showError(ActivatedDevicesActivity.this,
                            String.format(getString(R.string.error), e.getMessage()));

                    // The list is reloaded on failure as well as on success, so it always shows
                    // what the store actually holds.
                    loadActivatedDevices();
                }

                @Override
                public void onSuccess(Void ignore) {

                    loadActivatedDevices();
                }
            });
        }
    }

    /**
     * Membership is tested with contains and remove, so a second toggle of the same entry undoes
     * the first. For example, the first long press raises the count from 0 to 1, which shows the
     * bar and swaps the buttons.
     */
    private void toggleSelection(ActivatedDevices.ActivatedDevice item) {
        if (selectedDevices.contains(item)) {
            selectedDevices.remove(item);
        }
        else {
            selectedDevices.add(item);
        }

        refreshList();
    }

    private void disableSelectedDevices() {

        CallAsync.callAsync(new CallAsync.DataSource() {

            @Override
            public Object get() {
                return removeSelected();
            }

            public Void removeSelected() {
                // If one removal throws, the remaining items are skipped. Earlier removals stay
                // done, and the selection is kept because onFailure does not clear it.
                // A copy, as taps on the UI thread change the selection meanwhile.
                for (ActivatedDevices.ActivatedDevice item : new ArrayList<>(selectedDevices)) {
                    ActivatedDevices.removeDevice(ActivatedDevicesActivity.this, item);
                }

                return null;
            }
        }, new CallAsync.Callback<Void>() {
            @Override
            public void onFailure(Exception e) {
                Log.d("Eurolink", "error", e);
                UiUtils.showError(ActivatedDevicesActivity.this,
                        String.format(getString(R.string.error_format), e.getMessage()));
            }

            @Override
            public void onSuccess(Void ignore) {
                // The selection is cleared before the reload so the new rows are bound with no
                // highlights; refreshList then leaves selection mode straight away while the load
                // is still running.
                selectedDevices.clear();
                loadActivatedDevices();
                refreshList();
            }
        });
    }

    /**
     * Only redraws the visible rows and the bars; it does not reload data from the store.
     */
    private void refreshList() {
        ListView listView = (ListView)findViewById(R.id.list);
        listView.invalidateViews();

        updateSelectionBar(selectedDevices.size());
        updateButtons();
    }
    /**
     * The add and delete buttons are never visible together: delete shows only while there is a
     * selection.
     */
    private void updateButtons() {

        if (selectedDevices.size() > 0) {
            findViewById(R.id.addConnectedDevice).setVisibility(View.GONE);
            findViewById(R.id.deleteConnectedDevice).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.addConnectedDevice).setVisibility(View.VISIBLE);
            findViewById(R.id.deleteConnectedDevice).setVisibility(View.GONE);
        }
    }
}
