/*
 * Adapts an installation tester's line-based Bluetooth protocol to the AbstractDevice model, in
 * both directions. readData first downloads every result record, then builds the item tree from
 * the path lines, then fills in item names and types, and last attaches timestamped measurements,
 * so one list of records is read three times. sendStructure does the reverse: it walks the app's
 * item tree depth-first and sends one checksummed MAS frame per item. Tree positions are the slot
 * indices that the device reports, held as list positions padded with nulls until a final rebuild
 * removes the gaps.
 */
package si.melnerix.eurolink.e.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rendaro.androidutils.UiUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.BluetoothCommunicator;
import si.melnerix.eurolink.BluetoothCommunicator.CrcException;
import si.melnerix.eurolink.BluetoothCommunicator.ReadTimeoutException;
import si.melnerix.eurolink.EulFileStore;
import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.Session;
import si.melnerix.eurolink.checksum.Checksum;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.device.TestItem;
import si.melnerix.eurolink.device.TestItem.TestResult;

@SuppressLint("UseSparseArrays")
public class LegacyEurolinkProtocol extends AbstractDevice {
	
	/**
	 * Measurement kinds that createMeasurement can build. Each kind is linked to wire values only
	 * through measurementSpecs.
	 */
	private enum MeasurementType {
		Voltage,
		Zline,
		Zloop,
		Rcd,
		Iso,
		Cont,
		Earth,
		Ring,
		Socket,
		Current,
		Power,
		Solar,
		PV_ISO_plus,
		PV_ISO_minus
	}
	
	/**
	 * Links a device function value (funkVal) and a measurement number to the id stored in the
	 * measurement name. With no indices given, indices stays null and the entry matches any
	 * measurement number.
	 */
	public static class MeasurementSpec {
		public MeasurementType type;
		public int funkVal;
		public int eurolinkId;
		public int[] indices;

		public MeasurementSpec(MeasurementType type, int funkVal, int eurolinkId, int... indices) {
			super();
			this.type = type;
			this.funkVal = funkVal;
			this.eurolinkId = eurolinkId;
			if (indices.length > 0)
				this.indices = indices;
		}
	}
	
	/**
	 * Element type codes used on the wire. Codes missing from the map, such as 15 to 18 or 33, are
	 * read as Empty by itemTypeForId. Sending relies on a reverse search of this map, which only
	 * works because no type appears twice.
	 */
	private static final Map<Integer, Item.ElementType> itemTypesById = Collections.unmodifiableMap(new HashMap<Integer, Item.ElementType>() {
		{
			put(1, Item.ElementType.Object);
			put(2, Item.ElementType.ObjectUk);
			put(3, Item.ElementType.Block);
			put(4, Item.ElementType.DistribBoard);
			put(5, Item.ElementType.Fuse);
			put(6, Item.ElementType.Circuit);
			put(7, Item.ElementType.EarthElectrode);
			put(8, Item.ElementType.BondingMearthing);
			put(9, Item.ElementType.BondingWater);
			put(10, Item.ElementType.BondingOil);
			put(11, Item.ElementType.BondingLightning);
			put(12, Item.ElementType.BondingGas);
			put(13, Item.ElementType.BondingSteel);
			put(14, Item.ElementType.BondingOther);
			put(19, Item.ElementType.Inverter);
			put(20, Item.ElementType.Panel);
			put(21, Item.ElementType.String);
			put(22, Item.ElementType.Connection);
			put(23, Item.ElementType.Rcd);
			put(24, Item.ElementType.LightningRod);
			put(25, Item.ElementType.Mpe);
			put(26, Item.ElementType.Electrode);
			put(27, Item.ElementType.ConnectionEl);
			put(28, Item.ElementType.MpeConnecting);
			put(29, Item.ElementType.Earthing);
			put(30, Item.ElementType.Floor);
			put(31, Item.ElementType.Room);
			put(32, Item.ElementType.Table);
			put(34, Item.ElementType.Evse);
			put(35, Item.ElementType.level1);
			put(36, Item.ElementType.level2);
			put(37, Item.ElementType.level3);
			put(49, Item.ElementType.Empty);
			put(50, Item.ElementType.Result);
			put(51, Item.ElementType.ResultGraph);
		}
	});
	/**
	 * indices - measurement numbers (third field of the line) an entry applies to; null matches any.
	 */
	private static final MeasurementSpec[] measurementSpecs = new MeasurementSpec[] { new MeasurementSpec(MeasurementType.Voltage, 1, 51),
			new MeasurementSpec(MeasurementType.Iso, 5, 55, 0, 1, 2, 3, 4, 5, 6, 7), new MeasurementSpec(MeasurementType.Cont, 6, 56, 0, 1),
			new MeasurementSpec(MeasurementType.Cont, 6, 61, 2, 3, 4, 7), new MeasurementSpec(MeasurementType.Cont, 6, 62, 5, 6),
			new MeasurementSpec(MeasurementType.Zline, 2, 52), new MeasurementSpec(MeasurementType.Zloop, 3, 53, 1, 2, 3),
			new MeasurementSpec(MeasurementType.Rcd, 4, 54, 1, 2, 3, 4), new MeasurementSpec(MeasurementType.Earth, 7, 57, 0),
			new MeasurementSpec(MeasurementType.Current, 8, 58), new MeasurementSpec(MeasurementType.Ring, 9, 63), new MeasurementSpec(MeasurementType.Socket, 10, 64),
			new MeasurementSpec(MeasurementType.Power, 11, 65), new MeasurementSpec(MeasurementType.Solar, 12, 66) };

	/**
	 * Returns the eurolinkId of the first spec of this type whose indices are null or contain
	 * args[2]. Example: Cont with measurement number 3 skips the {0,1} entry and matches
	 * {2,3,4,7}, which gives 61. Throws Error if no entry matches.
	 */
	private static int getEurolinkId(MeasurementType type, String[] args) {
		for (MeasurementSpec spec : measurementSpecs)
			if (spec.type == type) {
				if (spec.indices == null)
					return spec.eurolinkId;
				else {
					int index = Integer.parseInt(args[2]);
					if (UiUtils.contains(spec.indices, index))
						return spec.eurolinkId;
				}
			}
		throw new Error("Can't find EurolinkPC id for funk val " + type);
	}

	/**
	 * Number of levels in a position path; it sets how many fields the item lines carry and the
	 * length of sent index lists.
	 */
	private int depth;
	/**
	 * When set, lines carry an extra field after the tag, so all position fields shift right by
	 * one.
	 */
	private boolean extendedFormat;

	private boolean legacyMode;

	/**
	 * Rebuilds each level of the tree, leaving out the null placeholder slots that index-based
	 * placement creates. Later positions move down to fill the gaps, and child lists are rebuilt
	 * recursively.
	 */
	private ArrayList<Item> cloneItemTree(ArrayList<Item> itemArray) {
		ArrayList<Item> retArray = new ArrayList<>();
		for (int index = 0; index < itemArray.size(); index++)
			if (itemArray.get(index) != null) {
				Item item = itemArray.get(index).copyShallow();
				if (item.children != null)
					item.children = cloneItemTree(item.children);
				retArray.add(item);
			}
		return retArray;
	}

	/**
	 * Reuses the item already in slot id. Otherwise it creates one with the next counter id and a
	 * default label of the type name followed by id.
	 */
	private Item getOrCreateItem(Context context, ArrayList<Item> itemArray, int id, int type, Counter itemIdCounter) {

		if ((itemArray.size() > id) && (itemArray.get(id) != null))

			return itemArray.get(id);

		else {

			Item item;

			item = new Item(itemIdCounter.next());

			item.type = toElement(type);

			item.label = context.getResources().getString(item.type.getTextRes()) + Integer.toString(id);

			// Pads with nulls so the item lands exactly at list position id. Example: id 3 in an
			// empty list adds four nulls, then fills slot 3, which leaves slots 0 to 2 empty.
			while (itemArray.size() <= id) { // spodna vrstica skrbi za sinhronizacijo indexa v lokalnem polju in indexa, ki je dejansko naveden za katerikoli element

				itemArray.add(null);

			}

			itemArray.set(id, item);

			return item;
		}

	}

	/**
	 * Walks or creates the path in a P/P2 line and returns the deepest item reached, or null if
	 * the first position is 0 or less.
	 */
	private Item parseItemLine(Context context, ArrayList<Item> rootItem, String line, Counter itemIdCounter, boolean hasUniqueId) {
		String[] parts = line.split(";");
		int index = hasUniqueId ? 1 : 0;
		ArrayList<Item> itemArray = rootItem;
		Item currentItem = null;
		// Layouts with depth 2: plain "P;1;3;4;6" holds positions 1,3 then types 4,6. Extended
		// "P2;id;1;4;3;6" holds pairs of position and type after the id field.
		for (int i = 0; i < depth; i++) {
			int pos;
			int type;
			if (hasUniqueId) {
				pos = Integer.parseInt(parts[index + 1 + i * 2]);
				type = Integer.parseInt(parts[index + 1 + i * 2 + 1]);
			} else {
				pos = Integer.parseInt(parts[index + 1 + i]);
				type = Integer.parseInt(parts[index + 1 + depth + i]);
			}
			// A position of zero or less ends the path, so shallower items use fewer levels. Slot
			// 0 is therefore never filled.
			if (pos <= 0)
				break;
			currentItem = getOrCreateItem(context, itemArray, pos, type, itemIdCounter);
			if (currentItem.children == null)
				currentItem.children = new ArrayList<>();
			itemArray = currentItem.children;
		}
		return currentItem;
	}

	/**
	 * Sends one item as a MAS frame, then its children recursively. indices holds the 1-based path
	 * of the item, so the tree must be no deeper than depth or parentIndices overflows.
	 */
	@SneakyThrows
	private void sendItem(Context context, BluetoothDevice device, Charset charset, Item item, int... indices) {
		if (item.type == Item.ElementType.Result || item.type == Item.ElementType.ResultGraph)
			return;
		// A new int array already holds zeros, so with null indices all path fields are sent as 0.
		int[] parentIndices = new int[depth];
		if (indices != null) {
			for (int i = 0; i < indices.length; i++)
				parentIndices[i] = indices[i];
			for (int i = indices.length; i < depth; i++)
				parentIndices[i] = 0;
		}
		int typeKey = 0;
		Item.ElementType findType = null;
		// Reverse search for the wire code of the item type. typeKey stays 0 if the type is not in
		// the map.
		for (int key : itemTypesById.keySet()) {
			findType = itemTypesById.get(key);
			if (findType == item.type) {
				typeKey = key;
				break;
			}
		}
		String iLabel = item.label;
		// Labels are cut to 16 characters before framing.
		if (iLabel.length() > 16)
			iLabel = iLabel.substring(0, 16);
		String indicesString = "";
		for (int i = 0; i < depth; i++)
			indicesString = indicesString + Integer.toString(parentIndices[i]) + ";";
		// Example with depth 3 and indices {1,2} for a Fuse: "MAS;1;2;0;5;Label;00". The checksum
		// covers this message only, not the ";!" suffix or the carriage return.
		String msg = "MAS;" + indicesString + typeKey + ";" + iLabel + ";00";
		String frame = msg + ";!" + new Checksum(msg, charset).getValue() + "\r";
		Exception lastException = null;
		// A reply ending in SER and digits is taken as the device rejecting the frame's checksum.
		Pattern crcOnReceivedParser = Pattern.compile("SER(\\d+)$");
		boolean success = false;
		int tryRetransmit = 0;
		int tryRetryConn = 0;
		final int maxRetries = 5;
		final int maxRetransmit = 1;
		// A CRC reply is thrown and then caught on purpose so that it goes through the same retry
		// path. Five CRC replies, or a single timeout, end the loop by rethrowing the last
		// exception.
		while (!success) {
			if (tryRetransmit >= maxRetries) {
				Log.e("EurolinkCRC error", "MAX retries reached");
				ApplicationEurolink.setDebugEnabled(true);
				throw lastException;
			}
			if (tryRetryConn >= maxRetransmit) {
				Log.e("Timeout error", "MAX retries reached");
				ApplicationEurolink.setDebugEnabled(true);
				throw lastException;
			}
			try {
				String result = BluetoothCommunicator.sendCommand(context, device, frame, charset, null);
				Matcher matcher = crcOnReceivedParser.matcher(result);
				boolean matched = matcher.find();
				if (matched) {
					tryRetransmit++;
					Log.e("Eurolink", "CRC error ");
					throw new CrcException(context.getString(R.string.crc_error_sending_data_retry_sending_data_));
				} else
					success = true;
			} catch (final ReadTimeoutException e) {
				Log.e("Eurolink", "Got timeout when waiting for result ");
				tryRetryConn++;
				lastException = e;
			} catch (final CrcException e) {
				Log.e("Eurolink", "Got CRC error sending msg " + msg + ". Retrying");
				lastException = e;
			}
		}
		// childNum also counts Result and ResultGraph children, which send nothing, so each sent
		// child keeps its list position as its index.
		if (item.children != null) {
			int childNum = 1;
			for (Item child : item.children) {
				final int[] childIndices;
				if (indices == null || indices.length == 0)
					childIndices = new int[] { childNum };
				else {
					childIndices = new int[indices.length + 1];
					System.arraycopy(indices, 0, childIndices, 0, indices.length);
					childIndices[childIndices.length - 1] = childNum;
				}
				sendItem(context, device, charset, child, childIndices);
				childNum++;
			}
		}
	}

	/**
	 * Copies args so the caller's parts stay unchanged, then swaps field 1 from the device
	 * function value to the eurolinkId. Example: "F;6;3;0" becomes "F;61;3;0".
	 */
	private static String buildMessage(MeasurementType type, String[] args) {
		String[] newArgs = new String[args.length];
		System.arraycopy(args, 0, newArgs, 0, args.length);
		newArgs[1] = Integer.toString(getEurolinkId(type, args));
		return UiUtils.join(newArgs, ";");
	}

	private static Item.ElementType itemTypeForId(int id) {
		return !itemTypesById.containsKey(id) ? Item.ElementType.Empty : itemTypesById.get(id);
	}

	/**
	 * Maps the device's status field to a TestResult; any other value throws Error.
	 */
	private TestResult toResultStatus(int okFail) {
		switch (okFail) {
			case 0:
				return TestResult.Ok;
			case 1:
				return TestResult.NoResults;
			case 2:
				return TestResult.Fail;
			case 3:
				return TestResult.Cancel;
			default:
				throw new Error("Unknown OK Fail value: " + okFail);
		}
	}

	/**
	 * When set, rows whose checksum passes are logged as well.
	 */
	private boolean verbose = false; // verbosity off

	/**
	 * A null fields array skips variant detection, leaving the variant flags unchanged.
	 */
	public LegacyEurolinkProtocol(int depth, boolean extendedFormat, boolean legacyMode, String[] fields) {
		this.depth = depth;
		this.extendedFormat = extendedFormat;
		this.legacyMode = legacyMode;
		if (fields != null)
			applyVariant(fields);
	}

	/**
	 * fields[4] holds the model variant string. An empty array is ignored, but a non-empty array
	 * shorter than five fields throws.
	 */
	private void applyVariant(String[] fields) {
		if (fields.length == 0)
			return;
		String variant = fields[4].trim();
		setUkVariant(variant.endsWith("-A") || variant.endsWith("-Ax") || variant.endsWith("UK") || variant.endsWith("UKx") || variant.endsWith("UK1")
				|| variant.endsWith("UK2") || variant.endsWith("UK3") || variant.endsWith("UK4"));
		setAusVariant(variant.contains("Aus"));
		setNzVariant(variant.contains("NZ"));
	}

	/**
	 * Reverse search of itemTypesById; throws Error for a type with no code.
	 */
	@Override
	public int toElementCode(ElementType type) {
		Item.ElementType findType = null;
		for (int key : itemTypesById.keySet()) {
			findType = itemTypesById.get(key);
			if (findType == type)
				return key;
		}
		throw new Error("Unknown item type: " + type);
	}

	/**
	 * Needs an open connection. A timeout during the record phase makes it reconnect through
	 * endSession and connect.
	 */
	@SneakyThrows
	@Override
	public ProbeData readData(Context context, BluetoothDevice device, Charset charset, ProgressListener dataListener,
			BluetoothCommunicator.ProgressListener probeListener) {
		ProbeData data = new ProbeData();
		data.elements = new ArrayList<>();
		data.info = new EulFileStore.ParseState();

		PreferenceManager.getDefaultSharedPreferences(context).getBoolean("oldbtconnectionmethod", false);

		// The MNU reply is the number of result records, which are fetched one by one with 1-based
		// MR1 requests.
		int recordCount = readRecordCount(context, device);
		int clipDepth = Session.getMaxIndex();
		// New item ids begin above Session.getMaxIndex().
		Counter itemIdCounter = new Counter(clipDepth + 1);
		int i;
		final int MaxTimeoutError = 1;

		String[] dataLine = new String[recordCount];
		// Progress covers only this download phase: with 4 records it reports 0, 25, 50 and 75.
		for (i = 0; i < recordCount; i++) {
			boolean DataIsCorrect = false;
			int TimeOutCnt = 0;
			ReadTimeoutException lastTimeout = null;
			dataListener.onProgress((100 * i) / recordCount);
			while (!DataIsCorrect) {
				// Each record allows one timeout. The second raises the last timeout at the next
				// check, so no third attempt is made.
				if (TimeOutCnt > MaxTimeoutError)
					throw lastTimeout;
				int CRCError = 0;
				// The request is sent again after each bad checksum. The fifth bad reply for one
				// record throws CrcException.
				while (true) {
					try {
						boolean crcFailed = false;

						String sendString = "MR1;" + Integer.toString(i + 1);
						dataLine[i] = BluetoothCommunicator.sendCommand(context, device, sendString, charset, new ChecksumFrameParser(), null);

						String[] dataRows = dataLine[i].split("\r");
						for (String checkedDataRow : dataRows) {
							String[] rowCheckSum = checkedDataRow.split("!");

							if (rowCheckSum.length > 1) { // ce obstaja checksum
								// The checksum covers the row up to the '!' minus its last
								// character. Semicolons are removed from the received value before
								// comparing.
								Checksum crc = new Checksum(rowCheckSum[0], rowCheckSum[0].length() - 1, charset); // izracunaj checksum

								if (!crc.matches(rowCheckSum[1].replace(";", ""))) { // primerjaj z received checksum
									Log.e("checksum error on received data:", checkedDataRow + "  >>  Repetition  num " + CRCError);
									crcFailed = true;
									break;
								}
								if (verbose) {
									Log.i("checksum OK on received data:", checkedDataRow + "  >>  Repetition  num " + CRCError);
								}
								// A record counts as valid only if at least one row carries a
								// checksum and none fails. A record with no checksummed rows is
								// therefore retried as well.
								DataIsCorrect = true;

							} else {
								Log.e("Checksum missing", dataLine[i]); // Opozori da checksum manjka
							}

						}
						if (crcFailed || !DataIsCorrect) {
							CRCError++;

							if (CRCError >= 5) {
								throw new CrcException("Checksum wrong on received data. Retry downloading.");
							}
							continue;
						}

					} catch (final ReadTimeoutException error) {
						lastTimeout = error;
						Log.d("Eurolink", "Got timeout when asking for result " + i + ". Trying to reestablish the connection");
						// try to reconnect
						endSession(context, device);
						connect(context, device, probeListener);
						TimeOutCnt++;
					}
					break;
				}
			}
		}

		// First pass over the records builds the item skeleton from the path lines only. Each
		// record stops at its F line.
		for (i = 0; i < recordCount; i++) {
			String[] lines = dataLine[i].split("\r");
			for (String line : lines) {
				if (line.startsWith("P;") || line.startsWith("P2;"))
					parseItemLine(context, data.elements, line, itemIdCounter, extendedFormat);
				else if (line.startsWith("F;"))
					break;
				else if (line.startsWith("D;"))
					;
			}
		}

		// get item titles
		String response = BluetoothCommunicator.sendCommand(context, device, "MNN", charset, "\rSER\r", null);
		// The MNN reply is the number of named items, each then fetched with a 1-based MN1
		// request.
		int itemCount = Integer.parseInt(response);

		// i advances only after a reply passes its checksum. Six bad or missing checksums in a row
		// throw CrcException.
		for (i = 0; i < itemCount;) {

			int CRCError = 0;
			boolean DataIsCorrect = false;
			while (!DataIsCorrect) { // zanka zahteva podatke dokler le ti nebodo v redu oz. porabimo vse dovoljene trude.
				String sendString = "MN1;" + Integer.toString((i + 1));

				response = BluetoothCommunicator.sendCommand(context, device, sendString, charset, "\r", null);
				String[] rowCheckSum = response.split("!");
				if (rowCheckSum.length > 1) { // ce obstaja checksum
					Checksum crc = new Checksum(rowCheckSum[0], rowCheckSum[0].length() - 1, charset); // izracunaj checksum
					if (!crc.matches(rowCheckSum[1].replace(";", ""))) { // primerjaj z received checksum
						Log.e("checksum error on received data:", response + "Repetition  num " + CRCError);
						if (CRCError >= 5) {
							throw new CrcException("Checksum wrong on received data. Retry downloading.");
						}
						CRCError++;
					} else {
						DataIsCorrect = true;
					}

				} else {
					Log.e("Checksum missing", response); // Opozori da checksum manjka ce obstoji vsaj en brez.
					if (CRCError >= 5) {
						throw new CrcException("Checksum missing on received data. Retry downloading.");
					}
					CRCError++;
				}
			}
			// Layout after the optional id field: depth position fields, then the type code, then
			// the label.
			String[] parts = response.split(";");
			int index = extendedFormat ? 1 : 0;
			int type = Integer.parseInt(parts[index + 1 + depth]);
			Item newItem = new Item(itemIdCounter.next());
			ArrayList<Item> itemArray = data.elements;
			Item currentItem = null;
			int pos = 0;
			// Descends through items that already exist. If a position lies past the end of the
			// current list, the list is padded and currentItem is cleared.
			for (int j = 0; j < depth; j++) {
				int nextPos = Integer.parseInt(parts[j + 1 + index]);
				if (nextPos > 0) {
					if (itemArray.size() <= nextPos)
						while (itemArray.size() <= nextPos) {
							itemArray.add(null);
							currentItem = null;
						}
					else {
						if (itemArray.get(nextPos) != null) {
							if (itemArray.get(nextPos).children == null)
								itemArray.get(nextPos).children = new ArrayList<>();
							currentItem = itemArray.get(nextPos);
							itemArray = currentItem.children;
						} else
							currentItem = null;
					}
					pos = nextPos;
				} else
					break;
			}
			// When the whole path resolves to an existing item, that item is renamed and retyped
			// in place. Otherwise the new item is put at the last position in the deepest list
			// reached.
			if (currentItem != null)
				newItem = currentItem;
			newItem.type = toElement(type);
			newItem.label = parts[index + 2 + depth];
			if (currentItem != newItem) {
				while (itemArray.size() <= pos)
					itemArray.add(null);
				itemArray.set(pos, newItem);
			}

			// A blank name falls back to the type name plus the position, for example the Fuse
			// name followed by 5.
			if (newItem.label.trim().equals(""))
				newItem.label = context.getString(newItem.type.getTextRes()) + pos;

			i++;
		}

		// attach the results of each downloaded block to their items
		for (int j = 0; j < recordCount; j++) {
			// Final pass: P lines return the items that already exist, and each D line adds a
			// Result child that the next F or V line applies to.
			String[] lines = dataLine[j].split("\r");
			Item currentItem = null;
			for (String line : lines)
				if (line.startsWith("P;") || line.startsWith("P2;")) {
					currentItem = parseItemLine(context, data.elements, line, itemIdCounter, extendedFormat);
				} else {
					if (line.startsWith("F;")) {
						// The F line goes to the last child of the current item. The record must
						// therefore contain a D line after its P line.
						Item lastItem = currentItem.children.get(currentItem.children.size() - 1);
	
						createMeasurement(line, lastItem, ConnectionType.Device);
						lastItem.label = context.getResources().getString(lastItem.getMeasurements()[0].getTitleRes());
						for (TestItem item : lastItem.getMeasurements())
							if (item.isOptional()) {
								lastItem.type = ElementType.ResultGraph;
							}
						break;
					} else if (line.startsWith("D;")) {
						String[] parts = line.split(";");
						// Field order is day;month;year;hour;minute. The month is 1-based on the
						// wire, and seconds are cleared.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[1]));
						calendar.set(Calendar.MONTH, Integer.parseInt(parts[2]) - 1);
						calendar.set(Calendar.YEAR, Integer.parseInt(parts[3]));
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[4]));
						calendar.set(Calendar.MINUTE, Integer.parseInt(parts[5]));
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// Each D line starts a new Result entry that carries the date of the
						// measurement.
						Item tmpItem = new Item(itemIdCounter.next());
						tmpItem.type = Item.ElementType.Result;
						if (currentItem.children == null)
							currentItem.children = new ArrayList<>();
						currentItem.children.add(tmpItem);
						tmpItem.setTimestamp(calendar);
					} else if (line.startsWith("V;")) {
						String[] parts = line.split(";");
						// Only levels above 1 are stored, on the Result added last.
						int level = Integer.parseInt(parts[1]);
						if (level > 1)
							currentItem.children.get(currentItem.children.size() - 1).level = level;
					}
				}

		}
		// Removes the null placeholders so the returned lists are compact.
		data.elements = cloneItemTree(data.elements);
		return data;
	}

	/**
	 * Builds the measurement for an F line, sets its status from field 3 and its name from
	 * buildMessage, then attaches it to item.
	 */
	public TestItem createMeasurement(String line, Item item, ConnectionType connection) {
		String[] parts = line.split(";");
		int funcVal = Integer.parseInt(parts[1]);
		int measurementIndex = Integer.parseInt(parts[2]);
		MeasurementType type = null;
		boolean foundType = false;
		// From the device, field 1 is the funkVal and the first spec with that value wins. From an
		// EUL file, it is the eurolinkId, checked together with the measurement number.
		for (MeasurementSpec spec : measurementSpecs)
			if (connection == ConnectionType.Device && spec.funkVal == funcVal) {
				type = spec.type;
				foundType = true;
				break;
			} else if (connection == ConnectionType.EulFile && spec.eurolinkId == funcVal) {
				if (spec.indices == null) {
					type = spec.type;
					foundType = true;
					break;
				} else if (UiUtils.contains(spec.indices, measurementIndex)) {
					type = spec.type;
					foundType = true;
					break;
				}
			}
		if (!foundType)
			throw new Error("Unknown funk val: " + funcVal);
		TestItem result;
		switch (type) {
			case Voltage:
				result = new VoltageMeasurement(parts);
				break;
			case Zline:
				result = new ZlineMeasurement(parts, isAusVariant() || isNzVariant() || isUkVariant());
				break;
			case Zloop:
				result = new ZloopMeasurement(parts, isAusVariant() || isNzVariant() || isUkVariant());
				break;
			case Rcd:
				result = new RcdTest(parts);
				break;
			case Cont:
				result = new ContinuityTest(parts);
				break;
			case PV_ISO_minus:
			case PV_ISO_plus:
			case Iso:
				result = new InsulationTest(parts);
				break;
			case Earth:
				result = new EarthTest(parts);
				break;
			case Ring:
				result = new RingTest(parts);
				break;
			case Socket:
				result = new SocketTest(parts);
				break;
			case Power:
				result = new PowerTest(parts);
				break;
			case Current:
				result = new CurrentTest(parts);
				break;
			case Solar:
				result = new SolarMeasurement(parts);
				break;
			default:
				throw new Error("Unknown funkVal: " + type);
		}
		// The switch above has already thrown for any type it cannot build, so result is always
		// set here.
		result.result = toResultStatus(Integer.parseInt(parts[3]));
		result.name = buildMessage(type, parts);
		item.addMeasurement(result);
		return result;
	}

	@Override
	public ElementType toElement(int elementTypeId) {
		return itemTypeForId(elementTypeId);
	}

	/**
	 * Sends an optional MCM clear, then frames every top-level item between MFM;1 and MFM;0.
	 * Top-level items are numbered from 1.
	 */
	@Override
	public void sendStructure(Context context, BluetoothDevice device, Charset charset, ArrayList<Item> items, boolean deleteExistingFirst,
			BluetoothCommunicator.ProgressListener probeListener) {
		if (deleteExistingFirst) {
			BluetoothCommunicator.sendCommand(context, device, "MCM\r", charset, "SER", probeListener);
		}
		BluetoothCommunicator.sendCommand(context, device, "MFM;1\r", charset, "", null);
		int index = 1;
		for (Item item : items) {
			sendItem(context, device, charset, item, index);
			index++;
		}
		BluetoothCommunicator.sendCommand(context, device, "MFM;0\r", charset, "", null);
	}

	/**
	 * Always requests in US-ASCII, whatever charset the caller uses, and expects the count to end
	 * with "\rSER\r".
	 */
	protected int readRecordCount(Context context, BluetoothDevice device) {
		return Integer.parseInt(BluetoothCommunicator.sendCommand(context, device, "MNU", Charset.forName("US-ASCII"), "\rSER\r", null));
	}

	@Override
	public int getLevelCount() {
		return depth;
	}

	@Override
	public SupportLevel getSupportLevel() {
		return SupportLevel.NotSupported;
	}

	// Decides when a multi-line result download is complete: the last complete line starts with "F;".
	private static class ChecksumFrameParser implements BluetoothCommunicator.AnswerChecker {
		// returns start and end index of the last complete line, or null
		private int[] lastFrameBounds(String data) {
			int lastLineEnd = 0;
			boolean lastLineRdy = false;
			int lastLineStart = 0;
			boolean lastLineStartRdy = false;
			int[] bounds = null;
			int i;
			// The last carriage return ends the last complete line. A preceding carriage return is
			// needed to find its start, so a first line on its own never counts.
			for (i = data.length() - 1; i >= 0; i--)
				if (data.charAt(i) == '\r') {
					lastLineRdy = true;
					lastLineEnd = i;
					break;
				}
			if (lastLineRdy) {
				for (i = lastLineEnd - 1; i >= 0; i--)
					if (data.charAt(i) == '\r') {
						lastLineStartRdy = true;
						lastLineStart = i + 1;
						break;
					}
			} else
				return null;
			if (lastLineStartRdy)
				bounds = new int[] { lastLineStart, lastLineEnd };
			return bounds;
		}

		/**
		 * Example: "P;1;4\rF;6;2\r" gives the line "F;6;2", so the download is complete.
		 */
		@Override
		public boolean isComplete(String data) {
			int[] bounds = lastFrameBounds(data);
			if (bounds != null) {
				String line = data.substring(bounds[0], bounds[1]);
				return line.startsWith("F;");
			} else
				return false;
		}

		/**
		 * Returns everything before the final carriage return. The data must contain at least two
		 * carriage returns, or bounds is null and this throws.
		 */
		@Override
		public String extract(String data) {
			int[] bounds = lastFrameBounds(data);
			return data.substring(0, bounds[1]);
		}
	}
}
