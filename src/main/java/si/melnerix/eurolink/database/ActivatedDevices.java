/*
 * Stores the list of activated devices in the SQLite table activated_devices, using the shared
 * database from DatabaseHolder. addDevice inserts a row stamped with the current time.
 * getActivatedDevices reads every row, oldest first, into ActivatedDevice objects, removeDevice
 * deletes a row by id, and isActivated scans that list for a serial. The database open helper
 * calls createTable and dropTable when the schema is created or upgraded.
 */
package si.melnerix.eurolink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivatedDevices {
	/**
	 * In-memory copy of one table row: encoding is the Charset resolved from the stored name, and
	 * addedDate is rebuilt from epoch milliseconds.
	 */
	public static class ActivatedDevice {
		public long id;
		public String model;
		public String instrumentCode;
		public String serial;
		public String code;
		public Charset encoding;
		public Calendar addedDate;

		public ActivatedDevice(long id, String model, String instrumentCode, String serial, String code, Charset encoding, Calendar addedDate) {
			this.id = id;
			this.model = model;
			this.instrumentCode = instrumentCode;
			this.serial = serial;
			this.code = code;
			this.encoding = encoding;
			this.addedDate = addedDate;
		}
	}
	
	public static ArrayList<ActivatedDevice> getActivatedDevices(Context context) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
    	
    	// The order of this array fixes the cursor indexes 0 to 6 read in the loop below.
    	String[] columns = new String[] { "id", "device_model", "instrument_code", "device_serial", "device_code", "device_encoding", "added_date"};
    	String orderBy = "added_date";
    	
    	Cursor cursor = database.query("activated_devices", columns, null, null, null, null, orderBy);
    	
    	ArrayList<ActivatedDevice> devices = new ArrayList<ActivatedDevice>();
    	while(cursor.moveToNext()) {
    		Calendar addedDate = Calendar.getInstance();
    		addedDate.setTimeInMillis(cursor.getLong(6));
    		
    		// Charset.forName throws for a name the platform does not know, so the stored encoding
    		// must be a valid charset name.
    		Charset encoding = Charset.forName(cursor.getString(5));
    		
    		ActivatedDevice device = new ActivatedDevice(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), encoding, addedDate);
			devices.add(device);
    	}
    	
    	cursor.close();
    	
    	return devices;
	}

	public static void addDevice(Context context, String model, String instrumentCode, String serial, String code, String encoding) {
		ContentValues values = new ContentValues();
		values.put("device_model", model);
		values.put("device_serial", serial);
		values.put("device_code", code);
		values.put("instrument_code", instrumentCode);
		values.put("device_encoding", encoding);
		// Stored as epoch milliseconds, which is also the sort key in getActivatedDevices.
		values.put("added_date", Calendar.getInstance().getTimeInMillis());
		
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
		String nullColumnHack = "device_serial";
		database.insert("activated_devices", nullColumnHack, values);
	}

	public static void removeDevice(Context context, ActivatedDevice device) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
	    		
		// Matches the generated primary key, so the device must come from getActivatedDevices to
		// carry a real row id.
		database.delete("activated_devices", "id = " + device.id, null);
	}
	
	static void createTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE activated_devices (id INTEGER PRIMARY KEY," +
			"device_model TEXT, " +
			"instrument_code TEXT, " +
			"device_serial TEXT, " +
			"device_code TEXT, " +
			"device_encoding TEXT, " +
			"added_date INTEGER)");
	}
	
	static void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS activated_devices");
	}

	/**
	 * Reads the whole table and compares serials with equals, so the match is exact and case
	 * sensitive; an empty table gives false.
	 */
	public static boolean isActivated(Context context, String serial) {
		ArrayList<ActivatedDevice> devices = getActivatedDevices(context);
		for(ActivatedDevice device: devices) {
			if(device.serial.equals(serial)) {
				return true;
			}
		}
		
		return false;
	}
}
