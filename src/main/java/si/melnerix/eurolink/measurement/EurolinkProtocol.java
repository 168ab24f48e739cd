/*
 * Talks to a measuring instrument over Bluetooth with short text commands, in both directions.
 * readData first reads the structure lines (MST, then '+' for each further line) into an Item tree
 * whose ids are shifted by startId. It then reads each measurement record (MRA, then '+'), hangs a
 * Result node under the structure item named by the record's P position, and parses every 'F;'
 * field into a TestItem subclass chosen by its TestType code. sendStructure walks an Item tree
 * depth-first and sends one MAS record per non-result item. The static typeByCode table translates
 * element codes in both directions.
 */
package si.melnerix.eurolink.measurement;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import debug.DebugLog;
import si.melnerix.eurolink.BluetoothCommunicator;
import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.Session;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.device.TestItem;
import si.melnerix.eurolink.EulFileStore.ParseState;

public class EurolinkProtocol extends AbstractDevice {
    /**
     * Private and not assigned anywhere in this class, so it only gates the extra Log.d calls
     * marked with '**'.
     */
    private static boolean loggingEnabled = false;

    /**
     * When true, sendStructure and sendItemRequest append every MAS request and its reply to
     * DebugLog, framed by START and END markers.
     */
    public static boolean debugEnabled = false;

    /**
     * Two-way table between the instrument's numeric element codes and ElementType. toElement
     * reads it forward, while toElementCode and sendItemRequest search its values linearly for the
     * reverse. Each ElementType appears once, so the reverse lookup has a single answer. Codes
     * missing from the table read back as Empty.
     */
    @SuppressLint("UseSparseArrays")
    private final static Map<Integer, Item.ElementType> typeByCode = Collections.unmodifiableMap(new HashMap<Integer, Item.ElementType>() {{
        put(1, Item.ElementType.Object);
        put(30, Item.ElementType.ObjectUk);
        put(2, Item.ElementType.Block);
        put(3, Item.ElementType.LightningRod);
        put(4, Item.ElementType.Mpe);
        put(5, Item.ElementType.Fuse);
        put(6, Item.ElementType.Rcd);
        put(7, Item.ElementType.Electrode);
        put(8, Item.ElementType.ConnectionEl);
        put(9, Item.ElementType.MpeConnecting);
        put(10, Item.ElementType.Earthing);
        put(11, Item.ElementType.Floor);
        put(12, Item.ElementType.Room);
        put(13, Item.ElementType.Table);
        put(14, Item.ElementType.Connection);
        put(22, Item.ElementType.Empty);

        put(31, Item.ElementType.DistribBoard);
        put(32, Item.ElementType.SubDistribBoard);
        put(33, Item.ElementType.Circuit);

        put(42, Item.ElementType.EarthElectrode);
        put(34, Item.ElementType.BondingMearthing);
        put(36, Item.ElementType.BondingWater);
        put(37, Item.ElementType.BondingOil);
        put(38, Item.ElementType.BondingLightning);
        put(39, Item.ElementType.BondingGas);
        put(40, Item.ElementType.BondingSteel);
        put(41, Item.ElementType.BondingOther);

        put(23, Item.ElementType.Result);
        put(24, Item.ElementType.ResultGraph);

    }});

    /**
     * A null array leaves the region variant setters uncalled; a non-null one goes to
     * applyConfigFlags.
     */
    public EurolinkProtocol(String[] configFlags) {
        if (configFlags != null)
            applyConfigFlags(configFlags);
    }

	/**
	 * Reads the structure lines reported by readStructureCount. A count of zero sends nothing and returns
	 * an empty list. This phase reports progress 0..49%: with 4 lines, i=1 gives 100/4/2 = 12 and
	 * i=3 gives 37.
	 */
	private ArrayList<Item> readStructure(Context context, BluetoothDevice device, Charset charset, ProgressListener progressListener, int startId) {
		ArrayList<Item> structureElements = new ArrayList<>();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.getBoolean("oldbtconnectionmethod", false);
		// The count must be known first, because the loop below sends exactly count-1 '+' requests
		// after the opening MST.
		int structureCount = readStructureCount(context, device, charset);
        if (loggingEnabled)
		    Log.d("Eurolink", "** get Structure Count : " + structureCount);

		if (structureCount != 0) {

			// MST returns the first structure line, and the reply is read until five carriage
			// returns have arrived, one for each field that parseStructureLine splits out.
			String response = BluetoothCommunicator.sendCommand(context, device, "MST",
                            charset, new BluetoothCommunicator.CountingTerminatorChecker("\r", 5), null);

            parseStructureLine(this, structureElements, response, startId);

			// i starts at 1 because the MST reply already supplied the first line; each '+' asks
			// for the next one.
			for (int i = 1; i < structureCount; i++) {

                progressListener.onProgress((i * 100) / structureCount / 2);

				response = BluetoothCommunicator.sendCommand(context, device, "+",
                                charset,
                                new BluetoothCommunicator.CountingTerminatorChecker("\r", 5), null);

                parseStructureLine(this, structureElements, response, startId);

            }

            // After the last line, one more '+' is sent and the reply is awaited until 'SER'. That
            // reply is discarded.
            final String ACK = "+";

            BluetoothCommunicator.sendCommand(context, device, ACK, charset, "SER", null);
		}

		return structureElements;
	}

    /**
     * Splits one CR-separated record, shifts its own id, parent id and previous-sibling id by
     * startId, and hands all three to Item.insert so the new item is placed relative to the
     * others. FFFF in the parent or sibling field means none and becomes -1 without the offset.
     * Example with startId 10: id '0003' becomes 13 and parent '0001' becomes 11. The type is the
     * first two hex digits of the fifth field, so '21...' gives 0x21 = 33, which is Circuit.
     * Unknown codes become Empty through toElement.
     */
    protected static Item parseStructureLine(AbstractDevice device, ArrayList<Item> structureElements, String line, int startId) {

        // line can be from 5 to more parts:
        // id
        // parent id
        // previous sibling id
        // name
        // binary info

        String[] parts = line.split("\r");
        // The id is parsed without the offset, so the log below shows the raw device id. startId
        // is added just before insertion.
        Item element = new Item(Integer.parseInt(parts[0], 16));

        if (loggingEnabled)
            Log.d("Eurolink", "** Add Structure line : " + line);

        Log.d("Eurolink", "element id: " + element.index);
        int parentId = -1;
        if (!parts[1].equals("FFFF")) {
            parentId = Integer.parseInt(parts[1], 16) + startId;
            if (loggingEnabled)
                Log.d("Eurolink", "** Structure parentId : " + parentId);
        }

        int precedingId = -1;
        if (!parts[2].equals("FFFF")) {
            precedingId = Integer.parseInt(parts[2], 16) + startId;
            if (loggingEnabled)
                Log.d("Eurolink", "** Structure previousSiblingId : " + precedingId);
        }

        element.label = parts[3];

        String arg = parts[4].substring(0, 2);
        Log.d("Eurolink", "** item type: " + parts[4]);
        int type = Integer.parseInt(arg, 16);
        Log.d("Eurolink", "** item type int: " + type);
        element.type = device.toElement(type);
        Log.d("Eurolink", "** item type: " + element.type);

        // The offset is applied here, so the own id, parent id and sibling id all sit in the same
        // shifted range when Item.insert matches them.
        element.index += startId;
        Item.insert(structureElements, element, parentId, precedingId);

        return element;
    }

    /**
     * Must run after readStructure. Each record's P position is looked up among structureElements,
     * and result ids start above the highest structure index. A count of zero skips the whole
     * exchange.
     */
    private void readAllMeasurements(Context context, BluetoothDevice device, Charset charset,
                                     ArrayList<Item> structureElements, ParseState info,
                                     ProgressListener progressListener, int startId) throws Exception {

		int measurementCount = readMenuCount(context, device);

		if(measurementCount != 0) {

            // Result nodes are numbered from Session.maxIndex(structureElements) + 1 + startId
            // upward.
            Counter measurementIndex = new Counter(Session.maxIndex(structureElements) + 1 + startId);

			Log.d("Eurolink", "asking for measurement " + 1);

			// MRA fetches the first record, and its reply is read until '-' followed by CR.
			String response = BluetoothCommunicator.sendCommand(context, device, "MRA",
                    charset, "-" + "\r", null);

			// readResultLine rethrows any parse failure with the offending line attached, which
			// ends the whole read.
			readResultLine(context, structureElements, response, info, measurementIndex, ConnectionType.Device, startId);

			for(int i = 1; i < measurementCount; i++) {
                // This phase reports 50..99%. With 4 records, i=1 gives 50/4+50 = 62 and i=3 gives
                // 87.
                progressListener.onProgress((i * 50) / measurementCount + 50);

				Log.d("Eurolink", "asking for measurement " + (i + 1));

				response = BluetoothCommunicator.sendCommand(context, device, "+",
                        charset, "-" + "\r", null);

				readResultLine(context, structureElements, response, info, measurementIndex, ConnectionType.Device, startId);
			}

			final String ACK = "+";
			final String NAK = "-";

			// The closing '+' tells the device the last record was received.
			BluetoothCommunicator.sendCommand(context, device, ACK, charset, NAK + "\r", null);

            Log.d("Eurolink", "read all measurements!");
		}
	}

    @Override
    public int getLevelCount() {
        return -1;
    }

    /**
     * Sends one MAS record for the item, then recurses into its children, passing this item's
     * reply as their parent field. A child is therefore always sent after its parent. A Result or
     * ResultGraph item returns at once, so its whole subtree is skipped. The fields are MAS, FFF0,
     * the parent (FFFF at top level), FFF0, the label, then the two-digit hex type code followed
     * by a fixed tail. Each field ends with CR.
     */
    private void sendItemRequest(Context context, BluetoothDevice device, Charset charset, Item item, String parentResult) {

        if(item.type == Item.ElementType.Result || item.type == Item.ElementType.ResultGraph)
            return;


        StringBuilder sb = new StringBuilder();
        sb.append("MAS").append("\r");

        sb.append("FFF0").append("\r");

        if (parentResult == null) {
            sb.append("FFFF").append("\r");
        } else {
            // CR and LF are stripped from the parent's reply, so it fills exactly one
            // CR-terminated field.
            sb.append(parentResult.replace("\r", "").replace("\n", "") + "\r");
        }

        sb.append("FFF0").append("\r");

        String label = item.label;
        // Labels are cut to 16 characters, so a 20-character label sends only its first 16.
        sb.append(label.length() > 16 ? label.substring(0, 16) : label).append("\r");

        // A type that is not in typeByCode is sent as code 0.
        int selectedType = 0;
        for (int type : typeByCode.keySet()) {
            Item.ElementType iElementType = typeByCode.get(type);
            if (iElementType == item.type) {
                selectedType = type;
                break;
            }
        }

        // A single hex digit is padded to two: Block 2 becomes '02', and Circuit 33 becomes '21'.
        String hexStr = Integer.toString(selectedType, 16);
        sb.append(hexStr.length() == 1 ? "0" + hexStr : hexStr);

        sb.append("0000000000FFFFFFFFFFFFFFFFFFFF").append("\r");

        if (debugEnabled) {
            DebugLog.append("\n+++REQ:\n\n" +  sb.toString(), false);
        }
        // The reply is read until CR followed by SER.
        String result = BluetoothCommunicator.sendCommand(context, device, sb.toString(), charset, "\rSER", null);

        if (debugEnabled) {
            DebugLog.append("\n---RESP:\n\n" +  result, false);
        }

        if(item.children != null) {
            for(Item child : item.children) {
                sendItemRequest(context, device, charset, child, result);
            }
        }
    }

    /**
     * Maps the status number from field 3 of a test field. Values outside 0..6 throw Error.
     * parseResultLine catches that as a Throwable and marks the data invalid.
     */
    private TestItem.TestResult toTestStatus(int okFail) {
        switch(okFail) {
            case 0:
                return TestItem.TestResult.Ok;
            case 1:
                return TestItem.TestResult.Fail;
            case 2:
                return TestItem.TestResult.Cancel;
            case 3:
                return TestItem.TestResult.NoResults;
            case 4:
                return TestItem.TestResult.InMeasuring;
            case 5:
                return TestItem.TestResult.NoLimit;
            case 6:
                return TestItem.TestResult.Skip;

        }

        throw new Error("Unknown OK Fail value: " + okFail);
    }

    /**
     * Sends MCM in US-ASCII whatever charset the caller uses, and waits for SER.
     */
    private void sendResetCommand(final Context context, final BluetoothDevice device, BluetoothCommunicator.ProgressListener listener) {
        BluetoothCommunicator.sendCommand(context, device, "MCM\r", Charset.forName("US-ASCII"), "SER", listener);
    }

    /**
     * Function codes taken from the second ';' field of an F record. fromCode scans all values and
     * throws IllegalArgumentException for a code that is not listed, such as 0x07. Listed codes
     * with no branch in parseTestResult, such as Polarity19, reach its default and throw Error.
     */
    private enum TestType {
        Voltage             (0x01),
        Insulation          (0x02),
        Continuity3         (0x03),
        Zline               (0x04),
        Zloop               (0x05),
        Rcd                 (0x06),

        Earth               (0x08),
        Current             (0x09),

        Sensor              (0x0d),
        Imd                 (0x0e),
        Isfl                (0x0f),
        Visual              (0x10),
        EarthCont           (0x11),
        InsulationResistance(0x12),
        Polarity19          (0x13),

        PolarityCorrectConn (0x14),
        FaultLoop           (0x15),
        VisualFunctionalInspection  (0x18),
        Ring                (0x19),
        Polarity26          (0x1a),
        Continuity27        (0x1b),
        Varistor            (0x1c),

        LoopRe              (0x1d),

        TouchVoltage        (0x21),

        IncomingNeutral      (0x23),
        VisualDcr6           (0x24),
        VisualDpr5           (0x25),
        VisualIcr3           (0x26),
        VisualIpr3           (0x27),

        ;

        private int code;

        private TestType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static TestType fromCode(int funkVal) {
            for (TestType iType : values()) {
                if (iType.getCode() == funkVal) {
                    return iType;
                }
            }

            throw new IllegalArgumentException("Invalid funk val: " + funkVal);
        }
    };

    /**
     * Only flags[4], trimmed, is examined, so a non-empty array needs at least five entries. A
     * suffix of -A, -Ax, UK, UKx or UK1 to UK4 sets the UK variant; 'Aus' or 'NZ' anywhere in the
     * string sets those variants. For example, 'X-A' sets only UK. An empty array changes nothing.
     */
    private void applyConfigFlags(String[] flags) {

        if (flags.length != 0) {
            setUkVariant(flags[4].trim().endsWith("-A") || flags[4].trim().endsWith("-Ax") || flags[4].trim().endsWith
                    ("UK") || flags[4].trim().endsWith("UKx") || flags[4].trim().endsWith("UK1") || flags[4].trim()
                    .endsWith("UK2") || flags[4].trim().endsWith("UK3") || flags[4].trim().endsWith("UK4"));
            setAusVariant(flags[4].trim().contains("Aus"));
            setNzVariant(flags[4].trim().contains("NZ"));
        }
    }

    /**
     * Sends MNS and waits for CR SER CR. The returned text must parse as a decimal integer, or a
     * NumberFormatException escapes to readStructure.
     */
    protected int readStructureCount(Context context, BluetoothDevice device, Charset charset) {

        String answer = BluetoothCommunicator.sendCommand(context, device, "MNS", charset,
                    "\rSER\r", null);
        return Integer.parseInt(answer);
    }

    /**
     * The reverse of toElement, found by linear search. sendItemRequest falls back to 0 for an
     * unmapped type, but this method throws Error.
     */
    @Override
    public int toElementCode(Item.ElementType elementType) {
        for (int iType : typeByCode.keySet()) {
            if (typeByCode.get(iType) == elementType)
                return iType;
        }
        throw new Error("Unknown item type: " + elementType);
    }

    /**
     * startId places the new ids above Session.getMaxIndex(): a maximum of 0 starts at 0, and a
     * maximum of 25 starts at 26. The structure is read before the measurements because result
     * parents are found by id in data.elements.
     */
    @Override
    public ProbeData readData(Context context, BluetoothDevice device, Charset charset,
                              ProgressListener progressListener,
                              BluetoothCommunicator.ProgressListener comListener) throws Exception {

        ProbeData data = new ProbeData();
        data.info = new ParseState();

        int clipboardDepth = Session.getMaxIndex();
        int startId = clipboardDepth == 0 ? 0 : (clipboardDepth + 1);

        data.elements = readStructure(context, device, charset, progressListener, startId);

        readAllMeasurements(context, device, charset, data.elements, data.info, progressListener, startId);

        return data;
    }

    /**
     * Splits an F field on ';', picks a TestItem subclass by the code in field 1, sets its status
     * from field 3, and stores the whole field as its name. The four schedule types (VisualDcr6,
     * VisualDpr5, VisualIcr3, VisualIpr3) are built from the whole string with parent passed in,
     * and childSkiped stops them from being added again here. Every other result is added through
     * parent.addMeasurement.
     */
    public TestItem parseTestResult(String str, Item parent, ConnectionType connectionType) {

        boolean childSkiped = false;

        String[] parts = str.split(";");

        TestType testType = TestType.fromCode(Integer.parseInt(parts[1]));

        TestItem result;

        switch (testType) {

            case Voltage:           result = VoltageMeasurement.fromStrings(parts); break;
            case Insulation:        result = new InsulationTest(parts); break;
            case Continuity3:       result = new ContinuityAmps(parts); break;
            // Zline and Zloop get a single flag that is true if any of the UK, Aus or NZ variants
            // was set by applyConfigFlags.
            case Zline:             result = new LoopImpedance(parts, (isAusVariant() || isNzVariant() || isUkVariant())); break;
            case Zloop:             result = new ZloopTest(parts, (isAusVariant() || isNzVariant() || isUkVariant())); break;

            case Rcd:               result = new RcdTest(parts); break;

            case Earth:             result = new EarthTest(parts); break;

            case Current:           result = new CurrentTest(parts); break;

            case Varistor:          result = new VaristorTest(parts); break;
            case Sensor:            result = new SensorTest(parts); break;

            case Continuity27:      result = new RcdContinuity(parts); break;

            case Ring:              result = new RingTest(parts); break;
            case Polarity26:        result = new PolarityTest(parts); break;
            case Imd:               result = new ImdTest(parts); break;
            case Isfl:              result = new FaultLoopCurrentTest(parts); break;
            case Visual:            result = new VisualInspectionPage(parts); break;
            case EarthCont:         result = new EarthContinuity(parts); break;
            case PolarityCorrectConn: result = new PolarityCorrectConnTest(parts); break;

            case FaultLoop:         result = new FaultLoopTest(parts); break;

            case VisualDcr6:        result = VisualInspectionTest.parseLine(str, parent);
                                    childSkiped = true;
                                    break;

            case VisualDpr5:        result = InspectionSchedule.parseLine(str, parent);
                                    childSkiped = true;
                                    break;

            case VisualIcr3:        result = ProtectiveMeasuresSchedule.parseLine(str, parent);
                                    childSkiped = true;
                                    break;

            case VisualIpr3:        result = InspectionScheduleIpr3.parseLine(str, parent);
                                    childSkiped = true;
                                    break;

            case TouchVoltage:      result = new TouchVoltageTest(parts); break;
            case IncomingNeutral:   result = new IncomingNeutralTest(parts); break;

            default: throw new Error("Unknown funkVal: " + testType);
        }

        result.result = toTestStatus(Integer.parseInt(parts[3]));
        result.name = str;

        if(!childSkiped) {
            parent.addMeasurement(result);
        }

        return result;
    }

    @Override
    public Item.ElementType toElement(int type) {
        return typeByCode.containsKey(type) ? typeByCode.get(type) : Item.ElementType.Empty;
    }

    /**
     * Optionally resets the instrument with MCM first. It then sends each top-level item with no
     * parent reply, so that record carries FFFF in its parent field.
     */
    @Override
    public void sendStructure(Context context, BluetoothDevice device, Charset charset,
                         ArrayList<Item> items, boolean shouldReset,
                         BluetoothCommunicator.ProgressListener listener) {

        if (debugEnabled) {
            DebugLog.append("\n\n---------------START-----------------------", true);
        }

        if(shouldReset)
            sendResetCommand(context, device, listener);

        for(Item item : items) {

            sendItemRequest(context, device, charset, item, null);
        }

        if (debugEnabled) {
            DebugLog.append("\n\n----------------END----------------------\n\n", true);
        }
    }

    @Override
    protected void prepareSession(Context context, BluetoothDevice device, Charset charset, BluetoothCommunicator.ProgressListener listener) {
        // MPR and its argument 1 are sent as one command, separated by CR.
        String cmd = "MPR\r" + "1";
        BluetoothCommunicator.sendCommand(context, device, cmd, charset, listener);
    }

    /**
     * Wraps any exception from parseResultLine in one whose message holds the raw line, and keeps
     * the original as the cause.
     */
    protected void readResultLine(Context context, ArrayList<Item> structureElements, String line, ParseState info, Counter resultIndex, ConnectionType connectionType, int startId) throws Exception {
        try {
            parseResultLine(context, structureElements, line, info, resultIndex, connectionType, startId);
        } catch (Exception e) {
            throw new Exception("Error parsing " + line, e);
        }
    }

    /**
     * Record fields are separated by CR. Field 0 is 'P' plus a hex structure id, field 1 is a
     * header string that is parsed and also kept as the location, field 2 is the serial, and any
     * field starting with 'F;' is a test. Example: 'P1A' with startId 10 gives 0x1A+10 = 36, so
     * the new Result node goes under item 36.
     */
    protected void parseResultLine(Context context, ArrayList<Item> structureElements, String line, ParseState info, Counter resultIndex, ConnectionType connectionType, int startId) throws Exception {
        String[] arg = line.split("\r");

        if(arg[0].startsWith("P") == false) {
            throw new Exception("Error parsing result, position doesn't start with P: " + line);
        }

        // Every 'P' is removed, not just the leading one, before the hex parse.
        int numberPos = Integer.parseInt(arg[0].replace("P", ""), 16) + startId;

        String dateStrig = arg[1];

        ParsedHeader parsedHeader = parseHeader(dateStrig);

        // now find the appropriate position in a structure tree...
        // this is it, now insert a new result node...
        Item parentNode = Item.find(structureElements, numberPos).item;
        // Each record takes one value from the shared counter, so every result node gets its own
        // index.
        Item newNode = new Item(resultIndex.next());
        if (parentNode.children == null)
            parentNode.children = new ArrayList<>();
        parentNode.children.add(newNode);

        newNode.type = Item.ElementType.Result;
        newNode.setLocation(dateStrig);
        newNode.setTimestamp(parsedHeader.date);
        newNode.setComment(parsedHeader.operator);
        newNode.setSerialNumber(arg[2]);

        // go over all the arg, filter the test ones and parse
        for(String field : arg) {
            final String testPrefix = "F;";
            // Each test field is parsed on its own. A failure marks the whole read invalid, and
            // the loop goes on with the remaining fields.
            if(field.startsWith(testPrefix)) {
                try {
                    parseTestResult(field, newNode, connectionType);
                } catch (Throwable t) {
                    Log.d("Eurolink", "parse error", t);
                    info.valid = false;
                }
            }
        }

        // set label
        if (newNode.getMeasurements().length > 1)
            newNode.label = arg[2].replace("X#PN#", "");
        else if (newNode.getMeasurements().length == 1)
            newNode.label = context.getResources().getString(newNode.getMeasurements()[0].getTitleRes());
        else
            info.valid = false;
    }

    @Override
    public SupportLevel getSupportLevel() {
        // Reports AddOnly as this protocol's support level.
        return SupportLevel.AddOnly;
    }

}
