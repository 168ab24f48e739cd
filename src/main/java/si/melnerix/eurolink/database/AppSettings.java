/*
 * Stores the chosen operation mode as an integer in a single-row settings table of the shared
 * database and maps it back to OperationMode. setOperationMode replaces the row inside one
 * transaction. getOperationMode reads the first row and falls back to None when the table is
 * empty. createTable and dropTable have package access, so only code in this package builds or
 * drops the table.
 */
package si.melnerix.eurolink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppSettings {
	/**
	 * The numbers are persisted in settings.operationMode, so existing values must not be
	 * renumbered.
	 */
	public enum OperationMode {
		None(0), Eu(1), Uk(2), Aus(3), NZ(4);
		
		private int value;
		
		private OperationMode(int value) {
	        this.value = value;
	    }
	    
	    /**
	     * Throws on a value with no constant, for example a stored 5.
	     */
	    public static OperationMode fromValue(int value){
	        for(OperationMode e: OperationMode.values()){
	        	if(e.getValue() == value) {
	        		return e;
	        	}
	        }
	        
	        throw new IllegalArgumentException("Invalid operation mode: " + value);
	    }
		
		public int getValue() {
			return value;
		}
	}
	
	public static OperationMode getOperationMode(Context context) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
    	
    	String[] columns = new String[] {"operationMode"};
    	// No selection or ordering is given; the table is kept to one row, so the first row
    	// returned is the current mode.
    	Cursor cursor = database.query("settings", columns, null, null, null, null, null);
    	
    	// Stays None until a mode has ever been saved.
    	OperationMode ret = OperationMode.None;
    	
    	if(cursor.moveToNext()) {
    		// A stored value outside 0 to 4 makes fromValue throw, so getOperationMode fails
    		// rather than return None.
    		ret = OperationMode.fromValue(cursor.getInt(0));
    	}
    	
    	cursor.close();
    	
    	return ret;
	}
	
	public static void setOperationMode(Context context, OperationMode operationMode) {
		try {
			DatabaseHolder.getDatabase(context).beginTransaction();
			
			// The table keeps a single row. Clearing and inserting share the transaction, so a
			// failure keeps the old mode.
			clearSettings(context);
			
			ContentValues values = new ContentValues();
			values.put("operationMode", operationMode.getValue());
			
			SQLiteDatabase database = DatabaseHolder.getDatabase(context);
			String nullColumnHack = "operationMode";
			// The id column is INTEGER PRIMARY KEY, so SQLite assigns it; the null column hack
			// never applies, because values always holds operationMode.
			database.insert("settings", nullColumnHack, values);
			
			DatabaseHolder.getDatabase(context).setTransactionSuccessful();
		} finally {
			DatabaseHolder.getDatabase(context).endTransaction();
		}
	}

	static void createTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY," +
			"operationMode INTEGER)");
	}
	
	static void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS settings");
	}
	
	private static void clearSettings(Context context) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
	    		
		database.delete("settings", null, null);
	}
}
