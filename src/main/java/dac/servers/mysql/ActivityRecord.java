/*
 * Builds MySQL statements for an activity table whose primary key is a timestamp split into
 * year-to-millisecond columns plus type and subtype, and maps rows back to ActivityKey and
 * ActivityData. getQueryString splits the key time once with Calendar and reuses those parts for
 * the write, GET and DELETE statements; the key source fills the type column and the key type
 * fills subtype. createTable fixes the column positions that getColumnName, the VALUES list and
 * both row readers depend on, since the readers fetch most columns by index.
 */
package dac.servers.mysql;

import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.DatabaseMethod;
import dac.data.filters.SQLFilter;
import dac.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Activity table & SQL statements for MySQL
 *  Schema version 2
 */
class ActivityRecord implements MySQLRecord {
	static final String TABLE_NAME = "Activity";
	static final int VERSION = 2;
	
	/**
	 * Key and data may be null when unneeded; the filter is read only by the count and multi-row
	 * cases.
	 */
	private ActivityKey key;
	private ActivityData data;
	private SQLFilter filter;
	
	/**
	 * This Object will be used when no filter is needed 
	 * @param key
	 * @param data
	 */
	ActivityRecord(ActivityKey key, ActivityData data) {
		this(key, data, null);
	}
	/**
	 * data and key will be set to null if not needed
	 * @param key
	 * @param data
	 * @param filter
	 */
	ActivityRecord(ActivityKey key, ActivityData data, SQLFilter filter) {
		this.key = key;
		this.data = data;
		this.filter = filter;
	}
	
	@Override
	public String createTable(){
		// Fourteen columns; positions here must match getColumnName, the VALUES order and the
		// indexes read in processRecordData and processRecordKey.
		return "CREATE TABLE " +
				TABLE_NAME + "(" +
				"year SMALLINT NOT NULL, " +
				"month SMALLINT NOT NULL, " +
				"day SMALLINT NOT NULL, " +
				"hour SMALLINT NOT NULL, " +
				"minute SMALLINT NOT NULL, " +
				"second SMALLINT NOT NULL, " +
				"millisecond SMALLINT NOT NULL, " +
				"type SMALLINT NOT NULL, " +
				"subtype SMALLINT NOT NULL, " +
				"party SMALLINT, " +
				"attribute SMALLINT, " +
				"activity SMALLINT, " +
				"value BIGINT, " +
				"user VARCHAR(20), " +
				"PRIMARY KEY (year, month, day, hour, minute, second, millisecond, type, subtype))";
	}
	
	@Override
	public String getColumnName(int version, int index){
		// Maps a 1-based position to its column name; any index outside 1 to 14 yields an empty
		// string.
		String ret = "";
		switch(index){
		case 1: ret = "year"; break;
		case 2: ret = "month"; break;
		case 3: ret = "day"; break;
		case 4: ret = "hour"; break;
		case 5: ret = "minute"; break;
		case 6: ret = "second"; break;
		case 7: ret = "millisecond"; break;
		case 8: ret = "type"; break;
		case 9: ret = "subtype"; break;
		case 10: ret = "party"; break;
		case 11: ret = "attribute"; break;
		case 12: ret = "activity"; break;
		case 13: ret = "value"; break;
		case 14: ret = "user"; break;
		}
		
		return ret;
	}
	
	@Override
	public int getMaxColumn(int version){
		if(version == 2)
			return 14;
		else
			return 0;
	}

	@Override
	public String getQueryString(DatabaseMethod method){
		String ret = "SELECT * FROM ";
		Calendar c = Calendar.getInstance();
		// With no key the Calendar keeps the current time, which only matters for cases that never
		// read the key (FIRST, count, multi-row).
		if (key != null) c.setTimeInMillis(key.getTime());
		
		switch(method){
		case ADD:
		case WRITE:
		case UPDATE:
			String command;
			// ADD uses INSERT, which fails on an existing key; WRITE and UPDATE use REPLACE, which
			// overwrites it.
			if(method == DatabaseMethod.ADD) command = "INSERT ";
			else command = "REPLACE ";
			ret = command +"Activity VALUES (" + 
					c.get(Calendar.YEAR) + "," + 
					(c.get(Calendar.MONTH) + 1) + "," + 
					c.get(Calendar.DAY_OF_MONTH) + "," +
					c.get(Calendar.HOUR_OF_DAY) + "," +
					c.get(Calendar.MINUTE) + "," +
					c.get(Calendar.SECOND) + "," +
					c.get(Calendar.MILLISECOND) + "," + 
					key.getSource() + "," +
					key.getType() + "," +
					data.getParty() + "," +
					data.getAttribute() + "," +
					data.getActivity() + "," +
					data.getNewValue() + ", \"" + 
					escape(data.getUser()) + "\"" +
					")";
			break;
		case GET: 
			ret += TABLE_NAME + " WHERE " +
				"year = " + c.get(Calendar.YEAR) + " AND " +
				"month = " + (c.get(Calendar.MONTH) + 1) + " AND " +
				"day = " + c.get(Calendar.DAY_OF_MONTH) + " AND " +
				"hour = " + c.get(Calendar.HOUR_OF_DAY) + " AND " +
				"minute = " + c.get(Calendar.MINUTE) + " AND " +
				"second = " + c.get(Calendar.SECOND) + " AND " +
				"millisecond = " + c.get(Calendar.MILLISECOND) + " AND " +
				"type = " + key.getSource() + " AND " +
				"subtype = " + key.getType();
			break;			

		case DELETE:
			ret = "DELETE FROM ";
			ret += TABLE_NAME + " WHERE " +
				"year = " + c.get(Calendar.YEAR) + " AND " +
				"month = " + (c.get(Calendar.MONTH) + 1) + " AND " +
				"day = " + c.get(Calendar.DAY_OF_MONTH) + " AND " +
				"hour = " + c.get(Calendar.HOUR_OF_DAY) + " AND " +
				"minute = " + c.get(Calendar.MINUTE) + " AND " +
				"second = " + c.get(Calendar.SECOND) + " AND " +
				"millisecond = " + c.get(Calendar.MILLISECOND) + " AND " +
				"type = " + key.getSource() + " AND " +
				"subtype = " + key.getType();
			break;

		case FIRST:
			ret += TABLE_NAME + 
					" ORDER BY year, month, day, hour, minute, second, millisecond, type, subtype LIMIT 1";
			break;
		case NEXT:
		case GET_NEXT:
			// The seven time columns are folded into one number with fixed digit positions, e.g.
			// month 3, day 5, 14:07:09.250 contributes 0305140709250 after the year digits, then
			// compared as a row tuple with type and subtype against the key's values.
			ret += TABLE_NAME + " WHERE (" +
					"year * 10000000000000 + month * 100000000000 + day * 1000000000" +
					" + hour * 10000000 +  minute * 100000 + second * 1000" +
					" + millisecond, type, subtype) > (" + Util.getSQLTime(key.getTime()) +
					", " + key.getSource() + ", " + key.getType() + ")" +
					" ORDER BY year, month, day, hour, minute, second, millisecond, type, subtype LIMIT 1";
			break;
		case GET_RECORD_COUNT:
			ret = "SELECT COUNT(*) FROM " + TABLE_NAME;
			// A blank where clause counts all rows; the filter must be set for this case.
			if (!filter.getWhereClaus().trim().equals("")) {
				ret += " WHERE " + filter.getWhereClaus();
			}
			break;
		case GET_MULTIPLE_RECORDS:
			// A blank where clause returns the first getSize rows in key order.
			if (filter.getWhereClaus().trim().equals(""))
				ret += TABLE_NAME + " " +
						"ORDER BY year, month, day, hour, minute, second, millisecond, type, subtype " +
						"LIMIT " + filter.getSize();
			else
				ret += TABLE_NAME + " WHERE " + 
					filter.getWhereClaus() + 
					" ORDER BY year, month, day, hour, minute, second, millisecond, type, subtype " +
					"LIMIT " + filter.getSize();
			break;
		}
		return ret;
	}
	
	@Override
	public int getVersion() {
		return VERSION;
	}
	
	private static String escape(Object value) {
		// Doubles backslashes and double quotes so the value fits a double-quoted literal; null
		// becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\"\"");
	}
	
	@Override
	public String getUpgradeString(int prevVersion) {
		// No upgrade statement exists for any earlier version.
		return "";
	}
	
	@Override
	public ActivityData processRecordData(ResultSet rs) throws SQLException {
		ActivityData data = new ActivityData();
		// Columns 10 to 13 are party, attribute, activity and value in createTable order; user is
		// read by name.
		data.setParty(rs.getShort(10));
		data.setAttribute(rs.getShort(11));
		data.setActivity(rs.getShort(12));
		data.setNewValue(rs.getLong(13));
		data.setUser(rs.getString("user"));
		
		return data;
	}
	
	@Override
	public ActivityKey processRecordKey(ResultSet rs) throws SQLException {
		ActivityKey key = new ActivityKey();
		// Every field from year to millisecond is overwritten, so the time comes only from the
		// row, read in the JVM default time zone; month is decremented because Calendar months
		// start at 0.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, rs.getShort(1));
		c.set(Calendar.MONTH, rs.getShort(2) - 1);
		c.set(Calendar.DAY_OF_MONTH, rs.getShort(3));
		c.set(Calendar.HOUR_OF_DAY, rs.getShort(4));
		c.set(Calendar.MINUTE, rs.getShort(5));
		c.set(Calendar.SECOND, rs.getShort(6));
		c.set(Calendar.MILLISECOND, rs.getShort(7));
		key.setTime(c.getTimeInMillis());
		key.setSource(rs.getShort(8));
		key.setType(rs.getShort(9));
		
		return key;
	}
	
}
