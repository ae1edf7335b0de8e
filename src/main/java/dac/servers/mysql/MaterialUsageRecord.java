/*
 * Stores material usage records in a MySQL table: it writes the SQL text for creating the table,
 * looking up, stepping through, listing, counting, deleting and writing rows, and rebuilds key and
 * data objects from result-set rows. The key is a start time split into seven date-time columns
 * plus material, blender and type. The data is a stop time split the same way plus a usage amount
 * and a tag. Times are split and rebuilt with a fresh Calendar in the JVM default time zone.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * An instance carries one key, data and filter for getQueryString; the ResultSet methods ignore
 * them and return new objects.
 */
public class MaterialUsageRecord implements MySQLRecord {
    static final int VERSION = 2;

    static final String TABLE_NAME = "MaterialUsage";

    private MaterialUsageKey key;
    private MaterialUsageData data;
    private SQLFilter filter;

    /**
     * Table column order: 0-6 start time, 7-9 material, blender and type, 10-16 stop time, 17
     * usage, 18 tag. createTable, getColumnName, the positional ResultSet reads and the unnamed
     * VALUES list of writes all rely on this order.
     */
    private static final String[] columns = {"year", "month", "day", "hour",
            "minute", "second", "millisecond", "material", "blender", "type",
            "stop_year", "stop_month", "stop_day", "stop_hour",
            "stop_minute", "stop_second", "stop_millisecond",
            "material_usage", "tag"};


    /**
     * Leaves the filter null; GET_MULTIPLE_RECORDS needs a non-null one.
     */
    public MaterialUsageRecord(MaterialUsageKey k, MaterialUsageData d) {
        this(k, d, null);
    }

    MaterialUsageRecord(MaterialUsageKey k, MaterialUsageData d,
            SQLFilter f) {

        key = k;
        data = d;
        filter = f;
    }



    public String createTable() {
        int i;

        StringBuilder sb = new StringBuilder(80);
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");

        for(i = 0; i < 7; i++)  // start time
            sb.append(columns[i]).append(" SMALLINT NOT NULL, ");
        // BINARY makes MySQL compare material byte by byte and case-sensitively, which also drives
        // the material > test in NEXT.
        sb.append(columns[i++]).append(" VARCHAR(20) BINARY NOT NULL, ");
        sb.append(columns[i++]).append(" SMALLINT NOT NULL, ");
        sb.append(columns[i++]).append(" SMALLINT NOT NULL, ");

        // Stop-time columns allow NULL. getShort reads NULL as 0, so an unset stop time comes back
        // as year 0 and is turned into stop time 0.
        for(; i < 17; i++)  // stop time
            sb.append(columns[i]).append(" SMALLINT, ");

        sb.append(columns[i++]).append(" BIGINT, ");
        sb.append(columns[i++]).append(" VARCHAR(20), ");
        sb.append("PRIMARY KEY (");
        // The primary key is the ten key columns: the loop writes 0-8 with commas and the next
        // line adds 9 without one.
        for(i = 0; i < 9; i++)
            sb.append(columns[i]).append(", ");
        sb.append(columns[i]);
        sb.append("))");

        return sb.toString();

    }



    /**
     * Stop-time parts are read by position 11-17, which assumes the row lists its columns in table
     * order, as SELECT * does; the tag is read by name.
     */
    public MaterialUsageData processRecordData(ResultSet rs)
            throws SQLException {

        MaterialUsageData data = new MaterialUsageData();
        Calendar tmp = Calendar.getInstance();

        tmp.set(Calendar.YEAR, rs.getShort(11));
        // Stored months are 1-12 and Calendar.MONTH is 0-11, so a stored 6 (June) becomes 5;
        // writes add the 1 back.
        tmp.set(Calendar.MONTH, rs.getShort(12) - 1);
        tmp.set(Calendar.DAY_OF_MONTH, rs.getShort(13));
        tmp.set(Calendar.HOUR_OF_DAY, rs.getShort(14));
        tmp.set(Calendar.MINUTE, rs.getShort(15));
        tmp.set(Calendar.SECOND, rs.getShort(16));
        tmp.set(Calendar.MILLISECOND, rs.getShort(17));

        // A year before 1970 marks an unset stop time, so a NULL column (year 0) yields 0 rather
        // than a large negative millisecond value.
        if (tmp.get(Calendar.YEAR) < 1970) {
            //then it wasn't initialized
            data.setStopTime(0);
        }
        else {
           data.setStopTime(tmp.getTimeInMillis());
        }
        data.setMatUsage(rs.getLong(18));
        data.setTagValue(rs.getString("tag"));

        return data;
    }



    /**
     * Start time comes from positions 1-7 with the same month shift and pre-1970 rule as the stop
     * time. Material is read by name, and blender and type by positions 9 and 10.
     */
    public MaterialUsageKey processRecordKey(ResultSet rs) throws SQLException {
        MaterialUsageKey key = new MaterialUsageKey();
        Calendar tmp = Calendar.getInstance();

        tmp.set(Calendar.YEAR, rs.getShort(1));
        tmp.set(Calendar.MONTH, rs.getShort(2) - 1);
        tmp.set(Calendar.DAY_OF_MONTH, rs.getShort(3));
        tmp.set(Calendar.HOUR_OF_DAY, rs.getShort(4));
        tmp.set(Calendar.MINUTE, rs.getShort(5));
        tmp.set(Calendar.SECOND, rs.getShort(6));
        tmp.set(Calendar.MILLISECOND, rs.getShort(7));

        if (tmp.get(Calendar.YEAR) < 1970) {
            //then it wasn't initialized
            key.setStartTime(0);
        }
        else {
          key.setStartTime(tmp.getTimeInMillis());
        }

        key.setMatCode(rs.getString("material"));
        key.setId(rs.getShort(9));
        key.setTagType(rs.getShort(10));

        return key;
    }

    /**
     * column is 1-based and version is ignored. Values outside 1..19 throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getColumnName(int version, int column) {
        // Example: column 8 gives columns[7], "material".
        return columns[column - 1];
    }



    /**
     * Only version 2 reports columns; every other version gets 0.
     */
    public int getMaxColumn(int version) {
        if (version == 2)
            return columns.length;
        else
            return 0;
    }


    /**
     * Every value goes into the SQL as a literal, strings through quote, and the key's start time
     * is split into its seven parts to match the stored columns. Methods with no case return only
     * the initial "SELECT * FROM " text.
     */
    public String getQueryString(DatabaseMethod dm) {
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        Calendar tmp = Calendar.getInstance();

        switch (dm) {
        // No break: DELETE swaps the prefix and falls into GET, so both use the same WHERE on all
        // ten key columns.
        case DELETE:
            sb.replace(0, sb.length(), "DELETE FROM ");
        case GET:
            sb.append(TABLE_NAME).append(" WHERE ");
            tmp.setTimeInMillis(key.getStartTime());
            sb.append("year = ").append(tmp.get(Calendar.YEAR)).append(" AND ");
            sb.append("month = ").append(tmp.get(Calendar.MONTH) + 1).append(" AND ");
            sb.append("day = ").append(tmp.get(Calendar.DATE)).append(" AND ");
            sb.append("hour = ").append(tmp.get(Calendar.HOUR_OF_DAY)).append(" AND ");
            sb.append("minute = ").append(tmp.get(Calendar.MINUTE)).append(" AND ");
            sb.append("second = ").append(tmp.get(Calendar.SECOND)).append(" AND ");
            sb.append("millisecond = ").append(tmp.get(Calendar.MILLISECOND)).append(" AND ");
            sb.append("material = ").append(quote(key.getMatCode().trim())).append(" AND ");
            sb.append("blender = ").append(key.getId()).append(" AND ");
            sb.append("type = ").append(key.getTagType());
            break;

        // Finds the row after the key in key order. The WHERE ORs four tests: start time later; or
        // start time not earlier and material greater; or, with a not-earlier start, same material
        // and greater blender; or same material and blender and greater type. Each match sorts
        // after the key and every row sorting after it matches, so ORDER BY the ten key columns
        // with LIMIT 1 yields the next row. Example: key 10:00:00.000, B, 3, 1 matches
        // 10:00:00.000, B, 3, 2 but not itself.
        case NEXT:
        case GET_NEXT:
            tmp.setTimeInMillis(key.getStartTime());
            int y = tmp.get(Calendar.YEAR);
            int mo = tmp.get(Calendar.MONTH) + 1;
            int d = tmp.get(Calendar.DATE);
            int h = tmp.get(Calendar.HOUR_OF_DAY);
            int mi = tmp.get(Calendar.MINUTE);
            int s = tmp.get(Calendar.SECOND);
            int ms = tmp.get(Calendar.MILLISECOND);

            sb.append(TABLE_NAME).append(" WHERE ");
            // Nested ORs compare the time parts most significant first. The innermost millisecond
            // test makes this first branch strict (>) and the later branches not-earlier (>=).
            sb.append("(year > ").append(y).append(" OR year = ").append(y).append(" AND ");
            sb.append("( month > ").append(mo).append(" OR month = ").append(mo).append(" AND ");
            sb.append("( day > ").append(d).append(" OR day = ").append(d).append(" AND ");
            sb.append("( hour > ").append(h).append(" OR hour = ").append(h).append(" AND ");
            sb.append("( minute > ").append(mi).append(" OR minute = ").append(mi).append(" AND ");
            sb.append("( second > ").append(s).append(" OR second = ").append(s).append(" AND ");
            sb.append(" millisecond > ").append(ms).append("))))))");
            sb.append(" OR ");
            sb.append("(year > ").append(y).append(" OR year = ").append(y).append(" AND ");
            sb.append("( month > ").append(mo).append(" OR month = ").append(mo).append(" AND ");
            sb.append("( day > ").append(d).append(" OR day = ").append(d).append(" AND ");
            sb.append("( hour > ").append(h).append(" OR hour = ").append(h).append(" AND ");
            sb.append("( minute > ").append(mi).append(" OR minute = ").append(mi).append(" AND ");
            sb.append("( second > ").append(s).append(" OR second = ").append(s).append(" AND ");
            sb.append("millisecond >= ").append(ms).append("))))) AND ");
            sb.append("material > ").append(quote(key.getMatCode().trim())).append(")");
            sb.append(" OR ");
            sb.append("(year > ").append(y).append(" OR year = ").append(y).append(" AND ");
            sb.append("( month > ").append(mo).append(" OR month = ").append(mo).append(" AND ");
            sb.append("( day > ").append(d).append(" OR day = ").append(d).append(" AND ");
            sb.append("( hour > ").append(h).append(" OR hour = ").append(h).append(" AND ");
            sb.append("( minute > ").append(mi).append(" OR minute = ").append(mi).append(" AND ");
            sb.append("( second > ").append(s).append(" OR second = ").append(s).append(" AND ");
            sb.append("millisecond >= ").append(ms).append("))))) AND ");
            sb.append("material = ").append(quote(key.getMatCode().trim())).append(" AND ");
            sb.append("blender > ").append(key.getId()).append(")");
            sb.append(" OR ");
            sb.append("(year > ").append(y).append(" OR year = ").append(y).append(" AND ");
            sb.append("( month > ").append(mo).append(" OR month = ").append(mo).append(" AND ");
            sb.append("( day > ").append(d).append(" OR day = ").append(d).append(" AND ");
            sb.append("( hour > ").append(h).append(" OR hour = ").append(h).append(" AND ");
            sb.append("( minute > ").append(mi).append(" OR minute = ").append(mi).append(" AND ");
            sb.append("( second > ").append(s).append(" OR second = ").append(s).append(" AND ");
            sb.append("millisecond >= ").append(ms).append("))))) AND ");
            sb.append("material = ").append(quote(key.getMatCode().trim())).append(" AND ");
            sb.append("blender = ").append(key.getId()).append(" AND ");
            sb.append("type > ").append(key.getTagType()).append(")");
            sb.append(" ORDER BY year, month, day, hour, minute, second, millisecond, material, blender, type ");
            sb.append("LIMIT 1");
            break;

        // The filter's WHERE text is appended verbatim, an empty one skips WHERE, and the filter
        // size becomes the LIMIT.
        case GET_MULTIPLE_RECORDS:
            sb.append(TABLE_NAME);
            if (filter.getWhereClaus().length() != 0) {
               sb.append(" WHERE ").append(filter.getWhereClaus());
            }

            sb.append(" ORDER BY year, month, day, hour, minute, second, millisecond, material, blender, type ");
            sb.append("LIMIT ").append(filter.getSize());
            break;

        // ADD emits INSERT, which MySQL rejects for a duplicate primary key; UPDATE and WRITE emit
        // REPLACE, which overwrites that row. setLength(0) first drops the SELECT prefix.
        case UPDATE:
        case WRITE:
        case ADD:
            sb.setLength(0);
            if( dm == DatabaseMethod.ADD )
                sb.append("INSERT ");
            else
                sb.append("REPLACE ");
            // With no column list, the values must follow the columns array order exactly.
            sb.append(TABLE_NAME).append(" VALUES (");
            tmp.setTimeInMillis(key.getStartTime());
            sb.append(tmp.get(Calendar.YEAR)).append(',');
            sb.append(tmp.get(Calendar.MONTH) + 1).append(',');
            sb.append(tmp.get(Calendar.DATE)).append(',');
            sb.append(tmp.get(Calendar.HOUR_OF_DAY)).append(',');
            sb.append(tmp.get(Calendar.MINUTE)).append(',');
            sb.append(tmp.get(Calendar.SECOND)).append(',');
            sb.append(tmp.get(Calendar.MILLISECOND)).append(',');
            sb.append(quote(key.getMatCode())).append(',');
            sb.append(key.getId()).append(',');
            sb.append(key.getTagType()).append(',');
            tmp.setTimeInMillis(data.getStopTime());
            sb.append(tmp.get(Calendar.YEAR)).append(',');
            sb.append(tmp.get(Calendar.MONTH) + 1).append(',');
            sb.append(tmp.get(Calendar.DATE)).append(',');
            sb.append(tmp.get(Calendar.HOUR_OF_DAY)).append(',');
            sb.append(tmp.get(Calendar.MINUTE)).append(',');
            sb.append(tmp.get(Calendar.SECOND)).append(',');
            sb.append(tmp.get(Calendar.MILLISECOND)).append(',');
            sb.append(data.getMatUsage()).append(',');
            sb.append(quote(data.getTagValue()));
            sb.append(')');
            break;
        case FIRST:
            sb.append(TABLE_NAME).append(" ORDER BY year, month, day, hour, minute, second, millisecond, material, blender, type ");
            sb.append("LIMIT 1");
            break;
        // The filter narrows the count only when it is present and has a non-empty clause.
        case GET_RECORD_COUNT:
            sb.replace(0,sb.length(),"SELECT COUNT(*) FROM ");
            sb.append(TABLE_NAME);
            if (filter != null && filter.getWhereClaus().length() != 0) {
               sb.append(" WHERE ").append(filter.getWhereClaus());
            }
            break;




        default:
            break;

        }

        return sb.toString();
    }

    public int getVersion() { return VERSION;}

    /**
     * No upgrade statements exist, so any old version gets an empty string.
     */
    public String getUpgradeString(int oldVersion) {
        return "";
    }

    /**
     * Wraps the text in double quotes and backslash-escapes backslash, both quote marks, NUL,
     * newline, carriage return and Ctrl-Z as MySQL literals expect, so a"b becomes "a\"b". A null
     * argument becomes the quoted text "null" through String.valueOf.
     */
    private static String quote(String s) {
        String v = String.valueOf(s);
        StringBuilder out = new StringBuilder(v.length() + 2).append('"');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
            case '\\': out.append("\\\\"); break;
            case '"': out.append("\\\""); break;
            case '\'': out.append("\\'"); break;
            case '\0': out.append("\\0"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\032': out.append("\\Z"); break;
            default: out.append(c); break;
            }
        }
        return out.append('"').toString();
    }



}
