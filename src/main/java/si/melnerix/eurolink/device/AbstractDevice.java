/*
 * Base class for instruments reached over Bluetooth; it opens a session, identifies the instrument
 * and picks the subclass that speaks its protocol. connectWithCheck sends MRD, then detectCharset
 * reads the identity lines with candidate charsets until the language field is recognised.
 * createDevice then chooses the protocol class from the model code and sets the country variants,
 * and the options field is checked against the activated device list before prepareSession runs.
 * Subclasses supply the element code mapping, the level count, data reading and structure sending,
 * and endSession closes the link.
 */
package si.melnerix.eurolink.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.melnerix.eurolink.BluetoothCommunicator;
import si.melnerix.eurolink.EulFileStore.ParseState;
import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.database.ActivatedDevices;
import si.melnerix.eurolink.eurotest.protocol.EurotestProtocol;
import si.melnerix.eurolink.e.protocol.LegacyEurolinkProtocol;
import si.melnerix.eurolink.measurement.EurolinkProtocol;

public abstract class AbstractDevice {
	public static interface ProgressListener {
		public void onProgress(int percentage);
	}
	
	public static enum ConnectionType {
		EulFile, Device,
	}
	
	public static enum SupportLevel {
		NotSupported, AddOnly,
	}
	
	@SuppressLint("UseSparseArrays")
	public static final Map<String, Charset> LANGUAGE_CHARSETS = Collections.unmodifiableMap(new HashMap<String, Charset>() {{
        put("ENGLISH", Charset.forName("Cp1252"));
        put("SLOVENSKO", Charset.forName("Cp1250"));
        put("DEUTSCH", Charset.forName("Cp1252"));
        put("ESPANOL", Charset.forName("Cp1252"));
        put("FRANCAIS", Charset.forName("Cp1252"));
        put("DANSK", Charset.forName("Cp1252"));
        put("NORSK", Charset.forName("Cp1252"));
        put("SVENSKA", Charset.forName("Cp1252"));
        put("HUNGARIAN", Charset.forName("Cp1250"));
        put("NEDERLANDS", Charset.forName("Cp1252"));
        put("SUOMI", Charset.forName("Cp1252"));
        put("POLSKI", Charset.forName("Cp1250"));
        put("ITALIANO", Charset.forName("Cp1252"));
        put("ČESKY", Charset.forName("Cp1250"));
        put("SLENSKA", Charset.forName("Cp1252"));
    }});
	
	@SuppressLint("UseSparseArrays")
	public static final Map<String, Charset> ALPHABET_CHARSETS = Collections.unmodifiableMap(new HashMap<String, Charset>() {{
        put("תירבע", Charset.forName("Cp1255"));
        put("РУССКИЙ", Charset.forName("Cp1251"));
        put("ΕΛΛΗΝΙΚΑ", Charset.forName("Cp1253"));
    }});
	
	public static final Charset DEFAULT_CHARSET = Charset.forName("Cp1252");
	
	/**
	 * Raw identity lines together with the charset that decoded them, as returned by
	 * detectCharset.
	 */
	private static class DeviceIdentity {
		public String[] lines;
		public Charset charset;
	}
	
	public static class ParsedHeader {
		public String operator;
		public Calendar date;
	}

	public static class ProbeData {
		public ArrayList<Item> elements;
		public ParseState info;
		public String[] fields;
		public Charset charset;
	}
	
	public static class ConnectedDevice {
		public String[] fields;
		public Charset charset;
		public AbstractDevice device;
	}
	
	private boolean ukVariant;
	private boolean ausVariant;
	private boolean nzVariant;
	
	/**
	 * Sequence numbers that start at 1 by default; next returns the current value and then
	 * increments it, so new Counter(5) yields 5, 6, 7.
	 */
	public static class Counter {
		private int value;
		
		public Counter() {
			this.value = 1;
		}
		
		public Counter(int start) {
			this.value = start;
		}
		
		public int next() {
			int ret = value;
			value ++;
			return ret;
		}
	}
	
	public void setUkVariant(boolean ukVariant) {
		this.ukVariant = ukVariant;
	}
	
	public boolean isUkVariant() {
		return ukVariant;
	}
	
	public void setAusVariant(boolean ausVariant) {
		this.ausVariant = ausVariant;
	}
	
	public boolean isAusVariant() {
		return ausVariant;
	}
	
	public void setNzVariant(boolean nzVariant) {
		this.nzVariant = nzVariant;
	}
	
	public boolean isNzVariant() {
		return nzVariant;
	}
	
	/**
	 * Relies on toElementCode throwing an Error, not an Exception, for an unsupported type.
	 * Exceptions propagate to the caller.
	 */
	public boolean supportsElement(ElementType elementType) {
		try {
			toElementCode(elementType);
			return true;
		} catch(Error e) {
			return false;
		}
	}
	
	/**
	 * Scans every field that starts with "12" and parses the text after "12:" or "12."; the last
	 * parsable field wins, and the first unparsable one returns the value found so far. For
	 * example "12: 4" gives 4, while no such field returns defaultValue.
	 */
	private static int parseLevels(String[] fields, int defaultValue) {
		String levelsStr = "3";
		for(String field: fields) {
			if(field.startsWith("12")) {
				if(field.startsWith("12:")) {
					levelsStr = field.replace("12:", "").trim();
				}
				if(field.startsWith("12.")) {
					levelsStr = field.replace("12.", "").trim();
				}
				
				try {
					defaultValue = Integer.parseInt(levelsStr);
				} catch(NumberFormatException e) {
					Log.e("AbstractDevice", "Error getting number of levels: " + e.getMessage());
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}
	
	private static String readSerial(Context context, BluetoothDevice device, Charset encoding) {
		// Sends MWH and returns the reply string from BluetoothCommunicator.sendCommand, decoded
		// with the given charset; detectCharset splits it on carriage returns into identity
		// fields.
		return BluetoothCommunicator.sendCommand(context, device, "MWH", encoding, "SER", null);
	}

	/**
	 * Field positions are fixed: model code 0, model name 2, language 5, options 6. Each parser
	 * strips the two-digit dotted, two-digit colon or one-digit colon prefix, so "06: ENGLISH"
	 * gives "ENGLISH".
	 */
	public static String parseModelCode(String[] fields) {
		return fields[0].replace("01.", "").replace("01:", "").replace("1:", "").trim();
	}
	
	public static String parseModelName(String[] fields) {
		return fields[2].replace("03.", "").replace("03:", "").replace("3:", "").trim();
	}

	public static String parseLanguage(String[] fields) {
		return fields[5].replace("06.", "").replace("06:", "").replace("6:", "").trim();
	}
	
	public static String parseOptions(String[] fields) {
		return fields[6].replace("07.", "").replace("07:", "").replace("7:", "").trim();
	}

	/**
	 * Tries the form "X#PDdd.mm.yyyy hh:mm (operator)" first and then the same form without the
	 * bracketed operator; the second form gives an empty operator.
	 */
	public static ParsedHeader parseHeader(String dateAndOperator) {
		ParsedHeader ret = new ParsedHeader();
		
		Pattern pattern = Pattern.compile("X#PD(\\d\\d)\\.(\\d\\d)\\.(\\d{4})\\s+(\\d\\d):(\\d\\d) \\((.*)\\)");
		Matcher matcher = pattern.matcher(dateAndOperator);
		
		boolean hasMatches;
		if(!matcher.find()) {
			pattern = Pattern.compile("X#PD(\\d\\d)\\.(\\d\\d)\\.(\\d{4})\\s+(\\d\\d):(\\d\\d)");
			matcher = pattern.matcher(dateAndOperator);
			
			if(!matcher.find()) {
				Log.d("Eurolink", "Error parsing date and operator: " + dateAndOperator);
				hasMatches = false;
			} else {
				hasMatches = true;
			}
			
			ret.operator = "";
		} else {
			ret.operator = matcher.group(6);
			hasMatches = true;
		}
		
		// With no match the date stays at the current time; with a match only year to minute are
		// set, so seconds and milliseconds keep the current clock values.
		ret.date = Calendar.getInstance();
		
		if(hasMatches) {
			int day = Integer.parseInt(matcher.group(1));
			int month = Integer.parseInt(matcher.group(2));
			int year = Integer.parseInt(matcher.group(3));
			int hour = Integer.parseInt(matcher.group(4));
			int minute = Integer.parseInt(matcher.group(5));
			
			ret.date.set(Calendar.YEAR, year);
			// Calendar months start at 0, so a parsed 03 becomes 2.
			ret.date.set(Calendar.MONTH, month - 1);
			ret.date.set(Calendar.DAY_OF_MONTH, day);
			ret.date.set(Calendar.HOUR_OF_DAY, hour);
			ret.date.set(Calendar.MINUTE, minute);
		}
		
		return ret;
	}
	
	private static DeviceIdentity detectCharset(Context context, BluetoothDevice device) {
		DeviceIdentity ret = new DeviceIdentity();
		
		//Try with a default language charset
		ret.lines = readSerial(context, device, Charset.forName("Cp1250")).split("\r");
		String languageCode = parseLanguage(ret.lines);
		if(LANGUAGE_CHARSETS.containsKey(languageCode)) {
			ret.charset = AbstractDevice.LANGUAGE_CHARSETS.get(languageCode);
			return ret;
		}
		
		//Try with a default alphabet charset
		for(String alphabetCode: ALPHABET_CHARSETS.keySet()) {
			Charset checkCharset = ALPHABET_CHARSETS.get(alphabetCode);
			ret.lines = readSerial(context, device, checkCharset).split("\r");
			languageCode = parseLanguage(ret.lines);
			if(languageCode.equals(alphabetCode)) {
				ret.charset = checkCharset;
				return ret;
			}
		}

		//If we are here - return default charset
		ret.charset = DEFAULT_CHARSET;
		return ret;
	}
	
	public void endSession(Context context, BluetoothDevice device) throws IOException {
		Charset encoding = Charset.forName("US-ASCII");
		// Sends MEX and then closes the Bluetooth socket for this device.
		BluetoothCommunicator.sendCommand(context, device, "MEX", encoding, "SER", null);
		BluetoothCommunicator.closeSocket(device);
	}
	
	protected int readMenuCount(Context context, BluetoothDevice device) {
		Charset encoding = Charset.forName("US-ASCII");
		// The reply must be a bare integer, otherwise parseInt throws NumberFormatException.
		return Integer.parseInt(BluetoothCommunicator.sendCommand(context, device, "MNU", encoding, "\rSER\r", null));
	}
	
	public static AbstractDevice createDevice(String[] fields) {
		//Read model code
		int modelCode = Integer.parseInt(AbstractDevice.parseModelCode(fields));
		
		AbstractDevice device;
		// Codes 54 and 70 use LegacyEurolinkProtocol, with 70 marked by the boolean argument; 80,
		// 82 and 83 use EurotestProtocol; every other code uses EurolinkProtocol.
		if(modelCode == 54 || modelCode == 70) {
			int levels = 3;
			boolean levelsParsed = false;
			// The levels field is searched for only when more than eleven fields arrived;
			// otherwise 3 levels are assumed and levelsParsed stays false.
			if(fields.length > 11) {
				levels = parseLevels(fields, 3);
				levelsParsed = true;
			}

			device = new LegacyEurolinkProtocol(levels, levelsParsed, modelCode == 70, fields);
		} else if(modelCode == 80 || modelCode == 82 || modelCode == 83) {
			int levels = 3;
			boolean levelsParsed = false;
			if(fields.length > 11) {
				levels = parseLevels(fields, 3);
				levelsParsed = true;
			}
			
			device = new EurotestProtocol(levels, levelsParsed, fields);
		} else {
			device = new EurolinkProtocol(fields);
		}
		
		//Check country variant
		device.setUkVariant(
			fields[4].trim().endsWith("-A") || 
			fields[4].trim().endsWith("-Ax") || 
			fields[4].trim().endsWith("UK") || 
			fields[4].trim().endsWith("UKx") || 
			fields[4].trim().endsWith("UK1") || 
			fields[4].trim().endsWith("UK2") || 
			fields[4].trim().endsWith("UK3") || 
			fields[4].trim().endsWith("UK4"));

		device.setAusVariant(
			fields[4].trim().contains("Aus"));

		device.setNzVariant(
			fields[4].trim().contains("NZ"));
		
		return device;
	}

	public static ConnectedDevice connect(Context context, BluetoothDevice device, BluetoothCommunicator.ProgressListener listener) throws Exception {
		return connectWithCheck(context, device, listener, true);
	}
	
	public static ConnectedDevice connectWithCheck(Context context, BluetoothDevice device, BluetoothCommunicator.ProgressListener listener, boolean checkAuthentciation) throws Exception {
		ConnectedDevice ret = new ConnectedDevice();
		
		//Connect
		Charset fallbackMrd= Charset.forName("US-ASCII");
		// A failed MRD closes the socket before the exception is rethrown, so no socket is left
		// open after a failed first command.
		try {
			BluetoothCommunicator.sendCommand(context, device, "\rMRD", fallbackMrd, "SER\r", listener);
		} catch(Exception e) {
			BluetoothCommunicator.closeSocket(device);
			throw e;
		}
		
		//Read serial and detect charset
		DeviceIdentity deviceIdentity = detectCharset(context, device);
		ret.charset = deviceIdentity.charset;
		ret.fields = deviceIdentity.lines;
		
		//Create device
		ret.device = createDevice(ret.fields);
		
		// With checking on, the options field (field 6) must equal a serial stored in
		// ActivatedDevices; otherwise the session is ended and an exception carries the
		// not-connected message.
		if(checkAuthentciation) {
			
			if(!ActivatedDevices.isActivated(context, parseOptions(ret.fields))) {
				ret.device.endSession(context, device);
				throw new Exception(context.getString(R.string.device_not_connected));
			}
		}
		
		//Prepare device
		ret.device.prepareSession(context, device, ret.charset, listener);
				
		return ret;
	}
	
	/**
	 * Hook that connectWithCheck runs last, after identification and the activation check; the
	 * base version does nothing.
	 */
	protected void prepareSession(Context context, BluetoothDevice device, Charset charset, BluetoothCommunicator.ProgressListener listener) {
		
	}
	
	public abstract int getLevelCount();
	
	/**
	 * True for any positive level count; zero or a negative count means there is no limit.
	 */
	public final boolean hasLevelLimit() {
		return getLevelCount() > 0;
	}
	
	public abstract SupportLevel getSupportLevel();
	
	public abstract ElementType toElement(int elementCode);
	
	public abstract int toElementCode(ElementType elementType);
	
	public abstract ProbeData readData(Context context, BluetoothDevice device, Charset charset, ProgressListener menuProgressListener, BluetoothCommunicator.ProgressListener probeProgressListener) throws Exception;
	
	public abstract void sendStructure(Context context, BluetoothDevice device, Charset charset, ArrayList<Item> items, boolean deleteExistingFirst, BluetoothCommunicator.ProgressListener progressListener);
}
