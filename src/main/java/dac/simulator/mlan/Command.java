package dac.simulator.mlan;

import com.peldalin.gg.common.MaterialType;
import com.peldalin.mlan.Mlan;

import dac.data.ChipVersion;
import dac.simulator.CrankinJuice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One MLAN request to the simulated blender and its reply, in the layout dac.servers.MlanServer
 * builds and parses. Requests are [id][cmd][data][checksum] of Mlan.getCommandLength bytes; the
 * reply written here is [id][cmd or 0x30 ACK/NAK][data] and WSBSimulator appends the checksum, for
 * Mlan.getResponseLength bytes in all. Set-commands are acknowledged at once and queued with
 * CrankinJuice.addQueueItem; the sim thread applies them through setWSBValues.
 */
public class Command {
	private static final String HOPPER_DIGITS = "123456789ABC";

	private final int code;
	private final int mode;
	private byte[] request;

	private Command(int code, int mode) {
		this.code = code;
		this.mode = mode;
	}

	/**
	 * @throws IllegalArgumentException for a command the simulator does not answer (the dongle
	 *         commands 10 and 11 among them).
	 */
	public static Command create(int code, int mode) {
		code &= 0xFF;
		switch (code) {
		case Mlan.GET_TOTALS: case Mlan.PEEK_TOTALS: case Mlan.SET_SETTINGS: case Mlan.GET_SETTINGS:
		case Mlan.GET_ALL_PARAMETERS: case Mlan.CLEAR_TOTALS: case Mlan.GET_THRUPUT: case Mlan.SET_THRUPUT:
		case Mlan.GET_YIELD: case Mlan.SET_YIELD: case Mlan.GET_TYPE: case Mlan.GET_CWT: case Mlan.GET_STATUS:
		case Mlan.CYCLE_STATUS_START_STOP: case Mlan.GET_DISPLAY: case Mlan.GET_DS_RATE: case Mlan.SET_DS_RATE:
		case Mlan.SET_DS_VOLTAGE: case Mlan.GET_EXTR_MODE: case Mlan.GET_PTR_TARGET: case Mlan.GET_STEADY_RATE:
		case Mlan.SET_PARAMETER: case Mlan.GET_PARAMETER: case Mlan.GET_VERSION: case Mlan.GET_BATCH_INFO:
		case Mlan.GET_WEIGHT_UNITS: case Mlan.SEND_KEYSTROKE: case Mlan.SET_REMOTE_KP: case Mlan.GET_SERIAL_NUM:
		case Mlan.GET_DISPLAY_EX: case Mlan.SET_THRUPUT_EXTENDED: case Mlan.GET_YIELD_EXTENDED:
			return new Command(code, mode);
		default:
			throw new IllegalArgumentException("Unsupported MLAN command " + code);
		}
	}

	public int getCode() {
		return code;
	}

	/** Full request length, id, command and checksum bytes included. */
	public int getCmdLen() {
		return Mlan.getCommandLength((short) code);
	}

	/**
	 * Takes the whole request. Returns false, so that no reply is sent, when it is short or its
	 * checksum is wrong.
	 */
	public boolean setRequestBytes(ByteBuffer req) {
		if (req.remaining() < getCmdLen())
			return false;
		request = new byte[getCmdLen()];
		req.get(request);
		return Mlan.testCheckSum(request, 0, request.length);
	}

	private int u8(int offset) {
		return request[offset] & 0xFF;
	}

	private int u16(int offset) {
		return Mlan.getUInt16(request, offset);
	}

	private long u32(int offset) {
		return Mlan.getUInt32(request, offset);
	}

	/** The parameter name at bytes 2-4; a leading byte 1-12 is the channel of a virtual parameter. */
	private String paramName() {
		int first = u8(2);
		char c = (first >= 1 && first <= 12) ? HOPPER_DIGITS.charAt(first - 1) : (char) first;
		return "" + c + (char) u8(3) + (char) u8(4);
	}

	/** Writes the reply from the buffer's position, without the checksum. */
	public void processRequest(ByteBuffer out, CrankinJuice wsb) {
		int start = out.position();
		out.put((byte) wsb.getDevId());
		switch (code) {
		case Mlan.GET_TOTALS:
		case Mlan.PEEK_TOTALS:
			synchronized (wsb) {
				out.put((byte) code);
				out.put((byte) wsb.getSystemType());
				out.put((byte) wsb.getSoftwareType());
				out.putShort((short) 0); // sequence number
				out.putShort((short) wsb.getCycles());
				out.putShort((short) wsb.getTotalsFlags());
				for (int i = 0; i < 12; i++)
					out.putInt(wsb.getSoftwareType() == 4 && i > 3 ? 0 : (int) wsb.getTotal(i));
				// GetTotals hands the new totals and their flags over; PeekTotals leaves them.
				if (code == Mlan.GET_TOTALS)
					wsb.clearTotalsFlags();
			}
			break;
		case Mlan.GET_SETTINGS:
			synchronized (wsb) {
				out.put((byte) code);
				// System types 3 and 10 (2 and 9 plus one) report new totals waiting.
				out.put((byte) (wsb.getSystemType() + (wsb.haveNewTotals() ? 1 : 0)));
				out.put((byte) wsb.getSoftwareType());
				for (int i = 0; i < 12; i++) {
					boolean used = wsb.getSoftwareType() != 4 || i < 4;
					// Color is sent as additive, as the server sends it.
					MaterialType type = wsb.getHopperType(i) == MaterialType.COLOR ? MaterialType.ADDITIVE : wsb.getHopperType(i);
					out.put((byte) (used ? type.getValue() : 0));
					out.putShort((short) (used ? wsb.getSetting(i) : 0));
				}
				out.putShort((short) wsb.getRecipeNumber());
				out.putShort((short) wsb.getOperatorNumber());
				out.putInt(wsb.getWorkOrderNumber());
			}
			break;
		case Mlan.GET_ALL_PARAMETERS: {
			byte[] packet = wsb.getAllParamsPacket(u16(2));
			if (packet == null) {
				nak(out);
				break;
			}
			out.put((byte) code);
			out.putShort((short) u16(2));
			out.put(packet);
			break;
		}
		case Mlan.GET_THRUPUT:
			out.put((byte) code);
			out.put((byte) wsb.getECStatus());
			out.putInt((int) (yieldUnits(wsb)
					? Math.round(wsb.getTargetThruput() * wsb.getCPL() / (3600.0 * wsb.getDownStreamRate()))
					: wsb.getTargetThruput()));
			break;
		case Mlan.GET_YIELD:
			out.put((byte) code);
			out.put((byte) wsb.getBlenderMode());
			out.put((byte) wsb.getWeightUnit());
			out.put((byte) 0);
			out.putShort((short) Math.min(0xFFFF, Math.round(yieldOf(wsb))));
			break;
		case Mlan.GET_YIELD_EXTENDED:
			out.put((byte) code);
			out.put((byte) wsb.getBlenderMode());
			out.put((byte) wsb.getWeightUnit());
			out.put((byte) 0);
			out.putInt((int) Math.round(yieldOf(wsb) * 1000.0));
			break;
		case Mlan.GET_TYPE:
			out.put((byte) code);
			out.put((byte) wsb.getSystemType());
			out.put((byte) wsb.getSoftwareType());
			break;
		case Mlan.GET_CWT:
			out.put((byte) code);
			out.putShort((short) wsb.getCycleWeight());
			out.putInt((int) wsb.getCycleTime());
			break;
		case Mlan.GET_STATUS:
			out.put((byte) code);
			out.putShort((short) wsb.getOutputStatus());
			out.put((byte) wsb.getAlarmStatus());
			out.put((byte) wsb.getSensorStatus());
			break;
		case Mlan.CYCLE_STATUS_START_STOP:
			// 0 asks for the state (1 stopped, 2 running); 1 stops after the running cycle; 2 starts.
			if (u8(2) == 0) {
				out.put((byte) code);
				out.put((byte) (wsb.getStopped() ? 1 : 2));
			} else if (u8(2) == 1) {
				wsb.stopCycle();
				ack(out);
			} else if (u8(2) == 2) {
				wsb.continueCycle();
				ack(out);
			} else {
				nak(out);
			}
			break;
		case Mlan.GET_DISPLAY:
			out.put((byte) code);
			out.put(ascii(wsb.getStopped() ? "STOPPED" : "CYC " + wsb.getCycles(), 8));
			break;
		case Mlan.GET_DISPLAY_EX: {
			out.put((byte) code);
			String key = wsb.getLastKey() == 0 ? "" : " KEY " + (int) wsb.getLastKey();
			out.put(ascii((wsb.getStopped() ? "STOPPED" : "RUNNING") + " CYCLE " + wsb.getCycles(), 20));
			out.put(ascii("RECIPE " + wsb.getRecipeNumber() + key, 20));
			break;
		}
		case Mlan.GET_DS_RATE:
			out.put((byte) code);
			out.putShort((short) wsb.getDownStreamRate());
			out.putShort((short) wsb.getCPL());
			break;
		case Mlan.GET_EXTR_MODE:
			out.put((byte) code);
			out.put((byte) wsb.getControlMode());
			out.put((byte) wsb.getBlenderMode());
			break;
		case Mlan.GET_PTR_TARGET:
			out.put((byte) code);
			out.putShort((short) wsb.getDownStreamRate());
			out.putShort((short) wsb.getCPL());
			out.putInt((int) wsb.getAccError());
			break;
		case Mlan.GET_STEADY_RATE:
			out.put((byte) code);
			out.putInt((int) wsb.getSteadyStateRate());
			break;
		case Mlan.GET_PARAMETER:
			if (!wsb.hasParameter(paramName())) {
				nak(out);
				break;
			}
			out.put((byte) code);
			out.putShort((short) wsb.getParameter(paramName()));
			break;
		case Mlan.GET_VERSION:
			out.put((byte) code);
			out.put(ascii(wsb.getVersion(), 6));
			break;
		case Mlan.GET_BATCH_INFO:
			// Batch weight, current portion, accumulated total and batch count, as G2Blender reads them.
			out.put((byte) code);
			out.putShort((short) wsb.getBatchWeight());
			out.putShort((short) wsb.getCycleWeight());
			out.putShort((short) wsb.getLastGrandTotal());
			out.putShort((short) wsb.getCycles());
			break;
		case Mlan.GET_WEIGHT_UNITS:
			out.put((byte) code);
			out.put((byte) wsb.getWeightUnit());
			break;
		case Mlan.GET_SERIAL_NUM:
			out.put((byte) code);
			out.put(ascii(wsb.getProductCode(), 4));
			out.putShort((short) 0);
			out.put(ascii(wsb.getSerialNum(), 6));
			break;
		case Mlan.SET_PARAMETER:
			if (!wsb.hasParameter(paramName())) {
				nak(out);
				break;
			}
			// fall through: a known parameter is queued like the other set-commands
		default:
			wsb.addQueueItem(this);
			ack(out);
			break;
		}
		// Replies shorter than the table length (a NAK) are padded with zeros.
		while (out.position() - start < Mlan.getResponseLength((short) code) - 1)
			out.put((byte) 0);
	}

	/** Applies a queued set-command on the simulation thread. */
	public void setWSBValues(CrankinJuice wsb) {
		switch (code) {
		case Mlan.SET_SETTINGS:
			for (int i = 0; i < 12; i++) {
				if (wsb.getSoftwareType() == 12)
					wsb.setHopperType(i, u8(2 + 3 * i));
				if (wsb.getSoftwareType() == 12 || i < 4)
					wsb.setSetting(i, u16(3 + 3 * i));
			}
			wsb.setRecipeNumber(u16(38));
			wsb.setWorkOrderNumber((u8(40) << 16) | (u8(41) << 8) | u8(42));
			wsb.setOperatorNumber(u16(43));
			break;
		case Mlan.CLEAR_TOTALS:
			for (int i = 0; i < 12; i++)
				wsb.setTotal(i, 0L);
			if (ChipVersion.isCommandImplemented(ChipVersion.GET_TOTALS_FLAGS, wsb.getVersion()))
				wsb.setTotalsFlagBit(13);
			break;
		case Mlan.SET_THRUPUT:
			wsb.setTargetThruput(yieldUnits(wsb)
					? Math.round(u32(2) * 3600.0 * wsb.getDownStreamRate() / wsb.getCPL())
					: u32(2));
			break;
		case Mlan.SET_THRUPUT_EXTENDED:
			wsb.setTargetThruput(u32(2));
			break;
		case Mlan.SET_YIELD:
			wsb.setYield((int) u32(2));
			break;
		case Mlan.SET_DS_RATE:
			wsb.setDownStreamRate(u16(2));
			break;
		case Mlan.SET_DS_VOLTAGE:
			wsb.setDownStreamVoltage(u16(2));
			break;
		case Mlan.SET_PARAMETER:
			wsb.setParameter(paramName(), u16(5));
			break;
		case Mlan.SEND_KEYSTROKE:
			wsb.setLastKey((char) u8(2));
			break;
		default:
			break;
		}
	}

	/**
	 * In the yield modes X and T (3, 4) GetThruput and SetThruput carry thruput × CPL / (3600 × PTR),
	 * the scaling G2Blender applies to commands 29 and 30 there.
	 */
	private static boolean yieldUnits(CrankinJuice wsb) {
		int m = wsb.getBlenderMode();
		return (m == CrankinJuice.YIELD_X || m == CrankinJuice.YIELD_T) && wsb.getDownStreamRate() > 0 && wsb.getCPL() > 0;
	}

	private static double yieldOf(CrankinJuice wsb) {
		if (wsb.getDownStreamRate() == 0)
			return 0;
		return (double) wsb.getSteadyStateRate() / wsb.getDownStreamRate() * wsb.getCPL() / 3600.0;
	}

	private static void ack(ByteBuffer out) {
		out.put((byte) Mlan.ACK_NAK_RESP);
		out.put((byte) Mlan.ACK);
	}

	private static void nak(ByteBuffer out) {
		out.put((byte) Mlan.ACK_NAK_RESP);
		out.put((byte) Mlan.NAK);
	}

	/** s cut or padded with spaces to len ASCII bytes. */
	private static byte[] ascii(String s, int len) {
		StringBuilder b = new StringBuilder(s == null ? "" : s);
		while (b.length() < len)
			b.append(' ');
		return b.substring(0, len).getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public String toString() {
		return Mlan.getCommandName((short) code) + (mode == 0 ? "" : " (mode " + mode + ")");
	}
}
