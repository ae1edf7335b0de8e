/*
 * Maps a supplier, keyed by a text code, to and from a seven-column MySQL table of text fields and
 * three integer times. getQueryString turns the key, data and optional filter given at
 * construction into SQL for each DatabaseMethod. Each text value passes through escape before it
 * goes inside double quotes. processRecordKey and processRecordData rebuild the objects from a
 * fetched row, reading the text columns by name and the times by position.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database record for Suppliers.
 */
class SupplierRecord implements MySQLRecord
{
	private SupplierKey key;
	private SupplierData data;
	/**
	 * Null from the two-argument constructor; only GET_MULTIPLE_RECORDS reads it.
	 */
	private SQLFilter filter;

	final static int VERSION = 2;
	final static String TABLE_NAME = "Supplier";

	/**
	 * Constructor for record without filter.
	 * @param k SupplierKey
	 * @param d SupplierData
	 */
	SupplierRecord(final SupplierKey k, final SupplierData d)
	{
		this(k, d, null);
	}

	/**
	 * Constructor for record with filter.
	 * @param k SupplierKey
	 * @param d SupplierData
	 * @param f SQLFilter
	 */
	SupplierRecord(final SupplierKey k, final SupplierData d, final SQLFilter f)
	{
		key = k;
		data = d;
		filter = f;
	}

	/**
	 * @see MySQLRecord#createTable()
	 */
	public String createTable()
	{
		return "CREATE TABLE Supplier(supplier VARCHAR (20) BINARY PRIMARY KEY, "
				+ "description VARCHAR(80), email TEXT, address TEXT, "
				+ "lead_time INT, ship_time INT, emergency_time INT)";
	}

	/**
	 * @see MySQLRecord#getColumnName(int, int)
	 */
	public String getColumnName(final int version, final int col)
	{
		String name = "";

		switch (col)
		{
		case 1:
			name = "supplier";
			break;
		case 2:
			name = "description";
			break;
		case 3:
			name = "email";
			break;
		case 4:
			name = "address";
			break;
		case 5:
			name = "lead_time";
			break;
		case 6:
			name = "ship_time";
			break;
		case 7:
			name = "emergency_time";
			break;
		default:
		}

		return name;
	}

	/**
	 * @see MySQLRecord#getMaxColumn(int)
	 */
	public int getMaxColumn(final int version)
	{
		// Only version 2 has the seven-column layout; any other version gives 0.
		if (version == 2)
		{
			return 7;
		}

		return 0;
	}

	/**
	 * @see MySQLRecord#getQueryString(DatabaseMethod)
	 */
	public String getQueryString(final DatabaseMethod method)
	{
		String tempStr = "SELECT * FROM ";

		switch (method)
		{
		case GET:
			// GET and DELETE trim the code before escaping, while the write and NEXT branches use
			// it as given.
			tempStr += "Supplier WHERE supplier = \"" + escape(key.getCode().trim())
					+ "\"";
			break;

		case DELETE:
			tempStr = "DELETE FROM ";
			tempStr += "Supplier WHERE supplier = \"" + escape(key.getCode().trim())
					+ "\"";
			break;

		case ADD:
		case UPDATE:
		case WRITE:
			// INSERT fails on an existing supplier code, whereas REPLACE overwrites the row with
			// that primary key.
			if (method == DatabaseMethod.ADD)
			{
				tempStr = "INSERT ";
			}
			else
			{
				tempStr = "REPLACE ";
			}
			tempStr += "Supplier VALUES (\"" + escape(key.getCode()) + "\",\""
					+ escape(data.getDesc()) + "\",\"" + escape(data.getEmail()) + "\",\""
					+ escape(data.getAddress()) + "\"," + data.getLeadTime() + ","
					+ data.getShipTime() + "," + data.getEmergencyShipTime()
					+ ")";
			break;

		case GET_NEXT:
		// Returns the supplier whose code sorts just after the current one, so FIRST then repeated
		// NEXT steps through the table.
		case NEXT:
			tempStr += "Supplier WHERE supplier > \"" + escape(key.getCode())
					+ "\"ORDER BY supplier LIMIT 1";
			break;

		case FIRST:
			tempStr += "Supplier ORDER BY supplier LIMIT 1";
			break;

		case GET_RECORD_COUNT:
			tempStr = "SELECT COUNT(*) FROM Supplier";
			break;

		case GET_MULTIPLE_RECORDS:
			// A blank or whitespace-only clause leaves out WHERE; filter.getSize() sets the LIMIT.
			if (filter.getWhereClaus().trim().equals(""))
			{
				tempStr += "Supplier ORDER BY supplier LIMIT " + filter.getSize();
			}
			else
			{
				tempStr += "Supplier WHERE " + filter.getWhereClaus()
						+ " ORDER BY supplier LIMIT " + filter.getSize();
			}
		}

		return tempStr;
	}

	/**
	 * Escapes a value for use inside a quoted MySQL string literal.
	 * @param s value
	 * @return escaped value
	 */
	private static String escape(final String s)
	{
		// String.valueOf turns a null argument into the text null, so a null field is stored as
		// that word inside quotes. A backslash or either quote gets a backslash in front, so
		// O"Brien becomes O\"Brien, and a line break becomes a backslash followed by n.
		final String v = String.valueOf(s);
		final StringBuilder b = new StringBuilder(v.length() + 8);

		for (int i = 0; i < v.length(); ++i)
		{
			final char c = v.charAt(i);
			switch (c)
			{
			case '\0':
				b.append("\\0");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\u001A':
				b.append("\\Z");
				break;
			case '\\':
			case '"':
			case '\'':
				b.append('\\').append(c);
				break;
			default:
				b.append(c);
			}
		}

		return b.toString();
	}

	/**
	 * @see MySQLRecord#getVersion()
	 */
	public int getVersion()
	{
		return VERSION;
	}

	/**
	 * @see MySQLRecord#getUpgradeString(int)
	 */
	public String getUpgradeString(final int version)
	{
		return "";
	}

	/**
	 * @see MySQLRecord#processRecordKey(ResultSet)
	 */
	public SupplierKey processRecordKey(final ResultSet rs) throws SQLException
	{
		final SupplierKey k = new SupplierKey();

		k.setCode(rs.getString("supplier"));

		return k;
	}

	/**
	 * @see MySQLRecord#processRecordData(ResultSet)
	 */
	public SupplierData processRecordData(final ResultSet rs) throws SQLException
	{
		final SupplierData d = new SupplierData();

		d.setDesc(rs.getString("description"));
		d.setEmail(rs.getString("email"));
		d.setAddress(rs.getString("address"));
		// Positions 5 to 7 are lead_time, ship_time and emergency_time only while createTable
		// keeps that order.
		d.setLeadTime(rs.getInt(5));
		d.setShipTime(rs.getInt(6));
		d.setEmergencyShipTime(rs.getInt(7));

		return d;
	}
}
