/*
 * Links two ptys with socat, runs an MLAN device on one end in a daemon thread and the
 * StandAloneComServer bridge on the other end at 1200 baud. Each test sends a raw request over TCP
 * and compares every byte that comes back. The device reads each command's 2-byte head, the rest
 * of the command by its length, and answers with a reply of the response length: the id and
 * command are echoed, the body is zero and a checksum comes last. The one exception is get totals,
 * which gets a 3-byte short reply. The last test checks that a port which cannot be opened is
 * reported as not in use.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.peldalin.mlan.Mlan;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The TCP-to-serial bridge over a socat pty pair: the bridge holds one end, a device that answers
 * MLAN commands holds the other. Skipped where socat is missing.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StandAloneComServerTest {
	/**
	 * A single device id used both for building requests and in the expected replies.
	 */
	private static final int ID = 7;
	private static Process socat;
	private static StandAloneComServer bridge;
	private static int tcpPort;

	@BeforeAll
	static void start() throws Exception {
		// Skips the whole class unless socat is found at this path.
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
		if (G2Server.err == null)
			G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(Writer.nullWriter(), true);
		Path dir = Files.createTempDirectory("server-pty");
		Path a = dir.resolve("ttyA"), b = dir.resolve("ttyB");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		// Waits up to 5 s for both pty links.
		for (int i = 0; i < 50 && !(Files.exists(a) && Files.exists(b)); i++)
			Thread.sleep(100);
		// The device is running on its end before the bridge opens the other one.
		Thread device = new Thread(() -> answer(b.toFile()), "pty device");
		device.setDaemon(true);
		device.start();
		try (ServerSocket s = new ServerSocket(0)) {
			tcpPort = s.getLocalPort();
		}
		bridge = new StandAloneComServer(a + ":" + tcpPort + ":1200");
		Thread t = new Thread(bridge, "bridge");
		// A daemon thread, so the bridge does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void stop() {
		if (bridge != null)
			bridge.shutdown();
		if (socat != null)
			socat.destroy();
	}

	/** The device: cmd 16 (get totals) answers "no new totals" in the 3-byte short form. */
	private static void answer(File tty) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(tty)); OutputStream out = new FileOutputStream(tty)) {
			while (true) {
				byte[] head = new byte[2];
				in.readFully(head);
				// Masking to 0..255 keeps command codes above 127 positive, so the length lookups
				// below use the right code.
				short cmd = (short) (head[1] & 0xFF);
				// Reads the rest of the command, checksum included, so the next head starts on a
				// request boundary.
				in.readFully(new byte[Mlan.getCommandLength(cmd) - 2]);
				byte[] reply = new byte[cmd == Mlan.GET_TOTALS ? 3 : Mlan.getResponseLength(cmd)];
				reply[0] = head[0];
				reply[1] = cmd == Mlan.GET_TOTALS ? 0x20 : head[1];
				// The checksum covers every byte before it and is written after the head bytes are
				// in place.
				reply[reply.length - 1] = Mlan.calcCheckSum(reply, 0, reply.length - 1);
				out.write(reply);
				out.flush();
			}
		} catch (Exception e) {
			// the pty closes when the test ends
		}
	}

	/**
	 * The body is left zero; readAllBytes returns only when the bridge closes the connection, so
	 * each exchange depends on the bridge ending it after the reply.
	 */
	private static byte[] exchange(short cmd) throws Exception {
		byte[] req = new byte[Mlan.getCommandLength(cmd)];
		req[0] = ID;
		req[1] = (byte) cmd;
		req[req.length - 1] = Mlan.calcCheckSum(req, 0, req.length - 1);
		try (Socket s = new Socket("127.0.0.1", tcpPort)) {
			s.getOutputStream().write(req);
			return s.getInputStream().readAllBytes();
		}
	}

	/**
	 * Appends the checksum over the given bytes, matching how the device builds its reply.
	 */
	private static byte[] expected(int... b) {
		byte[] r = new byte[b.length + 1];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		r[b.length] = Mlan.calcCheckSum(r, 0, b.length);
		return r;
	}

	@Test
	void shortTotalsReplyIsRelayedAsItCame() throws Exception {
		// MlanServer's TCP path reads this as the raw 3-byte form
		assertArrayEquals(expected(ID, 0x20), exchange(Mlan.GET_TOTALS));
	}

	@Test
	void commandCodesAbove127AreRelayed() throws Exception {
		// The model reply has one zero body byte after the echoed id and command.
		assertArrayEquals(expected(ID, Mlan.GET_MODEL, 0), exchange(Mlan.GET_MODEL));
	}

	@Test
	void portThatDoesNotOpenIsReported() throws Exception {
		StandAloneComServer.PortOpenException e = assertThrows(StandAloneComServer.PortOpenException.class,
				() -> new StandAloneComServer("/dev/null:0:1200"));
		assertFalse(e.inUse);
	}
}
