/*
 * Builds MySQL statements for a per-blender table of cycle records and rebuilds records from its
 * rows. The seven time columns form the primary key, so two cycles in the same millisecond map to
 * one row. getQueryString turns the key's time into calendar fields for exact matches, and into
 * one packed number for next, previous and delete-older queries. createTable, getColumnName and
 * the ADD/WRITE value list share one 61-column order, and processRecordKey reads materials back by
 * position in that order.
 */
package dac.servers.mysql;

import com.peldalin.gg.common.MaterialType;

import dac.data.CycleByCycle;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.data.filters.SQLFilter;
import dac.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * One table per blender, named CycleByCycle plus its id, so blender 3 uses CycleByCycle3. Each row
 * is one cycle keyed by its seven time fields. All of its values travel in the CycleByCycle key,
 * and processRecordData returns an empty GenericData.
 */
class CBCRecord implements MySQLRecord
	{
	static final String TABLE_PREFIX = "CycleByCycle";
	/**
	 * The only schema level, matching the single case in getMaxColumn.
	 */
	static final int VERSION = 1;
	/**
	 * Supplies the time for every query and all values for writes.
	 */
	private CycleByCycle key;
	/**
	 * Null when the two-argument constructor is used; the count and batch queries read it.
	 */
	private SQLFilter filter;
	private final String tableName;
	
	
	
	CBCRecord(short blenderId, CycleByCycle cycleByCycle)
		{
		this(blenderId, cycleByCycle, null);
		}
	
	
	
	CBCRecord(short blenderId, CycleByCycle cycleByCycle, SQLFilter filter)
		{
		this.key = cycleByCycle;
		this.filter = filter;
		
		tableName = TABLE_PREFIX + blenderId;
		}
	
	
	
	@Override
	public String createTable()
		{
		StringBuilder command = new StringBuilder(256);
		// The time columns come first and are NOT NULL because together they form the primary key
		// declared at the end.
		command.append("CREATE TABLE ").append(tableName).append(" (")
			.append("year SMALLINT NOT NULL").append(", month SMALLINT NOT NULL")
			.append(", day SMALLINT NOT NULL").append(", hour SMALLINT NOT NULL")
			.append(", minute SMALLINT NOT NULL").append(", second SMALLINT NOT NULL")
			.append(", millisecond SMALLINT NOT NULL").append(", cycle INT").append(", cycle_time INT");
		
		// Twelve materials of four columns each, at positions 10 to 57.
		for (int i = 1; i <= 12; i++)
			{
			command.append(", code").append(i).append(" VARCHAR(20)").append(", type").append(i)
				.append(" TINYINT").append(", setting").append(i).append(" INT").append(", usage")
				.append(i).append(" BIGINT");
			}
		
		// Four text columns at positions 58 to 61, read back as tag values 0 to 3.
		command.append(", recipe VARCHAR(20)").append(", operator VARCHAR(20)").append(", workorder VARCHAR(20)")
			.append(", line VARCHAR(20)");
		
		command.append(", PRIMARY KEY (year, month, day, hour, minute, second, millisecond))");
		
		return command.toString();
		}
	
	
	
	/**
	 * Maps a 1-based position to its name; the version is ignored, and positions outside 1 to 61
	 * give the empty string.
	 */
	@Override
	public String getColumnName(int version, int column)
		{
		int i;
		
		switch (column)
			{
			case 1:
				return "year";
			case 2:
				return "month";
			case 3:
				return "day";
			case 4:
				return "hour";
			case 5:
				return "minute";
			case 6:
				return "second";
			case 7:
				return "millisecond";
			case 8:
				return "cycle";
			case 9:
				return "cycle_time";
			case 58:
				return "recipe";
			case 59:
				return "operator";
			case 60:
				return "workorder";
			case 61:
				return "line";
			default:
				if (column >= 10 && column <= 57)
					{
					// four columns per material
					i = (column - 10) / 4 + 1;
					// Example: column 23 gives i = 13/4 + 1 = 4 with remainder 1, so type4.
					switch ((column - 10) % 4)
						{
						case 0:
							return "code" + i;
						case 1:
							return "type" + i;
						case 2:
							return "setting" + i;
						case 3:
							return "usage" + i;
						default:
							break;
						}
					}
				break;
			}
		return "";
		}
	
	
	
	@Override
	public int getMaxColumn(int version)
		{
		// Any version other than 1 reports 0 columns.
		switch (version)
			{
			case 1:
				return 61;
			default:
				break;
			}
		return 0;
		}
	
	
	
	@Override
	public String getQueryString(DatabaseMethod method)
		{
		StringBuilder query = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		// This runs before the switch, so every method, including GET_RECORD_COUNT and FIRST,
		// needs a non-null key.
		cal.setTimeInMillis(key.getTime());
		
		// time comparisons use the date fields packed into a single number
		switch (method)
			{
			// UPDATE, like any method without a case, yields the empty string.
			case UPDATE:
				break;
			case GET:
				// An exact match on all seven key columns finds at most one row.
				query.append("SELECT * FROM ").append(tableName).append(" WHERE year = ")
					.append(cal.get(Calendar.YEAR)).append(" AND month =")
					.append(cal.get(Calendar.MONTH) + 1).append(" AND day = ")
					.append(cal.get(Calendar.DAY_OF_MONTH)).append(" AND hour = ")
					.append(cal.get(Calendar.HOUR_OF_DAY)).append(" AND minute = ")
					.append(cal.get(Calendar.MINUTE)).append(" AND second = ")
					.append(cal.get(Calendar.SECOND)).append(" AND millisecond = ")
					.append(cal.get(Calendar.MILLISECOND));
				break;
			case GET_RECORD_COUNT:
				query.append("SELECT COUNT(*) FROM ").append(tableName);
				// Only an empty clause is skipped; the filter itself must be non-null, which the
				// two-argument constructor does not provide.
				if (filter.getWhereClaus().length() != 0)
					{
					query.append(" WHERE ").append(filter.getWhereClaus());
					}
				break;
			case DELETE:
				// The packed number is year*10^13 + month*10^11 + day*10^9 + hour*10^7 +
				// minute*10^5 + second*1000 + millisecond, so each field gets its own digits; hour
				// 14, minute 7, second 9 and millisecond 250 add 140709250. This deletes every row
				// strictly older than the key time, and the comparison holds only if
				// Util.getSQLTime packs the same way.
				query.append("DELETE FROM ").append(tableName).append(" WHERE year * ").append(10000000000000L)
					.append(" + month * ").append(100000000000L).append(" + ").append("day * ")
					.append(1000000000).append(" + hour * ").append(10000000).append(" + ")
					.append(" minute * ").append(100000).append(" + second * ").append(1000)
					.append(" + millisecond ").append(" < ").append(Util.getSQLTime(key.getTime()));
				break;
			case FIRST:
				query.append("SELECT * FROM ").append(tableName).append(" LIMIT 1");
				break;
			case ADD:
			case WRITE:
				// ADD inserts and errors on a duplicate time key; WRITE uses REPLACE, which
				// overwrites the row for the same millisecond.
				if (method == DatabaseMethod.ADD)
					{
					query.append("INSERT ");
					}
				else
					{
					query.append("REPLACE ");
					}
				// Values follow createTable order with no column list; Calendar.MONTH is
				// zero-based, hence the +1.
				query.append(tableName).append(" VALUES (").append(cal.get(Calendar.YEAR)).append(",")
					.append(cal.get(Calendar.MONTH) + 1).append(",").append(cal.get(Calendar.DAY_OF_MONTH))
					.append(",").append(cal.get(Calendar.HOUR_OF_DAY)).append(",")
					.append(cal.get(Calendar.MINUTE)).append(",").append(cal.get(Calendar.SECOND)).append(",")
					.append(cal.get(Calendar.MILLISECOND)).append(",").append(key.getCycles()).append(",")
					.append(key.getCycleTime()).append(",");
				
				for (int i = 0; i < 12; i++)
					{
					query.append("\"").append(escape(key.getMatCode(i))).append("\"").append(",")
						.append(key.getMatType(i).getValue()).append(",").append(key.getMatSetting(i))
						.append(",").append(key.getTotal(i)).append(",");
					}
				// Tags 0 to 2 end with a comma, while tag 3 is written separately and closes the
				// list, so there is no trailing comma to trim.
				for (int i = 0; i < 3; i++)
					{
					query.append("\"").append(escape(key.getTagValue(i))).append("\"").append(",");
					}
				query.append("\"").append(escape(key.getTagValue(3))).append("\")");
				
				break;
			case GET_NEXT:
			case NEXT:
				// Strictly later than the key time, oldest first, LIMIT 1: the record after the
				// key.
				query.append("SELECT * FROM ").append(tableName).append(" WHERE year * ").append(10000000000000L)
					.append(" + month * ").append(100000000000L).append(" + ").append("day * ")
					.append(1000000000).append(" + hour * ").append(10000000).append(" + ")
					.append(" minute * ").append(100000).append(" + second * ").append(1000)
					.append(" + millisecond ").append(" > ").append(Util.getSQLTime(key.getTime()))
					.append(" ORDER BY year, month, day, hour, minute, second, millisecond").append(" LIMIT 1");
				break;
			case GET_MULTIPLE_RECORDS:
				// WHERE is always written here, so the filter must supply a non-empty clause.
				query.append("SELECT * FROM ").append(tableName).append(" WHERE ")
					.append(filter.getWhereClaus()).append(" ORDER BY year, month, day, hour, minute, second,")
					.append("millisecond LIMIT ").append(filter.getSize());
				break;
			case LAST:
				// Returns the newest row by descending time order.
				query.append("SELECT * FROM ").append(tableName)
					.append(" ORDER BY year DESC, month DESC, day DESC, hour DESC,")
					.append(" minute DESC, second DESC, millisecond DESC").append(" LIMIT 1");
				break;
			case GET_PREVIOUS:
			case PREVIOUS:
				// The mirror of NEXT: strictly earlier than the key time, newest first.
				query.append("SELECT * FROM ").append(tableName).append(" WHERE year * ").append(10000000000000L)
					.append(" + month * ").append(100000000000L).append(" + ").append("day * ")
					.append(1000000000).append(" + hour * ").append(10000000).append(" + ")
					.append(" minute * ").append(100000).append(" + second * ").append(1000)
					.append(" + millisecond").append(" < ").append(Util.getSQLTime(key.getTime()))
					.append(" ORDER BY year DESC, month DESC, day DESC, hour DESC,")
					.append(" minute DESC, second DESC, millisecond DESC").append(" LIMIT 1");
				break;
			case GET_MULTIPLE_RECORDS_REVERSE:
				// A batch read in descending time order, with the same filter requirements as
				// GET_MULTIPLE_RECORDS.
				query.append("SELECT * FROM ").append(tableName).append(" WHERE ")
					.append(filter.getWhereClaus()).append(" ORDER BY year DESC, month DESC,")
					.append(" day DESC, hour DESC, minute DESC, second DESC, millisecond")
					.append(" DESC LIMIT ").append(filter.getSize());
				break;
			default:
			}
		return query.toString();
		}
	
	
	
	/**
	 * Adds a backslash before each character MySQL treats specially in a quoted string; null comes
	 * back as null, which append writes as the text null.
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
		// Returns the empty string for every version; getMaxColumn knows only version 1.
		return "";
		}
	
	
	
	@Override
	public GenericData processRecordData(ResultSet result)
		{
		return new GenericData();
		}
	
	
	
	@Override
	public CycleByCycle processRecordKey(ResultSet result) throws SQLException
		{
		CycleByCycle key = new CycleByCycle();
		Calendar cal = Calendar.getInstance();
		
		// The Calendar starts from the current time, but all seven fields are set, so the result
		// depends only on the row and the default time zone.
		cal.set(Calendar.YEAR, result.getShort(1));
		cal.set(Calendar.MONTH, result.getShort(2) - 1);
		cal.set(Calendar.DAY_OF_MONTH, result.getShort(3));
		cal.set(Calendar.HOUR_OF_DAY, result.getShort(4));
		cal.set(Calendar.MINUTE, result.getShort(5));
		cal.set(Calendar.SECOND, result.getShort(6));
		cal.set(Calendar.MILLISECOND, result.getShort(7));
		
		key.setTime(cal.getTimeInMillis());
		key.setCycles(result.getInt(8));
		key.setCycleTime(result.getInt(9));
		
		for (int i = 0; i < 12; i++)
			{
			key.setMatCode(result.getString("code" + (i + 1)), i);
			// Positions follow getColumnName: for material i the code is at 10 + 4i, the type at
			// 11 + 4i, the setting at 12 + 4i and the usage at 13 + 4i, so i = 11 reads the type
			// from 55 and the usage from 57.
			key.setMatType(MaterialType.valueOf(result.getByte(i * 4 + 11)), i);
			key.setMatSetting(result.getInt(i * 4 + 12), i);
			key.setTotal(i, result.getLong(i * 4 + 13));
			}
		// Tag slots 0 to 3 hold recipe, operator, workorder and line, the same order the write
		// uses.
		key.setTagValue(result.getString("recipe"), 0);
		key.setTagValue(result.getString("operator"), 1);
		key.setTagValue(result.getString("workorder"), 2);
		key.setTagValue(result.getString("line"), 3);
		
		return key;
		}
	}
