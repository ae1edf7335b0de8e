/*
 * Feeds hand-built MLAN request frames to the simulator's Command objects and checks the replies
 * and their effect on a simulated device. request builds a frame of the command's fixed length:
 * the device id, the command byte, the data, and a checksum in the last byte. serve parses the
 * frame and processes it into a buffer, then appends the reply checksum and checks the reply
 * length. Set-commands change the device only when setWSBValues is called on last, so tests call
 * it before reading values back.
 */
package dac.simulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldalin.mlan.Mlan;

import dac.simulator.mlan.Command;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of the simulator's MLAN command handling, on request frames built as MlanServer builds them. */
class MlanCommandTest {
	private CrankinJuice wsb;

	@BeforeEach
	void setUp() {
		wsb = new CrankinJuice();
		wsb.setId(200);
		wsb.setSoftwareType(12);
	}

	/**
	 * The data must fit between the command byte and the checksum; any bytes it does not fill stay
	 * zero.
	 */
	private static byte[] request(int cmd, byte... data) {
		byte[] req = new byte[Mlan.getCommandLength((short) cmd)];
		req[0] = (byte) 200;
		req[1] = (byte) cmd;
		System.arraycopy(data, 0, req, 2, data.length);
		req[req.length - 1] = Mlan.calcCheckSum(req, 0, req.length - 1);
		return req;
	}

	/** As WSBSimulator.serverTask: null when no reply is sent. */
	private Command last;

	private byte[] serve(byte[] req) {
		last = Command.create(req[1], 0);
		// A false return means the request gets no reply, so serve returns null without processing
		// it.
		if (!last.setRequestBytes(ByteBuffer.wrap(req)))
			return null;
		ByteBuffer out = ByteBuffer.allocate(512);
		last.processRequest(out, wsb);
		out.put(Mlan.calcCheckSum(out.array(), 0, out.position()));
		byte[] reply = Arrays.copyOf(out.array(), out.position());
		// The reply, checksum included, must be exactly the command's response length.
		assertEquals(Mlan.getResponseLength((short) req[1]), reply.length);
		return reply;
	}

	@Test
	void getTotalsHandsTheFlagsOverAndPeekDoesNot() {
		// Bit 13 appears as 0x2000 in the 16-bit word at reply offset 8: PEEK_TOTALS reports it
		// and leaves it, GET_TOTALS reports it and clears it, so the next peek reads 0.
		wsb.setTotalsFlagBit(13);
		assertEquals(0x2000, Mlan.getUInt16(serve(request(Mlan.PEEK_TOTALS)), 8));
		assertEquals(0x2000, Mlan.getUInt16(serve(request(Mlan.GET_TOTALS)), 8));
		assertEquals(0, Mlan.getUInt16(serve(request(Mlan.PEEK_TOTALS)), 8));
	}

	@Test
	void badRequestsGetNoReplyOrANak() {
		byte[] bad = request(Mlan.GET_VERSION);
		// Changing a byte after the checksum was computed makes the checksum stale, so the frame
		// is refused.
		bad[2]++;
		assertNull(serve(bad));
		assertThrows(IllegalArgumentException.class, () -> Command.create(Mlan.GET_DONGLE_MEMORY, 0));
		// The parameter name ZZZ gets a NAK reply whose first four bytes are the device id 200,
		// 0x30, 0x15 and 0.
		byte[] nak = serve(request(Mlan.GET_PARAMETER, (byte) 'Z', (byte) 'Z', (byte) 'Z'));
		assertArrayEquals(new byte[] { (byte) 200, 0x30, 0x15, 0 }, Arrays.copyOf(nak, 4));
	}

	@Test
	void setParameterWithAChannelByteIsQueuedForTheSimThread() {
		// With channel byte 10 before the name XT, the value 3 lands on parameter AXT, but only
		// after setWSBValues has run.
		byte[] ack = serve(request(Mlan.SET_PARAMETER, (byte) 10, (byte) 'X', (byte) 'T', (byte) 0, (byte) 3));
		assertEquals(Mlan.ACK, ack[2]);
		assertEquals(0, wsb.getParameter("AXT"));
		last.setWSBValues(wsb);
		assertEquals(3, wsb.getParameter("AXT"));
	}

	@Test
	void aKeystrokeShowsItsCodeOnTheExtendedDisplay() {
		// Keystroke 22 is acknowledged at once and applied by setWSBValues; the display text is
		// then taken as 20 ASCII bytes from reply offset 22.
		assertEquals(Mlan.ACK, serve(request(Mlan.SEND_KEYSTROKE, (byte) 22))[2]);
		last.setWSBValues(wsb);
		String line2 = new String(serve(request(Mlan.GET_DISPLAY_EX)), 22, 20, java.nio.charset.StandardCharsets.US_ASCII);
		assertEquals("RECIPE 0 KEY 22", line2.trim());
	}
}
