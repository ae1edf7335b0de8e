/*
 * Runs a Modbus TCP server for a simulated blender on a free local port and talks to it over a
 * real socket. setUp loads the device with known values, starts the server and connects to it.
 * call wraps each request PDU in an MBAP header and strips the header from the reply, and read
 * decodes a register-read reply into unsigned 16-bit values. The tests check register addresses
 * against the loaded values and check that writes change the device.
 */
package dac.simulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.simulator.modbus.ModbusTcpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The documented register map, read and written over Modbus TCP against a simulated blender. */
class ModbusMapTest {
	private CrankinJuice wsb;
	private ModbusTcpServer server;
	private Socket socket;

	@BeforeEach
	void setUp() throws Exception {
		wsb = new CrankinJuice();
		wsb.setId(7);
		wsb.setSoftwareType(12);
		wsb.setMaxThroughput(2268000L);
		wsb.setParameter("CPL", 55);
		wsb.setParameter("3WT", 1234);
		wsb.setTotal(0, 0x12345678L);
		server = new ModbusTcpServer(wsb, null);
		int port;
		// Binding a ServerSocket to port 0 picks a free port; it is closed right away so the
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server.start(port);
		socket = new Socket("127.0.0.1", port);
		// A five-second read timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(5000);
	}

	@AfterEach
	void tearDown() throws Exception {
		socket.close();
		server.stop();
	}

	/** Sends one PDU in an MBAP frame and returns the reply PDU. */
	private byte[] call(byte[] pdu) throws Exception {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// MBAP header: transaction id 1, protocol id 0, then a length that counts the unit id plus
		// the PDU, then unit id 1.
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(pdu.length + 1);
		out.writeByte(1);
		out.write(pdu);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		in.readShort();
		in.readShort();
		// The reply's length field includes the unit id byte, which is read and discarded before
		// the PDU.
		byte[] reply = new byte[in.readUnsignedShort() - 1];
		in.readByte();
		in.readFully(reply);
		return reply;
	}

	private int[] read(int fc, int addr, int qty) throws Exception {
		ByteBuffer r = ByteBuffer.wrap(call(ByteBuffer.allocate(5).put((byte) fc).putShort((short) addr)
				.putShort((short) qty).array()));
		assertEquals(fc, r.get());
		// The byte count after the function code is halved to give the register count, for example
		// 6 bytes for 3 registers; masking with 0xFFFF keeps values above 0x7FFF positive.
		int[] v = new int[r.get() / 2];
		for (int i = 0; i < v.length; i++)
			v[i] = r.getShort() & 0xFFFF;
		return v;
	}

	@Test
	void readsTheDocumentedRegisters() throws Exception {
		// Addresses are zero-based, one below the register numbers in the comments; 7 and 12 are
		// the id and software type set in setUp.
		assertArrayEquals(new int[] { 7, 2, 12 }, read(3, 0, 3)); // 40001-40003
		// The total 0x12345678 is split across two registers, high word first: 0x1234, then
		// 0x5678.
		assertArrayEquals(new int[] { 0x1234, 0x5678 }, read(4, 13, 2)); // 40014-40015 total 1
		assertArrayEquals(new int[] { 55 }, read(3, 236, 1)); // 40237 = global CPL
		// The address is 400 + 64 + 5 = 469, where the 3WT value of 1234 must appear.
		assertArrayEquals(new int[] { 1234 }, read(3, 400 + 2 * 32 + 5, 1)); // hopper 3 WT
		// The two '0' characters are packed into one register with the first in the high byte,
		// giving 0x3030.
		assertArrayEquals(new int[] { ('0' << 8) | '0' }, read(3, 16000, 1)); // 16001 serial "00"
	}

	@Test
	void writesGoToTheBlender() throws Exception {
		// FC06 writes a single register: address 106 (0x006A) is given 33.
		call(new byte[] { 6, 0, 106, 0, 33 }); // FC06 40107 recipe = 33
		assertEquals(33, wsb.getRecipeNumber());
		// FC16 writes 2 registers from address 110 using 4 data bytes: 0x0096 = 150 goes to
		// setting 0 and 0x02BC = 700 to setting 1.
		call(new byte[] { 16, 0, 110, 0, 2, 4, 0, (byte) 150, 2, (byte) 188 }); // FC16 40111-40112
		assertEquals(150, wsb.getSetting(0));
		assertEquals(700, wsb.getSetting(1));
		// An invalid weight unit is refused with exception 3 and leaves the unit alone.
		assertArrayEquals(new byte[] { (byte) 0x86, 3 }, call(new byte[] { 6, 0, 100, 0, 3 }));
		assertEquals(0, wsb.getWeightUnit());
	}
}
