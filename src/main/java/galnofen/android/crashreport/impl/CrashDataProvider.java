/*
 * Stores crash records in a private SQLite table whose columns are named by the KEY_ constants,
 * which CrashData also uses as JSON keys. The database is opened writable once, in the
 * constructor. After that, every save, query and delete goes through that one handle.
 */
package galnofen.android.crashreport.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import galnofen.android.util.Logger;

public class CrashDataProvider {
	public CrashDataProvider(Context ctx) {
		db = new CrashReportSQLiteOpenHelper(ctx).getWritableDatabase();
	}

	/**
	 * These values are both the table column names and the JSON field names, so renaming one
	 * changes the schema and the upload payload together.
	 */
	static final String KEY_TIMESTAMP = "ts";
	static final String KEY_APIHEADER = "apiheader";
	static final String KEY_STACKTRACE = "stacktrace";
	static final String KEY_LOGCAT = "logcat";
	static Logger log = new Logger(CrashDataProvider.class);

	/**
	 * insertOrThrow raises SQLException if the row cannot be written, and the exception reaches
	 * the caller.
	 */
	public void save(CrashData data) {
		db.insertOrThrow(CrashReportSQLiteOpenHelper.TABLE, "",
				data.toContentValues());
	}

	/**
	 * A null selection returns every stored row, with columns in the order given by loggedColumn.
	 */
	public Cursor find(String[] loggedColumn) {
		return db.query(CrashReportSQLiteOpenHelper.TABLE, loggedColumn, null,
				null, null, null, null, null);
	}
	
	public Cursor find(String[] loggedColumn, String id) {
		return db.query(CrashReportSQLiteOpenHelper.TABLE, loggedColumn, CrashReportSQLiteOpenHelper.PRIMARY_KEY + " = ?",
				new String[]{id}, null, null, null, null);
	}
	
	/**
	 * Returns the number of stored rows, not a flag, so callers test it against 0.
	 */
	public int hasReport() {
		Cursor cur = db.query(CrashReportSQLiteOpenHelper.TABLE, null, null,
				null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	/**
	 * The id is bound as a string argument and compared to the integer primary key.
	 */
	public void delete(String id){
		db.delete(CrashReportSQLiteOpenHelper.TABLE, CrashReportSQLiteOpenHelper.PRIMARY_KEY + " = ?",
				new String[]{id});
	}
	
	public void deleteAll() {
		db.delete(CrashReportSQLiteOpenHelper.TABLE,
				null, null);
	}

	private SQLiteDatabase db;

	class CrashReportSQLiteOpenHelper extends SQLiteOpenHelper {

		public static final String TABLE = "crashreport";
		public static final String PRIMARY_KEY = "id";

		/**
		 * The six %s slots are filled in onCreate in this order: table, primary key, timestamp,
		 * apiheader, stacktrace, logcat.
		 */
		private static final String DATABASE_CREATE = "create TABLE  %s (  %s INTEGER primary key autoincrement,  %s INTEGER not null,  %s TEXT not null, %s BLOB not null, %s BLOB not null);";

		protected CrashReportSQLiteOpenHelper(Context context) {
			// The file name includes the package name, which gives each app its own database, and
			// the schema version is 1.
			super(context, "GalnofenCrashReport-" + context.getPackageName() + ".db",
					null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(String.format(DATABASE_CREATE, TABLE, PRIMARY_KEY,
					KEY_TIMESTAMP, KEY_APIHEADER, KEY_STACKTRACE, KEY_LOGCAT));
		}

		/**
		 * Only logs the versions and leaves the existing table and rows untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
				int newVersion) {
			log.d("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");
		}
	}

	
}
