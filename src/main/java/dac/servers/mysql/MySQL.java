/*
 * Stores and fetches application records in a MySQL database over one JDBC connection that every
 * method shares, opened in the constructor. An Info table records the id, schema version and name
 * of each table the code has set up. Callers pass a table index, which getTableId turns into a
 * table id and getTableName turns into a table name. MySQLRecordFactory supplies a MySQLRecord for
 * each table; it builds the SQL text and turns result rows into Key and Data objects. Per-blender
 * cycle-by-cycle tables use ids from 124 up, keyed by blender id: blender callbacks open them, old
 * rows are purged by age, and they are upgraded as one group.
 */
package dac.servers.mysql;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.servers.CycleByCycleSourceListener;
import dac.servers.DBConfigurationData;
import dac.servers.DataSource;
import dac.servers.G2Server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Interface to a MySQL database.
 */
public class MySQL implements DataSource, CycleByCycleSourceListener {
  /**
   * Set once in the constructor and used by every query, so shutdown ends all access.
   */
  private Connection db;
  /**
   * Host or host/database part of the JDBC URL, trimmed; it also serves as the description and the
   * identity for equals and hashCode.
   */
  private final String dataSource;

  /**
   * Throws if the connection fails or the Info table cannot be created, so a constructed instance
   * always has a connection and an Info table.
   */
  public MySQL(final DBConfigurationData settings) throws SQLException {
    try {
      // A missing driver is only logged; the connection attempt that follows then reports the
      // actual failure.
      Class.forName("com.mysql.cj.jdbc.Driver").getDeclaredConstructor().newInstance();
    } catch (final Exception ex) {
      G2Server.err.println("[SQL] JDBC driver not found.");
      ex.printStackTrace(G2Server.debug);
    }
    dataSource = settings.getIP().trim();
    final String usr = settings.getUsername().trim();
    final String pwd = settings.getPasswd().trim();

    try {
      // The connection must be set before tableExists runs below, because that method queries
      // through it.
      db = DriverManager.getConnection("jdbc:mysql://" + dataSource + "?autoReconnect=true&useSSL=false", usr, pwd);
    } catch (final SQLException ex) {
      G2Server.err.println("[SQL] Unable to connect to SQL server.");
      throw ex;
    }
    G2Server.out.println("[SQL] Connected to data source '" + dataSource + "'");

    /************************************
     * Check if info table exists in the database
     *************************************/
    if (!tableExists("Info")) {
      G2Server.out.println("[SQL] Warning: Info table not found...creating.");
      try (final Statement s = db.createStatement()) {
        s.executeUpdate("CREATE TABLE Info (id INTEGER PRIMARY KEY, version INTEGER, description CHAR(20))");
      } catch (final SQLException ex) {
        G2Server.err.println("[SQL] Unable to create Info table.");
        throw ex;
      }
    }
  }

  @Override
  public String getDescription() { return dataSource; }

  /**
   * this is a utility procedure to add a new entry to the Info table
   * 
   * @param id      the ID for this table
   * @param version the table's version
   * @param name    name of the table
   */
  private void addToInfo(final int id, final int version, final String name) {
    // The values are joined straight into the SQL text, so the name must not contain a single
    // quote. Failures are only logged, and the caller goes on as if the row was written.
    final String query = "INSERT INTO Info VALUES (" + id + "," + version + ",'" + name + "')";
    try (final Statement s = db.createStatement()) {
      s.executeUpdate(query);
    } catch (final SQLException ex) {
      G2Server.debug.println("[SQL] Error updating Info table: " + query);
      ex.printStackTrace(G2Server.debug);
    }
  }

  /**
   * Makes sure the table with this id has an Info row, exists, and has the column names the record
   * expects for the stored version. Returns false at the first step that fails.
   */
  private boolean openTable(final int id) {
    final MySQLRecord record = MySQLRecordFactory.createRecord(id);
    if (record == null) {
      return false;
    }

    int version = 0;
    String tableName = null;
    try (final Statement s = db.createStatement()) {
      /**********************************
       * Check if table exist in Info. If not, add it.
       **********************************/
      try (final ResultSet rs = s.executeQuery("SELECT * FROM Info WHERE id = " + id)) {
        // A stored version takes priority over the record's current version, so the column check
        // below compares against the layout the table was built with.
        if (rs.next()) {
          version = rs.getInt(2);
          tableName = rs.getString(3);
        }
      }
      // No Info row was found, so the table is new to this database: it is registered with the
      // record's current version and the name from getTableName.
      if (tableName == null) {
        version = record.getVersion();
        tableName = getTableName(id);
        if (tableName.length() == 0) {
          return false;
        }

        addToInfo(id, version, tableName);
      }

      /*******************************
       * Next, verify that the table exists, create if necessary.
       ******************************/
      if (!tableExists(tableName)) {
        G2Server.debug.println("[MySQL] Creating table: " + tableName);
        s.executeUpdate(record.createTable());
        // Checked again after the CREATE so that a statement that runs but creates no table under
        // the expected name still counts as a failure.
        if (!tableExists(tableName)) {
          return false;
        }
      }
      /**********
       * The table either exists or it has just been created. Check that all fields are right/OK
       **********/
      boolean passed = true;

      try (final ResultSet rs2 = s.executeQuery("DESCRIBE " + tableName)) {
        int i;
        // Columns are compared in DESCRIBE order, starting at position 1; the first name that
        // differs rejects the table at once.
        for (i = 1; rs2.next(); i++) {
          final String name = record.getColumnName(version, i);
          final String current = rs2.getString(1);
          if (!name.equals(current)) {
            G2Server.err.println("[MySQL] Incorrect format for table: " + tableName);
            G2Server.err.println(String.format("Column %d: Expected column '%s' but found '%s'", i, name, current));
            return false;
          }
        }
        // Catches a table with fewer columns than expected. For example, five DESCRIBE rows leave
        // i at 6, so i - 1 is 5, which fails against a maximum of 6.
        if (i - 1 != record.getMaxColumn(version)) {
          G2Server.err.println("[MySQL] Incorrect format for table: " + tableName);
          G2Server.err.println(String.format("Column count mismatch: expected %d but found %d", record.getMaxColumn(version), (i - 1)));
          passed = false;
        }
      }
      return passed;
    } catch (final SQLException ex) {
      G2Server.err.println("[MySQL] Cannot open table: " + tableName);
      ex.printStackTrace(G2Server.debug);
    }
    return false;
  }

  @Override
  public boolean open(final int id) {
    // Maps the caller's index to a table id first; an index with no id is rejected before any SQL
    // runs.
    final int i = getTableId(id);
    if (i == -1) {
      return false;
    }
    return openTable(i);
  }

  /**
   * Check to see if a table with the given name exists in the database.
   * 
   * @param name Name of the table to search for.
   * @return true if a table with the given name exists, false otherwise.
   */
  private boolean tableExists(final String name) {
    // An empty name, as getTableName returns for unknown ids, counts as absent without running a
    // query.
    if (name.length() == 0) {
      return false;
    }

    // LIKE treats underscore and percent in the name as wildcards; none of the names from
    // getTableName contain them.
    final String query = "SHOW TABLES LIKE '" + name + "'";

    try (final Statement s = db.createStatement(); final ResultSet rs = s.executeQuery(query);) {
      return rs.next();
    } catch (final SQLException ex) {
      G2Server.debug.println("[MySQL] Error with query " + query);
      ex.printStackTrace(G2Server.debug);
      return false;
    }
  }

  /**
   * Check if all the CBC tables have been initialized.
   * 
   * @return true if a CBC table exists for every blender, false otherwise.
   */
  private boolean cbcTablesExist() {
    boolean allTablesExist = true;
    final BlenderKey bKey = new BlenderKey();
    final BlenderData bData = new BlenderData();

    // Walks table index 0 with FIRST and then NEXT, so bKey holds each blender's id in turn. The
    // loop stops on any non-zero result: 1 at the end of the rows, -4 when FIRST finds none, or -8
    // on error.
    int result = processRequestExecute(null, 0, DatabaseMethod.FIRST, bKey, bData);
    while (result == 0) {
      // Uses the same name form getTableName builds: blender id n maps to CycleByCycle n.
      final String name = "CycleByCycle" + bKey.getId();
      if (!tableExists(name)) {
        allTablesExist = false;
      }
      result = processRequestExecute(null, 0, DatabaseMethod.NEXT, bKey, bData);
    }
    return allTablesExist;
  }

  @Override
  public boolean databaseConnected(final int table) {
    // The cycle-by-cycle index stands for many tables, so it counts as connected only when every
    // blender's table exists.
    if (table == DS_CBC) {
      return cbcTablesExist();
    }

    final int id = getTableId(table);
    if (id == -1) {
      return false;
    }

    final String name = getTableName(id);
    return tableExists(name);
  }

  @Override
  public int processRequestExecute(final RemoteClientId id, final int table, final DatabaseMethod request, final Key key, final Data buffer) {
    // The table index goes straight to the factory here, with no getTableId mapping; a null record
    // gives -8 before any SQL is built.
    final MySQLRecord record = MySQLRecordFactory.createRecord(table, key, buffer, null);
    if (record == null) {
      return -8;
    }

    int result = 0;

    final String query = record.getQueryString(request);
    try (final Statement statement = db.createStatement()) {
      switch (request) {
        case DELETE -> {
          // A negative update count gives a result code that depends on the method: -4 for DELETE,
          // -8 for WRITE and UPDATE, -3 for ADD.
          if (statement.executeUpdate(query) < 0) {
            result = -4;
          }
        }
        case WRITE, UPDATE -> {
          if (statement.executeUpdate(query) < 0) {
            result = -8;
          }
        }
        case ADD -> {
          if (statement.executeUpdate(query) < 0) {
            result = -3;
          }
        }
        case GET -> {
          try (final ResultSet rs = statement.executeQuery(query)) {
            if (rs.next()) {
              key.copyFrom(record.processRecordKey(rs));
              buffer.copyFrom(record.processRecordData(rs));
            } else {
              result = -4;
            }
          }
        }
        case FIRST -> {
          try (final ResultSet rs = statement.executeQuery(query)) {
            if (rs.next()) {
              key.copyFrom(record.processRecordKey(rs));
              buffer.copyFrom(record.processRecordData(rs));
            } else {
              result = -4;
            }
          }
        }
        case LAST -> {
          try (final ResultSet rs = statement.executeQuery(query)) {
            if (rs.next()) {
              key.copyFrom(record.processRecordKey(rs));
              buffer.copyFrom(record.processRecordData(rs));
            } else {
              result = -4;
            }
          }
        }
        case NEXT, GET_NEXT -> {
          // An empty query string skips the read and leaves the result at 0, so key and buffer
          // keep their old contents.
          if (query.length() != 0) {
            try (final ResultSet rs = statement.executeQuery(query)) {
              if (rs.next()) {
                key.copyFrom(record.processRecordKey(rs));
                buffer.copyFrom(record.processRecordData(rs));
              } else {
                // end of records
                result = 1;
              }
            }
          }
        }
        case PREVIOUS, GET_PREVIOUS -> {
          try (final ResultSet rs = statement.executeQuery(query)) {
            if (rs.next()) {
              key.copyFrom(record.processRecordKey(rs));
              buffer.copyFrom(record.processRecordData(rs));
            } else {
              // end of records
              result = 1;
            }
          }
        }
        case GET_RECORD_COUNT -> {
          if (query.length() != 0) {
            try (final ResultSet rs = statement.executeQuery(query)) {
              if (rs.next()) {
                // The count is the return value itself, so a count of 0 looks the same as a plain
                // success code.
                result = rs.getInt(1);
              } else {
                result = -8;
              }
            }
          } else {
            result = -8;
          }
        }
        default -> {
        }
      }
    } catch (final SQLException sqlException) {
      G2Server.debug.println("(MySQL:processRequestExecute) " + table + ":" + query);
      sqlException.printStackTrace(G2Server.debug);
      // Any SQL failure in any branch becomes -8 after the table and the query are logged.
      result = -8;
    }
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(final RemoteClientId id,
      final int table, final DatabaseMethod request, final GenericFilter<K, D> filt) {
    // Starts at -8, so a null record or an SQL failure returns -8 with no change. Only a query
    // that completes sets it to 0.
    final QueryResult<K, D> ret = new QueryResult<>(-8);

    // The filter's size caps the number of rows copied, whatever the query itself would return.
    final int breakAt = filt.getSize();

    final MySQLRecord mySQLRecord = MySQLRecordFactory.createRecord(table, filt.getKey(), filt.getData(), filt);
    if (mySQLRecord == null) {
      return ret;
    }
    try (final Statement s = db.createStatement()) {
      final String commandString = mySQLRecord.getQueryString(request);
      if (commandString == null || commandString.length() == 0) {
        ret.result = -4;
        return ret;
      }
      // The query runs before the method is checked, so any other method still runs it and returns
      // 0 with no records.
      try (final ResultSet rs = s.executeQuery(commandString)) {
        switch (request) {
          case GET_MULTIPLE_RECORDS, GET_MULTIPLE_RECORDS_REVERSE -> {
            int i;
            for (i = 0; i < breakAt && rs.next(); i++) {
              // Records are added while the rows are read. A failure partway through leaves the
              // rows read so far in the result, while result stays -8.
              ret.add((K) mySQLRecord.processRecordKey(rs), (D) mySQLRecord.processRecordData(rs));
            }
            ret.noRecords = i;
          }
          case GET_RECORD_COUNT -> {
            if (rs.next()) {
              ret.noRecords = rs.getInt(1);
            } else {
              ret.noRecords = 0;
            }
          }
          default -> {
          }
        }
        ret.result = 0;
      } catch (final SQLException e) {
        G2Server.debug.println("SQL statement error: cmd=" + commandString);
        e.printStackTrace(G2Server.debug);
      }
    } catch (final SQLException e) {
      G2Server.debug.println("(MySQL: processRequest):");
      G2Server.debug.println(e.getMessage());
    }

    return ret;
  }

  /**
   * Upgrade all Cycle-by-Cycle tables
   */
  private void upgradeCbcTables() {
    // Placeholder shown in the failure log if createStatement itself throws, before any real query
    // has been set.
    String query = "<statement create>";
    try (final Statement statement = db.createStatement()) {
      // Selects every cycle-by-cycle table registered in Info by its id range, so tables that have
      // never been opened are not upgraded.
      query = "SELECT id, version FROM Info WHERE id >= 124 AND id < 379";
      try (final ResultSet rs = statement.executeQuery(query)) {
        int tableId;
        int tableVersion;
        int recordVersion;
        MySQLRecord record;

        while (rs.next()) {
          tableId = rs.getInt(1);
          tableVersion = rs.getInt(2);
          record = MySQLRecordFactory.createRecord(tableId);
          recordVersion = record.getVersion();
          if (tableVersion < recordVersion) {
            // Runs one upgrade statement for each version step. For example, stored version 1 and
            // record version 3 run the upgrades for 1 and 2, then record version 3.
            while (tableVersion < recordVersion) {
              query = record.getUpgradeString(tableVersion);
              statement.executeUpdate(query);
              tableVersion++;
            }
            // REPLACE overwrites the Info row with the same id, writing the new version and the
            // table name.
            query = "REPLACE INTO Info (id, version, description) VALUES (" + tableId + "," + tableVersion + ",'" + getTableName(tableId) + "')";

            statement.executeUpdate(query);
          }
        }
      }
    } catch (final SQLException ex) {
      G2Server.err.println("[MySQL] Failed to upgrade CBC table!");
      G2Server.debug.println("Query failure: " + query);
      ex.printStackTrace(G2Server.debug);
    }
  }

  @Override
  public void upgradeDatabase(final int table) {
    // Indexes outside 0 to 23 are ignored without any message.
    if (table < 0 || table > 23) {
      return;
    }

    // Special-case upgrade chain for CBC tables
    if (table == DS_CBC) {
      upgradeCbcTables();
      return;
    }

    // For an unmapped index this is getTableName(-1), which gives an empty name; it is used only
    // in log text, after the id check below returns.
    final String name = getTableName(getTableId(table));
    final int id = getTableId(table);
    if (id == -1) {
      return;
    }
    final MySQLRecord record = MySQLRecordFactory.createRecord(id);
    int version = record.getVersion();
    String query = "<createStatement>";

    /******
     * check version in Info. If different from current, update table
     ******/
    try (final Statement s = db.createStatement()) {
      query = "SELECT version FROM Info WHERE id = " + id;

      try (final ResultSet rs = s.executeQuery(query);) {
        if (rs.next()) {
          int oldVersion = rs.getInt(1);
          if (oldVersion < version) {
            // Each upgrade string takes the table up one version from oldVersion. A failure stops
            // the chain before Info is updated, so later runs start again from the stored version.
            while (oldVersion < version) {
              G2Server.out.println("[SQL] Upgrading table '" + name + "' (" + oldVersion + " to " + (oldVersion + 1) + ")");
              query = record.getUpgradeString(oldVersion);
              s.executeUpdate(query);
              oldVersion++;
            }
            // Written only after every step has succeeded, so Info never claims a version that was
            // not reached.
            query = "UPDATE Info SET version=" + oldVersion + ",description='" + name + "' WHERE id = " + id;
            s.executeUpdate(query);
          }
        }
      }
    } catch (final SQLException ex) {
      G2Server.err.println("[SQL] Failed to upgrade table " + name);
      G2Server.debug.println("Query failure: " + query);
      ex.printStackTrace(G2Server.debug);
    }
  }

  @Override
  public String getDBName(final int table) {
    // The cycle-by-cycle index returns only the shared prefix, because the full name depends on
    // the blender.
    if (table == DS_CBC) {
      return "CycleByCycle";
    }
    return getTableName(getTableId(table));

  }

  /**
   * Get the ID of the requested table.
   * 
   * @param table the database index
   * @return table ID if the table has a corresponding ID, -1 otherwise.
   */
  private int getTableId(final int table) {
    // Indexes 1, 7, 9, 10 and 19 to 21 have no table and give -1. Index 22 maps to id 381, and
    // every other listed index maps to itself.
    switch (table) {
      case 0:
        return 0;
      case 2:
        return 2;
      case 3:
        return 3;
      case 4:
        return 4;
      case 5:
        return 5;
      case 6:
        return 6;
      case 8:
        return 8;
      case 11:
        return 11;
      case 12:
        return 12;
      case 13:
        return 13;
      case 14:
        return 14;
      case 15:
        return 15;
      case 16:
        return 16;
      case 17:
        return 17;
      case 18:
        return 18;
      case 22:
        return 381;
      default:
        return -1;
    }
  }

  /**
   * Get the name of the requested table.
   * 
   * @param id The table ID.
   * @return A string containing the table name, or the empty string if the table ID is invalid.
   */
  private String getTableName(final int id) {
    // IDs 124 and up are the per-blender Cycle-by-Cycle tables
    if (id >= 124 && id < 378) {
      // Maps ids to blender numbers starting at 1. For example, id 130 gives CycleByCycle7, the
      // inverse of 124 + id - 1 used by the blender callbacks.
      return "CycleByCycle" + ((id - 124) + 1);
    }

    switch (id) {
      case 3:
        return "Line";
      case 4:
        return "LineRecipe";
      case 2:
        return "GeneralMaterial";
      case 5:
        return "MaterialUsage";
      case 0:
        return "Blender";
      case 6:
        return "RetrievalTime";
      case 8:
        return "WSBRecipe";
      case 11:
        return "AIMS";
      case 13:
        return "AIMSHistory";
      case 14:
        return "Activity";
      case 15:
        return "Filter";
      case 16:
        return "Inventory";
      case 17:
        return "LineHistory";
      case 18:
        return "LayerHistory";
      case 12:
        return "Supplier";
      case 381:
        return "ShadowBlender";

    }
    // Callers treat the empty string as an unknown id: tableExists returns false for it, and
    // openTable gives up.
    return "";
  }

  @Override
  public void shutdown() {
    try {
      G2Server.out.println("[SQL] Closing connection.");
      // Close errors are logged but not rethrown, so shutdown always returns normally.
      if (db != null) {
        db.close();
      }
    } catch (final SQLException e) {
      G2Server.debug.println("(MySQL:shutdown)");
      e.printStackTrace(G2Server.debug);
    }
  }

  @Override
  public void openCycleByCycleDB(final BlenderKey bKey, final BlenderData bData) {
    // Blender ids start at 1, so blender 3 gives table id 126, which getTableName maps back to
    // CycleByCycle3. openTable registers and creates the table if needed, and its result is not
    // used.
    final int dbID = 124 + bKey.getId() - 1;
    openTable(dbID);
  }

  @Override
  public void purgeArchiveCBCDB(final BlenderKey bKey, final BlenderData bData) {
    final short daysToKeep = bData.getCycleLogDay();
    // A keep period of zero or less turns purging off for this blender.
    if (daysToKeep <= 0) {
      return;
    }

    String query = "";
    try (final Statement statement = db.createStatement()) {
      // create a CBC object and set time to delete to
      final CycleByCycle cbc = new CycleByCycle();
      // The cutoff is the current time minus the keep period. With 30 days, only the time 30 days
      // before now goes into the record's DELETE query.
      cbc.setTime(System.currentTimeMillis() - daysToKeep * G2Constants.ONE_DAY);
      // create a mysql object and get the delete string. Then execute
      final CBCRecord record = new CBCRecord(bKey.getId(), cbc);

      query = record.getQueryString(DatabaseMethod.DELETE);
      statement.executeUpdate(query);
    } catch (final SQLException ex) {
      G2Server.err.println("(MySQL.purgeArchiveCycleByCycleDB): " + query);
      ex.printStackTrace(G2Server.debug);
    }
  }

  @Override
  public void blenderDBActionPerform(final BlenderKey bKey, final BlenderData bData, final DatabaseMethod action) {
    final int dbID;

    // We don't handle delete in MySQL.
    if (action == DatabaseMethod.DELETE) {
      return;
    }
    dbID = 124 + bKey.getId() - 1;
    openTable(dbID);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MySQL)) {
      return false;
    }
    // Two instances are equal when they use the same data source string, which matches hashCode.
    return dataSource.equals(((MySQL)o).getDescription());
  }

  @Override
  public int hashCode() {
    return dataSource.hashCode();
  }
}
