/*
 * Stores retrieval times in a two-column MySQL table keyed by a small integer time with a text
 * description. It builds the SQL text for each DatabaseMethod from the key, data and filter given
 * at construction, and its ResultSet methods turn a row back into a key and a data object.
 */
package dac.servers.mysql;

import dac.data.DatabaseMethod;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.filters.SQLFilter;

import java.sql.ResultSet;
import java.sql.SQLException;

class RetrievalTimeRecord implements MySQLRecord {

    /**
     * Leaves the filter null; GET_MULTIPLE_RECORDS needs a non-null one.
     */
    RetrievalTimeRecord(RetrievalTimeKey key, RetrievalTimeData data) {
        this(key, data, null);
    }

    RetrievalTimeRecord(RetrievalTimeKey k, RetrievalTimeData d, SQLFilter f) {

        key = k;
        data = d;
        filter = f;

    }

    public int getVersion() {
        return VERSION;
    }

    public String createTable() {
        // time is the primary key, so ADD fails for an existing time while WRITE and UPDATE
        // replace that row.
        return "CREATE TABLE " + TABLE_NAME + " (time SMALLINT primary key, description VARCHAR(80))";
    }



    /** Gets the column name for the given table version and column number */

    public String getColumnName(int version, int column) {
        // The version is ignored. Columns other than 1 and 2 give an empty string.
        String ret = "";
        switch (column) {
            case 1 : ret = "time"; break;
            case 2 : ret = "description"; break;
        }

        return ret;
    }



    public int getMaxColumn(int version) {

        // Only version 2 reports columns.
        if (version == 2)
            return 2;
        else
            return 0;

    }


    /**
     * Values go in as literals, the description through quote. Methods with no case return only
     * the initial "SELECT * FROM " text.
     */
    public String getQueryString(DatabaseMethod dm) {
        String ret = "SELECT * FROM ";
        switch (dm) {
            // No break: DELETE swaps the prefix and falls into GET's WHERE time = clause.
            case DELETE:
                ret = "DELETE FROM ";
            case GET:
                ret = ret + TABLE_NAME + " WHERE time = " + key.getTime();
                break;

            case NEXT:
            case GET_NEXT:
                // Gives the single row with the smallest time above the key's, or no row past the
                // last one.
                ret = ret + TABLE_NAME + " WHERE time > " + key.getTime() + " ORDER BY time LIMIT 1";
                break;

            case FIRST:
                ret = ret + TABLE_NAME + " ORDER BY time LIMIT 1";
                break;


            case WRITE:
            case UPDATE:
            case ADD:
                if (dm == DatabaseMethod.ADD) {
                    ret = "INSERT ";
                } else {
                    ret = "REPLACE ";
                }

                // Values follow table column order, time then description.
                ret = ret + TABLE_NAME+ " VALUES (" + key.getTime() + "," + quote(data.getDesc()) + ")";
                break;

            case GET_RECORD_COUNT:
                // The count ignores the filter.
                ret = "SELECT COUNT(*) FROM " + TABLE_NAME;
                break;

            case GET_MULTIPLE_RECORDS:
                // Empty WHERE text skips WHERE; the filter size caps the rows either way.
                if (filter.getWhereClaus().equals("")) {
                    ret = ret + TABLE_NAME + " ORDER BY time LIMIT " + filter.getSize();
                } else {
                    ret = ret + TABLE_NAME + " WHERE " + filter.getWhereClaus() + " ORDER BY time LIMIT " + filter.getSize();
                }

                break;
        }
        return ret;
    }


    /** Given a version value, returns the update string for that table */

    public String getUpgradeString(int oldVersion) {
        //no upgrade definitioms yet

        return "";

    }


    public RetrievalTimeData processRecordData(ResultSet rs) throws SQLException {
        RetrievalTimeData data = new RetrievalTimeData();

        data.setDesc(rs.getString("description"));

        return data;
    }


    public RetrievalTimeKey processRecordKey(ResultSet rs) throws SQLException {
        RetrievalTimeKey key = new RetrievalTimeKey();

        // The time is read by position as the first table column, while the description is read by
        // name.
        key.setTime(rs.getShort(1));
        return key;
    }

    /**
     * Wraps the text in double quotes with MySQL special characters backslash-escaped; a null
     * argument becomes the quoted text "null".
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

    /**
     * getMaxColumn reports columns only for this same version 2.
     */
    static final int VERSION = 2;
    static final String TABLE_NAME = "RetrievalTime";

    private RetrievalTimeKey key;
    private RetrievalTimeData data;
    private SQLFilter filter;


}
