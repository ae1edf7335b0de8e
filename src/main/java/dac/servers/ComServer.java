/*
 * Opens a serial port and runs one command/response exchange at a time over it. openComPort must
 * succeed first, or talk2ComServer finds null streams and returns 3. talk2ComServer drains stale
 * input, writes the command and sleeps for the whole timeout. It never reads the port itself:
 * after the wait it only checks tbr and the dacResponse buffer for byte count, checksum and
 * acknowledgement, and returns a numeric status. shutdown closes the streams and then the port.
 */
package dac.servers;

import com.fazecast.jSerialComm.SerialPort;
import com.peldalin.mlan.Mlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Communications Server. Sends a command over a serial port and checks the
 * response that is collected into the current {@link Response}.
 */
abstract class ComServer {

	protected static class Response {
		final byte[] data;

		Response(byte[] data) {
			this.data = data;
		}
	}

	SerialPort serialPort;
	InputStream serialInStream;
	OutputStream serialOutStream;
	int respLen;
	Response response;
	int tbr;
	short commandCode;
	protected Thread currentThread;

	boolean openComPort(String port, int baud) throws IOException {

		serialPort = SerialPort.getCommPort(port);
		if (!serialPort.openPort(2000)) {
			return false;
		}
		// 8 data bits, one stop bit and parity code 0, which is no parity in jSerialComm.
		serialPort.setComPortParameters(baud, 8, 1, 0);
		serialOutStream = serialPort.getOutputStream();
		serialInStream = serialPort.getInputStream();
		return true;
	}

	synchronized int talk2ComServer(short commandCode, byte[] dacCommand, byte[] dacResponse, int timeout) throws IOException {


		if ((serialInStream == null) || (serialOutStream == null)) {
			return 3;
		}

		short dacResponseLen = Mlan.getResponseLength(commandCode);

		currentThread = Thread.currentThread();
		this.commandCode = commandCode;
		tbr = 0;
		response = new Response(dacResponse);


		// Discards bytes already waiting so an earlier reply is not counted as this one.
		serialInStream.skip(serialInStream.available());
		serialOutStream.write(dacCommand);
		serialOutStream.flush();

		try {
			// timeout is in seconds and the full period is always waited; an interrupt only ends
			// the wait early.
			Thread.sleep(timeout * 1000);
		} catch (InterruptedException e) {
		}

		// reset the response
		synchronized (response.data) {
			response = null;
		}

		// Status codes: 1 nothing received, 2 byte count differs from the length Mlan gives for
		// commandCode, 4 checksum failed, 7 acknowledgement missing.
		if (tbr == 0) {
			return 1; // timeout
		}

		if (tbr != dacResponseLen) {
			return 2;
		}

		if (!Mlan.testCheckSum(dacResponse, 0, dacResponseLen)) {
			return 4;
		}

		// a '0' response must carry an ACK (6)
		if ((dacResponse[1] == '0') && (dacResponse[2] != 6)) {
			return 7;
		}

		return 0;
	}

	public void shutdown() {
		// Nested finally blocks make the input stream and the port close even when an earlier
		// close throws.
		try {
			try {
				if (serialOutStream != null) {
					serialOutStream.close();
					serialOutStream = null;
				}
			} finally {
				try {
					if (serialInStream != null) {
						serialInStream.close();
						serialInStream = null;
					}
				} finally {
					if (serialPort != null) {
						serialPort.removeDataListener();
						serialPort.closePort();
						serialPort = null;
					}
				}
			}
		} catch (IOException e) {
			G2Server.debug.println("(ComServer.shutdown)");
			e.printStackTrace(G2Server.debug);
		}
	}
}
