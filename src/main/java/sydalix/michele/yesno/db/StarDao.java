/*
 * Stateless row access to the stars table: the caller passes an open database to each method, rows
 * are matched by _id, and the listing is ordered by insert_date and then _id.
 */
package sydalix.michele.yesno.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Reads and writes the rows of the Stars table. */
public class StarDao {
	private static final String[] COLUMNS = {"_id", "insert_date", "star_type", "description"};

	/** @return the id of the new row */
	public long insert(SQLiteDatabase db, String insertDate, String starType, String description) {
		ContentValues values = new ContentValues();
		values.put("insert_date", insertDate);
		values.put("star_type", starType);
		values.put("description", description);
		// db.insert returns -1 when the row cannot be added.
		return db.insert(StarDbHelper.TABLE, null, values);
	}

	public int update(SQLiteDatabase db, long id, String starType, String description) {
		ContentValues values = new ContentValues();
		values.put("star_type", starType);
		values.put("description", description);
		// Only type and description change; insert_date stays as first written. Returns the number
		// of rows changed, which is 0 for an unknown id.
		return db.update(StarDbHelper.TABLE, values, "_id = ?", new String[] {String.valueOf(id)});
	}

	public int delete(SQLiteDatabase db, long id) {
		return db.delete(StarDbHelper.TABLE, "_id = ?", new String[] {String.valueOf(id)});
	}

	/** All the stars, newest first. */
	public Cursor query(SQLiteDatabase db) {
		// Text dates sort in time order only when stored as fixed-width, year-first text, as in
		// StarRecord's format; _id breaks ties between stars written in the same second, newest
		// first.
		return db.query(StarDbHelper.TABLE, COLUMNS, null, null, null, null, "insert_date DESC, _id DESC");
	}
}
