/*
 * Exercises the MySQL data source against a database server on the local machine. Each test builds
 * a fresh database through freshDatabase, opens tables by number, and writes and reads records
 * through processRequestExecute and processMultiRequest. It then shuts the source down and drops
 * the database in a finally block. The sql helper sends raw statements that set up or change
 * tables directly, as the AIMS History upgrade test does between its two passes. The last test
 * drives the AIMS History screen through a proxy RemoteServer whose multiRequest calls go straight
 * to the source.
 */
package dac.servers.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.CycleByCycle;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.AIMSHistory;
import dac.screens.ClientTestHome;
import dac.servers.DBConfigurationData;
import dac.servers.G2Server;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The MySQL data source on this machine's MariaDB (127.0.0.1:3306, root); skipped where it is not
 * reachable.
 */
class MySQLTest {
	/**
	 * Database used only by tableIsCreatedWrittenAndQueried, for both its setup and its teardown;
	 * the other tests each create and drop their own database.
	 */
	private static final String DB = "server_test";

	/**
	 * Runs one update on a new connection with no default database, so any table must be named
	 * with its database; the connection and statement close after each call.
	 */
	private static void sql(String statement) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", "");
				Statement s = c.createStatement()) {
			s.executeUpdate(statement);
		}
	}

	/** Creates the database db afresh (or skips the test without MariaDB) and a MySQL source on it. */
	private static MySQL freshDatabase(String db) throws SQLException {
		try {
			// Dropping first lets the CREATE succeed even when an earlier run left the database
			// behind.
			sql("DROP DATABASE IF EXISTS " + db);
			// latin1: InnoDB refuses some of the wide tables in utf8mb4 (row size)
			sql("CREATE DATABASE " + db + " CHARACTER SET latin1");
		} catch (SQLException e) {
			// Any SQLException here, not only an unreachable server, turns the test into a skipped
			// one rather than a failure.
			assumeTrue(false, "MariaDB not reachable: " + e.getMessage());
		}
		// The three writers are installed together only while err is still null, so writers set by
		// an earlier test are kept; the null writer discards the source's output.
		if (G2Server.err == null)
			G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(Writer.nullWriter(), true);
		DBConfigurationData settings = new DBConfigurationData();
		settings.setDatabaseType(1);
		// Host, port and database name go in one string, which points the source at the database
		// just created.
		settings.setIP("127.0.0.1:3306/" + db);
		settings.setUsername("root");
		settings.setPasswd("");
		return new MySQL(settings);
	}

	@Test
	void tableIsCreatedWrittenAndQueried() throws Exception {
		MySQL mysql = freshDatabase(DB);
		try {
			// A table must be opened successfully before requests name its number; table 2 holds
			// the material records written below.
			assertTrue(mysql.open(2));
			assertTrue(mysql.open(18)); // LayerHistory: its offset column is a reserved word
			RemoteClientId client = new RemoteClientId(1, 1L);
			GeneralMaterialData data = new GeneralMaterialData();
			data.setDesc("Resin A");
			// Zero is the success code expected from each request in these tests.
			assertEquals(0, mysql.processRequestExecute(client, 2, DatabaseMethod.WRITE, new GeneralMaterialKey("RESIN-A"), data));

			GeneralMaterialData read = new GeneralMaterialData();
			// GET fills read from the stored row; the trim allows for padding in the stored
			// description.
			assertEquals(0, mysql.processRequestExecute(client, 2, DatabaseMethod.GET, new GeneralMaterialKey("RESIN-A"), read));
			assertEquals("Resin A", read.getDesc().trim());

			// With an empty filter string and a limit of 10, the multi-record request returns the
			// single row written above.
			QueryResult<GeneralMaterialKey, GeneralMaterialData> all = mysql.processMultiRequest(client, 2,
					DatabaseMethod.GET_MULTIPLE_RECORDS, new GenericFilter<>(new GeneralMaterialKey(), new GeneralMaterialData(), "", 10));
			assertEquals(1, all.size());
			assertEquals("Resin A", all.records.get(0).data.getDesc().trim());

			// Material usage: GET_NEXT from a record steps on to the later one.
			assertTrue(mysql.open(5));
			MaterialUsageData usage = new MaterialUsageData();
			usage.setMatUsage(10);
			// The same data object is written under two keys for one material, 60,000 ms apart.
			assertEquals(0, mysql.processRequestExecute(client, 5, DatabaseMethod.WRITE, new MaterialUsageKey(1_700_000_000_000L, "RESIN-A"), usage));
			assertEquals(0, mysql.processRequestExecute(client, 5, DatabaseMethod.WRITE, new MaterialUsageKey(1_700_000_060_000L, "RESIN-A"), usage));
			MaterialUsageKey step = new MaterialUsageKey(1_700_000_000_000L, "RESIN-A");
			// GET_NEXT rewrites the key passed to it, so step moves from 1_700_000_000_000 to the
			// later record's 1_700_000_060_000.
			assertEquals(0, mysql.processRequestExecute(client, 5, DatabaseMethod.GET_NEXT, step, usage));
			assertEquals(1_700_000_060_000L, step.getStartTime());
		} finally {
			mysql.shutdown();
			sql("DROP DATABASE IF EXISTS " + DB);
		}
	}

	@Test
	void cycleTagsReadBackInTheirOwnSlots() throws Exception {
		final String cbcDb = "server_test_cbc";
		MySQL mysql = freshDatabase(cbcDb);
		try {
			try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + cbcDb + "?useSSL=false", "root", "");
					Statement s = c.createStatement()) {
				// Table 124 is not opened through the source; its table is created from the SQL
				// that CBCRecord generates, on a connection to the new database.
				s.executeUpdate(new CBCRecord((short) 1, new CycleByCycle()).createTable());
			}
			RemoteClientId client = new RemoteClientId(1, 1L);
			CycleByCycle cycle = new CycleByCycle(1_700_000_000_000L);
			// Each of the four slots gets a distinct value, so a read that swapped any two slots
			// fails one of the checks below.
			cycle.setTagValue("RECIPE1", 0);
			cycle.setTagValue("OPER1", 1);
			cycle.setTagValue("WO1", 2);
			cycle.setTagValue("LINE1", 3);
			assertEquals(0, mysql.processRequestExecute(client, 124, DatabaseMethod.ADD, cycle, new GenericData()));

			CycleByCycle read = new CycleByCycle(1_700_000_000_000L);
			// FIRST fills read from the stored row, and each tag must come back at the index it
			// was set at.
			assertEquals(0, mysql.processRequestExecute(client, 124, DatabaseMethod.FIRST, read, new GenericData()));
			assertEquals("RECIPE1", read.getTagValue(0).trim());
			assertEquals("OPER1", read.getTagValue(1).trim());
			assertEquals("WO1", read.getTagValue(2).trim());
			assertEquals("LINE1", read.getTagValue(3).trim());
		} finally {
			mysql.shutdown();
			sql("DROP DATABASE IF EXISTS " + cbcDb);
		}
	}

	@Test
	void aimsHistoryKeepsTwoEntriesOfOneSecond() throws Exception {
		final String histDb = "server_hist";
		MySQL mysql = freshDatabase(histDb);
		try {
			// Table 13 is the AIMSHistory table that the SQL below alters directly.
			assertTrue(mysql.open(13));
			RemoteClientId client = new RemoteClientId(1, 1L);
			AIMSHistoryKey key = new AIMSHistoryKey();
			key.setMatCode("RESIN-A");
			// The new table, and then a table made when the key stopped at the second, once upgraded.
			for (int pass = 0; pass < 2; pass++) {
				// The two dates, 1_700_000_000_100 and 1_700_000_000_600, fall in the same second,
				// so both rows survive only if the key keeps time below the second.
				key.setDate(1_700_000_000_100L);
				assertEquals(0, mysql.processRequestExecute(client, 13, DatabaseMethod.ADD, key, new AIMSHistoryData()));
				key.setDate(1_700_000_000_600L);
				assertEquals(0, mysql.processRequestExecute(client, 13, DatabaseMethod.ADD, key, new AIMSHistoryData()));
				// On the second pass the count of 2 is checked against the table that
				// upgradeDatabase rebuilt.
				assertEquals(2, mysql.processMultiRequest(client, 13, DatabaseMethod.GET_RECORD_COUNT,
						new GenericFilter<>(key, new AIMSHistoryData(), "", 0)).noRecords);
				// The table is emptied, its primary key cut back to the second plus material, and
				// the Info row for table 13 reset to version 3, so that the next pass runs against
				// the upgraded table.
				sql("DELETE FROM " + histDb + ".AIMSHistory");
				sql("ALTER TABLE " + histDb + ".AIMSHistory DROP PRIMARY KEY, ADD PRIMARY KEY (year, month, day, hour, minute, second, material)");
				sql("UPDATE " + histDb + ".Info SET version = 3 WHERE id = 13");
				mysql.upgradeDatabase(13);
			}
		} finally {
			mysql.shutdown();
			sql("DROP DATABASE IF EXISTS " + histDb);
		}
	}

	@Test
	void aimsHistoryLoadsAMaterialCodeWithAQuote() throws Exception {
		final String histDb = "server_aimsq";
		MySQL mysql = freshDatabase(histDb);
		try {
			assertTrue(mysql.open(13));
			RemoteClientId client = new RemoteClientId(1, 1L);
			AIMSHistoryKey key = new AIMSHistoryKey();
			// The material code contains a double quote, which must reach the query intact for the
			// screen's filter to find the row.
			key.setMatCode("PE\"1");
			key.setDate(System.currentTimeMillis());
			assertEquals(0, mysql.processRequestExecute(client, 13, DatabaseMethod.ADD, key, new AIMSHistoryData()));
			// AIMS History's Load Records, filtered by that material code, on a server keeping the history here.
			ClientTestHome.start("client-aimshistory");
			// The proxy answers only multiRequest, passing its third argument on as the filter for
			// table 13; every other call returns a RemoteRecord with code -1.
			RemoteServer server = (RemoteServer) Proxy.newProxyInstance(RemoteServer.class.getClassLoader(),
					new Class<?>[] {RemoteServer.class}, (p, m, a) -> m.getName().equals("multiRequest")
							? mysql.processMultiRequest(client, 13, DatabaseMethod.GET_MULTIPLE_RECORDS, (GenericFilter) a[2])
							: new RemoteRecord<>(-1, null, null));
			AIMSHistory screen = new AIMSHistory("AIMS History");
			screen.setRemoteServer(new ServerConnection(server, client));
			((JCheckBox) field(screen, "matCodeCheckbox")).setSelected(true);
			((JTextField) field(screen, "matCodeField")).setText("PE\"1");
			// loadRecords is private and is called by reflection after the material filter is
			// switched on and the quoted code typed in; one table row shows the filter matched the
			// stored record.
			Method load = AIMSHistory.class.getDeclaredMethod("loadRecords");
			load.setAccessible(true);
			load.invoke(screen);
			assertEquals(1, ((JTable) field(screen, "table")).getRowCount());
		} finally {
			mysql.shutdown();
			sql("DROP DATABASE IF EXISTS " + histDb);
		}
	}

	/**
	 * getDeclaredField searches only the object's own class, so the field must be declared there
	 * and not inherited.
	 */
	private static Object field(Object screen, String name) throws Exception {
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}
}
