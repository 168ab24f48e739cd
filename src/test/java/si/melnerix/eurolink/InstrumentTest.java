/*
 * Drives the instrument jobs end to end with ShadowInstrumentDevice in place, so Bluetooth traffic
 * reaches an Instrument that holds a tree and logs each command it gets in received. Helpers chain
 * the screens: chooseSaveFile goes from the main screen through the save picker, pickInstrument
 * answers the device picker, and download or send run a whole job and return the screen that comes
 * next. The tests cover device picking, downloads in each model's result format, updates and
 * sends, retries on faulty records, and activation with a key. Direct calls to
 * BluetoothCommunicator and Session.runCommand are covered as well.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaro.androidutils.CallAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import si.melnerix.eurolink.checksum.Checksum;
import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.stubs.Instrument;
import si.melnerix.eurolink.stubs.ShadowInstrumentDevice;

/** The instrument jobs (J24-J28), run from the app's start against the stand-in instrument of stubs/. */
@Config(shadows = ShadowInstrumentDevice.class)
public class InstrumentTest extends AppTestBase {
    /**
     * The serial every Instrument here reports; activated entries use it so the serial check
     * passes, and a test that needs a refusal registers another one.
     */
    private static final String SERIAL = "12345678";

    /** No session yet, as at the app's start (the base leaves one without items). */
    /** House > F1 > one result, on a paired instrument of the given model code (54, 80 or 90). */
    private static Instrument instrument(int model) {
        Instrument ins = new Instrument(model, SERIAL);
        Item fuse = ins.add(ins.add(null, Item.ElementType.Object, "House"), Item.ElementType.Fuse, "F1");
        // Model 90 takes a result line with a different field layout from 54 and 80, so the line
        // is chosen per model.
        ins.result(fuse, "X#PD01.02.2024 10:30 (Op)", model == 90 ? "F;3;1;0;2.00;0.08;0.08;0.09;1" : "F;51;0;0;1;0;230;229;1;50");
        // The latest installed instrument is the one later connections reach, which lets the loops
        // below install a fresh one per model.
        Instrument.install(ins);
        return ins;
    }

    /** The device picker that from started: picks the paired instrument and hands the choice back. */
    private void pickInstrument(Activity from) throws Exception {
        PickBluetoothDeviceActivity picker = startNext(from);
        // The paired instrument is the picker's first row, as the picker test shows.
        shadowOf((ListView) picker.findViewById(R.id.visibleDevices)).performItemClick(0);
        returnResult(from, picker);
    }

    /** Main screen -> download -> save picker (default name); the device picker comes next. */
    private EurolinkActivity chooseSaveFile() throws Exception {
        EurolinkActivity main = launch();
        main.findViewById(R.id.downloadFromDeviceAction).performClick();
        FilePickerActivity save = startNext(main);
        save.findViewById(R.id.sendButton).performClick();
        returnResult(main, save);
        return main;
    }

    /**
     * The device picker only starts once the save picker's result is back, so the file must be
     * chosen first.
     */
    private EurolinkActivity startDownload() throws Exception {
        EurolinkActivity main = chooseSaveFile();
        pickInstrument(main);
        return main;
    }

    /** An activated instrument's structure, downloaded from the start. */
    private StructureDisplayActivity download() throws Exception {
        // Registered under SERIAL so the download is not refused; with model field "0" it still
        // serves instruments of 54, 80 and 90, as the loops show.
        ActivatedDevices.addDevice(app, "MODEL", "0", SERIAL, "1", "windows-1252");
        return startNext(startDownload());
    }

    private static Item row(Activity activity, int position) {
        return (Item) ((ListView) activity.findViewById(R.id.structureDisplay)).getAdapter().getItem(position);
    }

    private static void open(Activity activity, int position) {
        shadowOf((ListView) activity.findViewById(R.id.structureDisplay)).performItemClick(position);
    }

    /** Structure screen overflow entry -> device picker -> the confirmation's OK when one shows. */
    private void send(StructureDisplayActivity structure, int entry) throws Exception {
        structure.findViewById(entry).performClick();
        pickInstrument(structure);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK is pressed only when a showing dialog has an OK button; otherwise the job already
        // answered, for example with a refusal toast. The idle lets the send finish so its toast
        // and the instrument's items can be checked.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.okBtn) != null) {
            dialog.findViewById(R.id.okBtn).performClick();
            idle();
        }
    }

    /**
     * Flattens a tree to nested label strings: "House[F1[Continuity]]" for House > F1 > one
     * result. A null children list adds nothing, while an empty one adds "[]", which is why
     * "House[F1[]]" and "House[F1]" differ.
     */
    private static List<String> labels(List<Item> items) {
        List<String> ret = new ArrayList<>();
        for (Item item : items)
            ret.add(item.label + (item.children == null ? "" : labels(item.children)));
        return ret;
    }

    @Test
    public void pickDeviceListsPairedAndDiscoveredAndReturnsTheChosenOne() throws Exception {
        BluetoothDevice paired = Instrument.install(new Instrument(90, SERIAL));
        ActivatedDevices.addDevice(app, "MODEL", "90", SERIAL, "1", "windows-1252");
        PickBluetoothDeviceActivity picker = startNext(chooseSaveFile());
        // Three devices are found, but the list holds only two: the paired instrument, plus Laptop
        // as row 1. The headset and a second row for the instrument's address are not added.
        found("AA:00:00:00:00:01", "Laptop", BluetoothClass.Device.Major.COMPUTER);
        found("AA:00:00:00:00:02", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO);
        found(Instrument.ADDRESS, "Instrument", BluetoothClass.Device.Major.UNCATEGORIZED);
        ListView list = picker.findViewById(R.id.visibleDevices);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Laptop", ((TextView) second.findViewById(R.id.deviceName)).getText().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.noVisibleDevicesWarning).getVisibility());
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen device goes back under "bt_device_extrakey", and clicking row 0 returns the
        // paired instrument.
        assertEquals(paired, shadowOf(picker).getResultIntent().getParcelableExtra("bt_device_extrakey"));
    }

    @Test
    public void pickDeviceWithBluetoothOffIsLeftBeforeTheEnableRequestReturns() throws Exception {
        ActivatedDevices.addDevice(app, "MODEL", "90", SERIAL, "1", "windows-1252");
        Intent intent = shadowOf(chooseSaveFile()).getNextStartedActivity();
        // The picker is built by hand from the intent the main screen would start, so what it
        // starts itself can be inspected. It asks to enable Bluetooth, and is then paused, stopped
        // and destroyed before any reply, which must not throw.
        ActivityController<PickBluetoothDeviceActivity> picker = Robolectric.buildActivity(PickBluetoothDeviceActivity.class, intent).setup();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(picker.get()).getNextStartedActivity().getAction());
        picker.pause().stop().destroy();
    }

    /**
     * Sends an ACTION_FOUND broadcast for a device with the given name and major class; idle lets
     * the picker's receiver handle it before returning.
     */
    private void found(String address, String name, int major) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        // BluetoothClass is made through its int constructor by reflection, since the SDK offers
        // no public one.
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, major)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void downloadShowsTheTreeWithResultsFromEachProtocol() throws Exception {
        for (int model : new int[] {54, 80, 90}) {
            Instrument ins = instrument(model);
            // For model 90 the label is made Cyrillic, so "Дом" only comes back if the charset
            // chosen from the language line is right.
            if (model == 90) // the app finds the instrument's charset from its language line
                ins.set(6, "РУССКИЙ").items.get(0).label = "Дом";
            StructureDisplayActivity structure = download();
            assertEquals(model == 90 ? "Дом" : "House", row(structure, 0).label);
            // Each tap on row 0 replaces the list with that item's children: House, then F1, then
            // the result, whose tap shows the measurements list.
            open(structure, 0);
            assertEquals("F1", row(structure, 0).label);
            open(structure, 0);
            Item result = row(structure, 0);
            assertEquals(Item.ElementType.Result, result.type);
            // The instrument holds one result line, so the result carries one measurement.
            assertEquals(1, result.getMeasurements().length);
            open(structure, 0);
            ListView measurements = structure.findViewById(R.id.measurementsDisplay);
            assertEquals(View.VISIBLE, measurements.getVisibility());
            assertTrue(measurements.getAdapter().getCount() > 0);
        }
    }

    @Test
    public void aResultWithNoReadableTestIsReportedAndTheDownloadGoesOn() throws Exception {
        Instrument ins = instrument(90);
        // A second result under F1 carries a test line the app cannot read; the download must
        // still finish, warn by toast and keep the tree.
        ins.result(ins.items.get(0).children.get(0), "X#PD01.02.2024 11:00", "F;999;0;0");
        StructureDisplayActivity structure = download();
        assertEquals(app.getString(R.string.parse_didnt_recognize_some_elements), ShadowToast.getTextOfLatestToast());
        assertEquals("House", row(structure, 0).label);
    }

    @Test
    public void downloadIsBlockedInEvaluationModeAndRefusedFromAnInstrumentNotActivated() throws Exception {
        Instrument ins = instrument(90);
        // No activated device yet means evaluation mode: the download is refused by toast before
        // any screen starts.
        EurolinkActivity main = launch();
        main.findViewById(R.id.downloadFromDeviceAction).performClick();
        assertEquals(app.getString(R.string.notAvailableEvaluation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // An entry with a serial other than the instrument's makes the app refuse after reading
        // the serial. Nothing is started, and the last command is still "MEX", so the instrument's
        // session is closed even on refusal.
        ActivatedDevices.addDevice(app, "MODEL", "90", "87654321", "1", "windows-1252");
        main = startDownload();
        assertEquals(String.format(app.getString(R.string.error_format), app.getString(R.string.device_not_connected)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("MEX", ins.received.get(ins.received.size() - 1));
    }

    @Test
    public void updateFromInstrumentAppendsItsTree() throws Exception {
        Instrument ins = instrument(90);
        StructureDisplayActivity structure = download();
        // Garage is added on the instrument after the first download, so the update must bring the
        // whole current tree.
        ins.add(null, Item.ElementType.Object, "Garage");
        structure.findViewById(R.id.overflowUpdateFromInstrument).performClick();
        pickInstrument(structure);
        // The update appends rather than merges: House appears twice, and Garage comes last with
        // the results carried along.
        assertEquals("[House[F1[Continuity]], House[F1[Continuity]], Garage]", labels(Session.getSession().items).toString());
        assertEquals("Garage", row(structure, 2).label);
        assertEquals(Item.ElementType.Result, row(structure, 1).children.get(0).children.get(0).type);
    }

    @Test
    public void sendUpdateAddsToEurolinkWhileLegacyRefusesItAndTakesANewSend() throws Exception {
        Instrument eurolink = instrument(90);
        StructureDisplayActivity structure = download();
        send(structure, R.id.overflowSendToInstrumentUpdate);
        // The first House is the instrument's own; the second, without results, is the copy the
        // update added after it.
        assertEquals("[House[F1[]], House[F1]]", labels(eurolink.items).toString());
        assertEquals(app.getString(R.string.structure_was_send_to_device), ShadowToast.getTextOfLatestToast());

        // Models 54 and 80 each get a fresh instrument. An update send is refused with a toast
        // before MCM goes out. A new send then replaces their tree with the structure.
        for (int model : new int[] {54, 80}) {
            Instrument ins = instrument(model);
            send(structure, R.id.overflowSendToInstrumentUpdate);
            assertEquals(app.getString(R.string.notSupportedByDevice), ShadowToast.getTextOfLatestToast());
            assertFalse(ins.received.contains("MCM"));
            send(structure, R.id.overflowSendToInstrumentNew);
            assertEquals("[House[F1]]", labels(ins.items).toString());
            assertTrue(ins.received.containsAll(List.of("MCM", "MFM;1", "MFM;0")));
            // The House line follows "MFM;1" directly and ends in ";!" with two hex digits of
            // checksum.
            assertTrue(ins.received.toString(), ins.received.get(ins.received.indexOf("MFM;1") + 1).matches("MAS;1;0;0;1;House;00;![0-9A-F]{2}"));
        }
    }

    @Test
    public void unsupportedElementsAreListedAndNothingIsSent() throws Exception {
        Instrument legacy = instrument(54);
        // An Inverter under House gives the downloaded structure an element the model 90
        // instrument will not take.
        legacy.add(legacy.items.get(0), Item.ElementType.Inverter, "INV");
        StructureDisplayActivity structure = download();
        Instrument eurolink = instrument(90);
        send(structure, R.id.overflowSendToInstrumentUpdate);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Each such element is named by its path joined with ">"; the MAS check shows no item went
        // out.
        assertEquals("House>INV", list.getAdapter().getItem(0));
        assertFalse(eurolink.received.toString(), eurolink.received.contains("MAS"));
    }

    /** A connect that failed (the instrument off and not paired) leaves no socket for the next command to the device. */
    @Test
    public void aCommandAfterAFailedConnectConnectsAnew() throws Exception {
        Instrument ins = instrument(90);
        BluetoothDevice device = Instrument.install(ins);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        // Switched off and not bonded, the first connect fails with the not-paired message.
        ins.off = true;
        shadow.setBondState(BluetoothDevice.BOND_NONE);
        Exception failure = assertThrows(Exception.class, () -> BluetoothCommunicator.sendCommand(app, device, "\rMRD", StandardCharsets.US_ASCII, "SER\r", null));
        assertEquals(app.getString(R.string.deviceNotPaired), failure.getMessage());
        ins.off = false;
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        // Once on and bonded, the next call must connect anew and succeed rather than reuse the
        // failed connection.
        assertEquals("", BluetoothCommunicator.sendCommand(app, device, "\rMRD", StandardCharsets.US_ASCII, "SER\r", null));
        // Closing the socket keeps the connection from staying open for later tests.
        BluetoothCommunicator.closeSocket(device);
    }

    /** UTF-8's encoder sizes its buffer past the bytes of a longer line: the instrument still gets each line alone. */
    @Test
    public void commandsInUtf8ReachTheInstrumentAsWritten() throws Exception {
        Instrument ins = instrument(54);
        BluetoothDevice device = Instrument.install(ins);
        String mas = "MAS;1;0;0;1;Garage;00";
        // The checksum is taken over the line's UTF-8 bytes and appended after ";!", the form the
        // MAS lines above carry.
        mas += ";!" + new Checksum(mas, StandardCharsets.UTF_8).getValue();
        assertEquals("SER", BluetoothCommunicator.sendCommand(app, device, mas, StandardCharsets.UTF_8, null));
        BluetoothCommunicator.sendCommand(app, device, "MEX", StandardCharsets.UTF_8, "SER", null);
        BluetoothCommunicator.closeSocket(device);
        // The log holds exactly the two lines, so neither was padded by the encoder's buffer nor
        // merged with the other.
        assertEquals(List.of(mas, "MEX"), ins.received);
    }

    /** Session.runCommand as the download runs it; the failure's message, or null. */
    private String probe(Instrument ins) {
        // A one-element array lets the anonymous callback store the failure; idle runs the async
        // command to its end before the result is read.
        String[] failure = {null};
        Session.runCommand(app, Instrument.install(ins), p -> { }, null, new CallAsync.Callback<AbstractDevice.ProbeData>() {
            @Override
            public void onSuccess(AbstractDevice.ProbeData data) {
                // Success stores the download as the session, so callers read its tree through
                // Session.getSession().
                Session.setSession(data.elements, null, data.fields, data.charset);
            }

            @Override
            public void onFailure(Exception ex) {
                failure[0] = ex.getMessage();
            }
        });
        idle();
        return failure[0];
    }

    @Test
    public void recordsWithBadChecksumsOrAMemoryErrorAreAskedAgainThenRefused() throws Exception {
        ActivatedDevices.addDevice(app, "MODEL", "0", SERIAL, "1", "windows-1252");
        for (int model : new int[] {54, 80}) {
            Instrument ins = instrument(model);
            // With faults at 4 the probe still succeeds and the tree arrives; at 5 it fails. Model
            // 54 reports a wrong checksum, 80 a memory corruption.
            ins.faults = 4;
            assertNull(probe(ins));
            assertEquals("[House[F1[Voltage]]]", labels(Session.getSession().items).toString());
            ins.faults = 5;
            assertEquals(model == 54 ? "Checksum wrong on received data. Retry downloading."
                    : "Memory corruption on instrument. Retry downloading.", probe(ins));
        }
    }

    @Test
    public void itemTitlesWithoutAChecksumAreAskedAgainThenRefused() throws Exception {
        ActivatedDevices.addDevice(app, "MODEL", "0", SERIAL, "1", "windows-1252");
        Instrument ins = instrument(54);
        // With bareNames at 6 the download gives up with the checksum-missing message.
        ins.bareNames = 6;
        assertEquals("Checksum missing on received data. Retry downloading.", probe(ins));
    }

    /**
     * Kept so the second half of the activation test can reopen the activated-devices screen from
     * the same Settings screen.
     */
    private SettingsActivity settings;

    /** Main screen -> Settings -> activated devices -> add -> the instrument picked. */
    private ActivatedDevicesActivity addFromSettings() throws Exception {
        EurolinkActivity main = launch();
        main.findViewById(R.id.settingsAction).performClick();
        settings = startNext(main);
        settings.findViewById(R.id.connectedDevicesSetting).performClick();
        ActivatedDevicesActivity devices = startNext(settings);
        devices.findViewById(R.id.addConnectedDevice).performClick();
        pickInstrument(devices);
        return devices;
    }

    @Test
    public void activationConnectsReadsTheSerialAndRefusesAWrongKeyThenListsAndDeletes() throws Exception {
        Instrument ins = instrument(90).set(3, "Tester B");
        ActivatedDevicesActivity devices = addFromSettings();
        // Activation's whole exchange is these five commands in this order, ending with MEX.
        assertEquals("[MRD, MWH, MPR, 1, MEX]", ins.received.toString());
        TextEnterActivity key = startNext(devices);
        assertEquals(String.format(app.getString(R.string.enter_serial_format), "Tester B", SERIAL),
                ((TextView) key.findViewById(R.id.introText)).getText().toString());
        ((EditText) key.findViewById(R.id.textentry)).setText("1234");
        key.findViewById(R.id.sendButton).performClick();
        returnResult(devices, key);
        assertEquals(String.format(app.getString(R.string.invalid_password_format), "1234"), ShadowToast.getTextOfLatestToast());
        assertTrue(ActivatedDevices.getActivatedDevices(app).isEmpty());

        // The device is then stored directly, so the listing and deleting paths can be checked
        // without a valid key.
        ActivatedDevices.addDevice(app, "Tester B", "90", SERIAL, "1", "windows-1252");
        settings.findViewById(R.id.connectedDevicesSetting).performClick();
        devices = startNext(settings);
        ListView list = devices.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(SERIAL, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.deviceSerialNumber)).getText().toString());
        // A long press selects the row, the delete icon asks for confirmation, and idle lets the
        // removal finish before the list and store are checked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        devices.findViewById(R.id.deleteConnectedDevice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(ActivatedDevices.getActivatedDevices(app).isEmpty());
    }

    @Test
    public void activationRefusesAnActivatedSerialAndKeysThatDoNotFit() throws Exception {
        instrument(90);
        ActivatedDevices.addDevice(app, "MODEL", "90", SERIAL, "1", "windows-1252");
        ActivatedDevicesActivity devices = addFromSettings();
        assertEquals(app.getString(R.string.device_already_activated), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(devices).getNextStartedActivity());
        // Both an empty key and one that does not fit SERIAL are rejected.
        for (String key : new String[] {"", "abc"})
            assertFalse(key, LicenseChecker.verifyKey(key, SERIAL));
    }
}
