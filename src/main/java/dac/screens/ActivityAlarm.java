/*
 * Builds the Activity Logger window, a tabbed pane with a Live tab and a Query tab. The Live tab
 * shows the newest activity records pushed by database actions. The Query tab pages through
 * records fetched from the remote server for a chosen date range, and can print that range through
 * a temporary local store. Every record, live or queried, goes through createActivityCell, which
 * filters it by one tab's four check boxes and wraps it in an ActivityCell whose text comes from
 * getUser, getActivity, getAttribute and getChange. Query, Next and Print share the end-of-day
 * offset eod, the two date panels and the paging cursor lastKey, and all of them need
 * setRemoteServer to have supplied the client id and server first. While the object exists,
 * database actions keep eod, the weight units and the date format current.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;
import com.peldalin.gg.client.Utils;
import com.peldalin.gg.common.MaterialType;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.AlarmPanel;
import dac.awt.DatePanel;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.Pds;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.filters.ActivityFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.ActivityLoggerLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.reports.TempActivityData;
import dac.reports.TempActivityKey;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * One instance owns both tabs and the lazily created internal frame. It listens for pushed
 * database actions, for mouse releases that drive the date popups, and for the Query, reload, Next
 * and Print buttons.
 */
public class ActivityAlarm implements DatabaseListener, MouseListener, ActionListener  {
    /**
     * Header and footer heights handed to the report page metrics when printing.
     */
    private static final int HEAD_HEIGHT = 95;
    private static final int FOOT_HEIGHT = 20;
    /**
     * Offset in milliseconds, taken as the setup value with id 5 times 60000. It is added to both
     * date panels' times to form the query window, and stays 0 until loadEod or a setup update
     * sets it.
     */
    private long eod;
    /**
     * Key of the last record read by the most recent full page; Next resumes after it, and it
     * stays null until loadRecords has shown 50 rows.
     */
    private ActivityKey lastKey;
    private JInternalFrame activityFrame;
    private JTabbedPane tab;
    private JButton nextButton;
    private JLabel   queryBegDateField;
    private JLabel   queryEndDateField;
    private JCheckBox queryDeviceRadioButton;
    private JCheckBox queryG2RadioButton;
    private JCheckBox queryOperatorRadioButton;
    private JCheckBox queryAlarmsRadioButton;
    private JCheckBox liveDeviceRadioButton;
    private JCheckBox liveG2RadioButton;
    private JCheckBox liveOperatorRadioButton;
    private JCheckBox liveAlarmsRadioButton;
    private DatePanel   begDatePanel;
    private DatePanel   endDatePanel;
    /**
     * The query table is cleared before each search, while the live table keeps a rolling window
     * of at most 50 rows.
     */
    private AlarmPanel queryActivityLog;
    private AlarmPanel liveActivityLog;
    /**
     * Set by setRemoteServer; every remote request in this class passes this id to that server.
     */
    private RemoteClientId clientId;
    private RemoteServer remoteServer;
    /**
     * The English locale fixes the decimal separator as a period, and the constructor fixes
     * exactly four fraction digits, so a weight renders like 2.2046.
     */
    private final NumberFormat nf2 = NumberFormat.getInstance(Locale.ENGLISH);
    /**
     * Factor and unit label applied to steady rate and throughput. They come from setUnits or from
     * a units setup update, and are 0 and null before either runs.
     */
    private double multiplier;
    private String unitAb;
    /**
     * Index passed to the date panels' formatDate when rendering the two date labels; kept in step
     * with the client's date format setting.
     */
    private int dateFormatIndex;
    /**
     * QUERY is shared by the Query and reload buttons, so both rerun the search from the start
     * date.
     */
    private static final String QUERY = "query";
    private static final String NEXT = "next";
    private static final String PRINT = "print";
    /**
     * Maps an attribute code to its display label; filled once in the constructor and only read
     * afterwards.
     */
    private final HashMap<Short, String> attrMap;

    /**
     * Builds both tabs completely before registering with the client for database actions, so
     * handlers reached through that registration find every field set. No frame exists until
     * toggle is called.
     */
    ActivityAlarm() {
        nf2.setMinimumFractionDigits(4);
        nf2.setMaximumFractionDigits(4);
        // Fetches two colors by paired ids and setup fields. ca[0] is the raw background, and bg
        // is an adjusted shade used for the panels and both tables.
        Color[] ca = G2Client.get().getColors(new int[] {
                2000072, 2000073
        }, new int[] {
                SetupData.ACTIVITY_BG,
                SetupData.ACTIVITY_FG
        });
        Color bg = Utils.adjustColor(ca[0]);
        // Live and query "Date" and "Message" columns are the same.
        final String[] activityColumns = new String[] {
                getMsg("Date"), getMsg("Message")
        };
        // Pixel widths for the Date and Message columns, in the same order as activityColumns;
        // both tables share these arrays.
        final int[] activityWidths = new int[] { 150, 350 };

        queryActivityLog = new AlarmPanel(activityColumns, activityWidths);
        queryActivityLog.setBackgroundColors(bg);
        liveActivityLog = new AlarmPanel(activityColumns,activityWidths);
        liveActivityLog.setBackgroundColors(bg);
        attrMap = initializeAttributeMap();
        // Needs to be aligned with device/server timezone.
        Calendar c = Calendar.getInstance();
        // Adding the server offset to now makes both pickers open on the server's current date
        // rather than the local one. Both panels start from the same calendar, so the first query
        // covers a single day's window.
        c.setTimeInMillis(c.getTimeInMillis() + G2Client.getServerTimeOffSet());
        begDatePanel = DatePanelCreator.getInstance(c);
        endDatePanel = DatePanelCreator.getInstance(c);
        dateFormatIndex = G2Client.get().getDateFormat();
        // buttons and labels
        final JButton queryButton = new JButton(getMsg("Query"));
        final JButton reloadButton = new JButton(getMsg("reload"));
        nextButton  = new JButton(getMsg("next"));
        final JButton printButton = new JButton(getMsg("Print"));
        final JLabel queryFilterLabel = new JLabel(getMsg("Filter"));
        final JLabel liveFilterLabel = new JLabel(getMsg("Filter"));
        final JLabel queryBegDateLabel = new JLabel(getMsg("Start Date"));
        final JLabel queryEndDateLabel = new JLabel(getMsg("End Date"));
        queryBegDateField = new JLabel(begDatePanel.formatDate(dateFormatIndex),
                SwingConstants.CENTER);
        queryEndDateField = new JLabel(endDatePanel.formatDate(dateFormatIndex),
                SwingConstants.CENTER);
        // All eight boxes start selected, so every category shows until one is unticked. The live
        // set and the query set are separate, so each tab filters on its own.
        queryDeviceRadioButton = new JCheckBox(getMsg("Blenders"),true);
        queryG2RadioButton = new JCheckBox(getMsg("G2 User Settings"),true);
        queryOperatorRadioButton = new JCheckBox(getMsg("Operator Activity"),true);
        queryAlarmsRadioButton = new JCheckBox(getMsg("Blender Alarm"),true);
        liveDeviceRadioButton = new JCheckBox(getMsg("Blenders"),true);
        liveG2RadioButton = new JCheckBox(getMsg("G2 User Settings"),true);
        liveOperatorRadioButton = new JCheckBox(getMsg("Operator Activity"),true);
        liveAlarmsRadioButton = new JCheckBox(getMsg("Blender Alarm"),true);
        /* all ready. now do lay out */
        // panels
        final JPanel topPanel = new JPanel(new GridBagLayout());
        final JPanel datePanel = new JPanel(new GridBagLayout());
        final JPanel panel2 = new JPanel(new BorderLayout());
        final JPanel filterPanel = new JPanel(new GridBagLayout());
        tab = new JTabbedPane();
        final JPanel livePanel  = new JPanel(new BorderLayout());
        final JPanel queryPanel = new JPanel(new BorderLayout());
        // setting bounds
        tab.setBounds(10,10,595,480);
        // setting background
        tab.setBackground(ca[0]);
        livePanel.setBackground(bg);
        queryPanel.setBackground(bg);
        // setting foreground
        tab.setForeground(ca[1]);
        livePanel.setForeground(ca[1]);
        queryPanel.setForeground(ca[1]);
        // setting color for text box
        queryBegDateField.setBackground(G2Prefs.FIELD_BG);
        queryEndDateField.setBackground(G2Prefs.FIELD_BG);
        // setting panel, radiobutton, and label bg
        topPanel.setBackground(bg);
        filterPanel.setBackground(bg);
        datePanel.setBackground(bg);
        panel2.setBackground(bg);
        queryDeviceRadioButton.setBackground(bg);
        queryG2RadioButton.setBackground(bg);
        queryOperatorRadioButton.setBackground(bg);
        queryAlarmsRadioButton.setBackground(bg);
        liveDeviceRadioButton.setBackground(bg);
        liveG2RadioButton.setBackground(bg);
        liveOperatorRadioButton.setBackground(bg);
        liveAlarmsRadioButton.setBackground(bg);
        queryFilterLabel.setBackground(bg); 
        liveFilterLabel.setBackground(bg); 
        // setting foreground for fields
        queryFilterLabel.setForeground(G2Prefs.FIELD_FG);
        queryBegDateLabel.setForeground(G2Prefs.FIELD_FG);
        queryEndDateLabel.setForeground(G2Prefs.FIELD_FG);
        queryBegDateField.setForeground(G2Prefs.FIELD_FG);
        queryEndDateField.setForeground(G2Prefs.FIELD_FG);
        liveFilterLabel.setForeground(G2Prefs.FIELD_FG);
        // setting fonts
        queryBegDateField.setFont(G2Prefs.FIELD_FONT);
        queryEndDateField.setFont(G2Prefs.FIELD_FONT);
        reloadButton.setFont(G2Prefs.BUTTON_FONT);
        nextButton.setFont(G2Prefs.BUTTON_FONT);
        // setting opaque
        queryBegDateField.setOpaque(true);
        queryEndDateField.setOpaque(true);
        // Pickers stay hidden until a date label is clicked; mouseReleased then places them on the
        // frame's glass pane.
        begDatePanel.setVisible(false);
        endDatePanel.setVisible(false);
        // Next stays disabled until loadRecords has filled a page of 50 shown rows.
        nextButton.setEnabled(false);
        // Live filter selection
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        topPanel.add(liveFilterLabel,gbc);
        gbc.gridy = 1;
        topPanel.add(liveDeviceRadioButton,gbc);
        gbc.gridy = 2;
        topPanel.add(liveG2RadioButton,gbc);
        gbc.gridy = 3;
        topPanel.add(liveOperatorRadioButton,gbc);
        gbc.gridy = 4;
        // Vertical weight on the last box takes the spare height, so the filter column stays at
        // the top.
        gbc.weighty = 1;
        topPanel.add(liveAlarmsRadioButton,gbc);
        livePanel.add(topPanel, BorderLayout.WEST);
        livePanel.add(liveActivityLog,BorderLayout.CENTER);
        // query filters
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 10, 10);
        // Puts weighty back to 0 after the live section left it at 1, so only the last query box
        // stretches; gridx is still 0 from the live section.
        gbc.weighty = 0;
        gbc.gridy = 0;
        filterPanel.add(queryFilterLabel,gbc);
        gbc.gridy = 1;
        filterPanel.add(queryDeviceRadioButton,gbc);
        gbc.gridy = 2;
        filterPanel.add(queryG2RadioButton,gbc);
        gbc.gridy = 3;
        filterPanel.add(queryOperatorRadioButton,gbc);
        gbc.gridy = 4 ; gbc.weighty = 1;
        filterPanel.add(queryAlarmsRadioButton,gbc);
        // query date panel and buttons
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth  = 1;
        gbc.gridheight = 1;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weightx = 0; gbc.weighty = 1;
        gbc.insets = new Insets(0, 0, 3, 10);
        datePanel.add(queryBegDateLabel, gbc);
        gbc.gridx = 1;  gbc.weightx = 1;
        gbc.fill      = GridBagConstraints.BOTH;
        gbc.insets    = new Insets(0, 0, 3, 0);
        datePanel.add(queryBegDateField, gbc);
        gbc.anchor    = GridBagConstraints.NORTHEAST;
        gbc.fill      = GridBagConstraints.NONE;
        // REMAINDER ends row 0 after the Print button; gridwidth is set back to 1 before row 1 is
        // laid out.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.gridx     = 2;  gbc.weightx = 7;
        gbc.insets    = new Insets(0, 0, 3, 0);
        datePanel.add(printButton, gbc);
        gbc.anchor  = GridBagConstraints.CENTER;
        gbc.fill      = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx     = 0;  gbc.gridy = 1;
        gbc.weightx   = 0;  gbc.weighty = 1;
        gbc.insets    = new Insets(3, 0, 0, 10);
        datePanel.add(queryEndDateLabel, gbc);
        gbc.fill      = GridBagConstraints.BOTH;
        gbc.gridx     = 1;
        gbc.insets    = new Insets(3, 0, 0, 0);
        datePanel.add(queryEndDateField, gbc);
        gbc.anchor    = GridBagConstraints.SOUTHEAST;
        gbc.fill      = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.gridx     = 2;
        gbc.insets    = new Insets(3, 0, 0, 0);
        datePanel.add(queryButton, gbc);
        // buttons
        panel2.add(reloadButton, BorderLayout.WEST);
        panel2.add(nextButton, BorderLayout.EAST);
        // add to tabbed pane
        JPanel queryLeftPanel = new JPanel(new BorderLayout());
        datePanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,5));
        queryLeftPanel.add(datePanel,BorderLayout.NORTH);
        queryLeftPanel.add(queryActivityLog,BorderLayout.CENTER);
        panel2.setBorder(BorderFactory.createEmptyBorder(5,0,5,5));
        queryLeftPanel.add(panel2,BorderLayout.SOUTH);
        queryPanel.add(filterPanel,BorderLayout.WEST);
        queryPanel.add(queryLeftPanel,BorderLayout.CENTER);
        tab.addTab(getMsg("Live"),livePanel);
        tab.addTab(getMsg("Query"),queryPanel);
        /* add listeners */
        begDatePanel.addMouseListener(this);
        endDatePanel.addMouseListener(this);
        queryBegDateField.addMouseListener(this);
        queryEndDateField.addMouseListener(this);
        // Query and reload share the QUERY command, so reload reruns loadRecords from the start
        // date instead of refreshing the current page.
        queryButton.setActionCommand(QUERY); queryButton.addActionListener(this);
        reloadButton.setActionCommand(QUERY); reloadButton.addActionListener(this);
        nextButton.setActionCommand(NEXT); nextButton.addActionListener(this);
        printButton.setActionCommand(PRINT); printButton.addActionListener(this);
        G2Client.get().addDatabaseListener(this);
    }

    /* returns value for attr key form a hashtable */
    private String getAttribute(short attr) {
        final String ret = attrMap.get(attr);
        return ret != null ? ret : "FIXME";
    }

    /**
     * Keys are grouped by range, each counting up from component 1: 0x10–0x1B are component 1–12
     * settings, 0x1C–0x27 component types and 0x36–0x41 out-of-material alarms. The block
     * 0x65–0x14E holds short codes whose values getChange prints unscaled. Labels built through
     * getMsg are translated; the literal alarm labels are not.
     */
    private HashMap<Short, String> initializeAttributeMap() {
        final HashMap<Short, String> m = new HashMap<>(512);
        m.put((short) 0x10, getMsg("component 1") + " " + getMsg("setting"));
        m.put((short) 0x11, getMsg("component 2") + " " + getMsg("setting"));
        m.put((short) 0x12, getMsg("component 3") + " " + getMsg("setting"));
        m.put((short) 0x13, getMsg("component 4") + " " + getMsg("setting"));
        m.put((short) 0x14, getMsg("component 5") + " " + getMsg("setting"));
        m.put((short) 0x15, getMsg("component 6") + " " + getMsg("setting"));
        m.put((short) 0x16, getMsg("component 7") + " " + getMsg("setting"));
        m.put((short) 0x17, getMsg("component 8") + " " + getMsg("setting"));
        m.put((short) 0x18, getMsg("component 9") + " " + getMsg("setting"));
        m.put((short) 0x19, getMsg("component 10") + " " + getMsg("setting"));
        m.put((short) 0x1A, getMsg("component 11") + " " + getMsg("setting"));
        m.put((short) 0x1B, getMsg("component 12") + " " + getMsg("setting"));
        m.put((short) 0x1C, getMsg("component 1") + " " + getMsg("type"));
        m.put((short) 0x1D, getMsg("component 2") + " " + getMsg("type"));
        m.put((short) 0x1E, getMsg("component 3") + " " + getMsg("type"));
        m.put((short) 0x1F, getMsg("component 4") + " " + getMsg("type"));
        m.put((short) 0x20, getMsg("component 5") + " " + getMsg("type"));
        m.put((short) 0x21, getMsg("component 6") + " " + getMsg("type"));
        m.put((short) 0x22, getMsg("component 7") + " " + getMsg("type"));
        m.put((short) 0x23, getMsg("component 8") + " " + getMsg("type"));
        m.put((short) 0x24, getMsg("component 9") + " " + getMsg("type"));
        m.put((short) 0x25, getMsg("component 10") + " " + getMsg("type"));
        m.put((short) 0x26, getMsg("component 11") + " " + getMsg("type"));
        m.put((short) 0x27, getMsg("component 12") + " " + getMsg("type"));
        m.put((short) 0x03, getMsg("Id"));
        m.put((short) 0x05, getMsg("software type"));
        m.put((short) 0x06, getMsg("status"));
        m.put((short) 0x07, getMsg("steady rate"));
        m.put((short) 0x09, getMsg("throughput"));
        m.put((short) 0x0b, getMsg("voltage"));
        m.put((short) 0x0c, getMsg("weight unit"));
        // These larger codes still fit in a short, so the casts keep each key unchanged.
        m.put((short) 0xfa0, getMsg("recipe"));
        m.put((short) 0xbb8, getMsg("line"));
        m.put((short) 0x1b58, getMsg("throughput"));
        m.put((short) 0x002d, getMsg("batch alarm"));
        m.put((short) 0x002e, getMsg("bail out alarm"));
        m.put((short) 0x002f, getMsg("dump alarm"));
        m.put((short) 0x0036, getMsg("component 1") + " " + getMsg("out of material"));
        m.put((short) 0x0037, getMsg("component 2") + " " + getMsg("out of material"));
        m.put((short) 0x0038, getMsg("component 3") + " " + getMsg("out of material"));
        m.put((short) 0x0039, getMsg("component 4") + " " + getMsg("out of material"));
        m.put((short) 0x003A, getMsg("component 5") + " " + getMsg("out of material"));
        m.put((short) 0x003B, getMsg("component 6") + " " + getMsg("out of material"));
        m.put((short) 0x003C, getMsg("component 7") + " " + getMsg("out of material"));
        m.put((short) 0x003D, getMsg("component 8") + " " + getMsg("out of material"));
        m.put((short) 0x003E, getMsg("component 9") + " " + getMsg("out of material"));
        m.put((short) 0x003F, getMsg("component 10") + " " + getMsg("out of material"));
        m.put((short) 0x0040, getMsg("component 11") + " " + getMsg("out of material"));
        m.put((short) 0x0041, getMsg("component 12") + " " + getMsg("out of material"));
        m.put((short) 0x000f, getMsg("alarm"));
        m.put((short) 0x0042, "no pulse alarm");
        m.put((short) 0x0043, "XUL limit alarm");
        m.put((short) 0x0044, "max XCV alarm");
        m.put((short) 0x0045, "max TCV alarm");
        m.put((short) 0x0046, "over weight alarm");
        m.put((short) 0x0047, "recipe wait alarm");
        m.put((short) 0x0048, "weight drop alarm");
        m.put((short) 0x0049, "MCT alarm");
        m.put((short) 0x004A, "alt. color alarm");
        m.put((short) 0x004B, "no mixer alarm");
        m.put((short) 0x004C, "no G2 comms. alarm");
        m.put((short) 0x004D, "no flowrate alarm");
        m.put((short) 0x004E, "fill alarm");
        m.put((short) 0x004F, "SCR=5 alarm");
        m.put((short) 0x0050, "USB recipe alarm");
        m.put((short) 0x0384, "no metering alarm");
        m.put((short) 0x0385, "loading too slowly alarm");
        m.put((short) 0x0386, "prime timeout alarm");
        m.put((short) 0x0387, "low weight alarm");
        m.put((short) 0x0388, "overloaded alarm");
        m.put((short) 0x0389, "exceeds capacity alarm");
        m.put((short) 0x038A, "hopper removed alarm");
        m.put((short) 0x038B, "max. adjust rate alarm");
        m.put((short) 0x038C, "min. adjust rate alarm");
        m.put((short) 0x038D, "LIW comm. timeout alarm");
        m.put((short) 0x038E, "load-cell failure alarm");
        /* flexbus alarms */
        m.put((short) 0x0394, "Flexbus alarm 64");
        m.put((short) 0x0395, "Flexbus alarm 65");
        m.put((short) 0x0396, "Flexbus alarm 66");
        m.put((short) 0x0397, "Flexbus alarm 67");
        /* end flexbus alarms */
        m.put((short) 0x1388, getMsg("operator number"));
        m.put((short) 0x1770, getMsg("work order number"));
        // This block spans the same 0x65–0x14E range that getChange tests before printing a new
        // value as a raw integer.
        m.put((short) 0x65, "FLG");
        m.put((short) 0x66, "MIX");
        m.put((short) 0x67, "FCV");
        m.put((short) 0x68, "DTI");
        m.put((short) 0x69, "KDF");
        m.put((short) 0x6a, "WDF");
        m.put((short) 0x6b, "BER");
        m.put((short) 0x6c, "ROC");
        m.put((short) 0x6d, "ROV");
        m.put((short) 0x6e, "RHL");
        m.put((short) 0x6f, "FUL");
        m.put((short) 0x70, "MAX");
        m.put((short) 0x71, "TH");
        m.put((short) 0x72, "TL");
        m.put((short) 0x73, "PRT");
        m.put((short) 0x74, "DLY");
        m.put((short) 0x75, "PRC");
        m.put((short) 0x76, "STL");
        m.put((short) 0x77, "LCL");
        m.put((short) 0x78, "LCH");
        m.put((short) 0x79, "LCF");
        m.put((short) 0x7a, "LCZ");
        m.put((short) 0x7b, "DS1");
        m.put((short) 0x7c, "DS2");
        m.put((short) 0x7d, "XCV");
        m.put((short) 0x7e, "XRC");
        m.put((short) 0x7f, "TCV");
        m.put((short) 0x80, "TRC");
        m.put((short) 0x81, "XTP");
        m.put((short) 0x82, "MPO");
        m.put((short) 0x83, "SCR");
        m.put((short) 0x84, "XAL");
        m.put((short) 0x85, "1TY");
        m.put((short) 0x86, "1CS");
        m.put((short) 0x87, "1AL");
        m.put((short) 0x88, "1XT");
        m.put((short) 0x89, "1SE");
        m.put((short) 0x8a, "1WT");
        m.put((short) 0x8b, "1TI");
        m.put((short) 0x8c, "1MI");
        m.put((short) 0x8d, "1NC");
        m.put((short) 0x8e, "1PT");
        m.put((short) 0x8f, "1RP");
        m.put((short) 0x90, "1RD");
        m.put((short) 0x91, "1LA");
        m.put((short) 0x92, "1PO");
        m.put((short) 0x93, "2TY");
        m.put((short) 0x94, "2CS");
        m.put((short) 0x95, "2AL");
        m.put((short) 0x96, "2XT");
        m.put((short) 0x97, "2SE");
        m.put((short) 0x98, "2WT");
        m.put((short) 0x99, "2TI");
        m.put((short) 0x9a, "2MI");
        m.put((short) 0x9b, "2NC");
        m.put((short) 0x9c, "2PT");
        m.put((short) 0x9d, "2RP");
        m.put((short) 0x9e, "2RD");
        m.put((short) 0x9f, "2LA");
        m.put((short) 0xa0, "2PO");
        m.put((short) 0xa1, "3TY");
        m.put((short) 0xa2, "3CS");
        m.put((short) 0xa3, "3AL");
        m.put((short) 0xa4, "3XT");
        m.put((short) 0xa5, "3SE");
        m.put((short) 0xa6, "3WT");
        m.put((short) 0xa7, "3TI");
        m.put((short) 0xa8, "3MI");
        m.put((short) 0xa9, "3NC");
        m.put((short) 0xaa, "3PT");
        m.put((short) 0xab, "3RP");
        m.put((short) 0xac, "3RD");
        m.put((short) 0xad, "3LA");
        m.put((short) 0xae, "3PO");
        m.put((short) 0xaf, "4TY");
        m.put((short) 0xb0, "4CS");
        m.put((short) 0xb1, "4AL");
        m.put((short) 0xb2, "4XT");
        m.put((short) 0xb3, "4SE");
        m.put((short) 0xb4, "4WT");
        m.put((short) 0xb5, "4TI");
        m.put((short) 0xb6, "4MI");
        m.put((short) 0xb7, "4NC");
        m.put((short) 0xb8, "4PT");
        m.put((short) 0xb9, "4RP");
        m.put((short) 0xba, "4RD");
        m.put((short) 0xbb, "4LA");
        m.put((short) 0xbc, "4PO");
        m.put((short) 0xbd, "5TY");
        m.put((short) 0xbe, "5CS");
        m.put((short) 0xbf, "5AL");
        m.put((short) 0xc0, "5XT");
        m.put((short) 0xc1, "5SE");
        m.put((short) 0xc2, "5WT");
        m.put((short) 0xc3, "5TI");
        m.put((short) 0xc4, "5MI");
        m.put((short) 0xc5, "5NC");
        m.put((short) 0xc6, "5PT");
        m.put((short) 0xc7, "5RP");
        m.put((short) 0xc8, "5RD");
        m.put((short) 0xc9, "5LA");
        m.put((short) 0xca, "5PO");
        m.put((short) 0xcb, "6TY");
        m.put((short) 0xcc, "6CS");
        m.put((short) 0xcd, "6AL");
        m.put((short) 0xce, "6XT");
        m.put((short) 0xcf, "6SE");
        m.put((short) 0xd0, "6WT");
        m.put((short) 0xd1, "6TI");
        m.put((short) 0xd2, "6MI");
        m.put((short) 0xd3, "6NC");
        m.put((short) 0xd4, "6PT");
        m.put((short) 0xd5, "6RP");
        m.put((short) 0xd6, "6RD");
        m.put((short) 0xd7, "6LA");
        m.put((short) 0xd8, "6PO");
        m.put((short) 0xd9, "7TY");
        m.put((short) 0xda, "7CS");
        m.put((short) 0xdb, "7AL");
        m.put((short) 0xdc, "7XT");
        m.put((short) 0xdd, "7SE");
        m.put((short) 0xde, "7WT");
        m.put((short) 0xdf, "7TI");
        m.put((short) 0xe0, "7MI");
        m.put((short) 0xe1, "7NC");
        m.put((short) 0xe2, "7PT");
        m.put((short) 0xe3, "7RP");
        m.put((short) 0xe4, "7RD");
        m.put((short) 0xe5, "7LA");
        m.put((short) 0xe6, "7PO");
        m.put((short) 0xe7, "8TY");
        m.put((short) 0xe8, "8CS");
        m.put((short) 0xe9, "8AL");
        m.put((short) 0xea, "8XT");
        m.put((short) 0xeb, "8SE");
        m.put((short) 0xec, "8WT");
        m.put((short) 0xed, "8TI");
        m.put((short) 0xee, "8MI");
        m.put((short) 0xef, "8NC");
        m.put((short) 0xf0, "8PT");
        m.put((short) 0xf1, "8RP");
        m.put((short) 0xf2, "8RD");
        m.put((short) 0xf3, "8LA");
        m.put((short) 0xf4, "8PO");
        m.put((short) 0xf5, "9TY");
        m.put((short) 0xf6, "9CS");
        m.put((short) 0xf7, "9AL");
        m.put((short) 0xf8, "9XT");
        m.put((short) 0xf9, "9SE");
        m.put((short) 0xfa, "9WT");
        m.put((short) 0xfb, "9TI");
        m.put((short) 0xfc, "9MI");
        m.put((short) 0xfd, "9NC");
        m.put((short) 0xfe, "9PT");
        m.put((short) 0xff, "9RP");
        m.put((short) 0x100, "9RD");
        m.put((short) 0x101, "9LA");
        m.put((short) 0x102, "9PO");
        m.put((short) 0x103, "ATY");
        m.put((short) 0x104, "ACS");
        m.put((short) 0x105, "AAL");
        m.put((short) 0x106, "AXT");
        m.put((short) 0x107, "ASE");
        m.put((short) 0x108, "AWT");
        m.put((short) 0x109, "ATI");
        m.put((short) 0x10a, "AMI");
        m.put((short) 0x10b, "ANC");
        m.put((short) 0x10c, "APT");
        m.put((short) 0x10d, "ARP");
        m.put((short) 0x10e, "ARD");
        m.put((short) 0x10f, "ALA");
        m.put((short) 0x110, "APO");
        m.put((short) 0x111, "BTY");
        m.put((short) 0x112, "BCS");
        m.put((short) 0x113, "BAL");
        m.put((short) 0x114, "BXT");
        m.put((short) 0x115, "BSE");
        m.put((short) 0x116, "BWT");
        m.put((short) 0x117, "BTI");
        m.put((short) 0x118, "BMI");
        m.put((short) 0x119, "BNC");
        m.put((short) 0x11a, "BPT");
        m.put((short) 0x11b, "BRP");
        m.put((short) 0x11c, "BRD");
        m.put((short) 0x11d, "BLA");
        m.put((short) 0x11e, "BPO");
        m.put((short) 0x11f, "CTY");
        m.put((short) 0x120, "CCS");
        m.put((short) 0x121, "CAL");
        m.put((short) 0x122, "CXT");
        m.put((short) 0x123, "CSE");
        m.put((short) 0x124, "CWT");
        m.put((short) 0x125, "CTI");
        m.put((short) 0x126, "CMI");
        m.put((short) 0x127, "CNC");
        m.put((short) 0x128, "CPT");
        m.put((short) 0x129, "CRP");
        m.put((short) 0x12a, "CRD");
        m.put((short) 0x12b, "CLA");
        m.put((short) 0x12c, "CPO");
        m.put((short) 0x12d, "RPO");
        m.put((short) 0x12e, "NPO");
        m.put((short) 0x12f, "RAL");
        m.put((short) 0x130, "NAL");
        m.put((short) 0x131, "RSE");
        m.put((short) 0x132, "RLO");
        m.put((short) 0x133, "LT1");
        m.put((short) 0x134, "LT2");
        m.put((short) 0x135, "RPT");
        m.put((short) 0x136, "NPT");
        m.put((short) 0x137, "RWT");
        m.put((short) 0x138, "RTI");
        m.put((short) 0x139, "NWT");
        m.put((short) 0x13a, "NTI");
        m.put((short) 0x13b, "RMI");
        m.put((short) 0x13c, "NMI");
        m.put((short) 0x13d, "RNC");
        m.put((short) 0x13e, "NNC");
        m.put((short) 0x13f, "RRP");
        m.put((short) 0x140, "NRP");
        m.put((short) 0x141, "RRD");
        m.put((short) 0x142, "NRD");
        m.put((short) 0x143, "RLA");
        m.put((short) 0x144, "NLA");
        m.put((short) 0x145, "XUL");
        m.put((short) 0x146, "BCR");
        m.put((short) 0x147, "JOG");
        m.put((short) 0x148, "CPL");
        m.put((short) 0x149, "PTD");
        m.put((short) 0x14a, "MCT");
        m.put((short) 0x14b, "DS3");
        m.put((short) 0x14c, "LIQ");
        m.put((short) 0x14d, "XOF");
        m.put((short) 0x14e, "XOD");
        // Code 0x32 (50) gets an empty label because getChange supplies its text, Locked state or
        // Unlocked state.
        m.put((short) 0x000032, "");
        return m;
    }

    /**
     * Maps the activity verb: 1 is decreased, 2 increased and 3 changed. 0x12, 0x13 and every
     * other value give an empty string, which leaves a double space in ActivityCell.toString.
     */
    private String getActivity(short activity) {
        String ret = "";
        switch(activity) {
            case 1:
                ret = getMsg("decreased"); break;
            case 2:
                ret = getMsg("increased"); break;
            case 3:
                ret = getMsg("changed"); break;
            case 0x12:
                ret = ""; break;
            case 0x13:
                ret = ""; break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Formats one record's new value according to its attribute. The explicit cases are checked
     * before the range tests in default, so 0x7D is divided by 100 even though it also lies in the
     * 0x65–0x14E raw range. The shadow blender lookup for component settings is the only remote
     * call here, and it is why this method throws RemoteException.
     */
    private String getChange(short attribute, ActivityData data)
        throws RemoteException {
        String ret = "";
        switch(attribute) {
            case 7:
            case 9:
                // Steady rate and throughput are scaled into the current unit. With the default
                // pound factor, a raw 10000 gives 10000 × 0.00022046226 = 2.2046226, shown as
                // 2.2046 lbs.
                ret = nf2.format(data.getNewValue()*multiplier) + " " + unitAb;
                break;
            case 11:
            case 0x7d: // get data and divide by 100
                // A raw 1234 shows as 12.34.
                ret = String.valueOf(data.getNewValue()/100.0);
                break;
            case 50: // state
                // Any value other than 10007 counts as unlocked.
                if (data.getNewValue() == 10007)
                    ret = "Locked state"; //FIXME:I18n
                else
                    ret = "Unlocked state"; //FIXME:I18n
                break;
            case 0xfa0: // recipe
            case 0x1388: // operator
            case 0x1770: // work order
            case 0x0d:
                // Recipe, operator, work order and 0x0D are printed as whole numbers.
                ret = Long.toString(data.getNewValue());
                break;
            default:
                // Code-letter attributes print their raw integers. Component settings 0x10–0x1B
                // are divided by an XT-derived divisor, and all other attributes go through the
                // symbolic value table further down.
                if (attribute >= 0x0065 && attribute <= 0x014e) {
                    ret = Long.toString(data.getNewValue());
                } else if (attribute >= 0x0010 && attribute <= 0x001b) {
                    /* component settings are scaled by the hopper's XT setting */
                    if (attribute == 0x0011) {
                        // Component 2 path. For additive, regrind and color hoppers the XT setting
                        // is multiplied by 10 unless it is exactly 100; a divisor of 0 prints the
                        // raw value as an integer. With XT 5 on an additive hopper, a raw 250
                        // becomes 250 / 50 = 5.0, and with XT 100 it becomes 2.5.
                        short party = data.getParty();
                        ShadowBlender sb =
                            remoteServer.getShadowBlender(clientId, party);
                        // 0x10 maps to component 1 and 0x1B to component 12.
                        short compIndex = (short) (attribute - 0x0010 + 1);
                        int cs = sb.getXtSetting(compIndex);
                        MaterialType type =
                            sb.getHopperType(compIndex);
                        if ((type == MaterialType.ADDITIVE ||
                                    type == MaterialType.REGRIND ||
                                    type == MaterialType.COLOR)
                                && !(cs == 100)) {
                            cs = cs*10;
                        }
                        if (cs != 0) {
                            ret = Double.toString(data.getNewValue()/(double)cs);
                        } else {
                            ret = Long.toString(data.getNewValue());
                        }
                    } else {
                        // Other components follow the same ×10 rule, but a zero divisor on an
                        // additive, regrind or color hopper becomes 10, so a raw 250 shows as
                        // 25.0. For other hopper types the divisor is the XT setting itself, and
                        // when that is 0 the raw value prints as a double, such as 250.0.
                        short party = data.getParty();
                        ShadowBlender sb =
                            remoteServer.getShadowBlender(clientId, party);
                        short compIndex = (short) (attribute - 0x0010 + 1);
                        int cs = sb.getXtSetting(compIndex);
                        MaterialType type =
                            sb.getHopperType(attribute - 0x0010 + 1);
                        if (type == MaterialType.ADDITIVE ||
                                type == MaterialType.REGRIND ||
                                type == MaterialType.COLOR) {
                            if (!(cs == 100)) {
                                cs = cs*10;
                            }
                            if (cs == 0) {
                                cs = 10;
                            }
                        }
                        if (cs != 0) {
                            ret = Double.toString(data.getNewValue()/(double)cs);
                        } else {
                            ret = Double.toString(data.getNewValue());
                        }
                    }
                } else {
                    // Values 10000–10013 are symbolic: weight units, added, deleted or updated,
                    // material kinds and alarm outcomes. 10007 leaves the text empty, and both
                    // 10010 and 10011 read additive.
                    switch((int)data.getNewValue()) {
                        case 10000:
                            ret = getMsg("pound"); break;
                        case 10001:
                            ret = getMsg("ounce"); break;
                        case 10002:
                            ret = getMsg("gram"); break;
                        case 10003:
                            ret = getMsg("kilogram"); break;
                        case 10004:
                            ret = getMsg("added"); break;
                        case 10005:
                            ret = getMsg("deleted"); break;
                        case 10006:
                            ret = getMsg("updated"); break;
                        case 10007: /*state*/
                            break;
                        case 10008:
                            ret = getMsg("regrind"); break;
                        case 10009:
                            ret = getMsg("natural"); break;
                        case 10010:
                            ret = getMsg("additive"); break;
                        case 10011:
                            ret = getMsg("additive"); break;
                        case 10012:
                            ret = getMsg("silenced"); break;
                        case 10013:
                            ret = getMsg("condition fixed"); break;
                        default: /* comp 1-12 */
                            // Component type attributes 0x1C–0x27 read OFF for 0 or 10014. The
                            // break leaves the inner switch before the tenths line below runs.
                            if (attribute >= 0x001C && attribute <= 0x0027) {
                                if (data.getNewValue() == 0 ||
                                        data.getNewValue() == 10014) {
                                    ret = getMsg("OFF"); break;
                                }
                            }
                            // Every remaining value is shown in tenths, so 37 becomes 3.7.
                            ret = Double.toString(data.getNewValue()/10.0); break;
                    }
                }
                break;
        }
        return ret;
    }

    /**
     * Reads the user field by its first character. '1' gives the rest trimmed, '2' a user label
     * optionally followed by the rest, '3' the padded blender label, and any other first character
     * an empty string. The field must be non-null and non-empty, since charAt(0) throws otherwise.
     */
    private String getUser(String user) {
        String ret = "";
        if (user.charAt(0) == '1') {
            if (!user.substring(1).equals(""))
                ret = user.substring(1).trim();
        } else if (user.charAt(0) == '2') {
            if (user.substring(1).length() == 0) {
                ret = Util.pad(getMsg("user"),5).trim();
            } else if (user.substring(1).trim().equals("null")) {
                ret = Util.pad(getMsg("user"),5).trim();
            }else {
                // A suffix of 7 yields user 7. This result is trimmed after padding, while the
                // blender label below keeps its padding.
                ret = Util.pad(getMsg("user") + " " + user.substring(1),19).trim();
            }
        } else if (user.charAt(0) == '3') {
            ret = Util.pad(getMsg("blender"), 8);
        }
        return ret;
    }

    /**
     * Formats the timestamp in the JVM default locale's date-time style; dateFormatIndex does not
     * apply here, since it only governs the two date labels.
     */
    private void queryAddRow(long timeStamp,ActivityCell activity) {
        Date d = new Date(timeStamp);
        String de = DateFormat.getDateTimeInstance().format(d);
        queryActivityLog.addRow(new Object[] { de, activity });
    }

    /**
     * Drops the oldest rows first so that, after the add, the live table holds at most 50 rows.
     */
    private void liveAddRow(long timeStamp, ActivityCell activity) {
        while (liveActivityLog.getRowCount() >= 50) 
            liveActivityLog.removeRow(0);
        Date d = new Date(timeStamp);
        String de = DateFormat.getDateTimeInstance().format(d);
        liveActivityLog.addRow(new Object[] { de, activity });
    }

    /**
     * Fills a local TempActivity store with every record in the chosen range that the query boxes
     * allow, for the printer to read. Returns null when begin is after end, and otherwise the
     * store still open, including whatever was inserted before an IOException ended the fetch.
     */
    private Database createDatabase() {
        TempActivityKey key = new TempActivityKey();
        TempActivityData data = new TempActivityData();
        Database db = null;
        try {
            db = new Pds(G2Client.getDataDir(), "TempActivity",
                    TempActivityKey.class, TempActivityData.class);
            // When the store already exists, create(true) is applied to it and a new handle is
            // opened before any insert.
            if (db.exists()) {
                db.create(true);
                db.close();
                db = new Pds(G2Client.getDataDir(), "TempActivity",
                        TempActivityKey.class, TempActivityData.class);
            }
            // Uses the same window as the on-screen query: each date panel's time plus eod, with
            // the end extended by one day in getActivityClause.
            long beginningTime = begDatePanel.getTimeInMillis() + eod;
            long endingTime = endDatePanel.getTimeInMillis() + eod;
            if (beginningTime > endingTime) {
                db.close();
                return null;
            }
            ActivityKey tkey = new ActivityKey();
            ActivityData tdata = new ActivityData();

            // Starting one millisecond early lets the strict greater-than in the where clause
            // include records stamped exactly at beginningTime.
            tkey.setTime(beginningTime - 1);
            String where = getActivityClause(endingTime, tkey);
            // Request code 14 is the same database that live activity actions arrive on. Pages
            // here hold 100 records, against 50 on screen.
            QueryResult qr = remoteServer.multiRequest(clientId,
                14, new ActivityFilter(tkey, tdata, where, 100, endingTime + G2Constants.ONE_DAY));
            // A failed request or an empty page ends the fetch.
            while (qr.result == 0 && qr.size() > 0) {
                // tkey advances over every record, including those filtered out, so the next
                // request resumes after the last record read.
                for (G2Record rec : (Iterable<G2Record>) qr) {
                    tkey = (ActivityKey) rec.key;
                    tdata = (ActivityData) rec.data;
                    ActivityCell a = createActivityCell(tkey, tdata);
                    if (a != null) {
                        key.setDate(tkey.getTime());
                        data.setMessage(a.toString());
                        db.insert(key, data);
                    }
                }
                // A page shorter than 100 means the range is exhausted; a full page triggers
                // another request after its last key.
                if (qr.size() < 100) {
                    break;
                }
                where = getActivityClause(endingTime, tkey);
                qr = remoteServer.multiRequest(clientId, 14,
                    new ActivityFilter(tkey, tdata, where, 100, endingTime + G2Constants.ONE_DAY));
            }
        } catch(IOException ioe) {
            System.err.println("(StatusBar:createDatabase):");
            ioe.printStackTrace();
        }
        return db;
    }

    /**
     * Fetches setup record 5 from database 7 and converts its value from minutes to milliseconds.
     * A value of 360 becomes 21,600,000, shifting each date panel's time by six hours. On a
     * nonzero result or a RemoteException, eod keeps its previous value.
     */
    private void loadEod() {
        try {
            RemoteRecord record = remoteServer.remoteRequest(clientId, 
                    7, DatabaseMethod.GET,
                    new SetupKey(5), new SetupData());
            if (record.result == 0) {
                eod = (((SetupData) record.data).getL()) * 60000L;
            }
        } catch(RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a new date format index and rerenders both date labels, but only when pastTense is
     * 1; any other value is ignored.
     */
    void databaseActionPerformed(int pastTense, int format) {
        if (pastTense == 1) {
            dateFormatIndex = format;
            queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
            queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
        }
    }

    /**
     * Filters a pushed record with the live tab's boxes and appends it to the live table. A
     * RemoteException from a component-setting lookup is rethrown unchecked, because the calling
     * override, databaseActionPerformed, declares no checked exceptions.
     */
    private void activityEvent(ActivityKey key, ActivityData data) {
        ActivityCell a = null;
        try {
            a = createActivityCell(key, data, liveDeviceRadioButton, liveG2RadioButton,
                    liveOperatorRadioButton, liveAlarmsRadioButton);
        } catch(RemoteException re) {
            throw new RuntimeException(re);
        }
        if (a != null) {
            liveAddRow(key.getTime(), a);
        }
    }

    /**
     * Empties both tables and re-enables the date pickers; lastKey and the Next button are left as
     * they are.
     */
    void reset() {
        queryActivityLog.setRowCount(0); liveActivityLog.setRowCount(0);
        begDatePanel.setEnabled(true); endDatePanel.setEnabled(true);
    }

    /**
     * Sets the steady rate and throughput scaling directly, bypassing the unit-code mapping in
     * updateUnits.
     */
    void setUnits(double d, String s) {
        multiplier = d; unitAb = s;
    }

    /**
     * Acts according to the frame's state. A hidden frame is added to the desktop and shown, an
     * iconified one is deiconified and activated, and an open one is closed and hidden. The frame
     * is created on first use, with bounds restored under 39, and always wraps the same tabbed
     * pane.
     */
    void toggle(JDesktopPane desktop) {
        if (activityFrame == null) {
            activityFrame = new JInternalFrame(getMsg("Activity Logger"), true, true, true, true);
            G2Client.get().restoreScreenBounds(activityFrame, 39);
            activityFrame.setBackground(tab.getBackground());
            activityFrame.setContentPane(tab);
            activityFrame.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameDeactivated(InternalFrameEvent e) {
                    queryEndDateField.setEnabled(true); queryBegDateField.setEnabled(true);
                    begDatePanel.setVisible(false); endDatePanel.setVisible(false);
                    Container gp = (Container)activityFrame.getGlassPane();
                    gp.setVisible(false); gp.removeAll();
                    gp.removeMouseListener(ActivityAlarm.this);
                }
            });
        }
        if (!activityFrame.isVisible()) {
            desktop.add(activityFrame);
        } else {
            if (activityFrame.isIcon()) {
                desktop.getDesktopManager().deiconifyFrame(activityFrame);
                desktop.getDesktopManager().activateFrame(activityFrame);
            } else {
                desktop.getDesktopManager().closeFrame(activityFrame);
                activityFrame.setVisible(false);
                return;
            }
        }
        activityFrame.show();
        activityFrame.toFront();
    }

    /**
     * Saves the bounds under the same 39 used by toggle, closes the frame if it is on a desktop,
     * and drops it, so the next toggle builds a new frame around the existing tabs.
     */
    void close() {
        if (activityFrame != null) {
            G2Client.get().saveScreenBounds(activityFrame, 39);
            JDesktopPane desktop = activityFrame.getDesktopPane();
            if (desktop != null)
                desktop.getDesktopManager().closeFrame(activityFrame);
            activityFrame = null;
        }
    }

    /**
     * Chooses the factor for raw steady rate and throughput: 1 is kilograms, 2 ounces, 3 grams,
     * and anything else pounds. The four factors agree with a raw count in tenths of a gram: 0.1 g
     * is 0.0001 kg, 0.0035273961 oz and 0.00022046226 lb.
     */
    private void updateUnits(int units) {
        switch (units) {
            case 1:
                multiplier = 0.0001;
                unitAb = getMsg("kgs");
                break;
            case 2:
                multiplier = 0.0035273961;
                unitAb = getMsg("ozs");
                break;
            case 3:
                multiplier = 0.1;
                unitAb = getMsg("grs");
                break;
            default:
                multiplier = 0.00022046226;
                unitAb = getMsg("lbs");
                break;
        }
    }

    /**
     * Prints the whole selected range, not just the page on screen, by filling the temporary store
     * and handing it to a Reporter. An inverted range or a failed store creation returns before
     * anything is printed.
     */
    private void printButton_Clicked() {
        Database db = createDatabase();
        if (db == null)
            return;
        G2Client g2 = G2Client.get();
        ReportMetrics sf = g2.getPageMetrics();
        // Font name and size come from client settings 35 and 36; the report title is the two date
        // labels joined by a dash.
        sf.fontName = g2.getFontName(35);
        sf.fontSize = g2.getFontSize(36);
        sf.headHeight = HEAD_HEIGHT;
        sf.footHeight = FOOT_HEIGHT;
        ActivityLoggerLoader loader = new ActivityLoggerLoader(sf, db,
                queryBegDateField.getText() + " - " + queryEndDateField.getText());
        Reporter<TempActivityKey, TempActivityData> reporter = new Reporter<>(loader, sf);
        reporter.sendToPrinter(true);
        reporter.shutDown();
    }

    /**
     * Replaces the table with one request of 50 records after lastKey, keeping only those the
     * query boxes allow, so a page may show fewer than 50 rows. Returns with the table already
     * cleared when the range is inverted or no earlier query set lastKey.
     */
    private void nextButton_Clicked() {
        try {
            long beginningTime = begDatePanel.getTimeInMillis() + eod;
            long endingTime = endDatePanel.getTimeInMillis() + eod;
            queryActivityLog.setRowCount(0);
            if (beginningTime > endingTime)
                return;
            int rowCount = 0;
            if (lastKey == null)
                return;
            ActivityKey tkey = lastKey;
            ActivityData tdata = new ActivityData();
            String where = getActivityClause(endingTime, tkey);
            // The filter's upper bound is one day past endingTime, the same bound the where clause
            // uses.
            ActivityFilter filter = new ActivityFilter(tkey, tdata, where, 50, endingTime + G2Constants.ONE_DAY);
            QueryResult qr = remoteServer.multiRequest(clientId, 14, filter);
            if (qr.result == 0 && qr.size() > 0) {
                for (G2Record rec : (Iterable<G2Record>) qr) {
                    tkey = (ActivityKey) rec.key;
                    tdata = (ActivityData) rec.data;
                    ActivityCell a = createActivityCell(tkey, tdata);
                    if (a != null) {
                        queryAddRow(tkey.getTime(), a);
                        rowCount++;
                    }
                }
            }
            // lastKey advances only when a full request of 50 records was read, including any
            // that were filtered out. Otherwise Next is disabled and lastKey stays where it was.
            if (qr.result != 0 || qr.size() < 50) {
                nextButton.setEnabled(false);
            } else {
                lastKey = tkey;
            }
        } catch(final IOException ioe) {
            System.err.println("ActivityAlarm:(nextButton_Clicked):)");
            ioe.printStackTrace();
        }
    }

    /**
     * Starts a query from the beginning of the range and keeps requesting pages of 50 until at
     * least 50 rows pass the query boxes, or a request is empty or fails. Example: if 30 of the
     * first 50 records pass and 25 of the next 50, the table shows 55 rows, Next is enabled and
     * lastKey is the 100th record read. Fewer than 50 rows in total disables Next.
     */
    private void loadRecords() {
        try {
            long beginningTime = begDatePanel.getTimeInMillis() + eod;
            long endingTime = endDatePanel.getTimeInMillis() + eod;
            queryActivityLog.setRowCount(0);
            if (beginningTime > endingTime)
                return;
            int rowCount = 0;
            ActivityKey tkey = new ActivityKey();
            ActivityData tdata = new ActivityData();
            tkey.setTime(beginningTime - 1);
            String where = getActivityClause(endingTime, tkey);
            ActivityFilter filter = new ActivityFilter(tkey, tdata, where, 50, endingTime + G2Constants.ONE_DAY);
            QueryResult qr = remoteServer.multiRequest(clientId, 14, filter);
            while (qr.result == 0 && qr.size() > 0) {
                for (G2Record rec : (Iterable<G2Record>) qr) {
                    tkey = (ActivityKey) rec.key;
                    tdata = (ActivityData) rec.data;
                    ActivityCell a = createActivityCell(tkey, tdata);
                    if (a != null) {
                        queryAddRow(tkey.getTime(), a);
                        rowCount++;
                    }
                }
                // The limit counts shown rows, so the table can exceed 50 by up to one page's
                // worth.
                if (rowCount >= 50) {
                    break;
                }
                where = getActivityClause(endingTime, tkey);
                filter = new ActivityFilter(tkey, tdata, where, 50, endingTime + G2Constants.ONE_DAY);
                qr = remoteServer.multiRequest(clientId, 14, filter);
            }
            if (rowCount < 50) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
                // Next resumes after the last record read, which may be one that was filtered out.
                lastKey = tkey;
            }
        } catch(final IOException ioe) {
            System.err.println("ActivityAlarm:(loadRecords):)");
            ioe.printStackTrace();
        }
    }

    /**
     * @return null if the description isn't selected to be displayed.
     */
    private ActivityCell createActivityCell(ActivityKey key,
            ActivityData data) throws RemoteException {
        // Query tab variant, filtering with the query tab's four boxes.
        return createActivityCell(key, data, queryDeviceRadioButton, queryG2RadioButton,
                queryOperatorRadioButton, queryAlarmsRadioButton);
    }

    /**
     * @return null if the description isn't selected to be displayed by the given boxes.
     */
    private ActivityCell createActivityCell(ActivityKey key, ActivityData data,
            JCheckBox device, JCheckBox g2, JCheckBox operator, JCheckBox alarms)
            throws RemoteException {
        // Source 0 records are labelled blender and source 1 records G2; any other source returns
        // null.
        ActivityCell ret = null;
        switch (key.getSource()) {
            case 0:
                switch(data.getAttribute()) {
                    // Recipe, operator and work order changes belong to the Operator box, and
                    // their user always reads operator.
                    case 0xfa0:
                    case 0x1388:
                    case 0x1770:
                        if (operator.isSelected()) {
                            String type = Util.pad(getMsg("blender"), 10);
                            String party = String.valueOf(data.getParty());
                            String change = getChange(data.getAttribute(), data);
                            ret = new ActivityCell(type, party, data.getAttribute(), data.getActivity(), change, getMsg("operator"));
                        }
                        break;
                    default:
                        short attribute = data.getAttribute();
                        // An alarm code shows when the alarm box is ticked. When it is not, the
                        // record can still show through the Blenders box, because the else branch
                        // accepts any attribute.
                        if (ActivityData.isAlarmCode(attribute) &&
                                alarms.isSelected()) {
                            String type = Util.pad(getMsg("blender"), 10);
                            String party = String.valueOf(data.getParty());
                            String change = getChange(attribute, data);
                            String user = getUser(data.getUser());
                            ret = new ActivityCell(type, party, attribute, data.getActivity(), change, user);
                        } else if (device.isSelected() ) {
                            String type = Util.pad(getMsg("blender"), 10);
                            String party = String.valueOf(data.getParty());
                            String change = getChange(attribute, data);
                            String user = getUser(data.getUser());
                            ret = new ActivityCell(type, party, attribute, data.getActivity(), change, user);
                        }
                        break;
                }
                break;
            case 1:
                if (g2.isSelected()) {
                    String type = getMsg("G2");
                    // For G2 records the party reads as a blender label followed by the number,
                    // and the type is not padded.
                    String party = getMsg("blender") + " " + data.getParty();
                    String change = getChange(data.getAttribute(), data);
                    String user = getUser(data.getUser());
                    ret = new ActivityCell(type, party, data.getAttribute(), data.getActivity(), change, user);
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /* returns where clause for activity db based on key info. */
    private String getActivityClause(long endingTime, ActivityKey key) {
        // Builds a paging condition over the packed time column (year×10^13 + month×10^11 + … +
        // millisecond), compared with Util.getSQLTime values. A row matches if it lies after the
        // key's time and before one day past endingTime, or at the key's time with a higher type,
        // or at the same time and type with a higher subtype. AND binds tighter than OR, so these
        // are three separate alternatives, and paging resumes strictly after the key in time,
        // type, subtype order.
        StringBuilder sb = new StringBuilder(3768);
        sb.append("(year   * 10000000000000 + month  *   100000000000 + day    *     1000000000 + hour   *       10000000 + minute *         100000 + second *           1000 + millisecond > ");
        sb.append(Util.getSQLTime(key.getTime()));
        sb.append(") AND (year   * 10000000000000 + month  *   100000000000 + day    *     1000000000 + hour   *       10000000 + minute *         100000 + second *           1000 + millisecond < ");
        sb.append(Util.getSQLTime(G2Constants.ONE_DAY + endingTime));
        sb.append(") OR (year   * 10000000000000 + month  *   100000000000 + day    *     1000000000 + hour   *       10000000 + minute *         100000 + second *           1000 + millisecond = ");
        sb.append(Util.getSQLTime(key.getTime()));
        sb.append(" AND type > ");
        sb.append(key.getSource());
        sb.append(") OR (year   * 10000000000000 + month  *   100000000000 + day    *     1000000000 + hour   *       10000000 + minute *         100000 + second *           1000 + millisecond = ");
        sb.append(Util.getSQLTime(key.getTime()));
        sb.append(" AND type = ");
        sb.append(key.getSource());
        sb.append(" AND subtype > ");
        sb.append(key.getType());
        sb.append(')');
        return sb.toString();
    }

    /**
     * Holds one record's parts for a table row; createDatabase stores its toString text for
     * printing.
     */
    private class ActivityCell {
        private String type;
        private String party;
        private short  attribute;
        private short  activity;
        private String change;
        private String user;
        /* constructor */
        ActivityCell(String type, String party, short attribute, short activity,
                String change, String user) {
            this.type      = type;
            this.party     = party;
            this.attribute = attribute;
            this.activity  = activity;
            this.change    = change;
            this.user      = user;
        }
        /* to string */
        @Override
        public String toString() {
            // Produces type, party, colon, user, activity verb and attribute label, then the
            // change. For example, party 3, user 7, activity 2, attribute 0x09 and a raw 10000 in
            // pounds read blender 3 : user 7 increased throughput to 2.2046 lbs, apart from
            // padding.
            StringBuilder a = new StringBuilder();
            a.append(type);
            a.append(' ');
            a.append(party);
            a.append(" : ");
            a.append(user);
            a.append(' ');
            a.append(getActivity(activity));
            a.append(' ');
            a.append(getAttribute(attribute));
            // Blender alarm entries leave out the word to before the change. The trim undoes the
            // padding added in createActivityCell, so only the blender type can match here.
            if(type.trim().equals(getMsg("blender")) && ActivityData.isAlarmCode(attribute)) {
                a.append(' ');
                a.append(change);
            } else {
                a.append(' ');
                a.append(getMsg("to"));
                a.append(' ');
                a.append(change);
            }
            return a.toString();
        }
        /* equals */
        @Override
        public boolean equals(Object obj) {
            // Compares all six parts with the strings trimmed, so cells that differ only in
            // padding count as equal.
            boolean ret=false;
            if (obj instanceof ActivityCell) {
                ActivityCell ac=(ActivityCell)obj;
                ret = ((type.trim().equals(ac.type.trim())) &&
                        (party.trim().equals(ac.party.trim())) &&
                        (attribute == ac.attribute) &&
                        (activity  == ac.activity) &&
                        (change.trim().equals(ac.change.trim()))&&
                        (user.trim().equals(ac.user.trim())));

            }
            return ret;
        }

    }

    // MouseListener methods //
     @Override
    public void mouseClicked(MouseEvent e) {}
     @Override
    public void mouseEntered(MouseEvent e) {}
     @Override
    public void mouseExited(MouseEvent e) {}
     @Override
    public void mousePressed(MouseEvent e) {}

     @Override
    public void mouseReleased(MouseEvent e) {
        // Runs the two date popups on the frame's glass pane. A release on an enabled label opens
        // that label's picker below it and disables the other label, and a release on the glass
        // pane outside the picker commits the open picker's date. A release reported by a picker
        // that has already hidden commits that picker. Which picker is open is tracked only by
        // which label is still enabled.
        Component comp = e.getComponent();
        if(comp == queryBegDateField && !begDatePanel.isVisible() && queryBegDateField.isEnabled()) {
            Container c = (Container)activityFrame.getGlassPane();
            // The glass pane listens only while a picker is open, and every closing path removes
            // this listener again.
            c.addMouseListener(this);
            // Places the picker's top-left corner at the label's bottom-left, in glass pane
            // coordinates; the null layout makes setLocation take effect.
            begDatePanel.setLocation(SwingUtilities.convertPoint(comp, 0, comp.getHeight(), c));
            c.setLayout(null);
            c.add(begDatePanel);
            c.setVisible(true); begDatePanel.setVisible(true); queryEndDateField.setEnabled(false);
        } else if (comp == queryEndDateField && !endDatePanel.isVisible() && queryEndDateField.isEnabled()) {
            Container c = (Container)activityFrame.getGlassPane();
            c.addMouseListener(this);
            endDatePanel.setLocation(
                    SwingUtilities.convertPoint(comp,0,comp.getHeight(),c));
            c.setLayout(null); c.add(endDatePanel); c.setVisible(true);
            endDatePanel.setVisible(true); queryBegDateField.setEnabled(false);
        } else if(comp == activityFrame.getGlassPane()){
            // The begin label stays enabled only while its own picker is open, because opening the
            // begin picker disables the end label and the reverse.
            if (queryBegDateField.isEnabled()) {
                queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
            } else {
                queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
            }
            queryBegDateField.setEnabled(true); queryEndDateField.setEnabled(true);
            begDatePanel.setVisible(false); endDatePanel.setVisible(false);
            Container c = (Container) activityFrame.getGlassPane();
            c.setVisible(false);
            c.removeAll();
            c.removeMouseListener(this);
        } else if (comp == begDatePanel && !begDatePanel.isVisible()) {
            // Reached when the picker itself reports a release after hiding; it commits the date
            // and tears down the glass pane just as a glass pane click does.
            queryBegDateField.setEnabled(true);
            queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
            begDatePanel.setVisible(false); queryEndDateField.setEnabled(true);
            Container c = (Container) activityFrame.getGlassPane();
            c.setVisible(false); c.removeAll(); c.removeMouseListener(this);
        } else if (comp == endDatePanel && !endDatePanel.isVisible()) {
            queryEndDateField.setEnabled(true);
            queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
            endDatePanel.setVisible(false); queryBegDateField.setEnabled(true);
            Container c = (Container) activityFrame.getGlassPane();
            c.setVisible(false); c.removeAll(); c.removeMouseListener(this);
        }
    }

    // ActionListener methods //
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the action command, so the Query and reload buttons both land in
        // loadRecords.
        if (QUERY.equals(e.getActionCommand())) {
            loadRecords();
        } else if (NEXT.equals(e.getActionCommand())) {
            nextButton_Clicked();
        } else if (PRINT.equals(e.getActionCommand())) {
            printButton_Clicked();
        }
    }

    @Override
    public void setRemoteServer(ServerConnection conn) {
        // The client id is stored either way, but loadEod runs only when a server is present.
        clientId = conn.clientId;
        remoteServer = conn.server;
        if (remoteServer != null) {
            loadEod();
        }
    }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        // Reacts only to update methods. Code 14 feeds the live table, and code 7 with setup id 5
        // refreshes eod. Code 10001 changes the weight unit for setup id 4 and the date format for
        // id 1. Other codes are ignored.
        int code = action.getDatabaseCode();
        if (code == 14) {
            if (action.getMethod().isUpdate()) {
                ActivityKey key = (ActivityKey) action.getKey();
                ActivityData data = (ActivityData) action.getData();
                activityEvent(key, data);
            }
        } else if (code == 7) {
            if (action.getMethod().isUpdate()) {
                SetupKey key = (SetupKey) action.getKey();
                SetupData data = (SetupData) action.getData();
                if (key.getId() == 5) {
                    // Same minutes-to-milliseconds conversion as loadEod.
                    eod = data.getL() * 60000L;
                }
            }
        } else if (code == 10001) {
            if (action.getMethod().isUpdate()) {
                SetupKey key = (SetupKey) action.getKey();
                SetupData data = (SetupData) action.getData();
                if (key.getId() == 4) {
                    updateUnits(data.getInt());
                } else if (key.getId() == 1) {
                    dateFormatIndex = data.getInt();
                    queryBegDateField.setText(begDatePanel.formatDate(dateFormatIndex));
                    queryEndDateField.setText(endDatePanel.formatDate(dateFormatIndex));
                }
            }
        }
    }


    /**
     * Looks up display text in client text group 36, keyed by the English phrase.
     */
    private static String getMsg(String msg) {
        return G2Client.getText((short) 36, msg);
    }

}
