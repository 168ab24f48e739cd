/*
 * Downloads stored records and names from a test instrument over Bluetooth into an Item tree, and
 * uploads an Item tree back as structure commands, using semicolon-separated, checksummed text
 * lines. readData first fetches every record with retries, then makes three passes over them: one
 * builds the tree from path lines, one applies names fetched separately, and one attaches dated
 * results and their measurements. Function codes in records go through functionSpecs to a
 * FunctionKind and a TestItem subclass, and element type codes go through itemTypes. levelCount
 * and extendedFormat are fixed at construction and decide where path, type and label fields sit in
 * every line.
 */
package si.melnerix.eurolink.eurotest.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rendaro.androidutils.UiUtils;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.BluetoothCommunicator;
import si.melnerix.eurolink.BluetoothCommunicator.CrcException;
import si.melnerix.eurolink.EulFileStore;
import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.Session;
import si.melnerix.eurolink.checksum.Checksum;
import lombok.SneakyThrows;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.device.AbstractDevice.ConnectionType;
import si.melnerix.eurolink.device.AbstractDevice.Counter;
import si.melnerix.eurolink.device.AbstractDevice.ProbeData;
import si.melnerix.eurolink.device.AbstractDevice.SupportLevel;
import si.melnerix.eurolink.device.AutoSequence;
import si.melnerix.eurolink.device.TestItem;
import si.melnerix.eurolink.device.TestItem.TestResult;
import si.melnerix.eurolink.e.protocol.ContinuityTest;
import si.melnerix.eurolink.e.protocol.CurrentTest;
import si.melnerix.eurolink.e.protocol.PowerTest;
import si.melnerix.eurolink.e.protocol.RingTest;
import si.melnerix.eurolink.e.protocol.SocketTest;
import si.melnerix.eurolink.e.protocol.VoltageMeasurement;
import si.melnerix.eurolink.e.protocol.ZlineMeasurement;

/**
 * 	Implementation of EurolinkPC protocol.
 */
public class EurotestProtocol extends AbstractDevice {
	private static String logTag = "EurotestXE R:";
	/**
	 * When true, every received record line is logged at debug level, both here and in
	 * ResponseChecker.
	 */
	private static boolean debugLogging =true;

	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, ElementType> itemTypes = Collections.unmodifiableMap(new HashMap<Integer, ElementType>() {{
		put(1, ElementType.Object);
		put(2, ElementType.ObjectUk);
		put(3, ElementType.Block);
		put(4, ElementType.DistribBoard);
		put(5, ElementType.Fuse);
		put(6, ElementType.Circuit);
		put(7, ElementType.EarthElectrode);
		put(8, ElementType.BondingMearthing);
		put(9, ElementType.BondingWater);
		put(10, ElementType.BondingOil);
		put(11,	ElementType.BondingLightning);
		put(12, ElementType.BondingGas);
		put(13, ElementType.BondingSteel);
		put(14, ElementType.BondingOther);
		put(19, ElementType.Inverter);
		put(20, ElementType.Panel);
		put(21, ElementType.String);
		put(22, ElementType.Connection);
		put(23, ElementType.Rcd);
		put(24, ElementType.LightningRod);
		put(25, ElementType.Mpe);
		put(26, ElementType.Electrode);
		put(27, ElementType.ConnectionEl);
		put(28, ElementType.MpeConnecting);
		put(29, ElementType.Earthing);
		put(30, ElementType.Floor);
		put(31, ElementType.Room);
		put(32, ElementType.Table);
		put(34, ElementType.Evse);
		put(35, ElementType.level1);
		put(36, ElementType.level2);
		put(37, ElementType.level3);
		put(49, ElementType.Empty);
		put(50, ElementType.Result);
		put(51, ElementType.ResultGraph);
	}});

	/**
	 * Each entry is kind, function value sent by the device, result-line code, and optionally the
	 * field-2 values it covers. Cont appears three times with function value 6, and field 2 picks
	 * code 56, 61 or 62. Entries are scanned in order and the first match wins.
	 */
	private static final FunctionSpec[] functionSpecs = new FunctionSpec[]{
		new FunctionSpec(FunctionKind.Voltage, 1, 51),
		new FunctionSpec(FunctionKind.Iso, 5, 55, 0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 ),
		new FunctionSpec(FunctionKind.Cont, 6, 56, 0, 1),
		new FunctionSpec(FunctionKind.Cont, 6, 61, 2, 3, 4, 7),
		new FunctionSpec(FunctionKind.Cont, 6, 62, 5, 6),
		new FunctionSpec(FunctionKind.Zline, 2, 52),
		new FunctionSpec(FunctionKind.Zloop, 3, 53, 1, 2, 3, 10, 11, 12, 13, 14, 15),
		new FunctionSpec(FunctionKind.Rcd, 4, 54, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21),
		new FunctionSpec(FunctionKind.Earth, 7, 57, 0, 2, 3),
		new FunctionSpec(FunctionKind.Current, 8, 58),
		new FunctionSpec(FunctionKind.Ring, 9, 63),
		new FunctionSpec(FunctionKind.Socket, 10, 64),
		new FunctionSpec(FunctionKind.Power, 11, 65),
		new FunctionSpec(FunctionKind.Rpe, 40, 40),
		new FunctionSpec(FunctionKind.Isfl, 13, 68),
		new FunctionSpec(FunctionKind.Imd, 14, 69),
		new FunctionSpec(FunctionKind.Rs, 42, 42),
		new FunctionSpec(FunctionKind.Diagnostic, 116, 116),
		new FunctionSpec(FunctionKind.Sensor, 16, 113)
	};

	/**
	 * Selects which TestItem subclass createFunction builds for a record line.
	 */
	private enum FunctionKind {
		Voltage, Zline, Zloop, Rcd, Iso, Cont, Earth, Ring, Socket, Current, Power, Sensor, Rpe, Isfl, Imd, Rs, Diagnostic
	}

	public static class FunctionSpec {
		public FunctionKind kind;
		public int funkValue;
		public int eulCode;
		public int[] allowedValues;
		public FunctionSpec(FunctionKind kind, int funkValue, int eulCode, int... allowedValues) {
			this.kind = kind;
			this.funkValue = funkValue;
			this.eulCode = eulCode;
			// An empty varargs list leaves allowedValues null, which findFunctionId and
			// createFunction treat as matching any field-2 value.
			if (allowedValues.length > 0)
				this.allowedValues = allowedValues;
		}
	}

	/**
	 * When set, path and name lines carry one extra field after the tag, and path levels come as
	 * (position, type) pairs.
	 */
	private boolean extendedFormat;
	/**
	 * Number of tree levels in each path and name line, and the number of indices in each MAS
	 * command.
	 */
	private int levelCount;
	/**
	 * findValue is compiled as a regular expression, so its characters follow regex syntax.
	 * Non-overlapping matches are counted, e.g. "\rF;" in "\rF;a\rF;b" gives 2.
	 */
	public static int countMatches(String incoming, String findValue){

		Pattern p = Pattern.compile(findValue);
		Matcher m = p.matcher(incoming);

		int currentsize = 0;
		while (m.find())
			currentsize++;

		return currentsize;
	}
	public EurotestProtocol(int levelCount, boolean extendedFormat, String[] fields) {
		this.levelCount = levelCount;
		this.extendedFormat = extendedFormat;
		// A null fields array skips model detection, and all variant flags keep their defaults.
		if (fields != null)
			applyModelFlags(fields);
	}



	/**
	 * Maps a kind to its EurolinkPC code, using field 2 of parts to choose among entries of the same
	 * kind. Throws Error when none matches.
	 */
	private static int findFunctionId(FunctionKind kind, String[] parts) {
		// Example: Cont with field 2 of "5" skips the {0,1} and {2,3,4,7} entries and returns 62
		// from the {5,6} entry. For a kind with no allowedValues, field 2 is never read.
		for (FunctionSpec s : functionSpecs) {
			if (kind == s.kind) {
				if (s.allowedValues == null)
					return s.eulCode;
				else {
					// A non-numeric field 2 throws NumberFormatException here.
					int val = Integer.parseInt(parts[2]);
					if (UiUtils.contains(s.allowedValues, val))
						return s.eulCode;
				}
			}
		}
		// Error is not an Exception, so callers catching Exception do not stop it.
		throw new Error("Can't find EurolinkPC id for funk val " + kind);
	}

	/**
	 * Rebuilds the tree with shallow copies of each item and new children lists, dropping null
	 * slots. The sparse lists built by position then become compact, e.g. [null, a, null, b]
	 * becomes [a, b], so list index no longer equals device position.
	 */
	private ArrayList<Item> cloneItems(ArrayList<Item> source) {
		ArrayList<Item> dst = new ArrayList<Item>();
		for (int i = 0; i < source.size(); i++) {
			if (source.get(i) == null) continue;
			Item item = source.get(i).copyShallow();
			if (item.children != null)
				item.children = cloneItems(item.children);
			dst.add(item);
		}
		return dst;
	}

	/**
	 * Returns the item at slot idx, creating it when the list is too short or the slot is null. A
	 * created item gets the next id, the type for its code and a label of the type's text followed
	 * by idx.
	 */
	private Item getOrCreateItem(Context context, ArrayList<Item> lst, int idx, int type, Counter itemIdCounter) {
		Item item;
		// An existing item is returned as it stands, and the type code of this line is ignored for
		// it.
		if (lst.size() > idx  && lst.get(idx) != null) {
			item = lst.get(idx);
		} else {
			item = new Item(itemIdCounter.next());
			item.type = toElement(type);
			item.label = context.getResources().getString(item.type.getTextRes()) + Integer.toString(idx);
			while (lst.size() <= idx) lst.add(null);
			lst.set(idx, item);
		}
		return item;
	}

	/**
	 * Walks a path line down the tree, creating missing items, and returns the deepest one. It
	 * returns null when the first position is 0 or less. In the extended format field 1 is skipped
	 * and each level is an (id, type) pair; otherwise all ids come first, then all types. Example
	 * with levelCount 2, not extended: "P;3;1;4;6" gives id 3 with type 4, then id 1 with type 6.
	 */
	private Item parseItemPath(Context context, ArrayList<Item> items, String line, Counter itemIdCounter, boolean extendedFormat) {
		String[] parts = line.split(";");
		// Extended example with levelCount 2: "P2;x;3;4;1;6" reads position 3 type 4 from
		// parts[2..3], then position 1 type 6 from parts[4..5].
		int offs = extendedFormat ? 1 : 0;
		Item curItem = null;
		ArrayList<Item> lst = items;
		for (int i = 0; i < levelCount; i++) {
			int position;
			int type;
			if (extendedFormat) {
				position = Integer.parseInt(parts[1 + offs + i * 2]);
				type = Integer.parseInt(parts[1 + offs + i * 2 + 1]);
			} else {
				position = Integer.parseInt(parts[1 + offs + i]);
				type = Integer.parseInt(parts[1 + offs + levelCount + i]);
			}
			// A zero or negative position ends the walk. The item reached so far is returned, or
			// null when the first level already stops.
			if (position <= 0) break;
			curItem = getOrCreateItem(context, lst, position, type, itemIdCounter);
			// Every item passed through gets a children list, so the next level and the callers in
			// readData can append to it.
			if (curItem.children == null)
				curItem.children = new ArrayList<Item>();
			lst = curItem.children;
		}
		return curItem;
	}


	/**
	 * Sends one item as a MAS command with its 1-based position path, then sends its children
	 * depth-first with one more level of path.
	 */
	private void sendItem(Context context, BluetoothDevice device, Charset charset, Item item, int ...position) {
		// Result and ResultGraph items are never sent, and neither are their children.
		if (item.type == ElementType.Result || item.type == ElementType.ResultGraph)
			return;

		int[] indices = new int[this.levelCount];
		// The path is zero-padded to levelCount, e.g. levelCount 3 and position {2,1} give 2;1;0.
		// A path longer than levelCount throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < (position != null ? position.length : 0); i++) indices[i] = position[i];
		for (int i = (position != null ? position.length : 0); i < this.levelCount; i++) indices[i] = 0;

		int itemId = 0;
		// Reverse lookup of the type code. itemId stays 0 when the type has no entry.
		for (Integer i : itemTypes.keySet())
			if (itemTypes.get(i) == item.type) {
				itemId = i;
				break;
			}

		String label = item.label;
		// The label sent is at most 16 characters.
		if (label.length() > 16)
			label = label.substring(0, 16);

		StringBuilder indicesString = new StringBuilder();
		for (int i = 0; i < this.levelCount; i++)
			indicesString.append(indices[i]+";");


		// Example: levelCount 2, position {2,1}, a Circuit item labelled "L1" gives
		// "MAS;2;1;6;L1;00".
		String command = "MAS;" + indicesString + itemId + ";" + label + ";00";
        int notSend = 1;
		// stop allows five SER replies before the last CRC exception is rethrown. repeatTimeout
		// makes a single read timeout end the upload on the next pass.
		int stop = 5;
		int repeatTimeout=0;
		Exception repeatException = null;
		// Matches "SER" plus digits at the end of the reply. Java's $ also matches before a final
		// line terminator, so "SER2\r" matches.
		Pattern crcErrorPattern = Pattern.compile("SER(\\d+)$");
		while (notSend != 0 ) {
			if (stop == 0) {
				Log.e("EurolinkCRC error", "MAX retries reached");
				ApplicationEurolink.setDebugEnabled(true);
				// sneakyThrow never returns. The throw keyword only satisfies the compiler, and
				// the checked exception reaches the caller undeclared.
				throw sneakyThrow(repeatException);
			}

		if(repeatTimeout==1){
			Log.e("Timeout error", "MAX retries reached");
			ApplicationEurolink.setDebugEnabled(true);
			throw sneakyThrow(repeatException);
		}

			try {
				// The frame is the command, ";!", the checksum of the command text alone, and a
				// carriage return.
				String reply = BluetoothCommunicator.sendCommand(context, device, command + ";!" + (new Checksum(command, charset).getValue()) + "\r", charset, null);
				Matcher m = crcErrorPattern.matcher(reply);
				if (m.find()) {
					stop -= 1;
					Log.e("Eurolink", "CRC error ");
					throw new CrcException(context.getString(R.string.crc_error_sending_data_retry_sending_data_));
				}else{

					// Any reply without a trailing SER code counts as accepted.
					notSend = 0;//break out of the while cycle
				}
			} catch (BluetoothCommunicator.ReadTimeoutException e) {
				Log.e("Eurolink", "Got timeout when waiting for result ");
				repeatException = e;
			repeatTimeout+=1;
			}catch (BluetoothCommunicator.CrcException e) {
				Log.e("Eurolink", "Got CRC error sending msg "+command+". Retrying");
				repeatException = e;
			}
		}

		if (item.children != null) {
			int childNum = 1;
			for (Item child : item.children) {
				int[] childPos;
				// A top-level or path-less parent gives its children paths {1}, {2} and so on.
				// Otherwise the child number is appended, e.g. parent {2} and third child give
				// {2,3}.
				if (position == null ||  position.length == 0)
					childPos = new int[]{childNum};
				else {
					childPos = new int[position.length + 1];
					System.arraycopy(position, 0, childPos, 0, position.length);
					childPos[childPos.length-1] = childNum;
				}
				sendItem(context, device, charset, child, childPos);
				childNum++;
			}
		}
	}

	/**
	 * Returns the line with field 1 replaced by the EurolinkPC code; parts itself is left unchanged.
	 */
	private static String buildFunctionLine(FunctionKind kind, String[] parts) {
		String[] newParts = new String[parts.length];
		System.arraycopy(parts, 0, newParts, 0, parts.length);
		// Example: device line "F;6;4;0;..." of kind Cont becomes "F;61;4;0;...", because field 2
		// value 4 selects the 61 entry.
		newParts[1] = Integer.toString(findFunctionId(kind, parts));
		return UiUtils.join(newParts, ";");
	}

	private static ElementType itemTypeFromCode(int code) {
		// Unknown codes decode to Empty instead of throwing, e.g. 33 gives Empty.
		return !itemTypes.containsKey(code)
			? ElementType.Empty
			: itemTypes.get(code);
	}

	private TestResult resultStatusFromCode(int code) {
		// Codes 1 and 5 both mean NoResults. Any other unlisted code, such as 4, throws Error and
		// aborts the whole readData call.
		switch (code) {
			case 0: return TestResult.Ok;
			case 1: return TestResult.NoResults;
			case 2: return TestResult.Fail;
			case 3: return TestResult.Cancel;
			case 5:
				return TestResult.NoResults;
			default: throw new Error("Unknown OK Fail value: " + code);
		}
	}

	/**
	 * The variant string is field 4. An empty array leaves the flags unchanged.
	 */
	private void applyModelFlags(String[] fields) {
		if (fields.length != 0) {
			// Suffixes are tested after trimming and separately, because endsWith("UK") does not
			// match "UK1". Example: "ABC-UK2" sets the UK flag. A non-empty array shorter than
			// five elements throws ArrayIndexOutOfBoundsException.
			setUkVariant(fields[4].trim().endsWith("-A") || fields[4].trim().endsWith("-Ax") || fields[4].trim().endsWith("UK") || fields[4].trim().endsWith("UKx") || fields[4].trim().endsWith("UK1") || fields[4].trim().endsWith("UK2") || fields[4].trim().endsWith("UK3") || fields[4].trim().endsWith("UK4"));
			// The Aus and NZ flags are substring tests independent of the UK check, so more than
			// one flag can be set.
			setAusVariant(fields[4].trim().contains("Aus"));
			setNzVariant(fields[4].trim().contains("NZ"));
		}
	}

// interface
	@Override
	public int toElementCode(ElementType type) {
		// Reverse of itemTypes. Unlike toElement, an unmapped type throws Error instead of falling
		// back.
		for (int i: itemTypes.keySet())
			if (itemTypes.get(i) == type)
				return i;
		throw new Error("Unknown item type: " + type);
	}

	@Override
	@SneakyThrows
	public ProbeData readData(Context context, BluetoothDevice device, Charset charset, ProgressListener listener, BluetoothCommunicator.ProgressListener communicationListener) {
		// Caps repeated CRC or checksum failures per record and per name at this count.
		int max_repetition = 5;

		ProbeData result = new ProbeData();
		result.elements = new ArrayList<Item>();
		result.info = new EulFileStore.ParseState();
		int cnt = readRecordCount(context, device);
		// Records are stored from index 0, while the MR1 command numbers them from 1.
		String[] records= new String[cnt];


		// New item ids start above the session's current maximum index.
		Counter itemIdCounter = new Counter(Session.getMaxIndex() + 1);



		for (int idx = 0; idx < cnt; idx++) {

			// Integer percent, e.g. record 3 of 12 gives 25. With zero records the loop body never
			// runs, so there is no division by zero.
			listener.onProgress(idx * 100 / cnt);

			boolean trylagain = true;
			int repetition_number = 0;
			int crc_error_count = 0;
			BluetoothCommunicator.ReadTimeoutException repeatException = null;
			// The outer loop repeats the request while no line of the reply has matched its
			// checksum. repetition_number counts reconnects, and the third pass after two timeouts
			// rethrows the last timeout.
			while (trylagain) {
				if (repetition_number > 1){
					throw sneakyThrow(repeatException);
				}
				while (true) {
					boolean checksum_error = false;
					try {
						records[idx] = BluetoothCommunicator.sendCommand(context, device, "MR1;" + (idx + 1), charset, new ResponseChecker(), null);

						// A bare "SER2\r" has no checksum line, so trylagain stays true and the
						// record is requested again. Five such replies, counted together with
						// checksum mismatches, end the download.
						if (records[idx].equals("SER2\r")) {
							crc_error_count++;
							if (crc_error_count >= max_repetition) {
								throw sneakyThrow(new CrcException("Memory corruption on instrument. Retry downloading."));
							}
						}
						String[] recordLines = records[idx].split("\r");
						for (String f : recordLines) {
							if (debugLogging) Log.d(logTag, f);
							String[] rowCheckSum = f.split("!");
							if (rowCheckSum.length > 1) {
								// The checksum covers the text before '!' minus its last
								// character. It is compared with the text after '!' with
								// semicolons removed.
								if (!((new Checksum(rowCheckSum[0], rowCheckSum[0].length() - 1, charset)).matches(rowCheckSum[1].replace(";", "")))) {
									checksum_error = true;
									Log.e("checksum error on received data:", f + "  >>  Repetition  num " + crc_error_count);
									break;
								} else {
									// One matching line is enough to accept the record, while any
									// mismatching line breaks out and requests the whole record
									// again.
									trylagain = false;
								}
							}else{
								Log.e("Checksum missing",records[idx]);
							}
						}
						if (checksum_error) {
							crc_error_count++;
							if (crc_error_count >= max_repetition) {
								throw sneakyThrow(new CrcException("Checksum wrong on received data. Retry downloading."));
							}
							// request the same result again
							continue;
						}

					} catch (BluetoothCommunicator.ReadTimeoutException e) {
						Log.d("Eurolink", "Got timeout when asking for result "+idx+". Trying to reestablish the connection");
						repeatException = e;
						// The session is closed and reopened before the outer loop repeats the
						// request.
						endSession(context, device);
						connect(context, device, communicationListener);
						repetition_number++;
					}
					break;
				}
			}
		}


		// First pass: builds every container from the path lines ahead of each record's first F
		// line, so the later passes find the items in place.
		for (int idx=0; idx<cnt; idx++) { //test items
			String[] recordLines = records[idx].split("\r");
			for (String f : recordLines) {

				if (debugLogging) Log.d(logTag, f);

				if (f.startsWith("P;") || f.startsWith("P2;")) {
					parseItemPath(context, result.elements, f, itemIdCounter, extendedFormat);
				}
				else if (f.startsWith("F;")) {
					break;
				}
			}
		}

		// Second pass: the number of stored names, then each name fetched by its 1-based number.
		int nameCount = Integer.parseInt(BluetoothCommunicator.sendCommand(context, device, "MNN", charset, "\rSER\r", null));
		for (int idx=0; idx<nameCount; idx++) {
			boolean forCycle=true;
			int repetition_number=0;
			while (forCycle) {
				String f = BluetoothCommunicator.sendCommand(context, device, "MN1;" + (idx + 1), charset, "\r", null);
				String[] rowCheckSum = f.split("!");
				if (rowCheckSum.length > 1) {
					if (!((new Checksum(rowCheckSum[0], rowCheckSum[0].length() - 1, charset)).matches(rowCheckSum[1].replace(";", "")))) {
					Log.e("checksum error on received data:", f +"Repetition  num "+repetition_number);
					// Mismatches are retried while repetition_number is below the cap, so the
					// sixth mismatch throws.
					if (repetition_number>=max_repetition){
						throw sneakyThrow(new CrcException("Checksum wrong on received data. Retry downloading."));
					}
					repetition_number++;
					continue;

					}else{
						forCycle=false;
					}
				}else{
					// A reply without '!' is requested again.
					Log.e("Checksum missing",f);
					continue;
				}

				String[] parts = f.split(";");
				int offs = extendedFormat ? 1 : 0;
				// Name line layout: positions at fields 1+offs up to levelCount+offs, then the
				// type, then the label. Example, levelCount 2, not extended: "X;3;1;6;Kitchen"
				// gives positions 3 and 1, type 6 and label "Kitchen".
				int type = Integer.parseInt(parts[1 + offs + levelCount]);

				Item measurementItem = new Item(itemIdCounter.next());
				Item testsItem = null;
				ArrayList<Item> items = result.elements;
				int lastPosition = 0;
				for (int level = 0; level < levelCount; level++) {
					int position = Integer.parseInt(parts[1 + level + offs]);
					if (position <= 0)
						break;
					// A position past the end of the list pads it with nulls and does not descend.
					// testsItem is cleared, so a new item is placed at the last position.
					if (items.size() <= position) {
						while (items.size() <= position) {
							items.add(null);
							testsItem = null;
						}
					} else
					if (items.get(position) != null) {
						if (items.get(position).children == null)
							items.get(position).children = new ArrayList<Item>();
						testsItem = items.get(position);
						items = testsItem.children;
					} else {
						testsItem = null;
					}
					lastPosition = position;
				}
				// When the walk ended on an existing item, that item is retyped and relabelled in
				// place, and the new id drawn above goes unused.
				if (testsItem != null)
					measurementItem = testsItem;
				measurementItem.type = toElement(type);
				measurementItem.label = parts[2 + offs + levelCount];
				if (testsItem != measurementItem) {
					while (items.size() <= lastPosition) items.add(null);
					items.set(lastPosition, measurementItem);
				}
				// A blank label falls back to the type's text followed by the last position.
				if (measurementItem.label.trim().equals(""))
					measurementItem.label = context.getString(measurementItem.type.getTextRes()) + lastPosition;
				// Leaves the retry loop once one name has been accepted.
				break;
			}
		}

		// Third pass: a P line selects the cell, D adds a timestamped Result under it, F fills
		// measurements, A marks an autotest, and V sets a level.
		for (int idx=0; idx<cnt; idx++) { //RES
			String[] recordLines = records[idx].split("\r");
			Item cell = null;
			boolean isAutotest = false;
			for (String f : recordLines) {

				if (f.startsWith("P;") || f.startsWith("P2;")) {
					cell = parseItemPath(context, result.elements, f, itemIdCounter, extendedFormat);
				}
				else if (f.startsWith("F;")) {
					// The measurements go into the cell's last child, which is the Result item
					// added by the preceding D line.
					Item measurmentsItem = cell.children.get(cell.children.size() - 1);
					createFunction(f, measurmentsItem, ConnectionType.Device);
					if (isAutotest) {
						// For autotests, field 3 of the record's third line picks the sequence,
						// and that whole line becomes the remark.
						int sequenceTypeCode = Integer.parseInt(recordLines[2].split(";")[3]);
						measurmentsItem.setComplete(true);
						measurmentsItem.setRemark(recordLines[2]);
						measurmentsItem.label = AutoSequence.fromCode(sequenceTypeCode).getLabel();
					}else {
						try {
							// A missing title resource is only logged, and the item keeps its
							// previous label.
							measurmentsItem.label = context.getResources().getString(measurmentsItem.getMeasurements()[0].getTitleRes());
						}catch (Resources.NotFoundException ex){
							Log.e(logTag, "Resource not found:>" + ex);
						}
					}
					for (TestItem measurement : measurmentsItem.getMeasurements()){
						if (measurement.isOptional()){
							// Any optional measurement turns the item into ResultGraph, which
							// sendItem also skips.
							measurmentsItem.type = ElementType.ResultGraph;
					}
					}
					// An autotest keeps reading further F lines, one per stage. Otherwise only the
					// first F line counts.
					if (!isAutotest) {
						break;
					}
				}
				else if (f.startsWith("D;")) {
					String[] parts = f.split(";");
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[1]));
					// Fields are day, month, year, hour and minute. The month is 1-based on the
					// wire and 0-based in Calendar, e.g. 3 becomes 2.
					calendar.set(Calendar.MONTH,Integer.parseInt(parts[2])-1);
					calendar.set(Calendar.YEAR, Integer.parseInt(parts[3]));
					calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[4]));
					calendar.set(Calendar.MINUTE, Integer.parseInt(parts[5]));
					// Seconds and milliseconds are zeroed, so timestamps have minute precision.
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					Item item = new Item(itemIdCounter.next());
					item.type = ElementType.Result;

					if (cell.children == null)
						cell.children = new ArrayList<Item>();
					cell.children.add(item);
					item.setTimestamp(calendar);
				}
				else if (f.startsWith("A;")) {
					isAutotest = true;
					if (debugLogging) Log.d(logTag, "Autotest add >" + cell);
				}
				else if (f.startsWith("V;")) {
					String[] parts = f.split(";");
					int lvl = Integer.parseInt(parts[1]);
					// Only levels above 1 are stored, on the cell's newest child.
					if (lvl > 1) {
						Item lastChild = cell.children.get(cell.children.size() - 1);
						lastChild.level = lvl;
					}
				}
			}
		}
		// Compacts the position-indexed lists, removing null slots.
		result.elements = cloneItems(result.elements);
		return result;
	}

	public TestItem createFunction(String f, Item measurmentsItem, ConnectionType connectionType ) {
		String[] parts = f.split(";");
		int funkVal = Integer.parseInt(parts[1]);
		int measurementResultID = Integer.parseInt(parts[2]);
		boolean found = false;
		FunctionKind kind = null;
		for (FunctionSpec sp : functionSpecs) {
			// Device lines match on the function value alone, so the first Cont entry wins there.
			// Field 2 is resolved later by buildFunctionLine.
			if (connectionType == ConnectionType.Device && sp.funkValue == funkVal) {
				kind = sp.kind;
				found = true;
				break;
			} else if (connectionType == ConnectionType.EulFile && sp.eulCode == funkVal) {
				if (sp.allowedValues == null) {
					kind = sp.kind;
					found = true;
					break;
				} else {
					if (UiUtils.contains(sp.allowedValues, measurementResultID)) {
						kind = sp.kind;
						found = true;
						break;
					}
				}
			}
		}

		if (!found)
			throw new Error("Unknown funk val: " + funkVal);

		TestItem test;
		switch (kind) {
		case Voltage:
			test = new VoltageMeasurement(parts);
			break;
		case Zline:
			// Zline and Zloop receive true when any of the UK, Aus or NZ flags is set.
			test = new ZlineMeasurement(parts, isAusVariant() || isNzVariant() || isUkVariant());
			break;
		case Zloop:
			test = new ZloopTest(parts, isAusVariant() || isNzVariant() || isUkVariant());
			break;
		case Rcd:
			test = new RcdTest(parts);
			break;
		case Cont:
			test = new ContinuityTest(parts);
			break;
		case Iso:
			test = new IsolationTest(parts);
			break;
		case Earth:
			test = new EarthTest(parts);
			break;
		case Ring:
			test = new RingTest(parts);
			break;
		case Socket:
			test = new SocketTest(parts);
			break;
		case Power:
			test = new PowerTest(parts);
			break;
		case Current:
			test = new CurrentTest(parts);
			break;
		case Sensor:
			test = new IlluminationTest(parts);
			break;
		case Rpe:
			test = new RpeTest(parts);
			break;
		case Isfl:
			test = new ShortCircuitTest(parts);
			break;
		case Imd:
			test = new ImdTest(parts);
			break;
		case Rs:
			test = new RsTest(parts);
			break;
		case Diagnostic:
			test = new DiagnosticTest(parts);
			break;
		default: throw new Error("Unknown funkVal: " + kind);
		}
		// Field 3 holds the status code. The stored name is the line rewritten with the
		// result-line code.
		test.result = resultStatusFromCode(Integer.parseInt(parts[3]));
		test.name = buildFunctionLine(kind, parts);
		measurmentsItem.addMeasurement(test);
		return test;
	}

	@Override
	public ElementType toElement(int elementId) {
		return itemTypeFromCode(elementId);
	}

	@Override
	public void sendStructure(Context context, BluetoothDevice device, Charset charset, ArrayList<Item> items, boolean deleteExistingFirst, final BluetoothCommunicator.ProgressListener listener) {
		// Optionally clears the instrument's memory first. MFM;1 and MFM;0 bracket the MAS
		// commands.
		if (deleteExistingFirst)
			BluetoothCommunicator.sendCommand(context, device, "MCM\r", charset, "SER", listener);
		BluetoothCommunicator.sendCommand(context, device, "MFM;1\r", charset, "", null);

		// Top-level items get positions 1, 2 and so on in list order.
		int index = 1;
		for (Item item: items) {
			sendItem(context, device, charset, item, new int[]{index});
			index++;
		}
		BluetoothCommunicator.sendCommand(context, device, "MFM;0\r", charset, "", null);
	}


	protected int readRecordCount(Context context, BluetoothDevice device) {
		// Always queried in US-ASCII regardless of the charset passed to readData. The reply is
		// trimmed before parsing.
		String number_of_cells =BluetoothCommunicator.sendCommand(context, device, "MNU", Charset.forName("US-ASCII"), "\rSER\r", null);
    return  Integer.parseInt(number_of_cells.trim());
	}

	@Override
	public int getLevelCount() {
		return levelCount;
	}

	@Override
	public SupportLevel getSupportLevel() {
		return SupportLevel.NotSupported;
	}

	/** Rethrows the given throwable without having to declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, which lets a checked exception pass undeclared. A
		// null argument makes the throw raise NullPointerException.
		throw (T) thrown;
	}

	/**
	 * Decides when a streamed MR1 reply is complete and where it ends.
	 */
	private static class ResponseChecker implements BluetoothCommunicator.AnswerChecker {

		/** Returns start and end index of the last complete line, or null if there is none. */
		private int[] findLastLineRange(String s) {
			// Example: "P;1\rF;6\r" gives lastEnd 7 and previousEnd 3, so the range is [4,7],
			// which is "F;6". A single line with no earlier '\r' gives null.
			int lastEnd = -1;
			for (int i = s.length() - 1; i >= 0; i--) {
				if (s.charAt(i) == '\r') {
					lastEnd = i;
					break;
				}
			}

			if (lastEnd != -1) {
				int previousEnd = -1;
				for (int i = lastEnd - 1; i >= 0; i--)
					if (s.charAt(i) == '\r') {
						previousEnd = i;
						break;
					}

				return previousEnd != -1 ? new int[]{previousEnd + 1, lastEnd} : null;
			} else
				return null;
		}

		@Override
		public boolean isComplete(String s) {
			boolean ok = false;

			// An instrument error reply is complete as soon as it appears, so readData can count
			// it.
			if (s.contains("SER2\r")){
				ok = true;
			} else {

				int autoTestItem=-1;
				boolean isAuto = false;
				if (s.contains("\rA;")){
					Log.d(logTag, "Found autotest");
					int stagesAt = s.indexOf("\rA;", 0) + 3;
					// Nothing after "\rA;" yet means the stage count has not arrived, so the
					// checker waits.
					if (stagesAt >= s.length())
						return false;
					Log.d(logTag,"Transmission> "+s);
					Log.d(logTag, "Auto legth> "+s.substring(stagesAt, stagesAt + 1));
					// Only one character is read as the number of stages.
					autoTestItem = Integer.parseInt(s.substring(stagesAt, stagesAt + 1));
					isAuto = true;
				}

				int[] range = findLastLineRange(s);
				if (range != null) {
					if (isAuto){
						// Complete when the count of "\rF;" equals the stage count, the last
						// complete line starts with F and the text ends with '\r'.
						if (countMatches(s, "\rF;") == autoTestItem) {//wait for all auto sequence stages to arrive
							if (debugLogging)Log.d(logTag, "Found all measurements in AUTO sequence> " + s);
							String message = s.substring(range[0], range[1]);
							String transEnd = s.substring(s.length() - 1);
							boolean lastLineIsF = message.startsWith("F;");
							boolean endsWithCr = transEnd.equals("\r");
							if (debugLogging) {
								Log.d(logTag, "Last LineIs F" + lastLineIsF);
								Log.d(logTag, "Last LineIs end is CR" + endsWithCr);
							}
							ok = lastLineIsF & endsWithCr;
						}
					}else {
						// Without an autotest, the reply is complete once its last complete line
						// starts with "F;".
						ok = s.substring(range[0], range[1]).startsWith("F;");
					}
				}
			}

			return ok;
		}

		@Override
		public String extract(String s) {
			// Cuts at the final '\r', dropping it and anything after it. A reply without a complete
			// line, such as a bare "SER2\r", is returned whole, so the caller can count it.
			int[] range = findLastLineRange(s);
			return range == null ? s : s.substring(0, range[1]);
		}
	}
}
