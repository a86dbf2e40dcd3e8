/*
 * Holds one row of the stars table in memory; id and insert date are fixed, while type and
 * description can be edited before being written back through StarDao.update.
 */
package sydalix.michele.yesno.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** One star: its row id, insert date (as stored), type and description. */
public class StarRecord {
	private final long id;
	private final String insertDate;
	private String starType;
	private String description;

	public StarRecord(long id, String insertDate, String starType, String description) {
		this.id = id;
		this.insertDate = insertDate;
		this.starType = starType;
		this.description = description;
	}

	/** The format of the stored insert date. */
	public SimpleDateFormat getDateFormat() {
		// A fresh formatter on each call, in the default locale and time zone, so a caller may
		// change it without affecting others.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public Date getInsertDate() throws ParseException {
		// Throws ParseException if the stored text does not begin in that pattern.
		return getDateFormat().parse(insertDate);
	}

	public long getId() {
		return id;
	}

	public String getStarType() {
		return starType;
	}

	public void setStarType(String starType) {
		this.starType = starType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
