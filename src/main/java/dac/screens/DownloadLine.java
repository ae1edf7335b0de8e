/*
 * Lets an operator pick a line and a line recipe, shows up to twelve blender slots with their
 * current and new recipes, and pushes the new recipes to each blender through a remote server.
 * Mouse releases and Enter key presses are routed to the button handlers. Picking a line fills
 * each slot's WSB number and current recipe and enables the recipe view. Picking a recipe fills
 * the new recipes and enables download. The screen keeps `remoteServer` and `clientId` from
 * `setRemoteServer`, which must run before any list, selection or download. Database change
 * notifications keep both lists and the colours and No Settings boxes current.
 */
package dac.screens;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.InetAddress;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
* This class defines the Download Line Recipe Screen.
*/
public class DownloadLine extends JInternalFrame implements KeyListener, MouseListener, Screen {
    private static final long            serialVersionUID = 6861555879994154188L;
    /**
     * Width of the name part of each list entry; the selection handlers take the first MAXNAME
     * characters of the chosen entry, trimmed, as the record name to fetch.
     */
    private static final int             MAXNAME = 20;
    /**
     * Appended to ggHome to build the icon path shown in the event monitor row for each successful
     * download.
     */
    private static final String          RECIPE_GIF = "/icons/recipe.GIF";
    /**
     * lineBlenders counts the selected line's slots with a nonzero blender id. lineRecipeBlenders
     * holds the blender count the recipe list was last loaded for, so loadLineRecipeList can skip
     * reloading when the two match. Both are reset to zero by clearButton_Clicked.
     */
    private int                          lineRecipeBlenders, lineBlenders;
    /**
     * Bumped once per blender that gets a full download, so each event tag built from it differs
     * within this frame's lifetime.
     */
    private int                          eventCounter;
    /**
     * Both are null until setRemoteServer runs; every list load, selection lookup and download
     * dereferences remoteServer.
     */
    private RemoteServer                 remoteServer = null;
    private RemoteClientId               clientId = null;
    /**
     * Base directory for the recipe icon, read from the GG_HOME system property with "/g2" as the
     * fallback.
     */
    private String                       ggHome;
    private JButton                      clearButton, downloadButton, viewLinesButton, viewRecipesButton;
    /**
     * One box per slot. When a box is selected, download writes only the operator, work order,
     * recipe name and recipe tags for that blender, and sends no material settings.
     */
    private JCheckBox []                 noSettings;
    private JLabel                       descField, descLabel, lineField, lineLabel, lineDescField, lineDescLabel;
    private JLabel                       lineRecipeListLabel, lineListLabel, nameField, nameLabel;
    private JTextField                   operatorField, workOrderField;
    /**
     * Parallel per-slot arrays indexed 0 to 11. wsbNumField holds the blender id as text, and both
     * the download and the recipe selection parse it back to a number.
     */
    private JLabel []                    currentRecipeField, newRecipeField, statusField, wsbNumField;
    /**
     * Entries are the record name followed by its description, so the leading MAXNAME characters
     * identify the record.
     */
    private JList<String>                lineRecipeList, lineList;
    private JScrollPane                  recPane, linePane;

    /**
     * Builds the whole screen with absolute bounds, reads colours and the No Settings default, and
     * registers listeners. The remote connection is not set here; it comes later through
     * setRemoteServer.
     */
    DownloadLine(String title) {
        super(title,true,true,true,true);
        // The wait cursor covers the local requests made during construction and is reset to the
        // default at the end.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // With a null layout every component needs explicit bounds; nothing is positioned
        // automatically.
        getContentPane().setLayout( null);
        G2Client client = G2Client.get();
        ggHome = System.getProperty( "GG_HOME","/g2");
        lineRecipeBlenders = 0;
        lineBlenders = 0;
        clearButton = new JButton(getMsg("Clear Screen"));
        downloadButton = new JButton(getMsg("Download Line Recipe"));
        viewLinesButton = new JButton(getMsg("Lines"));
        viewRecipesButton = new JButton(getMsg("Line Recipes"));
        lineRecipeListLabel = new JLabel(getMsg("Line Recipes"));
        lineListLabel = new JLabel(getMsg("Lines"));
        descLabel = new JLabel(getMsg("Description"));
        nameLabel = new JLabel(getMsg("Line Recipe"));
        lineLabel = new JLabel(getMsg("Line"));
        lineDescLabel = new JLabel(getMsg("Description"));
        JLabel currentRecipeLabel = new JLabel(getMsg("Current Recipe"));
        JLabel newRecipeLabel = new JLabel(getMsg("New Recipe"));
        JLabel noSettingsLabel = new JLabel(getMsg("No Settings"));
        JLabel statusLabel = new JLabel(getMsg("Status"));
        JLabel wsbLabel = new JLabel(getMsg("WSB"));
        JLabel operatorLabel = new JLabel(getMsg("Operator"));
        JLabel workOrderLabel = new JLabel(getMsg("Work Order"));
        lineRecipeList = new JList<>(new DefaultListModel<String>());
        recPane = new JScrollPane(lineRecipeList);
        recPane.setOpaque(true);
        lineList = new JList<>(new DefaultListModel<String>());
        linePane = new JScrollPane(lineList);
        linePane.setOpaque(true);
        descField = new JLabel();
        descField.setOpaque(true);
        nameField = new JLabel();
        nameField.setOpaque(true);
        lineField = new JLabel();
        lineField.setOpaque(true);
        lineDescField = new JLabel();
        lineDescField.setOpaque(true);
        operatorField = new JTextField();
        operatorField.setOpaque(true);
        workOrderField = new JTextField();
        workOrderField.setOpaque(true);
        // colors[0] becomes the content background and colors[1] the foreground. The same two ids
        // are watched in databaseActionPerformed so later updates recolour the screen.
        Color [] colors = G2Client.get().getColors( new int[] {2000002,2000022},
        									        new int[] {SetupData.DOWNLOADLINE_BG,SetupData.DOWNLOADLINE_FG} );
        getContentPane().setBackground(colors[0]);
        getContentPane().setForeground(colors[1]);
        nameField.setBackground(G2Prefs.FIELD_BG);
        descField.setBackground(G2Prefs.FIELD_BG);
        lineField.setBackground(G2Prefs.FIELD_BG);
        lineDescField.setBackground(G2Prefs.FIELD_BG);
        operatorField.setBackground(G2Prefs.FIELD_BG);
        workOrderField.setBackground(G2Prefs.FIELD_BG);
        recPane.setBackground(G2Prefs.FIELD_BG);
        linePane.setBackground(G2Prefs.FIELD_BG);
        // Twelve rows, one per blender slot; every per-slot array has this length and each loop in
        // the class uses the literal 12.
        noSettings = new JCheckBox[12];
        JLabel [] labels = new JLabel[12];
        wsbNumField = new JLabel[12];
        currentRecipeField = new JLabel[12];
        newRecipeField = new JLabel[12];
        statusField = new JLabel[12];
        // The list panes and their labels occupy the same area as the line and recipe fields, so
        // they start hidden and the view handlers swap one set for the other.
        lineRecipeListLabel.setVisible( false);
        recPane.setVisible( false);
        lineListLabel.setVisible( false);
        linePane.setVisible( false);
        getContentPane().add(lineRecipeListLabel);
        getContentPane().add(recPane);
        getContentPane().add(lineListLabel);
        getContentPane().add(linePane);
        // Setup entry 34 supplies the initial state of every No Settings box. If the local request
        // returns nonzero, the default stays false.
        SetupKey key = new SetupKey();
        SetupData data = new SetupData();
        boolean noSettingsDefault = false;
        key.setId(34);
        if(client.localRequest(10001,DatabaseMethod.GET,key,data) == 0)
            noSettingsDefault = data.getB();
        // Row i sits at y = 226 + i * 21; for example row 0 is at 226 and row 11 at 457, with the
        // columns at fixed x offsets matching the header labels.
        for(int i = 0; i < 12; i++) {
            labels[i] = new JLabel();
            labels[i].setText(String.valueOf(i + 1) + ".");
            labels[i].setBounds(10,226 + i * 21,23,20);
            labels[i].setFont(G2Prefs.LABEL_FONT);
            labels[i].setForeground(getForeground());
            getContentPane().add(labels[i]);
            wsbNumField[i] = new JLabel();
            wsbNumField[i].setBounds(34,226 + i * 21,50,20);
            wsbNumField[i].setForeground(getForeground());
            getContentPane().add(wsbNumField[i]);
            currentRecipeField[i] = new JLabel();
            currentRecipeField[i].setBounds(85,226 + i * 21,165,20);
            currentRecipeField[i].setForeground(getForeground());
            getContentPane().add(currentRecipeField[i]);
            newRecipeField[i] = new JLabel();
            newRecipeField[i].setBounds(251,226 + i * 21,165,20);
            newRecipeField[i].setForeground(getForeground());
            getContentPane().add(newRecipeField[i]);
            noSettings[i] = new JCheckBox();
            noSettings[i].setBounds(417,226 + i * 21,20,20);
            getContentPane().add(noSettings[i]);
            noSettings[i].setForeground( getForeground());
            noSettings[i].setBackground( getBackground());
            noSettings[i].setSelected(noSettingsDefault);
            noSettings[i].setOpaque( false);
            statusField[i] = new JLabel();
            statusField[i].setAlignmentY(Component.TOP_ALIGNMENT);
            statusField[i].setBounds(502,226 + i * 21,79,20);
            statusField[i].setForeground( getForeground());
            getContentPane().add(statusField[i]);
        }
        clearButton.setBounds(236,480,145,24);
        downloadButton.setBounds(6,480,220,24);
        viewLinesButton.setBounds(372,6,165,22);
        viewRecipesButton.setBounds(372,54,165,22);
        lineField.setBounds(131,6,175,22);
        lineDescField.setBounds(131,30,406,22);
        descField.setBounds(131,78,406,22);
        nameField.setBounds(131,54,175,22);
        operatorField.setBounds(131,113,175,33);
        workOrderField.setBounds(131,148,175,33);
        currentRecipeLabel.setBounds(85,205,140,22);
        descLabel.setBounds(6,78,109,22);
        lineRecipeListLabel.setBounds(6,6,350,22);
        lineListLabel.setBounds(6,6,350,22);
        nameLabel.setBounds(6,54,109,22);
        lineLabel.setBounds(6,6,109,22);
        lineDescLabel.setBounds(6,30,350,22);
        operatorLabel.setBounds(6,113,124,22);
        workOrderLabel.setBounds(6,148,124,22);
        newRecipeLabel.setBounds(250,205,85,22);
        noSettingsLabel.setBounds(370,205,130,22);
        statusLabel.setBounds(502,205,65,22);
        wsbLabel.setBounds(34,205,50,22);
        recPane.setBounds(6,30,491,170);
        linePane.setBounds(6,30,491,170);
        clearButton.setFont(G2Prefs.BUTTON_FONT);
        downloadButton.setFont(G2Prefs.BUTTON_FONT);
        viewLinesButton.setFont(G2Prefs.BUTTON_FONT);
        viewRecipesButton.setFont(G2Prefs.BUTTON_FONT);
        lineRecipeListLabel.setFont(G2Prefs.LABEL_FONT);
        lineListLabel.setFont(G2Prefs.LABEL_FONT);
        nameLabel.setFont(G2Prefs.LABEL_FONT);
        descLabel.setFont(G2Prefs.LABEL_FONT);
        lineLabel.setFont(G2Prefs.LABEL_FONT);
        lineDescLabel.setFont(G2Prefs.LABEL_FONT);
        operatorLabel.setFont(G2Prefs.LABEL_FONT);
        workOrderLabel.setFont(G2Prefs.LABEL_FONT);
        currentRecipeLabel.setFont(G2Prefs.LABEL_FONT);
        newRecipeLabel.setFont(G2Prefs.LABEL_FONT);
        noSettingsLabel.setFont(G2Prefs.LABEL_FONT);
        statusLabel.setFont(G2Prefs.LABEL_FONT);
        wsbLabel.setFont(G2Prefs.LABEL_FONT);
        descField.setFont(G2Prefs.FIELD_FONT);
        nameField.setFont(G2Prefs.FIELD_FONT);
        lineField.setFont(G2Prefs.FIELD_FONT);
        lineDescField.setFont(G2Prefs.FIELD_FONT);
        operatorField.setFont(G2Prefs.FIELD_FONT);
        workOrderField.setFont(G2Prefs.FIELD_FONT);
        recPane.setFont(G2Prefs.LIST_FONT);
        linePane.setFont(G2Prefs.LIST_FONT);
        nameField.setForeground(G2Prefs.FIELD_FG);
        descField.setForeground(G2Prefs.FIELD_FG);
        lineField.setForeground(G2Prefs.FIELD_FG);
        lineDescField.setForeground(G2Prefs.FIELD_FG);
        operatorField.setForeground(G2Prefs.FIELD_FG);
        workOrderField.setForeground(G2Prefs.FIELD_FG);
        recPane.setForeground(G2Prefs.FIELD_FG);
        linePane.setForeground(G2Prefs.FIELD_FG);
        currentRecipeLabel.setForeground( getForeground());
        descLabel.setForeground( getForeground());
        lineRecipeListLabel.setForeground( getForeground());
        lineListLabel.setForeground( getForeground());
        nameLabel.setForeground( getForeground());
        lineLabel.setForeground( getForeground());
        lineDescLabel.setForeground( getForeground());
        operatorLabel.setForeground( getForeground());
        workOrderLabel.setForeground( getForeground());
        newRecipeLabel.setForeground( getForeground());
        noSettingsLabel.setForeground( getForeground());
        statusLabel.setForeground( getForeground());
        wsbLabel.setForeground( getForeground());
        // Viewing recipes needs a selected line and downloading needs a selected recipe, so both
        // start disabled and are enabled by the list selection code in mouseReleased.
        viewRecipesButton.setEnabled( false);
        downloadButton.setEnabled( false);
        getContentPane().add(viewLinesButton);
        getContentPane().add(viewRecipesButton);
        getContentPane().add(clearButton);
        getContentPane().add(downloadButton);
        getContentPane().add(lineField);
        getContentPane().add(lineDescField);
        getContentPane().add(nameField);
        getContentPane().add(descField);
        getContentPane().add(operatorField);
        getContentPane().add(workOrderField);
        getContentPane().add(newRecipeLabel);
        getContentPane().add(currentRecipeLabel);
        getContentPane().add(noSettingsLabel);
        getContentPane().add(wsbLabel);
        getContentPane().add(statusLabel);
        getContentPane().add(descLabel);
        getContentPane().add(nameLabel);
        getContentPane().add(lineLabel);
        getContentPane().add(lineDescLabel);
        getContentPane().add(operatorLabel);
        getContentPane().add(workOrderLabel);
        // Key listeners go only on the buttons for Enter handling. The text fields also get mouse
        // listeners, but mouseReleased has no branch for them, so a click there only flashes the
        // cursor.
        clearButton.addKeyListener(this);
        downloadButton.addKeyListener(this);
        viewLinesButton.addKeyListener(this);
        viewRecipesButton.addKeyListener(this);
        clearButton.addMouseListener(this);
        downloadButton.addMouseListener(this);
        viewLinesButton.addMouseListener(this);
        viewRecipesButton.addMouseListener(this);
        operatorField.addMouseListener(this);
        workOrderField.addMouseListener(this);
        lineRecipeList.addMouseListener(this);
        lineList.addMouseListener(this);
        // Registers for the change notifications handled by databaseActionPerformed.
        G2Client.get().addDatabaseListener(this);
        setSize(500,450);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Keeps the screen in step with database changes by code. Code 10001 updates refresh the No
     * Settings boxes or the colours. Code 3 adds or removes line list entries and code 4 adds or
     * removes line recipe list entries. Other codes are ignored.
     */
    @Override
    public final void databaseActionPerformed(DatabaseAction action)
    {
        int databaseCode = action.getDatabaseCode();
        if (databaseCode == 10001)
        {
            // Only updates are handled for this code; other methods leave the screen unchanged.
            if (action.getMethod().isUpdate()) {
                SetupKey key = (SetupKey)action.getKey();
                SetupData data = (SetupData)action.getData();
                // This overwrites every row's No Settings box, including boxes the operator has
                // just changed by hand.
                if (key.getId() == 34) {
                    boolean b = data.getB();
                    for (int i=0; i<12; i++) {
                        noSettings[i].setSelected(b);
                    }
                }
                else if (key.getId() == 2000002)
                    getContentPane().setBackground(new Color(data.getInt()));
                else if (key.getId() == 2000022)
                    getContentPane().setForeground(new Color(data.getInt()));
            }
        }
        else if (databaseCode == 3)
        {
            LineKey key = (LineKey) action.getKey();
            LineData data = (LineData) action.getData();
            if (action.getMethod().isUpdate()) {
                // Entries are built the same way as in loadLineList, name then description, so
                // selection can read the name back.
                String item = key.getName() + data.getDesc();
                Util.addItem(lineList,item,MAXNAME);
            }
            else if (action.getMethod() == DatabaseMethod.DELETE) {
                // Removal matches on the trimmed line name.
                Util.deleteItem(lineList,key.getName().trim());
            }
        }
        else if (databaseCode == 4)
        {
            LineRecipeKey key = (LineRecipeKey) action.getKey();
            LineRecipeData data = (LineRecipeData) action.getData();
            if (action.getMethod().isUpdate()) {
                // Counts the slots with a nonblank recipe name, using the same rule as
                // loadLineRecipeList. For example, with a three-blender line selected, a recipe
                // naming three slots is listed and one naming four is not.
                int count = 0;
                for (int j = 0; j < 12; j++) {
                    if (!data.getRecipeName(j).trim().equals(""))
                        count++;
                }
                if (count == lineBlenders) {
                    String item = key.getName() + data.getDesc();
                    Util.addItem(lineRecipeList,item,MAXNAME);
                }
            }
            else if (action.getMethod() == DatabaseMethod.DELETE) {
                Util.deleteItem(lineRecipeList,key.getName().trim());
            }
        }
    }

    /**
     * Downloads the selected line recipe to each slot with a nonzero WSB number. Each slot is
     * handled on its own and gets its own status. An exception on one slot is printed, leaves that
     * row's status blank and the loop moves on to the next slot.
     */
    private void downloadButton_Clicked() {
        // Nothing is downloaded until a recipe has been chosen from the list, which is what fills
        // nameField.
        if (nameField.getText().trim().equals("")) {
            G2Client.showMessage( getMsg("Attention"),getMsg("You must first select a line recipe."),getMsg("Okay"));
            return;
        }
        // A result of 2 from the confirmation dialog aborts; any other result continues.
        if (G2Client.showMessage( getMsg("Warning"),getMsg("About to download recipe. Continue?"),
                                  getMsg("Yes"),getMsg("No")) == 2) {
            return;
        }
        boolean different;
        int id, operatorNum, workNum;
        String tag, operator, workOrder, nameValue, eventTag;
        short blender, matSet[];
        int xtSet[];
        MaterialType matType[];
        RemoteRecord record, recordWSB;

        nameValue = nameField.getText().trim();
        // Operator and work order are normalized as tag values for the tag writes and also parsed
        // to numbers passed with the recipe send.
        operator = Util.normalizeLogTagValue(operatorField.getText());
        workOrder = Util.normalizeLogTagValue(workOrderField.getText());
        operatorNum = Util.parseTagForDevice(operator);
        workNum = Util.parseTagForDevice(workOrder);
        // Clears every status first, so rows skipped below do not keep a result from an earlier
        // download.
        for (int i=0; i<12; i++) {
            statusField[i].setText("");
        }
        record = null;
        for (int i=0; i<12; i++) {
            // A blank or nonnumeric WSB field parses to 0, and zero ids are skipped, so empty
            // slots are never downloaded.
            try {
                blender = Short.parseShort(wsbNumField[i].getText().trim());
            }
            catch (NumberFormatException exception) {
                blender = 0;
            }
            if (blender == 0)
                continue;
            tag = newRecipeField[i].getText().trim();
            try {
                boolean isError = false;
                different = false;
                // Tag 1 is written only when the new recipe differs from the one shown as current,
                // which was read from the blender's tag 1.
                if (!currentRecipeField[i].getText().trim().equals(tag)) {
                    different = true;
                }
                BlenderKey recBlenderKey = new BlenderKey(blender);
                BlenderData recBlenderData = new BlenderData();
                // The blender record is fetched from database code 0 before any write. A nonzero
                // result marks the row Error with nothing sent, and a successful result supplies
                // the device type used below.
                record = remoteServer.remoteRequest(clientId, 0, DatabaseMethod.GET, recBlenderKey, recBlenderData);
                if (record.result == 0) {
                    if (!noSettings[i].isSelected()) {
                        WSBRecipeKey key = new WSBRecipeKey(tag);
                        WSBRecipeData data = new WSBRecipeData();
                        // The slot's WSB recipe is fetched by name from database code 8. If that
                        // fails, the row is marked Error and no tags or settings are sent.
                        recordWSB = remoteServer.remoteRequest(clientId, 8, DatabaseMethod.GET, key, data);
                        if (recordWSB.result != 0) {
                            isError = true;
                        }
                        else {
                            // Builds twelve-entry arrays from the recipe. Entries with a blank
                            // material code are sent as OFF with zero set values rather than the
                            // stored ones.
                            matSet = new short[12];
                            matType = new MaterialType[12];
                            xtSet = new int[12];
                            for (int m=0; m<12; m++) {
                                if (!((WSBRecipeData)recordWSB.data).getMatCode(m).trim().equals("")) {
                                    matSet[m] = ((WSBRecipeData)recordWSB.data).getMatSet(m);
                                    matType[m] = ((WSBRecipeData)recordWSB.data).getMatType(m);
                                    xtSet[m] = ((WSBRecipeData)recordWSB.data).getXTSet(m);
                                }
                                else {
                                    matSet[m] = 0;
                                    matType[m] = MaterialType.OFF;
                                    xtSet[m] = 0;
                                }
                            }
                            // For MGF devices the last entry is adjusted. If xtSet[11] is below
                            // 10, matSet[11] is multiplied by ten, and xtSet[11] is then zeroed in
                            // every case. For example, 25 and 3 become 250 and 0, while 25 and 12
                            // become 25 and 0.
                            if (((BlenderData)record.data).getDeviceType() == DeviceType.MGF) {
                                if (xtSet[11] < 10)
                                    matSet[11] = (short)(matSet[11] * 10);
                                xtSet[11] = 0;
                            }
                            // The event tag joins the local host address text, the class name and
                            // the counter. The same tag goes with every tag write, the recipe send
                            // and the event monitor row, so they can be matched up.
                            ++eventCounter;
                            id = eventCounter;
                            eventTag = InetAddress.getLocalHost() + getClass().getName() + id;
                            // Tags 2, 3 and 4 receive the operator, work order and line recipe
                            // name. A failed write marks the row as an error, but the remaining
                            // writes are still attempted.
                            if (!remoteServer.remoteSetTag(clientId, blender, (short)2, operator, eventTag)) {
                                isError = true;
                            }
                            if (!remoteServer.remoteSetTag(clientId, blender, (short)3, workOrder, eventTag)) {
                                isError = true;
                            }
                            if (!remoteServer.remoteSetTag(clientId, blender, (short)4, nameValue, eventTag)) {
                                isError = true;
                            }
                            if (different && !remoteServer.remoteSetTag(clientId, blender, (short)1, tag, eventTag)) {
                                isError = true;
                            }
                            // Settings are sent only if every tag write succeeded. A failed send
                            // shows a dialog and marks the row Error.
                            if ((!isError) && (!remoteServer.sendRecipeWithTags(clientId, blender, matType, matSet, xtSet,((WSBRecipeData)recordWSB.data).getNum(), operatorNum, workNum, eventTag)))
                            {
                                G2Client.showMessage( getMsg("Error downloading settings."),
                                                      getMsg("Error finding item."),getMsg("Okay"));
                                isError = true;
                            }
                            else if (!isError) {
                                // A successful send adds an event monitor row keyed by the event
                                // tag, showing the recipe icon, the WSB recipe name and the
                                // blender id.
                                G2Client.get().getEventMonitor().addRow(
                                    new KeyCell(new ResponseKey(eventTag,7)),
                                    new JLabel(new ImageIcon(ggHome + RECIPE_GIF)),
                                    new JLabel(((WSBRecipeKey)recordWSB.key).getName()),
                                    new JLabel(blender + ""),
                                    new StatusCell());
                            }
                        }
                    }
                    else {
                        // With No Settings selected, the same tags are written with a null event
                        // tag. No recipe is fetched or sent and no monitor row is added.
                        if (!remoteServer.remoteSetTag(clientId, blender, (short)2, operator, null)) {
                            isError = true;
                        }
                        if (!remoteServer.remoteSetTag(clientId, blender, (short)3, workOrder, null)) {
                            isError = true;
                        }
                        if (!remoteServer.remoteSetTag(clientId, blender, (short)4, nameValue, null)) {
                            isError = true;
                        }
                        if (different && !remoteServer.remoteSetTag(clientId, blender, (short)1, tag, null)) {
                            isError = true;
                        }
                    }
                    if (isError) {
                        statusField[i].setText(getMsg("Error"));
                    }
                    else {
                        statusField[i].setText(getMsg("Success"));
                    }
                }
                else {
                    statusField[i].setText(getMsg("Error"));
                }
            }
            catch (Exception exception) {
                System.err.println("(DownloadLine:downloadButton_Clicked):");
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns the screen to its starting state. It blanks fields and rows, clears both list
     * selections, restores the form view and disables view recipes and download. It also unchecks
     * every No Settings box regardless of the setup default read in the constructor.
     */
    private void clearButton_Clicked() {
        nameField.setText("");
        descField.setText("");
        operatorField.setText("");
        workOrderField.setText("");
        lineField.setText("");
        lineDescField.setText("");
        for (int i=0; i<12; i++) {
            wsbNumField[i].setText("");
            currentRecipeField[i].setText("");
            newRecipeField[i].setText("");
            noSettings[i].setSelected(false);
            statusField[i].setText("");
        }
        lineRecipeList.clearSelection();
        lineList.clearSelection();
        nameLabel.setVisible(true);
        descLabel.setVisible(true);
        nameField.setVisible(true);
        descField.setVisible(true);
        operatorField.setVisible(true);
        workOrderField.setVisible(true);
        lineField.setVisible(true);
        lineLabel.setVisible(true);
        lineDescField.setVisible(true);
        lineDescLabel.setVisible(true);
        viewLinesButton.setVisible(true);
        viewRecipesButton.setVisible(true);
        recPane.setVisible(false);
        lineRecipeListLabel.setVisible(false);
        linePane.setVisible(false);
        lineListLabel.setVisible(false);
        viewRecipesButton.setEnabled(false);
        downloadButton.setEnabled(false);
        // Resetting both counts means the recipe list is rebuilt the next time a line with at
        // least one blender is selected and recipes are viewed.
        lineRecipeBlenders = 0;
        lineBlenders = 0;
    }

    /**
     * Loads, in successive queries on database code 4, the line recipes whose count of nonblank
     * slot names equals the selected line's blender count. Each query uses a filter on names after
     * the last name of the previous batch, and the loop stops when a query returns a nonzero
     * result or no records.
     */
    private void loadLineRecipeList()
    {
        LineRecipeKey key = new LineRecipeKey();
        LineRecipeData data = new LineRecipeData();
        // If the list was already loaded for this blender count, it is left as is; database
        // notifications keep it current in the meantime.
        if (lineRecipeBlenders == lineBlenders)
            return;
        ((DefaultListModel<String>) lineRecipeList.getModel()).clear();
        try {
            GenericFilter<LineRecipeKey,LineRecipeData> filter
        	    = new GenericFilter<>(key,data,"line_recipe > \"" + key.getName() + "\"",100);
        	QueryResult qRet = remoteServer.multiRequest(clientId,4,filter);
            while (qRet.result == 0 && qRet.size() > 0) {
            	for (G2Record record : (Iterable<G2Record>) qRet) {
            		key = (LineRecipeKey)record.key;
            		data = (LineRecipeData)record.data;
            		int count = 0;
                    for (int j = 0; j < 12; j++) {
                        if (!data.getRecipeName(j).trim().equals(""))
                            count++;
                    }
                    if (count == lineBlenders) {
                        String item = key.getName() + data.getDesc();
                        Util.addItem(lineRecipeList,item,MAXNAME);
                    }
            	}
                // key still holds the last record of the batch, so the next filter starts after
                // that name.
                filter = new GenericFilter<>(key,data,"line_recipe > \"" + key.getName() + "\"",100);
            	qRet = remoteServer.multiRequest(clientId,4,filter);
            }
            // The count is recorded whenever the loop ends without an IOException, including when
            // it stopped on a nonzero result. An IOException leaves the old count, so the next
            // view retries the load.
            lineRecipeBlenders = lineBlenders;
        }
        catch (IOException exception) {
            System.err.println("(DownloadLine:loadLineRecipeList)");
            exception.printStackTrace();
        }
    }

    /**
     * Clears and rebuilds the line list from database code 3 on every call, in batches. Each query
     * asks for names after the last one seen, and the loop stops on a nonzero result or an empty
     * batch. Unlike the recipe list, lines are not filtered.
     */
    private void loadLineList()
    {
        ((DefaultListModel<String>) lineList.getModel()).clear();
        LineKey key = new LineKey();
        LineData data = new LineData();
        try {
            GenericFilter<LineKey,LineData> filter = new GenericFilter<>(key,data,"line > \"" + key.getName() + "\"",
                                                                        100);
        	QueryResult qRet = remoteServer.multiRequest(clientId,3,filter);
            while (qRet.result == 0 && qRet.size() > 0) {
            	for (G2Record record : (Iterable<G2Record>) qRet) {
            		key = (LineKey)record.key;
            		data = (LineData)record.data;
            		String item = key.getName() + data.getDesc();
            		Util.addItem(lineList,item,MAXNAME);
            	}
                filter = new GenericFilter<>(key,data,"line > \"" + key.getName() + "\"",100);
            	qRet = remoteServer.multiRequest(clientId,3,filter);
            }
        }
        catch (IOException exception) {
            System.err.println("(DownloadLine:loadLineList)");
            exception.printStackTrace();
        }
    }

    /**
     * Resets the screen before taking the new connection, so values from a previous server do not
     * remain. The line list is loaded only when a server is present; with a null server the lists
     * stay empty.
     */
    @Override
    public final void setRemoteServer(ServerConnection connection) 
    {
        clearButton_Clicked();
    	clientId = connection.clientId;
        remoteServer = connection.server;
        if (remoteServer != null)
        	loadLineList();
    }

    /**
     * Toggles between the form and the line list, using nameField's visibility as the mode flag.
     * Any other handler that hides nameField therefore also affects which way this toggle goes.
     */
    private void viewLinesButton_Clicked() {
        if (nameField.isVisible()) {
            nameField.setVisible(false);
            descField.setVisible(false);
            operatorField.setVisible(false);
            workOrderField.setVisible(false);
            lineField.setVisible(false);
            lineLabel.setVisible(false);
            lineDescField.setVisible(false);
            lineDescLabel.setVisible(false);
            viewLinesButton.setVisible(false);
            viewRecipesButton.setVisible(false);
            linePane.setVisible(true);
            lineListLabel.setVisible(true);
        }
        else {
            linePane.setVisible(false);
            lineListLabel.setVisible(false);
            nameField.setVisible(true);
            descField.setVisible(true);
            operatorField.setVisible( true);
            workOrderField.setVisible( true);
            lineField.setVisible(true);
            lineLabel.setVisible(true);
            lineDescField.setVisible(true);
            lineDescLabel.setVisible(true);
            viewLinesButton.setVisible(true);
            viewRecipesButton.setVisible(true);
        }
    }

    /**
     * Same toggle as viewLinesButton_Clicked but for the recipe list. Entering the list view
     * triggers loadLineRecipeList, and any exception from it is printed so the view still
     * switches.
     */
    private void viewRecipesButton_Clicked() {
        if (nameField.isVisible()) {
            nameField.setVisible(false);
            descField.setVisible(false);
            operatorField.setVisible(false);
            workOrderField.setVisible(false);
            lineField.setVisible(false);
            lineLabel.setVisible(false);
            lineDescField.setVisible(false);
            lineDescLabel.setVisible(false);
            viewLinesButton.setVisible(false);
            viewRecipesButton.setVisible(false);
            recPane.setVisible(true);
            lineRecipeListLabel.setVisible(true);
            try {
                loadLineRecipeList();
            }
            catch (Exception exception) {
                System.err.println("(DownloadLine:viewRecipesButton_Clicked)");
                exception.printStackTrace();
            }
        }
        else {
            recPane.setVisible(false);
            lineRecipeListLabel.setVisible(false);
            nameField.setVisible(true);
            descField.setVisible(true);
            operatorField.setVisible(true);
            workOrderField.setVisible(true);
            lineField.setVisible(true);
            lineLabel.setVisible(true);
            lineDescField.setVisible(true);
            lineDescLabel.setVisible(true);
            viewLinesButton.setVisible(true);
            viewRecipesButton.setVisible(true);
        }
    }

    @Override
    public void keyReleased(KeyEvent event)
    {
    }

    @Override
    public void keyTyped(KeyEvent event)
    {
    	// Do nothing
    }

    /**
     * Enter on a focused button runs the same handler as a click on it.
     */
    @Override
    public void keyPressed(KeyEvent event)
    {
        try {
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                Component component = event.getComponent();
                if (component == downloadButton) {
                    downloadButton_Clicked();
                }
                else if (component == clearButton) {
                    clearButton_Clicked();
                }
                else if (component == viewLinesButton) {
                    viewLinesButton_Clicked();
                }
                else if (component == viewRecipesButton) {
                    viewRecipesButton_Clicked();
                }
            }
        }
        catch (Exception exception) {
            System.err.println("(DownloadLine:keyPressed)" + exception);
            exception.printStackTrace();
        }
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
    }

    @Override
    public void mouseClicked(MouseEvent event)
    {
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
    }

    /**
     * Dispatches every mouse release on the registered components. A wait cursor is shown for the
     * duration and restored after the handler or a caught exception. The early returns restore the
     * default cursor themselves.
     */
    @Override
    public void mouseReleased(MouseEvent event)
    {
        short blender;
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
        try {
            Component component = event.getComponent();
            if (component == clearButton) {
                clearButton_Clicked();
            }
            else if (component == downloadButton && downloadButton.isEnabled()) {
                downloadButton_Clicked();
            }
            else if (component == viewRecipesButton && viewRecipesButton.isEnabled() && !lineLabel.getText().trim().equals("")) {
                viewRecipesButton_Clicked();
            }
            else if (component == viewLinesButton) {
                viewLinesButton_Clicked();
            }
            else if (component == lineList) {
                viewLinesButton_Clicked();
                String item = lineList.getSelectedValue();
                if (item == null) {
                    setCursor( Cursor.getDefaultCursor());
                    return;
                }
                LineKey key = new LineKey();
                LineData data = new LineData();
                key.setName(item.substring(0,MAXNAME).trim());
                // The line is fetched by name from database code 3; a nonzero result only shows an
                // error dialog and leaves the rows unchanged.
                RemoteRecord record = remoteServer.remoteRequest(clientId, 3, DatabaseMethod.GET, key, data);
                if (record.result == 0) {
                    key = (LineKey)record.key;
                    data = (LineData)record.data;
                    lineField.setText(key.getName().trim());
                    lineDescField.setText(data.getDesc().trim());
                    // Counts and fills the slots. For example, ids 5, 0, 7 with the rest zero give
                    // lineBlenders 2, fill rows 0 and 2 with the id and the blender's tag 1 as
                    // current recipe, and blank the others.
                    lineBlenders = 0;
                    for (short slot=0; slot<12; slot++) {
                        if (data.getId(slot) != 0) {
                            lineBlenders++;
                            statusField[slot].setText("");
                            wsbNumField[slot].setText(String.valueOf(data.getId(slot)));
                            BlenderKey blenKey = new BlenderKey();
                            BlenderData blenData = new BlenderData();
                            blenKey.setId(data.getId(slot));
                            RemoteRecord blendrec = remoteServer.remoteRequest(clientId, 
                                        0,
                                        DatabaseMethod.GET,blenKey,blenData);
                            if (blendrec.result == 0) {
                                currentRecipeField[slot].setText(((BlenderData)blendrec.data).getTagValue(1).trim());
                            }
                        }
                        else {
                            wsbNumField[slot].setText("");
                            currentRecipeField[slot].setText("");
                        }
                    }
                    // A recipe chosen for a different blender count no longer fits this line, so
                    // it is cleared and download is disabled until a recipe is picked again.
                    if (!nameField.getText().trim().equals("") && lineBlenders!=lineRecipeBlenders) {
                        downloadButton.setEnabled(false);
                        nameField.setText("");
                        descField.setText("");
                        for (blender=0; blender<12; blender++) {
                            newRecipeField[blender].setText("");
                        }
                    }
                    viewRecipesButton.setEnabled(true);
                }
                else
                    G2Client.showMessage( getMsg("Attention"),getMsg("Error finding item."),getMsg("Okay"));
            }
            else if (component == lineRecipeList) {
                // As with the line list, the toggle returns to the form before the chosen recipe
                // is read.
                viewRecipesButton_Clicked();
                String item = lineRecipeList.getSelectedValue();
                if (item == null) {
                    setCursor(Cursor.getDefaultCursor());
                    return;
                }
                LineRecipeKey lineRecKey = new LineRecipeKey();
                LineRecipeData lineRecData = new LineRecipeData();
                lineRecKey.setName(item.substring(0,MAXNAME).trim());
                RemoteRecord lineRecrec = remoteServer.remoteRequest(clientId, 4,
                			DatabaseMethod.GET, lineRecKey, lineRecData);
                if (lineRecrec.result == 0) {
                    lineRecKey = (LineRecipeKey)lineRecrec.key;
                    lineRecData = (LineRecipeData)lineRecrec.data;
                    nameField.setText(lineRecKey.getName().trim());
                    descField.setText(lineRecData.getDesc().trim());
                    lineRecipeBlenders = 0;
                    for (short slot=0; slot<12; slot++) {
                        // Each slot with a recipe name shows that name and looks up its blender by
                        // the id in the row's WSB field. A blank WSB field there throws
                        // NumberFormatException, which the outer catch prints, leaving later rows
                        // unfilled and download disabled.
                        if (!lineRecData.getRecipeName(slot).trim().equals("")) {
                            statusField[slot].setText("");
                            newRecipeField[slot].setText(lineRecData.getRecipeName(slot));
                            BlenderKey blenKey = new BlenderKey();
                            BlenderData blenData = new BlenderData();
                            blenKey.setId(Short.parseShort(wsbNumField[slot].getText().trim()));
                            RemoteRecord blendrec = remoteServer.remoteRequest(clientId, 0, DatabaseMethod.GET,
                            		blenKey, blenData);
                            if (blendrec.result == 0) {
                                currentRecipeField[slot].setText(((BlenderData)blendrec.data).getTagValue(1).trim());
                            }
                        }
                        else {
                            newRecipeField[slot].setText("");
                        }
                    }
                    // Download becomes available only after a recipe has loaded without error.
                    downloadButton.setEnabled(true);
                }
                else
                    G2Client.showMessage(getMsg("Attention"),getMsg("Error finding item."),getMsg("Okay"));
            }
        }
        catch (Exception exception) {
            System.err.println("(DownloadLine:mouseReleased): " + exception);
            exception.printStackTrace();
        }
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
    }

    /**
     * Looks up the display text for an English label through G2Client.getText with the fixed first
     * argument 4.
     */
    private static String getMsg(String engLabel)
    {
    	return G2Client.getText((short)4, engLabel);
    }
}
