/*
 * Maps LineHistory rows between a MySQL table and LineHistoryKey/LineHistoryData objects, building
 * each statement as a literal SQL string. A mapper is built around one key, data and filter.
 * getQueryString reads whichever of them the chosen DatabaseMethod needs, and processRecordKey and
 * processRecordData turn each returned ResultSet row back into objects. The columns array fixes
 * one column order that createTable, the positional reads, the INSERT value list and getColumnName
 * all share, so the four must change together.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.LineHistoryData;
import dac.data.LineHistoryKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
A class to process LineHistory requests

*/
class LineHistoryMapper implements MySQLRecord {
	/**
	 * The name of the table
	 */
	static final String TABLE_NAME = "LineHistory";
	/**
	 * The version of this table
	 */
	static final int VERSION = 2;
	
	/**
	 * Twenty-one column names in table order; index 0 is column 1, so getColumnName(v, 3) returns
	 * name. The trailing comma is legal Java and adds no element.
	 */
	private static final String[]columns = {"id", "timestamp", "name", "mode",
			"state", "layer_count", "takeoff_voltage", "target_rate",
			"current_rate", "target_speed", "current_speed", "target_yield",
			"current_yield", "target_gauge", "current_gauge", "target_sg",
			"current_sg", "width", "width_type", "trim_percent", "trim_id",	
	};
	/**
	 * The key supplies id (number) and timestamp. Data is read only for UPDATE, WRITE and ADD, and
	 * the filter only for GET_MULTIPLE_RECORDS.
	 */
	private LineHistoryKey key;
	private LineHistoryData data;
	private SQLFilter filter;
	
	
	/**
	 * A constructor for queries
	 * @param k The key to pass
	 * @param d The data to pass
	 * @param f The filter to use
	 */
	LineHistoryMapper(LineHistoryKey k, LineHistoryData d,
			SQLFilter f) {
		key = k;
		data = d;
		filter = f;
	}
	
	/**
	 * Escapes backslashes and double quotes for use in a double-quoted SQL string
	 */
	private static String escape(String s) {
		// A null input stays null, and string concatenation then writes the text null between the
		// quotes.
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * A method to create the table needed for the class 
	 * @return A string containing the SQL needed to create the
	 * table properly
	 */
	@Override
	public String createTable() {
		// Types follow the columns order: gauges, width, width_type and trim_id are INT, and the
		// other measurements are FLOAT. The primary key is the pair (id, timestamp), and the extra
		// unique key on id stops two rows sharing an id with different timestamps.
		return "CREATE TABLE " + TABLE_NAME + "("
				+ columns[0] + " BIGINT UNSIGNED NOT NULL AUTO_INCREMENT,"
				+ columns[1] + " BIGINT NOT NULL,"
				+ columns[2] + " VARCHAR(20) NOT NULL,"
				+ columns[3] + " INT NOT NULL,"
				+ columns[4] + " INT NOT NULL,"
				+ columns[5] + " INT NOT NULL,"
				+ columns[6] + " FLOAT NOT NULL,"
				+ columns[7] + " FLOAT NOT NULL,"
				+ columns[8] + " FLOAT NOT NULL,"
				+ columns[9] + " FLOAT NOT NULL,"
				+ columns[10] + " FLOAT NOT NULL,"
				+ columns[11] + " FLOAT NOT NULL,"
				+ columns[12] + " FLOAT NOT NULL,"
				+ columns[13] + " INT NOT NULL,"
				+ columns[14] + " INT NOT NULL,"
				+ columns[15] + " FLOAT NOT NULL,"
				+ columns[16] + " FLOAT NOT NULL,"
				+ columns[17] + " INT NOT NULL,"
				+ columns[18] + " INT NOT NULL,"
				+ columns[19] + " FLOAT NOT NULL,"
				+ columns[20] + " INT NOT NULL,"
				+ "PRIMARY KEY (id, timestamp), "
				+ "UNIQUE KEY id_UNIQUE (id))";
	}
	
	/**
	 * A method to get this class's upgrade strings
	 * @param version The version to get
	 * @return A string containing the upgrade SQL
	 */
	@Override
	public String getUpgradeString(int version) {
		// No upgrade SQL is defined for any version.
		return "";
	}
		
	@Override
	public LineHistoryKey processRecordKey(ResultSet set) throws SQLException {
		// Reads by position, so it relies on SELECT * returning columns in createTable order:
		// column 1 is id, stored in number, and column 2 is timestamp.
		LineHistoryKey k = new LineHistoryKey();
		k.number = set.getLong(1);
		k.timestamp = set.getLong(2);
		return k;
	}

	@Override
	public LineHistoryData processRecordData(ResultSet set) throws SQLException {
		// Positions 3 to 21 match columns[2] to columns[20]; numLayers comes from layer_count.
		LineHistoryData d = new LineHistoryData();
		d.name = set.getString(3);
		d.mode = set.getInt(4);
		d.state = set.getInt(5);
		d.numLayers = set.getInt(6);
		d.takeoffVoltage = set.getFloat(7);
		d.targetRate = set.getFloat(8);
		d.currentRate = set.getFloat(9);
		d.targetSpeed = set.getFloat(10);
		d.currentSpeed = set.getFloat(11);
		d.targetYield = set.getFloat(12);
		d.currentYield = set.getFloat(13);
		d.targetGauge = set.getInt(14);
		d.currentGauge = set.getInt(15);
		d.targetSG = set.getFloat(16);
		d.currentSG = set.getFloat(17);
		d.width = set.getInt(18);
		d.widthType = set.getInt(19);
		d.trimPercent = set.getFloat(20);
		d.trimId = set.getInt(21);
		return d;
	}

	@Override
	public String getQueryString(DatabaseMethod m) {
		// Lookups and deletes match on timestamp alone, not id, so DELETE removes every row with
		// that timestamp and GET can return several rows.
		String command = "SELECT * FROM " + TABLE_NAME;
		switch (m) {
		case FIRST:
			command += " ORDER BY id LIMIT 1";
			break;
		case DELETE:
			command = "DELETE FROM " + TABLE_NAME + " WHERE " + columns[1] + 
			" = " + key.timestamp;
			break;
		case GET:	
			command += " WHERE " + columns[1] + " = " + key.timestamp;
			break;
		case NEXT:
		case GET_NEXT:
			// Steps forward by timestamp but orders by id, so the result is the lowest id whose
			// timestamp is later, which need not be the next timestamp.
			command += " WHERE " + columns[1] + " > " + key.timestamp + 
			" ORDER BY id LIMIT 1";
			break;
		case GET_RECORD_COUNT:
			command = "SELECT COUNT(*) FROM " + TABLE_NAME;
			break;
		case UPDATE:
		case WRITE:
		case ADD:			
			// ADD uses plain INSERT, which fails on a duplicate key. UPDATE and WRITE use MySQL
			// REPLACE, which deletes any row clashing on the primary or unique key and then
			// inserts.
			String keyword = "INSERT INTO ";
			if (m != DatabaseMethod.ADD) {
				keyword = "REPLACE ";
			}
			command = keyword + TABLE_NAME + " VALUES (";
			// Values follow the columns order. Under MySQL's default mode a number of 0 lets
			// AUTO_INCREMENT choose the id.
			command += key.number + ",";
			command += key.timestamp + ",";
			command += "\"" + escape(data.name) + "\",";
			command += data.mode + ",";
			command += data.state + ",";
			command += data.numLayers + ",";
			command += data.takeoffVoltage + ",";
			command += data.targetRate + ",";
			command += data.currentRate + ",";
			command += data.targetSpeed + ",";
			command += data.currentSpeed + ",";
			command += data.targetYield + ",";
			command += data.currentYield + ",";
			command += data.targetGauge + ",";
			command += data.currentGauge + ",";
			command += data.targetSG + ",";
			command += data.currentSG + ",";
			command += data.width + ",";
			command += data.widthType + ",";
			command += data.trimPercent + ",";
			command += data.trimId + ")";
			break;
		case GET_MULTIPLE_RECORDS:
			// An empty where clause means no WHERE; getSize caps the number of rows.
			if (filter.getWhereClaus().length() > 0) {
				command += " WHERE " + filter.getWhereClaus();
			}
			command += " ORDER BY id LIMIT " + filter.getSize();
			break;
		}		
		return command;
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public String getColumnName(int version, int colNum) {
		// colNum is 1-based and version is ignored; a colNum of 0 or above 21 throws
		// ArrayIndexOutOfBoundsException.
		return columns[colNum-1];
	}

	@Override
	public int getMaxColumn(int version) {
		// Always 21, whatever version is asked for.
		return columns.length;
	}
}
