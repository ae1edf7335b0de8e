/*
 * Maps inventory history records to one MySQL table. Each record is keyed by a millisecond
 * timestamp plus a material code, and its data holds five dated entries along with order, shipping
 * and receipt fields. The class builds the CREATE, upgrade and query statements as plain SQL text
 * from the key, the data and an optional filter, and turns result rows back into key and data
 * objects. Each date is split into year-to-millisecond columns in the default time zone, so
 * getQueryString and both process methods must use the same split. Text values go inside
 * double-quoted literals after passing through escape.
 */
package dac.servers.mysql;

import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.DatabaseMethod;
import dac.data.filters.SQLFilter;
import dac.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Class used for doing AIMSHistory transactions with the database.
 * 
 */

class AIMSHistoryRecord implements MySQLRecord {

	static final String TABLE_NAME = "AIMSHistory";
	/**
	 * getUpgradeString has to bring tables of older versions up to this number.
	 */
	static final int VERSION = 4;

	private AIMSHistoryKey key;
	private AIMSHistoryData data;
	/**
	 * Only GET_RECORD_COUNT and GET_MULTIPLE_RECORDS read the filter, so those two methods need
	 * the three-argument constructor; the two-argument one leaves it null.
	 */
	private SQLFilter filter;

	/**
	 * Creates a AIMSHistoryRecord.
	 * 
	 * @param key
	 *            the AIMSHistoryKey to use.
	 * @param data
	 *            the AIMSHistoryData to use.
	 */
	AIMSHistoryRecord(AIMSHistoryKey key, AIMSHistoryData data) {
		this(key, data, null);
	}

	/**
	 * Creates a AIMSHistoryRecord.
	 * 
	 * @param key
	 *            the AIMSHistoryKey to use.
	 * @param data
	 *            the AIMSHistoryData to use.
	 * @param filter
	 *            the filter to associate with this object.
	 */
	AIMSHistoryRecord(AIMSHistoryKey key, AIMSHistoryData data,
			SQLFilter filter) {
		this.key = key;
		this.data = data;
		this.filter = filter;
	}

	@Override
	public String createTable() {
		// This column order fixes the numbering used by getColumnName, processRecordKey and the
		// VALUES list: 1-8 are the key, 9-58 are five groups of ten entry columns, and 59-76 are
		// the rest. The primary key takes millisecond too, as the key's date does.
		String statement = "CREATE TABLE AIMSHistory(year SMALLINT NOT NULL, month SMALLINT NOT NULL, day SMALLINT NOT NULL, hour SMALLINT NOT NULL, minute SMALLINT NOT NULL, second SMALLINT NOT NULL, millisecond SMALLINT NOT NULL, material VARCHAR(20) BINARY NOT NULL, ";
		// k runs from 1 to 5, and each pass adds ten columns suffixed with k, e.g. year1 through
		// quantity1 on the first pass.
		for (int k = 1; k <= 5; ++k)
			statement += "year" + k
					+ " SMALLINT, month"
					+ k
					+ " SMALLINT, day"
					+ k
					+ " SMALLINT, hour"
					+ k
					+ " SMALLINT, minute"
					+ k
					+ " SMALLINT, second"
					+ k
					+ " SMALLINT, millisecond"
					+ k
					+ " SMALLINT, party"
					+ k
					+ " VARCHAR(20), comment"
					+ k
					+ " VARCHAR(255), quantity"
					+ k
					+ " BIGINT, ";
		statement += "quantity_ordered BIGINT, PO VARCHAR(20), supplier VARCHAR(20), email TEXT, address TEXT, auto enum(\"false\", \"true\"), ship_year SMALLINT, ship_month SMALLINT, ship_day SMALLINT, ship_hour SMALLINT, ship_minute SMALLINT, ship_second SMALLINT, ship_millisecond SMALLINT, acknowledge_Id INT, carrier VARCHAR(20), track INT, ship INT,quantity_received BIGINT,PRIMARY KEY (year, month, day, hour, minute, second, millisecond, material))";
		return statement;
	}

	@Override
	public String getColumnName(int version, int column) {
		String name = "";
		switch (column) {
		case 1:
			name = "year";
			break;
		case 2:
			name = "month";
			break;
		case 3:
			name = "day";
			break;
		case 4:
			name = "hour";
			break;
		case 5:
			name = "minute";
			break;
		case 6:
			name = "second";
			break;
		case 7:
			name = "millisecond";
			break;
		case 8:
			name = "material";
			break;
		case 59:
			name = "quantity_ordered";
			break;
		case 60:
			name = "PO";
			break;
		case 61:
			name = "supplier";
			break;
		case 62:
			name = "email";
			break;
		case 63:
			name = "address";
			break;
		case 64:
			name = "auto";
			break;
		case 65:
			name = "ship_year";
			break;
		case 66:
			name = "ship_month";
			break;
		case 67:
			name = "ship_day";
			break;
		case 68:
			name = "ship_hour";
			break;
		case 69:
			name = "ship_minute";
			break;
		case 70:
			name = "ship_second";
			break;
		case 71:
			name = "ship_millisecond";
			break;
		case 72:
			name = "acknowledge_Id";
			break;
		case 73:
			name = "carrier";
			break;
		case 74:
			name = "track";
			break;
		case 75:
			name = "ship";
			break;
		case 76:
			name = "quantity_received";
			break;
		default:
			// columns 9 to 58 hold the five inventory entries, ten columns each
			if (column >= 9 && column <= 58) {
				// For column 27, i = 18 / 10 + 1 = 2 and 18 % 10 = 8, which gives "comment2".
				int i = (column - 9) / 10 + 1;
				switch ((column - 9) % 10) {
				case 0:
					name = "year" + i;
					break;
				case 1:
					name = "month" + i;
					break;
				case 2:
					name = "day" + i;
					break;
				case 3:
					name = "hour" + i;
					break;
				case 4:
					name = "minute" + i;
					break;
				case 5:
					name = "second" + i;
					break;
				case 6:
					name = "millisecond" + i;
					break;
				case 7:
					name = "party" + i;
					break;
				case 8:
					name = "comment" + i;
					break;
				case 9:
					name = "quantity" + i;
					break;
				}
			}
			break;
		}
		// Column numbers outside 1-76 return an empty name. The version argument is not consulted
		// here.
		return name;
	}

	@Override
	public int getMaxColumn(int version) {
		// Only versions 3 and 4 have columns; every other version reports 0.
		switch (version) {
		case 3:
		case 4:
			return 76;
		default:
			return 0;
		}
	}

	@Override
	public String getQueryString(DatabaseMethod method) {
		String query = "SELECT * FROM ";
		Calendar cal = Calendar.getInstance();
		// This Calendar holds the key's date for the key columns; the write branch later reuses it
		// for each entry date.
		cal.setTimeInMillis(key.getDate());
		switch (method) {
		// DELETE falls through into GET, so both share the same WHERE clause; DELETE only swaps
		// out the "SELECT * FROM " prefix.
		case DELETE:
			query = "DELETE FROM ";
		case GET:
			query += TABLE_NAME + " WHERE year = " + cal.get(Calendar.YEAR)
					+ " AND month = " + (cal.get(Calendar.MONTH) + 1)
					+ " AND day = " + cal.get(Calendar.DAY_OF_MONTH)
					+ " AND hour = " + cal.get(Calendar.HOUR_OF_DAY)
					+ " AND minute = " + cal.get(Calendar.MINUTE)
					+ " AND second = " + cal.get(Calendar.SECOND)
					+ " AND millisecond = " + cal.get(Calendar.MILLISECOND)
					+ " AND material = \"" + escape(key.getMatCode().trim()) + "\"";
			break;
		case FIRST:
			query += TABLE_NAME + " ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT 1";
			break;
		case NEXT:
		case GET_NEXT:
			// Packs the seven time columns into one number with fixed digit widths, so that for
			// month 5, day 4 and 10:20:30.400 the digits after the year read 0504102030400. This
			// makes the row comparison with (packed time, material) follow the same order as the
			// ORDER BY. Util.getSQLTime's value must be packed the same way.
			query += TABLE_NAME
					+ " WHERE (year * 10000000000000 + month * 100000000000 + day * 1000000000 + hour * 10000000 +  minute * 100000 + second * 1000 + millisecond "
					+

					", material) > (" + Util.getSQLTime(key.getDate()) + ", \"" + escape(key.getMatCode().trim()) + "\")"
					+ " ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT 1";
			break;
		case ADD:
		case UPDATE:
		case WRITE:
			String command = "REPLACE ";
			// INSERT fails when a row with the same primary key already exists, while REPLACE
			// overwrites that row; only ADD uses INSERT.
			if (method == DatabaseMethod.ADD)
				command = "INSERT ";

			query = command
					+ TABLE_NAME
					+ " VALUES ("
					+ cal.get(Calendar.YEAR)
					+ ","
					+ (cal.get(Calendar.MONTH) + 1)
					+ ","
					+ cal.get(Calendar.DAY_OF_MONTH)
					+ ","
					+ cal.get(Calendar.HOUR_OF_DAY)
					+ ","
					+ cal.get(Calendar.MINUTE)
					+ ","
					+ cal.get(Calendar.SECOND)
					+ ","
					+ cal.get(Calendar.MILLISECOND)
					+ ",\""
					+ escape(key.getMatCode())
					+ "\", ";
			// The values are emitted in the column order of createTable: for each of the five
			// entries, seven time parts, then party, comment and quantity.
			for (int k = 0; k < 5; ++k) {
				cal.setTimeInMillis(data.getDate(k));
				query += cal.get(Calendar.YEAR)
						+ ","
						+ (cal.get(Calendar.MONTH) + 1)
						+ ","
						+ cal.get(Calendar.DAY_OF_MONTH)
						+ ","
						+ cal.get(Calendar.HOUR_OF_DAY)
						+ ","
						+ cal.get(Calendar.MINUTE)
						+ ","
						+ cal.get(Calendar.SECOND)
						+ ","
						+ cal.get(Calendar.MILLISECOND)
						+ ",\""
						+ escape(data.getParty(k))
						+ "\",\""
						+ escape(data.getComment(k)) + "\"," + data.getQoh(k) + ",";
			}
			cal.setTimeInMillis(data.getProjectedShipDate());
			// The ack type is written as quoted text into the auto column, whose enum members are
			// "false" and "true".
			query += data.getQtyOrdered() + ",\"" + escape(data.getPO()) + "\",\""
					+ escape(data.getSupplier()) + "\",\"" + escape(data.getEmail()) + "\",\""
					+ escape(data.getReturnAddress()) + "\",\"" + data.getAckType()
					+ "\"," + cal.get(Calendar.YEAR) + ","
					+ (cal.get(Calendar.MONTH) + 1) + ","
					+ cal.get(Calendar.DAY_OF_MONTH) + ","
					+ cal.get(Calendar.HOUR_OF_DAY) + ","
					+ cal.get(Calendar.MINUTE) + ","
					+ cal.get(Calendar.SECOND) + ","
					+ cal.get(Calendar.MILLISECOND) + ","
					+ data.getAckId() + ",\"" + escape(data.getCarrier())
					+ "\"," + data.getTrackNo() + "," + data.getShipId() + ","
					+ data.getQtyRecieved() + ")";
			break;
		case GET_RECORD_COUNT:
			query = "SELECT COUNT(*) FROM " + TABLE_NAME;
			// A blank WHERE clause counts the whole table.
			if (!filter.getWhereClaus().trim().equals(""))
				query += " WHERE " + filter.getWhereClaus();
			break;
		case GET_MULTIPLE_RECORDS:
			// Both branches return at most filter.getSize() rows in key order.
			if (filter.getWhereClaus().trim().isEmpty()) {
				query += TABLE_NAME
						+ " ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT "
						+ filter.getSize();
			} else {
				query += TABLE_NAME
						+ " WHERE "
						+ filter.getWhereClaus()
						+ " ORDER BY year, month, day, hour, minute, second, millisecond, material LIMIT "
						+ filter.getSize();
			}
			break;
		default:
			// Any other method returns the bare "SELECT * FROM " prefix.
			break;
		}
		return query;
	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal.
	 * 
	 * @param value
	 *            the value to escape.
	 * @return the escaped text.
	 */
	private static String escape(String value) {
		// String.valueOf turns null into the text "null", so a null value is stored as that word.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// Backslash, both quote characters, NUL and Ctrl-Z are each replaced by a backslash
			// escape, e.g. a"b becomes a\"b; every other character is copied unchanged.
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\0':
				sb.append("\\0");
				break;
			case '\u001a':
				sb.append("\\Z");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	@Override
	public int getVersion() {
		return VERSION;
	}

	@Override
	public String getUpgradeString(int oldVersion) {
		// Version 3 keyed rows by the second only; version 4 adds millisecond to the key.
		if (oldVersion == 3)
			return "ALTER TABLE " + TABLE_NAME
					+ " DROP PRIMARY KEY, ADD PRIMARY KEY (year, month, day, hour, minute, second, millisecond, material)";
		// Any old version other than 3 needs no statement and yields an empty string.
		return "";
	}

	@Override
	public AIMSHistoryData processRecordData(ResultSet rs)
			throws SQLException {
		AIMSHistoryData data = new AIMSHistoryData();
		// The Calendar is reused across all five entries, and each pass sets every field from year
		// to millisecond.
		Calendar cal = Calendar.getInstance();
		for (int k = 0; k < 5; ++k) {
			cal.set(Calendar.YEAR, rs.getShort("year" + (k + 1)));
			cal.set(Calendar.MONTH, rs.getShort("month" + (k + 1)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, rs.getShort("day" + (k + 1)));
			cal.set(Calendar.HOUR_OF_DAY, rs.getShort("hour" + (k + 1)));
			cal.set(Calendar.MINUTE, rs.getShort("minute" + (k + 1)));
			cal.set(Calendar.SECOND, rs.getShort("second" + (k + 1)));
			cal.set(Calendar.MILLISECOND,
					rs.getShort("millisecond" + (k + 1)));
			// A stored year before 1970 is read back as date 0 rather than a computed time.
			if (cal.get(Calendar.YEAR) < 1970)
				data.setDate(0, k);
			else
				data.setDate(cal.getTimeInMillis(), k);
			data.setParty(rs.getString("party" + (k + 1)), k);
			data.setComment(rs.getString("comment" + (k + 1)), k);
			data.setQoh(rs.getLong("quantity" + (k + 1)), k);
		}
		data.setQtyOrdered(rs.getLong("quantity_ordered"));
		data.setPO(rs.getString("PO"));
		data.setSupplier(rs.getString("supplier"));
		data.setEmail(rs.getString("email"));
		data.setReturnAddress(rs.getString("address"));
		data.setAckType(rs.getBoolean("auto"));
		cal.set(Calendar.YEAR, rs.getShort("ship_year"));
		cal.set(Calendar.MONTH, rs.getShort("ship_month") - 1);
		cal.set(Calendar.DAY_OF_MONTH, rs.getShort("ship_day"));
		cal.set(Calendar.HOUR_OF_DAY, rs.getShort("ship_hour"));
		cal.set(Calendar.MINUTE, rs.getShort("ship_minute"));
		cal.set(Calendar.SECOND, rs.getShort("ship_second"));
		cal.set(Calendar.MILLISECOND, rs.getShort("ship_millisecond"));
		// The projected ship date uses the same rule: a year before 1970 becomes 0.
		if (cal.get(Calendar.YEAR) < 1970)
			data.setProjectedShipDate(0);
		else
			data.setProjectedShipDate(cal.getTimeInMillis());
		data.setAckId(rs.getInt("acknowledge_Id"));
		data.setCarrier(rs.getString("carrier"));
		data.setTrackNo(rs.getInt("track"));
		data.setShipId(rs.getInt("ship"));
		data.setQtyRecieved(rs.getLong("quantity_received"));
		return data;
	}

	@Override
	public AIMSHistoryKey processRecordKey(ResultSet rs) throws SQLException {
		AIMSHistoryKey key = new AIMSHistoryKey();
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.YEAR, rs.getShort(1));
		cal.set(Calendar.MONTH, rs.getShort(2) - 1);
		cal.set(Calendar.DAY_OF_MONTH, rs.getShort(3));
		cal.set(Calendar.HOUR_OF_DAY, rs.getShort(4));
		cal.set(Calendar.MINUTE, rs.getShort(5));
		cal.set(Calendar.SECOND, rs.getShort(6));
		cal.set(Calendar.MILLISECOND,
				rs.getShort(7));
		if (cal.get(Calendar.YEAR) < 1970)
			key.setDate(0);
		else
			key.setDate(cal.getTimeInMillis());
		key.setMatCode(rs.getString("material"));
		return key;
	}
}
