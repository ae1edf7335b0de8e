/*
 * Maps one throughput record, keyed by a small numeric id, to and from a 29-column MySQL table.
 * The columns are id, state, timestamp, a total, 12 component values, an average and 12 average
 * component values. getQueryString builds SQL for each DatabaseMethod from the key, data and
 * filter set at construction. processRecordKey and processRecordData read a fetched row back by
 * column position. createTable, getColumnName, processRecordData and the VALUES list of the write
 * branch all rely on one column order, so a moved or added column must change in all four.
 */
package dac.servers.mysql;

import com.peldalin.gg.common.DeviceState;

import dac.data.DatabaseMethod;
import dac.data.filters.SQLFilter;
import dac.servers.SBData;
import dac.servers.SBKey;
import dac.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

class SBRecord implements MySQLRecord
{
  /**
   * Read by the GET, DELETE, NEXT and write branches of getQueryString; FIRST, the count and
   * GET_MULTIPLE_RECORDS never touch it.
   */
  private SBKey key;
  private SBData data;
  /**
   * Null when built with the two-argument constructor; only GET_MULTIPLE_RECORDS reads it, so that
   * method needs the three-argument constructor.
   */
  private SQLFilter filter;

  /**
   * Equals the column count in createTable and the highest number getColumnName knows; it is
   * returned whatever version is asked for.
   */
  private final static int MAX_COLUMNS = 29;
  final static int VERSION = 2;
  final static String TABLE_NAME = "ShadowBlender";

  SBRecord(final SBKey k, final SBData d)
  {
    this(k, d, null);
  }

  SBRecord(final SBKey k, final SBData d, final SQLFilter f)
  {
    key = k;
    data = d;
    filter = f;
  }

  public String createTable()
  {
    return "CREATE TABLE ShadowBlender "
        + "(id SMALLINT primary key, state SMALLINT, "
        + "timeStamp TIMESTAMP(14), "
        + "thruput BIGINT, "
        + "thruput_1 BIGINT, "
        + "thruput_2 BIGINT,"
        + "thruput_3 BIGINT, "
        + "thruput_4 BIGINT,"
        + "thruput_5 BIGINT, "
        + "thruput_6 BIGINT,"
        + "thruput_7 BIGINT, "
        + "thruput_8 BIGINT,"
        + "thruput_9 BIGINT, "
        + "thruput_10 BIGINT,"
        + "thruput_11 BIGINT, "
        + "thruput_12 BIGINT, "
        + "aveThruput BIGINT, "
        + "aveThruput_1 BIGINT, "
        + "aveThruput_2 BIGINT, "
        + "aveThruput_3 BIGINT, "
        + "aveThruput_4 BIGINT, "
        + "aveThruput_5 BIGINT, "
        + "aveThruput_6 BIGINT, "
        + "aveThruput_7 BIGINT, "
        + "aveThruput_8 BIGINT, "
        + "aveThruput_9 BIGINT, "
        + "aveThruput_10 BIGINT, "
        + "aveThruput_11 BIGINT, "
        + "aveThruput_12 BIGINT)";
  }


  public String getUpgradeString(int version)
  {
    return null;
  }

  public SBKey processRecordKey(ResultSet rs) throws SQLException
  {
    final SBKey k = new SBKey();

    k.setId(rs.getShort(1));

    return k;
  }

  /**
   * Columns 5 to 16 fill component indices 0 to 11, so column 5, thruput_1, becomes index 0.
   * Columns 18 to 29 fill the average indices the same way.
   */
  public SBData processRecordData(ResultSet rs) throws SQLException
  {
    final SBData d = new SBData();

    d.setState(DeviceState.fromInt(rs.getShort(2)));
    d.setTimeStamp(rs.getTimestamp(3).getTime());
    d.setThruput(rs.getLong(4));
    for (int i = 5; i < 17; i++)
    {
      d.setComponentThruput(i - 5, rs.getLong(i));
    }
    d.setAveThruput(rs.getLong(17));
    for (int i = 18; i < 30; i++)
    {
      d.setAveComponentThruput(i - 18, rs.getLong(i));
    }

    return d;
  }

  /**
   * GET, NEXT, FIRST and GET_MULTIPLE_RECORDS extend this SELECT prefix, while DELETE, the writes
   * and the count replace it; any method without a case here gets back the bare prefix.
   */
  public String getQueryString(final DatabaseMethod method)
  {
    String tempStr = "SELECT * FROM ";
    final Calendar cal = Calendar.getInstance();

    switch (method)
    {
    case GET:
      tempStr += "ShadowBlender WHERE id = " + key.getId();
      break;

    case DELETE:
      tempStr = "DELETE FROM ";
      tempStr += "ShadowBlender WHERE id = " + key.getId();
      break;

    case ADD:
    case UPDATE:
    case WRITE:
      // ADD uses INSERT, which MySQL rejects for an existing id, while UPDATE and WRITE use
      // REPLACE, which overwrites the row with the same primary key.
      if (method == DatabaseMethod.ADD)
      {
        tempStr = "INSERT ";
      }
      else
      {
        tempStr = "REPLACE ";
      }
      tempStr += "ShadowBlender VALUES ("
          + key.getId() + ","
          + data.getState() + ",";
      // The timestamp goes in as a bare number: the year, then month, day, hour, minute and
      // second, each given to Util.pad with width 2 and '0'. It uses the default time zone of
      // Calendar.getInstance(), and Calendar months count from 0, hence the +1.
      cal.setTimeInMillis(data.getTimeStamp());
      tempStr += (cal.get(Calendar.YEAR) + "")
          + (Util.pad((cal.get(Calendar.MONTH) + 1) + "", 2, '0', false))
          + (Util.pad(cal.get(Calendar.DATE) + "", 2, '0', false))
          + (Util.pad(cal.get(Calendar.HOUR_OF_DAY) + "", 2, '0', false))
          + (Util.pad(cal.get(Calendar.MINUTE) + "", 2, '0', false))
          + (Util.pad(cal.get(Calendar.SECOND) + "", 2, '0', false));
      tempStr += "," + data.getThruput();
      for (int i = 0; i < 12; i++)
      {
        tempStr += "," + data.getComponentThruput(i);
      }
      tempStr += "," + data.getAveThruput();
      for (int i = 0; i < 12; i++)
      {
        tempStr += "," + data.getAveComponentThruput(i);
      }

      tempStr += ")";
      break;

    // Both pick the smallest id above the current key, so FIRST followed by NEXT with each
    // returned key walks the table in id order.
    case GET_NEXT:
    case NEXT:
      tempStr += "ShadowBlender WHERE id > " + key.getId()
          + " ORDER BY id LIMIT 1";
      break;

    case FIRST:
      tempStr += "ShadowBlender ORDER BY id LIMIT 1";
      break;

    case GET_RECORD_COUNT:
      tempStr = "SELECT COUNT(*) FROM ShadowBlender";
      break;

    case GET_MULTIPLE_RECORDS:
      // An empty clause leaves out WHERE; filter.getSize() caps the number of rows.
      if (filter.getWhereClaus().equals(""))
      {
        tempStr += "ShadowBlender ORDER BY id LIMIT " + filter.getSize();
      }
      else
      {
        tempStr += "ShadowBlender WHERE " + filter.getWhereClaus()
            + " ORDER BY id LIMIT " + filter.getSize();
      }
    }

    return tempStr;
  }

  public int getVersion()
  {
    return VERSION;
  }

  /**
   * Maps a 1-based column number to its name and ignores version; numbers outside 1 to 29 give an
   * empty string.
   */
  public String getColumnName(int version, int col)
  {
    String temp = "";
    switch (col)
    {
    case 1:
      temp = "id";
      break;
    case 2:
      temp = "state";
      break;
    case 3:
      temp = "timeStamp";
      break;
    case 4:
      temp = "thruput";
      break;
    case 5:
      temp = "thruput_1";
      break;
    case 6:
      temp = "thruput_2";
      break;
    case 7:
      temp = "thruput_3";
      break;
    case 8:
      temp = "thruput_4";
      break;
    case 9:
      temp = "thruput_5";
      break;
    case 10:
      temp = "thruput_6";
      break;
    case 11:
      temp = "thruput_7";
      break;
    case 12:
      temp = "thruput_8";
      break;
    case 13:
      temp = "thruput_9";
      break;
    case 14:
      temp = "thruput_10";
      break;
    case 15:
      temp = "thruput_11";
      break;
    case 16:
      temp = "thruput_12";
      break;
    case 17:
      temp = "aveThruput";
      break;
    case 18:
      temp = "aveThruput_1";
      break;
    case 19:
      temp = "aveThruput_2";
      break;
    case 20:
      temp = "aveThruput_3";
      break;
    case 21:
      temp = "aveThruput_4";
      break;
    case 22:
      temp = "aveThruput_5";
      break;
    case 23:
      temp = "aveThruput_6";
      break;
    case 24:
      temp = "aveThruput_7";
      break;
    case 25:
      temp = "aveThruput_8";
      break;
    case 26:
      temp = "aveThruput_9";
      break;
    case 27:
      temp = "aveThruput_10";
      break;
    case 28:
      temp = "aveThruput_11";
      break;
    case 29:
      temp = "aveThruput_12";
      break;
    default:
    }
    return temp;
  }

  public int getMaxColumn(int version)
  {
    return MAX_COLUMNS;
  }
}
