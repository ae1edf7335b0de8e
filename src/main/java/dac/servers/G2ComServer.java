/*
 * Fills the current command's response buffer from the serial port as data-available events
 * arrive. tbr counts the bytes stored so far and is shared with the ComServer code that waits for
 * the reply. When the buffer is full, the waiting thread is woken by interrupting it.
 */
package dac.servers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;

class G2ComServer extends ComServer implements SerialPortDataListener {

    private long lastExceptionTime = 0L;

    G2ComServer(String portname, int baudRate) throws IOException {
        if (!this.openComPort(portname, baudRate)) {
            G2Server.err.println("Failed to open " + portname);
        }
        this.serialPort.addDataListener(this);
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }
        // Without a response buffer, the incoming bytes are left unread in the stream.
        if (this.response != null) {
            int size = this.response.data.length;
            synchronized (this.response.data) {
                byte[] data = this.response.data;
                try {
                    // Reading stops once the buffer is full, even if more bytes are waiting.
                    while (this.tbr < size && this.serialInStream.available() > 0) {
                        data[this.tbr++] = (byte)(this.serialInStream.read() & 255);
                    }
                    // For command 16 with second byte 32, or command 17 with second byte 34, a
                    // short reply is spread into the full layout: byte 2 moves to index 58,
                    // indices 2 to 57 are zeroed, and tbr becomes 59. This needs a buffer of at
                    // least 59 bytes.
                    if (this.tbr >= 3 && (this.commandCode == 16 && data[1] == 32 || this.commandCode == 17 && data[1] == 34)) {
                        data[58] = data[2];
                        this.tbr = 2;
                        while (this.tbr < 58) {
                            data[this.tbr] = 0;
                            ++this.tbr;
                        }
                        ++this.tbr;
                    }
                } catch (IOException ioe) {
                    // Errors are logged at most once per 5 minutes, with a stack trace only when
                    // 10 hours have passed since the last logged one.
                    long l = System.currentTimeMillis();
                    if (l - this.lastExceptionTime > 300000L) {
                        G2Server.debug.println("(G2ComServer:serialEvent)");
                        if (l - this.lastExceptionTime > 36000000L) {
                            ioe.printStackTrace(G2Server.debug);
                        }
                        this.lastExceptionTime = l;
                    }
                }
            }
            if (this.tbr >= size) {
                this.currentThread.interrupt();
            }
        }
    }

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }
}
