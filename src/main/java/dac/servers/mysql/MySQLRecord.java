package dac.servers.mysql;

import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Funtions that a mysql record needs to overide
 *
 */
public interface MySQLRecord {
    /** returns the version number of the corresponding SQL table */
    public int getVersion();
    /** returns the SQL string to create a table for the corresponding
    record */
    public String createTable();
    /** return the SQL query string required to upgrade the
    table from the given version */
    public String getUpgradeString(int oldVersion);
    /** Given a result set, create the corresponding Key object */
    public Key processRecordKey(ResultSet rs) throws SQLException;
	/** Given a result set, create the corresponding Data object */
    public Data processRecordData(ResultSet rs) throws SQLException;
	/** returns the query string corresponding to the DatabaseMethod */
    public String getQueryString(DatabaseMethod dm);
    /** Gets the name of the column given it's location in the given table version.
    * Each record should have it's own mapping **/
    public String getColumnName(int version, int column);
    /** Gets the max colums in the given table version */
    public int getMaxColumn(int version);
}
