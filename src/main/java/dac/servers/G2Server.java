/*
 * Runs the Swing control window for the G2 server. It picks the data directory, opens rotating log
 * files, checks the PDS databases ticked for recovery, and starts or stops an MlanDac instance on
 * a background worker with the chosen serial port, baud rate and mode. main reads config.dat and
 * the command line into an argument list, initArgs; the Start button and the mode menu later edit
 * that list and pass it to MlanDac.init. The content pane switches between a server/log view, a
 * ping test view, a recovery view and a database configuration view, driven by action commands
 * routed through actionPerformed. Settings are written back to config.dat on start and on
 * shutdown, and a per-window lock keeps MlanDac initialisation and shutdown from overlapping.
 */
package dac.servers;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.peldalin.gg.common.MessagesLoader;
import com.peldalin.gg.common.MessagesReader;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.Login;
import dac.awt.MessageBox;
import dac.awt.SizedRealField;
import dac.data.Database;
import dac.data.DongleInfo;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.exceptions.GenericException;
import dac.exceptions.SANotDetectedException;
import dac.notepad.Notepad;
import dac.servers.aims.AIMSServer;
import dac.servers.screens.CBCDebug;
import dac.servers.screens.MUInspector;
import dac.servers.screens.SBInspector;
import dac.servers.screens.ThreadMonitorWindow;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The single top-level window also acts as the ActionListener for most menu items and buttons.
 * actionPerformed dispatches on each component's action command string, so any new control wired
 * to this listener must set a command that has a matching case there.
 */
public class G2Server extends JFrame implements ActionListener {

    private static final long serialVersionUID = 7733618443510016464L;
    // Server UI layout constants
    private static final int TABLE_ROWS = 8;
    /**
     * Count of recoverable databases. dbs, checkboxes and recover are all sized by it and share
     * one index order, so index i names the same database in all three.
     */
    private static final int MAX_DB = 19;
    /**
     * Count of checkboxes on the database configuration panel; sqlIdToDS maps each of these 16
     * indexes to a record id.
     */
    private static final int MAX_MYSQL = 16;
    // Modes
    private static final String LIVE = "licensed";
    /**
     * The mode strings double as menu action commands, as the value stored under MODE in
     * config.dat and as the mode= argument handed to MlanDac.
     */
    static final String DEMO = "demo";
    static final String LITE = "lite";
    // Database recovery states
    private static final String CHECK = "On";
    /**
     * Values stored in config.dat for each database name, recording whether its recovery checkbox
     * was ticked. main compares against CHECK case-insensitively, so any other value reads as
     * unticked.
     */
    private static final String UNCHECK = "Off";
    // Data home is in a non-default location
    private static final String DB_LOC = "dbloc.dat";
    /**
     * Key inside dbloc.dat, a properties file in the working directory. When this key holds a
     * non-empty value, that value overrides the default data directory.
     */
    private static final String DB_LOCATION = "DatabaseLocation";
    /**
     * Server settings file, kept inside the data directory, so it moves when the data directory
     * changes.
     */
    private static final String CONFIG_FILENAME = "config.dat";
    // Server config properties
    static final String G2_PORT = "server";
    /**
     * Property keys for config.dat, which also serve as prefixes of the key=value arguments passed
     * on to MlanDac. COMPORT, MODE and BAUD_RATE are matched against arguments with a lowercase
     * startsWith test.
     */
    static final String SERVER_IP = "ip";
    static final String COMPORT = "port";
    static final String PING_RETRIES = "pr";
    static final String PING_TIMEOUT = "pt";
    static final String RETRIES = "rt";
    static final String PORT_TIMEOUT = "to";
    static final String MODE = "mode";
    static final String BAUD_RATE = "baudrate";
    static final String OPT_MLAN_DELAY = "md";
    static final String COM_DEBUG = "MLAN_DEBUG";
    private JPanel serverControlPanel;
    private JButton serverStop;
    private JButton serverStart;
    private JComboBox<String> comPort;
    private JComboBox<Integer> baudrateList;
    private JMenu utilities;
    private JMenu debugMenu;
    private JMenuItem rebuildMenu;
    private JCheckBoxMenuItem licencedModeMenu;
    private JCheckBoxMenuItem liteModeMenu;
    private JCheckBoxMenuItem demoModeMenu;
    private JPanel recoverPanel;
    /**
     * Recovery checkboxes, parallel to dbs. Their state is saved to config.dat and restored by
     * main, and it decides which databases verifyDatabases checks and which ones a Recover button
     * acts on.
     */
    private JCheckBox checkboxes[];
    /**
     * Recover buttons, one per checkbox index. onActionRecover looks up the pressed button's
     * position in this array to pick the database.
     */
    private JButton recover[];
    private JPanel serverLogPanel;
    /**
     * Table model for the server log view. It also renders its own first column and receives every
     * log line from a writer that is not suppressed.
     */
    private final LogHistory logHistory;
    private DefaultTableModel featuresModel;
    // properties
    private static final String mlanDataHome = System.getProperty("GG_DATA_HOME", "g2data");
    /**
     * Set by setDataDir when dbloc.dat names a location. It is never reset, so a later reload that
     * finds an empty location keeps the earlier dataHome.
     */
    private static boolean differentLocation = false;
    private static String dataHome = "";
    /**
     * The running server. It is assigned on the event thread when a start succeeds and cleared by
     * realExit. Being static, the About dialog and startSuccess see the same instance.
     */
    private static MlanDac mlanDac;
    /**
     * Argument list built in main, later edited by setModeArg and onActionServerStart, and passed
     * as is to MlanDac.init. It stays null until main assigns it.
     */
    private List<String> initArgs;
    /**
     * Serial ports found when the mode panel is built. checkForPort reads this list, so it must be
     * filled before that check runs.
     */
    private List<String> ports;
    /**
     * Held by the start worker while MlanDac.init runs and by realExit while shutting down. A stop
     * therefore waits for an initialisation in progress instead of running alongside it.
     */
    private final Object lock = new Object();
    /**
     * Set by the Stop button and cleared by Start. startSuccess reads it on the event thread and
     * skips the database status wiring when a stop arrived during startup.
     */
    private volatile boolean shutdown;
    /**
     * Base database names. The same index selects the recovery checkbox, the Recover button and
     * the config.dat key, and verifyDatabases derives class and file names from these strings.
     */
    private final String[] dbs = new String[MAX_DB];
    /**
     * Kept so that realExit can remove the exact listener instance it registered.
     */
    private DBStatusListener statusListener;

    // Ping panel components
    private JPanel pingPanel = null;
    private JPanel pingControlPanel = null;
    private DefaultTableModel pingStats;
    private JButton pingStart;
    private JButton pingStop;
    private SizedRealField pingIdField;
    private SizedRealField pingDelayField;
    private PingTask pingTask;
    /**
     * Debug dialogs are created on first use. exit disposes them and sets them to null, so the
     * next open builds a fresh one.
     */
    private JDialog sbFrame;
    private JDialog cbcFrame;
    private JDialog usageFrame;
    private JDialog tmFrame;

    // Config panel components
    private final DBStatusPanel databaseStatusPanel;
    private final JScrollPane dbStatusPane;
    private DBStatus dbStatus;
    private final JPanel databaseConfigPanel;
    /**
     * SQL usage checkboxes. The state of box i is stored in DBConfiguration under record id
     * sqlIdToDS(i).
     */
    private final JCheckBox dbCheckboxes[];
    private final JComboBox<String> databaseType;
    private final JLabel sqlServerLabel;
    private final JTextField sqlServerField;
    private final JLabel sqlUserLabel;
    private final JTextField sqlUserField;
    private final JLabel sqlPasswordLabel;
    private final JPasswordField sqlPasswordField;
    private final JButton configButton;
    private final JLabel pdsDblocLabel;
    private final JTextField pdsDblocField;
    private final JLabel moveDatabaseLabel;
    private final JComboBox<String> moveDatabaseAction;
    private final JButton searchBrowser;

    /**
     * Put in front of the Setup and Security file names so that demo mode reads its own copies of
     * those files.
     */
    private String demoPrefix = ""; // demo mode: filename prefix

    // Log output
    private static final String SERVER_LOG = "G2Server";
    /**
     * Log file base names; each becomes the name plus LOG_FILE_EXT inside the log directory.
     */
    private static final String ERROR_LOG = "G2ServerError";
    private static final String DEBUG_LOG = "G2ServerDebug";
    private static final String PING_LOG_FILE = "ComTest.txt";
    private static final String LOG_FILE_EXT = ".txt";
    /**
     * When true, the debug writer still writes its file but does not pass its lines to the log
     * history.
     */
    private static final boolean SUPPRESS_DEBUG = true;
    /**
     * Lines that start with this prefix are written to the file without it, while the log history
     * receives the text unchanged.
     */
    static final String DONT_DISPLAY = "DD:";
    // Copies of the logging output
    public static PrintWriter out, err, debug;

    /**
     * Action commands for the SQL checkboxes and for the database type combo. Only WHICH_DB has a
     * case in actionPerformed.
     */
    private static final String USE_SQL_DB = "use-sql-db";
    private static final String WHICH_DB = "which-db";

    /**
     * Buffers text written through a PrintWriter. On every flush it appends the buffered text,
     * with a date prefix, to its file and optionally to logHistory, then empties the buffer. With
     * autoflush on, each println causes one flush and so becomes one file entry; text written with
     * print alone stays buffered until the next flush.
     */
    private class G2StringWriter extends StringWriter {

        private final String type;
        private final File file;
        private final boolean suppress;

        G2StringWriter(File file, String type) {
            this(file, type, false);
        }

        G2StringWriter(File file, String type, boolean suppress) {
            this.file = file;
            this.type = type;
            this.suppress = suppress;
        }

        /**
         * Synchronized so that two threads flushing the same writer cannot interleave entries or
         * clear each other's buffer. The file is reopened in append mode for each entry, after
         * renameIf2Big may have archived it. If the file cannot be opened, the entry is dropped
         * from the file but still reaches the history. Example: the buffer "DD:OS: Linux" plus a
         * newline writes the date, ": " and "OS: Linux" to the file, and passes the full text to
         * logMsg.
         */
        private synchronized void log() {
            StringBuffer buffer = getBuffer();
            String logLine = buffer.toString();
            String line = logLine;
            if (line.startsWith(DONT_DISPLAY)) {
                line = line.substring(DONT_DISPLAY.length());
            }
            try {
                renameIf2Big(file, true);
                PrintWriter w = new PrintWriter(
                        new FileOutputStream(file, true), true);
                w.print(new Date().toString().concat(": ").concat(line));
                w.flush();
                w.close();
            } catch (FileNotFoundException fnfe) {
            }
            if (!suppress) {
                logHistory.logMsg(type, logLine);
            }
            // Clearing the buffer stops the next flush from writing the same text again.
            buffer.setLength(0);
        }

        /**
         * PrintWriter with autoflush calls this after each println, so log runs once per line;
         * StringWriter's own flush does nothing.
         */
        @Override
        public void flush() {
            log();
            super.flush();
        }
    }

    /**
     * Builds every panel up front, but the content pane stays empty until main or a menu action
     * installs a view. The argument is the mode string. Only the demo value changes behaviour
     * here, by setting the file prefix and starting the countdown. Each of the three known values
     * ticks its mode menu item.
     */
    private G2Server(String args) {
        Util.applyG2Icon(this);

        if (DEMO.equalsIgnoreCase(args)) {
            demoPrefix = DEMO;
            startDemoTimer();
        }

        dbs[0] = "Activity";
        dbs[1] = "AIMS";
        dbs[2] = "AIMSHistory";
        dbs[3] = "Blender";
        dbs[4] = "Filter";
        dbs[5] = "Gateway";
        dbs[6] = "GeneralMaterial";
        dbs[7] = "Inventory";
        dbs[8] = "Language";
        dbs[9] = "Line";
        dbs[10] = "LineRecipe";
        dbs[11] = "MaterialUsage";
        dbs[12] = "RetrievalTime";
        dbs[13] = "Security";
        dbs[14] = "Setup";
        dbs[15] = "Supplier";
        dbs[16] = "WSBRecipe";
        dbs[17] = "LineHistory";
        dbs[18] = "LayerHistory";

        // The language must be read before the translation loader is created, and the loader must
        // exist before any getMsg call, including the one below that names the log history column.
        setupLanguage();
        setupTranslation();

        logHistory = new LogHistory(new String[]{
            getMsg("Message")
        });

        File logDir = getLogDir();
        File err = new File(logDir, ERROR_LOG + LOG_FILE_EXT);
        File out = new File(logDir, SERVER_LOG + LOG_FILE_EXT);
        File debug = new File(logDir, DEBUG_LOG + LOG_FILE_EXT);

        // Oversized logs are archived before the writers open them. Only the error log gets a
        // version line written into its fresh file.
        renameIf2Big(err, true);
        renameIf2Big(out, false);
        renameIf2Big(debug, false);

        // Autoflushing writers. Each println ends in a flush, which makes G2StringWriter write one
        // timestamped entry.
        G2Server.out = new PrintWriter(new G2StringWriter(out, "out"), true);
        G2Server.err = new PrintWriter(new G2StringWriter(err, "err"), true);
        G2Server.debug = new PrintWriter(new G2StringWriter(debug, "dbg", SUPPRESS_DEBUG), true);

        // The version and OS lines go to all three logs. Only the server-log copy is plain; the
        // debug and error copies carry DONT_DISPLAY, which G2StringWriter strips before writing
        // the file.
        String s = "\nG2 Version " + G2Constants.version;
        G2Server.out.println(s);
        G2Server.debug.println(DONT_DISPLAY + s);
        G2Server.err.println(DONT_DISPLAY + s);
        s = "OS: " + Util.getOSName();
        G2Server.out.println(s);
        G2Server.debug.println(DONT_DISPLAY + s);
        G2Server.err.println(DONT_DISPLAY + s);

        // The menus must exist before the startup mode item is ticked below, and before
        // configureDatabase later reads which mode item is selected.
        createMenus();
        if (LITE.equals(args)) {
            liteModeMenu.setSelected(true);
        } else if (DEMO.equals(args)) {
            demoModeMenu.setSelected(true);
        } else if (LIVE.equals(args)) {
            licencedModeMenu.setSelected(true);
        }
        createRecoverPanel();

        // The status panel that changeLED colours. Its button types are set only after the server
        // starts.
        databaseStatusPanel = new DBStatusPanel();
        databaseStatusPanel.setPreferredSize(new Dimension(180, 500));
        dbStatusPane = new JScrollPane(databaseStatusPanel);
        databaseType = new JComboBox<>();

        // GUI initialization for database configuration menu
        databaseType.setActionCommand(WHICH_DB);
        // Index 0 is the local PDS store and index 1 is MySQL. The rest of the code treats any
        // index above 0 as SQL.
        databaseType.addItem("G2 PDS");
        databaseType.addItem("MySQL");
        databaseType.addActionListener(this);
        sqlServerField = new JTextField();
        sqlUserField = new JTextField();
        sqlPasswordField = new JPasswordField();

        // Configuration labels
        JLabel header = new JLabel(getMsg("Remote Database Configuration"));
        JLabel labDatabaseType = new JLabel(getMsg("Type of database"), SwingConstants.RIGHT);
        labDatabaseType.setLabelFor(databaseType);
        sqlServerLabel = new JLabel(getMsg("Data Source"), SwingConstants.RIGHT);
        sqlServerLabel.setLabelFor(sqlServerField);
        sqlUserLabel = new JLabel(getMsg("User"), SwingConstants.RIGHT);
        sqlUserLabel.setLabelFor(sqlUserField);
        sqlPasswordLabel = new JLabel(getMsg("Password"), SwingConstants.RIGHT);
        sqlPasswordLabel.setLabelFor(sqlPasswordField);
        pdsDblocField = new JTextField();
        pdsDblocField.setEnabled(false);
        pdsDblocLabel = new JLabel(getMsg("Data Path"), SwingConstants.RIGHT);
        pdsDblocLabel.setLabelFor(pdsDblocField);
        moveDatabaseLabel = new JLabel(getMsg("Move Database"), SwingConstants.RIGHT);
        // Index order matters here: writeDbloc treats 0 as move, 1 as copy and 2 as leaving the
        // files in place.
        moveDatabaseAction = new JComboBox<>();
        moveDatabaseAction.addItem("Move Database");
        moveDatabaseAction.addItem("Copy Database");
        moveDatabaseAction.addItem("Do Nothing");
        searchBrowser = new JButton(getMsg("Select Location"));

        // rest of options
        licencedModeMenu.addActionListener(this);
        liteModeMenu.addActionListener(this);
        demoModeMenu.addActionListener(this);

        //Configuration panel layout
        JPanel pnlHeader = new JPanel();
        pnlHeader.add(header);
        JPanel pnlDatabase = new JPanel(new GridBagLayout());
        pnlDatabase.setBorder(BorderFactory.createEtchedBorder(Color.WHITE, Color.GRAY));
        JPanel pnlSqlServer = new JPanel(new GridBagLayout());
        pnlSqlServer.setBorder(BorderFactory.createEtchedBorder(Color.WHITE, Color.GRAY));
        dbStatusPane.setBorder(BorderFactory.createEtchedBorder(Color.WHITE, Color.GRAY));
        configButton = new JButton(getMsg("Save Configuration"));
        dbCheckboxes = new JCheckBox[MAX_MYSQL];
        dbCheckboxes[0] = new JCheckBox(getMsg("Blender"));
        dbCheckboxes[1] = new JCheckBox(getMsg("Material"));
        dbCheckboxes[2] = new JCheckBox(getMsg("Line"));
        dbCheckboxes[3] = new JCheckBox(getMsg("LineRecipe"));
        dbCheckboxes[4] = new JCheckBox(getMsg("MaterialUsage"));
        dbCheckboxes[5] = new JCheckBox(getMsg("RetrievalTime"));
        dbCheckboxes[6] = new JCheckBox(getMsg("Recipe"));
        dbCheckboxes[7] = new JCheckBox(getMsg("AIMS"));
        dbCheckboxes[8] = new JCheckBox(getMsg("Supplier"));
        dbCheckboxes[9] = new JCheckBox(getMsg("AIMSHistory"));
        dbCheckboxes[10] = new JCheckBox(getMsg("Activity"));
        dbCheckboxes[11] = new JCheckBox(getMsg("Filter"));
        dbCheckboxes[12] = new JCheckBox(getMsg("Inventory"));
        dbCheckboxes[13] = new JCheckBox(getMsg("Cycle by cycle"));
        dbCheckboxes[14] = new JCheckBox(getMsg("Line History"));
        dbCheckboxes[15] = new JCheckBox(getMsg("Layer History"));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 5, 0, 0);
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        // allow or not allow AIMS
        for (int i = 0; i < dbCheckboxes.length; i++) {
            // With AIMS off, indexes 7 to 9 are skipped. Their cells stay empty, but the boxes
            // still exist, configureDatabase may still tick them, and configButton_Clicked still
            // writes their records.
            if ((i == 7 || i == 8 || i == 9) && !AIMSServer.allowAIMS) {
                continue;
            }
            dbCheckboxes[i].setActionCommand(USE_SQL_DB);
            // The boxes fill two columns: even indexes go left, odd indexes go right, in row
            // 1+i/2. Example: i=5 gives column 1, row 3; row 0 is left free.
            c.gridx = i & 1;
            c.gridy = 1 + i / 2;
            pnlDatabase.add(dbCheckboxes[i], c);
        }

        // The SQL fields and the PDS location fields are added to the same grid cells: row 1 holds
        // the data source or the move action, row 2 the user or the data path, row 3 the password
        // or the browse button. enableConfigLabelFields shows one set and hides the other, so they
        // never overlap.
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 0.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        pnlSqlServer.add(labDatabaseType, c);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        pnlSqlServer.add(databaseType, c);
        c.weightx = 0.0;
        c.gridy = 1;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        pnlSqlServer.add(sqlServerLabel, c);
        pnlSqlServer.add(moveDatabaseLabel, c);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        pnlSqlServer.add(sqlServerField, c);
        pnlSqlServer.add(moveDatabaseAction, c);
        c.weightx = 0.0;
        c.gridy = 2;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        pnlSqlServer.add(sqlUserLabel, c);
        pnlSqlServer.add(pdsDblocLabel, c);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        pnlSqlServer.add(sqlUserField, c);
        pnlSqlServer.add(pdsDblocField, c);
        c.weightx = 0.0;
        c.gridy = 3;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        pnlSqlServer.add(sqlPasswordLabel, c);
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        pnlSqlServer.add(sqlPasswordField, c);
        pnlSqlServer.add(searchBrowser, c);
        JPanel pnlConfigButton = new JPanel();
        pnlConfigButton.add(configButton);

        databaseConfigPanel = new JPanel(new GridBagLayout());
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 15, 5, 15);
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        databaseConfigPanel.add(pnlHeader, c);
        c.weighty = 10.0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        databaseConfigPanel.add(pnlDatabase, c);
        c.weighty = 6.0;
        c.gridy = 2;
        databaseConfigPanel.add(pnlSqlServer, c);
        c.weighty = 0.0;
        c.gridy = 3;
        databaseConfigPanel.add(pnlConfigButton, c);
        searchBrowser.setActionCommand("open-file-chooser");
        searchBrowser.addActionListener(this);
        configButton.setActionCommand("save-db-config");
        configButton.addActionListener(this);

        // Closing the window does nothing by itself. The listener shuts down and exits only after
        // hasPrivilege allows it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                if (hasPrivilege()) {
                    exit(true);
                }
            }
        });

        setSize(750, 800);
        setVisible(true);
    }

    /**
     * Reads the language index from Setup record 2 in the current data directory, using the demo
     * prefix if it is set. Without that file or record, the language falls back to 0.
     */
    private void setupLanguage() {
        SetupKey key = new SetupKey(2);
        SetupData data = new SetupData();
        if (readSetupRecord(key, data)) {
            G2Prefs.language = data.getShort();
        } else {
            G2Prefs.language = 0;
        }
    }

    /**
     * Looks up one Setup record by key into data and reports whether it was found. A missing Setup
     * file gives false without opening or creating anything; an opened file is closed before
     * returning.
     */
    private boolean readSetupRecord(SetupKey key, SetupData data) {
        if (!Pds.exists(getDataDir(), demoPrefix + "Setup")) {
            return false;
        }
        Pds pds = new Pds(getDataDir(), demoPrefix + "Setup", SetupKey.class,
                SetupData.class);
        boolean found = pds.find(key, data, false) != -1L;
        closeQuietly(pds);
        return found;
    }

    /**
     * Closes a database and prints any failure instead of passing it on, so callers on error paths
     * can still finish.
     */
    private static void closeQuietly(Database db) {
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the Mode, Utilities, Configuration and Help menus. Opening the Mode menu also
     * switches the window to the server view. The mode items are independent check items whose
     * listeners are added in the constructor; nothing here keeps them exclusive, so each mode
     * handler unticks the other two.
     */
    private void createMenus() {
        JMenu modeMenu = new JMenu(getMsg("Mode"));
        modeMenu.setEnabled(true);
        modeMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                showModePanel();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                /* nothing */ }

            @Override
            public void menuCanceled(MenuEvent e) {
                /* nothing */ }
        });
        licencedModeMenu = new JCheckBoxMenuItem(getMsg("Licensed"));
        licencedModeMenu.setActionCommand(LIVE);
        modeMenu.add(licencedModeMenu);
        demoModeMenu = new JCheckBoxMenuItem(getMsg("Demo"));
        demoModeMenu.setActionCommand(DEMO);
        modeMenu.add(demoModeMenu);
        liteModeMenu = new JCheckBoxMenuItem(getMsg("Lite"));
        liteModeMenu.setActionCommand(LITE);
        modeMenu.add(liteModeMenu);

        utilities = new JMenu(getMsg("Utilities"));
        rebuildMenu = new JMenuItem(getMsg("Rebuild/Verify database"));
        rebuildMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                InputEvent.CTRL_DOWN_MASK, false));
        rebuildMenu.setActionCommand("rebuild");
        rebuildMenu.addActionListener(this);
        utilities.add(rebuildMenu);
        JMenuItem pingMenu = new JMenuItem(getMsg("Ping test"));
        pingMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                InputEvent.CTRL_DOWN_MASK, false));
        pingMenu.setActionCommand("ping");
        pingMenu.addActionListener(this);
        utilities.add(pingMenu);

        JMenu configMenu = new JMenu(getMsg("Configuration"));
        configMenu.setEnabled(true);
        JMenuItem menuItemRemoteDB = new JMenuItem(getMsg("Database Configuration"));
        menuItemRemoteDB.setActionCommand("dbConfig");
        menuItemRemoteDB.addActionListener(this);
        configMenu.add(menuItemRemoteDB);

        JMenu helpMenu = new JMenu(getMsg("Help"));
        helpMenu.addSeparator();

        JMenuItem aboutMenu = new JMenuItem(getMsg("About"));
        aboutMenu.setActionCommand("about");
        aboutMenu.addActionListener(this);
        helpMenu.add(aboutMenu);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(modeMenu);
        menuBar.add(utilities);
        menuBar.add(configMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
    }

    /**
     * creates the GUI for mode utilities
     */
    private void createModePanel() {
        // Builds the server view. It has a control strip with the Exit/Start buttons and the port
        // and baud combos, and a log panel with the dongle feature table, a Display server log
        // button and the log history table. It also fills ports, which main needs before
        // checkForPort. It is called lazily by showModePanel, or directly by main when
        // verification fails.
        JTable table = new JTable(logHistory);
        // system log display component
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setCellRenderer(logHistory);
        JScrollPane scrollPane = new JScrollPane(table);

        // features model
        featuresModel = new DefaultTableModel() {

            private static final long serialVersionUID = -2422366806419288505L;

            private final String[] featuresName = {
                getMsg("Feature"), getMsg("Value")};

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public String getColumnName(int column) {
                return featuresName[column];
            }

            @Override
            public int getColumnCount() {
                return featuresName.length;
            }
        };
        // A read-only two-column feature table. startSuccess adds its rows and exit clears them.
        JTable featuresTable = new JTable(featuresModel);
        featuresTable.setCellSelectionEnabled(false);
        JScrollPane featuresPane = new JScrollPane(featuresTable);
        featuresPane.setMinimumSize(new Dimension(50, 100));
        featuresPane.setPreferredSize(new Dimension(100, 100));

        serverStop = new JButton(getMsg("Exit"));
        serverStart = new JButton(getMsg("Start G2 Server"));

        comPort = new JComboBox<>();
        // Ports are listed once, each time this panel is created. The combo is editable, so a name
        // that is not in the list can be typed.
        ports = Platform.getAvailableCommPorts();
        if (ports.size() > 0) {
            for (String p : ports) {
                comPort.addItem(p);
            }
        } else {
            // When no ports are found, the list holds the single entry COM99.
            comPort.addItem("COM99");
        }
        comPort.setEditable(true);
        baudrateList = new JComboBox<>();
        // Only these two rates are offered, and main accepts a stored rate only if it is one of
        // them.
        baudrateList.addItem(1200);
        baudrateList.addItem(2400);

        // Put widgets in layout
        serverControlPanel = new JPanel();
        serverControlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        serverControlPanel.add(serverStop);
        serverControlPanel.add(serverStart);
        serverControlPanel.add(comPort);
        serverControlPanel.add(baudrateList);

        JButton displayLog = new JButton(getMsg("Display server log"));
        displayLog.setActionCommand("show-log");
        displayLog.addActionListener(this);

        serverLogPanel = new JPanel(new GridBagLayout());
        serverLogPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 5);
        serverLogPanel.add(featuresPane, c);

        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 5, 0, 0);
        serverLogPanel.add(displayLog, c);

        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 5.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 0, 0, 0);
        serverLogPanel.add(scrollPane, c);

        // attach action listeners for starting and stopping the server
        serverStart.addActionListener((ActionEvent ae) -> onActionServerStart());
        // Start and Stop use lambdas rather than action commands, so actionPerformed never sees
        // them. endDemoMode later adds a second listener to Stop.
        serverStop.addActionListener((ActionEvent ae) -> onActionServerStop());
    }

    /**
     * creates the GUI for the PING utility
     */
    private void createPingPanel() {

        // Builds the ping view: Start and Stop buttons, blender id and sleep time fields, and a
        // two-column statistics table. Stop starts disabled, so ping-stop cannot run before a task
        // and a serial connection exist.
        pingPanel = new JPanel();  // ping result panel
        pingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pingStart = new JButton(getMsg("Start"));
        pingStart.setActionCommand("ping-start");
        pingStart.addActionListener(this);
        pingStop = new JButton(getMsg("Stop"));
        pingStop.setActionCommand("ping-stop");
        pingStop.addActionListener(this);
        pingStop.setEnabled(false);
        pingControlPanel = new JPanel(); // ping control panel
        pingControlPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pingControlPanel.add(pingStart);
        pingControlPanel.add(pingStop);
        // Testing field panel
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        c.ipadx = 30;
        c.ipady = 10;
        c.weighty = 10.0;
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        JPanel tfp = new JPanel(new GridBagLayout());
        tfp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel labelBlenderId = new JLabel(getMsg("Blender ID") + "   ");
        labelBlenderId.setPreferredSize(new Dimension(100, 40));
        pingIdField = new SizedRealField(5, 0);
        pingIdField.setPreferredSize(new Dimension(100, 40));
        JPanel panelBlenderId = new JPanel();
        panelBlenderId.add(labelBlenderId);
        panelBlenderId.add(pingIdField);
        tfp.add(panelBlenderId, c);
        JLabel labelSleepTime = new JLabel(getMsg("Sleep Time") + "   ");
        labelSleepTime.setPreferredSize(new Dimension(100, 40));
        pingDelayField = new SizedRealField(16, 0);
        pingDelayField.setPreferredSize(new Dimension(100, 40));
        JLabel labelsmsec = new JLabel(" " + getMsg("milliseconds"));
        labelsmsec.setPreferredSize(new Dimension(100, 40));
        JPanel panelSleepTime = new JPanel();
        panelSleepTime.add(labelSleepTime);
        panelSleepTime.add(pingDelayField);
        panelSleepTime.add(labelsmsec);
        tfp.add(panelSleepTime, c);
        // Stats. field panel
        // pingStats :table model
        pingStats = new DefaultTableModel() {

            private static final long serialVersionUID = -1663895003305549028L;

            private final String[] pingstatsName = {
                getMsg("Test Field"),
                getMsg("Result")
            };

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public String getColumnName(int column) {
                return pingstatsName[column];
            }

            @Override
            public int getColumnCount() {
                return pingstatsName.length;
            }
        };
        JTable table = new JTable(pingStats);
        JScrollPane scrollPane = new JScrollPane(table);
        DefaultTableCellRenderer rendererLeftAlign = new DefaultTableCellRenderer();
        DefaultTableCellRenderer rendererCenterAlign = new DefaultTableCellRenderer();
        TableColumn columnTestfield = table.getColumnModel().getColumn(0);
        TableColumn columnResult = table.getColumnModel().getColumn(1);
        rendererLeftAlign.setBackground(Color.WHITE);
        rendererCenterAlign.setBackground(Color.WHITE);
        rendererLeftAlign.setForeground(Color.BLACK);
        rendererCenterAlign.setForeground(Color.BLACK);
        rendererLeftAlign.setHorizontalAlignment(SwingConstants.LEFT);
        rendererCenterAlign.setHorizontalAlignment(SwingConstants.CENTER);
        columnTestfield.setCellRenderer(rendererLeftAlign);
        columnResult.setCellRenderer(rendererCenterAlign);

        table.getTableHeader().setReorderingAllowed(false);
        table.setCellSelectionEnabled(false);
        // The row order is fixed: updatePingStats writes column 1 of rows 0 to 7 in this order.
        // onActionPingStart clears TABLE_ROWS rows, so that constant must equal the number of rows
        // added here.
        pingStats.addRow(new Object[]{getMsg("Test Counts"), ""});
        pingStats.addRow(new Object[]{getMsg("Success Counts"), ""});
        pingStats.addRow(new Object[]{getMsg("Success %"), ""});
        pingStats.addRow(new Object[]{getMsg("Micro Failure"), ""});
        pingStats.addRow(new Object[]{getMsg("G2 Failure"), ""});
        pingStats.addRow(new Object[]{getMsg("Max. Consecutive Failure"), ""});
        pingStats.addRow(new Object[]{getMsg("Average Response Time"), ""});
        pingStats.addRow(new Object[]{getMsg("Longest Response Time"), ""});
        tfp.add(scrollPane, c);
        pingPanel.add(tfp);

    }

    /**
     * creates UI for database rebuilding/recovery
     */
    private void createRecoverPanel() {
        // Lays out each row in four columns: spacer, checkbox, Recover button, spacer. Only
        // Blender starts ticked, and main then overwrites every box from config.dat. With AIMS
        // off, indexes 1, 2 and 15 get a button that is neither listened to nor shown, so recover
        // still holds one entry per dbs index.
        recoverPanel = new JPanel(new GridLayout(0, 4, 4, 4));
        recoverPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        checkboxes = new JCheckBox[MAX_DB];
        checkboxes[0] = new JCheckBox(getMsg("Activity"));
        checkboxes[1] = new JCheckBox(getMsg("AIMS"));
        checkboxes[2] = new JCheckBox(getMsg("AIMSHistory"));
        checkboxes[3] = new JCheckBox(getMsg("Blender"), true);
        checkboxes[4] = new JCheckBox(getMsg("Filter"));
        checkboxes[5] = new JCheckBox(getMsg("GateWay"));
        checkboxes[6] = new JCheckBox(getMsg("Material"));
        checkboxes[7] = new JCheckBox(getMsg("Inventory"));
        checkboxes[8] = new JCheckBox(getMsg("Language"));
        checkboxes[9] = new JCheckBox(getMsg("Line"));
        checkboxes[10] = new JCheckBox(getMsg("LineRecipe"));
        checkboxes[11] = new JCheckBox(getMsg("MaterialUsage"));
        checkboxes[12] = new JCheckBox(getMsg("RetrievalTime"));
        checkboxes[13] = new JCheckBox(getMsg("Security"));
        checkboxes[14] = new JCheckBox(getMsg("Setup"));
        checkboxes[15] = new JCheckBox(getMsg("Supplier"));
        checkboxes[16] = new JCheckBox(getMsg("Recipe"));
        checkboxes[17] = new JCheckBox(getMsg("LineHistory"));
        checkboxes[18] = new JCheckBox(getMsg("LayerHistory"));
        recover = new JButton[checkboxes.length];
        for (int i = 0; i < recover.length; ++i) {
            recover[i] = new JButton(getMsg("Recover"));
            if ((i == 1 || i == 2 || i == 15) && !AIMSServer.allowAIMS) {
                continue;
            }
            recover[i].setActionCommand("recover");
            recover[i].addActionListener(this);
            recoverPanel.add(new JPanel());
            recoverPanel.add(checkboxes[i]);
            recoverPanel.add(recover[i]);
            recoverPanel.add(new JPanel());
        }
    }

    /*
        G2 Server Config Panel methods
     */
    private void configButton_Clicked() {
        // Saves the database configuration. For PDS (index 0), it first applies the data path
        // through writeDbloc. For SQL, it requires a server and a user, while the password may be
        // empty. It then writes one DBConfiguration record per checkbox: in PDS mode, or for an
        // unticked box, the record has type 0 and IP INVALID. A ticked box in SQL mode gets type 1
        // with the entered credentials.
        if (databaseType.getSelectedIndex() <= 0) {
            writeDbloc();
        }
        String server = sqlServerField.getText().trim();
        String user = sqlUserField.getText().trim();
        String passwd = (new String(sqlPasswordField.getPassword())).trim();
        if ((server.equals("") || user.equals(""))
                && databaseType.getSelectedIndex() > 0) {
            MessageBox mb = new MessageBox(this, getMsg("Attention"),
                    getMsg("Please provide data source,user name and password"),
                    "OK");
            mb.setVisible(true);
            mb.dispose();
            return;
        }
        // The DBConfiguration file is opened in the current data directory. If writeDbloc just
        // switched that directory, the records go to the new location.
        Database dbConfig = new Pds(getDataDir(), "DBConfiguration",
                DBConfigurationKey.class, DBConfigurationData.class);
        try {

            DBConfigurationKey info = new DBConfigurationKey();
            DBConfigurationData data = new DBConfigurationData();
            for (int i = 0; i < MAX_MYSQL; i++) {
                int dsId = sqlIdToDS(i);
                if (dsId == -1) {
                    continue;
                }
                info.setId(dsId);

                if (databaseType.getSelectedIndex() <= 0 || !dbCheckboxes[i].isSelected()) {
                    data.setDatabaseType(0);
                    data.setIP("INVALID");
                    data.setUsername("");
                    data.setPasswd("");
                } else if (databaseType.getSelectedIndex() == 1) {
                    data.setDatabaseType(1);
                    data.setIP(server);
                    data.setUsername(user);
                    data.setPasswd(passwd);
                }

                // The port field is written as 0 for every record.
                data.setPort(0);

                // A failed write is logged to the debug log, and the loop goes on with the next
                // id.
                if (dbConfig.write(info, data) == -1L) {
                    debug.println("Error writing configuration for db " + dsId);
                }
            }
            dbConfig.close();
        } catch (IOException e) {
            err.println("[G2Server] Error updating database configuration.");
            e.printStackTrace(debug);
            // On an I/O error, the file is closed quietly; records already written remain in it.
            closeQuietly(dbConfig);
        }
    }

    /**
     * log messages to the ping test log file
     *
     * @param msg message to log
     */
    private synchronized void pingLog(String msg) {
        // Appends one line to ComTest.txt in the log directory and archives the file once it
        // reaches 40000 bytes. Synchronized so lines from concurrent callers do not interleave.
        File logf = new File(getLogDir(), PING_LOG_FILE);
        renameIf2Big(logf, false, 40000L);
        PrintWriter pw;
        try {
            FileOutputStream fos = new FileOutputStream(logf, true);
            pw = new PrintWriter(fos, true);
            pw.println(msg);
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            debug.println("(G2Interface:log) Error logging to " + logf);
            e.printStackTrace(debug);
        }
    }

    /**
     * rename a file that exceeded a maximum size to a date-stamped archive file
     * name. (Archive file names get an upper case letter suffix.)
     *
     * @param f the file to consider
     * @param addVersion write the version line into the new file
     * @param maxsize size at which the file is archived
     */
    private static void renameIf2Big(File f, boolean addVersion, long maxsize) {
        // Archives f once it reaches maxsize bytes. The new name is f's path plus '_', the
        // eight-digit date and the first free letter from A up to Y, since 0x5a ('Z') is an
        // exclusive bound. Example: a second archive of G2Server.txt on the same day finds the A
        // name taken and uses B. If no name can be used, f stays in place. With addVersion, the
        // version line is then appended to f, which is a new file after a successful rename.
        if (!f.exists()) {
            return;
        }
        if (f.length() < maxsize) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String stem = f + "_" + sdf.format(new Date());
        for (int i = 'A'; i < 0x5a; i++) {
            File g = new File(stem + (char) i);
            if (g.exists()) {
                continue;
            }
            if (f.renameTo(g)) {
                break;
            }
            // renameTo failed...continue
        }
        if (addVersion) {
            PrintWriter pw;
            try {
                pw = new PrintWriter(new FileOutputStream(f, true), true);
                pw.println("G2 Version " + G2Constants.version);
                pw.flush();
                pw.close();
            } catch (FileNotFoundException fnf) {
            }
        }
    }

    /**
     * The default threshold of 800000 bytes, used for the three server logs.
     */
    static void renameIf2Big(File f, boolean addVersion) {
        renameIf2Big(f, addVersion, 800000L);
    }

    /**
     * Adds a Debug menu whose items open inspector dialogs; it stays disabled until startSuccess
     * enables it. main calls this only when a DEBUG argument is given, after the menu bar exists.
     */
    private void createDebugMenu() {
        debugMenu = new JMenu("Debug");
        debugMenu.setEnabled(false);
        JMenuItem item1 = new JMenuItem("Inspect SB");
        item1.setActionCommand("inspect");
        item1.addActionListener(this);
        debugMenu.add(item1);
        JMenuItem cbc = new JMenuItem("Inspect CBC");
        cbc.setActionCommand("cbc");
        cbc.addActionListener(this);
        debugMenu.add(cbc);
        JMenuItem usage = new JMenuItem("Inspect Material Usage");
        usage.setActionCommand("usage");
        usage.addActionListener(this);
        debugMenu.add(usage);
        JMenuItem tm = new JMenuItem("Thread Monitor");
        tm.setActionCommand("thread-monitor");
        tm.addActionListener(this);
        debugMenu.add(tm);

        JMenuBar menuBar = getJMenuBar();
        menuBar.add(debugMenu);
        setJMenuBar(menuBar);
    }

    /**
     * Reads dbloc.dat from the working directory. A non-empty DatabaseLocation switches getDataDir
     * to that path, while a missing file or an empty value leaves the current setting. Load errors
     * are printed, and the properties are then treated as empty.
     */
    private static void setDataDir() {
        Properties p = new Properties();
        File configFile = new File("./", DB_LOC);
        if (configFile.exists()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                p.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String location = p.getProperty(DB_LOCATION, "");
            if (!location.equals("")) {
                differentLocation = true;
                dataHome = location;
            }
        }
    }

    /**
     * Returns the dbloc.dat location once one has been loaded; otherwise it returns GG_DATA_HOME,
     * or g2data when that property is unset.
     */
    public static String getDataDir() {
        if (differentLocation && !dataHome.equals("")) {
            return dataHome;
        } else {
            return mlanDataHome;
        }
    }

    /**
     * Puts the logs in a logs directory next to the data directory and creates it on demand, one
     * level only. Example: data directory g2data gives the absolute form of g2data/../logs. If
     * that directory is missing and cannot be created, the logs go into the data directory itself.
     */
    public static File getLogDir() {
        File f = new File(getDataDir(), "../logs").getAbsoluteFile();
        if (!f.exists()) {
            if (!f.mkdir()) {
                f = new File(getDataDir());
            }
        }
        return f;
    }

    /**
     * Builds the window and, unless the user chooses recovery, assembles the MlanDac argument list
     * from the command line and config.dat. Order matters: --enable-aims must be set before the
     * constructor hides the AIMS controls, setDataDir must run before config.dat is read, and
     * showModePanel, which fills ports, must run before checkForPort. Example: arguments COM3
     * DEBUG, with mode=licensed and no baudrate in config.dat, give [port=COM3, mode=licensed,
     * baudrate=1200], and the server starts at once.
     */
    public static void main(String[] args) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(args));
        if (list.contains("-help")) {
            System.out.println("usage:java -cp <classpath> -DGG_DATA_HOME=<data directory> dac.G2Interface <pr=ping retries> <pt=ping timeout> <rt=retries> <to=port time out>");
            System.exit(0);
        }
        if (list.contains("--enable-aims")) {
            AIMSServer.allowAIMS = true;
        }
        // The data directory must be known before config.dat, which lives there, is read. A
        // missing file leaves every property at its default.
        setDataDir();
        Properties p = new Properties();
        File source = new File(getDataDir(), CONFIG_FILENAME);
        try (FileInputStream in = new FileInputStream(source)) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("[G2Server]: Can't read server configuration; using defaults.");
        }
        String mode = "";
        G2Server g2 = null;
        try {
            String modeSetting = p.getProperty(MODE, "");
            // a mode= argument (as MlanDac reads it) wins over the stored mode
            for (String arg : list) {
                if (arg.startsWith(MODE + '=')) {
                    modeSetting = arg.substring(MODE.length() + 1);
                }
            }
            // Every mode argument is removed here, and one mode=<chosen mode> is added back below.
            // An unrecognised value leaves mode empty and becomes "mode=".
            list.removeIf(arg -> arg.startsWith(MODE + '='));
            // Lite and demo modes disable the configuration panel; licensed and unknown modes
            // allow it.
            if (modeSetting.equalsIgnoreCase(LITE)) {
                mode = LITE;
                g2 = new G2Server(LITE);
                g2.setTitle(getMsg("Lite") + " G2 Server");
                g2.setConfigPanel(false);
            } else if (modeSetting.equalsIgnoreCase(DEMO)) {
                mode = DEMO;
                g2 = new G2Server(DEMO);
                g2.setTitle(getMsg("Demo") + " G2 Server");
                g2.setConfigPanel(false);
            } else if (modeSetting.equalsIgnoreCase(LIVE)) {
                mode = LIVE;
                g2 = new G2Server(LIVE);
                g2.setTitle(getMsg("G2 Server"));
                g2.setConfigPanel(true);
            } else {
                g2 = new G2Server("");
                g2.setTitle(getMsg("G2 Server"));
                g2.setConfigPanel(true);
            }
            // Are databases requested for recovery/rebuild
            for (int i = 0; i < MAX_DB; i++) {
                // A database that config.dat does not name reads as Off.
                String recoveryOn = p.getProperty(g2.dbs[i], UNCHECK);
                g2.checkboxes[i].setSelected(CHECK.equalsIgnoreCase(recoveryOn));
            }
            // check if we should use an MySQL database
            g2.configureDatabase();
        } catch (Exception e) {
            System.err.println("[G2Server]: Problem initializing Server UI.");
            e.printStackTrace(System.err);
            // Once the window exists, startup continues despite the error.
            if (g2 == null) {
                // The Java invocation will return an error to the user.
                // e.printStackTrace(System.err) will print a stack trace
                // but not to the G2Server error log.
                return;
            }
        }

        // Only the first DEBUG argument counts. It is removed so that MlanDac never receives it,
        // and the loop breaks right after the removal, so iteration does not continue over a list
        // that has just changed.
        B:
        for (String arg : list) {
            if ("DEBUG".equalsIgnoreCase(arg)) {
                g2.createDebugMenu();
                list.remove(arg);
                break B;
            }
        }

        // verifyDatabases returns false only when the user chose to recover corrupt databases. In
        // that case the server is not started and the recovery view is shown instead.
        if (g2.verifyDatabases()) {
            g2.showModePanel();
            list.add(MODE + '=' + mode);
            boolean foundComPort = false;
            Q:
            for (String arg : list) {
                // The first bare port name is rewritten as port=<name>; any later ones stay in the
                // list unchanged.
                if (arg.startsWith("COM") || arg.startsWith("/dev/ttyS")) {
                    list.set(list.indexOf(arg), COMPORT + '=' + arg);
                    foundComPort = true;
                    break Q;
                }
            }
            if (!foundComPort) {
                String c = p.getProperty(COMPORT, "");
                // A stored port is used only if it is among the ports found now and no port came
                // from the command line.
                if ((c.startsWith("COM") || c.startsWith("/dev/ttyS")) && g2.checkForPort(c)) {
                    list.add(COMPORT + '=' + c);
                    foundComPort = true;
                }
            }
            boolean foundBaudrate = false;
            W:
            for (String arg : list) {
                // A baudrate argument from the command line is passed through as is and the combo
                // is hidden, so writeConfig then stores no rate.
                if (arg.toLowerCase().startsWith(BAUD_RATE)) {
                    g2.baudrateList.setVisible(false);  // selected through arg
                    foundBaudrate = true;
                    break W;
                }
            }
            if (!foundBaudrate) {
                g2.baudrateList.setVisible(true);
                int def = 1200;
                try {
                    def = Integer.parseInt(p.getProperty(BAUD_RATE, "1200"));
                } catch (NumberFormatException n) {
                    // Use the default
                }
                // An unparseable stored value falls back to 1200. A parsed value other than 1200
                // or 2400 adds nothing, which leaves foundBaudrate false, so the server is not
                // started automatically.
                if (def == 1200 || def == 2400) {
                    list.add(BAUD_RATE + '=' + def);
                    g2.baudrateList.setSelectedItem(def);
                    foundBaudrate = true;
                }
            }
            g2.initArgs = list;
            // An automatic start needs both a recognised mode and a baud rate; otherwise the user
            // presses Start.
            if (mode.length() > 0 && foundBaudrate) {
                g2.startServer(g2.initArgs);
            }
            g2.serverStop.setEnabled(true);
        } else {
            // createModePanel is called here because showModePanel never ran on this path, and the
            // server buttons and features table must exist for later actions.
            g2.createModePanel();
            list.add(MODE + '=' + mode);
            g2.initArgs = list;
            g2.onActionRebuild();
        }
    }

    /**
     * sql Server table index to End User table index
     *
     * @param i sql server database index
     * @return Data Server database id
     */
    private int sqlIdToDS(int i) {
        // Maps a configuration checkbox index to the record id stored in DBConfiguration. Example:
        // index 6 gives 8, and index 13 gives 20. Each index from 0 to 15 maps to an id; any other
        // index gives -1, which callers skip.
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 8;
            case 7:
                return 11;
            case 8:
                return 12;
            case 9:
                return 13;
            case 10:
                return 14;
            case 11:
                return 15;
            case 12:
                return 16;
            case 13:
                return 20;
            case 14:
                return 17;
            case 15:
                return 18;
            default:
                return -1;
        }
    }

    /**
     * Reloads the configuration panel from DBConfiguration. Only licensed and lite modes read the
     * file; demo mode leaves every box clear and the type at PDS. A record counts when it exists
     * and its IP is not INVALID, and each such box is ticked. The type and credentials of the last
     * counted record fill the fields.
     */
    private void configureDatabase() {
        int databaseTypePlaceholder = 0;
        // Detaching the listener stops setSelectedIndex below from firing WHICH_DB. For index 0,
        // that action would clear the credential fields that were just loaded.
        databaseType.removeActionListener(this);
        for (JCheckBox cb : dbCheckboxes) {
            cb.setSelected(false);
        }
        try {
            if (licencedModeMenu.isSelected() || liteModeMenu.isSelected()) {
                if (Pds.exists(getDataDir(), "DBConfiguration")) {
                    Database dbConfig = new Pds(getDataDir(), "DBConfiguration",
                            DBConfigurationKey.class, DBConfigurationData.class);
                    DBConfigurationKey info = new DBConfigurationKey();
                    DBConfigurationData data = new DBConfigurationData();
                    int dsId;
                    for (int i = 0; i < MAX_MYSQL; i++) {
                        dsId = sqlIdToDS(i);
                        if (dsId == -1) {
                            continue;
                        }

                        info.setId(dsId);
                        if ((dbConfig.find(info, data, false) != -1L)
                                && !data.getIP().trim().equals("INVALID")) {
                            dbCheckboxes[i].setEnabled(true);
                            dbCheckboxes[i].setSelected(true);
                            databaseTypePlaceholder = data.getDatabaseType();
                            sqlServerField.setText(data.getIP().trim());
                            sqlUserField.setText(data.getUsername().trim());
                            sqlPasswordField.setText(data.getPasswd().trim());
                        }
                    }
                    dbConfig.close();
                }
            }
        } catch (IOException e) {
            err.println("[G2Server] Problem reading database configuration.");
            e.printStackTrace(debug);
        }
        databaseType.setSelectedIndex(databaseTypePlaceholder);
        if (databaseTypePlaceholder > 0) {
            enableConfigLabelFields(true);
        } else {
            // For PDS, the path field shows the dbloc.dat location, which is empty while the
            // default directory is in use.
            pdsDblocField.setText(dataHome);
        }

        databaseType.addActionListener(this);
    }

    /**
     * recover a database file
     *
     * @param file One of the supported database files.
     */
    private void recoverDatabase(String file) {
        // Runs Pds.recoverDatabase on one database and reports the outcome; in demo mode the third
        // argument carries the demo prefix. The returned array holds total records first and kept
        // records second. Example: 100 and 97 show 97 recovered and 3 lost. Equal counts show
        // complete recovery, and more kept than total shows nothing.
        if (file == null || file.length() == 0) {
            return;
        }

        String newFile = file;
        if (demoModeMenu.isSelected()) {
            newFile = DEMO + file;
        }

        try {
            long[] recoverArray = Pds.recoverDatabase(getDataDir(), file, newFile);
            long recordsTotal = recoverArray[0];
            long recordsLeft = recoverArray[1];

            if (recordsTotal == recordsLeft) {
                MessageBox mb = new MessageBox(this, getMsg("Attention"), getMsg("Complete recovery"),
                        getMsg("OK"));
                mb.setVisible(true);
                mb.dispose();
            } else if (recordsTotal > recordsLeft) {
                MessageBox mb = new MessageBox(this, getMsg("Attention"),
                        getMsg("Recovered records") + ": " + recordsLeft + ", "
                        + getMsg("lost records") + ": " + (recordsTotal - recordsLeft),
                        getMsg("OK"));
                mb.setVisible(true);
                mb.dispose();
            }
        } catch (IOException e) {
            err.println("[G2Server] Problem recovering database: " + file);
            e.printStackTrace(debug);
        }
    }

    /**
     * add up totals
     *
     * @param task the ping task holding the results
     */
    void updatePingStats(PingTask task) {
        // Logs one ping result to stdout and to ComTest.txt, then refreshes the statistics table
        // from the task's running totals. The success rate is computed as a float and then
        // truncated: 7 successes in 8 tries gives 87.5, shown as 87 %. Rows are addressed by fixed
        // index, matching the order set in createPingPanel.
        String str = getMsg("Ping Blender") + ' ' + task.blenderId + ' ' + getMsg("Times") + ": " + task.tryTimes
                + "  " + getMsg("Respond Time") + ": " + task.runTime + ' ' + getMsg("ms")
                + (task.result ? "  " + getMsg("success") : "  " + getMsg("failed"));
        System.out.println(str);
        pingLog(new Date() + ": " + str);
        float ftemp = (float) task.successCount / task.tryTimes * 100;
        int u = (int) ftemp;
        pingStats.setValueAt(task.tryTimes + "", 0, 1);
        pingStats.setValueAt(task.successCount + "", 1, 1);
        pingStats.setValueAt(u + " % ", 2, 1);
        pingStats.setValueAt(task.microFailureCount + "", 3, 1);
        pingStats.setValueAt(task.failureCount + "", 4, 1);
        pingStats.setValueAt(task.maxConsecutiveFailure + "", 5, 1);
        pingStats.setValueAt((task.totalRTime / task.tryTimes) + " " + getMsg("ms"), 6, 1);
        pingStats.setValueAt(task.longestRTime + " " + getMsg("ms"), 7, 1);
    }

    /**
     * Decides whether the user may stop or close the server. It returns true without a login when
     * Setup record 7 is missing or its flag is off, or when the Security file has no admin record.
     * Otherwise it shows a Login dialog and reads the credentials once setVisible returns. The
     * user must exist and the password must match; then records of version 2 or lower, or records
     * holding privilege 33, grant access.
     */
    private boolean hasPrivilege() {
        SetupKey sk = new SetupKey(7);
        SetupData data = new SetupData();
        if (!(readSetupRecord(sk, data) && data.getB())) {
            return true;
        }
        // The Security file name carries the demo prefix, so demo mode checks its own user list.
        Pds secFile = new Pds(getDataDir(), demoPrefix + "Security",
                SecurityKey.class, SecurityData.class);
        SecurityKey secKey = new SecurityKey("admin");
        SecurityData secData = new SecurityData();
        if (secFile.find(secKey, secData, false) == -1L) {
            closeQuietly(secFile);
            return true;
        }
        Login login = new Login(this);
        login.setUserIdLabel(getMsg("User ID"));
        login.setPasswordLabel(getMsg("Password"));
        login.setButtonLabel(getMsg("Login"));
        login.setTitle(getMsg("Attention"));
        login.setLocationRelativeTo(null);
        login.setVisible(true);
        String uid = login.getUsername().trim();
        String pw = login.getPassword().trim();
        // The same key object is reused for the entered user id, and the find overwrites secData
        // with that user's record.
        secKey.setUserId(uid);
        boolean userFound = secFile.find(secKey, secData, false) != -1L;
        closeQuietly(secFile);
        if (!userFound) {
            return false;
        }
        // The typed password is wrapped in a SecurityData so that passwdEquals compares the two
        // records.
        SecurityData newData = new SecurityData();
        newData.setPassword(pw);
        if (secData.passwdEquals(newData)) {
            // Certain users may shutdown the server...
            return secData.getVersion() <= 2 || secData.hasPrivilege(33L);
        } else {
            return false;
        }
    }

    /**
     * Selects the port named in args in the combo, or the first entry in demo mode or when no args
     * are given. It then runs MlanDac.init on a SwingWorker thread while holding lock. done runs
     * on the event thread: on success it stores the instance and calls startSuccess; on an
     * execution failure it shuts down the worker's instance and passes the cause to startFailure.
     * Start is disabled at once, so the button cannot trigger a second start while this one runs.
     */
    private void startServer(List<String> args) {
        serverStart.setEnabled(false);

        if (args != null && args.size() > 0 && !demoModeMenu.isSelected()) {
            for (String n : args) {
                // Matches port=<name> entries and selects the text after the '='. Because the
                // combo is editable, a name that is not in the list still becomes the selected
                // value.
                if (n.toLowerCase().startsWith(COMPORT)) {
                    String port = n.substring(COMPORT.length() + 1).trim();
                    comPort.setSelectedItem(port);
                }
            }
        } else {
            comPort.setSelectedIndex(0);
        }

        // the background thread starting the server and finally returning G2 dac
        SwingWorker<MlanDac, Void> worker = new SwingWorker<MlanDac, Void>() {

            // Created when the worker is built, so done can shut this instance down even when init
            // failed.
            private final MlanDac mlanDac = MlanDac.create();

            @Override
            protected MlanDac doInBackground() throws Exception {
                synchronized (lock) {
                    mlanDac.init(args);
                    return mlanDac;
                }
            }

            // in case started w/o errors, proceed
            @Override
            protected void done() {
                try {
                    G2Server.mlanDac = get();
                    // no errors, start server
                    G2Server.this.startSuccess();
                } catch (InterruptedException ie) {
                    // lets the event thread know that a worker has been 
                    // interrupted while computing a result.
                } catch (ExecutionException ee) {
                    // shutdown not complete services before exiting
                    mlanDac.shutDown();
                    startFailure(ee.getCause());
                } finally {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        };
        worker.execute();
    }

    /**
     * Fills the features table from the dongle info and wires the database status LEDs unless a
     * stop was requested meanwhile. It then switches the controls to the running state: Stop is
     * relabelled, Start and the port are locked, only the active mode item stays enabled,
     * utilities and config changes are blocked, and the debug menu is enabled. Lite or demo mode
     * is announced in a message box.
     */
    private void startSuccess() {
        DongleInfo info = mlanDac.getSecurityServer().getDongleInfo();
        String[] s = new String[2];
        s[0] = "Serial #";
        // A negative serial number is shown as N/A.
        s[1] = info.serial < 0L ? "N/A" : String.valueOf(info.serial);
        // addRow copies the array's values into a new row, so reusing s for the following rows
        // leaves earlier rows unchanged.
        featuresModel.addRow(s);
        s[0] = "Blenders";
        s[1] = String.valueOf(info.blenders);
        featuresModel.addRow(s);
        s[0] = "Ext Ctrl";
        s[1] = info.extCtrl ? "ON" : "OFF";
        featuresModel.addRow(s);
        s[0] = "DNS Ctrl";
        s[1] = info.dnsCtrl ? "ON" : "OFF";
        featuresModel.addRow(s);
        if (AIMSServer.allowAIMS) {
            s[0] = "AIMS";
            s[1] = info.AIMS ? "ON" : "OFF";
            featuresModel.addRow(s);
        }

        // in case not in a shutdown initiated phase, init buttons and related
        if (!shutdown) {
            dbStatus = new DBStatus(MlanDac.getDataServer());
            statusListener = this::changeLED;
            dbStatus.addDBStatusListener(statusListener);
            databaseStatusPanel.setTypes(dbStatus.getTypes());
        }
        serverStop.setText("   " + getMsg("Stop G2 Server") + "     ");
        serverStop.setEnabled(true);
        serverStart.setEnabled(false);
        comPort.setEnabled(false);
        licencedModeMenu.setEnabled(licencedModeMenu.isSelected());
        demoModeMenu.setEnabled(demoModeMenu.isSelected());
        liteModeMenu.setEnabled(liteModeMenu.isSelected());
        // disable config panel changes while the server is running
        setConfigPanel(false);
        utilities.setEnabled(false);
        if (debugMenu != null) {
            debugMenu.setEnabled(true);
        }
        if (baudrateList.isVisible()) {
            baudrateList.setEnabled(false);
        }
        if (mlanDac.getLiteMode()) {
            MessageBox mb = new MessageBox(this, getMsg("Attention"), getMsg("The G2 Server is running in Lite Mode (one blender fully enabled)."), getMsg("OK"));
            mb.setVisible(true);
            mb.dispose();
        } else if (mlanDac.getDemoMode()) {
            MessageBox mb = new MessageBox(this, getMsg("Attention"), getMsg("The G2 Server is running in Demo Mode (simulated operation)."), getMsg("OK"));
            mb.setVisible(true);
            mb.dispose();
        }
    }

    // cleanup and report any errors occurring on server start
    private void startFailure(Throwable cause) {
        // Re-enables Start and reports the failure. A missing SA or an SQL error stops the server
        // components but keeps the program open through exit(false). A GenericException, reported
        // as the registry port being in use, and any other cause end the process through
        // exit(true).
        String errMsg;
        // the server did not start, so Start is offered again as after a stop
        serverStart.setEnabled(true);
        if (cause instanceof SANotDetectedException) {
            // G2-SA not detected on the COM port
            err.println(getMsg("The G2-SA was not detected during startup. Please check the following:"));
            err.println(getMsg("Verify that the G2 Server is starting on the correct COM port."));
            err.println(getMsg("Verify that the G2-SA (black box) is connected to the"));
            err.println(getMsg("G2 Server's COM port and is powered on."));
            err.println(getMsg("Verify that the MLAN network of blenders is connected to the G2-SA."));
            err.println(getMsg("If you do not have a G2-SA, the G2 Server will stop."));
            errMsg = getMsg("The G2-SA was not detected during startup. Please check the following:") + '\n'
                    + getMsg("Verify that the G2 Server is starting on the correct COM port.") + '\n'
                    + getMsg("Verify that the G2-SA (black box) is connected to the") + getMsg("G2 Server's COM port and is powered on.") + '\n'
                    + getMsg("Verify that the MLAN network of blenders is connected to the G2-SA.") + '\n'
                    + getMsg("If you do not have a G2-SA, the G2 Server will stop.");
            new MessageBox(this, getMsg("Attention"), errMsg, new String[]{getMsg("OK")}, 60, 8).setVisible(true);
            exit(false);
        } else if (cause instanceof SQLException) {
            cause.printStackTrace(debug);
            new MessageBox(this, "Error starting server", "Failed to start server. "
                    + "Error connecting to SQL server. Please verify SQL configuration.", getMsg("OK")).setVisible(true);
            exit(false);
        } else if (cause instanceof GenericException) {
            errMsg = "Registry port :" + MlanDac.registryPort + " in use.";
            err.println(errMsg);
            new MessageBox(this, "Error starting server", errMsg, getMsg("OK")).setVisible(true);
            exit(true);
        } else {
            cause.printStackTrace(debug);
            new MessageBox(this, "Error starting server", cause, getMsg("OK")).setVisible(true);
            exit(true);
        }
    }

    /**
     * Performs the actual shutdown off the event thread. Settings are saved first, so they are
     * written even if a later step fails. The status listener is removed before DBStatus is shut
     * down, and MlanDac is shut down under lock, so this waits for any init still running. With
     * exit true, the JVM ends here, and the caller's done never runs.
     */
    private void realExit(boolean exit) {
        writeConfig();
        if (dbStatus != null) {
            dbStatus.removeDBStatusListener(statusListener);
            dbStatus.shutdown();
            statusListener = null;
            dbStatus = null;
        }
        if (mlanDac != null) {

            // do the actual shutting down...
            synchronized (lock) {
                mlanDac.shutDown();
                mlanDac = null;
            }
        }
        if (exit) {
            System.exit(0);
        }
    }

    // stop server and optionally exit the program
    private void exit(boolean shutdown) {
        // Prepares the window for a stop on the event thread. It clears the features table, turns
        // the status buttons red, disables the debug menu and disposes any debug dialogs. It then
        // runs realExit in a SwingWorker so the window keeps repainting; the parameter decides
        // whether the process ends afterwards.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        featuresModel.setRowCount(0);
        if (shutdown) {
            setTitle(getMsg("G2 Shutting Down"));
        }
        databaseStatusPanel.setButtons(Color.RED);
        if (debugMenu != null) {
            debugMenu.setEnabled(false);
        }
        if (sbFrame != null) {
            sbFrame.setVisible(false);
            sbFrame.dispose();
            sbFrame = null;
        }
        if (cbcFrame != null) {
            cbcFrame.setVisible(false);
            cbcFrame.dispose();
            cbcFrame = null;
        }
        if (usageFrame != null) {
            usageFrame.setVisible(false);
            usageFrame.dispose();
            usageFrame = null;
        }
        if (tmFrame != null) {
            tmFrame.setVisible(false);
            tmFrame.dispose();
            tmFrame = null;
        }

        // shut down in the background, then restore the cursor
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                realExit(shutdown);
                return null;
            }

            @Override
            protected void done() {
                G2Server.this.setCursor(Cursor.getDefaultCursor());
            }
        }.execute();
    }

    /**
     * Applies the data path field. dbloc.dat is written only when the target does not exist yet or
     * the action is Do Nothing. If the target exists and the action is move or copy, a box asks
     * for another path and nothing changes. Otherwise, for a different path, move and copy
     * reproduce the old tree under the new path. A move then deletes the old directory's top-level
     * entries if no copy failed, and setDataDir reloads dbloc.dat so that getDataDir follows.
     */
    private synchronized void writeDbloc() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        File oldDir = new File(getDataDir());

        if (!pdsDblocField.getText().equals("")) {
            Properties p = new Properties();
            p.setProperty(DB_LOCATION, pdsDblocField.getText());
            File configFile = new File("./", DB_LOC);
            File newDir = new File(p.getProperty(DB_LOCATION, ""));
            // An existing target with move or copy is refused below, so its location is not saved
            // here.
            if (!newDir.exists() || moveDatabaseAction.getSelectedIndex() == 2) {
                try (FileOutputStream out = new FileOutputStream(configFile)) {
                    p.store(out, "G2 Server database location");
                } catch (IOException e) {
                    err.println("[G2Server] Error saving database location.");
                    e.printStackTrace(debug);
                }
            }
            try {
                if (newDir.exists() && moveDatabaseAction.getSelectedIndex() != 2) {
                    MessageBox mb = new MessageBox(this, "Directory Exists", newDir.toPath().getParent() + " already has g2data.  Please select another path.", getMsg("OK"));
                    mb.setVisible(true);
                    mb.dispose();
                } else if (!newDir.getPath().equals(oldDir.getPath())) {
                    if (moveDatabaseAction.getSelectedIndex() == 0 || moveDatabaseAction.getSelectedIndex() == 1) {
                        boolean[] copyFailed = {false};
                        // Files.walk lists a directory before its contents, and the first entry is
                        // the old directory itself, which maps to the new path. Copying that
                        // directory entry creates the empty target before any file goes in.
                        // Example: old g2data and new /srv/plant/g2data copy g2data/Setup.key to
                        // /srv/plant/g2data/Setup.key.
                        try (Stream<Path> paths = Files.walk(Paths.get(oldDir.getPath()))) {
                            paths.forEach(source -> {
                                Path dest = Paths.get(newDir.getPath(), source.toString().substring(oldDir.getPath().length()));
                                try {
                                    Files.copy(source, dest);
                                } catch (IOException e) {
                                    // The flag sits in a one-element array because the lambda can
                                    // only capture effectively final locals.
                                    copyFailed[0] = true;
                                    e.printStackTrace();
                                }
                            });
                        }
                        // File.delete removes only files and empty directories, so non-empty
                        // subdirectories of the old location remain.
                        if (moveDatabaseAction.getSelectedIndex() == 0 && !copyFailed[0]) {
                            File[] contents = new File(oldDir.getPath()).listFiles();
                            if (contents != null) {
                                for (File f : contents) {
                                    f.delete();
                                }
                            }
                        }
                    } else if (moveDatabaseAction.getSelectedIndex() == 2) {
                        // Do Nothing moves no files; it only makes sure the new directory exists,
                        // creating one level if needed.
                        if (!newDir.exists()) {
                            Files.createDirectory(newDir.toPath());
                        }
                    }
                    // setDataDir switches the data directory only when the target exists;
                    // dbloc.dat was already written above.
                    if (newDir.exists()) {
                        setDataDir();
                    }
                    MessageBox mb = new MessageBox(this, "Directory Changed", "Database directory set to: " + newDir.toPath() + ".", getMsg("OK"));
                    mb.setVisible(true);
                    mb.dispose();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Saves the selected port, the mode, each database's recovery flag and, when the combo is
     * shown, the baud rate to config.dat in the current data directory, replacing the file. If no
     * mode item is ticked, no mode is stored, and main later treats the mode as unknown.
     */
    private void writeConfig() {
        Properties p = new Properties();
        // The cast relies on the combo holding strings, including text typed into the editable
        // field.
        p.setProperty(COMPORT, ((String) comPort.getSelectedItem()).trim());
        if (demoModeMenu.isSelected()) {
            p.setProperty(MODE, DEMO);
        } else if (licencedModeMenu.isSelected()) {
            p.setProperty(MODE, LIVE);
        } else if (liteModeMenu.isSelected()) {
            p.setProperty(MODE, LITE);
        }
        for (int i = 0; i < dbs.length; ++i) {
            if (checkboxes[i].isSelected()) {
                p.setProperty(dbs[i], CHECK);
            } else {
                p.setProperty(dbs[i], UNCHECK);
            }
        }
        if (baudrateList.isVisible()) {
            p.setProperty(BAUD_RATE, String.valueOf(
                    baudrateList.getItemAt(baudrateList.getSelectedIndex()).intValue()));
        }
        File configFile = new File(getDataDir(), CONFIG_FILENAME);
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            p.store(out, "G2 Server configuration");
        } catch (IOException e) {
            err.println("[G2Server] Error saving server settings.");
            e.printStackTrace(debug);
        }
    }

    /**
     * verify integrity of selected databases
     *
     * @return true if no errors, false otherwise
     */
    private boolean verifyDatabases() {
        // Checks each database whose recovery box is ticked, deriving its key and data classes and
        // files from its name. Example: Blender gives dac.data.BlenderKey with Blender.key and
        // dac.data.BlenderData with Blender.data. A verdict of -1 is logged as missing and a
        // verdict above 0 as corrupt. Demo mode skips the check, and an I/O error ends the loop
        // while keeping the corruptions found so far. If the user agrees to recover, the rebuild
        // view is shown and false is returned; otherwise the result is true.
        if (demoModeMenu.isSelected()) { // no content in DEMO mode
            return true;
        }
        ArrayList<String> corruptedDatabases = new ArrayList<>();
        String dbName, keyClass, keyFileName, dataClass, dataFileName;
        File keyFile, dataFile;
        int verdict;
        try {
            for (int i = 0; i < MAX_DB; ++i) {
                if (checkboxes[i].isSelected()) {
                    dbName = dbs[i];
                    keyClass = "dac.data." + dbName + "Key";
                    keyFileName = dbName + ".key";
                    keyFile = new File(getDataDir(), keyFileName);
                    dataClass = "dac.data." + dbName + "Data";
                    dataFileName = dbName + ".data";
                    dataFile = new File(getDataDir(), dataFileName);
                    out.println("[G2Server] Verifying database: " + dbName);
                    verdict = Pds.verifyDatabase(keyClass, keyFile, dataClass, dataFile);
                    if (verdict == -1) {
                        out.println("[G2Server] Missing database: " + dbName);
                    } else if (verdict > 0) {
                        err.println("[G2Server] Corrupt database: " + dbName);
                        corruptedDatabases.add(dbName);
                    }
                }
            }
        } catch (IOException e) {
            err.println("[G2Server] Error during database validation.");
            e.printStackTrace(debug);
        }

        if (corruptedDatabases.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String db : corruptedDatabases) {
                sb.append(db);
                sb.append(' ');
            }
            MessageBox mb = new MessageBox(new JFrame(), getMsg("Attention"), sb + " " + getMsg("database corrupted, would you like to recover it?"),
                    getMsg("Yes"), getMsg("Cancel"));
            if (mb.answer() == 1) {
                onActionRebuild();
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches on the action command string. Commands without a case, such as use-sql-db from
     * the SQL checkboxes, are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        switch (ae.getActionCommand()) {
            case LIVE:
                onActionSetModeLive();
                break;
            case LITE:
                onActionSetModeLite();
                break;
            case DEMO:
                onActionSetModeDemo();
                break;
            case "rebuild":
                onActionRebuild();
                break;
            case "ping":
                onActionPing();
                break;
            case "ping-start":
                onActionPingStart();
                break;
            case "ping-stop":
                onActionPingStop();
                break;
            case "dbConfig":
                onActionDBConfig();
                break;
            case "save-db-config":
                configButton_Clicked();
                break;
            case WHICH_DB:
                // Choosing PDS clears the SQL fields, hides them and unticks every SQL box.
                // Choosing SQL ticks and enables all the boxes.
                if (databaseType.getSelectedIndex() == 0) {
                    enableSQLConfigUI(false);
                    sqlServerField.setText("");
                    sqlUserField.setText("");
                    sqlPasswordField.setText("");
                } else {
                    enableSQLConfigUI(true);
                }
                databaseConfigPanel.validate();
                break;
            case "recover":
                onActionRecover(ae);
                break;
            case "show-log":
                onActionDisplayLog();
                break;
            case "about":
                onActionAbout();
                break;
            case "inspect":
                onActionDebugSB();
                break;
            case "cbc":
                onActionDebugCBC();
                break;
            case "usage":
                onActionDebugMU();
                break;
            case "thread-monitor":
                onActionDebugTM();
                break;
            case "open-file-chooser":
                onActionOpenFileChooser();
                break;
        }
    }

    /**
     * Opens one level above the data directory and accepts only directories; the field gets the
     * chosen path plus g2data. Example: choosing /srv/plant fills in /srv/plant/g2data. With move
     * or copy, writeDbloc then rejects the path if that g2data already exists.
     */
    private void onActionOpenFileChooser() {
        JFileChooser chooser = new JFileChooser(getDataDir());
        chooser.changeToParentDirectory();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = chooser.showOpenDialog(this);
        if (option == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            pdsDblocField.setText(selectedFile.getAbsolutePath() + File.separator + "g2data");
        }
    }

    /**
     * The dialog is built on first use and then reused; each open places it at the right edge of
     * the main window.
     */
    private void onActionDebugSB() {
        if (sbFrame == null) {
            sbFrame = new JDialog(this, "Inspector");
            sbFrame.setContentPane(new SBInspector());
            sbFrame.setSize(800, 600);
        }
        sbFrame.setLocation(getX() + getWidth(), getY());
        sbFrame.setVisible(true);
    }

    private void onActionDebugCBC() {
        if (cbcFrame == null) {
            cbcFrame = new JDialog(this, "CBC Debug Report");
            cbcFrame.setContentPane(new CBCDebug(this));
            cbcFrame.setSize(800, 600);
        }
        cbcFrame.setLocation(getX() + getWidth(), getY());
        cbcFrame.setVisible(true);
    }

    private void onActionDebugMU() {
        if (usageFrame == null) {
            usageFrame = new JDialog(this, "Material Usage Debug Report");
            usageFrame.setContentPane(new MUInspector());
            usageFrame.setSize(600, 600);
        }
        usageFrame.setLocation(getX() + getWidth(), getY());
        usageFrame.setVisible(true);
    }

    /**
     * The thread monitor window is registered as a listener only when the dialog is first built.
     */
    private void onActionDebugTM() {
        if (tmFrame == null) {
            tmFrame = new JDialog(this, "Thread Monitor");
            ThreadMonitorWindow win = new ThreadMonitorWindow();
            tmFrame.setContentPane(win);
            tmFrame.setSize(600, 600);
            MlanDac.getThreadMonitor().addThreadMonitorListener(win);
        }
        tmFrame.setLocation(getX() + getWidth(), getY());
        tmFrame.setVisible(true);
    }

    /*
        G2 Server Config Panel and modes methods
     */
    private void showModePanel() {
        // Switches the content pane to the server view, building it on first use. The port and
        // baud combos are added again because onActionPing moves them into the ping control strip,
        // and a Swing component can have only one parent.
        if (serverControlPanel == null || serverLogPanel == null) {
            createModePanel();
        }
        Container c = getContentPane();
        c.removeAll();
        serverControlPanel.add(comPort);
        serverControlPanel.add(baudrateList);
        c.add(serverControlPanel, BorderLayout.NORTH);
        c.add(serverLogPanel, BorderLayout.CENTER);
        validate();
        repaint();

    }

    /**
     * Replaces the first argument that starts with mode by mode=<mode>, or appends one if there is
     * none. It does nothing before main sets initArgs, and the new value takes effect on the next
     * Start.
     */
    private void setModeArg(String mode) {
        if (initArgs == null) {
            return;
        }
        for (String n : initArgs) {
            if (n.toLowerCase().startsWith(MODE)) {
                initArgs.set(initArgs.indexOf(n), MODE + '=' + mode);
                return;
            }
        }
        initArgs.add(MODE + '=' + mode);
    }

    /**
     * Switches to licensed mode. It drops the demo prefix and timer, unticks the other items,
     * reloads the database configuration, allows config edits, shows the server view and records
     * the mode for the next start.
     */
    private void onActionSetModeLive() {
        demoPrefix = "";
        stopDemoTimer();
        licencedModeMenu.setSelected(true);
        demoModeMenu.setSelected(false);
        liteModeMenu.setSelected(false);

        configureDatabase();
        setConfigPanel(true);
        setTitle(getMsg("G2 Server"));
        showModePanel();
        setModeArg(LIVE);
    }

    /**
     * Demo mode uses the prefixed Setup and Security files and resumes the shared countdown;
     * config edits are disabled.
     */
    private void onActionSetModeDemo() {
        demoPrefix = DEMO;
        startDemoTimer();
        licencedModeMenu.setSelected(false);
        demoModeMenu.setSelected(true);
        liteModeMenu.setSelected(false);

        configureDatabase();
        setConfigPanel(false);
        setTitle(getMsg("Demo") + ' ' + getMsg("G2 Server"));
        showModePanel();
        setModeArg(DEMO);
    }

    /**
     * Lite mode uses the plain file names and stops the countdown. It reloads the database
     * configuration but disables config edits.
     */
    private void onActionSetModeLite() {
        demoPrefix = "";
        stopDemoTimer();
        licencedModeMenu.setSelected(false);
        demoModeMenu.setSelected(false);
        liteModeMenu.setSelected(true);

        configureDatabase();
        setConfigPanel(false);
        setTitle(getMsg("Lite") + ' ' + getMsg("G2 Server"));
        showModePanel();
        setModeArg(LITE);
    }

    /**
     * Shows the database configuration panel, with the status LEDs in a scroll pane on the right.
     */
    private void onActionDBConfig() {
        Container c = getContentPane();
        c.removeAll();
        c.add(databaseConfigPanel, BorderLayout.CENTER);
        c.add(dbStatusPane, BorderLayout.EAST);
        validate();
        repaint();
    }

    /**
     * Shows the ping view, creating it once, and moves the shared port and baud combos into its
     * control strip.
     */
    private void onActionPing() {
        if (pingControlPanel == null || pingPanel == null) {
            createPingPanel();
        }
        Container c = getContentPane();
        c.removeAll();
        pingControlPanel.add(comPort);
        pingControlPanel.add(baudrateList);
        c.add(pingControlPanel, BorderLayout.NORTH);
        c.add(pingPanel, BorderLayout.CENTER);
        validate();
        repaint();
    }

    /**
     * Shows the recovery panel; each Recover button acts only on a ticked database.
     */
    private void onActionRebuild() {
        Container c = getContentPane();
        c.removeAll();
        recoverPanel.setVisible(true);
        c.add(recoverPanel, BorderLayout.CENTER);
        validate();
        repaint();
    }

    /**
     * Builds an HTML label listing the version, the active mode (with the demo minutes left), the
     * dongle features while a server is running, the Java version and architecture, and the OS. It
     * is shown in a modal dialog with the logo.
     */
    private void onActionAbout() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("<html>")
                .append("Gravimetric Gateway<sup>R</sup> -- Material Management System<br>")
                .append("Copyright &copy; ")
                .append("1998-2026 Example Corp.<br>")
                .append("Copyright &copy; 2006-2026 Sample Systems Ltd.<br>")
                .append("All rights reserved.")
                .append("<ul>")
                .append("<li>Version: <span style='color: red'>")
                .append(G2Constants.version).append("</span></li>");

        sb.append("<li><span style='color: red'>");
        if (demoModeMenu.isSelected()) {
            sb.append(DEMO.toUpperCase()).append("</span>  Mode (").append(demoTimer).append("minutes left)");
        } else if (licencedModeMenu.isSelected()) {
            sb.append(LIVE.toUpperCase()).append("</span>  Mode");
        } else if (liteModeMenu.isSelected()) {
            sb.append(LITE.toUpperCase()).append("</span>  Mode");
        }
        sb.append("</li>");
        if (mlanDac != null) {
            DongleInfo info = mlanDac.getSecurityServer().getDongleInfo();
            sb.append("<li>Serial #: <span style='color: red'>")
                    .append(info.serial < 0L ? "N/A" : info.serial)
                    .append("</span></li>");
            sb.append("<li>Blenders: <span style='color: red'>")
                    .append(info.blenders)
                    .append("</span></li>");
            sb.append("<li>Ext Ctrl: <span style='color: red'>")
                    .append(info.extCtrl ? "ON" : "OFF")
                    .append("</span></li>");
            sb.append("<li>DNS Ctrl: <span style='color: red'>")
                    .append(info.dnsCtrl ? "ON" : "OFF")
                    .append("</span></li>");
            if (AIMSServer.allowAIMS) {
                sb.append("<li>AIMS: <span style='color: red'>")
                        .append(info.AIMS ? "ON" : "OFF")
                        .append("</span></li>");
            }
        }
        sb.append("<li>Java Version: <span style='color: red'>")
                .append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("os.arch")).append(")")
                .append("</span></li>");
        sb.append("<li>OS: <span style='color: red'>")
                .append(Util.getOSName())
                .append("</span></li>");
        sb.append("</ul>");
        sb.append("<p>Web Address: <a href=\"www.vendor.example\">www.vendor.example</a></p>");
        sb.append("</html>");

        JDialog dialog = new JDialog(this, "About G2 Server", true);
        JLabel label = new JLabel(sb.toString());
        label.setIcon(new ImageIcon(Objects.requireNonNull(getClass().getResource("/icons/maguire-g2-logo.png"))));
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        panel.add(label);
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocation(getLocation().x + 50, getLocation().y + 100);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Maps the pressed button to its index in recover and recovers the database only if the
     * checkbox at the same index is ticked. The database name comes from dbs at that index, so a
     * label may differ from the file name; for example, Material recovers GeneralMaterial.
     */
    private void onActionRecover(ActionEvent ae) {
        JButton src = (JButton) ae.getSource();
        int index = Arrays.asList(recover).indexOf(src);
        if (index >= 0 && checkboxes[index].isSelected()) {
            recoverDatabase(dbs[index]);
        }
    }

    /**
     * Serial connection used by the ping test; it is opened on Start and shut down on Stop.
     */
    private G2ComServer mlanServer = null;

    /**
     * Validates the blender id and opens a G2ComServer on the selected port and baud rate. It then
     * clears the statistics column, locks the controls that must not change during the test, and
     * starts a PingTask with the id and the sleep time. If the port cannot be opened, the failure
     * is logged and shown, and nothing is locked.
     */
    private void onActionPingStart() {
        // read the blender id to ping
        short blenderId = (short) pingIdField.toLong();
        if (blenderId <= 0 || blenderId > 255) {
            MessageBox mb = new MessageBox(this, getMsg("Warning"), getMsg("Blender Id must be between 1 and 254"), getMsg("OK"));
            mb.setVisible(true);
            mb.dispose();
            return;
        }

        long sleepTime = pingDelayField.toLong();
        String comPort = (String) this.comPort.getSelectedItem();
        int baudRate = baudrateList.getItemAt(baudrateList.getSelectedIndex()).intValue();
        mlanServer = null;
        try {
            mlanServer = new G2ComServer(comPort, baudRate);
            // An empty line separates runs in ComTest.txt.
            pingLog("");
        } catch (IOException | SerialPortInvalidPortException ioe) {
            // report the failure
            String str = getMsg("Error") + ": " + getMsg("I/O problem");
            pingLog(str);
            MessageBox mb = new MessageBox(this, getMsg("Error"), str, getMsg("I/O problem"));
            mb.setVisible(true);
            mb.dispose();
            return;
        }
        for (int i = 0; i < TABLE_ROWS; i++) {
            // restart the ping statistics
            pingStats.setValueAt("", i, 1);
        }
        pingStart.setEnabled(false);
        licencedModeMenu.setEnabled(licencedModeMenu.isSelected());
        demoModeMenu.setEnabled(demoModeMenu.isSelected());
        liteModeMenu.setEnabled(liteModeMenu.isSelected());
        rebuildMenu.setEnabled(false);
        pingIdField.setEnabled(false);
        pingDelayField.setEnabled(false);
        this.comPort.setEnabled(false);
        baudrateList.setEnabled(false);
        pingStop.setEnabled(true);

        pingTask = new PingTask(this, mlanServer, blenderId, sleepTime);
        pingTask.execute();
    }

    /**
     * Requests cancellation without interrupting the task, closes the serial connection and
     * unlocks the controls. It is reachable only after a successful start, because Stop is enabled
     * only then.
     */
    private void onActionPingStop() {
        pingTask.cancel(false);
        mlanServer.shutdown();
        mlanServer = null;
        pingStart.setEnabled(true);
        pingStop.setEnabled(false);
        comPort.setEnabled(true);
        baudrateList.setEnabled(true);
        pingIdField.setEnabled(true);
        pingDelayField.setEnabled(true);
        rebuildMenu.setEnabled(true);
        licencedModeMenu.setEnabled(true);
        liteModeMenu.setEnabled(true);
        demoModeMenu.setEnabled(true);
    }

    // handle request to display server log
    private void onActionDisplayLog() {
        // Opens the server log in a separate JVM that runs the Notepad class with this process's
        // Java home and class path; exec returns without waiting for it.
        String[] command = new String[5];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Notepad.class.getName();
        command[4] = new File(getLogDir(), SERVER_LOG + LOG_FILE_EXT).getAbsolutePath();
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            MessageBox mb = new MessageBox(this, getMsg("Error"),
                    getMsg("Error") + ": Failed to open server log.",
                    getMsg("OK"));
            mb.setVisible(true);
            mb.dispose();
            e.printStackTrace(debug);
        }
    }

    /**
     * Writes the chosen port and baud rate into initArgs, replacing every matching entry or
     * appending one, then saves config.dat and starts the server. Example: [mode=demo] with COM4
     * at 2400 becomes [mode=demo, port=COM4, baudrate=2400].
     */
    private void onActionServerStart() {
        // start the server, report status in features panel
        shutdown = false;
        String portName = ((String) comPort.getSelectedItem()).trim();
        boolean foundNewPort = false;
        for (String a : initArgs) {
            if (a.toLowerCase().startsWith(COMPORT)) {
                initArgs.set(initArgs.indexOf(a), "port=" + portName);
                foundNewPort = true;
            }
        }
        if (!foundNewPort) {
            initArgs.add("port=" + portName);
        }

        int baudRate = baudrateList.getItemAt(baudrateList.getSelectedIndex()).intValue();
        boolean foundBaudrate = false;
        for (String a : initArgs) {
            if (a.toLowerCase().startsWith(BAUD_RATE)) {
                initArgs.set(initArgs.indexOf(a), BAUD_RATE + '=' + baudRate);
                foundBaudrate = true;
            }
        }
        if (!foundBaudrate) {
            initArgs.add(BAUD_RATE + '=' + baudRate);
        }

        writeConfig();
        startServer(initArgs);
    }

    /**
     * Runs only after hasPrivilege allows it. A press while Start is enabled (no server running,
     * and the button reads Exit) ends the program. A press while Start is disabled stops the
     * running or starting server, restores the idle controls and keeps the window open. shutdown
     * is set first, so a start that completes later skips the status wiring.
     */
    private void onActionServerStop() {
        if (!hasPrivilege()) {
            return;
        }
        shutdown = true;
        if (serverStart.isEnabled() && serverStop.isEnabled()) {
            out.println("Starting shutdown");
            exit(true);
        } else if (!serverStart.isEnabled()) {
            serverStop.setText(getMsg("Exit"));
            serverStart.setEnabled(true);
            comPort.setEnabled(true);
            baudrateList.setEnabled(true);
            liteModeMenu.setEnabled(true);
            licencedModeMenu.setEnabled(true);
            demoModeMenu.setEnabled(true);
            // allow config panel changes when the server is stopped
            setConfigPanel(licencedModeMenu.isSelected());
            utilities.setEnabled(true);
            exit(false);
        }
    }

    /**
     * Enables the type combo as asked. The save button follows the Start button, so it is usable
     * only while no server runs. The SQL boxes and fields follow the current type selection.
     */
    private void setConfigPanel(boolean allow) {
        databaseType.setEnabled(allow);
        if (serverStart != null && serverStart.isEnabled()) {
            configButton.setEnabled(true);
        } else {
            configButton.setEnabled(false);
        }
        boolean using = databaseType.getSelectedIndex() > 0;
        for (JCheckBox cb : dbCheckboxes) {
            cb.setEnabled(using);
        }
        enableConfigLabelFields(using);
    }

    /**
     * Ticks or clears every SQL box as it enables or disables it, then swaps which field set is
     * visible.
     */
    private void enableSQLConfigUI(boolean enable) {
        for (JCheckBox cb : dbCheckboxes) {
            cb.setSelected(enable);
            cb.setEnabled(enable);
        }
        enableConfigLabelFields(enable);
    }

    /**
     * The SQL fields and the PDS path fields share grid cells, so one set is shown exactly when
     * the other is hidden.
     */
    private void enableConfigLabelFields(boolean visible) {
        sqlServerLabel.setVisible(visible);
        sqlServerField.setVisible(visible);
        sqlUserLabel.setVisible(visible);
        sqlUserLabel.setVisible(visible);
        sqlUserField.setVisible(visible);
        sqlPasswordLabel.setVisible(visible);
        sqlPasswordField.setVisible(visible);
        pdsDblocLabel.setVisible(!visible);
        pdsDblocField.setVisible(!visible);
        moveDatabaseLabel.setVisible(!visible);
        moveDatabaseAction.setVisible(!visible);
        searchBrowser.setVisible(!visible);
    }

    /**
     * Checks whether a port from the G2Server configuration is one of the
     * available ports.
     *
     * @param p the port passed in from configuration
     * @return true if the port is available
     */
    private boolean checkForPort(String p) {
        // Needs ports, which createModePanel fills; called before that, it would fail on null.
        if (ports.contains(p)) {
            return true;
        }
        return false;
    }

    /**
     * DBStatusListener callback, called from DBStatus.
     *
     * @param evt the database status event
     */
    private void changeLED(DBStatusEvent evt) {
        // Logs the event message and lights the status button whose index equals the event id, in
        // the event's colour. Buttons with lower indexes are cleared, but the loop stops at the
        // match, so higher buttons keep their state. An id outside 0 to 22 clears all 23 buttons.
        // A shutdown event restores the idle controls and stops the server without exiting.
        String msg = evt.getMessage();
        if (msg != null && msg.trim().length() > 0) {
            out.println("[DBStatus] " + msg);
        }
        for (int i = 0; i < 23; i++) {
            // an id of 0 also clears button 21
            if (evt.getId() == 0) {
                databaseStatusPanel.dbButtons[21].setSelected(false);
            }
            if (evt.getId() == i) {
                databaseStatusPanel.dbButtons[i].setForeground(evt.getColor());
                databaseStatusPanel.dbButtons[i].setSelected(true);
                repaint();
                break;
            } else {
                databaseStatusPanel.dbButtons[i].setSelected(false);
                repaint();
            }
        }
        if (evt.getShutdown()) {
            serverStop.setText(getMsg("Exit"));
            serverStart.setEnabled(true);
            comPort.setEnabled(true);
            baudrateList.setEnabled(true);
            licencedModeMenu.setEnabled(true);
            liteModeMenu.setEnabled(true);
            demoModeMenu.setEnabled(true);
            setConfigPanel(licencedModeMenu.isSelected());
            utilities.setEnabled(true);
            exit(false);
        }
    }

    /*
        G2 demo mode methods
     */
    private static final Timer G2Timer = new Timer(true); // one for demos
    /**
     * Static and never reset, so leaving and re-entering demo mode resumes the remaining minutes
     * instead of starting again at 90.
     */
    private static int demoTimer = 90; // minutes remaining in demo mode
    private TimerTask timerTask = null;
    private static MessagesLoader messagesLoader;

    /**
     * Starts a once-a-minute countdown if none is running and minutes remain. The task runs on a
     * daemon timer thread, so at expiry it passes endDemoMode to the event thread with invokeLater
     * before cancelling itself. Example: with 90 minutes left, the first tick comes after one
     * minute and the 90th tick ends demo mode.
     */
    private void startDemoTimer() {
        if (timerTask == null && demoTimer > 0) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (--demoTimer <= 0) {
                        SwingUtilities.invokeLater(() -> {
                            endDemoMode();
                        });
                        cancel();
                    }
                }
            };
            // start after one minute, 1 * 60 * 1000, and then every minute
            G2Timer.scheduleAtFixedRate(timerTask, 60 * 1000, 60 * 1000);
        }
    }

    // asynchronous demo timer cancellation
    private void stopDemoTimer() {
        // Cancelling stops further ticks, while demoTimer keeps its current value.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Stops the server through the normal Stop path, which still asks for a login when privileges
     * are enforced. It then disables Start and adds a second Stop listener that exits the program.
     */
    private void endDemoMode() {
        // if currently running, stop server
        err.println("[G2Server] DEMO Mode time expired!");
        onActionServerStop();
        // Disable the START button and enable EXIT.
        serverStart.setEnabled(false);
        serverStop.addActionListener((ActionEvent ae) -> {
            exit(true);
        });
    }

    /**
     * @return get shared MessagesLoader object
     */
    static MessagesLoader getMessagesLoader() {
        // The shared loader set by setupTranslation; it is null until the first G2Server is
        // constructed.
        return messagesLoader;
    }

    /**
     * set up translation File
     */
    private void setupTranslation() {
        // Creates the translation loader for G2Prefs.language from the Language database in the
        // data directory; setupLanguage must run first.
        String dir = getDataDir();
        Pds read = new Pds(dir, "Language", LanguageKey.class, LanguageData.class);
        messagesLoader = new MessagesLoader(G2Prefs.language, new MessagesReader(read));
    }

    /**
     * use short value as key to translate input string
     */
    public static String getText(Short s, String str) {
        // Requires setupTranslation to have run, since it reads the shared loader.
        return messagesLoader.getText(s, str);
    }

    /**
     * Translates a UI string with a fixed section key; before setupTranslation runs, it would fail
     * on the null loader.
     */
    private static String getMsg(String key) {
        return messagesLoader.getText((short) 23, key);
    }
}
