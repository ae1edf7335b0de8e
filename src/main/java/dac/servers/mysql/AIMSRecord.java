/*
 * Builds MySQL statements for a table keyed by state, material and sequence, and turns result rows
 * back into AIMSKey and AIMSData objects. A record holds whichever of key, data and filter an
 * operation needs, and getQueryString picks the statement by DatabaseMethod: key for single-row
 * reads and deletes, key plus data for writes, filter for counts and multi-row reads. Each of five
 * history slots and the projected ship date is stored as separate year-to-millisecond columns,
 * split by Calendar on write and rebuilt on read. createTable, getColumnName and getMaxColumn
 * describe the same 71-column layout for schema version 2.
 */
package dac.servers.mysql;

import dac.data.AIMSData;
import dac.data.AIMSKey;
import dac.data.DatabaseMethod;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * AIMS table & SQL statements for MySQL
 * Schema Version 2
 */
class AIMSRecord implements MySQLRecord {
	static final String TABLE_NAME = "AIMS";
	/**
	 * Returned by getVersion; getMaxColumn reports columns only for this version.
	 */
	static final int VERSION = 2;
	
	/**
	 * Any of these may be null; a statement reads only the fields it needs, e.g. FIRST reads none
	 * of them.
	 */
	private AIMSKey key;
	private AIMSData data;
	private SQLFilter filter;
	
	/**
	 * This Object will be used when no filter is needed 
	 * @param key
	 * @param data
	 */
	AIMSRecord(AIMSKey key, AIMSData data) {
		this(key, data, null);
	}
	/**
	 * data and key will be set to null if not needed
	 * But at least one of data, key, filter must not be null
	 * @param key
	 * @param data
	 * @param filter
	 */
	AIMSRecord(AIMSKey key, AIMSData data, SQLFilter filter) {
		this.key = key;
		this.data = data;
		this.filter = filter;
	}
	
	@Override
	public String createTable(){
		String ret = "";
		// Column order is three key columns, fifty slot columns, then eighteen trailing columns (3
		// + 50 + 18 = 71); the INSERT/REPLACE below names no columns, so its VALUES list must
		// follow this exact order.
		ret += "CREATE TABLE AIMS" +
				"(state TINYINT NOT NULL, " +
				"material VARCHAR(20) BINARY NOT NULL, " +
				"sequence TINYINT NOT NULL, ";
		// Each of the five slots adds ten columns, suffixed 1 to 5.
		for(int i = 0; i < 5; i++){
			ret += "year" + (i + 1) + " SMALLINT, " +
					"month" + (i + 1) + " SMALLINT, " +
					"day" + (i + 1) + " SMALLINT, " +
					"hour" + (i + 1) + " SMALLINT, " +
					"minute" + (i + 1) + " SMALLINT, " +
					"second" + (i + 1) + " SMALLINT, " +
					"millisecond" + (i + 1) + " SMALLINT, " +
					"party" + (i + 1) + " VARCHAR(20), " +
					"comment" + (i + 1) + " VARCHAR(255), " +
					"quantity" + (i + 1) + " BIGINT, ";
		}
		
		ret += "quantity_ordered BIGINT, " +
				"PO VARCHAR(20), " +
				"supplier VARCHAR(20), " +
				"email TEXT, " +
				 "address TEXT, " +
				 "auto enum(\"false\", \"true\"), " +
				 "ship_year SMALLINT, " +
				 "ship_month SMALLINT, " +
				 "ship_day SMALLINT, " +
				 "ship_hour SMALLINT, " +
				 "ship_minute SMALLINT, " +
				 "ship_second SMALLINT, " +
				 "ship_millisecond SMALLINT, " +
				 "acknowledge_Id INT, " +
				 "carrier VARCHAR(20), " +
				 "track INT, " +
				 "ship INT," +
				 "quantity_receive BIGINT," +
		 
		 "PRIMARY KEY (state, material, sequence))";
		
		return ret;
	}

	@Override
	public String getColumnName(int version, int index){
		String ret = "";
		// Maps a 1-based column position to its name; any index outside 1 to 71 yields an empty
		// string.
		switch(index){
		case 1: ret = "state"; break;
		case 2: ret = "material"; break;
		case 3: ret = "sequence"; break;
		case 54: ret = "quantity_ordered"; break;
		case 55: ret = "PO"; break;
		case 56: ret = "supplier"; break;
		case 57: ret = "email"; break;
		case 58: ret = "address"; break;
		case 59: ret = "auto"; break;
		case 60: ret = "ship_year"; break;
		case 61: ret = "ship_month"; break;
		case 62: ret = "ship_day"; break;
		case 63: ret = "ship_hour"; break;
		case 64: ret = "ship_minute"; break;
		case 65: ret = "ship_second"; break;
		case 66: ret = "ship_millisecond"; break;
		case 67: ret = "acknowledge_Id"; break;
		case 68: ret = "carrier"; break;
		case 69: ret = "track"; break;
		case 70: ret = "ship"; break;
		case 71: ret = "quantity_receive"; break;
		default: 
			if(index >= 4 && index <= 53){
				// Positions 4 to 53 form five groups of ten, e.g. index 27 gives (27 - 4) / 10 + 1
				// = 3 and (27 - 4) % 10 = 3, so "hour3".
				int number = ((index - 4) / 10) + 1;
				switch((index - 4) % 10){
				case 0: ret = "year" + number; break;
				case 1: ret = "month" + number; break;
				case 2: ret = "day" + number; break;
				case 3: ret = "hour" + number; break;
				case 4: ret = "minute" + number; break;
				case 5: ret = "second" + number; break;
				case 6: ret = "millisecond" + number; break;
				case 7: ret = "party" + number; break;
				case 8: ret = "comment" + number; break;
				case 9: ret = "quantity" + number; break;
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public int getMaxColumn(int version){
		if(version == 2)
			return 71;
		else
			return 0;
	}

	@Override
	public String getQueryString(DatabaseMethod method){
		// GET, FIRST, NEXT, GET_NEXT and GET_MULTIPLE_RECORDS append to this prefix; the other
		// cases overwrite it.
		String ret = "SELECT * FROM ";
		Calendar c = Calendar.getInstance();
		
		switch(method){
		case ADD:
		case WRITE:
		case UPDATE:
			String command;
			// INSERT fails when the primary key already exists, while REPLACE swaps out an
			// existing row with the same key, so only ADD refuses duplicates.
			if(method == DatabaseMethod.ADD) command = "INSERT ";
			else command = "REPLACE ";
			ret = command +"AIMS VALUES (" + 
					key.getState() + "," + 
					"\"" + escape(key.getMatCode()) + "\"," + 
					key.getSeqNo() + "," ;
			for(int i = 0; i < 5; i++){
				// Dates are split in the JVM default time zone; Calendar months are 0-based, hence
				// the +1.
				c.setTimeInMillis(data.getDate(i));
				ret += c.get(Calendar.YEAR) + "," + 
						(c.get(Calendar.MONTH) + 1) + "," + 
						c.get(Calendar.DAY_OF_MONTH) + "," + 
						c.get(Calendar.HOUR_OF_DAY) + "," +
						c.get(Calendar.MINUTE) + "," +
						c.get(Calendar.SECOND) + "," +
						c.get(Calendar.MILLISECOND) + "," +
						"\"" + escape(data.getParty(i)) + "\"," +
						"\"" + escape(data.getComment(i)) + "\"," +
						data.getQoh(i) + ",";
			}
			
			c.setTimeInMillis(data.getProjectedShipDate());
			ret += data.getQtyOrdered() + "," + 
					"\"" + escape(data.getPO()) + "\"," + 
					"\"" + escape(data.getSupplier()) + "\"," + 
					"\"" + escape(data.getEmail()) + "\","+
					"\"" + escape(data.getReturnAddress()) + "\","+
					"\"" + escape(data.getAckType()) + "\"," + 
					c.get(Calendar.YEAR) + "," + 
					(c.get(Calendar.MONTH) + 1) + "," + 
					c.get(Calendar.DAY_OF_MONTH) + "," + 
					c.get(Calendar.HOUR_OF_DAY) + "," +
					c.get(Calendar.MINUTE) + "," +
					c.get(Calendar.SECOND) + "," +
					c.get(Calendar.MILLISECOND) + "," +
					data.getAckId() + "," + 
					"\"" + escape(data.getCarrier()) + "\"," +
					data.getTrackNo() + "," +
					data.getShipId() + "," +
					data.getQtyRecieved() +
					")";
			break;
		case GET: 
			// The material code is trimmed before matching here and in DELETE, but not in the
			// write or NEXT statements.
			ret += "AIMS WHERE state = " + key.getState() + " AND " +
					"material = \"" + escape(key.getMatCode().trim()) + "\" AND " +
					"sequence = " + key.getSeqNo();
			break;			

		case DELETE:
			ret = "DELETE FROM ";
			ret += "AIMS WHERE state = " + key.getState() + " AND " +
					"material = \"" + escape(key.getMatCode().trim()) + "\" AND " +
					"sequence = " + key.getSeqNo();
			break;
			
		case FIRST:
			ret += "AIMS ORDER BY state, material, sequence LIMIT 1";
			break;
		case NEXT:
		case GET_NEXT:
			// AND binds tighter than OR, so this matches three cases: same state and material with
			// a higher sequence, same state with a higher material, or a higher state; ordering by
			// the key and LIMIT 1 then gives the row right after the key.
			ret += "AIMS WHERE state = " + key.getState() + " AND " +
					"(material = \"" + escape(key.getMatCode()) + "\" AND sequence > " + key.getSeqNo() + ") " +
					"OR (state = " + key.getState() + " AND material > \"" + escape(key.getMatCode()) + "\") OR " +
					"(state > " + key.getState() + ")" +
					" ORDER BY state, material, sequence LIMIT 1";
			break;
		case GET_RECORD_COUNT:
			// Applying filter when given
			ret = "SELECT COUNT(*) FROM AIMS";
			// Without a filter, or with a blank where clause, every row is counted.
			if (filter != null && !filter.getWhereClaus().trim().isEmpty())
				ret += " WHERE " + filter.getWhereClaus();
			break;
		case GET_MULTIPLE_RECORDS:
			// ignoring key
			if (filter.getWhereClaus().trim().isEmpty())
				ret += "AIMS ORDER BY state, material, sequence LIMIT " +
						filter.getSize();
			else
				ret += "AIMS WHERE " + filter.getWhereClaus() + 
					" ORDER BY state, material, sequence LIMIT " + 
					filter.getSize();
			break;
		}
		return ret;
	}
	
	@Override
	public int getVersion(){
		return VERSION;
	}
	
	private static String escape(Object value) {
		// Prepares a value for a double-quoted literal by doubling backslashes and quotes;
		// String.valueOf turns null into the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\"\"");
	}
	
	@Override
	public String getUpgradeString(int prevVersion) {
		// No upgrade statement exists for any earlier version.
		return "";
	}
	
	@Override
	public AIMSData processRecordData(ResultSet rs) throws SQLException {
		AIMSData data = new AIMSData();
		// One Calendar is reused for all six dates; every field from year to millisecond is
		// overwritten each time, so none of the current time remains.
		Calendar c = Calendar.getInstance();
		
		for(int i = 0; i < 5; i++){
			c.set(Calendar.YEAR, rs.getShort("year" + (i + 1)));
			c.set(Calendar.MONTH, rs.getShort("month" + (i + 1)) - 1);
			c.set(Calendar.DAY_OF_MONTH, rs.getShort("day" + (i + 1)));
			c.set(Calendar.HOUR_OF_DAY, rs.getShort("hour" + (i + 1)));
			c.set(Calendar.MINUTE, rs.getShort("minute" + (i + 1)));
			c.set(Calendar.SECOND, rs.getShort("second" + (i + 1)));
			c.set(Calendar.MILLISECOND, rs.getShort("millisecond" + (i + 1)));
			// JDBC getShort returns 0 for SQL NULL, so an unset slot rebuilds as year 0 and is
			// stored as time 0 rather than a negative millisecond value.
			if(c.get(Calendar.YEAR) < 1970)
				data.setDate(0, i);
			else
				data.setDate(c.getTimeInMillis(), i);
			data.setParty(rs.getString("party" + (i + 1)), i);
			data.setComment(rs.getString("comment" + (i + 1)), i);
			data.setQoh(rs.getLong("quantity" + (i + 1)), i);
		}
		
		data.setQtyOrdered(rs.getLong("quantity_ordered"));
		data.setPO(rs.getString("PO"));
		data.setSupplier(rs.getString("supplier"));
		data.setEmail(rs.getString("email"));
		data.setReturnAddress(rs.getString("address"));
		// Reads the auto enum column back as a boolean.
		data.setAckType(rs.getBoolean("auto"));
		
		c.set(Calendar.YEAR, rs.getShort("ship_year"));
		c.set(Calendar.MONTH, rs.getShort("ship_month") - 1);
		c.set(Calendar.DAY_OF_MONTH, rs.getShort("ship_day"));
		c.set(Calendar.HOUR_OF_DAY, rs.getShort("ship_hour"));
		c.set(Calendar.MINUTE, rs.getShort("ship_minute"));
		c.set(Calendar.SECOND, rs.getShort("ship_second"));
		c.set(Calendar.MILLISECOND, rs.getShort("ship_millisecond"));
		
		if(c.get(Calendar.YEAR) < 1970)
			data.setProjectedShipDate(0);
		else
			data.setProjectedShipDate(c.getTimeInMillis());
		
		data.setAckId(rs.getInt("acknowledge_Id"));
		data.setCarrier(rs.getString("carrier"));
		data.setTrackNo(rs.getInt("track"));
		data.setShipId(rs.getInt("ship"));
		
		data.setQtyRecieved(rs.getLong("quantity_receive"));
		
		return data;
	}
	
	@Override
	public AIMSKey processRecordKey(ResultSet rs) throws SQLException {
		AIMSKey key = new AIMSKey();
		// State and sequence are read by position 1 and 3, following the createTable order, and
		// narrowed to byte.
		key.setState((byte) rs.getInt(1));
		key.setMatCode(rs.getString("material"));
		key.setSeqNo((byte) rs.getInt(3));
		
		return key;
	}
}
