package dac.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalin.mlan.Mlan;

import dac.data.ECStatus;
import dac.simulator.mlan.Command;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** A new simulated device (no device file) confirms the Yield screen's layer lock over MLAN. */
class YieldLockTest {

	private static byte[] serve(CrankinJuice wsb, int cmd, byte... data) {
		byte[] req = new byte[Mlan.getCommandLength((short) cmd)];
		req[0] = (byte) wsb.getDevId();
		req[1] = (byte) cmd;
		System.arraycopy(data, 0, req, 2, data.length);
		req[req.length - 1] = Mlan.calcCheckSum(req, 0, req.length - 1);
		Command c = Command.create(cmd, 0);
		c.setRequestBytes(ByteBuffer.wrap(req));
		ByteBuffer out = ByteBuffer.allocate(512);
		c.processRequest(out, wsb);
		c.setWSBValues(wsb); // a set-command is applied by the sim thread
		return out.array();
	}

	@Test
	void newDeviceLocksOnTheSteadyRateTheServerSends() {
		// as WSBSimulator.main sets up a new device, then CONFIGURE's Steady Rate
		CrankinJuice wsb = new CrankinJuice();
		wsb.setId(90);
		wsb.setSoftwareType(12);
		wsb.setSteadyStateRate(1000000L);
		byte[] rate = serve(wsb, Mlan.GET_STEADY_RATE);
		long steady = Mlan.getUInt32(rate, 2);
		assertEquals(1000000L, steady);
		// ExtrusionLine.lockDevice sends the steady rate (MlanServer.setThruput)
		byte[] value = new byte[4];
		Mlan.putUInt32(steady, value, 0);
		serve(wsb, Mlan.SET_THRUPUT, value);
		byte[] reply = serve(wsb, Mlan.GET_THRUPUT); // as MlanServer.getThruput reads it
		assertEquals(true, new ECStatus(reply[2]).isLocked());
		assertEquals(steady, Mlan.getUInt32(reply, 3));
	}

	@Test
	void yieldXModeCarriesThruputInTheServersYieldUnits() {
		CrankinJuice wsb = new CrankinJuice();
		wsb.setId(90);
		wsb.setSoftwareType(12);
		wsb.setBlenderMode(3); // Yield-X
		wsb.setParameter("CPL", 100);
		wsb.setDownStreamRate(100);
		wsb.setSteadyStateRate(1360800L);
		// G2Blender command 30 in YIELD_X sends 1360800 x 100 / (3600 x 100) = 378
		byte[] value = new byte[4];
		Mlan.putUInt32(378, value, 0);
		serve(wsb, Mlan.SET_THRUPUT, value);
		assertEquals(1360800L, wsb.getTargetThruput());
		assertEquals(600, wsb.getParameter("XCV"));
		assertEquals(378L, Mlan.getUInt32(serve(wsb, Mlan.GET_THRUPUT), 3));
	}
}
