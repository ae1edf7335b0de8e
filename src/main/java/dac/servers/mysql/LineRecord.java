/*
 * Maps production lines to and from the Line MySQL table: a unique name, a description, twelve
 * blender ids, three rule values, specific gravity, width type and a logging rate. getQueryString
 * builds literal SQL for each DatabaseMethod from the key, data and filter held by the instance.
 * processRecordKey and processRecordData rebuild objects from a result row by column name.
 * getMaxColumn and getUpgradeString record how columns were added version by version. A new column
 * therefore touches createTable, getColumnName, getMaxColumn, getUpgradeString, the write path and
 * the read path.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class provides the Line mapping
 *
 */
class LineRecord implements MySQLRecord {
	
	/**
	 * The name of the table
	 */
	static final String TABLE_NAME = "Line";
	/**
	 * The version of this table
	 */
	static final int VERSION = 6;
	
	/**
	 * Data is read only for UPDATE, WRITE and ADD, and the filter only for GET_MULTIPLE_RECORDS.
	 */
	private LineKey key;
	private LineData data;
	private SQLFilter filter;
	
	/**
	 * The constructor for queries
	 * @param k The key to pass
	 * @param d The data to pass
	 */
	LineRecord(LineKey k, LineData d) {
		// Leaves the filter null, so GET_MULTIPLE_RECORDS cannot be built from this record.
		this(k, d, null);
	}
	
	/**
	 * The constructor for queries
	 * @param k The key to pass
	 * @param d The data to pass
	 * @param f The filter to use
	 */
	LineRecord(LineKey k, LineData d, SQLFilter f) {
		key = k;
		data = d;
		filter = f;
	}
	
	/**
	 * Escapes backslashes and double quotes for use in a double-quoted SQL string
	 */
	private static String escape(String s) {
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	@Override
	public String createTable() {
		// Builds the full version 6 layout in one statement, so a fresh table needs none of the
		// upgrade strings.
		StringBuilder sb = new StringBuilder(128);
		sb.append("CREATE TABLE " + TABLE_NAME + " (");
		sb.append("line VARCHAR(20) BINARY PRIMARY KEY, ");
		sb.append("description VARCHAR(80), ");
		
		// blender1 to blender12 are SMALLINT and are read back with getShort into slots 0 to 11.
		for (int i=1; i<= 12; i++) {
			sb.append("blender" + i + " SMALLINT, ");
		}
		sb.append("throughput INT, ");
		sb.append("linespeed INT, ");
		sb.append("yield INT, ");
		// These three are NOT NULL, matching the definitions getUpgradeString adds them with.
		sb.append("specific_gravity INT(1) NOT NULL, ");
		sb.append("width_type INT(1) NOT NULL, ");
		sb.append("log_rate INT NOT NULL)");

		return sb.toString();
	}
	
	@Override
	public String getColumnName(int version, int colNum) {
		String returnVal = "";
		switch (colNum) {
		case 1:
			returnVal = "line";
			break;
		case 2:
			returnVal = "description";
			break;
		// Columns 15 to 20 come after the blenders. Columns 3 to 14 fall to default and map to
		// blender1 to blender12, so 4 gives blender2; anything else gives an empty string.
		case 15:
			returnVal = "throughput";
			break;
		case 16:
			returnVal = "linespeed";
			break;
		case 17:
			returnVal = "yield";
			break;
		case 18:
			returnVal = "specific_gravity";
			break;
		case 19:
			returnVal = "width_type";
			break;
		case 20:
			returnVal = "log_rate";
			break;
		default:
			if (colNum >= 3 && colNum <= 14) {
				returnVal = "blender" + (colNum - 2);
			}
			break;
		}
		return returnVal;
	}

	@Override
	public int getMaxColumn(int version) {
		int returnVal = 0;

		// At version 2 the count is 14: line, description and twelve blenders. Version 3 adds the
		// three rule columns (17), and each later version adds one. Any other version gives 0.
		switch (version) {
		case 2:
			returnVal = 14;
			break;
		case 3:
			returnVal = 17;
			break;
		case 4:
			returnVal = 18;
			break;
		case 5:
			returnVal = 19;
			break;
		case 6:
			returnVal = 20;
			break;
			
		}
		return returnVal;
	}
	
	@Override
	public String getQueryString(DatabaseMethod method) {
		String commandString = "SELECT * FROM ";
		switch (method) {
		case FIRST:
			commandString += TABLE_NAME 
							 + " ORDER BY line LIMIT 1";
			break;

		case DELETE:
			// No break: DELETE swaps in DELETE FROM and falls into GET, so both match on the
			// trimmed, escaped name.
			commandString = "DELETE FROM ";
		case GET:
			commandString += TABLE_NAME 
							+ " WHERE line = \""
							+ escape(key.getName().trim()) + "\"";
			break;

		case NEXT:
		case GET_NEXT:
			commandString += TABLE_NAME+
							" WHERE line > \"" 
							+ escape(key.getName()) 
							+"\" ORDER BY line LIMIT 1";
			break;

		case GET_RECORD_COUNT:
			commandString = "SELECT COUNT(*) FROM "
							+ TABLE_NAME;
			break;

		case UPDATE:
		case WRITE:
		case ADD:
			String keyword = "INSERT ";
			if (method != DatabaseMethod.ADD) {
				keyword = "REPLACE ";
			}
			// Values must follow table order: name, description, twelve ids, rules 0 to 2 for
			// throughput, linespeed and yield, then specific gravity, width type and log rate, 20
			// values in all.
			commandString = keyword + TABLE_NAME + "  VALUES (\"" 
							+ escape(key.getName()) + "\",\"" 
							+ escape(data.getDesc()) + "\", ";
			for (int i = 0; i < 12; i++){
				commandString += data.getId(i) + ", ";
			}
			for (int i = 0; i < 2; i++){
				commandString += data.getRule(i) + ", ";
			}
			commandString += data.getRule(2) + ", ";
			commandString += data.getSpecificGravity() + ", ";
			commandString += data.getWidthType() + ",";
			commandString += data.getUpdateRate() + ")";
			break;

		case GET_MULTIPLE_RECORDS:
			// A blank where clause drops the WHERE; the filter must be set here.
			if (filter.getWhereClaus().trim().equals("")) {
				commandString += TABLE_NAME+" ORDER BY line" 
								 +" LIMIT "+filter.getSize(); 
			} else {
				commandString += TABLE_NAME +" WHERE "+filter.getWhereClaus() 
								+" ORDER BY line LIMIT "+filter.getSize();
			}
			break;
		}
		return commandString;
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public String getUpgradeString(int version) {
		// Returns the ALTER for the column getMaxColumn first counts at the next version; for
		// example, version 3 adds specific_gravity, which is column 18 from version 4 on. Other
		// versions return an empty string.
		String str = "";
		switch(version) {
		case 3:
			// specific gravity field
			str = "ALTER TABLE " + TABLE_NAME +
			" ADD specific_gravity " +
			"INT(1) NOT NULL;";
			break;
		case 4:
			// width type
			str = "ALTER TABLE " + TABLE_NAME +
		" ADD width_type INT(1) NOT NULL;";
			break;
		case 5:
			// logging rate
			str = "ALTER TABLE " + TABLE_NAME +
			" ADD log_rate INT NOT NULL;";
			break;
		}
		return str;
	}

	@Override
	public LineData processRecordData(ResultSet set) throws SQLException {
		LineData d = new LineData();
		
		d.setDesc(set.getString("description"));
		
		for (int i = 0; i < 12; i++) {
			// Slots 0 to 11 are filled from blender1 to blender12, and rules 0 to 2 from
			// throughput, linespeed and yield, mirroring the write order.
			d.setId( set.getShort("blender" + (i + 1)),i); 
		}
		d.setRule( set.getInt("throughput") , 0);	
		d.setRule( set.getInt("linespeed") , 1);
		d.setRule( set.getInt("yield") , 2);
		d.setSpecificGravity( set.getByte("specific_gravity"));
		d.setWidthType (set.getByte("width_type"));
		d.setUpdateRate( set.getInt("log_rate") );
		return d;
	}

	@Override
	public LineKey processRecordKey(ResultSet set) throws SQLException {
		LineKey k = new LineKey();
		// line holds the primary key name that GET, DELETE and NEXT match on.
		k.setName(set.getString("line"));
		return k;
	}

}
