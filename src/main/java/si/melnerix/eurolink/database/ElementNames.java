/*
 * Keeps user-chosen display names for element types in the table element_names, keyed by the
 * numeric id that EulFileStore assigns to each type. saveName replaces any existing row for the
 * type inside one transaction. getName returns the stored name or null, and hasNames reports
 * whether any row exists.
 */
package si.melnerix.eurolink.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import si.melnerix.eurolink.EulFileStore;
import si.melnerix.eurolink.Item.ElementType;

public class ElementNames {
	public static String getName(Context context, ElementType elementType) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
    	
    	String[] columns = new String[] {"element_user_name"};
    	String selection = "element_eul_id = " + EulFileStore.getItemTypeId(elementType);
    	Cursor cursor = database.query("element_names", columns, selection, null, null, null, null);
    	
    	String ret = null;
    	// Only the first matching row is read, and no match leaves the result null, which callers
    	// must handle.
    	if(cursor.moveToFirst()) {
    		ret = cursor.getString(0);
    	}
    	
    	cursor.close();
    	
    	return ret;
	}
	
	public static void saveName(Context context, ElementType elementType, String name) {
		// The delete and the insert run in one transaction, so a failure between them keeps the
		// old name; endTransaction in finally rolls back unless setTransactionSuccessful was
		// reached.
		try {
			DatabaseHolder.getDatabase(context).beginTransaction();
			
			// Removing earlier rows first keeps at most one name per element type.
			deleteName(context, elementType);
			
			ContentValues values = new ContentValues();
			values.put("element_eul_id", EulFileStore.getItemTypeId(elementType));
			values.put("element_user_name", name);
			
			SQLiteDatabase database = DatabaseHolder.getDatabase(context);
			String nullColumnHack = "element_eul_id";
			database.insert("element_names", nullColumnHack, values);
			
			DatabaseHolder.getDatabase(context).setTransactionSuccessful();
		} finally {
			DatabaseHolder.getDatabase(context).endTransaction();
		}
	}

	static void createTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE element_names (id INTEGER PRIMARY KEY," +
			"element_eul_id INTEGER, " +
			"element_user_name TEXT)");
	}
	
	static void dropTable(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS element_names");
	}

	public static boolean hasNames(Context context) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
    	
    	String[] columns = new String[] {"element_user_name"};
    	Cursor cursor = database.query("element_names", columns, null, null, null, null, null);
    	// True as soon as one row exists, whatever its stored name.
    	boolean ret = cursor.moveToFirst();
    	cursor.close();
    	
    	return ret;
	}

	private static void deleteName(Context context, ElementType elementType) {
		SQLiteDatabase database = DatabaseHolder.getDatabase(context);
	    		
		database.delete("element_names", "element_eul_id = " + EulFileStore.getItemTypeId(elementType), null);
	}
}
