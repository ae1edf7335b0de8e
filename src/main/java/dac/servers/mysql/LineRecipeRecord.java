/*
 * Maps line recipes, each a name, a description and twelve recipe name slots, to and from the
 * LineRecipe MySQL table. The key name is the primary key, and getQueryString escapes it and
 * quotes it into the SQL for each DatabaseMethod. processRecordKey and processRecordData rebuild
 * the key and the data from a result row by column name. The columns recipe1 to recipe12 map to
 * data slots 0 to 11 in createTable, getColumnName, the write path and the read path alike.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class provides the LineRecipe mapping
 *
 */
class LineRecipeRecord implements MySQLRecord {
	/**
	 * The name of the table
	 */
	static final String TABLE_NAME = "LineRecipe";
	/**
	 * The version of this table
	 */
	static final int VERSION = 3;
	
	/**
	 * Data is read only for UPDATE, WRITE and ADD, and the filter only for GET_MULTIPLE_RECORDS.
	 */
	private LineRecipeKey key;
	private LineRecipeData data;
	private SQLFilter filter;
	
	/**
	 * A constructor for queries
	 * @param k The key to pass
	 * @param d The data to pass
	 */
	LineRecipeRecord(LineRecipeKey k, LineRecipeData d) {
		// Leaves the filter null, so a record built this way cannot serve GET_MULTIPLE_RECORDS.
		this(k, d, null);
	}
	
	/**
	 * A constructor for queries
	 * @param k The key to pass
	 * @param d The data to pass
	 * @param f The filter to use
	 */
	LineRecipeRecord(LineRecipeKey k, LineRecipeData d, SQLFilter f) {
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
		// BINARY makes line_recipe compare byte by byte and so case-sensitively, which also sets
		// the order FIRST and NEXT walk in.
		String str = "CREATE TABLE " + TABLE_NAME 
					+ " (line_recipe VARCHAR (20) BINARY PRIMARY KEY, "
					+ "description VARCHAR(80), ";
		int i = 0;
		// Writes recipe1 to recipe11, each with a trailing comma; recipe12 is appended last so the
		// list closes without one, giving 14 columns.
		while (i < 11) {
			str += "recipe" + (i + 1) + " VARCHAR(20), ";
			i++;
		}
		return str + "recipe12 VARCHAR(20))";
	}
	
	@Override
	public String getColumnName(int version, int colNum) {
		String returnVal = "";
		switch (colNum) {
		case 1:
			returnVal = "line_recipe";
			break;
		case 2:
			returnVal = "description";
			break;
		default:
			// Columns 3 to 14 map to recipe1 to recipe12, so 5 gives recipe3; any other number
			// returns an empty string.
			if (colNum >= 3 && colNum <= 14) {
				returnVal = "recipe" + (colNum - 2);
			}
		}
		return returnVal;
	}

	@Override
	public int getMaxColumn(int version) {
		int returnVal = 0;

		// Only version 3 has a count (14); any other version gives 0.
		if (version == 3) {
			returnVal = 14;
		}
		
		return returnVal;
	}
	
	@Override
	public String getQueryString(DatabaseMethod method) {
		String commandString = "SELECT * FROM ";
		switch (method) {
		case FIRST:
			commandString += TABLE_NAME 
							 + " ORDER BY line_recipe LIMIT 1";
			break;

		case DELETE:
			// No break: DELETE swaps in DELETE FROM and falls into GET, producing DELETE FROM
			// LineRecipe WHERE line_recipe = "name".
			commandString = "DELETE FROM ";
		case GET:
			// GET and DELETE trim the name before matching, while NEXT uses it untrimmed.
			commandString += TABLE_NAME 
							+ " WHERE line_recipe = \""
							+ escape(key.getName().trim()) + "\"";
			break;

		case NEXT:
		case GET_NEXT:
			// Finds the next name in line_recipe order after the given one.
			commandString += TABLE_NAME+
							" WHERE line_recipe > \"" 
							+ escape(key.getName()) 
							+"\" ORDER BY line_recipe LIMIT 1";
			break;

		case GET_RECORD_COUNT:
			commandString = "SELECT COUNT(*) FROM "
							+ TABLE_NAME;
			break;

		case UPDATE:
		case WRITE:
		case ADD:
			// ADD uses INSERT, which fails when the name exists; UPDATE and WRITE use REPLACE,
			// which overwrites that row.
			String keyword = "INSERT ";
			if (method != DatabaseMethod.ADD) {
				keyword = "REPLACE ";
			}
			
			commandString = keyword + TABLE_NAME + " VALUES (\"" 
							+ escape(key.getName()) + "\",\"" 
							+ escape(data.getDesc()) + "\","; 
			// add recipe data
			for (int i = 0; i < 11; i++) {
				// Slots 0 to 10 get a trailing comma and slot 11 closes the list, matching recipe1
				// to recipe12.
				commandString += "\"" + escape(data.getRecipeName(i)) + "\", ";
			}
			commandString += "\"" + escape(data.getRecipeName(11)) + "\")";
			break;

		case GET_MULTIPLE_RECORDS:
			// A blank or whitespace-only where clause drops the WHERE. The filter must be set
			// here.
			if (filter.getWhereClaus().trim().equals("")) {
				commandString += TABLE_NAME+" ORDER BY line_recipe" 
								 +" LIMIT "+filter.getSize(); 
			} else {
				commandString += TABLE_NAME +" WHERE "+filter.getWhereClaus() 
								+" ORDER BY line_recipe LIMIT "+filter.getSize();
			}
			break;
		}
		return commandString;
	}

	@Override
	public String getUpgradeString(int version) {
		// No upgrade SQL exists for any version.
		return "";
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public LineRecipeData processRecordData(ResultSet set) throws SQLException {
		LineRecipeData d = new LineRecipeData();
		
		// Reads by column name, so result column order does not matter; the key name is read
		// separately by processRecordKey.
		d.setDesc(set.getString("description"));
		
		// get recipe data
		for (int i = 0; i < 12; i++) {
			d.setRecipeName( set.getString("recipe" + (i + 1)),i); 
		}
		return d;
	}

	@Override
	public LineRecipeKey processRecordKey(ResultSet set) throws SQLException {
		LineRecipeKey k = new LineRecipeKey();
		k.setName(set.getString("line_recipe"));
		return k;
	}

}
