/*
 * Lazily opens one writable SQLite database named eurolink and keeps it in a static field shared
 * by every table class in the package. On first use the open helper creates the three tables. On
 * any version change it drops and recreates them, which discards the stored rows.
 */
package si.melnerix.eurolink.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHolder {
	private static SQLiteDatabase database;
	
	/**
	 * The first caller's context opens the database, and every later call reuses the same
	 * instance.
	 */
	static SQLiteDatabase getDatabase(Context context) {
		if(database== null) {
			DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(context);
			database = databaseOpenHelper.getWritableDatabase();
		}
		
		return database;
	}
	
	protected void finalize () throws Throwable {
	    super.finalize();
	    
	    SQLiteDatabase tmp = database;
	    database = null;
	    tmp.close();
	}
	
	private static class DatabaseOpenHelper extends SQLiteOpenHelper
	{
		private DatabaseOpenHelper(Context context) {
			super(context, "eurolink", null, 6);
		}
	
		@Override
		public void onCreate(SQLiteDatabase database) {
			AppSettings.createTable(database);
			ElementNames.createTable(database);
			ActivatedDevices.createTable(database);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			AppSettings.dropTable(database);
			ElementNames.dropTable(database);
			ActivatedDevices.dropTable(database);
			
			onCreate(database);
		}
	}
}
