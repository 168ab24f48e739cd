/*
 * Reads and writes a line-based text format holding a tree of items with instrument data, and
 * links files in a hidden sibling folder to those items as attachments. readEulFile first picks a
 * charset in a separate pass, then skips to each header section and calls readItem in a loop. Each
 * readItem call inserts one record under its parent and tries each measurement line against up to
 * three protocol parsers in turn; loadAttachments then matches folder files to items by the ID in
 * their names. writeEulFile writes the header sections and recurses through writeItem, which
 * numbers separators through one shared IdCounter.
 */
package si.melnerix.eurolink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.database.AppSettings;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.device.LinesProvider;
import si.melnerix.eurolink.device.TestItem;
import si.melnerix.eurolink.eurotest.protocol.EurotestProtocol;
import si.melnerix.eurolink.measurement.EurolinkProtocol;
import si.melnerix.eurolink.e.protocol.LegacyEurolinkProtocol;

public class EulFileStore {
	private static String logTag = "Eul>";
	private static boolean verbose = false;

	/**
	 * Reverse lookup by linear scan of itemTypesById; every value in that map is distinct, so the
	 * match is unique. A type missing from the map throws Error, which aborts writeEulFile.
	 */
	public static int getItemTypeId(Item.ElementType elementType) {
		for (int id : itemTypesById.keySet()) {
			if (itemTypesById.get(id) == elementType)
				return id;
		}
		throw new Error("Unknown item type: " + elementType);
	}

	public static String getDataDirPath(String eulFilePath) {
		java.io.File eulFile = new java.io.File(eulFilePath);
		// The path must have a parent directory; for example "/sd/a/report.eul" gives
		// "/sd/a/.report.eul_data".
		return eulFile.getParentFile().getAbsolutePath() + "/." + eulFile.getName() + "_data";
	}

	public static String getAttachmentPath(Item element, int attachmentIndex, String eulFilePath, Attachment attachment) {
		// Drops every character outside letters, digits and + . ( ) _ -, so the label "Room 1/A"
		// becomes "Room1A".
		String name = element.label.replaceAll("[^0-9a-zA-Z\\+\\.\\(\\)_\\-]", "");
		// parseAttachmentName can read the three numbers back only when the extension starts with
		// a dot, as in "Room1A_7_0_2.jpg" for item 7, attachment 0, type 2.
		return getDataDirPath(eulFilePath) + "/" + name + "_" + element.index + "_" + attachmentIndex + "_" + attachment.getTypeId() + attachment.getExtension();
	}

	/**
	 * One instance is passed through every recursive writeItem call, so numbering continues across
	 * the whole tree; next pre-increments, so a counter started at 0 first yields 1.
	 */
	public static class IdCounter {
		public int count;

		public IdCounter(int start) {
			this.count = start;
		}

		public int next() {
			return ++this.count;
		}
	}

	/**
	 * Result of readEulFile; the lines of the $InstrumentData% section are stored in
	 * reportComments, and state.valid turns false when a measurement line matched no parser.
	 */
	public static class FileData {
		public String version;
		public String[] reportComments;
		public ArrayList<Item> items;
		public Charset charset;
		public ParseState state;
	}

	public static class ParseState {
		public boolean valid = true;
	}

	/**
	 * Numbers taken from an attachment file name by parseAttachmentName, used by loadAttachments
	 * to place the file.
	 */
	private static class AttachmentName {
		public int fileId;
		public int attachmentIndex;
		public int attachmentType;
	}

	/**
	 * IDs stored on the "Type:" line of each record; unlisted IDs such as 18 to 21 or 35 read back
	 * as Empty through getItemType.
	 */
	@SuppressLint("UseSparseArrays")
	public static final Map<Integer, Item.ElementType> itemTypesById = Collections.unmodifiableMap(new HashMap<Integer, Item.ElementType>() {
		{
			put(1, Item.ElementType.Object);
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
			put(15, Item.ElementType.Inverter);
			put(16, Item.ElementType.Panel);
			put(17, Item.ElementType.String);
			put(22, Item.ElementType.Empty);
			put(23, Item.ElementType.Result);
			put(24, Item.ElementType.ResultGraph);
			put(30, Item.ElementType.ObjectUk);
			put(31, Item.ElementType.DistribBoard);
			put(32, Item.ElementType.SubDistribBoard);
			put(33, Item.ElementType.Circuit);
			put(34, Item.ElementType.BondingMearthing);
			put(36, Item.ElementType.BondingWater);
			put(37, Item.ElementType.BondingOil);
			put(38, Item.ElementType.BondingLightning);
			put(39, Item.ElementType.BondingGas);
			put(40, Item.ElementType.BondingSteel);
			put(41, Item.ElementType.BondingOther);
			put(42, Item.ElementType.EarthElectrode);
			put(44, Item.ElementType.Evse);
			put(45, Item.ElementType.level1);
			put(46, Item.ElementType.level2);
			put(47, Item.ElementType.level3);
		}
	});

	/**
	 * Unknown IDs load as Empty instead of failing, so writing the file back stores them as 22.
	 */
	public static Item.ElementType getItemType(int itemTypeId) {
		if (itemTypesById.containsKey(itemTypeId))
			return itemTypesById.get(itemTypeId);
		return Item.ElementType.Empty;
	}

	/**
	 * Reads one record: ID, PID, BID, Name and Type lines in that fixed order, then hint lines, an
	 * optional result header and result lines up to a "---" separator. Returns null only when the
	 * stream ends before an ID line; a stream ending inside a record fails with an exception.
	 */
	private static Item readItem(Context ctx, ArrayList<Item> elements, BufferedReader reader, ParseState state, String[] reportComments) throws IOException {
		String line, text;

		line = reader.readLine();
		if (line == null)
			return null;

		// "ID: 12" gives 12; a non-numeric value throws NumberFormatException, which ends
		// readEulFile.
		int id = Integer.parseInt(line.replace("ID: ", "").trim());
		Item element = new Item(id);
		line = reader.readLine().replace("PID: ", "").trim();
		int pid = Integer.parseInt(line);
		line = reader.readLine().replace("BID: ", "").trim();
		int bid = Integer.parseInt(line);
		// writeItem emits each parent before its children and each sibling after the one its BID
		// names, so the IDs used here come from records already read.
		Item.insert(elements, element, pid, bid);
		element.label = reader.readLine().replace("Name: ", "").trim();
		line = reader.readLine().replace("Type: ", "").trim();
		int type = Integer.parseInt(line);

		// Fresh parsers for each item, all given the file's instrument-data lines; each FP_String
		// line is tried in the order legacy, eurotest, new.
		LegacyEurolinkProtocol oldInstrumentProtocol = new LegacyEurolinkProtocol(3, true, true, reportComments);
		EurolinkProtocol instrumentProtocol = new EurolinkProtocol(reportComments);
		EurotestProtocol eurotestProtocol = new EurotestProtocol(3, true, reportComments);
		boolean parsedCorrectly;
		element.type = getItemType(type);

		// Lines before the first "ResText:" or separator are kept verbatim as hints and written
		// back unchanged by writeItem.
		line = reader.readLine();
		while (!line.startsWith("---") && !line.startsWith("ResText:")) {
			element.addHint(line);
			line = reader.readLine();
		}
		// For result items the first ResText line is split into date and operator, and its full
		// text after "ResText: " is kept as location, which writeItem writes back as it stands.
		if (!line.startsWith("---")) {
			if (element.type == Item.ElementType.Result || element.type == Item.ElementType.ResultGraph) {
				AbstractDevice.ParsedHeader header = AbstractDevice.parseHeader(line);
				element.setLocation(line.replace("ResText: ", ""));
				element.setTimestamp(header.date);
				element.setComment(header.operator);
			}
			line = reader.readLine();
			// A following line containing "X#PN" is consumed here; only result items keep it as
			// serial number.
			if (line.contains("X#PN")) //serial number
			{
				if (element.type == Item.ElementType.Result || element.type == Item.ElementType.ResultGraph)
					element.setSerialNumber(line.replace("ResText: ", ""));
				line = reader.readLine();
			}

			// Lines up to the next separator or end of stream: FP_String lines become
			// measurements, any other line is kept as a warning.
			element.measurements = new ArrayList<>();
			while (line != null && !line.startsWith("---")) {
				if (line.startsWith("FP_String: ")) {
					parsedCorrectly = false;

					//try old combo instruments
					if (element.type == Item.ElementType.Result || element.type == Item.ElementType.ResultGraph) {
						try {
							text = line.replace("FP_String: ", "");
							oldInstrumentProtocol.createMeasurement(text, element, AbstractDevice.ConnectionType.EulFile);
							if (verbose)
								Log.i(logTag, "Combo element: " + line);
							parsedCorrectly = true;
						} catch (Throwable e) {
						}
					}

					//try eurotest
					if (!parsedCorrectly) {
						try {
							text = line.replace("FP_String: ", "");
							eurotestProtocol.createFunction(text, element, AbstractDevice.ConnectionType.EulFile);
							if (verbose)
								Log.i(logTag, "XE element: " + line);
							parsedCorrectly = true;
						} catch (Throwable e) {
						}
					}

					//try new instrument
					if (!parsedCorrectly) {
						try {
							text = line.replace("FP_String: ", "");
							instrumentProtocol.parseTestResult(text, element, AbstractDevice.ConnectionType.EulFile);
							if (verbose)
								Log.i(logTag, "XA element: " + line);
							parsedCorrectly = true;
						} catch (Throwable e) {
						}
					}

					//add warning if not parsed correctly
					if (!parsedCorrectly) {
						// One unmatched line marks the whole file invalid; the line, prefix
						// included, is kept as a warning, so writeItem writes it back unchanged.
						state.valid = false;
						Log.d("Eurolink", "Type not recognized > " + line);
						element.addWarning(line);
					}
				} else {
					element.addWarning(line);
				}
				line = reader.readLine();
			}
		}

		return element;
	}

	/**
	 * The first line must start with "Version: ", else the localized unsupported-format message is
	 * thrown. Sections are then read in fixed order, and attachments are loaded after the reader
	 * is closed.
	 */
	public static FileData readEulFile(Context ctx, String filePath) throws Exception {
		String line;

		// Charset detection runs as its own pass over the file, before any line is decoded here.
		Charset charset = detectCharset(filePath);

		FileData fileData = new FileData();
		fileData.items = new ArrayList<>();
		fileData.charset = charset;
		FileInputStream fs = new FileInputStream(filePath);
		InputStreamReader reader = new InputStreamReader(fs, charset);

		BufferedReader lines = new BufferedReader(reader);
		try {
			line = lines.readLine().trim();
			boolean version_available = line.startsWith("Version: ");
			if (version_available)
				fileData.version = line.replace("Version: ", "");

			if (!version_available) {
				throw new Exception(ctx.getResources().getString(R.string.unsupportedFileFormat));
			}

			// Everything between the version line and $InstrumentData%, including the CodePage
			// line, is skipped.
			readLinesUntil(lines, "$InstrumentData%");
			fileData.reportComments = readLinesUntil(lines, "------");

			// The operator, instrument header, end table and report comment sections are skipped;
			// the empty loop body reads records until readItem returns null.
			readLinesUntil(lines, "$StructureItems%");
			fileData.state = new ParseState();
			while (readItem(ctx, fileData.items, lines, fileData.state, fileData.reportComments) != null) ;
		} finally {
			reader.close();
		}

		/*
		 * read attachments
		 */
		loadAttachments(filePath, fileData.items);

		return fileData;
	}

	/**
	 * Creates the data folder first, throwing if it can't be made, then overwrites the file in
	 * sessionData.charset. Version 13 is chosen when the instrument names describe a UK variant
	 * device, or, with no names, when the app runs in UK mode.
	 */
	public static void writeEulFile(Context ctx, Session.SessionData sessionData, String filePath) throws Exception {
		String dataDirPath = createDataFolder(filePath);
		FileOutputStream fileStream = new FileOutputStream(filePath, false);
		OutputStreamWriter streamWriter = new OutputStreamWriter(fileStream, sessionData.charset);
		BufferedWriter writer = new BufferedWriter(streamWriter);

		try {
			boolean instrumentDataAvailable = sessionData.names != null && sessionData.names.length > 0;
			boolean fileVersion13 = false;
			if (instrumentDataAvailable)
			{
				AbstractDevice device = AbstractDevice.createDevice(sessionData.names);
				if (device.isUkVariant())
					fileVersion13 = true;
			} else {
				AppSettings.OperationMode operationMode = AppSettings.getOperationMode(ctx);

				if (operationMode == AppSettings.OperationMode.Uk)
					fileVersion13 = true;
			}

			/*
			 * Version
			 */
			if (sessionData.version == null) {
				// Without a stored version, UK devices or UK operation mode get "13" and everything
				// else gets "3". The choice is also stored back into sessionData.version.
				if (fileVersion13) {
					writer.write("Version: " + "13" + "\r\n");
					sessionData.version = "13";
				} else {
					writer.write("Version: " + "3" + "\r\n");
					sessionData.version = "3";
				}
			} else {
				writer.write("Version: " + sessionData.version + "\r\n");
			}

			// "windows-1250" is written as "1250"; detectCharset prefixes a four-digit value with
			// "Cp", so it reads back as Cp1250, while a name such as "UTF-8" is kept as it is.
			String codePage = sessionData.charset.displayName();
			if (codePage.startsWith("Cp"))
				codePage = codePage.replace("Cp", "");
			if (codePage.startsWith("windows-"))
				codePage = codePage.replace("windows-", "");
			writer.write("CodePage: " + codePage + "\r\n");
			writer.write("\r\n\r\n\r\n");

			/*
			 * InstrmentData
			 */
			writer.write("$InstrumentData%\r\n");

			// A name such as "05.ABC" is written as "5: ABC", parseInt dropping the leading zero;
			// "05." with nothing after the prefix is skipped, and other names are written
			// verbatim.
			Pattern pattern = Pattern.compile("^\\d\\d\\.");
			if (sessionData.names != null)
			{
				for (String name : sessionData.names) {
					Matcher matcher = pattern.matcher(name);
					if (matcher.find()) {
						String prefix = name.substring(3);
						if (prefix.length() == 0)
							continue;
						int numeric_prefix = Integer.parseInt(name.substring(0, 2));
						writer.write(numeric_prefix + ": " + name.substring(3) + "\r\n");
					} else {
						writer.write(name + "\r\n");
					}
				}
			}

			writer.write("------\r\n");
			writer.write("\r\n");

			/*
			 * HeaderOperator
			 */
			writer.write("$HeaderOperator%\r\n");
			writer.write("------\r\n");
			writer.write("\r\n");

			/*
			 * HeaderInstrData
			 */
			writer.write("$HeaderInstrData%\r\n");
			writer.write("------\r\n");

			writer.write("\r\n");

			/*
			 * EndTable data
			 */
			Random random = new Random();
			// a and b lie in 0 to 99999999 and are written around the checksum in the order a,
			// checksum, b.
			int a = random.nextInt(100000000);
			int b = random.nextInt(100000000);
			int checksum;
			if (instrumentDataAvailable) {
				int p;
				String options;
				options = AbstractDevice.parseOptions(sessionData.names);
				checksum = 1;

				// Each option character must be a digit, else NumberFormatException; each step
				// multiplies by 1 + d*(p+1), so options "12" give 1, then 2, then 10, and long
				// strings can overflow int.
				for (p = 0; p < options.length(); p++)
					checksum += Integer.parseInt("" + options.charAt(p)) * checksum * (p + 1);
			} else {
				// Integer division; a=1, b=2 gives (4+1)*3 = 15, then 3. With a and b below 10^8
				// the product stays under 9×10^8, inside int range.
				checksum = (2 * b + a) * 3;
				checksum = checksum / 5;
			}
			// "%%" writes a literal "%" after the section name.
			writer.write(String.format("$EndTableData%%\r\n" + "%1$d\r\n" + "%2$d\r\n" + "%3$d\r\n", a, checksum, b));

			writer.write("------\r\n");
			writer.write("\r\n");

			// Version 13 files carry no ReportComments sections. For other versions,
			// sessionData.version must parse as an integer.
			if (!fileVersion13) {
				/*
				 * ReportComments
				 */
				writer.write("$ReportComments%\r\n");
				writer.write("------\r\n");
				writer.write("\r\n");

				// Versions 35 and 36 also get four numbered ReportComments sections.
				int version = Integer.parseInt(sessionData.version);
				if (version == 35 || version == 36) {
					writer.write("$ReportComments_1%\r\n");
					writer.write("------\r\n");
					writer.write("\r\n");
					writer.write("$ReportComments_2%\r\n");
					writer.write("------\r\n");
					writer.write("\r\n");
					writer.write("$ReportComments_3%\r\n");
					writer.write("------\r\n");
					writer.write("\r\n");
					writer.write("$ReportComments_4%\r\n");
					writer.write("------\r\n");
					writer.write("\r\n");
				}
			}

			/*
			 * Structure Items
			 */
			writer.write("$StructureItems%\r\n");
			// Top-level items get PID -1, and each BID names the previous sibling, -1 for the
			// first; the counter starts at 0, so the first separator is "----------1".
			int previousId = -1;
			IdCounter itemIndex = new IdCounter(0);
			for (Item element : sessionData.items) {
				writeItem(writer, -1, previousId, element, dataDirPath, itemIndex);
				previousId = element.index;
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Writes a record in the order readItem expects, then its children after its own separator,
	 * giving a depth-first pre-order that readItem can rebuild.
	 */
	private static void writeItem(BufferedWriter writer, int parentId, int previousId, Item element, String dataDirPath, IdCounter linesIndex) throws IOException {
		writer.write("ID: " + element.index + "\r\n");
		writer.write("PID: " + parentId + "\r\n");
		writer.write("BID: " + previousId + "\r\n");
		writer.write("Name: " + element.label + "\r\n");
		writer.write("Type: " + EulFileStore.getItemTypeId(element.type) + "\r\n");
		if (element.getHints() != null) {
			for (String line : element.getHints())
				writer.write(line + "\r\n");
		}
		if (element.measurements != null) {
			// Written after the hints and before the ResText header only for levels above 1.
			if (element.level > 1)
				writer.write(String.format("ProtVer: %1$d\r\n", element.level));
			if (element.getLocation() == null) {
				String text = "";
				if (element.getTimestamp() != null) {
					// Without a stored location, the header is rebuilt as "X#PD" plus "DD.MM.YYYY
					// HH:mm" and an optional " (comment)". Calendar.MONTH is zero-based, hence the
					// +1. The line is written even when both parts are missing, since the reader
					// takes the lines before the first "ResText:" as hints.
					text = String.format("%02d", element.getTimestamp().get(Calendar.DAY_OF_MONTH)) + "."
							+ String.format("%02d", element.getTimestamp().get(Calendar.MONTH) + 1) + "."
							+ element.getTimestamp().get(Calendar.YEAR) + " "
							+ String.format("%02d", element.getTimestamp().get(Calendar.HOUR_OF_DAY)) + ":"
							+ String.format("%02d", element.getTimestamp().get(Calendar.MINUTE));
				}
				if (element.getComment() != null)
					text += " (" + element.getComment() + ")";
				writer.write("ResText: X#PD" + text + "\r\n");
			} else
				writer.write("ResText: " + element.getLocation() + "\r\n");
			// readItem treats the line after the header as serial number only when it contains
			// "X#PN".
			if (element.getSerialNumber() != null)
				writer.write("ResText: " + element.getSerialNumber() + "\r\n");
			for (TestItem testItem : element.measurements) {
				// A LinesProvider can contribute several FP_String lines; other test items write
				// their name.
				if (testItem instanceof LinesProvider) {
					for (String line : ((LinesProvider) testItem).getLines())
						writer.write("FP_String: " + line + "\r\n");
				} else {
					writer.write("FP_String: " + testItem.name + "\r\n");
				}
			}
		}
		if (element.getWarnings() != null) {
			for (String line : element.getWarnings())
				writer.write(line + "\r\n");
		}
		// The separator starts with "---", which ends the record in readItem; the number after it
		// is not read back.
		writer.write("----------" + linesIndex.next() + "\r\n");

		// previousId is reused to link the children as siblings, starting again at -1.
		previousId = -1;
		if (element.children != null) {
			for (Item child : element.children) {
				writeItem(writer, element.index, previousId, child, dataDirPath, linesIndex);
				previousId = child.index;
			}
		}
	}

	/**
	 * Every file in the data folder must match parseAttachmentName, else the whole load throws;
	 * files whose ID matches no item are skipped. The list is padded with null so each attachment
	 * sits at its own index, e.g. indexes 0 and 2 give [a0, null, a2].
	 */
	private static void loadAttachments(String eulFilePath, ArrayList<Item> elements) throws Exception {
		String path = getDataDirPath(eulFilePath);
		java.io.File dataDir = new java.io.File(path);

		if (!dataDir.exists())
			return;
		for (java.io.File file : dataDir.listFiles()) {
			AttachmentName attachmentName = parseAttachmentName(file.getName());
			Item.SearchResult searchResult = Item.find(elements, attachmentName.fileId);
			if (searchResult.item == null)
				continue;
			Attachment attachment = Attachment.create(attachmentName.attachmentType);
			attachment.setPath(file.getAbsolutePath());
			if (searchResult.item.attachments == null)
				searchResult.item.attachments = new ArrayList<Attachment>();
			while (searchResult.item.attachments.size() <= attachmentName.attachmentIndex)
				searchResult.item.attachments.add(null);
			searchResult.item.attachments.set(attachmentName.attachmentIndex, attachment);
		}
	}

	/**
	 * element.attachments must not be null. Renames go through temporary names ending in "_"
	 * first, so one attachment's new name can't collide with another's current name, as when two
	 * are swapped. Indexes follow list order, and a failed rename throws, leaving earlier files
	 * already renamed.
	 */
	public static void renameAttachments(String eulFilePath, Item element) throws Exception {
		int fileIndex;
		fileIndex = 0;
		for (Attachment attachment : element.attachments) {
			String newPath = getAttachmentPath(element, fileIndex, eulFilePath, attachment) + "_";
			if (!new File(attachment.getPath()).renameTo(new File(newPath)))
				throw new Exception("Attachment rename failed");
			attachment.setPath(newPath);
			fileIndex++;
		}
		fileIndex = 0;
		for (Attachment attachment : element.attachments) {
			String newPath = getAttachmentPath(element, fileIndex, eulFilePath, attachment);
			if (!new File(attachment.getPath()).renameTo(new File(newPath)))
				throw new Exception("Attachment rename failed");
			attachment.setPath(newPath);
			fileIndex++;
		}
	}

	/**
	 * Points every attachment in the tree at the file of the same name in the data folder of
	 * eulFilePath, where Save As has copied them.
	 */
	public static void setAttachmentsFolder(String eulFilePath, ArrayList<Item> elements) throws Exception {
		// Every item in the tree must have a non-null attachment list; only each file's name is
		// kept and the folder is replaced.
		for (Item element : elements) {
			for (Attachment attachment : element.attachments)
				attachment.setPath(getDataDirPath(eulFilePath) + "/" + new File(attachment.getPath()).getName());
			if (element.children != null)
				setAttachmentsFolder(eulFilePath, element.children);
		}
	}

	/**
	 * The terminator is compared after trimming, consumed and left out of the result; at end of
	 * stream the lines read so far are returned.
	 */
	private static String[] readLinesUntil(BufferedReader lines, String terminator) throws IOException {
		String line;

		ArrayList<String> names = new ArrayList<String>();
		while (true) {
			line = lines.readLine();
			if (line == null)
				break;
			if (line.trim().equals(terminator))
				break;
			names.add(line);
		}

		String[] result = new String[names.size()];
		names.toArray(result);
		return result;
	}

	/**
	 * mkdirs also creates missing parent directories; an existing folder is used as it is.
	 */
	public static String createDataFolder(String filePath) throws Exception {
		String path = getDataDirPath(filePath);
		File dataDir = new File(path);

		if (!dataDir.exists())
			if (!dataDir.mkdirs())
				throw new Exception("Error creating the data folder: " + path);
		return path;
	}

	/**
	 * First pass decodes as Cp1250 only to find a CodePage line after the version line and any
	 * blank lines; an unknown charset name throws from Charset.forName.
	 */
	private static Charset detectCharset(String filePath) throws IOException {
		String line;

		FileInputStream fs = new FileInputStream(filePath);
		InputStreamReader reader = new InputStreamReader(fs, Charset.forName("Cp1250"));

		BufferedReader lines = new BufferedReader(reader);
		line = lines.readLine().trim();
		line = lines.readLine().trim();

		while (line.length() == 0)
			line = lines.readLine().trim();

		if (line.startsWith("CodePage:")) {
			String codePage = line.replace("CodePage:", "").trim();

			// A value of exactly four digits, such as "1250", becomes "Cp1250".
			Pattern codePagePattern = Pattern.compile("^\\d{4}$");
			Matcher codePageMatcher = codePagePattern.matcher(codePage);
			if (codePageMatcher.find())
				codePage = "Cp" + codePage;

			reader.close();
			return Charset.forName(codePage);
		}

		readLinesUntil(lines, "$InstrumentData%");
		String[] instrumentNames = readLinesUntil(lines, "------");
		reader.close();
		lines.close();

		String key;
		// Files without a CodePage line are identified by the language in the instrument data,
		// which needs more than five lines. Otherwise the default charset is used.
		if (instrumentNames.length > 5) {
			// The language code from the instrument data is matched against LANGUAGE_CHARSETS
			// keys.
			String languageCode = AbstractDevice.parseLanguage(instrumentNames);
			Iterator<String> iterator = AbstractDevice.LANGUAGE_CHARSETS.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				if (languageCode.equals(key))
					return AbstractDevice.LANGUAGE_CHARSETS.get(key);
			}

			// no direct match: re-read the instrument data with each candidate charset
			iterator = AbstractDevice.ALPHABET_CHARSETS.keySet().iterator();
			while (iterator.hasNext()) {
				key = iterator.next();
				Charset charset = AbstractDevice.ALPHABET_CHARSETS.get(key);
				fs = new FileInputStream(filePath);
				reader = new InputStreamReader(fs, charset);

				lines = new BufferedReader(reader);
				readLinesUntil(lines, "$InstrumentData%");
				instrumentNames = readLinesUntil(lines, "------");
				reader.close();
				lines.close();

				// A charset is accepted when decoding the instrument data with it yields the
				// language equal to its own key.
				if (key.equals(AbstractDevice.parseLanguage(instrumentNames)))
					return charset;
			}
		}

		return AbstractDevice.DEFAULT_CHARSET;
	}

	private static AttachmentName parseAttachmentName(String fileName) throws Exception {
		// The greedy ".*" makes the last three numbers before the extension win, so
		// "Room_1_7_0_2.jpg" gives ID 7, index 0, type 2; the extension must contain no further
		// dot.
		Pattern pattern = Pattern.compile("^.*_(\\d+)_(\\d+)_(\\d+)(\\.[^\\.]+)$");
		Matcher matcher = pattern.matcher(fileName);
		if (!matcher.find())
			throw new Exception("Can't parse attachment filename " + fileName);

		AttachmentName result = new AttachmentName();
		result.fileId = Integer.parseInt(matcher.group(1));
		result.attachmentIndex = Integer.parseInt(matcher.group(2));
		result.attachmentType = Integer.parseInt(matcher.group(3));
		return result;
	}
}
