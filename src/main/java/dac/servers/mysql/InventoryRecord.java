/*
 * Maps one inventory entry to a MySQL row keyed by a millisecond timestamp plus a material code,
 * and reads such rows back. The key's epoch time is split through a Calendar in the default time
 * zone into seven SMALLINT columns, and processRecordKey rebuilds the time from those columns the
 * same way. getQueryString builds the SQL for each DatabaseMethod from the key, data and filter
 * given at construction. processRecordKey and processRecordData each read their own columns of one
 * result row.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.filters.SQLFilter;
import dac.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * This class will represent the record mapping of an inventory entry.
 */
class InventoryRecord implements MySQLRecord
{	
	/**
	 * The name of the table on the databases that will be created. 
	 */
	static final String TABLE_NAME = "Inventory";
	
	/**
	 * The version of this record.
	 */
	static final int VERSION = 2;
		
	/**
	 * The inventory key for this record.
	 */
	private InventoryKey key;
	
	/**
	 * The inventory data for this record.
	 */
	private InventoryData data;
	
	/**
	 * The filter.
	 */
	private SQLFilter filter;
	
	/**
	 * The constructor that will take an inventory key, an inventory data object and an SQL filter.
	 * 
	 * @param key The InventoryKey object that will be used to compare common records.
	 * @param data The inventory data for this record.
	 * @param filter The SQL filter used when counting or fetching multiple records.
	 */
	InventoryRecord(InventoryKey key, InventoryData data, SQLFilter filter){
		// The filter is read by GET_RECORD_COUNT and GET_MULTIPLE_RECORDS, and the data only by
		// the write methods.
		this.key = key;
		this.data = data;
		this.filter = filter; 
	}

	@Override
	public String createTable() {

		StringBuilder command = new StringBuilder(128);
		
		
		command.append("CREATE TABLE ").append(TABLE_NAME).append('(');
		command.append("year SMALLINT NOT NULL, month SMALLINT NOT NULL, day SMALLINT NOT NULL, hour SMALLINT NOT NULL, minute SMALLINT NOT NULL, second SMALLINT NOT NULL, millisecond SMALLINT NOT NULL, ");
		command.append("material VARCHAR(20) BINARY NOT NULL, ");
		command.append("type SMALLINT, ");
		command.append(" amount BIGINT, ");
		command.append("level BIGINT, ");
		// The primary key joins all seven time parts with the material, so two entries for the
		// same material must differ by at least one millisecond.
		command.append("PRIMARY KEY (year, month, day, hour, minute, second, millisecond, material)");
		
		command.append(')');

		return(command.toString());
	}

	@Override
	public String getColumnName(int version, int column) {

		switch(column){
		
		case 1:{
			return "year";
		}
		
		case 2:{
			return "month";
		}
		
		case 3:{
			return "day";
		}
		
		case 4:{
			return "hour";
		}
		
		case 5:{
			return "minute";
		}
		
		case 6:{
			return "second";
		}
		
		case 7:{
			return "millisecond";
		}
		
		case 8:{
			return "material";
		}
		
		case 9:{
			return "type";
		}
		
		case 10:{
			return "amount";
		}
		
		case 11:{
			return "level";
		}
		
		}
		
		return "";
	}
	

	@Override
	public int getMaxColumn(int version) {
		
		if (version == 2)
			return 11;
		
		return 0;
	}

	

	@Override
	public String getQueryString(DatabaseMethod method){
		
		String command = "SELECT * FROM ";
		Calendar cal = Calendar.getInstance();
		
		// This runs before the switch for every method, so the key must be non-null even for FIRST
		// or GET_RECORD_COUNT.
		cal.setTimeInMillis(key.getTime());
		
		
		switch(method){
		
		// DELETE has no break: it replaces the SELECT prefix and then falls into GET to reuse its
		// WHERE clause.
		case DELETE:
			command = "DELETE FROM ";
	
		case GET:
			// Calendar months count from 0, so one is added to store 1 to 12; processRecordKey
			// subtracts it again.
			command += TABLE_NAME +" WHERE year = " + cal.get(Calendar.YEAR) + " AND month = " + (cal.get(Calendar.MONTH) +1) +
			" AND day = " + cal.get(Calendar.DAY_OF_MONTH) + " AND hour = " + cal.get(Calendar.HOUR_OF_DAY) +
			" AND minute = " + cal.get(Calendar.MINUTE) + " AND second = " + cal.get(Calendar.SECOND) +
			" AND millisecond = " + cal.get(Calendar.MILLISECOND) +
			" AND material = \"" + escape(key.getMatCode().trim()) + "\"";
			break;
			
		
			

		case NEXT:
		case GET_NEXT:
			// Packs the seven time columns into one number with a fixed width for each part, so
			// that, for example, second 7 and millisecond 42 add 7042, and compares it with
			// Util.getSQLTime of the key time. Because SQL binds AND tighter than OR, a row
			// follows the key if its time is later, or if its time is equal and its material code
			// is greater. This matches the ORDER BY.
			command += TABLE_NAME + " WHERE " + 
			"year * 10000000000000 + month * 100000000000 + day * 1000000000 + hour * 10000000 + " +
			" minute * 100000 + second * 1000 + millisecond  > " + Util.getSQLTime(key.getTime()) +
			
			" OR year * 10000000000000 + month * 100000000000 + day * 1000000000 + hour * 10000000 + " +
			" minute * 100000 + second * 1000 + millisecond  = " + Util.getSQLTime(key.getTime()) +
			
			" AND " + " material > \"" + escape(key.getMatCode().trim()) +
			"\" ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT 1" ;
			break;

		case FIRST:
			command +=  TABLE_NAME + " ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT 1";
			break;
			
		case GET_RECORD_COUNT:
			
			command = "SELECT COUNT(*) FROM " + TABLE_NAME;
			
			// A blank where clause counts every row; otherwise only the rows matching the filter
			// are counted.
			if(!filter.getWhereClaus().trim().equals("")){
				command += " WHERE " + filter.getWhereClaus();
			}
			
			break;

		case UPDATE:

			
		case WRITE:
		case ADD:

			// UPDATE and WRITE reach here and use REPLACE, which overwrites the row with the same
			// time and material; ADD's INSERT fails on such a duplicate.
			if(method == DatabaseMethod.ADD)
				command = "INSERT ";
			else
				command = "REPLACE ";
			
			command += TABLE_NAME +" VALUES (" +
			cal.get(Calendar.YEAR) + "," + (cal.get(Calendar.MONTH) + 1) + "," + cal.get(Calendar.DAY_OF_MONTH) +
			"," + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE) + "," + cal.get(Calendar.SECOND) +
			"," + cal.get(Calendar.MILLISECOND) + ",\"" + 
			escape(key.getMatCode()) + "\"," +
			data.getType() + 
			"," + data.getAmount() + 
			"," + data.getInventoryLevel() + ")";
				 
			break;
			
		case GET_MULTIPLE_RECORDS:
			if(filter.getWhereClaus().trim().equals("")){
				command += TABLE_NAME + " ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT " + filter.getSize();
			} else {
				command += TABLE_NAME + " WHERE " + filter.getWhereClaus() + 
				" ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT " + filter.getSize();
			}
			
			break;

		}

		return command;
	}

	/**
	 * Escapes a value for use inside a double quoted MySQL string literal.
	 */
	private static String escape(Object value){
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for(int j = 0; j < text.length(); j++){
			char c = text.charAt(j);
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\0': sb.append("\\0"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u001A': sb.append("\\Z"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public int getVersion() {
		
		return(VERSION);
	}
	
	@Override
	public String getUpgradeString(int version){
		
		return("");
	}

	

	@Override
	public InventoryData processRecordData(ResultSet rs) throws SQLException {
		InventoryData data = new InventoryData();
		
		// Reads columns 9 to 11 by position; the first eight belong to the key and are read in
		// processRecordKey.
		data.setType(rs.getShort(9));
		data.setAmount(rs.getLong(10));
		data.setInventoryLevel(rs.getLong(11));
		
		return(data);
	}
	
	@Override
	public InventoryKey processRecordKey(ResultSet rs) throws SQLException {
		InventoryKey key = new InventoryKey();
		// getInstance starts at the current moment, but every field from year down to millisecond
		// is set below, so none of the current time remains.
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.YEAR, rs.getShort(1));
		cal.set(Calendar.MONTH, rs.getShort(2) - 1);
		cal.set(Calendar.DAY_OF_MONTH, rs.getShort(3));
		cal.set(Calendar.HOUR_OF_DAY, rs.getShort(4));
		cal.set(Calendar.MINUTE, rs.getShort(5));
		cal.set(Calendar.SECOND, rs.getShort(6));
		cal.set(Calendar.MILLISECOND, rs.getShort(7));
		
		key.setTime(cal.getTimeInMillis());
		key.setMatCode(rs.getString("material"));
		
		return(key);
	}
}
