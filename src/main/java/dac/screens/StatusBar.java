package dac.screens;

import dac.data.AIMSData;
import dac.data.AIMSKey;
import dac.data.DatabaseAction;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;

/**
 * The status bar for the client.<P>
 * A vertical navigation bar of icon buttons.
 *
 */
public class StatusBar implements Screen, ActionListener {

    private RemoteServer remoteServer;
    private RemoteClientId clientId;

    // the width and height of the standard navbar icons
    private static final int ICON_SIZE = 76;
    private static final int ICON_GAP = 4;
    private static final int TOOLTIP_MOUSE_OFFSET = 16;
    private static final int TOOLTIP_EDGE_PADDING = 8;
    
    // factor to adjust values by for different units
    private double multiplier;

    // abbreviation for units
    private String unitAb;

    private BlenderAlarm blenderAlarm;

    private ActivityAlarm activityAlarm;

    private ThroughputAlarm throughputAlarm;

    private AIMSAlarm aimsAlarm;

    private EventMonitor eventMonitor;

    private JDesktopPane desktop;

    // the toolbar
    private final JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);

    // the buttons
    private JButton serverButton;
    private JButton homeButton;
    private JButton examineMachineButton;
    private JButton blenderButton;
    private JButton throughputButton;
    private JButton aimsButton;
    private JButton activityButton;
    private JButton downloadButton;
    private JButton machineEditButton;
    private JButton materialEditButton;
    private JButton recipeEditButton;
    private JButton yieldButton;
    private JButton materialUsageButton;
    private JButton cycleReportsButton;
    private JButton oskButton;

    // icons
    private final Icon gatewayDisconnected = loadIcon("/icons/gateway-disconnected-76x76.png");
    /**
     * Field initializers run before the constructor body, so these icons already exist when the
     * buttons are created.
     */
    private final Icon gatewayConnected = loadIcon("/icons/gateway-connected-76x76.png");
    private final Icon machineAlarmOff = loadIcon("/icons/machine-alarm-off-76x76.png");

    private static final String OSK = "osk";
    static final String EVENTLOG = "eventlog";
    static final String ACTIVITYLOG = "activitylog";
    private static final String ALARMLOG = "alarmlog";
    private static final String THRUPUTLOG = "thruputlog";
    private static final String AIMSLOG = "aimslog";

    /**
     * Create a new status bar.
     * @param desktop the main screen's JDesktopPane.
     */
    StatusBar(JDesktopPane desktop) {

        // configure the toolbar
        toolbar.setFloatable(false);
        toolbar.setBackground(Color.WHITE);

        // add the home button
        homeButton = addNavButton(
            loadIcon("/icons/home-76x76.png"),
            getMsg("View Plant"),
            () -> G2Client.get().performNavAction("plant"));

        // add the examine machine selector button
        examineMachineButton = addNavButton(
            loadIcon("/icons/examine-machine-76x76.png"),
            G2Client.getText((short)12, "Examine A Machine"),
            () -> G2Client.get().performNavAction("wsb"));

        // add the server button
        serverButton = addNavButton(
            gatewayDisconnected,
            getMsg("Server"),
            () -> G2Client.get().performNavAction("gateways")
            );

        // No Runnable is passed; the click is routed through actionPerformed as ALARMLOG.
        blenderButton = addNavButton(
                machineAlarmOff,
                getMsg("Blender"), null);
        // Disabled until a server connects. setRemoteServer enables and disables it.
        blenderButton.setEnabled(false);
        blenderButton.setActionCommand(ALARMLOG);
        blenderButton.addActionListener(this);

        // the throughput alarm button toggles the throughput alarm log; enabled while connected
        throughputButton = addNavButton(
                loadIcon("/icons/tps.gif"),
                getMsg("Throughput Alarm"), null);
        throughputButton.setEnabled(false);
        throughputButton.setActionCommand(THRUPUTLOG);
        throughputButton.addActionListener(this);

        // the AIMS alarm button toggles the AIMS alarm log; AIMSAlarm.getAIMS enables it
        aimsButton = addNavButton(loadIcon("/icons/aims.GIF"), getMsg("AIMS Alarm"), null);
        aimsButton.setEnabled(false);
        aimsButton.setActionCommand(AIMSLOG);
        aimsButton.addActionListener(this);

        // add the activity log button
        activityButton = addNavButton(
            loadIcon("/icons/activity-logger-76x76.png"),
            getMsg("ActivityLog"), null);
        activityButton.setActionCommand(ACTIVITYLOG);
        activityButton.addActionListener(this);

        // add the download button
        downloadButton = addNavButton(
            loadIcon("/icons/download-recipe-76x76.png"),
            getMsg("Download to Blender"),
            () -> G2Client.get().performNavAction("download2WSB"));

        // add the machine edit button
        machineEditButton = addNavButton(
            loadIcon("/icons/machine-edit-76x76.png"),
            getMsg("Machine Edit"),
            () -> G2Client.get().performNavAction("blenders"));

        // add the material edit button        
        materialEditButton = addNavButton(
            loadIcon("/icons/material-edit-76x76.png"),
            getMsg("Material Edit"),
            () -> G2Client.get().performNavAction("materials"));

        // add the recipe edit button        
        recipeEditButton = addNavButton(
            loadIcon("/icons/recipe-edit-76x76.png"),
            getMsg("Machine Recipe Edit"),
            () -> G2Client.get().performNavAction("wsbRecipes"));
        
        // add the yield screen button (hidden by default)
        yieldButton = addNavButton(
            loadIcon("/icons/extrusion-control-76x76.png"),
            getMsg("Yield Screen"),
            () -> G2Client.get().performNavAction("dnsScreen"));
        yieldButton.setVisible(false); // yield is off by default
        
        // add the material usage report button
        materialUsageButton = addNavButton(
            loadIcon("/icons/material-usage-reports-76x76.png"),
            getMsg("Material Usage"),
            () -> G2Client.get().performNavAction("muReport"));
        
        // add the cycle reports button
        cycleReportsButton = addNavButton(
        	loadIcon("/icons/cycle-reports-76x76.png"),
        	getMsg("Cycle Reports..."),
        	() -> G2Client.get().performNavAction("view-cbc"));

        // add the on screen keyboard button
        oskButton = addNavButton(
            loadIcon("/icons/on-screen-keyboard-76x76.png"),
            getMsg("On Screen Keyboard"), null);
        oskButton.setActionCommand(OSK);
        oskButton.addActionListener(this);

        // save the desktop for children to be added to
        this.desktop = desktop;

        // Must follow the desktop assignment, because EventMonitor is built with the desktop.
        createChildren();

        // listen for updates of the default weight unit
        G2Client.get().addDatabaseListener(this);

        // check the throughput of the materials every minute while connected
        // (G2Client cancels the timer when it reinitialises)
        G2Client.setTimer(() -> {
            ThroughputAlarm alarm = throughputAlarm;
            if (alarm != null) {
                alarm.checkThroughput(remoteServer, clientId, throughputButton);
            }
        }, 60);
    }

    /**
     * Loads an icon.
     * @param path the path to the icon resource 
     * @return the icon
     */
    private static Icon loadIcon(String path) {
        // If the resource is missing, getResource returns null and ImageIcon then throws, so a
        // missing file fails construction of the status bar.
        return new ImageIcon(StatusBar.class.getResource(path));
    }

    /**
     * Adds the button to the toolbar at a size of ICON_SIZE.
     * @param icon the icon to use
     * @param toolTip the button's tooltip text
     * @param actionPerformed an optional action to attach to the button
     * @return the added button for other configuration
     */
    private JButton addNavButton(Icon icon, String toolTip, Runnable actionPerformed) {
        final NavButton button = new NavButton(icon);
        button.setToolTipText(toolTip);
        button.setBackground(Color.WHITE);
        // Only vertical gaps between stacked icons; the icon touches the left and right edges.
        button.setBorder(BorderFactory.createEmptyBorder(ICON_GAP, 0, ICON_GAP, 0));
        // Preferred, minimum and maximum sizes are all equal, so the vertical toolbar neither
        // stretches nor shrinks the button.
        button.setPreferredSize(new Dimension(ICON_SIZE, ICON_SIZE));
        button.setMaximumSize(new Dimension(ICON_SIZE, ICON_SIZE));
        button.setMinimumSize(new Dimension(ICON_SIZE, ICON_SIZE));
        // Hides the tooltip on press so it does not linger over the screen the click opens.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                StatusBar.dismissToolTip(button);
            }
        });
        // A null action means the caller wires the button itself through an action command and
        // this listener.
        if (actionPerformed != null) {
            button.addActionListener(e -> actionPerformed.run());
        }
        toolbar.add(button);
        return button;
    }

    /**
     * JButton subclass that overrides {@link JButton#getToolTipLocation(MouseEvent)}
     * to position tooltips to the left of the button centered on the mouse cursor's Y.
     */
    private static final class NavButton extends JButton {
        NavButton(Icon icon) {
            super(icon);
        }
        @Override
        public Point getToolTipLocation(MouseEvent e) {
            // Returning null lets Swing fall back to its default tooltip placement.
            if (e == null) {
                return null;
            }
            String text = getToolTipText();
            if (text == null || text.isEmpty()) {
                return null;
            }
            FontMetrics fm = getFontMetrics(getFont());
            // Worked example: text 60 pixels wide gives tipWidth 76, so the returned x is -76 - 16
            // = -92, left of the button's edge.
            int tipWidth = fm.stringWidth(text) + TOOLTIP_MOUSE_OFFSET;
            int tipHeight = fm.getHeight() + TOOLTIP_EDGE_PADDING;
            int rawY = e.getY() - (tipHeight / 2);
            // Keeps the tip inside the button's height. With a font height of 16, tipHeight is 24;
            // a mouse Y of 70 on the 76 pixel button gives rawY 58, clamped to 52, and a mouse Y
            // of 5 gives -7, clamped to 0. If the button is shorter than the tip, the result is 0.
            int clampedY = Math.max(0, Math.min(rawY, getHeight() - tipHeight));
            // Offset starts at the button's left edge (x=0); subtract width to draw leftward.
            return new Point(-tipWidth - TOOLTIP_MOUSE_OFFSET, clampedY);
        }
    }

    /**
     * Forces the visible tooltip for {@code button} to dismiss by delivering
     * a synthetic MOUSE_EXITED event.
     * @param button the button whose tooltip should be dismissed
     */
    private static void dismissToolTip(JButton button) {
        // The synthetic exit at (0,0) makes the shared ToolTipManager hide any tooltip it is
        // showing.
        ToolTipManager.sharedInstance().mouseExited(new MouseEvent(button,
                MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
    }

    /*
     * Implementation of DatabaseListener
     */

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        // grab any setup(10001) updates looking for default weight unit (4) updates
        if (action.getDatabaseCode() == 10001 && action.getMethod().isUpdate()) {
            // For setup updates the key and data are always expected to be SetupKey and SetupData.
            // Any other type throws ClassCastException.
            SetupKey key = (SetupKey) action.getKey();
            SetupData data = (SetupData) action.getData();

            // check for setup(4)
            if (4 == key.getId()) {
                // Sets both multiplier and unitAb, which the next line reads, so this call must
                // come first.
                getMultiplier(data.getInt());
                activityAlarm.setUnits(multiplier, unitAb);
                aimsAlarm.setUnits(multiplier, unitAb);
            }
        }
        // AIMS order changes move materials in and out of the AIMS alarm log
        if (action.getDatabaseCode() == 11 && action.getMethod().isUpdate() && aimsAlarm != null) {
            aimsAlarm.aimsEvent((AIMSKey) action.getKey(), (AIMSData) action.getData(),
                    clientId, remoteServer, aimsButton);
        }
    }

    /**
     * Returns the toolbar.
     * @return the toolbar
     */
    JToolBar getToolBar() {
        return toolbar;
    }

    /**
     * Returns the event monitor.
     * @return the event monitor
     */
    EventMonitor getEventMonitor() {
        return eventMonitor;
    }

    /**
     * Updates the visibility of the yield button.
     * @param visible is the button visible
     */
    void updateYieldButtonVisibility(boolean visible) {
        yieldButton.setVisible(visible);
        // Visibility changes alter the toolbar's layout, so it must be revalidated and repainted.
        refreshToolbar();
    }

    /**
     * Updates what navigation buttons are visible.
     * @param home the show for home button
     * @param examineMachine the show for examine machine button
     * @param server the show for server button
     * @param activityLog the show for activity log button
     * @param download the show for download button
     * @param machineEdit the show for machine edit button
     * @param materialEdit the show for material edit button
     * @param recipeEdit the show for recipe edit button
     * @param materialUsage the show for material usage button
     * @param cycleReports the show for cycle reports button
     * @param osk the show for on-screen-keyboard button
     */
    void updateNavButtonsVisibility(boolean home, boolean examineMachine, boolean server, boolean activityLog, boolean download, boolean machineEdit, boolean materialEdit, boolean recipeEdit, boolean materialUsage, boolean cycleReports, boolean osk) {
        homeButton.setVisible(home);
        examineMachineButton.setVisible(examineMachine);
        serverButton.setVisible(server);
        activityButton.setVisible(activityLog);
        downloadButton.setVisible(download);
        machineEditButton.setVisible(machineEdit);
        materialEditButton.setVisible(materialEdit);
        recipeEditButton.setVisible(recipeEdit);
        materialUsageButton.setVisible(materialUsage);
        cycleReportsButton.setVisible(cycleReports);
        oskButton.setVisible(osk);
        refreshToolbar();
    }
    
    private void refreshToolbar() {
        // revalidate recomputes the layout of the visible buttons; repaint clears pixels left by
        // hidden ones.
        toolbar.revalidate();
        toolbar.repaint();
    }

    /**
     * Calculates <code>multiplier</code> from a DUW update.
     * @param duw the DUW update int
     */
    private void getMultiplier(int duw) {
        // Always writes both multiplier and unitAb, so they never describe different units.
        switch (duw) {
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
            // Any code other than 1, 2 or 3, including 0 or unknown values, falls back to pounds.
            default:
                multiplier = 0.00022046226;
                unitAb = getMsg("lbs");
                break;
        }
    }

    /**
     * eventMonitor starts at the origin at 600x450, the same size it is created with.
     */
    private void createChildren() {
        blenderAlarm = new BlenderAlarm();
        activityAlarm = new ActivityAlarm();
        throughputAlarm = new ThroughputAlarm();
        aimsAlarm = new AIMSAlarm();
        eventMonitor = new EventMonitor(getMsg("Event Monitor"),
            600,
            450,
            new String[] {
                getMsg("Time Finished"),
                getMsg("Item"),
                getMsg("Value"),
                getMsg("Blender"),
                getMsg("Status")
            },
            desktop);

        //initial placement
        eventMonitor.setBounds(0, 0, 600, 450);
    }

    /**
     * Stops the blender alarm sound.
     */
    public void stopAlarms() {
        blenderAlarm.stopAlarmSound();
    }

    /**
     * Removes children of this status bar from the desktop pane.
     * This cleanup should be performed when the client is disconnected.
     */
    void removeChildrenFromDesktop() {
        // Each listener is removed before its window is reset and closed, so no database update
        // reaches a closing alarm.
        G2Client.get().removeDatabaseListener(activityAlarm);
        activityAlarm.reset();
        activityAlarm.close();
        activityAlarm = null;
        G2Client.get().removeDatabaseListener(blenderAlarm);
        blenderAlarm.reset();
        blenderAlarm.close();
        blenderAlarm = null;
        throughputAlarm.reset();
        throughputAlarm.close();
        throughputAlarm = null;
        aimsAlarm.reset();
        aimsAlarm.close();
        aimsAlarm = null;
        G2Client.get().removeDatabaseListener(eventMonitor);
        // save event log bounds before cleanup
        G2Client.get().saveScreenBounds(eventMonitor, 40);
        // Bounds are saved just above, while the reference still exists.
        eventMonitor = null;
    }

    /**
     * Returns the button that toggles the blender alarm log.
     * @return the blender alarm toggle button
     */
    JButton getBlenderButton() {
        return blenderButton;
    }

    /* (non-Javadoc)
     * @see dac.screens.Screen#shutdown()
     */
    public void shutdown() {
    }

    /*
     * (non-Javadoc)
     * @see dac.screens.Screen#setRemoteServer(dac.remote.ServerConnection)
     */
    @Override
    public void setRemoteServer(ServerConnection rs) {
        // pass the connection on to the event monitor
        if(eventMonitor != null) {
            // Runs before the disconnect branch below, because removeChildrenFromDesktop sets
            // eventMonitor to null.
            eventMonitor.setRemoteServer(rs);
        }

        // Only a drop from a known server counts as a disconnect. A null server while none was
        // held, or the same server object again, changes nothing. rs itself must not be null.
        if (remoteServer != null && rs.server == null) {
            // lost the server connection, stop everything and cleanup
            removeChildrenFromDesktop();
            G2Client.get().removeDatabaseListener(this);

            // clear connection data
            remoteServer = null;
            clientId = null;
            
            // Restores the disconnected look, matching the state set in the constructor.
            blenderButton.setEnabled(false);
            blenderButton.setIcon(machineAlarmOff);
            throughputButton.setEnabled(false);
            aimsButton.setEnabled(false);
            serverButton.setIcon(gatewayDisconnected);

        } else if (rs.server != null && rs.server != remoteServer) {
            // new connection data, start everything again
            remoteServer = rs.server;
            // The server reference is compared by identity, so reconnecting with a new server
            // object restarts everything.
            clientId = rs.clientId;

            // rebuild the children and listener removed by a previous disconnect
            if (activityAlarm == null) {
                createChildren();
                G2Client.get().addDatabaseListener(this);
                eventMonitor.setRemoteServer(rs);
            }

            // set default weight unit (multiplier)
            getMultiplier(G2Client.get().getWeightUnit());

            // set up the activity log for displaying
            // incoming weight updates
            activityAlarm.setRemoteServer(rs);
            // Relies on getMultiplier above having set both fields.
            activityAlarm.setUnits(multiplier, unitAb);

            blenderButton.setEnabled(true);
            throughputButton.setEnabled(true);
            serverButton.setIcon(gatewayConnected);
            aimsButton.setVisible(G2Client.allowAIMS);
            aimsAlarm.setUnits(multiplier, unitAb);
            aimsAlarm.getAIMS(remoteServer, clientId, aimsButton, aimsButton);
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the six commands are handled; any other command does nothing. A null command would
        // throw, so every button routed here sets one first.
        switch (e.getActionCommand()) {
            case OSK:
                // Matched without regard to case against names starting with "Windows"; every
                // other system only gets a message.
                String OS = System.getProperty("os.name");
                if (OS.matches("(?i)Windows.*")) {
                    try {
                        Runtime.getRuntime().exec("cmd.exe /C osk.exe");
                    } catch (IOException e1) {
                        // The launch failure is rethrown unchecked because actionPerformed cannot
                        // declare IOException.
                        throw new RuntimeException("Unable to launch on-screen keyboard", e1);
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "Currently There is No Supported On Screen Keyboard for your Operating System");
                }
                break;
            case EVENTLOG:
                if (eventMonitor != null) {
                    eventMonitor.toggle(desktop);
                }
                break;
            case ACTIVITYLOG:
                if (activityAlarm != null) {
                    activityAlarm.toggle(desktop);
                }
                break;
            case ALARMLOG:
                blenderAlarm.toggle(desktop);
                break;
            case THRUPUTLOG:
                throughputAlarm.toggle(desktop);
                break;
            case AIMSLOG:
                aimsAlarm.toggle(desktop);
                break;
        }
    }

    /*
     * Internationalization helper method.
     */
    private static String getMsg(String label) {
        // Every label here is looked up under the same text group id.
        return G2Client.getText((short) 36, label);
    }
}
