/*
 * Runs the desktop client as a single instance that owns one main frame, an internal-frame
 * desktop, a menu bar and a status-bar toolbar. It also holds a connection to a remote server
 * found through the RMI registry and a local database for screen bounds, language and display
 * settings. main settles the language, builds the translator and connects, then loops forever
 * pulling database actions from the server. Each action goes to databaseActionPerformed on the
 * event dispatch thread, which passes it to the registered listeners and updates menu enablement.
 * Most menu commands and performNavAction go through actionPerformed, which finds or creates each
 * screen under a numeric screen id and shows or toggles it. Connecting, reconnecting, losing the
 * connection and reinitializing rebuild the menu and rebroadcast the connection, and shutdown
 * saves frame bounds locally before exiting.
 */
package dac.screens;

import com.peldalin.gg.client.MachineItem;
import com.peldalin.gg.client.LineList;
import com.peldalin.gg.client.LineRecipeList;
import com.peldalin.gg.client.MachineList;
import com.peldalin.gg.client.MaterialList;
import com.peldalin.gg.client.RecipeList;
import com.peldalin.gg.common.MessagesLoader;
import com.peldalin.gg.common.MessagesReader;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.ListItem;
import dac.awt.Login;
import dac.awt.MessageBox;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.DongleInfo;
import dac.data.Key;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;
import dac.data.ScreenData;
import dac.data.ScreenKey;
import dac.data.SecurityData;
import dac.data.SecurityInfo;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.remote.SessionId;
import dac.reports.ReportMetrics;
import dac.screens.LineHistory.LineHistoryViewer;
import dac.screens.trend.CBCReport;
import dac.screens.trend.TrendScreen;
import dac.screens.yield.DNSScreen;
import dac.util.AlarmClock;
import dac.util.Sleeper;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Single instance, created as mc during class initialization and reached through get(). It is the
 * ActionListener for nearly every menu item, so each command string set in createMenu must match a
 * case in actionPerformed.
 */
public class G2Client implements ActionListener
{
   /**
    * Root directory for the local database files and for the CSLanguage file read by
    * setupTranslation. It comes from the GG_HOME system property, else the current directory.
    */
   private static final String clientDir =
         System.getProperty("GG_HOME", "./");
   private static final String title = "G2 Client";
   /**
    * Sentinel meaning no language chosen. main compares both the -le result and the locally stored
    * language against it before falling back to index 0.
    */
   static final short DEFAULT_LANGUAGE = -1;
   /**
    * When true, createMenu adds the Retrieval Times item to the Edit menu.
    */
   static final boolean DEBUG = true;

   /**
    * Both commands are handled before the connection check in actionPerformed, so About and Exit
    * work without a server.
    */
   private static final String ACTION_ABOUT = "about";
   private static final String ACTION_EXIT = "exit";

   // Set by the "-master" (1) and "-mle" (2) command line flags
   private short masterMode = 0;
   /**
    * Timer service used through setTimer; initializeButton_Clicked calls reinit on it before the
    * screens are rebuilt.
    */
   private final AlarmClock alarmClock = new AlarmClock();
   /**
    * Reused by actionPerformed to re-read server setup records 16 and 12 on every command. After
    * each successful read, setupData is replaced by the record returned from the server.
    */
   private final SetupKey setupKey = new SetupKey();
   private SetupData setupData = new SetupData();

   /**
    * Local database server. Every localRequest, every local session call and the background thread
    * started periodically from main use this one instance.
    */
   private final CSDBServer csDBServer = new CSDBServer();
   /**
    * Client identity passed on every local database request; it is separate from the remote client
    * id held by serverConnection.
    */
   private final RemoteClientId localClientId = new RemoteClientId
         (-1, 0L);

   private final JFrame parentFrame = new JFrame(title);
   /**
    * Kept in a field so connect and reconnect can detach it while a connection is being set up and
    * attach it again afterwards. While it is detached, closing the frame does not run shutdown.
    */
   private final WindowAdapter windowAdapter;
   /**
    * Hosts every internal-frame screen. Its preferred size comes from G2Prefs, and the constructor
    * wraps it in a scroll pane.
    */
   private final JDesktopPane mdiPanel;

    /**
     * Controls for the Reinitialize and trend dialogs. The combo boxes and buttons are built once
     * and reused, while the dialogs themselves are recreated on each command.
     */
    private JComboBox<String> languageChoice;
    private JComboBox<ListItem> blenderChoice;
    private JDialog initializeDialog;
    private JButton initializeButton;
    private JDialog blenderSelectDialog;
    private JButton blenderSelectButton;

    /**
     * Static so silenceAlarms can reach it. createMenu replaces it with a new StatusBar each time,
     * and reinitialization sets it to null until createMenu runs again, so users must allow for
     * null in between.
     */
    private static StatusBar statusBar;
    /**
     * References kept for getters or cleanup. The same frames are also registered in screenList
     * under their screen ids.
     */
    private GatewayEdit gatewayEditScreen;
    private SecurityEdit securityScreen;
    private ReceiveEdit receiveScreen;
    private ViewBlender viewBlenderScreen;
    private ViewLine viewLineScreen;
    private KeyPad keypadScreen;
    /**
     * Kept in fields because setup changes, privileges and nav button visibility enable or disable
     * these items after createMenu has built them.
     */
    private JMenuItem miEditGateways;
    private JMenuItem miEditRecipes;
    private JMenuItem miEditMaterials;
    private JMenuItem miEditBlenders;
    private JMenuItem miViewActivityLog;
    private JMenuItem miImportData;
    private JMenuItem miExportData;
    private JMenuItem miPurgeArchive;
    private JMenuItem miEditSecurity;
    private JMenuItem miAddCertificate;
    private JMenuItem miEditLineRecipes;
    private JMenuItem editReceiveMenu;
    private JMenuItem miEditLines;
    private JMenuItem miSendRecipe;
    private JMenuItem miSendLineRecipe;
    private JMenuItem miViewBlender;
    private JMenuItem miViewLine;
    private JMenuItem viewPlantMenu;
    private JMenuItem miEventMonitor;
    private JMenuItem viewAIMSMenu;
    private JMenuItem viewTrendMenu;
    private JMenuItem miRemoteKeypad;
    private JMenuItem miYieldControl;
    private JMenuItem miMaterialUsageReport;
    private JMenuItem miThroughputReport;
    private JMenuItem miCBCReport;
    private JMenuItem miEditInventory;
    private JMenuItem viewLineHistoryMenu;
    private JMenu menuSpecialReport;

   /**
    * Milliseconds to add to local time to get server time, set on each successful connect as
    * server time minus local time. For example, 1,000,500 on the server and 1,000,000 locally
    * gives 500.
    */
   private static long timeOffSet = 0L;

   /**
    * Never null. It holds ServerConnection.nullConnection whenever no server is connected, and
    * isValid() is the test used by every remote path here.
    */
   private ServerConnection serverConnection = ServerConnection.nullConnection;
   private String remoteServerName;
   /**
    * Registry port used by the last successful connect; resetSecurityConnectToGateway reconnects
    * on this port.
    */
   private int remotePort = Registry.REGISTRY_PORT;
   private DongleInfo dongleInfo;
   private boolean securityEnabled;
   /**
    * Static flag read from the server in createMenu. It decides whether AIMS-related items are
    * placed in the menus at all, while AIMSEnabled and the dongle decide whether they are enabled.
    */
   static boolean allowAIMS = false;
   /**
    * Flags mirrored from server setup records and privileges. databaseActionPerformed and
    * updatePrivileges recombine them whenever one changes, so menu enablement depends on all of
    * them together.
    */
   private boolean AIMSEnabled;
   private boolean lineEnabled;
   private boolean extrusionEnabled;
   private boolean aimsPrivilege;
   private boolean ctrlPrivilege;
   /**
    * Logged-in user. Security updates in databaseActionPerformed apply only when a security
    * record's trimmed user id equals this value.
    */
   private String userId = "";

   /**
    * Trend screens are tracked here instead of in screenList, one per blender. They are never
    * saved through saveScreenBounds and are closed explicitly on reconnect and on
    * reinitialization.
    */
   private final List<TrendScreen> trendScreens;
   /**
    * Receive every database action and the current connection; addDatabaseListener and
    * removeDatabaseListener lock on this list.
    */
   private final LinkedList<DatabaseListener> databaseListeners =
         new LinkedList<DatabaseListener>();
   /**
    * Registry of created screens keyed by screen id. findScreen returns the first match, so the
    * find-or-create pattern in actionPerformed adds each id once.
    */
   private final LinkedList<ScreenNode> screenList =
         new LinkedList<ScreenNode>();
   /**
    * True only while performNavAction runs. It turns showScreen into toggleScreen and lets a
    * visible Gateway screen be closed.
    */
   private boolean navActionToggle = false;

    // Singleton
   private G2Client()
   {
      // The wait cursor stays until createMenu finishes and restores the default cursor.
      parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      mdiPanel = new JDesktopPane();
      mdiPanel.setDesktopManager(new DefaultDesktopManager());
      mdiPanel.setPreferredSize(new Dimension(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT));

      // Closing the main frame runs the full shutdown, which saves screen bounds and ends the
      // process.
      windowAdapter = new WindowAdapter()
      {
         @Override
         public void windowClosing(WindowEvent e)
         {
            shutdown();
         }
      };
      parentFrame.addWindowListener(windowAdapter);

      parentFrame.add(new JScrollPane(mdiPanel), BorderLayout.CENTER);
      // A Vector, whose individual methods are synchronized.
      trendScreens = new Vector<TrendScreen>();
   }

   /**
    * Builds the whole menu bar from translated labels. When connected, it then reads server setup
    * records and security info to decide which items are enabled. It runs again on every connect,
    * reconnect and reinitialization, replacing both the menu bar and the status bar. It must run
    * after setupTranslation, because every label comes from getMsg or getText.
    */
   private void createMenu()
   {
        JMenuBar menubar = new JMenuBar();
        JMenu menuMain = new JMenu(getMsg("Main"));
        JMenu menuEdit = new JMenu(getMsg("Edit"));
        JMenu menuDownload = new JMenu(getMsg("Download"));
        JMenu menuView = new JMenu(getMsg("View"));
        JMenu menuControl = new JMenu(getMsg("Control"));
        JMenu menuReports = new JMenu(getMsg("Reports"));
        JMenu menuHelp = new JMenu(getMsg("Help"));

        // Each item pairs a Ctrl accelerator with an action command; the command string, not the
        // translated label, selects the branch in actionPerformed.
        miEditGateways = new JMenuItem(getMsg("Gateways"));
        miEditGateways.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
                InputEvent.CTRL_DOWN_MASK));
        miEditGateways.setActionCommand("gateways");
        miEditGateways.addActionListener(this);

        miImportData = new JMenuItem(getMsg("Import Data"));
        miImportData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                InputEvent.CTRL_DOWN_MASK));
        miImportData.setActionCommand("importData");
        miImportData.addActionListener(this);

        miExportData = new JMenuItem(getMsg("Export Data"));
        miExportData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                InputEvent.CTRL_DOWN_MASK));
        miExportData.setActionCommand("exportData");
        miExportData.addActionListener(this);

        JMenuItem miSetup = new JMenuItem(getMsg("Setup"));
        miSetup.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                InputEvent.CTRL_DOWN_MASK));
        miSetup.setActionCommand("setup");
        miSetup.addActionListener(this);

        miPurgeArchive = new JMenuItem(getMsg("Purge/Archive"));
        miPurgeArchive.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                InputEvent.CTRL_DOWN_MASK));
        miPurgeArchive.setActionCommand("purge");
        miPurgeArchive.addActionListener(this);

        JMenuItem miAIMSHistory = new JMenuItem(getMsg("AIMS History"));
        miAIMSHistory.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_7,
                InputEvent.CTRL_DOWN_MASK));
        miAIMSHistory.setActionCommand("aimsHistory");
        miAIMSHistory.addActionListener(this);

        miEditSecurity = new JMenuItem(getMsg("Security"));
        miEditSecurity.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
                InputEvent.CTRL_DOWN_MASK));
        miEditSecurity.setActionCommand("security");
        miEditSecurity.addActionListener(this);
        // Reflects whether the server reported security when this menu was built;
        // databaseActionPerformed updates it when setup record 7 changes.
        miEditSecurity.setEnabled(securityEnabled);

        miAddCertificate = new JMenuItem(getMsg("Certificate"));
        miAddCertificate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                InputEvent.CTRL_DOWN_MASK));
        miAddCertificate.setActionCommand("certificate");
        miAddCertificate.addActionListener(this);
        // Starts disabled. When connected, it is enabled only if the dongle reports a nonzero
        // serial, and updatePrivileges may change it again afterwards.
        miAddCertificate.setEnabled(false);

        JMenuItem miExit = new JMenuItem(getMsg("Exit"));
        miExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9,
                InputEvent.CTRL_DOWN_MASK));
        miExit.setActionCommand(ACTION_EXIT);
        miExit.addActionListener(this);

        JMenuItem miEditWSBRecipes = new JMenuItem(getMsg("Machine Recipes"));
        miEditWSBRecipes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
                InputEvent.CTRL_DOWN_MASK));
        miEditWSBRecipes.setActionCommand("wsbRecipes");
        miEditWSBRecipes.addActionListener(this);
        // miEditRecipes, miEditMaterials and miEditBlenders point at these local items so
        // privilege updates and nav button checks can reach them.
        miEditRecipes = miEditWSBRecipes;

        JMenuItem miEditMaterials = new JMenuItem(getMsg("Materials"));
        miEditMaterials.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
                InputEvent.CTRL_DOWN_MASK));
        miEditMaterials.setActionCommand("materials");
        miEditMaterials.addActionListener(this);
        this.miEditMaterials = miEditMaterials;

        JMenuItem miRetrievalTime = new JMenuItem(getMsg("Retrieval Times"));
        miRetrievalTime.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,
                InputEvent.CTRL_DOWN_MASK));
        miRetrievalTime.setActionCommand("retrievalTimes");
        miRetrievalTime.addActionListener(this);

        miEditLines = new JMenuItem(getMsg("Lines"));
        miEditLines.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
                InputEvent.CTRL_DOWN_MASK));
        miEditLines.setActionCommand("lines");
        miEditLines.addActionListener(this);

        miEditLineRecipes = new JMenuItem(getMsg("Line Recipes"));
        miEditLineRecipes.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                InputEvent.CTRL_DOWN_MASK));
        miEditLineRecipes.setActionCommand("lineRecipes");
        miEditLineRecipes.addActionListener(this);

        JMenuItem miEditWSBs = new JMenuItem(getMsg("Machines"));
        miEditWSBs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                InputEvent.CTRL_DOWN_MASK));
        miEditWSBs.setActionCommand("blenders");
        miEditWSBs.addActionListener(this);
        miEditBlenders = miEditWSBs;

        JMenuItem miVendors = new JMenuItem(getMsg("Supplier"));
        miVendors.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                InputEvent.CTRL_DOWN_MASK));
        miVendors.setActionCommand("supplier");
        miVendors.addActionListener(this);

        editReceiveMenu = new JMenuItem(getMsg("Receive"));
        editReceiveMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                InputEvent.CTRL_DOWN_MASK));
        editReceiveMenu.setActionCommand("receive");
        editReceiveMenu.addActionListener(this);

        JMenuItem miLanguage = new JMenuItem(getMsg("Language"));
        miLanguage.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                InputEvent.CTRL_DOWN_MASK));
        miLanguage.setActionCommand("language");
        miLanguage.addActionListener(this);

        miSendRecipe = new JMenuItem(getMsg("Recipe to Machine"));
        miSendRecipe.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                InputEvent.CTRL_DOWN_MASK));
        miSendRecipe.setActionCommand("download2WSB");
        miSendRecipe.addActionListener(this);

        miSendLineRecipe = new JMenuItem(getMsg("line recipe to a Line"));
        miSendLineRecipe.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
                InputEvent.CTRL_DOWN_MASK));
        miSendLineRecipe.setActionCommand("downloadLine");
        miSendLineRecipe.addActionListener(this);

        miViewBlender = new JMenuItem(getMsg("Machine"));
        miViewBlender.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
                InputEvent.CTRL_DOWN_MASK));
        miViewBlender.setActionCommand("wsb");
        miViewBlender.addActionListener(this);

        miViewLine = new JMenuItem(getMsg("Line"));
        miViewLine.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                InputEvent.CTRL_DOWN_MASK));
        miViewLine.setActionCommand("line");
        miViewLine.addActionListener(this);

        viewPlantMenu = new JMenuItem(getMsg("Plant"));
        viewPlantMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J,
                InputEvent.CTRL_DOWN_MASK));
        viewPlantMenu.setActionCommand("plant");
        viewPlantMenu.addActionListener(this);

        // No listener is attached here. Once the status bar exists, this item and the Activity Log
        // item send their events to the status bar instead of to actionPerformed.
        miEventMonitor = new JMenuItem
                (getText((short) 36, "Event Monitor"));
        miEventMonitor.setActionCommand("eventlog");

        viewAIMSMenu = new JMenuItem(getMsg("AIMS"));
        viewAIMSMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,
                InputEvent.CTRL_DOWN_MASK));
        viewAIMSMenu.setActionCommand("aims");
        viewAIMSMenu.addActionListener(this);

        viewTrendMenu = new JMenuItem(getMsg("Trend"));
        viewTrendMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8,
                InputEvent.CTRL_DOWN_MASK));
        viewTrendMenu.setActionCommand("trend");
        viewTrendMenu.addActionListener(this);

        miRemoteKeypad = new JMenuItem(getMsg("Blender Keypad"));
        miRemoteKeypad.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K,
                InputEvent.CTRL_DOWN_MASK));
        miRemoteKeypad.setActionCommand("keypad");
        miRemoteKeypad.addActionListener(this);

        miYieldControl = new JMenuItem(getMsg("Yield Screen"));
        miYieldControl.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3,
                InputEvent.CTRL_DOWN_MASK));
        miYieldControl.setActionCommand("dnsScreen");
        miYieldControl.addActionListener(this);

        JMenuItem miFilterScreen = new JMenuItem(getMsg("Filter Edit"));
        miFilterScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
                InputEvent.CTRL_DOWN_MASK));
        miFilterScreen.setActionCommand("filter");
        miFilterScreen.addActionListener(this);

        JMenuItem miMaterialUsageReport = new JMenuItem(getMsg("Material Usage"));
        miMaterialUsageReport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U,
                InputEvent.CTRL_DOWN_MASK));
        miMaterialUsageReport.setActionCommand("muReport");
        miMaterialUsageReport.addActionListener(this);
        this.miMaterialUsageReport = miMaterialUsageReport;

        miThroughputReport = new JMenuItem(getMsg("Machine(s) Thruput"));
        miThroughputReport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                InputEvent.CTRL_DOWN_MASK));
        miThroughputReport.setActionCommand("tpReport");
        miThroughputReport.addActionListener(this);

        miCBCReport = new JMenuItem(getMsg("Cycle Reports..."));
        miCBCReport.setActionCommand("view-cbc");
        miCBCReport.addActionListener(this);

        JMenuItem miInventoryLevelReport = new JMenuItem(getMsg("Inventory"));
        miInventoryLevelReport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
                InputEvent.CTRL_DOWN_MASK));
        miInventoryLevelReport.setActionCommand("inventoryLevel");
        miInventoryLevelReport.addActionListener(this);
        miEditInventory = miInventoryLevelReport;

        menuSpecialReport = new JMenu(getMsg("Special Report") + "...");
        JMenuItem miWoLineWsbReport = new JMenuItem
                (getMsg("Material Usage by WorkOrder/Line/Blender"));
        miWoLineWsbReport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5,
                InputEvent.CTRL_DOWN_MASK));
        miWoLineWsbReport.setActionCommand("wolinewsb");
        miWoLineWsbReport.addActionListener(this);
        menuSpecialReport.add(miWoLineWsbReport);

        JMenuItem miScheduledReports = new JMenuItem(getMsg("Scheduled Reports..."));
        miScheduledReports.setActionCommand("scheduledReports");
        miScheduledReports.addActionListener(this);

        JMenuItem miViewLineHistory = new JMenuItem(getMsg("Line History..."));
        miViewLineHistory.setActionCommand("lineHistory");
        miViewLineHistory.addActionListener(this);
        this.viewLineHistoryMenu = miViewLineHistory;

        JMenuItem miViewActivityLog = new JMenuItem(getMsg("Activity Log..."));
        miViewActivityLog.setActionCommand("activitylog");
        this.miViewActivityLog = miViewActivityLog;

        JMenuItem miAbout = new JMenuItem(getMsg("About"));
        miAbout.setActionCommand(ACTION_ABOUT);
        miAbout.addActionListener(this);

        JMenuItem miInitialize = new JMenuItem(getMsg("Reinitialize"));
        miInitialize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0,
                InputEvent.CTRL_DOWN_MASK));
        miInitialize.setActionCommand("reinit");
        miInitialize.addActionListener(this);

        // Asked before the menus are filled, because allowAIMS controls which items get added.
        // Without a connection, allowAIMS keeps its earlier value, which is false until a first
        // successful read.
        if (serverConnection.isValid())
        {
            try
            {
                allowAIMS = serverConnection.server.isAimsAllowed();
            }
            catch (RemoteException rex)
            {
                rex.printStackTrace();
            }
        }

        menubar.add(menuMain);
        menubar.add(menuEdit);
        menubar.add(menuDownload);
        menubar.add(menuView);
        menubar.add(menuControl);
        menubar.add(menuReports);
        menubar.add(menuHelp);

        menuMain.add(miEditGateways);
        menuMain.add(miImportData);
        menuMain.add(miExportData);
        menuMain.add(miSetup);
        menuMain.add(miPurgeArchive);
        if (allowAIMS)
        {
            menuMain.add(miAIMSHistory);
        }
        menuMain.add(miEditSecurity);
        menuMain.add(miAddCertificate);
        menuMain.addSeparator();
        menuMain.add(miExit);

        menuEdit.add(miEditWSBRecipes);
        menuEdit.add(miEditMaterials);
        menuEdit.add(miEditLines);
        menuEdit.add(miEditLineRecipes);
        if (DEBUG)
        {
            menuEdit.add(miRetrievalTime);
        }
        menuEdit.add(miEditWSBs);
        if (allowAIMS)
        {
            menuEdit.add(miVendors);
            menuEdit.add(editReceiveMenu);
        }
        menuEdit.add(miLanguage);

        menuDownload.add(miSendRecipe);
        menuDownload.add(miSendLineRecipe);

        menuView.add(miViewBlender);
        menuView.add(miViewLine);
        menuView.add(viewPlantMenu);
        menuView.add(miEventMonitor);
        if (allowAIMS)
        {
            menuView.add(viewAIMSMenu);
        }
        menuView.add(viewTrendMenu);

        menuControl.add(miRemoteKeypad);
        menuControl.add(miYieldControl);

        menuReports.add(miFilterScreen);
        menuReports.addSeparator();
        menuReports.add(miMaterialUsageReport);
        menuReports.add(miThroughputReport);
        menuReports.add(miCBCReport);
        if (allowAIMS)
        {
            menuReports.add(miInventoryLevelReport);
        }
        menuReports.add(menuSpecialReport);
        menuReports.add(miScheduledReports);
        menuReports.add(miViewLineHistory);
        menuReports.addSeparator();
        menuReports.add(miViewActivityLog);

        menuHelp.add(miInitialize);
        menuHelp.addSeparator();
        menuHelp.add(miAbout);

        // With a connection, server setup records refine enablement. Record 15 combined with
        // allowAIMS gives AIMSEnabled, record 16 gives lineEnabled, record 12 gives
        // extrusionEnabled, and record 51 gates Line History. Each read applies only when its
        // result is 0.
        if (serverConnection.isValid())
        {
            try
            {
                // aims screen is enabled only if both the license and the setup option allow it
                RemoteRecord rRecord = serverConnection.remoteRequest
                        (7, DatabaseMethod.GET,
                                new SetupKey(15), new SetupData());
                if (rRecord.result == 0)
                {
                    AIMSEnabled = allowAIMS && ((SetupData) rRecord.data).getB();
                }
                // Disabled when either the dongle lacks AIMS or the setup flag is off; this block
                // only ever disables these items.
                if (!dongleInfo.AIMS || !AIMSEnabled)
                {
                    viewAIMSMenu.setEnabled(false);
                    editReceiveMenu.setEnabled(false);
                }
            }
            catch (RemoteException rex)
            {
                rex.printStackTrace();
            }
            // Starts true and is cleared when lines are off; a later read of record 12 can also
            // clear it. If record 16 cannot be read, lineEnabled keeps its previous value.
            extrusionEnabled = true;
            try
            {
                RemoteRecord rRecord = serverConnection.remoteRequest
                        (7, DatabaseMethod.GET,
                                new SetupKey(16), new SetupData());
                if (rRecord.result == 0)
                {
                    lineEnabled = ((SetupData) rRecord.data).getB();
                    if (!lineEnabled)
                    {
                        extrusionEnabled = false;
                    }
                    miEditLineRecipes.setEnabled(lineEnabled);
                    miEditLines.setEnabled(lineEnabled);
                }
                miAddCertificate.setEnabled(dongleInfo.serial != 0);
                // Yield control needs the dongle's extCtrl and dnsCtrl plus both setup flags, and
                // any missing one disables it. Example: extCtrl true, dnsCtrl true, record 16 true
                // and record 12 false reach the record 12 read and end in
                // setYieldControlEnabled(false).
                if (!dongleInfo.extCtrl || !lineEnabled)
                {
                    setYieldControlEnabled(false);
                }
                else
                {
                    if (!dongleInfo.dnsCtrl)
                    {
                        setYieldControlEnabled(false);
                    }
                    else if (extrusionEnabled)
                    {
                        rRecord = serverConnection.remoteRequest
                                (7, DatabaseMethod.GET,
                                        new SetupKey(12),
                                        new SetupData());
                        if (rRecord.result == 0)
                        {
                            extrusionEnabled = ((SetupData) rRecord.data).getB();
                            if (!extrusionEnabled)
                            {
                                setYieldControlEnabled(false);
                            }
                            else
                            {
                                if (!dongleInfo.dnsCtrl)
                                {
                                    setYieldControlEnabled(false);
                                }
                            }
                        }
                    }
                }
                // Record 51 is read only while lines are on, and the Line History item is then
                // enabled only if both flags are true.
                if (lineEnabled)
                {
                    rRecord = serverConnection.remoteRequest
                            (7, DatabaseMethod.GET,
                                    new SetupKey(51),
                                    new SetupData());
                    if (rRecord.result == 0)
                    {
                        boolean export = ((SetupData) rRecord.data).getB();
                        this.viewLineHistoryMenu.setEnabled(lineEnabled && export);
                    }
                }
            }
            catch (RemoteException rex)
            {
                rex.printStackTrace();
            }
            try
            {
                // Security info, when present, overrides enablement through updatePrivileges,
                // which also recomputes the AIMS and yield items.
                SecurityInfo securityInfo = serverConnection.getSecurityInfo();
                if (securityInfo != null)
                {
                    updatePrivileges(securityInfo);
                }
            }
            catch (RemoteException e1)
            {
                e1.printStackTrace();
            }
        }
        parentFrame.setJMenuBar(menubar);
        parentFrame.setCursor(Cursor.getDefaultCursor());

        // The previous toolbar is taken off the frame before a new StatusBar replaces it, so
        // rebuilding does not leave two toolbars.
        if (statusBar != null)
        {
            parentFrame.remove(statusBar.getToolBar());
        }

        statusBar = new StatusBar(mdiPanel);
        miEventMonitor.addActionListener(statusBar);
        miViewActivityLog.addActionListener(statusBar);

        parentFrame.add(statusBar.getToolBar(), BorderLayout.EAST);
        // Nav buttons are synced only after the new status bar exists, because both sync methods
        // do nothing while statusBar is null.
        syncYieldNavButton();
        syncNavButtonVisibility();
        parentFrame.validate();
    }

    /**
     * Invoke the same action as the menu item bearing {@code actionCommand},
     * used to keep the toolbar and menus wired to one handler.
     */
    public void performNavAction(String actionCommand)
    {
        // The flag is reset in finally, so an exception in a handler cannot leave later menu
        // commands in toggle mode.
        navActionToggle = true;
        try
        {
            actionPerformed(new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, actionCommand));
        }
        finally
        {
            navActionToggle = false;
        }
    }

    /**
     * Every change to the Yield menu item goes through here so the matching toolbar button follows
     * it.
     */
    private void setYieldControlEnabled(boolean enabled)
    {
        miYieldControl.setEnabled(enabled);
        syncYieldNavButton();
    }

    /**
     * A nav button is shown when security is off, or when its matching
     * menu item is enabled.
     */
    private boolean navVisible(JMenuItem item)
    {
        return !securityEnabled || item.isEnabled();
    }

    /**
     * Whether the local setup shows the given nav button; a setting that
     * cannot be read counts as shown.
     */
    private boolean userDisplaysNavButton(int setupKeyId)
    {
        // Settings 54 to 58 are read from local table 10001. The || short-circuits, so getB is
        // read only after a successful GET.
        SetupKey key = new SetupKey(setupKeyId);
        SetupData data = new SetupData();
        return localRequest(10001, DatabaseMethod.GET,
                key, data) != 0 || data.getB();
    }

    /**
     * Re-derive every toolbar nav button from the menu item enablement and
     * the local display settings. Safe before {@code statusBar} exists.
     */
    private void syncNavButtonVisibility()
    {
        if (statusBar == null)
        {
            return;
        }
        // Each argument pairs a nav button with its menu item's enablement. Four of them also
        // require the local display setting, and the last depends only on setting 58. The order
        // must match the parameters of updateNavButtonsVisibility.
        statusBar.updateNavButtonsVisibility(
                navVisible(viewPlantMenu),
                navVisible(miViewBlender),
                navVisible(miEditGateways) && userDisplaysNavButton(54),
                navVisible(miViewActivityLog),
                navVisible(miSendRecipe),
                navVisible(miEditBlenders) && userDisplaysNavButton(55),
                navVisible(miEditMaterials) && userDisplaysNavButton(57),
                navVisible(miEditRecipes),
                navVisible(miMaterialUsageReport),
                navVisible(miCBCReport) && userDisplaysNavButton(56),
                userDisplaysNavButton(58));
        syncYieldNavButton();
    }

    /**
     * No-op until createMenu has created the status bar.
     */
    private void syncYieldNavButton()
    {
        if (statusBar != null)
        {
            statusBar.updateYieldButtonVisibility(miYieldControl.isEnabled());
        }
    }

    /**
     * Pushes the current connection, valid or null, to the status bar and to every database
     * listener. It is called after connect, reconnect, disconnect, lost connection and
     * reinitialization.
     */
    private void broadcastClientInfo()
    {
        if (statusBar != null)
        {
            statusBar.setRemoteServer(serverConnection);
        }
        // trend screens are closed first, so they don't start loading on the new connection
        while (!trendScreens.isEmpty())
        {
            TrendScreen screen = trendScreens.remove(0);
            screen.shutDown();
            screen.setVisible(false);
            mdiPanel.remove(screen);
        }
        // a copy, as a listener may add or remove listeners while it takes the connection
        for (DatabaseListener databaseListener : new LinkedList<DatabaseListener>(databaseListeners))
        {
            databaseListener.
               setRemoteServer(serverConnection);
        }
    }

    /**
     * Parses a host or host:port locator, looks up RemoteServer in that registry and opens a
     * connection, with a login when the server has security on. Retries follow the user's answers
     * to message boxes. Whatever the outcome, the menu is rebuilt and the connection rebroadcast
     * at the end, so the client stays usable without a server.
     */
    static void connectToGateway(String gatewayLocator)
    {
        String[] addr;
        String host;
        int port;
        boolean repeat;
        int attempts = 0;
        RemoteClientId serverInfo;

        // A null locator returns before anything else, including the menu build at the end.
        if (gatewayLocator == null)
        {
            return;
        }
        // Examples: "host1:2001" gives port 2001. "host1" and "host1:abc" keep the registry
        // default 1099. "host1:70000" is at or above 65536 (1 << 16) and falls back to 1099, as
        // does a negative port.
        addr = gatewayLocator.trim().split(":");
        host = addr[0];
        port = Registry.REGISTRY_PORT;
        if (addr.length > 1)
        {
            try
            {
                port = Integer.parseInt(addr[1]);
            }
            catch (NumberFormatException nfex)
            {
            }
            if (port < 0 || port >= 1 << Short.SIZE)
            {
                port = Registry.REGISTRY_PORT;
            }
        }
        // Detached for the whole retry loop and attached again after it.
        mc.parentFrame.removeWindowListener(mc.windowAdapter);
        Login loginScreen = null;
        do
        {
            repeat = false;
            mc.parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
                RemoteServer rServer = (RemoteServer) LocateRegistry.getRegistry(host, port)
                                                                    .lookup("RemoteServer");
                String userName;
                // The Login dialog is built on the first pass only and reused on retries; the user
                // name and password are read from it right after it is shown.
                if (rServer.isSecurityEnabled())
                {
                    mc.securityEnabled = true;
                    if(loginScreen == null)
                    {
                        loginScreen = new Login(mc.parentFrame);
                        loginScreen.setUserIdLabel(getText((short)12,"User ID"));
                        loginScreen.setPasswordLabel(getText((short)12,"Password"));
                        loginScreen.setButtonLabel(getText((short)12,"Login"));
                        loginScreen.setTitle(getText((short)12,"Login"));
                        loginScreen.setLocationRelativeTo(null);
                    }
                    loginScreen.setVisible(true);
                    userName = loginScreen.getUsername();
                    serverInfo = rServer.openRemoteConnection
                          (userName, loginScreen.getPassword(), true);
                    // A client key of 0 means the login was refused. Any answer other than 2
                    // retries, but only while fewer than three refusals have occurred. continue
                    // jumps to the while test, so with repeat false the loop ends without a
                    // connection.
                    if (serverInfo.clientKey == 0)
                    {
						if(showMessage(getText((short)12,"Login Error"),
                                getText((short)12,"Error while trying to login to G2 Server"),
                            getText((short)12,"Retry"),
                            getText((short)12,"Abort")) != 2)
                        {
                            if (++attempts < 3)
                            {
                                repeat = true;
                            }
                        }
                        continue;
                    }
                }
                else
                {
                    // Without server security there is no login: empty credentials are sent and
                    // the user is recorded as admin.
                    serverInfo = rServer.openRemoteConnection("", "", true);
                    mc.securityEnabled = false;
                    userName = "admin";
                }
                mc.userId = userName;
                // State tied to the previous session is cleared before the new connection is
                // stored. The security screen is dropped, the language choice is reset to the
                // current language, and the keypad is told to exit.
                if (mc.securityScreen != null)
                {
                    mc.securityScreen.setVisible(false);
                    mc.parentFrame.remove(mc.securityScreen);
                    mc.securityScreen = null;
                }
                if (mc.initializeDialog != null)
                {
                    mc.languageChoice.setSelectedIndex(G2Prefs.language);
                }
                if (mc.keypadScreen != null)
                {
                    mc.keypadScreen.exit();
                }
                // From here the connection is valid. Dongle info, host, port and the time offset
                // are taken from it, and the local font setting is applied.
                mc.serverConnection = new ServerConnection(rServer, serverInfo);
                mc.dongleInfo = mc.serverConnection.getDongleInfo();
                mc.remoteServerName = host;
                mc.remotePort = port;
                timeOffSet = mc.serverConnection.server.getServerTime() -
                              System.currentTimeMillis();
                repeat = false;
                mc.getFont();
            }
            catch (Exception e)
            {
                // Any failure in the lookup or connect lands here; an answer other than 2 tries
                // the same host and port again.
                e.printStackTrace();
                if (showMessage(getText((short)12,"Error"),
                      getText((short)12,"Error while trying to connect to G2 Server.") + " " +
                      getText((short)12,"The G2 Server Program may not be running,") + " " +
                      getText((short)12,"or client and server software may be different versions.") + "\n" +
                      getText((short)12,"Client Version:") + G2Constants.version,
                      getText((short)12,"Try to Reconnect"),
                      getText((short)12,"Abort")) != 2)
                {
                    repeat = true;
                }
            }
            finally
            {
                mc.parentFrame.setCursor(Cursor.getDefaultCursor());
            }
        }
        while (repeat);
        // A still-invalid connection after the loop clears the server name as well.
        if (!mc.serverConnection.isValid())
        {
            mc.remoteServerName = null;
        }
        mc.createMenu();
        mc.broadcastClientInfo();
        mc.parentFrame.addWindowListener(mc.windowAdapter);
    }

    public String getUserId()
    {
        return userId;
    }

    /**
     * Drops the current connection and opens a new one to the same host and port, with or without
     * credentials depending on securityEnabled. It returns true only if every step succeeded. The
     * menu is rebuilt and the connection broadcast even after a failure.
     */
    static boolean resetSecurityConnectToGateway(boolean securityEnabled, String userName, String password)
    {
        RemoteClientId serverInfo;
        boolean success = false;
  
        try
        {
            mc.parentFrame.removeWindowListener(mc.windowAdapter);
            if (mc.keypadScreen != null)
            {
                mc.keypadScreen.exit();
            }
            // The host is copied first, because disconnectFromGateway overwrites remoteServerName
            // with an empty string.
            String host = mc.remoteServerName;
            disconnectFromGateway();

            RemoteServer rServer = (RemoteServer) LocateRegistry.getRegistry(host, mc.remotePort)
                    .lookup("RemoteServer");
            // With security on, the caller's user name and password are sent. With it off, empty
            // credentials are sent and any open security screen is removed.
            if (securityEnabled)
            {
                mc.securityEnabled = true;
                serverInfo = rServer.openRemoteConnection
                      (userName,password, true);
            }
            else
            {
                mc.securityEnabled = false;
                serverInfo = rServer.openRemoteConnection("", "", true);

                if (mc.securityScreen != null)
                {
                    mc.securityScreen.setVisible(false);
                    mc.parentFrame.remove(mc.securityScreen);
                    mc.securityScreen = null;
                }
            }
            mc.serverConnection = new ServerConnection(rServer, serverInfo);
            mc.dongleInfo = mc.serverConnection.getDongleInfo();
            mc.remoteServerName = host;
            timeOffSet = mc.serverConnection.server.getServerTime() -
                        System.currentTimeMillis();
            mc.userId = userName;
            success = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mc.createMenu();
        mc.broadcastClientInfo();
        mc.parentFrame.addWindowListener(mc.windowAdapter);
        return success;
    }

    /**
     * Runs on the event dispatch thread for each action the main loop pulls from the server.
     * Listeners see the action first, then this method reacts by database code. Code 7 covers
     * server setup records, 10001 local setup writes, 10 security records of the current user, and
     * 0 blender deletions, which close the matching trend screen.
     */
    public final void databaseActionPerformed(DatabaseAction action)
    {
        invokeDatabaseListeners(action);
        if (action.getDatabaseCode() == 7)
        {
            SetupKey key = (SetupKey) action.getKey();
            SetupData data = (SetupData) action.getData();
            // Each setup id updates one flag and the menu items that depend on it; other ids
            // change nothing beyond what the listeners did.
            if (key.getId() == 7)
            {
                securityEnabled = data.getB();
                miEditSecurity.setEnabled(securityEnabled);
                syncNavButtonVisibility();
            }
            else if (key.getId() == 15)
            {
                // The AIMS items need three things at once: privilege 24, the dongle's AIMS flag,
                // and the setup flag gated by allowAIMS.
                AIMSEnabled = allowAIMS && data.getB();
                viewAIMSMenu.setEnabled(aimsPrivilege && dongleInfo.AIMS && AIMSEnabled);
                editReceiveMenu.setEnabled(aimsPrivilege && dongleInfo.AIMS && AIMSEnabled);
            }
            else if (key.getId() == 16)
            {
                lineEnabled = data.getB();
                miEditLines.setEnabled(lineEnabled);
                miEditLineRecipes.setEnabled(lineEnabled);
                miViewLine.setEnabled(lineEnabled);
                miSendLineRecipe.setEnabled(lineEnabled);
            }
            else if (key.getId() == 12)
            {
                extrusionEnabled = data.getB();
                // Yield stays enabled only while extrusion, the dongle's dnsCtrl and the control
                // privilege are all true.
                setYieldControlEnabled(extrusionEnabled && dongleInfo.dnsCtrl && ctrlPrivilege);
            }
            else if (key.getId() == 51)
            {
                boolean b = data.getB();
                this.viewLineHistoryMenu.setEnabled(lineEnabled && b);
            }
        }
        else if (action.getDatabaseCode() == 10001)
        {
            DatabaseMethod method = action.getMethod();
            // Only writes, updates and adds count. Ids 54 to 58 are the settings read by
            // userDisplaysNavButton, and any other id leaves the buttons alone.
            if (method == DatabaseMethod.WRITE ||
                method == DatabaseMethod.UPDATE ||
                method == DatabaseMethod.ADD)
            {
                // A change to one of the nav button display settings refreshes the nav buttons.
                boolean navButtonSetting = true;
                switch (((SetupKey) action.getKey()).getId())
                {
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                        break;
                    default:
                        navButtonSetting = false;
                        break;
                }
                if (navButtonSetting)
                {
                    syncNavButtonVisibility();
                }
            }
        }
        // Security updates apply only while security is on and a user is logged in. A blank user
        // id returns early, which also skips the blender check below.
        if (securityEnabled &&
            action.getDatabaseCode() == 10)
        {
            if (userId == null || userId.trim().length() == 0)
            {
                return;
            }
            SecurityKey key = (SecurityKey) action.getKey();
            SecurityData data = (SecurityData) action.getData();
            // The record's user id is trimmed before the comparison; userId is compared as stored.
            if (key.getUserId().trim().equals(userId))
            {
                SecurityInfo securityInfo =
                    new SecurityInfo(key, data);
                updatePrivileges(securityInfo);
            }
        }
        if (action.getDatabaseCode() == 0)
        {
            BlenderKey key = (BlenderKey) action.getKey();
            if (action.getMethod() == DatabaseMethod.DELETE)
            {
                // Only the first trend screen for the deleted blender is closed. The loop breaks
                // right after the removal, so the index is never used on the shrunken list.
                for (int i = 0; i < trendScreens.size(); i++)
                {
                    TrendScreen trendScreen = trendScreens.get(i);
                    if (trendScreen.getTrendBlender() == key.getId())
                    {
                        trendScreens.remove(i);
                        trendScreen.shutDown();
                        mdiPanel.getDesktopManager().closeFrame(trendScreen);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A listener is added only once, and a repeat call is ignored. A newly added listener gets the
     * current connection at once instead of waiting for the next broadcast.
     */
    public void addDatabaseListener(DatabaseListener listener)
    {
        synchronized (databaseListeners)
        {
            if (!databaseListeners.contains(listener))
            {
                databaseListeners.add(listener);
                listener.setRemoteServer(serverConnection);
            }
        }
    }

    public void removeDatabaseListener(DatabaseListener listener)
    {
        synchronized (databaseListeners)
        {
            databaseListeners.remove(listener);
        }
    }

    /**
     * Walks the live list, so listeners must not add or remove listeners from inside
     * databaseActionPerformed; broadcastClientInfo walks a copy instead.
     */
    private void invokeDatabaseListeners(DatabaseAction action)
    {
        for (DatabaseListener listener : databaseListeners)
        {
            listener.databaseActionPerformed(action);
        }
    }

    /**
     * Maps privilege numbers from the security info onto menu enablement. It stores the control
     * and AIMS privileges so later setup changes can recombine them, then refreshes the nav
     * buttons. Privileges 0 and 1 together gate import, export and the recipe, material and
     * machine editors; 16 gates the viewing items and 17 the reports.
     */
    private void updatePrivileges(SecurityInfo securityInfo)
    {
        miImportData.setEnabled(securityInfo.hasPrivilege(0L) &&
                                securityInfo.hasPrivilege(1L));
        miExportData.setEnabled(securityInfo.hasPrivilege(0L) &&
                                securityInfo.hasPrivilege(1L));
        miPurgeArchive.setEnabled(securityInfo.hasPrivilege(2L));
        miSendRecipe.setEnabled(securityInfo.hasPrivilege(8L));
        miSendLineRecipe.setEnabled(securityInfo.hasPrivilege(8L));
        boolean b = securityInfo.hasPrivilege(0L) &&
                    securityInfo.hasPrivilege(1L);
        miEditRecipes.setEnabled(b);
        miEditMaterials.setEnabled(b);
        miEditBlenders.setEnabled(b);
        miRemoteKeypad.setEnabled(securityInfo.hasPrivilege(10L));
        ctrlPrivilege = securityInfo.hasPrivilege(11L);
        // Uses the extrusionEnabled and dongle values current at this moment; a later change to
        // record 12 recomputes it in databaseActionPerformed.
        setYieldControlEnabled(ctrlPrivilege && extrusionEnabled && dongleInfo.dnsCtrl);
        miAddCertificate.setEnabled(securityInfo.hasPrivilege(12L));
        miViewBlender.setEnabled(securityInfo.hasPrivilege(16L));
        miViewLine.setEnabled(securityInfo.hasPrivilege(16L) && lineEnabled);
        viewPlantMenu.setEnabled(securityInfo.hasPrivilege(16L));
        viewTrendMenu.setEnabled(securityInfo.hasPrivilege(16L));
        miMaterialUsageReport.setEnabled(securityInfo.hasPrivilege(17L));
        miThroughputReport.setEnabled(securityInfo.hasPrivilege(17L));
        miCBCReport.setEnabled(securityInfo.hasPrivilege(17L));
        miEditInventory.setEnabled(securityInfo.hasPrivilege(17L));
        this.menuSpecialReport.setEnabled(securityInfo.hasPrivilege(17L));
        this.miViewActivityLog.setEnabled(securityInfo.hasPrivilege(17L));
        aimsPrivilege = securityInfo.hasPrivilege(24L);
        viewAIMSMenu.setEnabled(aimsPrivilege && dongleInfo.AIMS && AIMSEnabled);
        editReceiveMenu.setEnabled(aimsPrivilege && dongleInfo.AIMS && AIMSEnabled);
        syncNavButtonVisibility();
    }

    /**
     * Acts only on a valid connection: it closes the remote session, empties the name, swaps in
     * the null connection and broadcasts it. A RemoteException from the close call propagates
     * before any local state changes.
     */
    private static void disconnectFromGateway() throws RemoteException
    {
        if (mc.serverConnection.isValid())
        {
            mc.serverConnection.server.closeRemoteConnection
                  (mc.serverConnection.clientId);
            mc.remoteServerName = "";
            mc.serverConnection = ServerConnection.nullConnection;
            mc.broadcastClientInfo();
        }
    }

    /**
     * Needs createMenu to have run, since statusBar is null before that and during
     * reinitialization.
     */
    public EventMonitor getEventMonitor()
    {
        return statusBar.getEventMonitor();
    }

    /**
     * Add this to System.currentTimeMillis() to estimate server time.
     */
    public static long getServerTimeOffSet()
    {
        return timeOffSet;
    }

    public RemoteClientId getRemoteId()
    {
        return serverConnection.clientId;
    }

    /**
     * Null after a failed connect or a lost connection, empty after disconnectFromGateway,
     * otherwise the host of the last connect.
     */
    String getRemoteServerName()
    {
        return remoteServerName;
    }

    public RemoteServer getRemoteServer()
    {
        return serverConnection.server;
    }

    ReceiveEdit getReceiveScreen()
    {
        return receiveScreen;
    }

    ViewBlender getViewBlenderScreen()
    {
        return viewBlenderScreen;
    }

    ViewLine getViewLineScreen()
    {
        return viewLineScreen;
    }

    StatusBar getStatusBar()
    {
        return statusBar;
    }

    /**
     * Hides the screens but does not close or unregister them, so they can be shown again. It is
     * used when the connection is lost and before reinitialization.
     */
    private void hideAllScreens()
    {
        for (ScreenNode screenNode : screenList)
        {
            screenNode.screen.setVisible(false);
        }
        for (TrendScreen trendScreen : trendScreens)
        {
            trendScreen.setVisible(false);
        }
    }

    /**
     * Applies local setting 17 to the shared G2Prefs fonts. 0 gives 10-point, 1 gives 12-point and
     * any other value 14-point button and field fonts. Checkbox, choice, label and message fonts
     * follow the button font, and tables are always 12. If the setting cannot be read, the fonts
     * stay unchanged.
     */
    private void getFont()
    {
        SetupKey key = new SetupKey(17);
        SetupData data = new SetupData();
        if (localRequest(10001, DatabaseMethod.GET, key, data) == 0)
        {
            switch (data.getInt())
            {
                case 0:
                    G2Prefs.BUTTON_FONT    = new Font("SansSerif", Font.BOLD, 10);
                    G2Prefs.FIELD_FONT     = new Font("SansSerif", Font.PLAIN, 10);
                    G2Prefs.CHECKBOX_FONT  = G2Prefs.BUTTON_FONT;
                    G2Prefs.CHOICE_FONT    = G2Prefs.BUTTON_FONT;
                    G2Prefs.LABEL_FONT     = G2Prefs.BUTTON_FONT;
                    G2Prefs.TABLE_FONT     = new Font("SansSerif", Font.PLAIN, 12);
                    G2Prefs.MESSAGEBOX_FONT = G2Prefs.BUTTON_FONT;
                    break;
                case 1:
                    G2Prefs.BUTTON_FONT    = new Font("SansSerif", Font.BOLD, 12);
                    G2Prefs.FIELD_FONT     = new Font("SansSerif", Font.PLAIN, 12);
                    G2Prefs.CHECKBOX_FONT = G2Prefs.BUTTON_FONT;
                    G2Prefs.CHOICE_FONT   = G2Prefs.BUTTON_FONT;
                    G2Prefs.LABEL_FONT    = G2Prefs.BUTTON_FONT;
                    G2Prefs.TABLE_FONT     = new Font("SansSerif", Font.PLAIN, 12);
                    G2Prefs.MESSAGEBOX_FONT = G2Prefs.BUTTON_FONT;
                    break;
                default:
                    G2Prefs.BUTTON_FONT    = new Font("SansSerif", Font.BOLD, 14);
                    G2Prefs.FIELD_FONT     = new Font("SansSerif", Font.PLAIN, 14);
                    G2Prefs.CHECKBOX_FONT = G2Prefs.BUTTON_FONT;
                    G2Prefs.CHOICE_FONT   = G2Prefs.BUTTON_FONT;
                    G2Prefs.LABEL_FONT    = G2Prefs.BUTTON_FONT;
                    G2Prefs.TABLE_FONT     = new Font("SansSerif", Font.PLAIN, 12);
                    G2Prefs.MESSAGEBOX_FONT = G2Prefs.BUTTON_FONT;
                    break;
            }
        }
    }

    /**
     * Maps a -le argument to a language index, ignoring case; unknown names fall into the default
     * branch and give 0, as english does. Example: "French" lowercases to "french" and returns 4.
     * The order matches the language lists in showAboutDialog and the Reinitialize dialog.
     */
    private static short languageKeyFromName(String name)
    {
        switch (name.toLowerCase())
        {
            default:
            case "english":    return 0;
            case "danish":     return 1;
            case "dutch":      return 2;
            case "finnish":    return 3;
            case "french":     return 4;
            case "german":     return 5;
            case "italian":    return 6;
            case "portuguese": return 7;
            case "spanish":    return 8;
            case "polish":     return 9;
            case "swedish":    return 10;
            case "turkish":    return 11;
            case "czech":      return 12;
            case "custom1":    return 13;
            case "custom2":    return 14;
            case "custom3":    return 15;
        }
    }

	/**
	 * The single instance, created during class initialization after the static fields declared
	 * above it.
	 */
	private static final G2Client mc = new G2Client();
    /**
     * Null until setupTranslation runs. getText and getMsg depend on it, so translation must be
     * set up before any UI text is requested.
     */
    private static MessagesLoader messagesLoader;

     // Entry point for application.
    public static void main(String[] args)
    {
        String remoteServerName = null;
        short language = DEFAULT_LANGUAGE;

        System.out.println("Client database path: " + clientDir);
        for (int i = 0; i < args.length; i++)
        {
            // Arguments are matched lowercased. -le takes the next argument as a language name, or
            // 0 if it is the last one. -master and -mle set masterMode, and norepaint is accepted
            // and ignored. Anything else is the gateway locator, and the last such argument wins.
            switch (args[i].toLowerCase())
            {
                case "-le":
                    if ((i + 1) < args.length)
                    {
                        language = languageKeyFromName(args[++i]);
                    }
                    else
                    {
                        language = 0;
                    }
                    break;
                case "-master":
                    mc.masterMode = 1;
                    break;
                case "-mle":
                    mc.masterMode = 2;
                    break;
                case "norepaint":
                    break;
                default:
                    remoteServerName = args[i].toLowerCase();
                    break;
            }
        }
        // The frame is sized and shown before the language is known.
        mc.setScreenSize();

        // Use the language stored in the local DB. If none is stored, use the
        // -le language (English by default) and store it.
        short storedLanguage = mc.csDBServer.getLanguage(mc.localClientId);
        // -1 from the local database means no language is stored yet. Example: a first run with
        // -le german stores 5, a later run without -le reads 5 back, and a later run with -le
        // french still uses the stored 5.
        if (storedLanguage == DEFAULT_LANGUAGE)
        {
            if (language == DEFAULT_LANGUAGE)
            {
                G2Prefs.language = 0;
            }
            else
            {
                // if language is defined via the command line but never
                // stored in the local DB then use that language.
                G2Prefs.language = language;
            }
            // Store it
            SetupKey key = new SetupKey (2);
            SetupData data = new SetupData();
            data.setInt(G2Prefs.language);
            // Written without a record lock (the last argument is false).
            mc.localRequest
                  (10001, DatabaseMethod.WRITE, key, data, false);
        }
        else
        {
            G2Prefs.language = storedLanguage;
        }

        // Initialize the language loader.
        mc.setupTranslation();

        // setupTranslation has already run, so connectToGateway can use getText for its dialogs.
        try
        {
            // With no locator on the command line, the default host name from the local database
            // is used.
            if (remoteServerName == null || remoteServerName.length() == 0)
            {
                remoteServerName = mc.csDBServer.getDefaultHostName
                       (mc.localClientId);
            }
            connectToGateway(remoteServerName);
            long archiveTime = System.currentTimeMillis();
            // The outer loop restarts polling after a lost connection; the inner loop ends only
            // through a RemoteException.
            while (true)
            {
                try
                {
                    // Each pass takes at most one action. While not connected it sleeps 500 ms, so
                    // the loop does not spin while the user reconnects from the Gateway screen.
                    while (true)
                    {
                        if (mc.serverConnection.isValid())
                        {
                            // The action is handed to the event dispatch thread, so menu and
                            // listener updates happen on the Swing thread while this thread keeps
                            // polling.
                            final DatabaseAction action =
                                mc.serverConnection.getNextAction();
                            if (action != null)
                            {
                                // Handle the action on the event dispatch thread.
                                SwingUtilities.invokeLater(() -> mc.databaseActionPerformed(action));
                            }
                        }
                        else
                        {
                            try
                            {
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException iex)
                            {
                            }
                        }
                        // Every 600000 ms, ten minutes, a new thread named CSDBPoll runs the local
                        // database server in the background.
                        if ((System.currentTimeMillis() - archiveTime) > 600000L)
                        {
                            new Thread(mc.csDBServer, "CSDBPoll").start();
                            archiveTime = System.currentTimeMillis();
                        }
                    }
                }
                catch (RemoteException ex)
                {
                    // A lost connection resets to the null connection, updates the Gateway screen,
                    // informs listeners and hides open screens. It then reports the loss and
                    // resumes polling, which sleeps until a new connect succeeds.
                    mc.remoteServerName = null;
                    if (mc.gatewayEditScreen != null)
                    {
                        mc.gatewayEditScreen.updateConnectStatus();
                    }
                    mc.serverConnection = ServerConnection.nullConnection;
                    mc.broadcastClientInfo();
                    mc.hideAllScreens();
                    System.err.println("(G2Client:main):");
                    ex.printStackTrace();
					showMessage(getText((short)12,"Error"),
                          getText((short)12,"Lost connection to gateway."),
                          getText((short)12,"Okay"));
                }
            }
        }
        catch (Exception ex)
        {
            // Any other exception ends the client through shutdown once the message is dismissed.
            System.err.println("(G2Client:main):");
            ex.printStackTrace();
				showMessage(getText((short)12,"Error"),
                      getText((short)12,"(MlanClient:main)") + " \n\t" + ex + "\n\t",
                      getText((short)12,"Okay"));
            mc.shutdown();
        }
    }
	
	/**
	 * Walks every local screen record with FIRST and GET_NEXT and rewrites its bounds at the
	 * origin. Screen 9 gets 700 x 600, screen 42 fills the display minus the frame insets, toolbar
	 * and menu bar, and all others get the G2Prefs default. It reads the menu bar and statusBar,
	 * so it must run after createMenu. Example for screen 42: a 1920 x 1080 display, 8-pixel
	 * insets, a 60-pixel toolbar and a 20-pixel menu bar give 1920-16-60 = 1844 wide and
	 * 1080-16-20-30 = 1014 high.
	 */
	private void reinitScreens()
	{
		ScreenKey key = new ScreenKey();
		ScreenData data = new ScreenData();
		int result = localRequest(10003,	DatabaseMethod.FIRST, key, data);
		while (result == 0)
		{
			if (key.getId() == 9)
			{
				data.setWidth(700);
				data.setHeight(600);
			}
			else if (key.getId() == 42)
			{
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Insets insets = parentFrame.getInsets();
				JMenuBar menuBar = parentFrame.getJMenuBar();
				int menuBarHeight = menuBar.getHeight();
				int toolBarWidth = statusBar.getToolBar().getWidth();
				data.setWidth(screenSize.width - insets.left - insets.right -
				              toolBarWidth);
				data.setHeight(screenSize.height - insets.top - insets.bottom -
				               menuBarHeight - 30);  //30 is to cover typical window title bar
			}
			else
			{
				data.setWidth(G2Prefs.SCREENWIDTH);
				data.setHeight(G2Prefs.SCREENHEIGHT);
			}
			data.setXLoc(0);
			data.setYLoc(0);
			// Each record is written back unlocked before the next is fetched, and the loop ends
			// at the first nonzero result.
			localRequest(10003, DatabaseMethod.WRITE, key, data, false);
			result = localRequest(10003,	DatabaseMethod.GET_NEXT, key, data);
		}
	}

    /**
     * Tears down screen state for reinitialization or shutdown. Listeners are dropped first, and
     * each registered screen has its bounds saved and its frame closed. Trend screens are shut
     * down, an open blender dialog is disposed, and the registry is emptied so screens are rebuilt
     * on next use.
     */
    private void saveInfoDeleteScreens()
    {
        databaseListeners.clear();
        for (ScreenNode screenNode : screenList)
        {
            saveScreenBounds(screenNode.screen, screenNode.screenId);
        }
        while (!trendScreens.isEmpty())
        {
            TrendScreen screen = trendScreens.remove(0);
            screen.shutDown();
            screen.setVisible(false);
        }
        // The blender dialog is disposed only if it is still showing.
        if (blenderSelectDialog != null)
        {
            if (blenderSelectDialog.isVisible())
            {
                blenderSelectDialog.setVisible(false);
                blenderSelectDialog.dispose();
                blenderSelectDialog = null;
            }
        }
        screenList.clear();
        // Asks the JVM to run pending finalizers for the discarded screens.
        Runtime.getRuntime().runFinalization();
    }

    /**
     * Stores the frame's position and size under its screen id in local table 10003 without a
     * lock, then closes the frame; restoreScreenBounds reads the same record back.
     */
    void saveScreenBounds(JInternalFrame screen, int screenId)
    {
        ScreenKey screenKey = new ScreenKey(screenId);
        ScreenData screenData = new ScreenData();
        screenData.setWidth(screen.getWidth());
        screenData.setHeight(screen.getHeight());
        screenData.setXLoc(screen.getX());
        screenData.setYLoc(screen.getY());
        localRequest(10003, DatabaseMethod.WRITE, screenKey, screenData, false);
        mdiPanel.getDesktopManager().closeFrame(screen);
    }

    /**
     * Fills the display less 30 pixels of height, placed at the origin; on Windows the frame is
     * also maximized in both directions.
     */
    private void setScreenSize()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        parentFrame.setSize(screenSize.width, screenSize.height - 30);
        parentFrame.setLocation(0, 0);
        if (Util.isWindows())
        {
            parentFrame.setExtendedState(parentFrame.getExtendedState() | Frame.MAXIMIZED_BOTH);
        }
        Util.applyG2Icon(parentFrame);
        parentFrame.setVisible(true);
    }

    static void setTimer(Sleeper sleeper, int seconds)
    {
        mc.alarmClock.setTimer(sleeper, seconds);
    }
	
	/**
	 * Saves the main frame's bounds as screen 1, then closes the keypad and all screens and
	 * disconnects. A RemoteException from the disconnect is ignored and the steps after it still
	 * run. Finally it stops the local database server and ends the process.
	 */
	private void shutdown()
	{
		ScreenKey screenKey = new ScreenKey(1);
		ScreenData screenData = new ScreenData();

		screenData.setWidth(parentFrame.getWidth());
		screenData.setHeight(parentFrame.getHeight());
		screenData.setXLoc(parentFrame.getX());
		screenData.setYLoc(parentFrame.getY());

		localRequest(
				10003, DatabaseMethod.WRITE, screenKey, screenData, false);
		if (keypadScreen != null)
		{
			keypadScreen.exit();
		}
		saveInfoDeleteScreens();
		try
		{
			disconnectFromGateway();
		}
		catch (RemoteException e)
		{
		}
		csDBServer.shutdown();
		System.exit(0);
	}

    /**
     * Applies the saved bounds when the record exists; otherwise the screen opens at the origin
     * with the G2Prefs default size.
     */
    void restoreScreenBounds(JInternalFrame screen, int screenId)
    {
        ScreenKey screenKey = new ScreenKey(screenId);
        ScreenData screenData = new ScreenData();

        if (localRequest(10003,
                         DatabaseMethod.GET, screenKey, screenData) == 0)
        {
            screen.setBounds(screenData.getXLoc(), screenData.getYLoc(),
                             screenData.getWidth(), screenData.getHeight());
        }
        else
        {
            screen.setBounds(0, 0, G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
        }
    }
	
	/**
	 * Builds a modal About dialog from an HTML label. Serial and blender count show N/A when no
	 * dongle info is loaded, and the serial also shows N/A when negative. The language name is
	 * looked up by G2Prefs.language, so the array must keep the language index order. setVisible
	 * blocks until the dialog is closed, after which it is disposed.
	 */
	private void showAboutDialog()
	{
		final String[] languageNames = new String[]
		{ "English", "Danish", "Dutch", "Finnish", "French", "German", "Italian",
		  "Portuguese", "Spanish", "Polish", "Swedish", "Turkish", "Czech",
		  "Custom 1", "Custom 2", "Custom 3" };

		final JDialog dialog = new JDialog(parentFrame, "About G2 Client", true);
		StringBuilder sb = new StringBuilder(256).append("<html>");
		sb.append("Gravimetric Gateway<sup>R</sup> -- Material Management System<br>");
        sb.append("Copyright &copy; 1998-2026 Acme Blending Corp.<br>");
        sb.append("Copyright &copy; 2006-2026 Northwind Controls Ltd.<br>");
		sb.append("All rights reserved.");
		sb.append("<ul>");
		sb.append("<li>Version: <font color=#FF0000>").append(G2Constants.version)
		  .append("</font></li>");
		sb.append("<li>Serial # <font color=#FF0000>");
		if (dongleInfo != null && dongleInfo.serial >= 0)
		{
			sb.append(dongleInfo.serial);
		}
		else
		{
			sb.append("N/A");
		}
		sb.append("</font></li>");
		sb.append("<li>Language: <font color=#FF0000>").append(languageNames[G2Prefs.language])
		  .append("</font></li>");
		sb.append("<li>Blenders: <font color=#FF0000>");
		if (dongleInfo != null)
		{
			sb.append(dongleInfo.blenders);
		}
		else
		{
			sb.append("N/A");
		}
		sb.append("</font></li>");
		sb.append("<li>Java Version: <font color=#FF0000>")
		  .append(System.getProperty("java.version"))
		  .append(" (").append(System.getProperty("os.arch")).append(")")
		  .append("</font></li>");
		sb.append("<li>OS: <font color=#FF0000>")
		  .append(Util.getOSName())
		  .append("</font></li>");
		sb.append("</ul>");
		sb.append("<p>Release Date: ").append(G2Constants.RELEASE_DATE).append("</p>");
		sb.append("<p>Web Address: <a href=\"www.vendor.example\">www.vendor.example</a></p>");
		sb.append("</html>");

		final JLabel label = new JLabel(sb.toString());
		// Objects.requireNonNull makes a missing icon resource fail with a NullPointerException
		// instead of producing an empty icon.
		label.setIcon(new ImageIcon(Objects.requireNonNull(getClass().getResource("/icons/maguire-g2-logo.png"))));
		label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		dialog.getContentPane().setBackground(Color.WHITE);
		dialog.getContentPane().add(label);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	/**
	 * Handles menu commands and performNavAction. Exit and About come first and need no server.
	 * Every other command re-reads server setup records 16 and 12 and forces the Gateway screen
	 * when not connected. It then opens the screen for the command, found or created under a fixed
	 * screen id. The wait cursor shows during the work and is reset on each return path.
	 */
	@Override
    public void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		switch (actionCommand)
		{
			case ACTION_EXIT:
                // shutdown ends the process through System.exit, so control does not reach the
                // code below.
                shutdown();
                break;

            case ACTION_ABOUT:
            {
				showAboutDialog();
                return;
            }
		}
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (serverConnection.isValid())
        {
            try
            {
                // The line and extrusion flags are refreshed from the server on every command, so
                // the guarded cases below use current values. Extrusion is read only while lines
                // are on, and a failed read keeps the previous value.
                setupKey.setId(16);
                RemoteRecord remoteRecord = serverConnection.readRecord
                      (7, setupKey, setupData);
                if (remoteRecord.result == 0)
                {
                    setupData = (SetupData) remoteRecord.data;
                    lineEnabled = setupData.getB();
                    if (!lineEnabled)
                    {
                        extrusionEnabled = false;
                    }
                }
                if (lineEnabled)
                {
                    setupKey.setId(12);
                    remoteRecord = serverConnection.readRecord
                          (7, setupKey, setupData);
                    if (remoteRecord.result == 0)
                    {
                        setupData = (SetupData) remoteRecord.data;
                        extrusionEnabled = setupData.getB();
                    }
                }
            }
            catch (RemoteException rex)
            {
                rex.printStackTrace();
            }
        }
        // Without a connection, any command other than gateways shows a notice and then falls into
        // the Gateway screen block below.
        if (!serverConnection.isValid() && !"gateways".equals(actionCommand))
        {
            showMessage(getText((short)12,"Notice"),
                  getText((short)12,"You must first connect to a G2 Server"),
                  getText((short)12,"Okay"));
        }
        if (!serverConnection.isValid() || actionCommand.equals("gateways"))
        {
            JInternalFrame screen = findScreen(7);
            if (screen == null)
            {
                screen = gatewayEditScreen = new GatewayEdit(getText((short)12,"Gateway Edit"));
                addScreen(screen, 7);
            }
            // Four outcomes for the Gateway screen. A hidden screen is added and shown, and an
            // iconified one is restored. A visible one is closed when toggled from
            // performNavAction. A visible one reached from anything but the Gateway menu item is
            // left alone and the handler returns.
            if (!screen.isVisible())
            {
                mdiPanel.add(screen);
            }
            else if (screen.isIcon())
            {
                mdiPanel.getDesktopManager().deiconifyFrame(screen);
            }
            else if (navActionToggle)
            {
                mdiPanel.getDesktopManager().closeFrame(screen);
                screen.setVisible(false);
            		parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            		return;
            }
            else if (e.getSource() != miEditGateways)
            {
            		parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            		return;
            }
            screen.show();
            screen.toFront();
        }
        // Every case below can rely on a valid connection.
        if (!serverConnection.isValid())
        {
            parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        // Each case looks up its screen id, creates and registers the screen on first use, then
        // shows it. Ids must stay unique because findScreen returns the first match.
        switch (actionCommand)
        {
            case "importData":
            {
                JInternalFrame screen = findScreen(8);
                if (screen == null)
                {
                    // masterMode above 0, set by -master or -mle, is passed to the import and
                    // export screens as a boolean.
                    screen = new ImportData(getText((short)12,"Import Data"), (masterMode > 0));
                    addScreen(screen, 8);
                }
                showScreen(screen);
                break;
            }

            case "exportData":
            {
                JInternalFrame screen = findScreen(6);
                if (screen == null)
                {
                    screen = new ExportData(getText((short)12,"Export Data"), (masterMode > 0));
                    addScreen(screen, 6);
                }
                showScreen(screen);
                break;

            }

            case "setup":
            {
                JInternalFrame screen = findScreen(19);
                if (screen == null)
                {
                    screen = new Setup(getText((short)12,"Setup"));
                    addScreen(screen, 19);
                }
                showScreen(screen);
                break;
            }
            case "purge":
            {
                JInternalFrame screen = findScreen(12);
                if (screen == null)
                {
                    screen = new PurgeArchive(serverConnection, getText((short)12,"Purge/Archive"));
                    addScreen(screen, 12);
                }
                showScreen(screen);
                break;
            }
            case "aimsHistory":
            {
                JInternalFrame screen = findScreen(34);
                if (screen == null)
                {
                    screen = new AIMSHistory(getText((short)12,"AIMS History"));
                    addScreen(screen, 34);
                }
                showScreen(screen);
                break;
            }
            case "security":
            {
                JInternalFrame screen = findScreen(18);
                if (screen == null)
                {
                    screen = securityScreen = new SecurityEdit(getText((short)12,"Security Screen"));
                    addScreen(screen, 18);
                }
                showScreen(screen);
                break;
            }
            case "certificate":
            {
                JInternalFrame screen = findScreen(3);
                if (screen == null)
                {
                    screen = new CertificateScreen(getText((short)12,"Register Certificate"));
                    addScreen(screen, 3);
                }
                showScreen(screen);
                break;
            }
            case "wsbRecipes":
            {
                JInternalFrame screen = findScreen(13);
                if (screen == null)
                {
                    screen = new RecipeEdit(getText((short)12,"Machine Recipe Edit"));
                    addScreen(screen, 13);
                }
                showScreen(screen);
                break;
            }
            case "supplier":
            {
                JInternalFrame screen = findScreen(27);
                if (screen == null)
                {
                    screen = new SupplierEdit(getText((short)12,"Supplier Edit"), AIMSEnabled);
                    addScreen(screen, 27);
                }
                showScreen(screen);
                break;
            }
            case "receive":
            {
                JInternalFrame screen = findScreen(26);
                if (screen == null)
                {
                    screen = receiveScreen = new ReceiveEdit(getText((short)12,"Receive Edit"), AIMSEnabled);
                    addScreen(screen, 26);
                }
                showScreen(screen);
                break;
            }
            case "language":
            {
                JInternalFrame screen = findScreen(24);
                if (screen == null)
                {
                    screen = new LanguageEdit(getText((short)12,"Language Edit"), masterMode);
                    addScreen(screen, 24);
                }
                showScreen(screen);
                break;
            }
            case "materials":
            {
                JInternalFrame screen = findScreen(11);
                if (screen == null)
                {
                    screen = new MaterialEdit(getText((short)12,"Material Edit"));
                    addScreen(screen, 11);
                }
                showScreen(screen);
                break;
            }
            case "aims":
            {
                // As with the line-gated cases, a disabled feature makes the command do nothing
                // rather than show a message.
                if (dongleInfo.AIMS && AIMSEnabled)
                {
                    JInternalFrame screen = findScreen(22);
                    if (screen == null)
                    {
                        screen = new AIMS(getText((short)12,"AIMS"));
                        addScreen(screen, 22);
                    }
                    showScreen(screen);
                }
                break;
            }
            case "blenders":
            {
                JInternalFrame screen = findScreen(2);
                if (screen == null)
                {
                    screen = new BlenderEdit(getText((short)12,"Machine Edit"));
                    addScreen(screen, 2);
                }
                showScreen(screen);
                break;
            }
            case "download2WSB":
            {
                JInternalFrame screen = findScreen(5);
                if (screen == null)
                {
                    screen = new Download2WSB(getText((short)12,"Download to Blender"));
                    addScreen(screen, 5);
                }
                showScreen(screen);
                break;
            }
            case "downloadLine":
            {
                if (lineEnabled)
                {
                    JInternalFrame screen = findScreen(4);
                    if (screen == null)
                    {
                        screen = new DownloadLine(getText((short)12,"Download Line Recipe"));
                        addScreen(screen, 4);
                    }
                    showScreen(screen);
                }
                break;
            }
            case "keypad":
            {
                JInternalFrame screen = findScreen(29);
                if (screen == null)
                {
                    screen = keypadScreen = new KeyPad(getText((short)12,"Keypad"));
                    addScreen(screen, 29);
                }
                showScreen(screen);
                break;
            }
            case "lines":
            {
                if (lineEnabled)
                {
                    JInternalFrame screen = findScreen(9);
                    if (screen == null)
                    {
                        screen = new LineEdit(getText((short)12,"Line Edit"));
                        addScreen(screen, 9);
                        // Set after addScreen, so on first creation this size replaces the width
                        // and height restored from the local database while the saved position is
                        // kept.
                        screen.setSize(700, 625);
                    }
                    showScreen(screen);
                }
                break;
            }
            case "line":
            {
                if (lineEnabled)
                {
                    JInternalFrame screen = findScreen(21);
                    if (screen == null)
                    {
                        screen = viewLineScreen  = new ViewLine(serverConnection, getText((short)12,"Examine A Line"));
                        addScreen(screen, 21);
                    }
                    showScreen(screen);
                }
                break;
            }
            case "lineHistory":
            {
                JInternalFrame screen = findScreen(45);
                if (screen == null)
                {
                    screen = new LineHistoryViewer();
                    addScreen(screen, 45);
                }
                showScreen(screen);
                break;
            }
            case "wsb":
            {
                JInternalFrame screen = findScreen(20);
                if (screen == null)
                {
                    screen = viewBlenderScreen  = new ViewBlender(getText((short)12,"Examine A Machine"));
                    addScreen(screen, 20);
                }
                showScreen(screen);
                break;
            }
            case "plant":
            {
                JInternalFrame screen = findScreen(25);
                boolean newScreen = false;
                if (screen == null)
                {
                    screen = new ViewPlant(getText((short)12,"View Plant"));
                    addScreen(screen, 25);
                    newScreen = true;
                }
                showScreen(screen);
                // Only a newly created plant view is maximized; a veto of the maximize is ignored
                // and the screen keeps its restored bounds.
                if (newScreen)
                {
                    try
                    {
                        screen.setMaximum(true);
                    }
                    catch (PropertyVetoException ex)
                    {
                    }
                }
                break;
            }
            case "lineRecipes":
            {
                if (lineEnabled)
                {
                    JInternalFrame screen = findScreen(10);
                    if (screen == null)
                    {
                        screen = new LineRecipeEdit(getText((short)12,"Line Recipe Edit"));
                        addScreen(screen, 10);
                    }
                    showScreen(screen);
                }
                break;
            }
            case "retrievalTimes":
            {
                JInternalFrame screen = findScreen(17);
                if (screen == null)
                {
                    screen = new RetrievalTimeEdit(getText((short)12,"Retrieval Time Edit"));
                    addScreen(screen, 17);
                }
                showScreen(screen);
                break;
            }
            case "trend":
            {
                // A new modal dialog is made for each trend command, while the combo box and
                // Select button are built once and moved into each new dialog. setVisible(true)
                // blocks until the dialog closes, which blenderSelectButton_Clicked does after a
                // valid choice.
                blenderSelectDialog = new JDialog(parentFrame, true);
                blenderSelectDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                blenderSelectDialog.setTitle(getText((short)12,"Select a blender to trend"));
                blenderSelectDialog.getContentPane().setLayout(null);
                blenderSelectDialog.setSize(360, 300);
                blenderSelectDialog.setLocationRelativeTo(null);
                if (blenderChoice == null)
                {
                    blenderChoice = new JComboBox<>();
                    blenderChoice.setFont(G2Prefs.CHOICE_FONT);
                    blenderChoice.setBounds(105, 78, 150, 33);

                    blenderSelectButton = new JButton(getText((short)12,"Select"));
                    blenderSelectButton.setText(getText((short)12,"Select"));
                    blenderSelectButton.setFont(G2Prefs.BUTTON_FONT);
                    blenderSelectButton.setBounds(110, 156, 140, 33);
                    blenderSelectButton.addActionListener(e1 -> blenderSelectButton_Clicked());
                }
                loadBlenderChoice();
                // Index 0 is the Select Blender placeholder added by loadBlenderChoice.
                blenderChoice.setSelectedIndex(0);
                blenderSelectDialog.getContentPane().add(blenderChoice);
                blenderSelectDialog.getContentPane().add(blenderSelectButton);
                blenderSelectDialog.setVisible(true);
                break;
            }
            case "dnsScreen":
            {
                // The yield screen opens only when the dongle has both extCtrl and dnsCtrl and
                // extrusion is enabled.
                if (dongleInfo.extCtrl && dongleInfo.dnsCtrl && extrusionEnabled)
                {
                    JInternalFrame screen = findScreen(42);
                    if (screen == null)
                    {
                        screen = new DNSScreen(serverConnection, getText((short)12,"Yield Screen"));
                        addScreen(screen, 42);
                    }
                    showScreen(screen);
                }
                break;
            }
            case "filter":
            {
                JInternalFrame screen = findScreen(33);
                if (screen == null)
                {
                    screen = new FilterScreen(getText((short)12,"Filter Edit"));
                    addScreen(screen, 33);
                }
                showScreen(screen);
                break;
            }
            case "muReport":
            {
                JInternalFrame screen = findScreen(14);
                if (screen == null)
                {
                    screen = new Report(getText((short)12,"Report"));
                    addScreen(screen, 14);
                }
                showScreen(screen);
                break;
            }
            case "tpReport":
          		{
                JInternalFrame screen = findScreen(31);
                if (screen == null)
                {
                    screen = new TPReport(getText((short)12,"Machine(s) Thruput"));
                    addScreen(screen, 31);
                }
                showScreen(screen);
                break;
            }
            case "view-cbc":
          		{
          			JInternalFrame screen = findScreen(46);
          			if (screen == null)
                {
          		    screen = new CBCReport();
          		    addScreen(screen, 46);
                }
          			showScreen(screen);
          			break;
            }
            case "scheduledReports":
          		{
          			JInternalFrame screen = findScreen(44);
          			if (screen == null)
                {
          		    screen = new ScheduledReports();
          		    addScreen(screen, 44);
                }
          			showScreen(screen);
          			break;
            }
            case "inventoryLevel":
            {
                JInternalFrame screen = findScreen(32);
                if (screen == null)
                {
                    screen = new InventoryLevel(getText((short)12,"Inventory"));
                    addScreen(screen, 32);
                }
                showScreen(screen);
                break;
            }
            case "wolinewsb":
            {
                JInternalFrame screen = findScreen(43);
                if (screen == null)
                {
                    screen = new SpecialReport(serverConnection, getText((short)12,"Special Report"));
                    addScreen(screen, 43);
                }
                showScreen(screen);
                break;
            }
            case "reinit":
            {
                // As with the trend dialog, the dialog is new each time while the language list
                // and Initialize button are reused. The list's 16 entries follow the language
                // index order, so the selected index is the language number.
                initializeDialog = new JDialog(parentFrame, true);
                initializeDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                initializeDialog.setTitle(getText((short)12,"Initialize"));
                initializeDialog.getContentPane().setLayout(null);
                initializeDialog.setSize(360, 300);
                initializeDialog.setLocationRelativeTo(null);
                if (languageChoice == null)
                {
                    languageChoice = new JComboBox<>();
                    languageChoice.addItem("English");
                    languageChoice.addItem("Dansk");
                    languageChoice.addItem("Nederlands");
                    languageChoice.addItem("Suomi");
                    languageChoice.addItem("Français");
                    languageChoice.addItem("Deutsch");
                    languageChoice.addItem("Italiano");
                    languageChoice.addItem("Português");
                    languageChoice.addItem("Español");
                    languageChoice.addItem("Polszczyzna");
                    languageChoice.addItem("Svenska");
                    languageChoice.addItem("Türkçe");
                    languageChoice.addItem("Ceština");
                    languageChoice.addItem(getText((short)12,"Custom") + " 1");
                    languageChoice.addItem(getText((short)12,"Custom") + " 2");
                    languageChoice.addItem(getText((short)12,"Custom") + " 3");
                    languageChoice.setFont(G2Prefs.CHOICE_FONT);
                    languageChoice.setBounds(105, 78, 150, 33);

                    initializeButton = new JButton(getText((short)12,"Initialize"));
                    initializeButton.setFont(G2Prefs.BUTTON_FONT);
                    initializeButton.setBounds(110, 156, 140, 33);
                    initializeButton.addActionListener(e1 -> initializeButton_Clicked());
                }
                // Preselects the current language, so pressing Initialize without a change keeps
                // the same translation.
                languageChoice.setSelectedIndex(G2Prefs.language);
                initializeDialog.getContentPane().add(languageChoice);
                initializeDialog.getContentPane().add(initializeButton);
                initializeDialog.setVisible(true);
                break;
            }
            default:
            {
              break;
            }
        }
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Brings a screen up from any state: it adds the screen to the desktop if hidden, restores it
     * if iconified, then activates and raises it. Called from performNavAction, it toggles
     * instead.
     */
    private void showScreen(JInternalFrame screen)
    {
        if (navActionToggle)
        {
            toggleScreen(screen);
            return;
        }
        if (!screen.isVisible())
        {
            mdiPanel.add(screen);
        }
        else if (screen.isIcon())
        {
            mdiPanel.getDesktopManager().deiconifyFrame(screen);
        }
        mdiPanel.getDesktopManager().activateFrame(screen);
        screen.show();
        screen.toFront();
    }

    /**
     * Shows the screen if it is hidden or iconified; closes and hides it
     * if it is already showing.
     */
    private void toggleScreen(JInternalFrame screen)
    {
        if (!screen.isVisible())
        {
            mdiPanel.add(screen);
        }
        else if (!screen.isIcon())
        {
            mdiPanel.getDesktopManager().closeFrame(screen);
            screen.setVisible(false);
            return;
        }
        else
        {
            mdiPanel.getDesktopManager().deiconifyFrame(screen);
            mdiPanel.getDesktopManager().activateFrame(screen);
        }
        // Both the newly added screen and the restored one are activated and raised here.
        mdiPanel.getDesktopManager().activateFrame(screen);
        screen.show();
        screen.toFront();
    }

    /**
     * Bounds are restored before the screen is registered and before it is first shown, so it
     * opens where it was last saved.
     */
    private void addScreen(JInternalFrame screen, int screenId)
    {
        restoreScreenBounds(screen, screenId);
        synchronized (screenList)
        {
            screenList.add(new ScreenNode(screen, screenId));
        }
    }

    /**
     * Linear search under the list lock. It returns null when the id has not been registered since
     * the last reinitialization.
     */
    private JInternalFrame findScreen(int screenId)
    {
        synchronized (screenList)
        {
            for (ScreenNode screenNode : screenList)
            {
                if (screenNode.screenId == screenId)
                {
                    return screenNode.screen;
                }
            }
        }
        return null;
    }

    /**
     * Opens the trend for the chosen blender. A choice at index 0, or none, keeps the dialog open
     * with a prompt. Otherwise the dialog is disposed and an existing trend screen for that
     * blender is reused. If there is none, a new one is created at 750 x 650, started with
     * runLiveMode(false) under a wait cursor, and tracked in trendScreens.
     */
    private synchronized void blenderSelectButton_Clicked()
    {
        TrendScreen screen;
        short blender;

        if (blenderChoice.getSelectedIndex() <= 0)
        {
            showMessage(getText((short)12,"Attention"),
                  getText((short)12,"Please select one blender to view trend") + ".",
                  getText((short)12,"OK"));
            return;
        }
        // ListItem ids are the machine ids stored by loadBlenderChoice.
        blender = blenderChoice.getItemAt(blenderChoice.getSelectedIndex()).getId();
        blenderSelectDialog.setVisible(false);
        blenderSelectDialog.dispose();
        blenderSelectDialog = null;
        screen = null;
        for (TrendScreen trendScreen : trendScreens)
        {
            if (blender == trendScreen.getTrendBlender())
            {
                screen = trendScreen;
                break;
            }
        }
        if (screen == null)
        {
            screen = new TrendScreen(blender);
            screen.setBounds(0, 0, 750, 650);
            parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            screen.runLiveMode(false);
            parentFrame.setCursor(Cursor.getDefaultCursor());
            trendScreens.add(screen);
        }
        showScreen(screen);
    }

    /**
     * Rebuilds the client in place, and the order matters. The timer and screens are reset and the
     * old status bar fully removed. saveInfoDeleteScreens empties the listener list, so the shared
     * lists are registered again. A changed language rebuilds the translator, and then fonts,
     * menu, broadcast and screen bounds are redone before the dialog closes. reinitScreens comes
     * after createMenu because it reads the new menu bar and status bar.
     */
    private synchronized void initializeButton_Clicked()
    {
        alarmClock.reinit();
        hideAllScreens();
        if (keypadScreen != null)
        {
            keypadScreen.exit();
        }
        statusBar.shutdown();
        statusBar.removeChildrenFromDesktop();
        parentFrame.getContentPane().remove(statusBar.getToolBar());
        statusBar = null;
        mdiPanel.removeAll();
        saveInfoDeleteScreens();
        // the shared lists register only in their constructors, so put them back
        for (DatabaseListener list : new DatabaseListener[] {MachineList.get(), RecipeList.get(),
                LineList.get(), MaterialList.get(), LineRecipeList.get()})
        {
            addDatabaseListener(list);
        }
        if (G2Prefs.language != languageChoice.getSelectedIndex())
        {
          G2Prefs.language = (short) languageChoice.getSelectedIndex();
            setupTranslation();
            // Cleared so the next Reinitialize builds the list and button again with labels in the
            // new language.
            languageChoice = null;
            initializeButton = null;
        }
        getFont ();
        createMenu();
        broadcastClientInfo();
        reinitScreens();
        initializeDialog.setVisible(false);
        initializeDialog.removeAll();
        initializeDialog.dispose();
        initializeDialog = null;
    }

    /**
     * Refills the choice only when connected: first a placeholder with id -1, then one entry per
     * machine in MachineList with its trimmed description.
     */
    private synchronized void loadBlenderChoice()
    {
        if (serverConnection.isValid())
        {
            blenderChoice.removeAllItems();
            blenderChoice.addItem(new ListItem((short) -1,
                getText((short)12, "Select Blender")));
            for (MachineItem item : MachineList.get())
            {
                blenderChoice.addItem(new ListItem(item.key.getId(),
                    item.data.getDesc().trim()));
            }
        }
    }

    public static String getDataDir()
    {
        return clientDir;
    }

    public static G2Client get()
    {
        return mc;
    }

    /**
     * Both overloads show a MessageBox over the main frame and return its answer(); callers
     * compare that value, for example against 2 in connectToGateway.
     */
    public static int showMessage(String caption, Object message,
                                  String[] buttons, int defaultOption)
    {
        return new MessageBox(mc.parentFrame, caption, message,
                              buttons, defaultOption).answer();
    }

    public static int showMessage(String caption, Object message, String... buttons)
    {
        return new MessageBox(mc.parentFrame, caption, message, buttons).answer();
    }

    /**
     * All local database access goes through csDBServer with localClientId, and callers treat a
     * result of 0 as success.
     */
    public final int localRequest(int recordType,
                            DatabaseMethod method, Key key, Data data,
                            boolean lockRecord)
    {
        return csDBServer.processRequestExecute(localClientId,
                                                recordType, method, key, data,
                                                lockRecord);
    }

    /**
     * Same request with the record lock on.
     */
    public final int localRequest(int recordType,
                            DatabaseMethod method, Key key, Data data)
    {
        return localRequest(recordType, method, key, data, true);
    }

    /**
     * Session calls come in pairs: open a session, run requests with its id, then close it.
     */
    final SessionId openLocalSession(int recordType)
    {
        return csDBServer.openSession(localClientId, recordType);
    }

    final int localSessionRequest(SessionId sessionNumber,
                                  int recordType, DatabaseMethod method,
                                  Key key, Data data)
    {
        return csDBServer.processRequestExecute(sessionNumber,
                                                recordType,
                                                method,
                                                key, data, true);
    }

    final void closeLocalSession(SessionId sessionNumber)
    {
        csDBServer.closeSession(sessionNumber);
    }

    static MessagesLoader getMessagesLoader()
    {
        return messagesLoader;
    }

     /**
     * Initialize the translator for the current language from the
     * local CSLanguage file.
     */
    private void setupTranslation()
    {
        // Initialize the language loader.
        String dataPath = getDataDir();
        Pds pds = new Pds(dataPath, "CSLanguage", LanguageKey.class, LanguageData.class);
        // Reads the translated words from the Pds file
        MessagesReader textReader = new MessagesReader(pds);
        // Replaces the static loader, so text fetched afterwards comes from the new language;
        // existing labels keep their old text until they are rebuilt.
        messagesLoader = new MessagesLoader(G2Prefs.language, textReader);
    }

    public static String getText(Short key, String value)
    {
        return messagesLoader.getText(key, value);
    }

    /**
     * Returns localized text for the given key from message group 12.
     */
    private static String getMsg(String key)
    {
        return messagesLoader.getText((short)12, key);
    }

    /**
     * False when the security info is missing, lacks privilege 0 or 1, or cannot be fetched.
     */
    final boolean canUserEdit()
    {
        boolean editable = false;
        try
        {
            SecurityInfo securityInfo = serverConnection.getSecurityInfo();
            editable = securityInfo != null &&
               securityInfo.hasPrivilege(0L) &&
               securityInfo.hasPrivilege(1L);
        }
        catch (RemoteException e1)
        {
            System.err.println("G2Client: Error querying SecurityInfo");
            e1.printStackTrace();
        }
        return editable;
    }

    /**
     * Reads one local setting per entry of locations, falling back to the color at the same index
     * in colors when a read fails, so colors must be at least as long as locations. new Color(int)
     * takes the low 24 bits as RGB; for example 0xFF0000 is red.
     */
    public Color[] getColors(int[] locations, int[] colors)
    {
        Color[] values = new Color[locations.length];
        SetupKey key = new SetupKey();
        SetupData data = new SetupData();
        for (int i = 0; i < locations.length; i++)
        {
            key.setId(locations[i]);
            if (localRequest(10001,
                          DatabaseMethod.GET, key, data) == 0)
            {
                values[i] = new Color(data.getInt());
            }
            else
            {
                values[i] = new Color(colors[i]);
            }
        }
        return values;
    }

    /**
     * Local setting 1, or 0 when it cannot be read.
     */
    public int getDateFormat()
    {
        SetupKey key = new SetupKey(1);
        SetupData data = new SetupData();
        int dateFormat = 0;
        if (localRequest(10001, DatabaseMethod.GET, key, data) == 0)
        {
            dateFormat = data.getInt();
        }
        return dateFormat;
    }

    /**
     * Local setting 3 reduced to two values: 1 stays 1, and any other stored value or a failed
     * read gives 0.
     */
    public int getTimeFormat()
    {
        SetupKey key = new SetupKey (3);
        SetupData data = new SetupData ();
        int timeFormat = 0;
        if (localRequest(10001, DatabaseMethod.GET, key, data) == 0)
        {
            if (data.getInt() == 1)
            {
                timeFormat = 1; // 24 hour
            }
            else
            {
                timeFormat = 0; // AMPM
            }
        }
        return timeFormat;
    }

    /**
     * Local setting 4. The read's status only decides whether a message is logged; data.getInt()
     * is returned in both cases.
     */
    public int getWeightUnit ()
    {
        SetupKey key = new SetupKey (4);
        SetupData data = new SetupData ();
        if (localRequest (10001, DatabaseMethod.GET, key, data) != 0)
        {
            System.err.println ("(G2Client:getWeightUnit): Setup db read failure");
        }
        return data.getInt ();
    }

    /**
     * Local setting 9, or 0 when it cannot be read.
     */
    private int getPaperSize()
    {
        int rv = 0;
        SetupKey key = new SetupKey (9);
        SetupData data = new SetupData();
        if (localRequest(10001,
                      DatabaseMethod.GET, key, data) == 0)
        {
            rv = data.getInt();
        }
        return rv;
    }

    //Default for letter landscape is 792 wide and 612 high
    public ReportMetrics getPageMetrics()
    {
        ReportMetrics metrics = new ReportMetrics();
        switch(getPaperSize())
        {
            case 1:
                metrics.pageWidth = 595;
                metrics.pageHeight = 841;
                break;
            default:
                 metrics.pageWidth = 612;
                 metrics.pageHeight = 792;
                break;
        }
        int paperMargin = getPaperMargin();
        metrics.horzMargin = paperMargin;
        metrics.vertMargin = paperMargin;
        if (getPaperOrientation() == 1)
        {
            metrics.setLandscape();
        }
        return metrics;
    }

    /**
     * Setting values 1 to 5 choose a logical or named font; 0, any other value or a failed read
     * gives Courier.
     */
    public String getFontName(int setupId)
    {
        int fontType = 0;//default;
        SetupKey key = new SetupKey(setupId);
        SetupData data = new SetupData();
        if (localRequest(10001,
                      DatabaseMethod.GET, key, data) == 0)
        {
            fontType = data.getInt();
        }
        switch (fontType)
        {
            case 1:
            {
                return "TimesRoman";
            }
            case 2:
            {
                return "SansSerif";
            }
            case 3:
            {
                return "Serif";
            }
            case 4:
            {
                return "Monospaced";
            }
            case 5: 
            {
                return "Helvetica";
            }
        }
        return "Courier"; //default
    }

    /**
     * 1 gives 12 and 2 gives 10; anything else, including a failed read, gives 14.
     */
    public int getFontSize(int setupId)
    {
        SetupKey key = new SetupKey(setupId);
        SetupData data = new SetupData();
        int fontSize = 0; //default
        if (localRequest(10001,
                      DatabaseMethod.GET, key, data) == 0)
        {
            fontSize = data.getInt();
        }
        switch (fontSize)
        {
            case 1:
            {
                return 12;
            }
            case 2:
            {
                return 10;
            }
        }
        return 14;
    }

    /**
     * Local setting 39, or 0 when it cannot be read; getPageMetrics treats 1 as landscape.
     */
    public int getPaperOrientation()
    {
        int rv = 0;
        SetupKey key = new SetupKey(39);
        SetupData data = new SetupData();
        if (localRequest(10001,
                      DatabaseMethod.GET, key, data) == 0)
        {
            rv = data.getInt();
        }
        return rv;
    }

    /**
     * Local setting 40 mapped to a margin: 1 gives 54, 2 gives 36 and 3 gives 18, while 0, other
     * values or a failed read give 72.
     */
    public int getPaperMargin()
    {
        int paperMargin = 0; //default
        SetupKey key = new SetupKey(40);
        SetupData data = new SetupData();
        int rv = localRequest(10001,
                      DatabaseMethod.GET, key, data);
        if (rv == 0)
        {
            paperMargin = data.getInt();
        }
        switch (paperMargin)
        {
            case 1:
            {
                return 54;
            }
            case 2:
            {
                return 36;
            }
            case 3:
            {
                return 18;
            }
        }
        return 72;
    }

    /**
     * Pairs a registered frame with its screen id, for findScreen and for saving bounds.
     */
    private static class ScreenNode
    {
        private final JInternalFrame screen;
        private final int screenId;

        private ScreenNode(JInternalFrame screen, int screenId)
        {
            this.screen = screen;
            this.screenId = screenId;
        }
    }

    /**
     * Requires that createMenu has run, because statusBar is null before that and during
     * reinitialization.
     */
    public static void silenceAlarms()
   {
	   statusBar.stopAlarms();
   }
}
