package dac.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MessagesLoader;
import com.peldalin.gg.common.MessagesReader;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.LineHistoryData;
import dac.data.LineData;
import dac.data.LineHistoryRecord;
import dac.data.LineKey;
import dac.data.Pds;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.exceptions.SANotDetectedException;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.simulator.WSBSimulator;
import dac.util.ReportScheduleUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The server's services started as G2Server starts them (MlanDac.init) on an empty data folder, and
 * a client reaching them over RMI on port 24199.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RemoteServerTest {
	private static final int PORT = 24199;

	@BeforeAll
	static void dataHome() throws Exception {
		String dir = Files.createTempDirectory("server-data").toString();
		// the data folder as "Select Location" sets it (G2Server may already be loaded with another)
		setStatic("differentLocation", true);
		setStatic("dataHome", dir);
		if (G2Server.err == null)
			G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(Writer.nullWriter(), true);
		// what the G2Server window sets up before it starts the services (setupTranslation)
		Field messages = G2Server.class.getDeclaredField("messagesLoader");
		messages.setAccessible(true);
		if (messages.get(null) == null)
			messages.set(null, new MessagesLoader((short) 0,
					new MessagesReader(new Pds(dir, "Language", LanguageKey.class, LanguageData.class))));
	}

	@AfterAll
	static void restore() throws Exception {
		setStatic("differentLocation", false);
		setStatic("dataHome", "");
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field f = G2Server.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static MlanDac start(String... args) throws Exception {
		MlanDac dac = MlanDac.create();
		List<String> list = new ArrayList<>(List.of(args));
		list.add("server=" + PORT);
		dac.init(list);
		return dac;
	}

	private static RemoteServer lookup() throws Exception {
		return (RemoteServer) LocateRegistry.getRegistry("127.0.0.1", MlanDac.registryPort).lookup("RemoteServer");
	}

	@Test
	void demoServerServesClientsOverRmi() throws Exception {
		MlanDac dac = start("mode=demo");
		try {
			RemoteServer server = lookup();
			assertEquals(3, server.getDongleInfo().blenders);
			RemoteClientId writer = server.openRemoteConnection("", "", false);
			RemoteClientId watcher = server.openRemoteConnection("", "", true); // a client that follows changes

			GeneralMaterialData data = new GeneralMaterialData();
			data.setDesc("Resin A");
			assertEquals(0, server.remoteRequest(writer, 2, DatabaseMethod.WRITE, new GeneralMaterialKey("RESIN-A"), data).result);

			GeneralMaterialData read = server.remoteRequest(writer, 2, DatabaseMethod.GET,
					new GeneralMaterialKey("RESIN-A"), new GeneralMaterialData()).data;
			assertEquals("Resin A", read.getDesc().trim());

			QueryResult<GeneralMaterialKey, GeneralMaterialData> all = server.multiRequest(writer, 2,
					new GenericFilter<>(new GeneralMaterialKey(), new GeneralMaterialData(), "", 10));
			assertEquals(1, all.size());

			DatabaseAction action = server.getNextAction(watcher);
			assertEquals(2, action.getDatabaseCode());
			assertEquals(DatabaseMethod.WRITE, action.getMethod());
		} finally {
			Monitor monitor = MlanDac.getMonitor();
			dac.shutDown();
			// Stop ends the monitor thread (an interrupt alone only wakes it early)
			monitor.join(5000);
			assertFalse(monitor.isAlive());
		}
	}

	@Test
	void lineHistoryQueryReturnsEveryLayer() throws Exception {
		MlanDac dac = start("mode=demo");
		try {
			RemoteServer server = lookup();
			RemoteClientId client = server.openRemoteConnection("", "", false);
			SetupData on = new SetupData();
			on.setB(true);
			server.remoteRequest(client, 7, DatabaseMethod.WRITE, new SetupKey(51), on); // Enable Line History
			// a record as LineHistoryServer writes it: the line, then its layers 0 and 1
			LineHistoryData line = new LineHistoryData();
			line.numLayers = 2;
			assertEquals(0, server.remoteRequest(client, 17, DatabaseMethod.ADD, new LineHistoryRecord(1000, 5000).lineKey, line).result);
			for (int i = 0; i < 2; i++)
				assertEquals(0, server.remoteRequest(client, 18, DatabaseMethod.ADD, new LayerHistoryKey(1000, i), new LayerHistoryData()).result);
			List<LineHistoryRecord> records; // null until the Setup action has started line history
			while ((records = server.queryLineHistory(0, Long.MAX_VALUE, 10)) == null)
				Thread.sleep(100);
			assertEquals(List.of(0, 1), records.get(0).layerKeys.stream().map(k -> k.count).toList());
		} finally {
			dac.shutDown();
		}
	}

	@Test
	void lateRetrievalTimeIsAPlantRetrieval() throws Exception {
		MlanDac dac = start("mode=demo");
		try {
			DataServer data = MlanDac.getDataServer();
			// a retrieval time at 23:30
			assertEquals(0, data.clientRequest(dac.getServerClient(), 6, DatabaseMethod.WRITE, new RetrievalTimeKey((short) 1410), new RetrievalTimeData(), false));
			int[] minutes = ReportScheduleUtil.loadPlantRetrievalMinutes(data, dac.getServerClient());
			assertTrue(Arrays.stream(minutes).anyMatch(m -> m == 1410));
		} finally {
			dac.shutDown();
		}
	}

	@Test
	void lineHistoryRecordsTheLineTargetRate() throws Exception {
		MlanDac dac = start("mode=demo");
		try {
			RemoteServer server = lookup();
			RemoteClientId client = server.openRemoteConnection("", "", false);
			SetupData on = new SetupData();
			on.setB(true);
			server.remoteRequest(client, 7, DatabaseMethod.WRITE, new SetupKey(51), on); // Enable Line History
			// Edit > Lines: a line without blenders, recorded every second, line speed not derived
			LineData data = new LineData();
			data.setUpdateRate(1);
			data.setRule(0, 0);
			assertEquals(0, server.remoteRequest(client, 3, DatabaseMethod.ADD, new LineKey("Rate line"), data).result);
			// the line is built on the data server's thread; the target throughput is in tenths
			while (!server.setTargetThruput(client, "Rate line", 1234, ""))
				Thread.sleep(100);
			List<LineHistoryRecord> records = List.of();
			while (records.size() < 2) { // the second record is taken after the target was set
				Thread.sleep(200);
				List<LineHistoryRecord> all = server.queryLineHistory(0, Long.MAX_VALUE, 100);
				if (all != null)
					records = all.stream().filter(r -> r.lineData.name.trim().equals("Rate line")).toList();
			}
			assertEquals(123.4f, records.get(records.size() - 1).lineData.targetRate);
		} finally {
			dac.shutDown();
		}
	}

	@Test
	void securityOnRefusesWrongPassword() throws Exception {
		MlanDac dac = start("mode=demo");
		try {
			RemoteServer server = lookup();
			RemoteClientId admin = server.openRemoteConnection("", "", false);
			// first enabling creates the admin user with this password
			assertTrue(server.toggleSecurity(admin, "admin", "secret"));
			// the Setup action reaches the security server on the data server's thread
			for (int i = 0; i < 300 && !server.isSecurityEnabled(); i++)
				Thread.sleep(100);
			assertTrue(server.isSecurityEnabled());

			assertEquals(0L, server.openRemoteConnection("admin", "wrong", false).clientKey);
			assertNotEquals(0L, server.openRemoteConnection("admin", "secret", false).clientKey);
		} finally {
			dac.shutDown();
		}
	}

	@Test
	void clearTotalsNeedsTheMachineEditPrivileges() throws Exception {
		// a simulated blender 15 on a free MLAN port
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path file = Files.createTempDirectory("sim").resolve("15.wsb");
		Properties p = new Properties();
		p.setProperty("ID", "15");
		p.setProperty("MLANPORT", "" + port);
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			p.storeToXML(out, null);
		}
		WSBSimulator.main(new String[] { file.toString() });
		Field home = G2Server.class.getDeclaredField("dataHome");
		home.setAccessible(true);
		Object shared = home.get(null);
		setStatic("dataHome", file.getParent().toString()); // security starts off
		MlanDac dac = start("mode=demo");
		try {
			RemoteServer server = lookup();
			RemoteClientId admin = server.openRemoteConnection("", "", false);
			// Edit > Machines: blender 15 over TCP/IP; its totals clear once the server has polled it
			server.setBlenderData(admin, (short) 15, DeviceType.WSB12_4, "Sim", (short) 30, false, "127.0.0.1", port, false);
			while (!server.clearTotals(admin, (short) 15))
				Thread.sleep(200);
			assertTrue(server.toggleSecurity(admin, "admin", "secret"));
			while (!server.isSecurityEnabled())
				Thread.sleep(100);
			// Setup > Security as admin: a user who may only view screens
			admin = server.openRemoteConnection("admin", "secret", false);
			SecurityData viewer = new SecurityData();
			viewer.setPassword("view");
			viewer.setPrivilege(1L << SecurityData.VIEW_SCREEN);
			assertEquals(0, server.remoteRequest(admin, 10, DatabaseMethod.ADD, new SecurityKey("viewer"), viewer).result);

			assertFalse(server.clearTotals(server.openRemoteConnection("viewer", "view", false), (short) 15));
			assertTrue(server.clearTotals(admin, (short) 15));
		} finally {
			dac.shutDown();
			setStatic("dataHome", shared);
		}
	}

	@Test
	void licensedModeRefusesWithoutDongle() throws Exception {
		// /dev/null is no serial port: the G2-SA dongle can't be read, so start-up must stop
		MlanDac dac = MlanDac.create();
		assertThrows(SANotDetectedException.class,
				() -> dac.init(new ArrayList<>(List.of("port=/dev/null", "server=" + PORT, "pr=1", "pt=1", "rt=1", "to=1"))));
		assertFalse(dac.getDemoMode());
		dac.shutDown();
	}
}
