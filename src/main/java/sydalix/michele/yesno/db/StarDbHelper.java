/*
 * Opens stars.db at version 1 and creates the stars table the first time the database is opened;
 * the table name is shared with StarDao.
 */
package sydalix.michele.yesno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the Stars database and creates its table. */
public class StarDbHelper extends SQLiteOpenHelper {
	public static final String TABLE = "stars";
	private static final String DATABASE_NAME = "stars.db";
	private static final int DATABASE_VERSION = 1;

	public StarDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids from being reused after deletes; insert_date and star_type must
		// be present, while description may be null.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "insert_date TEXT NOT NULL, star_type TEXT NOT NULL, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
