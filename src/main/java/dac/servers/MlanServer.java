/*
 * Sends MLAN commands to devices addressed by an 8-bit id and decodes each fixed-size reply into
 * arrays, strings or result objects. Each public method allocates a reply buffer sized for its
 * command, calls sendCommand, and reads fields at fixed byte offsets. sendCommand builds an id,
 * command, payload and checksum packet, then retries. The packet goes either to the ComServer
 * (hostname "comport") or over a fresh TCP connection to the G2Socket's address. Settings copied
 * from MlanDac at construction, the shutdown flag, the per-socket lock map and the debug console
 * are shared by all calls.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.mlan.GetSerialNumData;
import com.peldalin.mlan.Mlan;

import dac.servers.screens.MlanConsole;
import dac.util.MutableByte;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class MlanServer implements Device {
	/**
	 * Delay in milliseconds that GetMlanDelay returns for the slower device types;
	 * getAllParamsPacket sleeps a quarter of the chosen delay between packets, so 1000 gives 250
	 * ms and 500 gives 125 ms.
	 */
	static final int MLAN_DELAY = 1000;
	static final int MLAN_DELAY_FAST = 500;

	static final int RETRIES = 4;

	static final int PORT_TIMEOUT = 5;

	static final int PING_TIMEOUT = 2;

	static final int PING_RETRIES = 2;

	private boolean demoMode = false;

	/**
	 * Checked before every send attempt in sendCommandNoSync; once shutdown() sets it, commands
	 * return without contacting the device.
	 */
	public boolean shutdown;

	private final ComServer comserver;

	/**
	 * Reply buffer reused by every ping2 call; each call overwrites it, and only the result code
	 * of the exchange is used.
	 */
	private byte[] pingResponse;

	/**
	 * Default attempt count for the five-argument sendCommand; it stays 0 when no MlanDac is
	 * given, and the retry loop still makes one attempt in that case.
	 */
	private int retries;

	/**
	 * Default reply timeout in seconds for the five-argument sendCommand, passed down as the
	 * connect and read timeout.
	 */
	private int portTO;

	/**
	 * Attempt count used by ping and ping2 instead of retries.
	 */
	private int pingRetries;

	/**
	 * Timeout in seconds used only by ping2; ping uses a fixed 3 seconds.
	 */
	private int pingTimeOut;

	/**
	 * Maps each G2Socket to the wrapper whose socket object is locked for the TCP exchange, so
	 * that only one exchange per key runs at a time; entries are added and never removed here.
	 */
	private final HashMap<G2Socket, SocketWrapper> socketMap = new HashMap<G2Socket, SocketWrapper>();

	private boolean debugMode = false;

	/**
	 * Created only in debug mode, and every use below is guarded by debugMode.
	 */
	private MlanConsole console = null;

	/**
	 * With a null dac, debug and demo modes stay off and all retry and timeout values stay 0.
	 */
	MlanServer(final MlanDac dac, final ComServer comserver) {
		this.comserver = comserver;

		if (dac != null) {
			this.demoMode = dac.getDemoMode();
			this.debugMode = dac.getDebugMode();
			this.retries = dac.getRetries();
			this.portTO = dac.getPortTimeOut();
			this.pingRetries = dac.getPingRetries();
			this.pingTimeOut = dac.getPingTimeOut();
		}

		this.pingResponse = getReplyBuffer(Mlan.GET_SETTINGS);
		if (this.debugMode)
			this.console = new MlanConsole();
	}

	/**
	 * The reply length depends only on the command, so every caller gets a zeroed buffer exactly
	 * as long as talk2ComServer will fill.
	 */
	private static byte[] getReplyBuffer(final short command) {
		return new byte[Mlan.getResponseLength(command)];
	}

	/**
	 * Uses 1 attempt and a 4 second timeout instead of the defaults; success also needs byte 2 of
	 * the reply to be 6, the ACK value used elsewhere in this class.
	 */
	public boolean clearTotals(final short id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.CLEAR_TOTALS);
		if (0 != sendCommand(Mlan.CLEAR_TOTALS, id, null, response, 1, 4, socket))
			return false;

		return response[2] == 6;
	}

	/**
	 * Sends the 16-bit packet number as the payload, with 2 attempts and a 5 second timeout. After
	 * a successful packet it pauses for a quarter of the delay for this server's own device type.
	 * An interrupt during that pause restores the interrupt flag and returns 1, which makes
	 * fetchAllParams give up.
	 */
	private int getAllParamsPacket(final int id, final int packetNum, final G2Socket socket, final byte[] response) {
		final byte[] packet = new byte[2];
		Mlan.putUInt16(packetNum, packet, 0);
		final int result = sendCommand(Mlan.GET_ALL_PARAMETERS, id, packet, response, 2, 5, socket);
		if (result != 0) {
			final String msg = String.format("[MlanServer] Error retrieving packet %d from device #%d", packetNum, id);
			G2Server.err.println(msg);
			G2Server.debug.println(msg);
			G2Server.debug.println("[MlanServer] MLAN Error Code: " + result);
		} else if (GetMlanDelay(DeviceType.valueOf(getDeviceType())) > 0) {
			// Give the hardware a short break between packet requests
			try {
				Thread.sleep(GetMlanDelay(DeviceType.valueOf(getDeviceType())) / 4);
			} catch (final InterruptedException iex) {
				Thread.currentThread().interrupt();
				return 1;
			}
		}

		return result;
	}

	/**
	 * Collects the data bytes of every GET_ALL_PARAMETERS packet into one buffer and returns it
	 * rewound, or null if any packet fails. Bytes 4-5 of packet 1 hold the packet count, and its
	 * data starts at byte 6. Data in later packets starts at byte 4.
	 */
	private ByteBuffer fetchAllParams(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_ALL_PARAMETERS);

		// Packets are numbered starting at 1
		final int startingPacket = 1;
		if (getAllParamsPacket(id, startingPacket, socket, response) != 0)
			return null;

		// Load the total number of packets from the packet header of the first
		// packet
		final int totalPackets = Mlan.getUInt16(response, 4);
		// The capacity is larger than the data written: 3 packets give (3+2)*32 = 160 bytes, of
		// which 30 + 2*32 = 94 are filled. The zeroed tail is still visible after rewind, so
		// getAllParams must stop on "END" or on matching counts rather than on the buffer end.
		final ByteBuffer bytes = ByteBuffer.allocate((totalPackets + 2) * 32);
		// The first packet carries 30 bytes of data after its header
		int param = 0;
		for (; param < 30; param++) {
			bytes.put(response[6 + param]);
		}

		// Requests packets 2 through totalPackets; a count of 0 or 1 skips the loop, leaving only
		// the 30 bytes of packet 1.
		for (int i = startingPacket; i < totalPackets; i++) {
			// Load the next packet in the series
			if (getAllParamsPacket(id, i + 1, socket, response) != 0)
				return null;

			// Each packet after the first contains 32 bytes of data. Load that
			// into the buffer
			for (param = 0; param < 32; param++) {
				bytes.put(response[4 + param]);
			}
		}

		// Rewind the buffer, so that other objects can use it properly
		bytes.rewind();

		return bytes;
	}

	/**
	 * Reads the buffer as 3-byte ASCII names, then 16-bit unsigned values paired with the names by
	 * position. result is false only when the fetch fails; a buffer without "END" is parsed until
	 * it runs out.
	 */
	public final GetParams getAllParams(final int id, final G2Socket socket) {
		final GetParams params = new GetParams();

		// time the retrieval of all parameters
		final long then = System.currentTimeMillis();

		G2Server.debug.println("[MlanServer] Retrieving parameters for device #" + id);
		final ByteBuffer data = fetchAllParams(id, socket);
		final long timeTaken = System.currentTimeMillis() - then;
		G2Server.debug.println("[MlanServer] Parameters retrieved. Time: " + (((double) timeTaken) / 1000d));

		if (data == null) {
			params.result = false;
			return params;
		}

		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<Integer> values = new ArrayList<Integer>();

		boolean found = false;
		final byte[] str = new byte[3];
		// General names run until a blank name or "END"; "END" here means no per-channel templates
		// follow.
		while (data.hasRemaining()) {
			data.get(str);
			final String param = new String(str, StandardCharsets.US_ASCII);
			if ("   ".equals(param)) {
				// A blank name marks the start of the per-channel parameters
				found = true;
				break;
			} else if ("END".equals(param)) {
				break;
			} else {
				names.add(param);
			}
		}

		// The names after the blank marker are templates. Each one is added
		// once for every channel 1-12, with its first letter replaced by the
		// channel number in hex.
		if (found) {
			final ArrayList<String> dParams = new ArrayList<String>();
			while (data.hasRemaining()) {
				data.get(str);
				final String param = new String(str, StandardCharsets.US_ASCII);
				if ("END".equals(param))
					break;
				else {
					dParams.add(param);
				}
			}

			// Hex digits give one character per channel: i = 10 gives "a", upper-cased to "A", so
			// the template "xYZ" becomes "1YZ" through "9YZ", then "AYZ", "BYZ" and "CYZ".
			for (int i = 1; i <= 12; i++) {
				// Create query strings, using either 1, 2, ..., A, B, C
				// corresponding to channel numbers
				final char elemString = Integer.toHexString(i).toUpperCase().charAt(0);
				for (final String param : dParams) {
					final char[] adjustedParam = param.toCharArray();
					// Change the first letter of the string to be the channel
					// number
					adjustedParam[0] = elemString;
					names.add(new String(adjustedParam));
				}
			}
		}

		// ByteBuffer reads big-endian by default, and masking with 0xFFFF turns 0xFFFF into 65535
		// instead of -1. If the data ends first, values is shorter than names.
		while (data.hasRemaining()) {
			values.add((int) data.getShort() & 0xFFFF);

			// short circuit this loop, the strings and ints should match up in
			// ordered in number of elements
			if (values.size() == names.size())
				break;
		}

		params.names = names;
		params.values = values;
		params.result = true;
		return params;
	}

	/**
	 * Synchronized on this instance. The caller's array must hold at least 4 entries, and it is
	 * left untouched on failure.
	 */
	public final synchronized boolean getBatchInfo(final short id, final int[] batchInfo, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_BATCH_INFO);
		if (0 != sendCommand(Mlan.GET_BATCH_INFO, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getBatchInfo) Error talking to machine " + id);
			return false;
		}
		batchInfo[0] = Mlan.getUInt16(response, 2); // Recipe#
		batchInfo[1] = Mlan.getUInt16(response, 4); // Operator#
		batchInfo[2] = Mlan.getUInt16(response, 6); // BatchId
		batchInfo[3] = Mlan.getUInt16(response, 8); // RunLength
		return true;
	}

	/**
	 * Returns -1 on failure; a successful unsigned 32-bit read is never negative, so callers can
	 * tell the two apart.
	 */
	public final long getCWT(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_CWT);
		if (0 != sendCommand(Mlan.GET_CWT, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getCWT) Error talking to machine " + id);
			return -1;
		}
		return Mlan.getUInt32(response, 4);
	}

	/**
	 * Reads 8 display characters from bytes 2-9, casting each byte straight to char, and returns
	 * "" on failure.
	 */
	public final String getDisplay(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_DISPLAY);
		if (0 != sendCommand(Mlan.GET_DISPLAY, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getDisplay) Error talking to machine " + id);
			return "";
		}
		final char[] chars = new char[] { (char) response[2], (char) response[3], (char) response[4],
				(char) response[5], (char) response[6], (char) response[7], (char) response[8], (char) response[9] };
		return new String(chars);
	}

	/**
	 * Splits 40 reply bytes starting at byte 2 into two 20-character lines; null on failure.
	 */
	public String[] getDisplayEx(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_DISPLAY_EX);
		if (0 != sendCommand(Mlan.GET_DISPLAY_EX, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getDisplayEx) Error talking to machine " + id);
			return null;
		}
		final char[] chars = new char[40];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) response[2 + i];
		}
		final String str1 = new String(chars, 0, 20);
		final String str2 = new String(chars, 20, 20);

		return new String[] { str1, str2 };
	}

	/**
	 * Fills two 16-bit values from bytes 2-3 and 4-5; ids needs at least 2 entries.
	 */
	public boolean getDownStreamRate(final int id, final int[] ids, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_DS_RATE);
		if (0 != sendCommand(Mlan.GET_DS_RATE, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getDownStreamRate) Error talking to machine " + id);
			return false;
		}
		ids[0] = Mlan.getUInt16(response, 2);
		ids[1] = Mlan.getUInt16(response, 4);
		return true;
	}

	/**
	 * Both modes are single unsigned bytes at offsets 2 and 3.
	 */
	public boolean getExtrusionCtrlMode(final int id, final int[] modes, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_EXTR_MODE);
		if (0 != sendCommand(Mlan.GET_EXTR_MODE, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getExtrusionCtrlMode) Error talking to machine " + id);
			return false;
		}
		modes[0] = response[2] & 0xFF;
		modes[1] = response[3] & 0xFF;
		return true;
	}

	/**
	 * Checks the layout of a GET_SETTINGS reply before it is used. Masking byte 2 with 0x8F
	 * ignores bits 4-6, so only 8 device type codes pass. Each channel is a triple at 4 + 3*i: a
	 * type byte of 4 or less, then a 16-bit value below 10000 or exactly 40000.
	 */
	private boolean verifyGetSettingsResponse(final byte[] response) {
		final int deviceType = (response[2] & 0x8F);
		if (deviceType != 0x02 && deviceType != 0x03 && deviceType != 0x09 && deviceType != 0x0A && deviceType != 0x82
				&& deviceType != 0x83 && deviceType != 0x89 && deviceType != 0x8A)
			return false;

		final int numParams = (response[3] & 0xFF);
		if (numParams != 0x04 && numParams != 0x0C && numParams != 0x14 && numParams != 0x1C)
			return false;

		// The low nibble of the channel count byte gives the channel count: 0x04 and 0x14 give 4,
		// 0x0C and 0x1C give 12.
		final int maxChannel = (numParams & 0x0F);
		// Check the first four channels
		for (int i = 0; i < 4; i++) {
			int triplePtr = 4 + i * 3;
			// First, verify that the material type is valid
			final int type = response[triplePtr] & 0xFF;
			if (type > 4)
				return false;

			// Next, verify that the value is valid (if one exists - blank
			// channels read 0)
			triplePtr++;
			final int value = Mlan.getUInt16(response, triplePtr);
			if (value < 0 || (!(value < 10000 || value == 40000)))
				return false;
		}

		// Next, if present, check channels 5-12
		if (maxChannel == 12) {
			for (int i = 4; i < 12; i++) {
				int triplePtr = 4 + i * 3;
				// First, verify that the material type is valid
				final int type = response[triplePtr] & 0xFF;
				if (type > 4)
					return false;

				// Next, verify that the value is valid (if one exists - blank
				// channels read 0)
				triplePtr++;
				final int value = Mlan.getUInt16(response, triplePtr);
				if (value < 0 || (!(value < 10000 || value == 40000)))
					return false;
			}
		} else if (maxChannel == 4) {
			// Verify that the remaining data is blank
			for (int i = 16; i < 40; i++) {
				if (response[i] != 0)
					return false;
			}
		}

		return true;
	}

	/**
	 * Decodes a GET_SETTINGS reply into obj after verifying it, and leaves only result set when
	 * verification fails.
	 */
	private GetSettings fillSettings(final GetSettings obj, final byte[] response) {
		final int maxChannel = (response[3] & 0x0F);
		obj.result = verifyGetSettingsResponse(response);
		if (!obj.result) {
			if (debugMode)
				console.logError("Error: Malformed GetSettings response!");
			return obj;
		}
		obj.setSystemMode(maxChannel);
		// In the 4-channel branch, slot 1 is forced to 100 and types are not set. In the
		// 12-channel branch, a type is set only for codes 1-3, and any other code leaves that slot
		// as it was.
		if (obj.systemMode == 4) {
			for (int i = 0; i < 4; i++) {
				if (i == 1)
					obj.settings[i] = 100;
				else
					obj.settings[i] = Mlan.getInt16(response, 5 + 3 * i);
			}
		} else {
			for (int i = 0; i < 12; i++) {
				final byte type = response[4 + 3 * i];
				if (type == 1 || type == 2 || type == 3)
					obj.types[i] = MaterialType.valueOf(type);
				obj.settings[i] = Mlan.getInt16(response, 5 + 3 * i);
			}
		}
		// Recipe and operator are 16-bit values at bytes 40 and 42, and the work order is 32-bit
		// at byte 44; setSettings copies parts of these bytes back when no new value is given.
		obj.recipe = Mlan.getUInt16(response, 40);
		obj.operator = Mlan.getUInt16(response, 42);
		obj.workOrder = (int) Mlan.getUInt32(response, 44);
		obj.systemType = (int) response[2] & 0xFF;
		return obj;
	}

	/**
	 * Returns an object with result false when the exchange fails, so callers must check result
	 * before reading other fields.
	 */
	public GetSettings getSettings(final int id, final G2Socket socket) {
		final GetSettings obj = new GetSettings();
		obj.result = false;
		final byte[] response = getReplyBuffer(Mlan.GET_SETTINGS);
		if (0 != sendCommand(Mlan.GET_SETTINGS, id, null, response, socket))
			return obj;
		return fillSettings(obj, response);
	}

	/**
	 * The name must have at least 3 characters, or charAt throws; the payload is those 3 bytes
	 * plus two zero bytes. Returns -1 on failure, otherwise a value from 0 to 65535.
	 */
	public int getParameter(final int id, final String paramName, final G2Socket socket) {
		final byte[] packet = new byte[5];
		packet[0] = (byte) paramName.charAt(0);
		packet[1] = (byte) paramName.charAt(1);
		packet[2] = (byte) paramName.charAt(2);
		packet[3] = 0;
		packet[4] = 0;
		final byte[] response = getReplyBuffer(Mlan.GET_PARAMETER);
		final int result = sendCommand(Mlan.GET_PARAMETER, id, packet, response, socket);
		if (0 != result)
			return -1;

		return Mlan.getUInt16(response, 2);
	}

	/**
	 * Byte offsets: A ratio at 2, B ratio at 4, and a 32-bit period at 6; ptrVals needs 3 entries.
	 */
	public boolean getTargetPTR(final int id, final long[] ptrVals, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_PTR_TARGET);
		if (0 == sendCommand(Mlan.GET_PTR_TARGET, id, null, response, socket)) {
			ptrVals[0] = Mlan.getUInt16(response, 2); // A Ratio
			ptrVals[1] = Mlan.getUInt16(response, 4); // B Ratio
			ptrVals[2] = Mlan.getUInt32(response, 6); // Period
			return true;
		}
		return false;
	}

	/**
	 * status needs 3 entries: a 16-bit homecode, then the status and fault bytes.
	 */
	public final boolean getStatus(final int id, final int[] status, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_STATUS);
		if (0 == sendCommand(Mlan.GET_STATUS, id, null, response, socket)) {
			status[0] = Mlan.getUInt16(response, 2); // Homecode
			status[1] = response[4] & 0xFF; // Status
			status[2] = response[5] & 0xFF; // Faults
			return true;
		}
		return false;
	}

	public long getSteadyRate(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_STEADY_RATE);
		final int result = sendCommand(Mlan.GET_STEADY_RATE, id, null, response, socket);
		if (result == 0) {
			return Mlan.getUInt32(response, 2);
		}
		return -1;
	}

	/**
	 * Always goes through the ComServer, because the hostname is "comport", with the default
	 * retries and timeout. Returns -2 on failure, otherwise the unsigned byte 2.
	 */
	public final int getDongleMemory(final int id, final byte page, final byte addr) {
		final byte[] packet = new byte[2];
		packet[0] = page;
		packet[1] = addr;
		final byte[] response = getReplyBuffer((short) 10);
		final int result = sendCommand((short) 10, id, packet, response, new G2Socket("comport", 0));
		if (0 != result)
			return -2;
		return response[2] & 0xFF;
	}

	public final boolean sendKeyStroke(final int id, final char key, final G2Socket socket) {
		final byte[] packet = new byte[1];
		// The cast keeps only the low 8 bits of the char.
		packet[0] = (byte) key;
		final byte[] response = getReplyBuffer(Mlan.SEND_KEYSTROKE);
		if (0 != sendCommand(Mlan.SEND_KEYSTROKE, id, packet, response, socket)) {
			G2Server.err.println("(MlanServer:sendKeyStroke): Error sending keystroke to machine " + id);
			return false;
		}
		if ((response[2] & 0xFF) == 6 /* ACK */)
			return true;
		else
			return false;
	}

	/**
	 * The enable value is sent as one byte and needs an ACK (6) in byte 2.
	 */
	public final boolean setRemoteKeypad(final int id, final int enable, final G2Socket socket) {
		final byte[] packet = new byte[1];
		packet[0] = (byte) enable;
		final byte[] response = getReplyBuffer(Mlan.SET_REMOTE_KP);
		if (0 == sendCommand(Mlan.SET_REMOTE_KP, id, packet, response, socket)) {
			if ((response[2] & 0xFF) == 6 /* ACK */)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Always sent through the ComServer path; true only for an acknowledged reply.
	 */
	public final boolean setDongleMemory(final int id, final byte addr, final byte value1, final byte value2) {
		final byte[] packet = new byte[3];
		packet[0] = addr;
		packet[1] = value1;
		packet[2] = value2;
		final byte[] response = getReplyBuffer((short) 11);
		final int result = sendCommand((short) 11, id, packet, response, new G2Socket("comport", 0));
		if (0 != result)
			return false;
		return ((response[2] & 0xFF) == 6); /* ACK */
	}

	/**
	 * Accepts system types 2 and 9 and channel counts 4 and 12. It also requires the word at byte
	 * 4 to be 0 and the word at byte 8 to be below 16384.
	 */
	private boolean verifyGetTotalsResponse(final byte[] response) {
		final int systemType = (response[2] & 0xFF);
		if (systemType != 0x02 && systemType != 0x09)
			return false;
		final int maxChannel = (response[3] & 0xFF);
		if (maxChannel != 0x04 && maxChannel != 0x0C)
			return false;
		final int seqNum = Mlan.getUInt16(response, 4);
		if (seqNum != 0)
			return false;
		final int cycleCount = Mlan.getUInt16(response, 8);
		if (cycleCount < 0 || cycleCount >= 16384)
			return false;
		// For 4-channel systems, verify the 32 unused bytes are all 0
		if (maxChannel == 4) {
			for (int i = 26; i < 58; i++) {
				if (response[i] != 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Fills obj only from a verified reply. For system type 9 each raw total is multiplied by 10,
	 * so a raw 1234 becomes 12340.
	 */
	public final boolean getTotals(final int id, final G2Socket socket, final BlenderTotals obj) {
		final byte[] response = getReplyBuffer(Mlan.GET_TOTALS);
		if (0 != sendCommand(Mlan.GET_TOTALS, id, null, response, socket))
			return false;

		if (verifyGetTotalsResponse(response)) {
			obj.systemType = (int) response[2] & 0xFF;
			// Totals of system type 9 are scaled by 10
			final int multiplier = (obj.systemType == 9) ? 10 : 1;
			for (int i = 0; i < 12; i++) {
				obj.totals[i] = Mlan.getUInt32(response, 10 + i * 4) * multiplier;
			}
			obj.cycleCount = Mlan.getUInt16(response, 6);
			obj.softwareType = (int) response[3] & 0xFF;
			obj.sequenceNum = Mlan.getUInt16(response, 4);
			obj.flags = Mlan.getUInt16(response, 8);
			return true;
		}
		if (debugMode)
			console.logError("Error: Malformed GetTotals response!");
		G2Server.out.println("ID: " + id + " did NOT get Totals due to not verifying Reponse.");
		return false;
	}

	/**
	 * Decodes exactly like getTotals but uses PEEK_TOTALS, and logs nothing outside debug mode on
	 * a malformed reply.
	 */
	public final boolean peekTotals(final int id, final G2Socket socket, final BlenderTotals obj) {
		final byte[] response = getReplyBuffer(Mlan.PEEK_TOTALS);
		if (0 != sendCommand(Mlan.PEEK_TOTALS, id, null, response, socket))
			return false;

		if (verifyGetTotalsResponse(response)) {
			obj.systemType = (int) response[2] & 0xFF;
			int multiplier = 1;
			if (obj.systemType == 9)
				multiplier = 10;
			for (int i = 0; i < 12; i++) {
				obj.totals[i] = Mlan.getUInt32(response, 10 + i * 4) * multiplier;
			}
			obj.cycleCount = Mlan.getUInt16(response, 6);
			obj.softwareType = (int) response[3] & 0xFF;
			obj.sequenceNum = Mlan.getUInt16(response, 4);
			obj.flags = Mlan.getUInt16(response, 8);
			return true;
		}
		if (debugMode)
			console.logError("Error: Malformed PeekTotals response!");
		return false;
	}

	/**
	 * The units byte comes from byte 2 and the 32-bit value from byte 3; returns -1 on failure
	 * with units unchanged.
	 */
	public long getThruput(final int id, final MutableByte units, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_THRUPUT);
		if (0 == sendCommand(Mlan.GET_THRUPUT, id, null, response, socket)) {
			units.value = (byte) (response[2] & 0xFF);
			return Mlan.getUInt32(response, 3);
		}
		return -1;
	}

	public final boolean getType(final int id, final int[] types, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_TYPE);
		if (0 != sendCommand(Mlan.GET_TYPE, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getType) Error talking to machine " + id);
			return false;
		}
		types[0] = response[2] & 0xFF;
		types[1] = response[3] & 0xFF;
		return true;
	}

	public final String getVersion(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_VERSION);
		if (0 != sendCommand(Mlan.GET_VERSION, id, null, response, socket))
			return "";

		return new String(response, 2, 6, StandardCharsets.US_ASCII);
	}

	public final short getWeightUnits(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_WEIGHT_UNITS);
		if (0 != sendCommand(Mlan.GET_WEIGHT_UNITS, id, null, response, socket)) {
			G2Server.err.println("(MlanServer:getWeightUnits) Error talking to machine " + id);
			return -1;
		}

		return (short) (response[2] & 0xFF);
	}

	/**
	 * When bit 0x08 of the units byte is set, the 16-bit value is scaled by 10: raw 250 returns
	 * 2500. setYield divides by 10 under the same bit. Returns -2 on failure.
	 */
	public long getYield(final int id, final MutableByte units, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_YIELD);
		if (0 == sendCommand(Mlan.GET_YIELD, id, null, response, socket)) {
			units.value = response[3];
			int val = Mlan.getUInt16(response, 5);
			if ((units.value & 0x08) == 0x08) {
				val *= 10;
			}
			return val;
		}
		return -2;
	}

	public double getYieldExtended(final int id, final MutableByte units, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.GET_YIELD_EXTENDED);
		if (0 == sendCommand(Mlan.GET_YIELD_EXTENDED, id, null, response, socket)) {
			units.value = response[3];
			final long rawVal = Mlan.getUInt32(response, 5);
			// Divides by 10, rounds, then divides by 100: raw 123456 gives 12345.6, rounded to
			// 12346, then 123.46.
			return (Math.round(((double) rawVal) / 10d)) / 100d;
		}
		return -2D;
	}

	/**
	 * Same decoding as getSettings, but with pingRetries attempts and a fixed 3 second timeout.
	 */
	public GetSettings ping(final int id, final G2Socket socket) {
		final GetSettings obj = new GetSettings();
		obj.result = false;
		final byte[] response = getReplyBuffer(Mlan.GET_SETTINGS);
		if (0 != sendCommand(Mlan.GET_SETTINGS, id, null, response, pingRetries, 3, socket))
			return obj;

		return fillSettings(obj, response);
	}

	/**
	 * Only reports whether the exchange succeeded; the reply is not verified or decoded.
	 */
	public boolean ping2(final int id, final G2Socket socket) {
		if (0 == sendCommand(Mlan.GET_SETTINGS, id, null, pingResponse, pingRetries, pingTimeOut, socket))
			return true;
		else
			return false;
	}

	public boolean setDownStreamRate(final int id, final int value, final G2Socket socket) {
		final byte[] cmd = new byte[2];
		Mlan.putUInt16(value, cmd, 0);
		final byte[] response = getReplyBuffer(Mlan.SET_DS_RATE);
		if (0 != sendCommand(Mlan.SET_DS_RATE, id, cmd, response, socket)) {
			G2Server.err.println("(MlanServer:setDownStreamRate) Error sending downstream rate, machine " + id);
			return false;
		}
		return true;
	}

	public boolean setDownStreamVoltage(final int id, final int value, final G2Socket socket) {
		final byte[] cmd = new byte[2];
		Mlan.putUInt16(value, cmd, 0);
		final byte[] response = getReplyBuffer(Mlan.SET_DS_VOLTAGE);
		if (0 != sendCommand(Mlan.SET_DS_VOLTAGE, id, cmd, response, socket)) {
			G2Server.err.println("(MlanServer:setDownStreamVoltage) Error sending downstream voltage, machine " + id);
			return false;
		}
		return true;
	}

	public boolean setParameter(final int id, final String param, final int value, final G2Socket socket) {
		// Values outside 0-65535 are rejected without sending anything.
		if (value >= 0x0000 && value < 0x10000) {
			final byte[] cmd = new byte[5];
			cmd[0] = (byte) param.charAt(0);
			// For software type 12, channel-numbered parameter names may refer
			// to per-channel virtual parameters
			if (MlanDac.getSBServer().getSoftwareType(id) == 12) {
				final int parameter = Character.digit(param.charAt(0), 16);
				if (parameter >= 1 && parameter <= 12) {
					final String paramMap = ('6' + param.substring(1));
					if (MlanDac.getSBServer().getParameter(id, paramMap) >= 0) {
						// this is a virtual version of a parameter. replace the
						// hex character with its numeric value
						cmd[0] = (byte) Character.digit(param.charAt(0), 16);
					}
				}
			}
			cmd[1] = (byte) param.charAt(1);
			cmd[2] = (byte) param.charAt(2);
			Mlan.putUInt16(value, cmd, 3);
			final byte[] response = getReplyBuffer(Mlan.SET_PARAMETER);
			if (0 != sendCommand(Mlan.SET_PARAMETER, id, cmd, response, socket)) {
				G2Server.err.println("(MlanServer:setParameter) Error sending parameter, machine " + id);
				return false;
			}
			return true;
		}
		return false;
	}

	public boolean setSettings(final int terminalID, final MaterialType[] mat, final short[] values, final int recipe,
			final int op, final int wo, final G2Socket socket) {
		// Reads the current settings first, so that a negative operator or work order keeps the
		// device's current value; a failed or malformed read sends nothing.
		final byte[] temp = getReplyBuffer(Mlan.GET_SETTINGS);

		if (0 != sendCommand(Mlan.GET_SETTINGS, terminalID, null, temp, socket)) {
			return false;
		}
		if (verifyGetSettingsResponse(temp)) {

			final byte[] cmd = new byte[Mlan.getCommandLength(Mlan.SET_SETTINGS)];

			// mat and values need at least 12 entries. Each channel is written as a type byte plus
			// a 16-bit value at 3*i, and COLOR is sent as the ADDITIVE code.
			for (int i = 0; i < 12; i++) {
				// Color is sent as additive
				MaterialType materialType = mat[i];
				if (materialType == MaterialType.COLOR)
					materialType = MaterialType.ADDITIVE;
				cmd[i * 3] = (byte) materialType.getValue();
				Mlan.putUInt16(values[i], cmd, i * 3 + 1);
			}
			Mlan.putUInt16(recipe, cmd, 36);

			// Only the low 24 bits of the work order are sent: 0x012345 becomes bytes 01 23 45.
			// When wo is negative, bytes 45-47 of the current reply are copied instead.
			if (wo >= 0) {
				cmd[38] = (byte) ((wo >> 16) & 0xFF);
				cmd[39] = (byte) ((wo >> 8) & 0xFF);
				cmd[40] = (byte) ((wo >> 0) & 0xFF);
			} else {
				cmd[38] = temp[45];
				cmd[39] = temp[46];
				cmd[40] = temp[47];
			}

			// The operator is sent as 2 bytes. When op is negative, bytes 42-43 of the current
			// reply are copied.
			if (op >= 0) {
				cmd[41] = (byte) ((op >> 8) & 0xFF);
				cmd[42] = (byte) ((op >> 0) & 0xFF);
			} else {
				cmd[41] = temp[42];
				cmd[42] = temp[43];
			}

			final byte[] response = getReplyBuffer(Mlan.SET_SETTINGS);
			final int result = sendCommand(Mlan.SET_SETTINGS, terminalID, cmd, response, socket);
			return (0 == result);
		} else {
			if (debugMode)
				console.logError("Error: Malformed GetSettings response!");
		}
		return false;
	}

	/**
	 * Negative values are rejected before encoding into 4 unsigned bytes.
	 */
	public boolean setThruput(final int id, final long value, final G2Socket socket) {
		if (value < 0)
			return false;

		final byte[] cmd = new byte[4];
		Mlan.putUInt32(value, cmd, 0);
		final byte[] response = getReplyBuffer(Mlan.SET_THRUPUT);
		return (0 == sendCommand(Mlan.SET_THRUPUT, id, cmd, response, socket));
	}

	public boolean setThruputHundreths(final int id, final double value, final G2Socket socket) {
		if (value < 0)
			return false;

		final byte[] cmd = new byte[4];
		final long finalValue = (long) ((Math.round(value * 1000d)) / 1000d);
		Mlan.putUInt32(finalValue, cmd, 0);
		final byte[] response = getReplyBuffer(Mlan.SET_THRUPUT_EXTENDED);
		if (0 == sendCommand(Mlan.SET_THRUPUT_EXTENDED, id, cmd, response, socket)) {
			return true;
		} else
			return false;
	}

	/**
	 * If the GET_YIELD read fails, the value is sent unscaled, and the command is still attempted.
	 */
	public boolean setYield(final int id, long value, final G2Socket socket) {
		// Fetch current yield parameters to check the scaling bit
		final byte[] temp = getReplyBuffer(Mlan.GET_YIELD);
		if (0 == sendCommand(Mlan.GET_YIELD, id, null, temp, socket)) {
			if ((temp[3] & 0x08) == 0x08) {
				value /= 10L;
			}
		}

		final byte[] response = getReplyBuffer(Mlan.SET_YIELD);
		final byte[] cmd = new byte[4];
		Mlan.putUInt32(value, cmd, 0);
		final int returnValue = sendCommand(Mlan.SET_YIELD, id, cmd, response, socket);
		if (0 != returnValue) {
			G2Server.err.println("(MlanServer:setYield) returnValue=" + returnValue);
			G2Server.err.println("(MlanServer:setYield) Error sending yield, machine " + id);
			return false;
		}
		return true;
	}

	/**
	 * The one-byte payload of CYCLE_STATUS_START_STOP picks the action: 2 starts, 1 stops, and 0
	 * queries.
	 */
	public boolean softStart(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.CYCLE_STATUS_START_STOP);
		final int result = sendCommand(Mlan.CYCLE_STATUS_START_STOP, id, new byte[] { 2 }, response, socket);
		return (0 == result);
	}

	public boolean softStop(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.CYCLE_STATUS_START_STOP);
		final int result = sendCommand(Mlan.CYCLE_STATUS_START_STOP, id, new byte[] { 1 }, response, socket);
		return (0 == result);
	}

	/**
	 * Returns byte 2 as a signed byte, so reply values of 128-255 come back negative; -1 means the
	 * exchange failed.
	 */
	public int softStatus(final int id, final G2Socket socket) {
		final byte[] response = getReplyBuffer(Mlan.CYCLE_STATUS_START_STOP);
		if (0 == sendCommand(Mlan.CYCLE_STATUS_START_STOP, id, new byte[] { 0 }, response, socket))
			return response[2];
		else
			return -1;
	}

	/**
	 * The product code is taken from bytes 2-5 and the serial number from bytes 8-13.
	 */
	public final boolean getSerialNum(final int terminalID, final G2Socket socket, final GetSerialNumData data) {
		final byte[] response = getReplyBuffer(Mlan.GET_SERIAL_NUM);
		if (0 != sendCommand(Mlan.GET_SERIAL_NUM, terminalID, null, response, socket))
			return false;

		data.productCode = new String(response, 2, 4, StandardCharsets.US_ASCII);
		data.serialNum = new String(response, 8, 6, StandardCharsets.US_ASCII);
		return true;
	}

	/**
	 * Returns 3, the same code as an I/O failure, when no ComServer was given.
	 */
	private int talk2ComServer(final short cmd, final byte[] request, final byte[] response, final int to)
			throws IOException {
		if (comserver == null)
			return 3;
		return comserver.talk2ComServer(cmd, request, response, to);
	}

	/**
	 * Holds the first G2Socket instance seen for a key; its socket field is the lock object for
	 * that key's exchanges.
	 */
	private static class SocketWrapper {
		final G2Socket socket;

		SocketWrapper(final G2Socket socket) {
			this.socket = socket;
		}
	}

	/**
	 * @param to
	 *            timeout in seconds
	 */
	private int talk2ComServer(final short cmd, final byte[] request, final byte[] response, final int to,
			final G2Socket socket) {
		int result;
		SocketWrapper wrapper;
		// The lookup and insert share one lock, so two threads with equal keys end up with the
		// same wrapper and lock.
		synchronized (socketMap) {
			wrapper = socketMap.get(socket);
			if (wrapper == null) {
				socketMap.put(socket, new SocketWrapper(socket));
				wrapper = socketMap.get(socket);
			}
		}
		synchronized (wrapper.socket) {
			// Opens a new connection for every exchange. Java treats a timeout of 0 as infinite,
			// so with portTO 0 the connect and reads can block indefinitely.
			try (Socket socket2 = new Socket()) {
				try {
					socket2.connect(socket.getSocketAddress(), to * 1000);
				} catch (final IOException ex) {
					// A connect failure returns 5, which sendCommandNoSync does not retry.
					return 5;
				}

				socket2.setSoTimeout(to * 1000);
				final OutputStream os = socket2.getOutputStream();
				os.write(request);
				os.flush();
				final InputStream is = socket2.getInputStream();
				int i = 0;
				// Reads 3 header bytes: the echoed id, the reply code and the first data byte.
				for (; i < 3; i++) {
					response[i] = (byte) (is.read() & 0xFF);
				}
				if (response[0] != request[0]) {
					return 6; // PROTOCOL
				}

				// A short totals reply: move the third byte to the end of the
				// totals block and zero the rest
				if (((cmd == 16 && response[1] == 32) || (cmd == 17 && response[1] == 34))) {
					response[58] = response[2];
					for (i = 2; i < 58; i++) {
						response[i] = 0;
					}
					i++;
				} else if (response[1] != request[1] && response[1] != 0x30)
					return 7;

				for (; i < response.length; i++) {
					response[i] = (byte) (is.read() & 0xFF);
				}

				// Result codes: 2 for a short reply, 4 for a checksum failure, 8 for a 0x30 reply
				// whose byte 2 is not 6, and 0 for success.
				if (i != response.length) {
					// COMS, short msg
					result = 2; // COMS
				} else if (!Mlan.testCheckSum(response, 0, i)) {
					result = 4; // CHECKSUM
				} else if ((response[1] == 0x30) && (response[2] != 6)) {
					result = 8; // Not acknowledged
				} else {
					// Received everything, no errors
					result = 0; // OK
				}
			} catch (final SocketTimeoutException e) {
				result = 1; // TIMEOUT
			} catch (final IOException e) {
				result = 3; // COMS
			}
			return result;
		}
	}

	/**
	 * Builds the command packet and sends it, retrying on failure.
	 * 
	 * @param cmd
	 *            the type of command to send
	 * @param id
	 *            the ID of the terminal
	 * @param data
	 *            the data payload of the command
	 * @param result
	 *            where to place the response to the command, the response is
	 *            always the size allocated for the command
	 * @param retries
	 *            the number of times to retry
	 * @param timeout
	 *            the amount of time to wait for the response
	 * @return a value indicating the success of the command
	 */
	private int sendCommandNoSync(final short cmd, final int id, final byte[] data, final byte[] result,
			final int retries, final int timeout, final G2Socket socket) {

		// Ids outside 0-255 return 3 without sending anything.
		if (id < 0 || id > 255)
			return 3; // COMS
		// Packet layout: id, command, commandLen-3 payload bytes, then a checksum over all
		// preceding bytes. A non-null payload must supply at least commandLen-3 bytes; a null
		// payload leaves those bytes zero.
		final short commandLen = Mlan.getCommandLength(cmd);
		final byte[] command = new byte[commandLen];
		command[0] = (byte) (id & 0xFF); // id
		command[1] = (byte) (cmd & 0xFF); // cmd
		if (data != null && commandLen - 3 >= 0)
			System.arraycopy(data, 0, command, 2, commandLen - 3); // data
		command[command.length - 1] = Mlan.calcCheckSum(command, 0, command.length - 1);

		int i = 0;
		int into = 3;

		try {
			while (true) {
				// Returns the last attempt's result, or 3 if shutdown was set before any attempt.
				if (shutdown)
					return into;

				if (debugMode) {
					if (console.isLogEnabled(id)) {
						console.logOutput(socket + ":" + id + "->" + Mlan.getCommandName(cmd));
						console.logOutput(command);
					}
				}

				// "comport" routes to the ComServer and any other non-empty hostname to TCP. An
				// empty hostname sends nothing, leaving into at 3 until the attempts run out.
				if ("comport".equals(socket.hostname)) {
					into = talk2ComServer(cmd, command, result, timeout);
				} else if (socket.hostname.length() > 0) {
					into = talk2ComServer(cmd, command, result, timeout, socket);
				}

				if (debugMode && console.isLogEnabled(id)) {
					if (into == 0)
						console.logInput(result);
					console.logInput(id + "<-result=" + Mlan.getResultName(into));
				}
				// Stops on success, on a connect failure (5), or once the attempt count reaches
				// retries. With retries 4, a device that keeps timing out is tried 4 times; with 0
				// or 1, it is tried once.
				if ((0 == into) || (5 == into) || (++i >= retries))
					break;
			}
		} catch (final IOException e) {
			G2Server.debug.println("MlanServer:sendCommand");
			e.printStackTrace(G2Server.debug);
			into = 3;
		}

		return into;
	}

	/**
	 * Synchronized access to sendCommandNoSync
	 */
	private synchronized int sendCommandSync(final short cmd, final int id, final byte[] data, final byte[] result,
			final int retries, final int timeout, final G2Socket socket) {
		return sendCommandNoSync(cmd, id, data, result, retries, timeout, socket);
	}

	/**
	 * In debug mode, every command through this instance runs under the instance lock, one at a
	 * time. Otherwise only the per-socket lock in the TCP path orders exchanges.
	 */
	private int sendCommand(final short cmd, final int id, final byte[] data, final byte[] result, final int retries,
			final int timeout, final G2Socket socket) {
		if (debugMode)
			return sendCommandSync(cmd, id, data, result, retries, timeout, socket);
		else
			return sendCommandNoSync(cmd, id, data, result, retries, timeout, socket);
	}

	/**
	 * Uses the configured retries and portTO, which are both 0 when the server was built without a
	 * MlanDac.
	 */
	private int sendCommand(final short cmd, final int id, final byte[] data, final byte[] result,
			final G2Socket socket) {
		return sendCommand(cmd, id, data, result, this.retries, this.portTO, socket);
	}

	/**
	 * Sets the flag first so that retry loops stop before the ComServer is shut down.
	 */
	public void shutdown() {
		shutdown = true;
		if (comserver != null)
			comserver.shutdown();
	}

	public int getDeviceType() {
		return DeviceManager.MLANSERVER;
	}

	/**
	 * The four listed types, including NONE, get 1000 ms; every other type gets 500 ms.
	 */
	public static int GetMlanDelay(final DeviceType deviceType) {
		// These device types use the slower delay
		boolean useFastDelay = true;

		if (deviceType == DeviceType.WSB12_12 || deviceType == DeviceType.WSB12_4 || deviceType == DeviceType.LIW12
				|| deviceType == DeviceType.NONE)
			useFastDelay = false;

		return useFastDelay ? MLAN_DELAY_FAST : MLAN_DELAY;
	}
}
