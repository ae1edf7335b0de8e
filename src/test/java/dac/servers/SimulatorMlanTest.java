/*
 * Starts a WSBSimulator on a free port with a properties file for device 201, then sends every
 * MLAN command group to it over one shared G2Socket through an MlanServer. setup waits until the
 * simulator answers a version request, so that every test finds it listening. The tests run in a
 * fixed order because they share the simulator's state: settings, rates and the keypad are changed
 * along the way, and start/stop comes last. Set-commands are followed by await, which re-reads a
 * value until the change shows or 10 s pass.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalin.gg.common.MaterialType;
import com.peldalin.mlan.GetSerialNumData;

import dac.simulator.WSBSimulator;
import dac.util.MutableByte;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * One test per MLAN command group: the server's MlanServer talks over TCP to a running WSBSimulator
 * (device id 201, which the simulator must read as unsigned). Set-commands are applied by the
 * simulator's own thread, so their effect is polled for. Start/stop runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SimulatorMlanTest {
	/**
	 * Above 127, so as a signed byte this id would be negative.
	 */
	private static final int ID = 201;
	/**
	 * Shared by every test through static fields; the ordered tests build on each other's changes.
	 */
	private static MlanServer mlan;
	private static G2Socket socket;

	@BeforeAll
	static void startSimulator() throws Exception {
		// Output goes to stdout here, so the server's messages stay visible when a test fails.
		if (G2Server.err == null)
			G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(System.out, true);
		int port;
		// Binding port 0 and closing the socket again yields a port that is free for the simulator
		// to take, unless another process grabs it in between.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path dir = Files.createTempDirectory("simmlan");
		Path file = dir.resolve(ID + ".wsb");
		dir.toFile().deleteOnExit();
		file.toFile().deleteOnExit();
		Properties p = new Properties();
		p.setProperty("ID", "" + ID);
		p.setProperty("MLANPORT", "" + port);
		// HOPPERTYPE4 sets the fourth hopper's type, which identity reads back at index 3 of the
		// settings.
		p.setProperty("MAX_THROUGHPUT", "2268000");
		p.setProperty("HOPPERTYPE4", "4");
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			p.storeToXML(out, null);
		}
		// main returns while the simulator goes on serving, since every later call talks to it.
		WSBSimulator.main(new String[] { file.toString() });
		mlan = new MlanServer(null, null);
		socket = new G2Socket("127.0.0.1", port);
		// getVersion gives an empty string when no reply comes, so this waits until the simulator
		// listens and answers.
		await(() -> !mlan.getVersion(ID, socket).isEmpty());
	}

	/**
	 * Re-checks the condition every 200 ms and fails with "timed out" once 10 s have passed.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	@Test
	@Order(0)
	void idleConnectionDoesNotStopReplies() throws Exception {
		// A client that connects and sends nothing is dropped after the simulator's 2 s read
		// timeout. The test closes it after 10 s anyway, so a simulator that waits still answers.
		try (Socket idle = new Socket()) {
			// The idle client connects to the same address as the shared socket and never writes.
			idle.connect(socket.getSocketAddress());
			// The close runs on another thread after 10 s; because the reply below must come
			// within 8 s, it cannot depend on the idle socket being released.
			CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() -> {
				try {
					idle.close();
				} catch (IOException e) {
				}
			});
			long start = System.currentTimeMillis();
			assertEquals("L0315A", mlan.getVersion(ID, socket));
			assertTrue(System.currentTimeMillis() - start < 8000);
		}
	}

	@Test
	@Order(1)
	void identity() {
		assertEquals("L0315A", mlan.getVersion(ID, socket));
		// getType fills the two-element array; the second value, 12, is the same as softwareType
		// in the totals below.
		int[] types = new int[2];
		assertTrue(mlan.getType(ID, types, socket));
		assertArrayEquals(new int[] { 2, 12 }, types);
		GetSerialNumData serial = new GetSerialNumData();
		assertTrue(mlan.getSerialNum(ID, socket, serial));
		assertEquals("WSG2", serial.productCode);
		assertEquals("000042", serial.serialNum);
		assertEquals(0, mlan.getWeightUnits(ID, socket));
		assertTrue(mlan.ping(ID, socket).result);
		assertEquals(MaterialType.ADDITIVE, mlan.getSettings(ID, socket).types[3]); // a colour hopper
		// Another id gets no reply.
		assertEquals("", mlan.getVersion(ID + 1, socket));
	}

	@Test
	@Order(2)
	void settingsAndTotals() throws Exception {
		// Twelve hopper slots, all OFF except the first three; values runs parallel to them, one
		// setting per hopper.
		MaterialType[] mat = new MaterialType[12];
		Arrays.fill(mat, MaterialType.OFF);
		mat[0] = MaterialType.REGRIND;
		mat[1] = MaterialType.NATURAL;
		mat[2] = MaterialType.COLOR;
		short[] values = { 150, 800, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// true only means the command was accepted; the simulator applies it later, so the recipe
		// is polled before the settings are read back once.
		assertTrue(mlan.setSettings(ID, mat, values, 42, 9, 77, socket));
		await(() -> mlan.getSettings(ID, socket).recipe == 42);
		GetSettings gs = mlan.getSettings(ID, socket);
		assertEquals(MaterialType.ADDITIVE, gs.types[2]); // colour is sent as additive
		assertArrayEquals(values, gs.settings);
		assertEquals(9, gs.operator);
		assertEquals(77, gs.workOrder);
		BlenderTotals totals = new BlenderTotals();
		// peekTotals and getTotals fill the same object, one after the other.
		assertTrue(mlan.peekTotals(ID, socket, totals));
		assertTrue(mlan.getTotals(ID, socket, totals));
		assertEquals(12, totals.softwareType);
		assertTrue(mlan.clearTotals((short) ID, socket));
	}

	@Test
	@Order(3)
	void parameters() {
		GetParams params = mlan.getAllParams(ID, socket);
		assertTrue(params.result);
		// names and values are parallel lists, so the index of "CPL" in names finds its value; an
		// unknown name such as "ZZZ" gives -1.
		assertEquals(220, params.names.size());
		assertEquals(220, params.values.size());
		int cpl = params.names.indexOf("CPL");
		assertEquals(mlan.getParameter(ID, "CPL", socket), params.values.get(cpl).intValue());
		assertTrue(params.names.contains("CXT"));
		assertEquals(-1, mlan.getParameter(ID, "ZZZ", socket));
	}

	@Test
	@Order(4)
	void ratesAndYield() throws Exception {
		// Both rates are set first and then polled for separately.
		assertTrue(mlan.setDownStreamRate(ID, 120, socket));
		assertTrue(mlan.setThruput(ID, 5000, socket));
		int[] rate = new int[2];
		await(() -> mlan.getDownStreamRate(ID, rate, socket) && rate[0] == 120);
		await(() -> mlan.getThruput(ID, new MutableByte(), socket) == 5000);
		// The first element of the target array must equal the 120 set as the downstream rate.
		long[] ptr = new long[3];
		assertTrue(mlan.getTargetPTR(ID, ptr, socket));
		assertEquals(120, ptr[0]);
		assertTrue(mlan.getExtrusionCtrlMode(ID, new int[2], socket));
		// These calls are only checked for success or a non-negative result, not for particular
		// values.
		assertTrue(mlan.getSteadyRate(ID, socket) >= 0);
		assertTrue(mlan.getCWT(ID, socket) >= 0);
		assertTrue(mlan.getYield(ID, new MutableByte(), socket) >= 0);
		assertTrue(mlan.getYieldExtended(ID, new MutableByte(), socket) >= 0);
		assertTrue(mlan.getBatchInfo((short) ID, new int[4], socket));
	}

	@Test
	@Order(5)
	void statusDisplayKeysAndStartStop() throws Exception {
		// The remote keypad is enabled before the keystroke is sent, and the display is polled
		// until the second line shows it.
		assertTrue(mlan.getStatus(ID, new int[3], socket));
		assertTrue(mlan.setRemoteKeypad(ID, 1, socket));
		assertTrue(mlan.sendKeyStroke(ID, (char) 7, socket));
		await(() -> mlan.getDisplayEx(ID, socket)[1].contains("KEY 7"));
		assertEquals("STOPPED ", mlan.getDisplay(ID, socket));
		// softStatus reads 1 while stopped and 2 while running; start and stop take effect without
		// polling.
		assertEquals(1, mlan.softStatus(ID, socket));
		assertTrue(mlan.softStart(ID, socket));
		assertEquals(2, mlan.softStatus(ID, socket));
		assertTrue(mlan.softStop(ID, socket));
		assertEquals(1, mlan.softStatus(ID, socket));
	}
}
