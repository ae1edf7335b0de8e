/*
 * Maps blender settings to and from one MySQL table with a fixed column layout: eight scalar
 * fields, twelve materials, ten change tags, ten log tags and 250 parameter slots. Each tag has a
 * timestamp split into seven fields and twelve running totals. createTable, getColumnName and the
 * VALUES list that getQueryString builds must all use the same column order, because inserts name
 * no columns and getColumnName maps a 1-based position to its name. A record holds a key for
 * id-based statements, data for writes and an optional filter for batch reads. processRecordKey
 * and processRecordData rebuild the key and data from a result row, while getMaxColumn and
 * getUpgradeString describe earlier schema levels of the same table.
 */
package dac.servers.mysql;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

class BlenderRecord implements MySQLRecord
	{
	static final String TABLE_NAME = "Blender";
	/**
	 * Schema level returned by getVersion; at this level getMaxColumn reports 934 columns.
	 */
	static final int VERSION = 8;
	/**
	 * Supplies the id for GET, DELETE, NEXT and every write, so it must be set for those methods.
	 */
	private BlenderKey key;
	/**
	 * Only the ADD, WRITE and UPDATE cases read it.
	 */
	private BlenderData data;
	/**
	 * Null when the two-argument constructor is used; GET_MULTIPLE_RECORDS reads it, so that
	 * method needs the three-argument constructor.
	 */
	private SQLFilter filter;
	
	
	
	BlenderRecord(BlenderKey key, BlenderData data)
		{
		this(key, data, null);
		}
	
	
	
	BlenderRecord(BlenderKey key, BlenderData data, SQLFilter filter)
		{
		this.key = key;
		this.data = data;
		this.filter = filter;
		}
	
	
	
	@Override
	public String createTable()
		{
		StringBuilder command = new StringBuilder(512);
		command.append("CREATE TABLE ").append(TABLE_NAME).append(" (id SMALLINT primary key, ")
			.append("description VARCHAR(80), ").append("state SMALLINT, ").append("cycle_log_day SMALLINT, ")
			.append("software_type TINYINT, ").append("ip_address VARCHAR(80), ")
			.append("port SMALLINT, ").append("disable_keypad enum(\"false\", \"true\"),");
		
		// Twelve materials of three columns each, which getColumnName numbers 9 to 44.
		for (int i = 1; i <= 12; i++)
			{
			command.append("mat_code").append(i).append(" VARCHAR (20), ").append("mat_type").append(i)
				.append(" TINYINT, ").append("mat_setting").append(i).append(" SMALLINT, ");
			}
		// Ten change tags of twenty columns each (value, seven time fields, twelve totals),
		// numbered 45 to 244.
		for (int i = 1; i <= 10; i++)
			{
			command.append("tag_value").append(i).append(" VARCHAR (20), ").append("change_tag_year").append(i)
				.append(" SMALLINT, ").append("change_tag_month").append(i).append(" SMALLINT, ")
				.append("change_tag_day").append(i).append(" SMALLINT, ").append("change_tag_hour").append(i)
				.append(" SMALLINT, ").append("change_tag_minute").append(i).append(" SMALLINT, ")
				.append("change_tag_second").append(i).append(" SMALLINT, ").append("change_tag_millisecond")
				.append(i).append(" SMALLINT,");
			for (int j = 1; j <= 12; j++)
				{
				command.append(" accumulate_tag").append(i).append("total").append(j).append(" BIGINT,");
				}
			}
		
		// Ten log tags of nineteen columns each, with the same time fields and totals but no
		// value, numbered 245 to 434.
		for (int i = 1; i <= 10; i++)
			{
			command.append(" log_tag_year").append(i).append(" SMALLINT, ").append("log_tag_month").append(i)
				.append(" SMALLINT, ").append("log_tag_day").append(i).append(" SMALLINT, ")
				.append("log_tag_hour").append(i).append(" SMALLINT, ").append("log_tag_minute")
				.append(i).append(" SMALLINT, ").append("log_tag_second").append(i).append(" SMALLINT, ")
				.append("log_tag_millisecond").append(i).append(" SMALLINT,");
			for (int j = 1; j <= 12; j++)
				{
				command.append("log_tag").append(i).append("total").append(j).append(" BIGINT,");
				}
			}
		// 250 name/value pairs numbered 435 to 934; parameter_value is INT, the type the version-7
		// upgrade sets.
		for (int i = 1; i <= 250; i++)
			{
			command.append("parameter_name").append(i).append(" VARCHAR (3), ").append("parameter_value")
				.append(i).append(" INT,");
			}
		
		// drop the trailing comma
		command.setLength(command.length() - 1);
		command.append(')');
		
		return command.toString();
		
		}
	
	
	
	/**
	 * Maps a 1-based position to its column name using the createTable layout; the version
	 * argument is not consulted, and positions outside 1 to 934 give the empty string.
	 */
	@Override
	public String getColumnName(int version, int column)
		{
		StringBuilder name;
		int i;
		
		if (column >= 1 && column <= 8)
			{
			
			
			switch (column)
				{
				case 1:
					return "id";
				case 2:
					return "description";
				case 3:
					return "state";
				case 4:
					return "cycle_log_day";
				case 5:
					return "software_type";
				case 6:
					return "ip_address";
				case 7:
					return "port";
				case 8:
					return "disable_keypad";
				}
			
			}
		else if (column >= 9 && column <= 44)
			{
			// three columns per material
			i = (column - 9) / 3 + 1;
			// Example: column 16 gives i = 7/3 + 1 = 3 with remainder 1, so mat_type3.
			switch ((column - 9) % 3)
				{
				case 0:
					name = new StringBuilder("mat_code");
					name.append(i);
					return name.toString();
				case 1:
					return "mat_type" + i;
				case 2:
					return "mat_setting" + i;
				}
			}
		else if (column >= 45 && column <= 244)
			{
			// twenty columns per change tag: value, seven time fields, twelve totals
			i = (column - 45) / 20 + 1;
			switch ((column - 45) % 20)
				{
				case 0:
					return "tag_value" + i;
				case 1:
					return "change_tag_year" + i;
				case 2:
					return "change_tag_month" + i;
				case 3:
					return "change_tag_day" + i;
				case 4:
					return "change_tag_hour" + i;
				case 5:
					return "change_tag_minute" + i;
				case 6:
					return "change_tag_second" + i;
				case 7:
					return "change_tag_millisecond" + i;
				default:
					// The total index is the offset within this tag minus 8, which reduces mod 12
					// to column - 45 - 8i; column 73 has i = 2 and 73 - 45 - 16 = 12, giving
					// total1, while column 64 gives 64 - 45 - 8 = 11, so total12.
					return "accumulate_tag" + i + "total" + ((column - 45 - i * 8) % 12 + 1);
				}
			}
		else if (column >= 245 && column <= 434)
			{
			// nineteen columns per log tag: seven time fields, twelve totals
			i = (column - 245) / 19 + 1;
			switch ((column - 245) % 19)
				{
				case 0:
					return "log_tag_year" + i;
				case 1:
					return "log_tag_month" + i;
				case 2:
					return "log_tag_day" + i;
				case 3:
					return "log_tag_hour" + i;
				case 4:
					return "log_tag_minute" + i;
				case 5:
					return "log_tag_second" + i;
				case 6:
					return "log_tag_millisecond" + i;
				default:
					// The same reduction with seven time fields: column 252 has i = 1 and 252 -
					// 245 - 7 = 0, so log_tag1total1.
					return "log_tag" + i + "total" + ((column - 245 - i * 7) % 12 + 1);
				}
			}
		else if (column >= 435 && column <= 934)
			{
			i = (column - 435) / 2 + 1;
			// Pairs start at odd column 435, so odd columns hold names and even ones values;
			// column 436 gives i = 1 and parameter_value1.
			if (column % 2 == 1)
				{
				return "parameter_name" + i;
				}
			else
				{
				return "parameter_value" + i;
				}			
			
			}
		
		return "";
		
		}
	
	
	
	/**
	 * Version 6 has 854 columns, which is 80 fewer than 934; those are the forty parameter pairs
	 * 211 to 250 that the version-6 upgrade adds. Versions below 6 return 0.
	 */
	@Override
	public int getMaxColumn(int version)
		{
		if (version == 6)
			{
			return 854;
			}
		if (version >= 7)
			{
			return 934;
			}
		return 0;
		}
	
	
	
	/**
	 * Builds the SQL for one DatabaseMethod from the key, data and filter; cases that keep the
	 * SELECT prefix append the table name themselves, and the others clear the prefix first.
	 */
	@Override
	public String getQueryString(DatabaseMethod method)
		{
		int j;
		
		Calendar cal = Calendar.getInstance();
		StringBuilder query = new StringBuilder("SELECT * FROM ");
		
		switch (method)
			{
			default:
				break;
			case FIRST:
				// Returns the smallest id, the start of an id-order walk that NEXT continues.
				query.append(TABLE_NAME).append(" ORDER BY id LIMIT 1");
				break;
			case GET_NEXT:
			case NEXT:
				// A strictly greater id with LIMIT 1 gives the record after the key, or no row
				// after the last one.
				query.append(TABLE_NAME).append(" WHERE id > ").append(key.getId()).append(" ORDER BY id LIMIT 1");
				break;
			case DELETE:
				// Clears the SELECT prefix so that the shared GET tail yields DELETE FROM Blender
				// WHERE id = n.
				query.setLength(0);
				query.append("DELETE FROM ");
				// falls through to add the id condition
			case GET:
				query.append(TABLE_NAME).append(" WHERE id = ").append(key.getId());
				break;
			case ADD:
			case WRITE:
			case UPDATE:
				query.setLength(0);
				// Under INSERT, ADD fails on an existing id; WRITE and UPDATE use MySQL REPLACE,
				// which replaces the row with the same primary key.
				if (method == DatabaseMethod.ADD)
					{
					query.append("INSERT ");
					}
				else
					{
					query.append("REPLACE ");
					}
				
				cal.setTimeInMillis(data.getStateTime());
				
				// No column list follows VALUES, so every value must be appended in createTable
				// order. The port is cast to short so values up to 65535 fit the signed SMALLINT,
				// and processRecordData masks it back.
				query.append(TABLE_NAME).append(" VALUES (").append(key.getId()).append(",").append('"')
					.append(escape(data.getDesc())).append('"').append(", ").append(data.getState().getValue())
					.append(",").append(data.getCycleLogDay()).append(",").append(data.getSoftwareType())
					.append(",").append('"').append(escape(data.getIAddress())).append('"').append(", ")
					.append((short) data.getPort()).append(",").append('"').append(data.getDisableKeypad())
					.append('"').append(",");
				
				// Materials are 0-based here, but their columns are numbered from 1.
				for (int i = 0; i < 12; i++)
					{
					query.append('"').append(escape(data.getMatCode(i))).append("\",")
						.append(data.getMatType(i).getValue()).append(",").append(data.getMatSetting(i))
						.append(",");
					}
				for (int i = 0; i < 10; i++)
					{
					// Each timestamp is split into calendar fields in the JVM default time zone;
					// Calendar.MONTH is zero-based, hence the +1.
					cal.setTimeInMillis(data.getChangeTagTime(i));
					query.append('"').append(escape(data.getTagValue(i))).append("\",").append(cal.get(Calendar.YEAR))
						.append(",").append(cal.get(Calendar.MONTH) + 1).append(",")
						.append(cal.get(Calendar.DAY_OF_MONTH)).append(",").append(cal.get(Calendar.HOUR_OF_DAY))
						.append(",").append(cal.get(Calendar.MINUTE)).append(",")
						.append(cal.get(Calendar.SECOND)).append(",").append(cal.get(Calendar.MILLISECOND))
						.append(",");
					for (j = 0; j < 12; j++)
						{
						query.append(data.getChangeTagTotal(i, j)).append(",");
						}
					
					}
				for (int i = 0; i < 10; i++)
					{
					cal.setTimeInMillis(data.getLogTagTime(i));
					query.append(cal.get(Calendar.YEAR)).append(",").append(cal.get(Calendar.MONTH) + 1)
						.append(",").append(cal.get(Calendar.DAY_OF_MONTH)).append(",")
						.append(cal.get(Calendar.HOUR_OF_DAY)).append(",").append(cal.get(Calendar.MINUTE))
						.append(",").append(cal.get(Calendar.SECOND)).append(",")
						.append(cal.get(Calendar.MILLISECOND)).append(",");
					
					for (j = 0; j < 12; j++)
						{
						query.append(data.getLogTagTotal(i, j)).append(",");
						}
					}
				// parameters are written as placeholders
				for (int i = 0; i < 250; i++)
					{
					// Each pass adds two values, 500 in all, so the value count matches the
					// parameter columns.
					query.append('"').append("???").append("\",").append(0).append(",");
					}
				
				// Drops the comma after the final value.
				query.setLength(query.length() - 1);
				query.append(")");
				
				break;
			case GET_MULTIPLE_RECORDS:
				query.append(TABLE_NAME);
				// An empty filter clause returns every row, still capped by the filter size.
				if (!filter.getWhereClaus().isEmpty())
					{
					query.append(" WHERE ").append(filter.getWhereClaus());
					}
				query.append(" ORDER BY id LIMIT ").append(filter.getSize());
				break;
			case GET_RECORD_COUNT:
				query.setLength(0);
				// Counts all rows; this case uses neither the key nor the filter.
				query.append("SELECT COUNT(*) FROM ").append(TABLE_NAME);
			}
		return query.toString();
		}
	
	
	
	/**
	 * Adds a backslash before each character MySQL treats specially inside a quoted string, so 5"
	 * pipe becomes 5\" pipe within the surrounding double quotes. A null value is returned as
	 * null, which StringBuilder.append writes as the text null.
	 */
	private static String escape(String value)
		{
		if (value == null)
			{
			return null;
			}
		StringBuilder out = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++)
			{
			char c = value.charAt(i);
			switch (c)
				{
				case '\\':
					out.append("\\\\");
					break;
				case '"':
					out.append("\\\"");
					break;
				case '\'':
					out.append("\\'");
					break;
				case '\0':
					out.append("\\0");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\u001a':
					out.append("\\Z");
					break;
				default:
					out.append(c);
				}
			}
		return out.toString();
		}
	
	
	
	@Override
	public int getVersion()
		{
		return VERSION;
		}
	
	
	
	@Override
	public String getUpgradeString(int version)
		{
		StringBuilder upgrade = new StringBuilder(128);
		
		
		
		// Returns the ALTER statement for a table at the given schema level, or the empty string
		// for levels with no case.
		switch (version)
			{
			case 2:
			case 3:
			case 4:
				upgrade.append("ALTER TABLE ").append(TABLE_NAME)
					.append(" ADD port SMALLINT(2) AFTER software_type");
				break;
			case 5:
				upgrade.append("ALTER TABLE ").append(TABLE_NAME)
					.append(" ADD disable_keypad enum(\"false\", \"true\") AFTER port");
				break;
			case 6:
				upgrade.append("ALTER TABLE ").append(TABLE_NAME);
				// i runs from 210 to 249, so the columns added are parameter_name211 through
				// parameter_name250 and their values.
				for (int i = 210; i < 250; i++)
					{
					upgrade.append(" ADD parameter_name").append(i + 1).append(" VARCHAR (3) NOT NULL,")
						.append(" ADD parameter_value").append(i + 1).append(" SMALLINT,");
					}
				// Replaces the last comma with a semicolon.
				upgrade.setLength(upgrade.length() - 1);
				upgrade.append(';');
				break;
			case 7:
				upgrade.append("ALTER TABLE ").append(TABLE_NAME);
				// Widens all 250 value columns, including the ones the level-6 statement created
				// as SMALLINT.
				for (int i = 1; i <= 250; i++)
					{
					upgrade.append(" MODIFY parameter_value").append(i).append(" INT,");
					}
				upgrade.setLength(upgrade.length() - 1);
				upgrade.append(';');
				break;
			}
		
		return upgrade.toString();
		}
	
	
	
	@Override
	public BlenderKey processRecordKey(ResultSet result) throws SQLException
		{
		BlenderKey key = new BlenderKey();
		// Column 1 is id, the first column createTable declares.
		key.setId(result.getShort(1));
		return key;
		}
	
	
	
	@Override
	public BlenderData processRecordData(ResultSet result) throws SQLException
		{
		// Reads every field by column name, so it does not depend on column positions; the
		// parameter columns are not read.
		BlenderData data = new BlenderData();
		Calendar cal = Calendar.getInstance();
		
		data.setDesc(result.getString("description"));
		data.setState(DeviceState.fromInt(result.getShort("state")));
		data.setCycleLogDay(result.getShort("cycle_log_day"));
		data.setSoftwareType(result.getByte("software_type"));
		data.setIAddress(result.getString("ip_address"));
		// Undoes the short cast made on write: a stored -15536 & 0xffff gives 50000.
		data.setPort(result.getShort("port") & 0xffff);
		data.setDisableKeypad(result.getBoolean("disable_keypad"));
		
		for (int i = 0; i < 12; i++)
			{
			data.setMatCode(result.getString("mat_code" + (i + 1)), i);
			data.setMatType(MaterialType.valueOf(result.getByte("mat_type" + (i + 1))), i);
			data.setMatSetting(result.getShort("mat_setting" + (i + 1)), i);
			}
		
		for (int i = 0; i < 10; i++)
			{
			data.setTagValue(result.getString("tag_value" + (i + 1)), i);
			// One Calendar is reused for every tag, which works because all seven fields are set
			// before it is read; the month is stored 1-based.
			cal.set(Calendar.YEAR, result.getShort("change_tag_year" + (i + 1)));
			cal.set(Calendar.MONTH, result.getShort("change_tag_month" + (i + 1)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, result.getShort("change_tag_day" + (i + 1)));
			cal.set(Calendar.HOUR_OF_DAY, result.getShort("change_tag_hour" + (i + 1)));
			cal.set(Calendar.MINUTE, result.getShort("change_tag_minute" + (i + 1)));
			cal.set(Calendar.SECOND, result.getShort("change_tag_second" + (i + 1)));
			cal.set(Calendar.MILLISECOND, result.getShort("change_tag_millisecond" + (i + 1)));
			// Years before 1970 map to time 0, including a year of 0 from a NULL column, since
			// getShort returns 0 for SQL NULL.
			if (cal.get(Calendar.YEAR) < 1970)
				{
				data.setChangeTagTime(0L, i);
				}
			else
				{
				data.setChangeTagTime(cal.getTimeInMillis(), i);
				}
			StringBuilder name = new StringBuilder("accumulate_tag").append(i + 1).append("total");
			for (int j = 0; j < 12; j++)
				{
				// With i = 2 and j = 11 this reads accumulate_tag3total12.
				data.setChangeTagTotal(result.getLong(name.toString() + (j + 1)), i, j);
				
				}
			}
		for (int i = 0; i < 10; i++)
			{
			cal.set(Calendar.YEAR, result.getShort("log_tag_year" + (i + 1)));
			cal.set(Calendar.MONTH, result.getShort("log_tag_month" + (i + 1)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, result.getShort("log_tag_day" + (i + 1)));
			cal.set(Calendar.HOUR_OF_DAY, result.getShort("log_tag_hour" + (i + 1)));
			cal.set(Calendar.MINUTE, result.getShort("log_tag_minute" + (i + 1)));
			cal.set(Calendar.SECOND, result.getShort("log_tag_second" + (i + 1)));
			cal.set(Calendar.MILLISECOND, result.getShort("log_tag_millisecond" + (i + 1)));
			if (cal.get(Calendar.YEAR) < 1970)
				{
				data.setLogTagTime(0L, i);
				}
			else
				{
				data.setLogTagTime(cal.getTimeInMillis(), i);
				}
			StringBuilder name = new StringBuilder("log_tag").append(i + 1).append("total");
			for (int j = 0; j < 12; j++)
				{
				data.setLogTagTotal(result.getLong(name.toString() + (j + 1)), i, j);
				}
			}
		return data;
		}
	
	}
