/*
 * Holds the one running server instance and, in static fields, the subsystems that other classes
 * reach through the static getters. init builds them in a fixed order: it parses key=value
 * arguments, creates the data layer, optionally opens the serial port, wires security, logging,
 * monitoring and reporting, exports an RMI remote server and checks the security key. It then
 * starts the worker threads. run is the collection thread body and polls the security key, and
 * shutDown tears the subsystems down in roughly the reverse order and nulls each reference.
 */
package dac.servers;

import dac.data.DongleInfo;
import dac.exceptions.GenericException;
import dac.exceptions.SANotDetectedException;
import dac.remote.G2SocketFactory;
import dac.remote.RemoteClientId;
import dac.servers.aims.AIMSServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Main execution class for the G2 Server.
 */
public class MlanDac implements Runnable {
    /**
     * Port handed to AIMSServer when init builds it; no argument changes it.
     */
    private static int AIMSWebServerPort = 5003;
    /**
     * RMI port, default 1099, replaced by a "server=" argument; init uses it both to create the
     * registry and to export the remote server object.
     */
    static int registryPort = 1099;

    private String commPort;
    /**
     * Default serial speed, replaced by a "baudrate=" argument before init passes it to
     * G2ComServer.
     */
    private int baudRate = 1200;
    /**
     * Volatile so the reference set by create is visible to threads that later call get.
     */
    private static volatile MlanDac instance;
    private Thread dacThread;
    private ComServer comServer;
    private static DataServer dataServer;
    private static DeviceManager deviceManager;
    private static Monitor monitor;
    private SecurityServer securityServer = null;

    private AIMSServer aimsServer;
    InventoryManager inventoryMgr;

    private RemoteServerCode remoteServer;

    private static SBServer sbServer;
    private Thread sbServerThread;

    private static ActivityLogger activity;
    private static DNSServer lineManager;
    private static ReportServer reportServer;
    private static ThreadMonitor threadMonitor;
    private Thread threadMonitorThread;
    private boolean demoMode = false;
    private boolean liteMode = false;
    /**
     * Static, so a second init in the same process reuses the registry created the first time
     * instead of creating another on the same port.
     */
    private static Registry registry;
    private RemoteClientId serverClient = null;
    /**
     * Watchdog timeout given to the ThreadMonitor constructor; stays 0 unless a "wd=" argument
     * sets it.
     */
    private int watchdogTO = 0;
    /**
     * Defaults for the "rt=", "to=", "pr=" and "pt=" arguments; exposed through the package
     * getters.
     */
    private int retries = 4;
    private int portTO = 5;
    private int pingRetries = 2;
    private int pingTimeOut = 2;
    private G2SocketFactory socketFactory;
    private boolean debugMode;

    private MlanDac() {
    }

    /**
     * Each call builds a fresh instance and replaces the shared one under the class lock; get
     * returns whichever instance was created last, or null before any create.
     */
    static MlanDac create() {
        synchronized (MlanDac.class) {
            instance = new MlanDac();
        }
        return instance;
    }

    public static MlanDac get() {
        return instance;
    }

    boolean getDemoMode() {
        return demoMode;
    }

    boolean getLiteMode() {
        return liteMode;
    }

    public static DataServer getDataServer() {
        return dataServer;
    }

    static DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public static Monitor getMonitor() {
        return monitor;
    }

    SecurityServer getSecurityServer() {
        return securityServer;
    }

    public AIMSServer getAIMSServer() {
        return aimsServer;
    }

    public static SBServer getSBServer() {
        return sbServer;
    }

    public static ActivityLogger getActivityLogger() {
        return activity;
    }

    public static DNSServer getLineManager() {
        return lineManager;
    }

    public static ThreadMonitor getThreadMonitor() {
        return threadMonitor;
    }

    public RemoteClientId getServerClient() {
        return serverClient;
    }

    int getPortTimeOut() {
        return portTO;
    }

    int getRetries() {
        return retries;
    }

    int getPingRetries() {
        return pingRetries;
    }

    int getPingTimeOut() {
        return pingTimeOut;
    }

    int getBaudRate() {
        return baudRate;
    }

    boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Every step checks for null first and clears its reference afterwards, so a repeated call, or
     * a call after a partial init, skips what is already gone. Any exception is logged and stops
     * the remaining steps, but the finally block still prints the stop messages.
     */
    void shutDown() {
        try {
            String s = getMsg("G2 server shutting down at ")
                    + " "
                    + new Date();
            G2Server.out.println("DD:" + s);
            G2Server.err.println(s);

            if (reportServer != null) {
                reportServer.shutdown();
                reportServer = null;
            }

            // Interrupting ends run's sleep or loop, and join waits for that thread to finish
            // before the device threads are stopped.
            if (dacThread != null && dacThread.isAlive()) {
                G2Server.out.println("Stopping collection thread.");
                dacThread.interrupt();
                dacThread.join();
                dacThread = null;
            }

            if (sbServer != null) {
                G2Server.out.println("Stopping device threads.");
                // SBServer is told to shut down before its own thread is interrupted and joined.
                sbServer.shutdown();

                if (sbServerThread != null && sbServerThread.isAlive()) {
                    sbServerThread.interrupt();
                    sbServerThread.join();
                    sbServerThread = null;
                }

                sbServer = null;
            }

            if (monitor != null) {
                G2Server.out.println(getMsg("Shutting Down Monitor")
                        + "...");
                monitor.shutdown();
                monitor = null;

            }

            if (deviceManager != null) {
                G2Server.out.println(getMsg("Shutting Down Mlan Server") + "...");
                deviceManager.shutdown();
                deviceManager = null;
            }

            if (lineManager != null) {
                lineManager.shutdown();
                lineManager = null;
            }

            if (aimsServer != null) {
                aimsServer.shutDown();
                aimsServer = null;
            }

            // The monitor thread is interrupted but not joined before threadMonitor.shutDown is
            // called.
            if (threadMonitor != null) {
                if (threadMonitorThread != null && threadMonitorThread.isAlive()) {
                    threadMonitorThread.interrupt();
                    threadMonitorThread = null;
                }
                threadMonitor.shutDown();
                threadMonitor = null;
            }

            // The data server goes last among the subsystems because the monitor, activity logger
            // and security server were all built on it.
            if (dataServer != null) {
                G2Server.out.println(getMsg("Shutting Down Data Server")
                        + "...");
                dataServer.shutDown();
                dataServer = null;
            }

            // Only the name is removed from the registry; NotBoundException is ignored because
            // init may have failed before the rebind.
            if (registry != null) {
                try {
                    registry.unbind("RemoteServer");
                } catch (NotBoundException ignored) {
                }
            }
        } catch (Exception e) {
            G2Server.err.println("[MlanDac] Error during shutdown.");
            e.printStackTrace(G2Server.debug);
            e.printStackTrace();
        } finally {
            G2Server.out
                    .println(getMsg("MlanDac Shutdown."));
            G2Server.out
                    .println(getMsg("G2 Server stopped. Exit or restart"));
        }
    }

    /**
     * Each argument is split on '='; for example "baudrate=9600" gives two tokens, so baudRate
     * becomes 9600. MLAN_DEBUG is accepted with or without a value, and any other argument without
     * exactly two tokens is skipped, such as "port" alone or "a=b=c". A non-numeric value for a
     * numeric key makes Integer.parseInt throw NumberFormatException, and that exception leaves
     * init.
     */
    private void parseArguments(List<String> list) {
        for (String arg : list) {
            StringTokenizer st = new StringTokenizer(arg, "=");
            int tokenCount = st.countTokens();
            String token = st.nextToken();

            if (token.equalsIgnoreCase("MLAN_DEBUG")) {
                debugMode = true;
                continue;
            }

            if (tokenCount != 2) {
                continue;
            }

            if (token.equalsIgnoreCase("port")) {
                commPort = st.nextToken();
            } else if (token.equalsIgnoreCase("server")) {
                registryPort = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("ip")) {
                try {
                    // An unresolvable host is logged and ignored, so socketFactory stays null and
                    // the registry and export use the default sockets.
                    InetAddress address = InetAddress.getByName(st.nextToken());
                    socketFactory = new G2SocketFactory(address);
                } catch (UnknownHostException ex) {
                    G2Server.err.println("[MlanDac] Invalid hostname argument ignored.");
                    ex.printStackTrace(G2Server.debug);
                }
            } else if (token.equalsIgnoreCase("baudrate")) {
                baudRate = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("pr")) {
                pingRetries = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("pt")) {
                pingTimeOut = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("rt")) {
                retries = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("md")) {
                // ignored
            } else if (token.equalsIgnoreCase("to")) {
                portTO = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("wd")) {
                watchdogTO = Integer.parseInt(st.nextToken());
            } else if (token.equalsIgnoreCase("dcport")) {
                // ignored
            } else if (token.equals("mode")) {
                // Unlike the other keys, "mode" itself is matched case-sensitively; its value is
                // compared ignoring case, and values other than demo or lite change nothing.
                token = st.nextToken();

                if (token.equalsIgnoreCase("demo")) {
                    demoMode = true;
                } else if (token.equalsIgnoreCase("lite")) {
                    liteMode = true;
                }
            }
        }
    }

    /**
     * Arguments must be parsed first because the watchdog timeout, port, baud rate and modes feed
     * the constructors below. A null list keeps all defaults.
     */
    void init(List<String> args) throws Exception {
        if (args != null) {
            parseArguments(args);
        }

        threadMonitor = new ThreadMonitor(watchdogTO);

        try {
            // An SQLException is logged and rethrown, so init stops before any other subsystem
            // exists.
            dataServer = new DataServer();
        } catch (SQLException ex) {
            G2Server.err.println("Error initializing DataServer.");
            ex.printStackTrace(G2Server.debug);
            throw ex;
        }

        // The serial port is opened unless demo mode is set; in lite mode it is opened only when
        // Platform reports at least one port, so on OS X, where the count is 0, lite mode never
        // opens it. Otherwise comServer stays null and MlanServer receives null.
        if (!demoMode && (!liteMode || Platform.getCommPortCount() > 0)) {
            try {
                comServer = new G2ComServer(commPort, baudRate);
            } catch (IOException ex) {
                G2Server.err.println("Error: Unable read/write COM Port.");
                ex.printStackTrace(G2Server.debug);
                throw ex;
            }

        }

        deviceManager = new DeviceManager();
        deviceManager.addDevice(new MlanServer(this, comServer));

        // The same dongle object is shared by SecurityServer and SBServer.
        Dongle dongle = DongleFactory.create(this);

        securityServer = new SecurityServer(dataServer, dongle);
        securityServer.init();
        // The server client is read only after securityServer.init, and Monitor receives it below.
        serverClient = securityServer.getServerClient();

        activity = new ActivityLogger(securityServer, dataServer);

        sbServer = new SBServer(securityServer, dongle);

        reportServer = new ReportServer();

        monitor = new Monitor(dataServer, serverClient, sbServer);

        reportServer.attachMonitor(monitor);

        // The data server, activity logger and report server are all registered to receive
        // retrieval-time notices from the monitor.
        monitor.addRetrievalTimeListener(dataServer);
        monitor.addRetrievalTimeListener(activity);
        monitor.addRetrievalTimeListener(reportServer);

        aimsServer = new AIMSServer(securityServer, AIMSWebServerPort);

        lineManager = new DNSServer(this);

        inventoryMgr = new InventoryManager(getMsg("Starting Inventory Manager."));

        try {
            // The registry is created only once; with an "ip=" argument both its client and server
            // sockets come from socketFactory.
            if (registry == null) {
                if (socketFactory != null) {
                    registry = LocateRegistry.createRegistry(registryPort, socketFactory, socketFactory);
                } else {
                    registry = LocateRegistry.createRegistry(registryPort);
                }
            }

            remoteServer = new RemoteServerCode(this);

            Remote stub;
            if (socketFactory != null) {
                stub = UnicastRemoteObject.exportObject(remoteServer, registryPort, socketFactory, socketFactory);
            } else {
                stub = UnicastRemoteObject.exportObject(remoteServer, registryPort);
            }
            // rebind replaces any earlier binding under the same name, so a repeated init does not
            // fail on an existing entry.
            registry.rebind("RemoteServer", stub);

            String text = "[MlanDac] RMI Server ready! Port: " + registryPort;
            if (socketFactory != null) {
                text += " IP: " + socketFactory.getHostAddress();
            }
            G2Server.out.println(text);
        } catch (RemoteException re) {
            re.printStackTrace(G2Server.debug);

            // A BindException cause means the port is taken: the device manager is stopped and
            // init aborts. Other remote failures fall back to binding the server object itself
            // instead of a stub when the registry exists; otherwise the error is rethrown.
            if (re.getCause() instanceof BindException) {
                deviceManager.shutdown();

                throw new GenericException(re.getMessage());
            } else if (registry == null) {
                throw re;
            } else {
                registry.rebind("RemoteServer", remoteServer);
            }
        }

        if (!demoMode) {
            DongleInfo dongleInfo = dongle.getDongleInfo();

            // Outside lite mode a serial number of 0 or less aborts init. In lite mode init
            // continues, and a negative serial then prints as N/A while 0 prints as 0.
            if (!getLiteMode() && dongleInfo.serial <= 0L) {
                throw new SANotDetectedException();
            }

            G2Server.out.println("Comm Port: " + commPort);
            G2Server.out.println("MLAN Delay is: 1000 ms");
            G2Server.out.println("Serial #: " + (dongleInfo.serial < 0L ? "N/A" : Long.valueOf(dongleInfo.serial)));
            G2Server.out.println("Blenders: " + dongleInfo.blenders);
            G2Server.out.println("Ext Ctrl: " + (dongleInfo.extCtrl ? "ON" : "OFF"));
            G2Server.out.println("DNS Ctrl: " + (dongleInfo.dnsCtrl ? "ON" : "OFF"));
            if (AIMSServer.allowAIMS) {
                G2Server.out.println("AIMS: " + (dongleInfo.AIMS ? "ON" : "OFF"));
            }
            G2Server.out.println("Key: " + dongleInfo.key);
        }

        // Threads start only after every subsystem is built and the key check has passed, so a
        // failure above leaves none of them running.
        threadMonitorThread = new Thread(threadMonitor, "Thread Monitor");
        threadMonitorThread.start();

        sbServerThread = new Thread(sbServer, "SBServer");
        sbServerThread.start();

        monitor.start();

        // Demo mode never starts the key-polling collection thread.
        if (!demoMode) {
            dacThread = new Thread(this, "MlanDac");
            dacThread.start();
        }

        aimsServer.startAIMS();
    }

    /**
     * Registers itself with the thread monitor, using ThreadInfo(1000), and checks in on each
     * pass. A false result from checkDongle sleeps 600000 ms (ten minutes) and loops again. A true
     * result prints the key-failure message and calls shutDown.
     */
    @Override
    public void run() {
        G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Start.");
        ThreadMonitor threadMonitor = getThreadMonitor();
        threadMonitor.addThread(new ThreadInfo(1000));

        while (!Thread.currentThread().isInterrupted()) {
            try {
                threadMonitor.checkIn();
                if (!securityServer.checkDongle()) {
                    Thread.sleep(600000L);
                    continue;
                }
                G2Server.out.println("G2 unable to communicate with security key. 30 minute retry time limit exceeded.");
                shutDown();
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so the following break and the loop condition
                // both end the thread.
                Thread.currentThread().interrupt();
            }
            break;
        }
        // Unregisters from the thread monitor before the thread exits, whether it ended by
        // shutdown or by interrupt.
        threadMonitor.remThread();
        G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Stop.");
    }

    /**
     * Looks the message up through G2Server.getText with category 7.
     */
    private static String getMsg(String message) {
        return G2Server.getText((short) 7, message);
    }
}
