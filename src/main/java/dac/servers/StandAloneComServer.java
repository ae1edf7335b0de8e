package dac.servers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.peldalin.mlan.Mlan;

import dac.util.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Bridges a TCP server socket to a serial port: a command read from a
 * socket connection is written to the serial port and the response
 * coming back from the serial port is relayed to the socket.
 */
public class StandAloneComServer extends ComServer implements SerialPortDataListener, Runnable {

    private ServerSocket comServerSocket;
    private OutputStream socketOut;
    private volatile boolean shutdown;
    
    /**
     * args is "COMx:port:baudrate". Fewer than three parts throws IllegalArgumentException; a
     * non-numeric port or baud throws NumberFormatException. The socket is bound first and closed
     * again if the serial port fails to open, which throws PortOpenException, or does not exist.
     */
    public StandAloneComServer(String args) throws IOException {
        String[] parts = args.split(":");
        
        if (parts.length < 3) {
            throw new IllegalArgumentException("Must specify COMx:port:baudrate");
        }
        
        String comKey = parts[0];
        String comPort = parts[1];
        int baud = Integer.parseInt(parts[2]);
        
        comServerSocket = new ServerSocket(Integer.parseInt(comPort));
        
        boolean opened;
        try {
            opened = openComPort(comKey, baud);
        } catch (RuntimeException e) {
            // no such port: free the TCP port for the next try
            comServerSocket.close();
            throw e;
        }
        
        if (opened) {
            serialPort.addDataListener(this);
        } else {
            comServerSocket.close();
            throw new PortOpenException(comKey, serialPort.getLastErrorCode());
        }
    }

    /**
     * The serial port did not open; inUse tells a port held by another program (lock busy, or
     * access denied on Windows).
     */
    public static class PortOpenException extends IOException {
        private static final long serialVersionUID = 1L;
        public final boolean inUse;

        PortOpenException(String port, int error) {
            super("Cannot open " + port + " (error " + error + ")");
            inUse = error == 11 || error == 16 || (Util.isWindows() && error == 5);
        }
    }
    
    @Override
    public void run() {
        // One command at a time; the command must fit in 1024 bytes.
        byte[] inBytes = new byte[1024];
        int len = 0;
        
        while (!shutdown) {
            Socket socket = null;
            try {
                
                try {
                    socket = comServerSocket.accept();
                } catch (SocketException e) {
                    continue;
                }
                
                long startTime = System.currentTimeMillis();
                
                socketOut = socket.getOutputStream();
                DataInputStream socketIn = new DataInputStream(socket.getInputStream());
                int bytesRead = 0;
                long last = System.currentTimeMillis();
                
                // read header
                while (((last - startTime) < 2000) && (bytesRead < 3)) {
                    // Polls available(), so the 2 s deadline from accept is checked between bytes
                    // instead of blocking in a read.
                    if (socketIn.available() > 0) {
                        inBytes[bytesRead] = (byte)socketIn.readUnsignedByte();
                        bytesRead++;
                        // Byte 1 is the command code. It sets the command and response lengths,
                        // resets the relayed count, and records this thread for serialEvent to
                        // interrupt.
                        if (bytesRead == 2) {
                            commandCode = (short) (inBytes[1] & 0xFF);
                            len = Mlan.getCommandLength(commandCode);
                            respLen = Mlan.getResponseLength(commandCode);
                            tbr = 0;
                            currentThread = Thread.currentThread();
                        }
                    }
                    
                    last = System.currentTimeMillis();
                }
                
                if ((last - startTime) > 2000) {
                    // client too slow
                    socket.close();
                    continue;
                }
                
                // read payload
                while (((last - startTime) < 2000) && (bytesRead < len)) {
                    // len counts from byte 0, so the header bytes already read are part of it.
                    if (socketIn.available() > 0) {
                        inBytes[bytesRead++] = (byte)socketIn.readUnsignedByte();
                    }
                    
                    last = System.currentTimeMillis();
                }
                
                if (bytesRead < len) {
                    // client too slow
                    socket.close();
                    continue;
                }
                
                serialOutStream.write(inBytes, 0, len);
                
                last = System.currentTimeMillis();

                try {
                    // wait for the response; serialEvent interrupts this
                    // thread once the whole response has been relayed
                    if ((startTime + 2000) - last > 0) {
                        // Sleeps up to 2 s; an interrupt from serialEvent ends it early, and the
                        // catch clears the flag.
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {}
                
                // The response must be relayed before this close; a later write from serialEvent
                // fails and is printed.
                socketOut.close();
                socketIn.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e2) {}
                }
            }
        }
    }
    
    @Override
    public void shutdown() {
        shutdown = true;
        
        try {
            if (comServerSocket != null) {
                comServerSocket.close();
                comServerSocket = null;
            }
        } catch (IOException e) {}
        
        super.shutdown();
    }
    
    public static void main(String args[]) {
        
        // args are in form comKey:port:baudRate
        // i.e. "COM1:1234:9600"
        if (args.length < 1) {
            // At most two bridges start, one thread each; further arguments are ignored.
            System.out.println("Usage: COMx:<port>:<baud rate> COMx:<port>:<baud rate>");
            System.exit(0);
        }
        
        try {
            new Thread(new StandAloneComServer(args[0])).start();
            
            if (args.length > 1) {
                new Thread(new StandAloneComServer(args[1])).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serialEvent(SerialPortEvent event)  {
        if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
            return;
        }
        
        short byteCount = 0;
        int b;

        byteCount = (short) respLen;
            
        try {
            // For commands 16 and 17 a short response (no new totals) is relayed as its 3 bytes.
            if ((commandCode == 16) || (commandCode == 17)) {
                while ((tbr < byteCount) && (serialInStream.available() > 0)) {
                    if (tbr == 1) {
                        // if byte 1 is 0x20 (command 16) or 0x22 (command 17),
                        // only the checksum byte follows
                        int id = serialInStream.read() & 0xFF;
                        socketOut.write(id);
                        tbr++;

                        if (((commandCode == 16) && (id == 0x20)) ||
                            ((commandCode == 17) && (id == 0x22))) {
                            respLen = byteCount = 3;
                        }
                    } else {
                        b =  serialInStream.read() & 0xFF;
                        socketOut.write(b);
                        tbr++;
                    }
                }
            } else {
                while ((tbr < byteCount) && (serialInStream.available() > 0)) {
                    b =  serialInStream.read() & 0xFF;
                    socketOut.write(b);
                    tbr++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Wakes the waiting run thread once the whole response length has been relayed.
        if (tbr >= byteCount && currentThread != null) {
            currentThread.interrupt();
            currentThread = null;
        }
    }

    @Override
    public int getListeningEvents() {
        // Only data-available events are requested, matching the early return in serialEvent.
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

}
