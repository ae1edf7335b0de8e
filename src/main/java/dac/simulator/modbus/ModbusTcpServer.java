/*
 * Serves a simulated device over Modbus TCP. start binds a server channel and runs an accept
 * thread, which starts one handler thread per client. Each handler reads MBAP-framed requests and
 * dispatches the PDU by function code to read or write code backed by a ModbusRegisterBank. It
 * then frames the reply with the same transaction and unit IDs. Lifecycle and handler threads
 * share the running flag and the active-client list, and start always calls stop first. Every
 * event goes through log, which prints, keeps a capped history and notifies listeners.
 */
package dac.simulator.modbus;

import dac.simulator.CrankinJuice;
import dac.simulator.WSBSimulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Minimal Modbus TCP server exposing a live WSBSimulator over holding registers.
 * One handler thread per accepted client.
 *
 * Supported functions: FC03 (read holding), FC04 (read input as holding),
 * FC06 (write single), FC16 (write multiple). Writes go through
 * ModbusRegisterBank.
 */
public class ModbusTcpServer {

    /**
     * Function codes that processPdu dispatches on; any other code gets an illegal-function
     * exception reply.
     */
    private static final int FC_READ_HOLDING  = 0x03;
    private static final int FC_READ_INPUT    = 0x04;
    private static final int FC_WRITE_SINGLE  = 0x06;
    private static final int FC_WRITE_MULTIPLE = 0x10;

    /**
     * Exception codes placed in the second byte of an exception reply built by exception().
     */
    private static final int EX_ILLEGAL_FUNCTION = 0x01;
    private static final int EX_ILLEGAL_VALUE    = 0x03;

    /** Close idle clients after this many ms without a request. {@code 0} = never time out. */
    private static final int IDLE_READ_TIMEOUT_MS = 0;

    /**
     * Cap on logHistory; log drops the oldest lines once the list exceeds it, so late listeners
     * replay at most this many.
     */
    private static final int MAX_LOG_LINES = 500;

    public interface LogListener {
        void modbusLog(String message);
    }

    private final CrankinJuice wsb;
    private final ModbusRegisterBank bank;
    /**
     * Shared stop signal read by the accept loop and every client loop; clearing it also silences
     * errors caused by a deliberate shutdown.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Source of client IDs for log lines and thread names; incrementAndGet makes the first client
     * #1.
     */
    private final AtomicInteger clientSeq = new AtomicInteger(0);
    private final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    /**
     * Plain ArrayList, so every read and write of it synchronizes on the list itself.
     */
    private final List<String> logHistory = new ArrayList<>();
    /**
     * Copy-on-write so stop can iterate and close sockets while handler threads remove themselves
     * in their finally blocks.
     */
    private final List<Socket> activeClients = new CopyOnWriteArrayList<>();

    private volatile int listenPort = 502;
    private ServerSocketChannel server;
    private Thread acceptThread;

    public ModbusTcpServer(CrankinJuice wsb, WSBSimulator simulator) {
        this.wsb = wsb;
        this.bank = new ModbusRegisterBank(wsb, simulator);
    }

    public ModbusRegisterBank getBank() {
        return bank;
    }

    /**
     * Null listeners are ignored. A new listener first receives the whole retained history under
     * the history lock, then only new lines.
     */
    public void addLogListener(LogListener listener) {
        if (listener == null) {
            return;
        }
        logListeners.add(listener);
        synchronized (logHistory) {
            for (String line : logHistory) {
                listener.modbusLog(line);
            }
        }
    }

    public void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    /**
     * Restarting is safe because stop runs first and tears down any previous channel, clients and
     * accept thread. If bind fails, the channel is closed and nulled before the exception is
     * rethrown, so isRunning stays false and describeBindError can turn the exception into a
     * message.
     */
    public synchronized void start(int listenPort) throws IOException {
        stop();
        this.listenPort = listenPort;

        server = ServerSocketChannel.open();
        try {
            server.socket().bind(new InetSocketAddress(this.listenPort));
        } catch (IOException | RuntimeException e) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
            throw e;
        }

        // The flag is set before the thread starts so the accept loop's first check passes.
        running.set(true);
        acceptThread = new Thread(this::acceptLoop, "ModbusTCP-Accept-" + this.listenPort);
        acceptThread.setDaemon(true);
        acceptThread.start();

        log("Starting Modbus TCP Server listening on port: " + this.listenPort
            + " (device ID " + wsb.getDevId() + ")");
    }

    /**
     * The flag is cleared first so the accept and client threads treat the socket errors caused by
     * the closes below as a shutdown and do not log them. Closing the channel unblocks accept, and
     * closing each client socket unblocks its blocked read. The join waits at most one second. The
     * "stopped" line is logged only when the server was actually running, so the stop call inside
     * start stays quiet.
     */
    public synchronized void stop() {
        boolean wasRunning = running.getAndSet(false);
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        for (Socket s : activeClients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        activeClients.clear();
        if (acceptThread != null) {
            try {
                acceptThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            acceptThread = null;
        }
        if (wasRunning) {
            log("Modbus TCP Server stopped for ID: " + wsb.getDevId());
        }
    }

    /**
     * All three must hold: the flag alone stays true briefly if the channel is closed elsewhere.
     */
    public boolean isRunning() {
        return running.get() && server != null && server.isOpen();
    }

    public int getListenPort() {
        return listenPort;
    }

    public void clearLog() {
        synchronized (logHistory) {
            logHistory.clear();
        }
    }

    /**
     * Listener exceptions are swallowed so one faulty listener cannot stop the others or the
     * calling network thread. Listeners are called outside the history lock.
     */
    public void log(String message) {
        String line = timestamp() + " " + message;
        System.out.println(line);
        synchronized (logHistory) {
            logHistory.add(line);
            while (logHistory.size() > MAX_LOG_LINES) {
                logHistory.remove(0);
            }
        }
        for (LogListener l : logListeners) {
            try {
                l.modbusLog(line);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A fresh formatter on each call, so log calls from several threads share no formatter state.
     */
    private static String timestamp() {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    // ------------------------------------------------------------------ threads

    private void acceptLoop() {
        // Loops until stop clears the flag. Closing the channel makes accept throw, and with the
        // flag already false the error is not logged and the loop ends on its next check. A
        // SocketException always ends the loop, while other errors are logged and accepting
        // continues.
        while (running.get()) {
            try {
                SocketChannel channel = server.accept();
                if (channel != null) {
                    Socket client = channel.socket();
                    client.setTcpNoDelay(true);
                    // With IDLE_READ_TIMEOUT_MS at 0, reads block without limit, and the
                    // SocketTimeoutException handler in runClient is reached only if this value is
                    // made positive.
                    client.setSoTimeout(IDLE_READ_TIMEOUT_MS);
                    int id = clientSeq.incrementAndGet();
                    String remote = formatRemote(client);
                    // The socket is registered before its thread starts so a stop in between still
                    // closes it.
                    activeClients.add(client);
                    log("Client #" + id + " connected from " + remote);
                    Thread t = new Thread(() -> runClient(id, remote, client),
                            "ModbusTCP-Client-" + id);
                    t.setDaemon(true);
                    t.start();
                }
            } catch (SocketException e) {
                if (running.get()) {
                    log("Accept loop stopped: " + e.getMessage());
                }
                break;
            } catch (Exception e) {
                if (running.get()) {
                    log("Accept error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles one connection until EOF, a malformed header, an I/O error or shutdown. The finally
     * block always unregisters and closes the socket, whichever way the loop ends.
     */
    private void runClient(int clientId, String remote, Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // MBAP header: transaction ID (2 bytes), protocol ID (2, must be 0), length (2) and
            // unit ID (1), all big-endian.
            byte[] mbap = new byte[7];
            while (running.get() && !client.isClosed()) {
                if (!readFully(in, mbap, 0, 7)) {
                    log("Client #" + clientId + " disconnected (" + remote + ")");
                    break;
                }
                int transactionId = ((mbap[0] & 0xFF) << 8) | (mbap[1] & 0xFF);
                int protocolId = ((mbap[2] & 0xFF) << 8) | (mbap[3] & 0xFF);
                int length = ((mbap[4] & 0xFF) << 8) | (mbap[5] & 0xFF);
                int unitId = mbap[6] & 0xFF;

                if (protocolId != 0 || length < 2) {
                    log("Client #" + clientId + " bad MBAP (protocol=" + protocolId
                            + " length=" + length + ") — closing");
                    break;
                }
                // The length field counts the unit ID plus the PDU, hence minus one. For example,
                // an FC03 request has length 6, giving pduLen 5: function code, address and
                // quantity. 253 is the Modbus limit on PDU size.
                int pduLen = length - 1;
                if (pduLen < 1 || pduLen > 253) {
                    log("Client #" + clientId + " invalid PDU length " + pduLen + " — closing");
                    break;
                }
                byte[] pdu = new byte[pduLen];
                if (!readFully(in, pdu, 0, pduLen)) {
                    log("Client #" + clientId + " disconnected mid-PDU (" + remote + ")");
                    break;
                }

                // Protocol-level problems in a well-framed request come back as exception PDUs and
                // keep the connection open. Only framing errors close it.
                byte[] response = processPdu(pdu);
                logRequest(clientId, unitId, transactionId, pdu, response);

                // The reply echoes the transaction and unit IDs so the client can match it. For an
                // FC03 read of 2 registers the response PDU is 6 bytes, so outLen is 7 and the
                // frame is 13 bytes.
                byte[] frame = new byte[7 + response.length];
                frame[0] = (byte) ((transactionId >>> 8) & 0xFF);
                frame[1] = (byte) (transactionId & 0xFF);
                frame[2] = 0;
                frame[3] = 0;
                int outLen = 1 + response.length;
                frame[4] = (byte) ((outLen >>> 8) & 0xFF);
                frame[5] = (byte) (outLen & 0xFF);
                frame[6] = (byte) unitId;
                System.arraycopy(response, 0, frame, 7, response.length);
                out.write(frame);
                out.flush();
            }
        } catch (SocketTimeoutException e) {
            log("Client #" + clientId + " idle timeout (" + remote + ")");
        } catch (IOException e) {
            if (running.get()) {
                log("Client #" + clientId + " I/O: " + e.getMessage());
            }
        } finally {
            activeClients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only decodes the request for the log line and never affects the reply. Short requests fall
     * through to the generic "FC=... bytes" form. The outcome is EXCEPTION when the reply's first
     * byte has the high bit set, as exception() produces.
     */
    private void logRequest(int clientId, int unitId, int transactionId,
            byte[] request, byte[] response) {
        int fc = request.length > 0 ? request[0] & 0xFF : -1;
        String desc;
        if ((fc == FC_READ_HOLDING || fc == FC_READ_INPUT) && request.length >= 5) {
            int modbusAddr = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
            int qty = ((request[3] & 0xFF) << 8) | (request[4] & 0xFF);
            int docReg = ModbusMap.toDocumentedRegister(modbusAddr);
            desc = String.format("FC%02d read addr=%d (reg %d) qty=%d",
                    fc, modbusAddr, docReg, qty);
        } else if (fc == FC_WRITE_SINGLE && request.length >= 5) {
            int modbusAddr = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
            int val = ((request[3] & 0xFF) << 8) | (request[4] & 0xFF);
            int docReg = ModbusMap.toDocumentedRegister(modbusAddr);
            desc = String.format("FC06 write addr=%d (reg %d) value=%d",
                    modbusAddr, docReg, val);
        } else if (fc == FC_WRITE_MULTIPLE && request.length >= 6) {
            int modbusAddr = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
            int qty = ((request[3] & 0xFF) << 8) | (request[4] & 0xFF);
            int docReg = ModbusMap.toDocumentedRegister(modbusAddr);
            desc = String.format("FC16 write addr=%d (reg %d) qty=%d", modbusAddr, docReg, qty);
        } else if (fc >= 0x80) {
            desc = String.format("exception FC=%02X", fc);
        } else {
            desc = String.format("FC=%d (%d bytes)", fc, request.length);
        }

        boolean error = response.length > 0 && (response[0] & 0x80) != 0;
        log(String.format("Client #%d unit=%d txn=%d %s -> %s",
                clientId, unitId, transactionId, desc, error ? "EXCEPTION" : "OK"));
    }

    /**
     * Returns false on end of stream, even after a partial read, so callers treat a truncated
     * header or PDU as a disconnect.
     */
    private static boolean readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = in.read(buf, off + read, len - read);
            if (n < 0) {
                return false;
            }
            read += n;
        }
        return true;
    }

    /**
     * Any failure while reading the peer address yields "unknown" so logging never breaks
     * connection setup.
     */
    private static String formatRemote(Socket socket) {
        try {
            if (socket.getInetAddress() == null) {
                return "unknown";
            }
            return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        } catch (Exception e) {
            return "unknown";
        }
    }

    // ------------------------------------------------------------------ PDU

    private byte[] processPdu(byte[] pdu) {
        if (pdu.length < 1) {
            return exception(0, EX_ILLEGAL_FUNCTION);
        }
        int fc = pdu[0] & 0xFF;
        switch (fc) {
        case FC_READ_HOLDING:
        case FC_READ_INPUT:
            return readRegisters(fc, pdu, fc == FC_READ_INPUT);
        case FC_WRITE_SINGLE:
            return writeSingle(pdu);
        case FC_WRITE_MULTIPLE:
            return writeMultiple(pdu);
        default:
            return exception(fc, EX_ILLEGAL_FUNCTION);
        }
    }

    /**
     * FC04 is served from the same holding registers through bank.readHolding. Each Modbus address
     * is mapped to a documented register one at a time, so a block of qty registers is read in
     * order. The 125 limit keeps the byte count (qty*2, at most 250) within one byte. For example,
     * qty 3 gives an 8-byte reply: FC, byte count 6, then three big-endian values.
     */
    private byte[] readRegisters(int fc, byte[] pdu, boolean inputAsHolding) {
        if (pdu.length < 5) {
            return exception(fc, EX_ILLEGAL_VALUE);
        }
        int modbusAddr = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        int qty = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
        if (qty < 1 || qty > 125) {
            return exception(fc, EX_ILLEGAL_VALUE);
        }
        byte[] resp = new byte[2 + qty * 2];
        resp[0] = (byte) fc;
        resp[1] = (byte) (qty * 2);
        for (int i = 0; i < qty; i++) {
            int docReg = ModbusMap.toDocumentedRegister(modbusAddr + i);
            int val = inputAsHolding ? bank.readHolding(docReg) : bank.readHolding(docReg);
            resp[2 + i * 2] = (byte) ((val >>> 8) & 0xFF);
            resp[3 + i * 2] = (byte) (val & 0xFF);
        }
        return resp;
    }

    /**
     * A refused write (writeHolding returns false) becomes an illegal-value exception. On success
     * the request's address and value bytes are echoed back.
     */
    private byte[] writeSingle(byte[] pdu) {
        if (pdu.length < 5) {
            return exception(FC_WRITE_SINGLE, EX_ILLEGAL_VALUE);
        }
        int modbusAddr = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        int value = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
        int docReg = ModbusMap.toDocumentedRegister(modbusAddr);
        if (!bank.writeHolding(docReg, value)) {
            return exception(FC_WRITE_SINGLE, EX_ILLEGAL_VALUE);
        }
        return new byte[] { (byte) FC_WRITE_SINGLE, pdu[1], pdu[2], pdu[3], pdu[4] };
    }

    /**
     * The 123 limit gives at most 246 data bytes. The byte count must equal qty*2 and be fully
     * present. Registers are written in order and the loop stops at the first refusal, leaving the
     * earlier ones written. On success the reply echoes the address and quantity.
     */
    private byte[] writeMultiple(byte[] pdu) {
        if (pdu.length < 6) {
            return exception(FC_WRITE_MULTIPLE, EX_ILLEGAL_VALUE);
        }
        int modbusAddr = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        int qty = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
        int byteCount = pdu[5] & 0xFF;
        if (qty < 1 || qty > 123 || byteCount != qty * 2 || pdu.length < 6 + byteCount) {
            return exception(FC_WRITE_MULTIPLE, EX_ILLEGAL_VALUE);
        }
        for (int i = 0; i < qty; i++) {
            int value = ((pdu[6 + i * 2] & 0xFF) << 8) | (pdu[7 + i * 2] & 0xFF);
            int docReg = ModbusMap.toDocumentedRegister(modbusAddr + i);
            if (!bank.writeHolding(docReg, value)) {
                return exception(FC_WRITE_MULTIPLE, EX_ILLEGAL_VALUE);
            }
        }
        return new byte[] { (byte) FC_WRITE_MULTIPLE, pdu[1], pdu[2], pdu[3], pdu[4] };
    }

    /**
     * Sets the high bit of the function code, so FC03 becomes 0x83, and appends the exception
     * code.
     */
    private static byte[] exception(int fc, int code) {
        return new byte[] { (byte) (fc | 0x80), (byte) code };
    }

    /**
     * Maps the exception from a failed start to a user-facing message. IllegalArgumentException is
     * what InetSocketAddress throws for a port outside 0 to 65535.
     */
    public static String describeBindError(int port, Exception e) {
        if (e instanceof BindException) {
            return "Error -- Modbus TCP port already in use: " + port;
        }
        if (e instanceof IllegalArgumentException) {
            return "Error -- Modbus TCP port out of range: " + port;
        }
        if (e instanceof SocketException) {
            return "Error -- can't open Modbus TCP port: " + port;
        }
        return "Error -- can't open Modbus TCP port: " + port;
    }
}
