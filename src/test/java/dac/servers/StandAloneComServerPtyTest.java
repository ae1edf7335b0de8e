/*
 * Uses socat to link two pseudo-terminals and starts the real StandAloneComServer on the first
 * one, with a free TCP port and 9600 baud. For each request the test starts a thread on the second
 * pty that reads a fixed number of bytes and writes back a reply built from them. An MlanServer
 * then asks for the version over TCP, so the request crosses the bridge to the pty and the reply
 * comes back. The test checks the reply and the exact bytes the pty side received. It is aborted,
 * not failed, when socat cannot be started.
 */
package dac.servers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalin.mlan.Mlan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The serial bridge over a socat pty pair: the test plays the blender on the far end of the pair,
 * the bridge is the real StandAloneComServer on the near end.
 */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class StandAloneComServerPtyTest {
	private static final int ID = 70;
	private static Process socat;
	private static StandAloneComServer bridge;
	private static int port;
	private static Path ttyB;

	@BeforeAll
	static void startBridge() throws Exception {
		if (G2Server.err == null)
			G2Server.out = G2Server.err = G2Server.debug = new PrintWriter(System.out, true);
		Path dir = Files.createTempDirectory("serialpty");
		Path ttyA = dir.resolve("ttyA");
		ttyB = dir.resolve("ttyB");
		try {
			// raw and echo=0 pass bytes through unchanged; link= puts named links to both ptys in
			// the temporary folder.
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ttyA, "pty,raw,echo=0,link=" + ttyB)
					.redirectErrorStream(true).start();
		} catch (IOException e) {
			Assumptions.abort("socat is not installed");
		}
		// Waits up to 5 s for both links to appear, but does not fail if they never do.
		long end = System.currentTimeMillis() + 5000;
		while (!(Files.exists(ttyA) && Files.exists(ttyB)) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The argument is device path, TCP port and baud rate, separated by colons.
		bridge = new StandAloneComServer(ttyA + ":" + port + ":9600");
		new Thread(bridge, "bridge").start();
	}

	@AfterAll
	static void stop() {
		// Both checks are needed because an aborted setup may leave either field null.
		if (bridge != null)
			bridge.shutdown();
		if (socat != null)
			socat.destroy();
	}

	/** The far end answers one request of reqLen bytes with what reply makes of it. */
	private void device(int reqLen, UnaryOperator<byte[]> reply) {
		Thread t = new Thread(() -> {
			try (InputStream in = new FileInputStream(ttyB.toFile());
					FileOutputStream out = new FileOutputStream(ttyB.toFile())) {
				// read returns -1 at end of stream, which the cast turns into the byte 0xFF rather
				// than stopping the loop.
				byte[] req = new byte[reqLen];
				for (int i = 0; i < reqLen; i++)
					req[i] = (byte) in.read(); // a tty can't seek, so no readNBytes
				out.write(reply.apply(req));
				out.flush();
				Thread.sleep(3000); // keep the pty open while the reply drains
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so a device still waiting for bytes does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private static byte[] withCheckSum(byte... b) {
		// The checksum covers every byte but the last, and callers pass a placeholder 0 in that
		// last slot.
		b[b.length - 1] = Mlan.calcCheckSum(b, 0, b.length - 1);
		return b;
	}

	@Test
	void serverCommandCrossesThePtyAndTheReplyComesBack() {
		// A one-element array, so the lambda on the device thread can hand back the request it
		// saw.
		byte[][] seen = new byte[1][];
		// The request is three bytes: id, command 80 and checksum; the reply repeats id and
		// command, then six version characters and a checksum.
		device(3, req -> {
			seen[0] = req;
			return withCheckSum((byte) ID, (byte) 80, (byte) 'L', (byte) '0', (byte) '3', (byte) '1', (byte) '5',
					(byte) 'A', (byte) 0);
		});
		MlanServer mlan = new MlanServer(null, null);
		assertEquals("L0315A", mlan.getVersion(ID, new G2Socket("127.0.0.1", port)));
		// Checks that the bridge passed the request to the pty unchanged.
		assertArrayEquals(withCheckSum((byte) ID, (byte) 80, (byte) 0), seen[0]);
	}

}
