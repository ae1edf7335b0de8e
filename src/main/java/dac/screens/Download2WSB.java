/*
 * Presents a Swing internal frame in which an operator picks an online blender, sees its current
 * recipe with material, type and setting for each hopper row, builds a new recipe on the right by
 * copying the current one or choosing from a recipe list, edits settings with an on-screen keypad,
 * and downloads the result. setRemoteServer must run first: it stores the server and client id and
 * fills the blender combo. Choosing a blender runs wsbChoice_Selected, which sets selectedId,
 * devType, blenderData and the recipe fields that copy, recipe display and send all depend on.
 * sendButton_Clicked reads the right-hand labels back into types, scaled settings and XT factors,
 * validates them and sends them. databaseActionPerformed keeps the combo, recipe list, colours and
 * the left column in step with server updates.
 */
package dac.screens;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.RecipeType;
import com.peldalin.mlan.Mlan;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.NewKeypad;
import dac.awt.SizedTextField;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Blender Download.
 *
 */
public class Download2WSB extends JInternalFrame
        implements KeyListener,
        NewKeypad.Listener,
        MouseListener,
        Screen,
        InternalFrameListener,
        ActionListener,
        ListSelectionListener {

    private static final long serialVersionUID = 4812893051950409121L;

    /**
     * Classpath resource for the icon shown in the event monitor row that a successful download
     * adds.
     */
    private static final String RECIPE_GIF = "/icons/recipe.GIF";

    /**
     * Starts as the negation of the boolean in setup record 34, or true if that record can't be
     * read. The checkbox and setup updates toggle it. It enables the right-hand setting cells and
     * decides whether sendButton_Clicked actually downloads settings.
     */
    private boolean sendSettings;
    /**
     * Each flag is true while its column shows at least one yellow, XT-adjusted setting.
     * updateExplanation ORs the two flags to show or hide the yellow legend.
     */
    private boolean yellowOnLeft, yellowOnRight;
    /**
     * matIndex is the right-hand row the keypad edits; mouseReleased sets it when a setting cell
     * is clicked. eventCounter grows by one per send so that each connection id is distinct.
     */
    private int matIndex, eventCounter;
    /**
     * Blender id parsed from the first three characters of the selected combo item. The send, copy
     * and XT lookups all use it.
     */
    private short selectedId;
    /**
     * Both of these stay null until setRemoteServer is called. Every remote request in this class
     * goes through them.
     */
    private RemoteServer remoteServer = null;
    private RemoteClientId clientId = null;
    /**
     * Record fetched for the selected blender in wsbChoice_Selected. sendButton_Clicked compares
     * its material codes with recipeData to decide whether the recipe tag changed.
     */
    private BlenderData blenderData = null;
    /**
     * Replaced by the records returned from showRecipe and wsbChoice_Selected, and reused as the
     * lookup key when sending. These always hold the last recipe loaded, not necessarily the one
     * shown on the right.
     */
    private WSBRecipeKey recipeKey = new WSBRecipeKey();
    private WSBRecipeData recipeData = new WSBRecipeData();
    private ServerConnection connection;
    private final JButton copyButton, sendButton, recipeButton;
    private final JCheckBox noSettings;
    private final JComboBox<String> wsbChoice;
    private final NewKeypad keypad;
    /**
     * Each label array has 12 slots, one per display row. Row r shows hopper index r +
     * devType.getMinComponent(), and only the first getComponentCount() rows are active.
     */
    private final JLabel[] currentNumberLabel,
            newNumberLabel;
    private final JLabel operatorLabel, newSettingLabel, workorderLabel,
            recipeListLabel, wsbNumberLabel, currentRecipeDesc,
            currentRecipeName, newRecipeDesc, newRecipeName, yellowExplan;
    private final JLabel[] currentMaterialValue, currentTypeValue,
            currentSettingValue, newMaterialValue, newTypeValue, newSettingValue;
    private final JList<String> recipeList;
    private final JScrollPane listPane;
    /**
     * nf[i] formats with exactly i fraction digits in English format, so nf[1] turns 2.5 into
     * "2.5" and nf[2] turns 1 into "1.00".
     */
    private final NumberFormat[] nf;
    private final SizedTextField operatorField, workOrderField;
    /**
     * Chooses the keypad digit mode. While false, a digit keeps the cell's current number of
     * decimals. After CE sets it true, digits build the text freely and the dot key works.
     */
    private boolean reset;
    /**
     * Default until a blender is selected. Its minimum component and component count map display
     * rows to hopper indexes, and it also filters the recipe list.
     */
    private DeviceType devType = DeviceType.WSB12_12;

    /**
     * Grey background for rows beyond the selected device's component count, or for rows with no
     * blender selected.
     */
    private static final Color inactiveColor = new Color(224, 224, 224);

    /**
     * Action commands dispatched by actionPerformed. The recipe button switches its own command
     * between RECIPE_SHOW and RECIPE_HIDE each time it is toggled.
     */
    private static final String COPY = "copy";
    private static final String RECIPE_SHOW = "recipe-show";
    private static final String RECIPE_HIDE = "recipe-hide";
    private static final String SELECT = "select";
    private static final String SEND = "send";

    /**
     * Constructor.
     *
     * @param title
     *            The UI title.
     */
    Download2WSB(String title) {
        // JInternalFrame arguments: title, then resizable, closable, maximizable and iconifiable,
        // all true.
        super(title, true, true, true, true);

        // Shows a wait cursor while the layout is built; the default cursor is restored at the end
        // of the constructor.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // JRootPane's default glass pane is a JPanel, so this cast holds unless another glass pane
        // is installed. The keypad lives on it, floating over the form.
        JPanel panel = (JPanel) getGlassPane();

        // Manage glass pane that holds NewKeypad
        panel.setOpaque(false);
        // With a null layout, the keypad's setBounds below fixes its position and size on the
        // glass pane.
        panel.setLayout(null);

        yellowOnLeft = false;
        yellowOnRight = false;

        reset = false;

        // Five formatters, for zero to four fraction digits, indexed by the number of decimals
        // wanted.
        nf = new NumberFormat[5];

        nf[0] = NumberFormat.getInstance(Locale.ENGLISH);
        nf[0].setMinimumFractionDigits(0);
        nf[0].setMaximumFractionDigits(0);
        nf[1] = NumberFormat.getInstance(Locale.ENGLISH);
        nf[1].setMinimumFractionDigits(1);
        nf[1].setMaximumFractionDigits(1);
        nf[2] = NumberFormat.getInstance(Locale.ENGLISH);
        nf[2].setMinimumFractionDigits(2);
        nf[2].setMaximumFractionDigits(2);
        nf[3] = NumberFormat.getInstance(Locale.ENGLISH);
        nf[3].setMinimumFractionDigits(3);
        nf[3].setMaximumFractionDigits(3);

        nf[4] = NumberFormat.getInstance(Locale.ENGLISH);
        nf[4].setMinimumFractionDigits(4);
        nf[4].setMaximumFractionDigits(4);

        // Background and foreground colours come from G2Client by the two ids and setup defaults.
        // databaseActionPerformed applies later changes to the same ids.
        Color[] c = G2Client.get().getColors(
                new int[]{
                        2000003, 2000023},
                new int[]{SetupData.DOWNLOADWSB_BG, SetupData.DOWNLOADWSB_FG});
        this.getContentPane().setBackground(c[0]);
        this.getContentPane().setForeground(c[1]);

        SetupKey skey = new SetupKey(34);
        SetupData sdata = new SetupData();
        // A zero return means the setup record was read. Its boolean means "don't send settings",
        // so it is inverted. Any other return leaves sending on.
        if (G2Client.get().localRequest(10001,
                DatabaseMethod.GET, skey, sdata) == 0) {
            sendSettings = !sdata.getB();
        } else {
            sendSettings = true;
        }

        // Index 0 is a placeholder. The rest of the class treats index 0 as "no blender" and skips
        // it when parsing ids.
        wsbChoice = new JComboBox<String>();
        wsbChoice.addItem(getMsg("Select Blender"));
        wsbChoice.setActionCommand(SELECT);
        wsbChoice.addActionListener(this);

        // The checkbox shows the inverse of sendSettings. Its clicks are handled in mouseReleased
        // through the mouse listener added near the end of the constructor.
        noSettings = new JCheckBox(getMsg("No Settings"), !sendSettings);
        noSettings.setOpaque(false);

        // The keypad calls back into this frame's key*Button_Clicked methods. It stays hidden
        // until an enabled right-hand setting cell with a type is clicked.
        keypad = new NewKeypad(this);
        keypad.setButtonLabel(getMsg("OK"), getMsg("CE"));
        keypad.setBounds(150, 150, 203, 250);
        panel.add(keypad);

        JLabel currentLabel = new JLabel(getMsg("Current"));
        JLabel currentMaterialLabel = new JLabel(getMsg("Material"));
        JLabel currentTypeLabel = new JLabel(getMsg("Type"));
        JLabel currentSettingLabel = new JLabel(getMsg("Setting"));
        wsbNumberLabel = new JLabel(getMsg("Blender #"));
        JLabel recipeTypeLabel = new JLabel(getMsg("Recipe Type:"));
        JLabel newMaterialLabel = new JLabel(getMsg("Material"));
        JLabel newTypeLabel = new JLabel(getMsg("Type"));
        newSettingLabel = new JLabel(getMsg("Setting"));
        JLabel newLabel = new JLabel(getMsg("New"));
        recipeListLabel = new JLabel(getMsg("Recipes"));
        operatorLabel = new JLabel(getMsg("Operator #"));
        workorderLabel = new JLabel(getMsg("Work Order #"));
        yellowExplan = new JLabel(getMsg("Yellow items reflect XT adjustment."));
        yellowExplan.setOpaque(true);

        // Fixed at 12 rows. Every loop in the class assumes these arrays have length 12.
        currentNumberLabel = new JLabel[12];
        newNumberLabel = new JLabel[12];

        currentMaterialValue = new JLabel[12];
        currentTypeValue = new JLabel[12];
        currentSettingValue = new JLabel[12];
        newMaterialValue = new JLabel[12];
        newTypeValue = new JLabel[12];
        newSettingValue = new JLabel[12];

        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        this.getContentPane().setLayout(gb);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;

        // Builds rows at grid rows 9 to 20. Columns 0 to 3 are the current blender (number,
        // material, type, setting), and columns 4 to 7 are the new recipe.
        for (int ndx = 0; ndx < 12; ndx++) {
            gbc.gridy = 9 + ndx;
            gbc.insets = new Insets(1, 1, 1, 1);

            gbc.gridx = 0;
            gbc.weightx = 0.0;
            currentNumberLabel[ndx] = new JLabel();
            // Pads one-digit numbers with a space so " 1." lines up with "10.".
            currentNumberLabel[ndx].setText((ndx < 9 ? " " : "") + (ndx + 1) + ".");
            currentNumberLabel[ndx].setFont(G2Prefs.LABEL_FONT);
            currentNumberLabel[ndx].setForeground(this.getForeground());
            this.getContentPane().add(currentNumberLabel[ndx], gbc);

            gbc.gridx = 1;
            gbc.weightx = 3.0;
            currentMaterialValue[ndx] = new JLabel();
            currentMaterialValue[ndx].setOpaque(true);
            currentMaterialValue[ndx].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            currentMaterialValue[ndx].setBackground(G2Prefs.FIELD_BG);
            currentMaterialValue[ndx].setForeground(G2Prefs.FIELD_FG);
            currentMaterialValue[ndx].setFont(G2Prefs.FIELD_FONT);
            this.getContentPane().add(currentMaterialValue[ndx], gbc);

            gbc.gridx = 2;
            gbc.weightx = 2.0;
            currentTypeValue[ndx] = new JLabel();
            currentTypeValue[ndx].setOpaque(true);
            currentTypeValue[ndx].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            currentTypeValue[ndx].setBackground(G2Prefs.FIELD_BG);
            currentTypeValue[ndx].setForeground(G2Prefs.FIELD_FG);
            currentTypeValue[ndx].setFont(G2Prefs.FIELD_FONT);
            this.getContentPane().add(currentTypeValue[ndx], gbc);

            gbc.gridx = 3;
            gbc.weightx = 1.0;
            currentSettingValue[ndx] = new JLabel();
            currentSettingValue[ndx].setOpaque(true);
            currentSettingValue[ndx].setAlignmentY(Component.BOTTOM_ALIGNMENT);
            currentSettingValue[ndx].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            currentSettingValue[ndx].setBackground(G2Prefs.FIELD_BG);
            currentSettingValue[ndx].setForeground(G2Prefs.FIELD_FG);
            currentSettingValue[ndx].setFont(G2Prefs.FIELD_FONT);
            this.getContentPane().add(currentSettingValue[ndx], gbc);

            gbc.gridx = 4;
            gbc.weightx = 0.0;
            newNumberLabel[ndx] = new JLabel();
            newNumberLabel[ndx].setText((ndx < 9 ? " " : "") + (ndx + 1) + ".");
            newNumberLabel[ndx].setFont(G2Prefs.LABEL_FONT);
            newNumberLabel[ndx].setForeground(this.getForeground());
            this.getContentPane().add(newNumberLabel[ndx], gbc);

            gbc.gridx = 5;
            gbc.weightx = 3.0;
            newMaterialValue[ndx] = new JLabel();
            newMaterialValue[ndx].setOpaque(true);
            newMaterialValue[ndx].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            newMaterialValue[ndx].setBackground(G2Prefs.FIELD_BG);
            newMaterialValue[ndx].setForeground(G2Prefs.FIELD_FG);
            newMaterialValue[ndx].setFont(G2Prefs.FIELD_FONT);
            this.getContentPane().add(newMaterialValue[ndx], gbc);

            gbc.gridx = 6;
            gbc.weightx = 2.0;
            newTypeValue[ndx] = new JLabel();
            newTypeValue[ndx].setOpaque(true);
            newTypeValue[ndx].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            newTypeValue[ndx].setBackground(G2Prefs.FIELD_BG);
            newTypeValue[ndx].setForeground(G2Prefs.FIELD_FG);
            newTypeValue[ndx].setFont(G2Prefs.FIELD_FONT);
            this.getContentPane().add(newTypeValue[ndx], gbc);

            gbc.gridx = 7;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(1, 1, 1, 5);
            newSettingValue[ndx] = new JLabel();
            newSettingValue[ndx].setOpaque(true);
            // Only the new-setting cells get the mouse listener, because they are the only cells
            // the keypad edits.
            newSettingValue[ndx].addMouseListener(this);
            newSettingValue[ndx].setAlignmentY(Component.BOTTOM_ALIGNMENT);
            newSettingValue[ndx].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            newSettingValue[ndx].setBackground(G2Prefs.FIELD_BG);
            newSettingValue[ndx].setForeground(G2Prefs.FIELD_FG);
            newSettingValue[ndx].setFont(G2Prefs.FIELD_FONT);
            // New settings can be edited only when settings are being sent.
            newSettingValue[ndx].setEnabled(sendSettings);
            this.getContentPane().add(newSettingValue[ndx], gbc);
        }

        currentRecipeName = new JLabel();
        currentRecipeName.setOpaque(true);
        currentRecipeDesc = new JLabel();
        currentRecipeDesc.setOpaque(true);
        newRecipeName = new JLabel();
        newRecipeName.setOpaque(true);
        newRecipeDesc = new JLabel();
        newRecipeDesc.setOpaque(true);
        JLabel blankLabel = new JLabel();
        blankLabel.setOpaque(true);
        operatorField = new SizedTextField(20);
        workOrderField = new SizedTextField(20);

        // The model is a DefaultListModel<String>; loadRecipeList casts back to that type to clear
        // it.
        recipeList = new JList<String>(new DefaultListModel<String>());
        recipeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        recipeList.addListSelectionListener(this);

        listPane = new JScrollPane(recipeList);

        // The keypad, recipe list and its label start hidden. showButton_Clicked and mouseReleased
        // reveal them.
        keypad.setVisible(false);
        listPane.setVisible(false);
        recipeListLabel.setVisible(false);

        copyButton = new JButton(getMsg(">> Copy >>"));
        copyButton.setActionCommand(COPY);
        copyButton.addActionListener(this);
        sendButton = new JButton(getMsg("Send to Blender"));
        sendButton.setActionCommand(SEND);
        sendButton.addActionListener(this);
        recipeButton = new JButton(getMsg("Select Recipes"));
        recipeButton.setActionCommand(RECIPE_SHOW);
        recipeButton.addActionListener(this);

        currentRecipeName.setBackground(G2Prefs.FIELD_BG);
        currentRecipeDesc.setBackground(G2Prefs.FIELD_BG);
        newRecipeDesc.setBackground(G2Prefs.FIELD_BG);
        newRecipeName.setBackground(G2Prefs.FIELD_BG);
        operatorField.setBackground(G2Prefs.FIELD_BG);
        workOrderField.setBackground(G2Prefs.FIELD_BG);
        blankLabel.setBackground(G2Prefs.FIELD_BG);
        yellowExplan.setBackground(Color.YELLOW);

        // SetupData.RECIPE_BG and RECIPE_FG are used directly as RGB ints.
        listPane.setBackground(new Color(SetupData.RECIPE_BG));
        recipeListLabel.setBackground(new Color(SetupData.RECIPE_BG));

        listPane.setMinimumSize(new Dimension(500, 100));
        listPane.setPreferredSize(new Dimension(500, 100));

        currentLabel.setFont(G2Prefs.BUTTON_FONT);
        currentMaterialLabel.setFont(G2Prefs.BUTTON_FONT);
        currentTypeLabel.setFont(G2Prefs.BUTTON_FONT);
        currentSettingLabel.setFont(G2Prefs.BUTTON_FONT);
        copyButton.setFont(G2Prefs.BUTTON_FONT);
        sendButton.setFont(G2Prefs.BUTTON_FONT);
        recipeButton.setFont(G2Prefs.BUTTON_FONT);
        noSettings.setFont(G2Prefs.LABEL_FONT);
        currentRecipeDesc.setFont(G2Prefs.FIELD_FONT);
        currentRecipeName.setFont(G2Prefs.FIELD_FONT);
        newRecipeDesc.setFont(G2Prefs.FIELD_FONT);
        newRecipeName.setFont(G2Prefs.FIELD_FONT);
        operatorField.setFont(G2Prefs.FIELD_FONT);
        workOrderField.setFont(G2Prefs.FIELD_FONT);
        yellowExplan.setFont(G2Prefs.FIELD_FONT);

        newMaterialLabel.setFont(G2Prefs.LABEL_FONT);
        operatorLabel.setFont(G2Prefs.LABEL_FONT);
        newLabel.setFont(G2Prefs.LABEL_FONT);
        newSettingLabel.setFont(G2Prefs.LABEL_FONT);
        newTypeLabel.setFont(G2Prefs.LABEL_FONT);
        workorderLabel.setFont(G2Prefs.LABEL_FONT);
        recipeTypeLabel.setFont(G2Prefs.LABEL_FONT);
        recipeListLabel.setFont(G2Prefs.LABEL_FONT);
        wsbNumberLabel.setFont(G2Prefs.LABEL_FONT);

        wsbChoice.setFont(G2Prefs.CHOICE_FONT);

        recipeList.setFont(G2Prefs.LIST_FONT);

        currentRecipeName.setForeground(G2Prefs.FIELD_FG);
        currentRecipeDesc.setForeground(G2Prefs.FIELD_FG);
        newRecipeDesc.setForeground(G2Prefs.FIELD_FG);
        newRecipeName.setForeground(G2Prefs.FIELD_FG);
        operatorField.setForeground(G2Prefs.FIELD_FG);
        workOrderField.setForeground(G2Prefs.FIELD_FG);
        blankLabel.setForeground(G2Prefs.FIELD_FG);
        yellowExplan.setForeground(G2Prefs.FIELD_FG);
        recipeList.setForeground(new Color(SetupData.RECIPE_FG));
        recipeListLabel.setForeground(new Color(SetupData.RECIPE_FG));

        currentLabel.setForeground(this.getForeground());
        currentMaterialLabel.setForeground(this.getForeground());
        currentTypeLabel.setForeground(this.getForeground());
        currentSettingLabel.setForeground(this.getForeground());
        newMaterialLabel.setForeground(this.getForeground());
        operatorLabel.setForeground(this.getForeground());
        newLabel.setForeground(this.getForeground());
        newSettingLabel.setForeground(this.getForeground());
        newTypeLabel.setForeground(this.getForeground());
        workorderLabel.setForeground(this.getForeground());
        recipeTypeLabel.setForeground(this.getForeground());
        recipeListLabel.setForeground(this.getForeground());
        wsbNumberLabel.setForeground(this.getForeground());

        currentRecipeName.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        currentRecipeDesc.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        newRecipeName.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        newRecipeDesc.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        currentRecipeDesc.setMinimumSize(new Dimension(30, 30));
        newRecipeDesc.setMinimumSize(new Dimension(30, 30));
        currentRecipeDesc.setPreferredSize(new Dimension(30, 30));
        newRecipeDesc.setPreferredSize(new Dimension(30, 30));

        operatorField.setMinimumSize(new Dimension(30, 30));
        workOrderField.setMinimumSize(new Dimension(30, 30));
        operatorField.setPreferredSize(new Dimension(30, 30));
        workOrderField.setPreferredSize(new Dimension(30, 30));

        // Header area: the blender combo is at row 0, operator at row 1 and work order at row 3.
        // The current/new headers, recipe name and description take rows 4 to 6, copy is at row 7
        // and the column titles are at row 8.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        this.getContentPane().add(wsbNumberLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(wsbChoice, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        this.getContentPane().add(operatorLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(operatorField, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        this.getContentPane().add(workorderLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 2;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(workOrderField, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        this.getContentPane().add(currentLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 0);
        this.getContentPane().add(currentRecipeName, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 4;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 0, 0);
        this.getContentPane().add(currentRecipeDesc, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 4;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(newLabel, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 4;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(newRecipeName, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 4;
        gbc.gridy = 6;
        gbc.gridwidth = 4;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 2, 0, 5);
        this.getContentPane().add(newRecipeDesc, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 6;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 5, 0, 5);
        this.getContentPane().add(recipeButton, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 0;
        gbc.gridy = 7;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 2);
        this.getContentPane().add(copyButton, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 1;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(currentMaterialLabel, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 2;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(currentTypeLabel, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 3;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(currentSettingLabel, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 5;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(newMaterialLabel, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 6;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 0);
        this.getContentPane().add(newTypeLabel, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 7;
        gbc.gridy = 8;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(5, 2, 0, 2);
        this.getContentPane().add(newSettingLabel, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 7;
        gbc.gridy = 7;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.insets = new Insets(2, 5, 0, 5);
        // Shares row 7 with the centred copy button, anchored to the right.
        this.getContentPane().add(noSettings, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        // A weighty of 1.0 on row 21 gives the extra vertical space to the bottom row holding the
        // legend and send button.
        gbc.gridx = 0;
        gbc.gridy = 21;
        gbc.gridwidth = 4;
        gbc.weightx = 0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(2, 2, 0, 2);
        this.getContentPane().add(yellowExplan, gbc);

        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 4;
        gbc.gridy = 21;
        gbc.gridwidth = 4;
        gbc.weightx = 0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(2, 2, 0, 5);
        this.getContentPane().add(sendButton, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;

        // The recipe list spans rows 0 to 3 across all eight columns, in the same cells as the
        // blender combo and operator/work order fields. That is why showButton_Clicked hides those
        // fields and hideButton_Clicked shows them again.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 4;
        gbc.gridwidth = 8;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(2, 2, 0, 5);
        this.getContentPane().add(listPane, gbc);

        // Initial size; getMinimumSize reports 575 by 500.
        this.setSize(575, 600);

        newSettingLabel.setEnabled(sendSettings);
        yellowExplan.setVisible(false);
        // Recipe selection waits for a blender to be chosen, and sending waits until the right
        // column is filled by copy or recipe selection.
        recipeButton.setEnabled(false);
        sendButton.setEnabled(false);

        noSettings.addMouseListener(this);

        this.addInternalFrameListener(this);

        // Registers for server database callbacks, which arrive in databaseActionPerformed.
        G2Client.get().addDatabaseListener(this);

        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Return the recommended minimum dimensions for this frame.
     *
     * @return Recommended minimum dimensions.
     */
    @Override
    public Dimension getMinimumSize() {
        // Fixed minimum, independent of the contents.
        return new Dimension(575, 500);
    }

    /**
     * Returns the whole form to its no-blender state: both columns emptied and greyed, fields
     * cleared, buttons disabled and the legend hidden.
     */
    private void clearScreen() {
        // Hides the recipe list first so the combo and operator/work order fields that share its
        // grid cells are visible again.
        this.hideButton_Clicked();
        this.currentRecipeName.setText("");
        this.currentRecipeDesc.setText("");
        this.newRecipeName.setText("");
        this.newRecipeDesc.setText("");
        this.operatorField.setText("");
        this.workOrderField.setText("");
        for (int ndx = 0; ndx < 12; ++ndx) {
            this.currentNumberLabel[ndx].setEnabled(false);
            this.currentMaterialValue[ndx].setText("");
            this.currentMaterialValue[ndx].setBackground(inactiveColor);
            this.currentTypeValue[ndx].setText("");
            this.currentTypeValue[ndx].setBackground(inactiveColor);
            this.currentSettingValue[ndx].setText("");
            this.currentSettingValue[ndx].setBackground(inactiveColor);
            this.currentSettingValue[ndx].setForeground(G2Prefs.FIELD_FG);
            this.newNumberLabel[ndx].setEnabled(false);
            this.newMaterialValue[ndx].setText("");
            this.newMaterialValue[ndx].setBackground(inactiveColor);
            this.newTypeValue[ndx].setText("");
            this.newTypeValue[ndx].setBackground(inactiveColor);
            this.newSettingValue[ndx].setText("");
            this.newSettingValue[ndx].setBackground(inactiveColor);
            this.newSettingValue[ndx].setForeground(G2Prefs.FIELD_FG);
        }
        // Puts the combo back on the placeholder, which wsbChoice_Selected also treats as "no
        // blender".
        this.wsbChoice.setSelectedIndex(0);
        this.yellowOnLeft = false;
        this.yellowOnRight = false;
        this.updateExplanation();
        this.operatorField.setEnabled(true);
        this.workOrderField.setEnabled(true);
        // These are enabled again only by wsbChoice_Selected, copyButton_Clicked or showRecipe.
        this.copyButton.setEnabled(false);
        this.recipeButton.setEnabled(false);
        this.sendButton.setEnabled(false);
    }

    /**
     * Clears only the right column after a download has captured its values. The left column and
     * yellowOnLeft are kept.
     */
    private void clearSendFields() {
        this.newRecipeName.setText("");
        this.newRecipeDesc.setText("");
        for (int ndx = 0; ndx < 12; ++ndx) {
            this.newNumberLabel[ndx].setEnabled(false);
            this.newMaterialValue[ndx].setText("");
            this.newMaterialValue[ndx].setBackground(inactiveColor);
            this.newTypeValue[ndx].setText("");
            this.newTypeValue[ndx].setBackground(inactiveColor);
            this.newSettingValue[ndx].setText("");
            this.newSettingValue[ndx].setBackground(inactiveColor);
            this.newSettingValue[ndx].setForeground(G2Prefs.FIELD_FG);
        }
        this.yellowOnRight = false;
        this.updateExplanation();
        this.sendButton.setEnabled(false);
    }

    /**
     * Does nothing when the blender has no current recipe name.
     */
    private void copyButton_Clicked() {
        if (this.currentRecipeName.getText().length() == 0) {
            return;
        }

        try {
            // The right column inherits the left column's yellow state before rows are copied.
            this.yellowOnRight = this.yellowOnLeft;
            this.newRecipeName.setText(this.currentRecipeName.getText());
            this.newRecipeDesc.setText(this.currentRecipeDesc.getText());
            // XT factors cached per blender, indexed like the hopper indexes. Without a cache,
            // every factor is taken as 1.
            int[] xtSets = this.remoteServer.getXtCache(this.selectedId);
            if (xtSets == null) {
                xtSets = new int[12];
                Arrays.fill(xtSets, 1);
            }
            // Copies row by row, so the same devType row-to-hopper mapping applies. Note that the
            // XT array is indexed by row here, not by hopper.
            for (int ndx = 0; ndx < 12; ++ndx) {
                this.newNumberLabel[ndx].setEnabled(this.currentNumberLabel[ndx].isEnabled());
                this.newMaterialValue[ndx].setText(this.currentMaterialValue[ndx].getText());
                this.newMaterialValue[ndx].setBackground(this.currentMaterialValue[ndx].getBackground());
                this.newTypeValue[ndx].setText(this.currentTypeValue[ndx].getText());
                this.newTypeValue[ndx].setBackground(this.currentTypeValue[ndx].getBackground());
                this.newSettingValue[ndx].setText(this.currentSettingValue[ndx].getText());
                // A factor of 0 or 1 means no XT adjustment, so the left background is copied. Any
                // other factor, for example 10, turns a row that has a material yellow.
                if (xtSets[ndx] == 0 || xtSets[ndx] == 1) {
                    this.newSettingValue[ndx].setBackground(this.currentSettingValue[ndx].getBackground());
                } else if (this.newMaterialValue[ndx].getText().length() > 0) {
                    this.newSettingValue[ndx].setBackground(Color.YELLOW);
                }
            }
            this.updateExplanation();
            // The copied values are now sendable.
            this.sendButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manages database updates.
     *
     * @param action
     *            An action returned by the database.
     */
    @Override
    public final void databaseActionPerformed(DatabaseAction action) {
        // Every branch runs inside this try. A cast or parse failure is printed and the update is
        // dropped.
        try {
            int code = action.getDatabaseCode();
            DatabaseMethod m = action.getMethod();

            // Update methods refresh settings, blender and recipe lists; DELETE removes entries;
            // ACTION carries live shadow data.
            if (action.getMethod().isUpdate()) {
                // Setup record updates. Id 34 mirrors the constructor's send-settings logic, and
                // the colour ids mirror the constructor's getColors call.
                if (code == 10001) {
                    SetupKey skey = (SetupKey) action.getKey();
                    SetupData sdata = (SetupData) action.getData();
                    if (skey.getId() == 34) {
                        sendSettings = !sdata.getB();
                        noSettings.setSelected(!sendSettings);
                        newSettingLabel.setEnabled(sendSettings);
                        for (JLabel newSettingValue1 : newSettingValue) {
                            newSettingValue1.setEnabled(sendSettings);
                        }
                    } else if (skey.getId() == 2000003) {
                        this.getContentPane().setBackground(new Color(sdata.getInt()));
                    } else if (skey.getId() == 2000023) {
                        this.getContentPane().setForeground(new Color(sdata.getInt()));
                    }
                } else if (code == 0) {
                    // A blender record changed. The combo is kept sorted by ascending id and holds
                    // only online blenders, so this block inserts, replaces or removes the item
                    // for refId.
                    BlenderKey key = (BlenderKey) action.getKey();
                    BlenderData data = (BlenderData) action.getData();
                    int cnt = wsbChoice.getItemCount();
                    boolean sel;
                    int ndx = 0, newId, selId;
                    short refId = key.getId();
                    DeviceState state = data.getState();
                    // XT factors for the selected blender, with 0 normalised to 1 so they can be
                    // used as divisors below.
                    int[] xtSets = this.remoteServer.getXtCache(this.selectedId);
                    if (xtSets == null) {
                        xtSets = new int[12];
                        Arrays.fill(xtSets, 1);
                    } else {
                        for (int i = 0; i < xtSets.length; ++i) {
                            if (xtSets[i] == 0) {
                                xtSets[i] = 1;
                            }
                        }
                    }

                    selId = 0;

                    // selId stays 0 when the placeholder is selected. Otherwise it is the id in
                    // the first three characters of the selected item.
                    int selNdx = wsbChoice.getSelectedIndex();
                    if (selNdx > 0) {
                        selId = Integer.parseInt(wsbChoice.getItemAt(selNdx).substring(0, 3).trim());
                    }
                    // Scans from index 1 for the insertion point or the matching id. For items 3,
                    // 7 and 12 and an update for online id 5, the scan stops at index 2 (id 7) and
                    // inserts there.
                    for (ndx = 1; ndx < cnt; ++ndx) {
                        sel = selId == refId;
                        newId = Integer.parseInt(wsbChoice.getItemAt(ndx).substring(0, 3).trim());
                        // The id is new and belongs before newId. It is inserted only when online.
                        // The insertion shifts indexes, so the previously selected id is searched
                        // for again and reselected.
                        if (refId < newId) {
                            if (state == DeviceState.ON_LINE) {
                                wsbChoice.insertItemAt(Util.pad(String.valueOf(refId), 4) + Util.pad(data.getDesc(),
                                        75), ndx);
                                cnt = wsbChoice.getItemCount();
                                if (selId != 0) {
                                    for (ndx = 1; ndx < cnt; ++ndx) {
                                        if (selId == Integer.parseInt(wsbChoice.getItemAt(ndx).substring(0, 3).trim())) {
                                            break;
                                        }
                                    }
                                    if (ndx < cnt) {
                                        wsbChoice.setSelectedIndex(ndx);
                                    }
                                }
                                break;
                            }
                        } else if (refId == newId) {
                            wsbChoice.removeItemAt(ndx);
                            if (state == DeviceState.ON_LINE) {
                                if (sel) {
                                    // Only the selected blender's device type is adopted, because
                                    // devType drives the row mapping on screen.
                                    this.devType = data.getDeviceType();
                                }
                                wsbChoice.insertItemAt(Util.pad(String.valueOf(refId), 4) + Util.pad(data
                                        .getDesc(), 75), ndx);
                                cnt = wsbChoice.getItemCount();
                                if (selId != 0) {
                                    for (ndx = 1; ndx < cnt; ++ndx) {
                                        if (selId == Integer.parseInt(wsbChoice.getItemAt(ndx).substring(0, 3).trim())) {
                                            break;
                                        }
                                    }
                                    if (ndx < cnt) {
                                        wsbChoice.setSelectedIndex(ndx);
                                    }
                                }
                                // For the selected blender the left column is rebuilt from the new
                                // record. Tag 1 holds the recipe name, tag 2 the operator and tag
                                // 3 the work order, as in wsbChoice_Selected.
                                if (sel) {
                                    wsbChoice.setSelectedIndex(ndx);
                                    this.currentRecipeName.setText(data.getTagValue(1).trim());
                                    this.workOrderField.setText(data.getTagValue(3).trim());
                                    this.operatorField.setText(data.getTagValue(2).trim());
                                    WSBRecipeKey rkey = new WSBRecipeKey(currentRecipeName.getText());
                                    WSBRecipeData rdata = new WSBRecipeData();
                                    // Looks up the recipe named by tag 1 with request code 8, the
                                    // same code used for every recipe request in this class.
                                    RemoteRecord remote = remoteServer.remoteRequest(clientId, 8,
                                            DatabaseMethod.GET, rkey, rdata);
                                    rdata = (WSBRecipeData) remote.data;
                                    // a1 is the first hopper index for this device and a2 is one
                                    // past the last. Row ndx2 shows hopper a1 + ndx2.
                                    int a1 = devType.getMinComponent(), a2 = a1 + devType.getComponentCount();
                                    // A -4 result, which wsbChoice_Selected reports as a recipe
                                    // not found, blanks the description and materials. Other
                                    // non-zero results leave them as they were.
                                    if (remote.result == -4) {
                                        this.currentRecipeDesc.setText("");
                                        for (int ndx2 = 0; ndx2 < 12; ++ndx2) {
                                            this.currentMaterialValue[ndx2].setText("");
                                        }
                                    } else if (remote.result == 0) {
                                        this.currentRecipeDesc.setText(rdata.getDesc().trim());
                                        for (int ndx2 = 0, ndx3 = a1; ndx3 < a2; ++ndx2, ++ndx3) {
                                            this.currentMaterialValue[ndx2].setText(rdata.getMatCode(ndx3).trim());
                                        }
                                    }
                                    // Reads the blender's live types and settings for this id.
                                    // They are shown only when the read succeeds.
                                    RemoteGetSettings rsets = this.remoteServer.remoteGetSettings(refId);
                                    if (rsets.result) {
                                        MaterialType[] types = rsets.types;
                                        short[] sets = rsets.settings;
                                        for (int ndx2 = 0, ndx3 = a1; ndx3 < a2; ++ndx2, ++ndx3) {
                                            switch (types[ndx3]) {
                                                case REGRIND:
                                                    this.currentTypeValue[ndx2].setText(getMsg("Regrind"));
                                                    break;
                                                case NATURAL:
                                                    this.currentTypeValue[ndx2].setText(getMsg("Natural"));
                                                    break;
                                                case ADDITIVE:
                                                    this.currentTypeValue[ndx2].setText(getMsg("Additive"));
                                                    break;
                                                case COLOR:
                                                    this.currentTypeValue[ndx2].setText(getMsg("Color"));
                                                    break;
                                                default:
                                                    this.currentTypeValue[ndx2].setText("");
                                                    break;
                                            }
                                            if (types[ndx3] != MaterialType.OFF) {
                                                // Natural settings are divided by the XT factor
                                                // alone and other types by ten times it. For
                                                // example, additive 25 with factor 1 gives t = 10
                                                // and "2.5", and natural 250 with factor 10 gives
                                                // "25.0".
                                                int t = xtSets[ndx3];
                                                if (types[ndx3] != MaterialType.NATURAL) {
                                                    t = xtSets[ndx3] * 10;
                                                }

                                                double d = (double) sets[ndx3] / t;
                                                // The divisor picks the number of decimals: 10 gives
                                                // one and 10000 gives four. Any divisor not listed,
                                                // including 1, is shown with none.
                                                switch (t) {
                                                    default:
                                                        this.currentSettingValue[ndx2].setText(this.nf[0].format(d));
                                                        break;
                                                    case 10:
                                                        this.currentSettingValue[ndx2].setText(this.nf[1].format(d));
                                                        break;
                                                    case 100:
                                                        this.currentSettingValue[ndx2].setText(this.nf[2].format(d));
                                                        break;
                                                    case 1000:
                                                        this.currentSettingValue[ndx2].setText(this.nf[3].format(d));
                                                        break;
                                                    case 10000:
                                                        this.currentSettingValue[ndx2].setText(this.nf[4].format(d));
                                                        break;
                                                }
                                                // A white background means no XT adjustment and
                                                // yellow means adjusted.
                                                if (xtSets[ndx3] == 1) {
                                                    this.currentSettingValue[ndx2].setBackground(Color.WHITE);
                                                } else if (xtSets[ndx3] > 1) {
                                                    this.currentSettingValue[ndx2].setBackground(Color.YELLOW);
                                                }
                                            } else {
                                                this.currentSettingValue[ndx2].setText("");
                                            }
                                        }
                                    }
                                    // Returning here skips the append step below, because the item
                                    // has already been placed.
                                    return;
                                }
                            } else if (sel) {
                                this.clearScreen();
                            }
                            break;
                        }
                    }
                    // The scan passed every existing id, so an online blender whose id is larger
                    // than all of them is appended at the end.
                    if (ndx >= cnt && state == DeviceState.ON_LINE) {
                        wsbChoice.insertItemAt(Util.pad(String.valueOf(refId), 4) + Util.pad(data.getDesc(), 75),
                                ndx);
                    }
                } else if (code == 8) {
                    // A recipe record changed. It is added to the list as name followed by trimmed
                    // description, the same format loadRecipeList uses.
                    WSBRecipeKey rkey1 = (WSBRecipeKey) action.getKey();
                    WSBRecipeData rdata1 = (WSBRecipeData) action.getData();
                    String newItem = rkey1.getName() + rdata1.getDesc().trim();
                    Util.addItem(this.recipeList, newItem, 20);
                }
            } else if (m == DatabaseMethod.DELETE) {
                // A deleted blender clears the screen if its id is the selected item's id. The
                // first matching item is then removed.
                if (code == 0) {
                    BlenderKey key = (BlenderKey) action.getKey();
                    int delId = key.getId();
                    String item = String.valueOf(delId);
                    if (this.wsbChoice.getSelectedIndex() > 0) {
                        int selIdx = this.wsbChoice.getSelectedIndex();
                        String desc = this.wsbChoice.getItemAt(selIdx);
                        if (Integer.parseInt(desc.substring(0, 3).trim()) == delId) {
                            this.clearScreen();
                        }
                    }
                    int nItems = this.wsbChoice.getItemCount();
                    for (int ndx = 1; ndx < nItems; ++ndx) {
                        String desc = this.wsbChoice.getItemAt(ndx);
                        if (Integer.parseInt(desc.substring(0, 3).trim()) == delId) {
                            this.wsbChoice.removeItemAt(ndx);
                            return;
                        }
                    }
                } else if (code == 8) {
                    // A deleted recipe is removed from the list by its trimmed name.
                    WSBRecipeKey rkey2 = (WSBRecipeKey) action.getKey();
                    String item = rkey2.getName().trim();
                    Util.deleteItem(this.recipeList, item);
                }
            } else if (m == DatabaseMethod.ACTION) {
                // Live shadow data with action code 123 refreshes the type and setting cells of
                // the left column, but only for the selected blender.
                if (code == 123) {
                    ShadowBlender sdata = (ShadowBlender) action.getData();
                    if (this.selectedId == sdata.getId()) {
                        int a1 = devType.getMinComponent(), a2 = a1 + devType.getComponentCount();
                        int[] xt = sdata.getXtSettings();
                        // ndx1 walks all 12 rows while ndx2 is the hopper index. Rows at or past
                        // a2 are not touched.
                        for (int ndx1 = 0, ndx2 = a1; ndx1 < 12; ++ndx1, ++ndx2) {
                            if (ndx2 < a2) {
                                switch (sdata.getHopperType(ndx2)) {
                                    case REGRIND:
                                        this.currentTypeValue[ndx1].setText(getMsg("Regrind"));
                                        break;
                                    case NATURAL:
                                        this.currentTypeValue[ndx1].setText(getMsg("Natural"));
                                        break;
                                    case ADDITIVE:
                                        this.currentTypeValue[ndx1].setText(getMsg("Additive"));
                                        break;
                                    case COLOR:
                                        this.currentTypeValue[ndx1].setText(getMsg("Color"));
                                        break;
                                    // OFF and any other unlisted type blanks both cells and skips
                                    // the scaling step.
                                    default:
                                        this.currentTypeValue[ndx1].setText("");
                                        this.currentSettingValue[ndx1].setText("");
                                        continue;
                                }
                                // An XT factor of 0 means unadjusted and is used as 1, which keeps
                                // the divisor non-zero.
                                if (xt[ndx2] == 0) {
                                    xt[ndx2] = 1;
                                }
                                // Same scaling as the blender-update branch: natural by the
                                // factor, others by ten times it. For example, colour 125 with
                                // factor 10 gives t = 100 and "1.25".
                                int t = xt[ndx2];
                                if (sdata.getHopperType(ndx2) != MaterialType.NATURAL) {
                                    t = xt[ndx2] * 10;
                                }

                                double d = (double) sdata.getHopperSetting(ndx2) / t;
                                switch (t) {
                                    default:
                                        this.currentSettingValue[ndx1].setText(this.nf[0].format(d));
                                        break;
                                    case 10:
                                        this.currentSettingValue[ndx1].setText(this.nf[1].format(d));
                                        break;
                                    case 100:
                                        this.currentSettingValue[ndx1].setText(this.nf[2].format(d));
                                        break;
                                    case 1000:
                                        this.currentSettingValue[ndx1].setText(this.nf[3].format(d));
                                        break;
                                    case 10000:
                                        this.currentSettingValue[ndx1].setText(this.nf[4].format(d));
                                        break;
                                }
                                if (xt[ndx2] == 1) {
                                    this.currentSettingValue[ndx1].setBackground(Color.WHITE);
                                } else if (xt[ndx2] > 1) {
                                    this.currentSettingValue[ndx1].setBackground(Color.YELLOW);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {type label, formatted setting} for one hopper. Here t is the XT factor; for
     * non-natural types it is multiplied by 10 to form the divisor.
     */
    private String[] getDisplays(MaterialType type, short value, int t) {
        String[] disps = new String[2];
        double d;
        if (type != MaterialType.NATURAL) {
            t = t * 10;
        }

        // For example, additive 35 with factor 1 gives 3.5 and natural 1200 with factor 100 gives
        // 12.00. Divisors other than 1, 10, 100 and 1000 leave disps[1] null.
        d = (double) value / t;
        switch (t) {
            case 1:
                disps[1] = this.nf[0].format(d);
                break;
            case 10:
                disps[1] = this.nf[1].format(d);
                break;
            case 100:
                disps[1] = this.nf[2].format(d);
                break;
            case 1000:
                disps[1] = this.nf[3].format(d);
                break;
        }
        switch (type) {
            case REGRIND:
                disps[0] = getMsg("Regrind");
                break;
            case NATURAL:
                disps[0] = getMsg("Natural");
                break;
            case ADDITIVE:
                disps[0] = getMsg("Additive");
                break;
            case COLOR:
                disps[0] = getMsg("Color");
                break;
            // OFF and any other unlisted type gets an empty label.
            default:
                disps[0] = "";
                break;
        }
        return disps;
    }

    /**
     * Reverses showButton_Clicked: the list is hidden, the fields that share its grid cells are
     * shown again, and the button label and command switch back.
     */
    private void hideButton_Clicked() {
        this.listPane.setVisible(false);
        this.recipeListLabel.setVisible(false);
        this.recipeButton.setText(getMsg("Select Recipes"));
        this.recipeButton.setActionCommand(RECIPE_SHOW);
        this.workOrderField.setVisible(true);
        this.workorderLabel.setVisible(true);
        this.operatorField.setVisible(true);
        this.operatorLabel.setVisible(true);
        this.wsbNumberLabel.setVisible(true);
        this.wsbChoice.setVisible(true);
    }

    /**
     * Rebuilds the combo from the server. The placeholder goes first, then each online blender as
     * a 4-wide id and a 75-wide description, so the first three characters parse as the id.
     */
    private void loadBlenderList() {
        try {
            final String select = getMsg("Select Blender");
            wsbChoice.removeAllItems();
            wsbChoice.addItem(select);
            BlenderKey key = new BlenderKey();
            BlenderData data = new BlenderData();
            // Filters on ids greater than a fresh key's id. The same id format is parsed wherever
            // an item is read.
            GenericFilter f = new GenericFilter(key, data, "id > " + key.getId(), 255);
            QueryResult result = remoteServer.multiRequest(clientId, 0, f);
            // On a failed or empty query only the placeholder remains.
            if (result.result != 0 || result.size() < 1) {
                return;
            }
            for (G2Record r : (Iterable<G2Record>) result) {
                key = (BlenderKey) r.key;
                data = (BlenderData) r.data;
                if (data.getState() == DeviceState.ON_LINE) {
                    wsbChoice.addItem(Util.pad(String.valueOf(key.getId()), 4) + Util.pad(data.getDesc(), 75));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the recipe list page by page with only the recipes that isValidRecipe accepts for the
     * current devType.
     */
    private void loadRecipeList() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ((DefaultListModel<String>) this.recipeList.getModel()).clear();
        try {
            WSBRecipeKey rkey = new WSBRecipeKey();
            WSBRecipeData rdata = new WSBRecipeData();
            GenericFilter f = new GenericFilter(rkey, rdata, "recipe>\"" + rkey.getName() + "\"", 100);
            QueryResult result = this.remoteServer.multiRequest(this.clientId, 8, f);
            // Each page continues after the last recipe name of the previous page
            for (; result.result == 0 && result.size() > 0; result = this.remoteServer
                    .multiRequest(this.clientId, 8,
                            new GenericFilter(rkey, rdata, "recipe>\"" + rkey.getName() + "\"", 100))) {
                for (G2Record r : (Iterable<G2Record>) result) {
                    rkey = (WSBRecipeKey) r.key;
                    rdata = (WSBRecipeData) r.data;
                    // Records from every page are filtered, but rkey still advances to each
                    // record's name, so paging continues past filtered-out recipes.
                    if (isValidRecipe(rdata.getType(), this.devType)) {
                        String item = rkey.getName() + rdata.getDesc().trim();
                        Util.addItem(this.recipeList, item, 20);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached after an IOException, because the catch doesn't return.
        this.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Flips the flag and enables or disables the right-hand setting cells to match. It doesn't
     * write the setup record, so a later setup update can overwrite the choice.
     */
    private void noSettings_Clicked() {
        this.sendSettings = !this.sendSettings;
        this.newSettingLabel.setEnabled(this.sendSettings);
        for (JLabel newSettingValue1 : this.newSettingValue) {
            newSettingValue1.setEnabled(this.sendSettings);
        }
    }

    /**
     * Converts the edited cell text into an integer scaled by scale, where scale is 10 to the
     * power of its decimal count. For "1.25" with scale = 100 the result is 1 * 100 + 25 = 125. An
     * empty cell gives 0. The caller derives scale from the same text, so the fraction length
     * matches scale.
     */
    private int readScaledSetting(int scale) {
        // Reads the cell chosen by matIndex, the row the keypad is editing.
        String text = this.newSettingValue[this.matIndex].getText().trim();
        int value;

        if (text.length() == 0) {
            return 0;
        }

        if (scale == 1) {
            value = Integer.parseInt(text);
        } else {
            // The integer and fraction parts are joined. For "12.5" with scale 10, this gives 12 *
            // 10 + 5 = 125.
            int point = text.indexOf('.');
            value = Integer.parseInt(text.substring(0, point));
            value = value * scale + Integer.parseInt(text.substring(point + 1));
        }
        return value;
    }

    /**
     * Inverse of readScaledSetting: 125 with scale = 100 shows "1.25". A scale not in the cases is
     * shown with no decimals.
     */
    private void showScaledSetting(int value, int scale, int ndx) {
        // Divides back by scale and picks the formatter with matching decimals.
        double d = (double) value / scale;
        switch (scale) {
            default:
                this.newSettingValue[ndx].setText(this.nf[0].format(d));
                break;
            case 10:
                this.newSettingValue[ndx].setText(this.nf[1].format(d));
                break;
            case 100:
                this.newSettingValue[ndx].setText(this.nf[2].format(d));
                break;
            case 1000:
                this.newSettingValue[ndx].setText(this.nf[3].format(d));
                break;
            case 10000:
                this.newSettingValue[ndx].setText(this.nf[4].format(d));
                break;
        }
    }

    /**
     * Loads the named recipe into the right column and enables send when the lookup returns 0.
     * Other results leave the column unchanged.
     */
    private void showRecipe(String name) {
        int a1, a2;
        try {
            this.operatorField.setEnabled(true);
            this.workOrderField.setEnabled(true);
            // The shared recipeKey is reused as the lookup key. On success both shared fields are
            // replaced by the server's records.
            this.recipeKey.setName(name);
            RemoteRecord r = this.remoteServer.remoteRequest(this.clientId, 8,
                    DatabaseMethod.GET, this.recipeKey, this.recipeData);
            if (r.result == 0) {
                this.recipeKey = (WSBRecipeKey) r.key;
                this.recipeData = (WSBRecipeData) r.data;
                this.newRecipeName.setText(this.recipeKey.getName().trim());
                this.newRecipeDesc.setText(this.recipeData.getDesc().trim());
                // Recomputed from this recipe's XT values alone.
                this.yellowOnRight = false;
                a1 = this.devType.getMinComponent();
                a2 = a1 + this.devType.getComponentCount();
                // ndx1 is the display row and ndx2 the hopper index, which advances with it. Only
                // rows whose hopper is below a2 are filled.
                for (int ndx1 = 0, ndx2 = a1; ndx1 < 12; ++ndx1) {
                    if (ndx2 < a2) {
                        this.newNumberLabel[ndx1].setEnabled(true);
                        this.newSettingValue[ndx1].setBackground(Color.WHITE);

                        String material = this.recipeData.getMatCode(ndx2).trim();
                        // A blank material code shows an empty row but keeps the row enabled.
                        if (material.length() == 0) {
                            this.newMaterialValue[ndx1].setText("");
                            this.newTypeValue[ndx1].setText("");
                            this.newSettingValue[ndx1].setText("");
                        } else {
                            this.newMaterialValue[ndx1].setText(material);

                            // A stored XT of 0 is treated as 1, so getDisplays divides by a
                            // non-zero value.
                            short xt = this.recipeData.getXTSet(ndx2);
                            if (xt == 0) {
                                xt = 1;
                            }

                            String[] disps = this.getDisplays(this.recipeData.getMatType(ndx2), this.recipeData
                                    .getMatSet(ndx2), xt);
                            this.newTypeValue[ndx1].setText(disps[0]);
                            this.newSettingValue[ndx1].setText(disps[1]);
                            // An XT factor above 1 marks the setting yellow and sets
                            // yellowOnRight.
                            if (xt > 1) {
                                this.newSettingValue[ndx1].setBackground(Color.YELLOW);
                                this.yellowOnRight = true;
                            }
                        }
                    }
                    ++ndx2;
                }
                // Greys the material, type and setting cells from index a2 up to 11.
                for (int i = a2; i < 12; ++i) {
                    // Disable remaining components
                    this.newMaterialValue[i].setBackground(inactiveColor);
                    this.newTypeValue[i].setBackground(inactiveColor);
                    this.newSettingValue[i].setBackground(inactiveColor);
                }
                this.sendButton.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the lookup failed or threw, so the legend matches the current flags.
        this.updateExplanation();
    }

    /**
     * Recipe has been selected. Show on display.
     *
     * @param e
     *            Event that fired this method.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignores intermediate events while the selection is being dragged, so each choice loads
        // one recipe.
        if (e.getValueIsAdjusting()) {
            return;
        }
        String selected = this.recipeList.getSelectedValue();
        if (selected != null) {
            // List items are the name followed by the description. The first 20 characters are
            // taken as the name, which relies on names filling that width.
            this.showRecipe(selected.substring(0, 20).trim());
        }
    }

    /**
     * Parses an integer using English number formatting.
     *
     * @param str
     *            Integer string.
     * @return Equivalent integer value.
     * @throws ParseException
     *             The specified string is not a valid integer.
     */
    private int parseInt(String str) throws ParseException {
        // NumberFormat.parse reads from the start and stops at the first character it can't use.
        // English grouping means "1,200" gives 1200.
        return NumberFormat.getInstance(Locale.ENGLISH).parse(str.trim()).intValue();
    }

    /**
     * Parses a double using English number formatting.
     *
     * @param str
     *            Double string.
     * @return Equivalent double value.
     * @throws ParseException
     *             The specified string is not a valid double.
     */
    private double parseDouble(String str) throws ParseException {
        return NumberFormat.getInstance(Locale.ENGLISH).parse(str.trim()).doubleValue();
    }

    /**
     * Identifies if the recipe type that can be run on the device type.
     *
     * @param rtype
     *            Recipe type.
     * @param device
     *            Device type.
     * @return true - Recipe can run on this type. false - Recipe cannot run on
     *         this type.
     */
    private boolean isValidRecipe(RecipeType rtype, DeviceType device) {
        // A WSB device accepts WSB4 recipes only with 4 components and WSB12 recipes only with 12.
        // LIW recipes need an LIW device, MGF_PLUS recipes are accepted for every device, and MGF
        // recipes only for MGF.
        if (device.isWSB()) {
            int len = device.getComponentCount();
            if (rtype == RecipeType.WSB4 && len == 4) {
                return true;
            }
            if (rtype == RecipeType.WSB12 && len == 12) {
                return true;
            }
        }
        if (rtype == RecipeType.LIW && device.isLIW()) {
            return true;
        }
        if (rtype == RecipeType.MGF_PLUS) {
            return true;
        }
        return device == DeviceType.MGF && rtype == RecipeType.MGF;
    }

    /**
     * Turns the right column back into per-hopper types, scaled short settings and XT divisors,
     * checks them, asks for confirmation, sets the operator, work order and recipe tags, and then
     * sends the recipe if settings are enabled.
     */
    private void sendButton_Clicked() {
        try {
            // The kind flags drive the regrind and natural checks. allZeros stays true until any
            // row has a recognised type.
            boolean regrindSelected = false, naturalSelected = false;
            boolean additiveSelected = false, allZeros = true;
            // Per-hopper XT divisor parsed from the number of decimals typed; 0 means no XT
            // adjustment.
            int[] xtSettings = new int[12];
            int a1, a2, displayNdx = 0, storageNdx = 0;
            double total = 0;
            // Indexed by hopper, 0 to 11. Hoppers outside the device's range stay OFF with 0.
            MaterialType types[] = new MaterialType[12];
            short[] sets = new short[12];
            double[] values = new double[sets.length];
            String str, num, setting;
            int flen, intdigits, k;
            boolean decimal;

            Arrays.fill(types, MaterialType.OFF);
            Arrays.fill(sets, (short) 0);
            Arrays.fill(values, 0.0);
            Arrays.fill(xtSettings, 0);

            a1 = this.devType.getMinComponent();
            a2 = a1 + this.devType.getComponentCount();
            // storageNdx walks all 12 hoppers, while displayNdx advances only inside a1..a2. With
            // a1 = 4 and four components, hoppers 4 to 7 are read from rows 0 to 3.
            for (int ndx = 0; ndx < 12; ++ndx) {
                if (ndx >= a1 && ndx < a2) {
                    // The type comes back from its localized label. Text that matches no label
                    // leaves the hopper OFF, and Color counts as additive.
                    str = this.newTypeValue[displayNdx].getText().trim();
                    if (str.equals(getMsg("Regrind"))) {
                        types[storageNdx] = MaterialType.REGRIND;
                        regrindSelected = true;
                        allZeros = false;
                    } else if (str.equals(getMsg("Natural"))) {
                        types[storageNdx] = MaterialType.NATURAL;
                        naturalSelected = true;
                        allZeros = false;
                    } else if (str.equals(getMsg("Additive"))) {
                        types[storageNdx] = MaterialType.ADDITIVE;
                        additiveSelected = true;
                        allZeros = false;
                    } else if (str.equals(getMsg("Color"))) {
                        types[storageNdx] = MaterialType.COLOR;
                        additiveSelected = true;
                        allZeros = false;
                    }

                    // The digits are collected into num, and the last non-digit (the decimal
                    // point) sets intdigits. For "12.5", num is "125" and intdigits is 2.
                    setting = this.newSettingValue[displayNdx].getText().trim();
                    flen = setting.length();

                    num = "";
                    decimal = false;
                    intdigits = -1;
                    k = 0;
                    for (; k < setting.length(); ++k) {
                        if (!Character.isDigit(setting.charAt(k))) {
                            decimal = true;
                            intdigits = k;
                        } else {
                            num = num + setting.charAt(k);
                        }
                    }

                    // Without a point, intdigits becomes flen - 1, so flen - intdigits is 1 and
                    // the XT divisor becomes 0.
                    if (intdigits == -1) {
                        intdigits = flen - 1;
                    }

                    // flen - intdigits is the number of decimals plus one. "12.5" gives 2: natural
                    // uses XT 10 and the others 0. "1.25" gives 3: natural uses 100 and the others
                    // 10. Three decimals give 100 for any type.
                    switch (flen - intdigits) {
                        case 2:
                            if (types[storageNdx] == MaterialType.NATURAL) {
                                xtSettings[storageNdx] = 10;
                            } else {
                                xtSettings[storageNdx] = 0;
                            }
                            break;
                        case 3:
                            if (types[storageNdx] == MaterialType.NATURAL) {
                                xtSettings[storageNdx] = 100;
                            } else {
                                xtSettings[storageNdx] = 10;
                            }
                            break;
                        case 4:
                            xtSettings[storageNdx] = 100;
                            break;
                        default:
                            xtSettings[storageNdx] = 0;
                            break;
                    }

                    // Settings are stored as integers. Natural settings, or text with digits after
                    // the point, keep their digits as they are; other whole values gain the
                    // implied decimal. Additive "5" or "5." gives 50, "2.5" gives 25 and natural
                    // "25" gives 25.
                    if (setting.length() > 0) {
                        if (num.length() > 0) {
                            str = num;
                            if ((decimal && intdigits != setting.length() - 1)
                                    || types[storageNdx] == MaterialType.NATURAL) {
                                sets[storageNdx] = (short) this.parseInt(str);
                            } else {
                                sets[storageNdx] = (short) (this.parseInt(str) * 10);
                            }
                            // The real value is kept so that the regrind total can be checked
                            // against 100.
                            values[storageNdx] = this.parseDouble(setting);
                        }
                    }
                    if (types[storageNdx] == MaterialType.REGRIND) {
                        total += values[storageNdx];
                    }
                    ++displayNdx;
                }
                ++storageNdx;
            }

            // The checks run in order: no material, regrind total over 100, the regrind-only rule,
            // then the natural rule. Each shows a message and stops the send.
            if (allZeros) {
                G2Client.showMessage(getMsg("Attention"),
                        getMsg("Recipe must have at least one material."), getMsg("Okay"));
                return;
            } else if (total > 100) {
                G2Client.showMessage(getMsg("Attention"),
                        getMsg("The total of all Regrind settings must not exceed 100.0"),
                        getMsg("Okay"));
                return;
            }

            // These totals sum the scaled integer settings, so only whether they are zero matters
            // below.
            float naturalTotal = 0, additiveTotal = 0;
            for (int ndx = 0; ndx < 12; ++ndx) {
                if (types[ndx] == MaterialType.NATURAL) {
                    naturalTotal += sets[ndx];
                }
                if (types[ndx] == MaterialType.ADDITIVE || types[ndx] == MaterialType.COLOR) {
                    additiveTotal += sets[ndx];
                }
            }

            // When regrind is present and no natural or additive setting is non-zero, the regrind
            // settings must total 99 to 100. Regrind 60 + 40 passes; 50 + 40 stops the send.
            if ((regrindSelected)
                    && ((!additiveSelected && !naturalSelected) || (naturalTotal == 0 && additiveTotal == 0))
                    && (total < 99 || total > 100)) {
                G2Client.showMessage(getMsg("Attention"),
                        getMsg("If all types are Regrind,")
                                + " " + getMsg("then the settings must add up to 99.9 - 100.0."),
                        getMsg("Okay"));
                return;
            } else if ((devType == DeviceType.WSB12_12
                    || devType == DeviceType.WSB88_12
                    || devType == DeviceType.WSB88_TS)
                    && additiveTotal != 0 && naturalTotal == 0) {
                G2Client.showMessage(getMsg("Attention"),
                        getMsg("The total of all Natural settings cannot be 0."), getMsg("Okay"));
                return;
            }

            // A zero setting on an active hopper only warns; the send goes on after the first such
            // warning.
            for (int i = 0; i < sets.length; ++i) {
                if (sets[i] == 0 && types[i] != MaterialType.OFF) {
                    G2Client.showMessage(getMsg("Warning"),
                            getMsg("About to download a setting of zero"),
                            getMsg("OK"));
                    break;
                }
            }

            int recipeNum = 0;

            // XT support is checked only when the blender reports itself online.
            VersionInfo version = this.remoteServer.getVersion(this.selectedId);
            if (version.state == DeviceState.ON_LINE) {
                boolean support = ChipVersion.isCommandImplemented(Mlan.SET_PARAMETER, version.version);

                // A blender whose chip lacks SET_PARAMETER can't take any XT divisor, so any
                // non-zero entry stops the send.
                if (!support
                        && (xtSettings[0] > 0 ||
                        xtSettings[1] > 0 ||
                        xtSettings[2] > 0 ||
                        xtSettings[3] > 0 ||
                        xtSettings[4] > 0 ||
                        xtSettings[5] > 0 ||
                        xtSettings[6] > 0 ||
                        xtSettings[7] > 0 ||
                        xtSettings[8] > 0 ||
                        xtSettings[9] > 0 ||
                        xtSettings[10] > 0 ||
                        xtSettings[11] > 0)) {
                    G2Client.showMessage(getMsg("Warning"),
                            getMsg("The recipe you are downloading requires an XT \n"
                                    + "parameter adjustment (highlighted in yellow).  The \n"
                                    + "currently selected blender does not support XT \n"
                                    + "parameter adjustment. You must adjust the recipe \n"
                                    + "settings to exclude XT adjustments before continuing \n"
                                    + "with the download."),
                            getMsg("OK"));
                    return;
                }
            }

            // A return of 2, the second button, cancels the send.
            if (G2Client.showMessage(getMsg("Warning"),
                    getMsg("About to download recipe. Continue?"),
                    getMsg("Yes"), getMsg("No")) == 2) {
                return;
            }

            // The blender's cached XT factors, defaulting to 1, used for the difference warning
            // below.
            int[] xtSets = this.remoteServer.getXtCache(this.selectedId);
            if (xtSets == null) {
                xtSets = new int[12];
                Arrays.fill(xtSets, 1);
            }
            str = this.newRecipeName.getText().trim();
            boolean diff = false;

            // The recipe number comes from the named recipe record, or 0 when that lookup doesn't
            // return 0.
            this.recipeKey.setName(str);
            RemoteRecord r = this.remoteServer.remoteRequest(this.clientId, 8,
                    DatabaseMethod.GET, this.recipeKey, this.recipeData);
            if (r.result == 0) {
                recipeNum = ((WSBRecipeData) r.data).getNum();
            }

            for (int ndx1 = 0, ndx2 = a1; ndx2 < a2; ++ndx1, ++ndx2) {
                if (this.newMaterialValue[ndx1].getText().length() > 0) {
                    // Recipe XT 0 and blender XT 1 both mean unadjusted, so that pair is not a
                    // difference. Recipe 10 against a cache of 1 is, so a warning is shown.
                    if (xtSettings[ndx2] != xtSets[ndx2] && (xtSettings[ndx2] != 0 || xtSets[ndx2] != 1)) {
                        diff = true;
                    }
                }
            }

            if (diff) {
                G2Client.showMessage(getMsg("Warning"),
                        getMsg("XT setting(s) in the recipe differ from setting(s) in the blender. XT will be adjusted to match recipe."),
                        getMsg("OK"));
            }

            // On an MGF device hopper 11 never carries an XT divisor. A divisor below 10
            // multiplies its setting by ten instead.
            if (this.devType == DeviceType.MGF) {
                if (xtSettings[11] < 10) {
                    sets[11] = (short) (sets[11] * 10);
                }
                xtSettings[11] = 0;
            }

            // Compares the blender's material codes with the last loaded recipeData over the
            // device's hopper range.
            boolean changed = false;
            for (int ndx1 = 0, ndx2 = a1; ndx2 < a2; ++ndx1, ++ndx2) {
                if (!this.blenderData.getMatCode(ndx2).trim().equals(this.recipeData.getMatCode(ndx2).trim())) {
                    changed = true;
                    break;
                }
            }

            String recipeName = str;

            // The tag text is normalised for logging, and numeric forms are parsed for the device
            // download.
            String operator = Util.normalizeLogTagValue(this.operatorField.getText());
            String workorder = Util.normalizeLogTagValue(this.workOrderField.getText());
            int opNum = Util.parseTagForDevice(operator);
            int woNum = Util.parseTagForDevice(workorder);
            // Clear the send fields
            this.clearSendFields();

            this.eventCounter = this.eventCounter + 1;

            String connId = null;
            if (this.sendSettings) {
                // The connection id joins the local host's InetAddress text, this class name and
                // the counter, for example host/address plus the class name plus "3". It stays
                // null when settings are not sent.
                connId = InetAddress.getLocalHost() + this.getClass().getName() + this.eventCounter;
            }
            boolean rerun = false;
            // Tag 2 is the operator, tag 3 the work order and tag 1 the recipe name. A failed tag
            // write shows an error but doesn't stop the download.
            rerun |= !this.remoteServer.remoteSetTag(this.clientId, this.selectedId, (short) 2, operator, connId);
            rerun |= !this.remoteServer.remoteSetTag(this.clientId, this.selectedId, (short) 3, workorder, connId);
            if (changed || recipeName != null) {
                rerun |= !this.remoteServer.remoteSetTag(this.clientId, this.selectedId, (short) 1, recipeName, connId);
            }
            if (rerun) {
                G2Client.showMessage(getMsg("Error"),
                        getMsg("Error downloading settings."), getMsg("Okay"));
            }

            boolean download;
            // Settings are downloaded only when enabled. A chip with SET_PARAMETER gets the XT
            // divisors as well; otherwise the recipe is sent without them.
            if (this.sendSettings) {
                if (ChipVersion.isCommandImplemented(Mlan.SET_PARAMETER, version.version)) {
                    download = this.remoteServer.sendRecipeWithTags(this.clientId, this.selectedId, types,
                            sets, xtSettings, recipeNum, opNum, woNum, connId);
                } else {
                    download = this.remoteServer.sendRecipe(this.clientId, this.selectedId, types, sets,
                            recipeNum, opNum, woNum, connId);
                }
                // A successful send adds a row to the event monitor, keyed by the connection id,
                // with the recipe name and blender id.
                if (download) {
                    G2Client.get().getEventMonitor().addRow(
                            new KeyCell(new ResponseKey(connId, 7)),
                            new JLabel(new ImageIcon(Objects.requireNonNull(this.getClass().getResource(RECIPE_GIF)))),
                            new JLabel(str, SwingConstants.CENTER),
                            new JLabel("" + this.selectedId),
                            new StatusCell());
                } else {
                    G2Client.showMessage(getMsg("Download Settings Error."),
                            getMsg("Error downloading settings."), getMsg("Okay"));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            G2Client.showMessage(getMsg("Error"),
                    getMsg("Error downloading settings.") + "1:" + e.getMessage(),
                    getMsg("Okay"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            G2Client.showMessage(getMsg("Error"),
                    getMsg("Error downloading settings.") + "2:" + e.getMessage(),
                    getMsg("Okay"));
        } catch (Exception e) {
            e.printStackTrace();
            G2Client.showMessage(getMsg("Error"),
                    getMsg("Error downloading settings.") + "3:" + e.getMessage(),
                    getMsg("Okay"));
        }
    }

    /**
     * A new remote server reference has been selected. Clear display and load
     * item list box with new reference data.
     *
     * @param connection
     *            A new remote server connection.
     */
    @Override
    public final void setRemoteServer(ServerConnection connection) {
        // The screen is cleared before the new server and client id are stored. The blender list
        // is reloaded only when a server is present.
        this.clearScreen();
        this.clientId = connection.clientId;
        this.remoteServer = connection.server;
        if (this.remoteServer != null) {
            this.loadBlenderList();
        }
    }

    /**
     * The recipe list covers the same grid cells as the combo and operator/work order fields, so
     * those are hidden first. The list is reloaded each time it is shown.
     */
    private void showButton_Clicked() {
        this.wsbNumberLabel.setVisible(false);
        this.wsbChoice.setVisible(false);
        this.workOrderField.setVisible(false);
        this.workorderLabel.setVisible(false);
        this.operatorField.setVisible(false);
        this.operatorLabel.setVisible(false);
        this.recipeButton.setText(getMsg("Hide Recipes"));
        this.recipeButton.setActionCommand(RECIPE_HIDE);

        // Show hidden fields
        this.listPane.setVisible(true);
        this.recipeListLabel.setVisible(true);
        this.loadRecipeList();
    }

    /**
     * Updates visibility of the xt adjustment explanation label.
     */
    private void updateExplanation() {
        // The legend shows whenever either column has a yellow setting.
        this.yellowExplan.setVisible((this.yellowOnLeft || this.yellowOnRight));
    }

    /**
     * Loads the chosen blender's record, recipe and live settings into the left column and
     * prepares the right column's backgrounds. Any failed read shows a message and clears the
     * screen.
     */
    private void wsbChoice_Selected() {
        boolean failure = false;

        // The placeholder means no blender is selected, so everything is reset.
        if (this.wsbChoice.getSelectedIndex() == 0) {
            this.clearScreen();
            return;
        }

        try {
            this.copyButton.setEnabled(true);
            this.recipeButton.setEnabled(true);

            this.yellowOnLeft = false;

            this.yellowOnRight = false;

            String name = this.wsbChoice.getItemAt(this.wsbChoice.getSelectedIndex());
            if (name == null) {
                return;
            }
            // The id is the first three characters of the item. A NumberFormatException here ends
            // the method silently through the empty catch.
            this.selectedId = Short.parseShort(name.substring(0, 3).trim());
            BlenderKey key = new BlenderKey(this.selectedId);
            this.blenderData = new BlenderData();
            RemoteRecord r = this.remoteServer.remoteRequest(this.clientId, 0, DatabaseMethod.GET,
                    key, this.blenderData);
            if (r.result != 0) {
                failure = true;
            } else {
                this.blenderData = (BlenderData) r.data;
                // devType is set here, and the row mapping, recipe filter and send checks all
                // follow it.
                this.devType = this.blenderData.getDeviceType();
                this.currentRecipeName.setText(this.blenderData.getTagValue(1).trim());
                this.workOrderField.setText(this.blenderData.getTagValue(3).trim());
                this.operatorField.setText(this.blenderData.getTagValue(2).trim());
                // The recipe is looked up only when the blender reports a current recipe name.
                if (this.currentRecipeName.getText().length() > 0) {
                    this.recipeKey = new WSBRecipeKey(this.currentRecipeName.getText());
                    this.recipeData = new WSBRecipeData();
                    r = this.remoteServer.remoteRequest(this.clientId, 8, DatabaseMethod.GET,
                            this.recipeKey, this.recipeData);
                    this.recipeKey = (WSBRecipeKey) r.key;
                    this.recipeData = (WSBRecipeData) r.data;
                    // A missing recipe shows a message in the description but doesn't count as a
                    // failure.
                    if (r.result == -4) {
                        this.currentRecipeDesc.setText(getMsg("Recipe NOT found in database"));
                    } else if (r.result != 0) {
                        failure = true;
                    } else {
                        this.currentRecipeDesc.setText(this.recipeData.getDesc().trim());
                    }
                } else {
                    this.currentRecipeDesc.setText("");
                }

                if (!failure) {
                    // Get XT settings to highlight XT-adjusted values
                    int[] xtSets = this.remoteServer.getXtCache(this.selectedId);
                    // Without an XT cache every factor is taken as 1.
                    if (xtSets == null) {
                        xtSets = new int[12];
                        Arrays.fill(xtSets, 1);
                    }
                    // A cached 0 is read as 1, an unadjusted factor, so the checks below and
                    // getDisplays see 1.
                    for (int i = 0; i < xtSets.length; ++i) {
                        if (xtSets[i] == 0) {
                            xtSets[i] = 1;
                        }
                    }

                    // Live types and settings, read by the selected id.
                    RemoteGetSettings rsets = this.remoteServer.remoteGetSettings(this.selectedId);
                    MaterialType types[] = rsets.types;
                    short[] sets = rsets.settings;
                    if (!rsets.result) {
                        failure = true;
                    } else {
                        int a1 = this.devType.getMinComponent(), a2 = a1 + this.devType.getComponentCount(),
                                ndx1 = 0, ndx2 = a1;
                        // ndx1 is the display row and ndx2 the hopper index. ndx1 ends at the
                        // component count, where the greying loop starts.
                        for (; ndx2 < a2; ++ndx1, ++ndx2) {
                            String[] disps = this.getDisplays(types[ndx2], sets[ndx2], xtSets[ndx2]);
                            this.currentNumberLabel[ndx1].setEnabled(true);
                            if (this.currentRecipeName.getText().length() > 0) {
                                this.currentMaterialValue[ndx1].setText(this.recipeData.getMatCode(ndx2).trim());
                                this.currentMaterialValue[ndx1].setBackground(Color.WHITE);
                                this.newMaterialValue[ndx1].setBackground(Color.WHITE);
                            } else {
                                this.currentMaterialValue[ndx1].setText("");
                            }
                            this.currentTypeValue[ndx1].setText(disps[0]);
                            this.currentTypeValue[ndx1].setBackground(Color.WHITE);
                            this.newTypeValue[ndx1].setBackground(Color.WHITE);
                            // OFF hoppers show their type label but no setting.
                            if (types[ndx2] == MaterialType.OFF) {
                                this.currentSettingValue[ndx1].setText("");
                            } else {
                                this.currentSettingValue[ndx1].setText(disps[1]);
                            }
                            this.currentSettingValue[ndx1].setBackground(Color.WHITE);
                            this.newSettingValue[ndx1].setBackground(Color.WHITE);
                            // For an XT-adjusted hopper, the left cell turns yellow only when the
                            // recipe's setting there is positive. The right cell turns yellow only
                            // when it already holds text.
                            if (xtSets[ndx2] != 1) {
                                if (this.recipeData.getMatSet(ndx2) > 0) {
                                    this.currentSettingValue[ndx1].setBackground(Color.YELLOW);
                                    this.yellowOnLeft = true;
                                }
                                if (this.newSettingValue[ndx1].getText().equals("")) {
                                    this.newSettingValue[ndx1].setBackground(Color.WHITE);
                                } else {
                                    this.yellowOnRight = true;
                                    this.newSettingValue[ndx1].setBackground(Color.YELLOW);
                                }
                            }
                        }

                        // Rows past the device's component count are disabled and greyed in both
                        // columns.
                        for (int k = ndx1; k < this.currentNumberLabel.length; ++k) {
                            // Disable remaining components
                            this.currentNumberLabel[k].setEnabled(false);

                            this.currentMaterialValue[k].setText("");
                            this.currentMaterialValue[k].setBackground(inactiveColor);
                            this.currentTypeValue[k].setText("");
                            this.currentTypeValue[k].setBackground(inactiveColor);
                            this.currentSettingValue[k].setText("");
                            this.currentSettingValue[k].setBackground(inactiveColor);
                            this.currentSettingValue[k].setForeground(G2Prefs.FIELD_FG);
                            this.newNumberLabel[k].setEnabled(false);
                            this.newMaterialValue[k].setText("");
                            this.newMaterialValue[k].setBackground(inactiveColor);
                            this.newTypeValue[k].setText("");
                            this.newTypeValue[k].setBackground(inactiveColor);
                            this.newSettingValue[k].setText("");
                            this.newSettingValue[k].setBackground(inactiveColor);
                            this.newSettingValue[k].setForeground(G2Prefs.FIELD_FG);
                        }
                    }
                }
            }
            if (failure) {
                G2Client.showMessage(getMsg("Communication Error."),
                        getMsg("Error accessing current settings."), getMsg("Okay"));
                this.clearScreen();
            }
        } catch (NumberFormatException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after success, failure or a caught exception, so the legend follows the flags.
        this.updateExplanation();
    }

    /**
     * Captures keyboard releases from text components and manages key events.
     *
     * @param e
     *            Event that fired this method.
     */
    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Captures keyboard typing keys from text components and manages key
     * events.
     *
     * @param e
     *            Event that fired this method.
     */
    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Captures keyboard down keys from text components and manages key events.
     *
     * @param e
     *            Event that fired this method.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // Enter on a focused, enabled copy button acts like clicking it.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (e.getComponent() == this.copyButton && this.copyButton.isEnabled()) {
                this.copyButton_Clicked();
            }
        }
    }

    /**
     * Clear the setting for the selected material location.
     */
    @Override
    public void keyCEButton_Clicked() {
        // Entering free-form mode lets the next digits and the dot build a new value from an empty
        // cell.
        this.reset = true;

        this.newSettingValue[this.matIndex].setText("");
        this.newSettingValue[this.matIndex].setBackground(Color.WHITE);
    }

    /**
     * Update current setting with provided key value. Entries are managed by
     * Natural, Additive, Regrind (4 comp), and Regrind (12 comp).
     *
     * @param aKey
     *            Numeric key value.
     */
    @Override
    public void keyDigitButton_Clicked(int aKey) {
        // Appends a digit to the cell at matIndex. In free-form mode the result depends on the
        // text so far, the material type and the device. Otherwise the value shifts left while
        // keeping its current number of decimals.
        int b;
        String scale, word = "";
        String prev = "";

        // A null text is treated as an empty cell in free-form mode.
        if (this.newSettingValue[this.matIndex].getText() == null) {
            this.reset = true;
        } else {
            prev = this.newSettingValue[this.matIndex].getText().trim();
        }

        if (this.reset) {
            if (prev.length() == 0) {
                this.newSettingValue[this.matIndex].setText("" + aKey);
            } else if (prev.equals(".")) {
                this.newSettingValue[this.matIndex].setText("0." + aKey);
            } else {
                // Digits without the point form b, the value with the new digit appended, kept to
                // three digits. "12" plus 5 gives 125, and "99.9" plus 1 gives 9991, which wraps
                // to 991.
                word = "";
                for (int i = 0; i < prev.length(); ++i) {
                    if (prev.charAt(i) != '.') {
                        word = word + prev.charAt(i);
                    }
                }

                b = Integer.parseInt(word) * 10 + aKey;
                if (b > 999) {
                    b %= 1000;
                }
                StringTokenizer t = new StringTokenizer(prev, ".");

                int ntokens = t.countTokens();

                if (ntokens < 1) {
                    this.newSettingValue[this.matIndex].setText("" + b);
                } else if (ntokens == 1) {
                    String token = t.nextToken();
                    // Natural entries append the digit while the whole part has fewer than three
                    // digits, turning yellow when a point is present, so "12." plus 5 gives yellow
                    // "12.5". With three or more digits the wrapped b is shown.
                    if (this.newTypeValue[this.matIndex].getText().trim().equalsIgnoreCase(getMsg("Natural"))) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append(prev);
                        sb.append(aKey);

                        if (prev.indexOf('.') > -1 && token.length() < 3) {
                            this.newSettingValue[this.matIndex].setBackground(Color.YELLOW);
                        }

                        if (token.length() >= 3) {
                            this.newSettingValue[this.matIndex].setText("" + b);
                        } else {
                            this.newSettingValue[this.matIndex].setText(sb.toString());
                        }
                    } else if (token.length() >= 2) {
                        this.newSettingValue[this.matIndex].setText(this.nf[1].format(b / (double) 10));
                    } else {
                        // Regrind on the 4-component devices always has one decimal, so "5" plus 3
                        // gives "5.3". Otherwise the digit is appended and "5" plus 3 gives "53".
                        if ((this.devType == DeviceType.WSB12_4 ||
                                this.devType == DeviceType.WSB88_4) &&
                                this.newTypeValue[this.matIndex].getText().trim().equalsIgnoreCase(getMsg("Regrind"))) {
                            this.newSettingValue[this.matIndex].setText(this.nf[1].format(b / (double) 10));
                        } else {
                            final StringBuilder sb = new StringBuilder();
                            sb.append(prev);
                            sb.append(aKey);
                            this.newSettingValue[this.matIndex].setText(sb.toString());
                        }
                    }
                } else {
                    // Two tokens hold the whole and fraction digits, for example "1.2" gives "1"
                    // and "2".
                    String token1 = t.nextToken();
                    String token2 = t.nextToken();
                    int point;

                    final StringBuilder sb = new StringBuilder();
                    sb.append(prev);
                    sb.append(aKey);
                    if ((this.devType == DeviceType.WSB12_4 ||
                            this.devType == DeviceType.WSB88_4) &&
                            this.newTypeValue[this.matIndex].getText().trim().equalsIgnoreCase(getMsg("Regrind"))) {
                        this.newSettingValue[this.matIndex].setText(this.nf[1].format(b / (double) 10));
                    } else {
                        // With one fraction digit, a multi-digit whole part shifts into two
                        // decimals ("12.5" plus 7 gives 257, shown as "2.57"). A single-digit
                        // whole part appends, so "1.2" plus 5 gives "1.25".
                        if (token2.length() < 2) {
                            if (token1.length() > 1) {
                                this.newSettingValue[this.matIndex].setText(this.nf[2].format(b / (double) 100));
                            } else {
                                this.newSettingValue[this.matIndex].setText(sb.toString());
                            }
                        } else if (token2.length() == 2) {
                            if (this.newTypeValue[this.matIndex].getText().trim().equalsIgnoreCase(getMsg("Natural"))) {
                                this.newSettingValue[this.matIndex].setText(this.nf[2].format(b / (double) 100));
                            } else if (token1.equals("0")) {
                                this.newSettingValue[this.matIndex].setText(sb.toString());
                            } else {
                                this.newSettingValue[this.matIndex].setText(this.nf[3].format(b / (double) 1000));
                            }
                        } else {
                            this.newSettingValue[this.matIndex].setText(this.nf[3].format(b / (double) 1000));
                        }

                        // str.length() - point is the number of decimals plus one. On WSB12_4 two
                        // or more decimals turn yellow; on the 12-hopper types any decimal turns
                        // natural yellow and two or more turn the other types yellow.
                        String str = this.newSettingValue[this.matIndex].getText().trim();
                        point = str.indexOf('.');
                        if (point > 0) {
                            if ((this.devType == DeviceType.WSB12_4
                                    && (this.matIndex != 0 || this.matIndex != 1))
                                    && (str.length() - point) > 2) {
                                this.newSettingValue[this.matIndex].setBackground(Color.YELLOW);
                            } else if (this.devType == DeviceType.WSB12_12
                                    || this.devType == DeviceType.WSB88_12
                                    || this.devType == DeviceType.WSB88_TS) {
                                if ((this.newTypeValue[this.matIndex].getText().trim().equalsIgnoreCase(getMsg("Natural")))
                                        && (str.length() - point) > 1) {
                                    this.newSettingValue[this.matIndex].setBackground(Color.YELLOW);
                                } else if ((!this.newTypeValue[this.matIndex].getText().trim().equalsIgnoreCase(getMsg("Natural")))
                                        && (str.length() - point) > 2) {
                                    this.newSettingValue[this.matIndex].setBackground(Color.YELLOW);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without free-form mode the number of decimals is fixed by the current text, and the
            // keypad's dot key has no effect.
            String prior = this.newSettingValue[this.matIndex].getText().trim();
            int e, len;

            e = prior.indexOf('.');
            len = prior.length();
            // Without a point, e becomes len - 1, so len - e is 1 and the scale is 1. For "12.5",
            // len 4 minus e 2 gives 2 and a scale of 10.
            if (e == -1) {
                e = len - 1;
            }
            switch (len - e) {
                case 2:
                    scale = "10";
                    break;
                case 3:
                    scale = "100";
                    break;
                case 4:
                    scale = "1000";
                    break;
                default:
                    scale = "1";
                    break;
            }

            // Only the last three digits are kept. For "12.5" plus 7: readScaledSetting gives 125,
            // then 1257, wrapping to 257, shown as "25.7". For "1.25" plus 7 the result is "2.57".
            b = this.readScaledSetting(Integer.parseInt(scale)) * 10 + aKey;
            // Only the last three digits are kept.
            if (b > 999) {
                b = b % 1000;
            }
            this.showScaledSetting(b, Integer.parseInt(scale), this.matIndex);
        }
    }

    @Override
    public void keyDotButton_Clicked() {
        int i;

        // The dot is accepted only in free-form mode, because the other mode keeps the cell's
        // existing decimals.
        if (!this.reset) {
            return;
        }

        String str = this.newSettingValue[this.matIndex].getText().trim();
        // A lone point is expanded to "0." plus the digit by keyDigitButton_Clicked.
        if (str.length() == 0) {
            this.newSettingValue[this.matIndex].setText(".");
            return;
        }
        // At most one point is allowed; a second press does nothing.
        for (i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '.') {
                return;
            }
        }
        this.newSettingValue[this.matIndex].setText(str + '.');
    }

    @Override
    public void keyOKButton_Clicked() {
        // Hides the keypad and glass pane. The edited text stays in the cell until
        // sendButton_Clicked parses it.
        Component panel = this.getGlassPane();

        this.keypad.setVisible(false);
        panel.setVisible(false);
    }

    @Override
    public void internalFrameActivated(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeactivated(InternalFrameEvent e) {
        // When the frame loses focus, the keypad and any other glass-pane children are hidden and
        // the glass pane stops listening. mouseReleased adds the listener again when a setting
        // cell is clicked.
        JPanel panel = (JPanel) this.getGlassPane();

        panel.removeMouseListener(this);
        Component[] comps = panel.getComponents();
        for (Component comp : comps) {
            comp.setVisible(false);
        }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameIconified(InternalFrameEvent e) {
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // One handler serves the checkbox, the glass pane and the twelve new-setting cells, told
        // apart by source component.
        int i;
        Component comp = e.getComponent(), panel;

        if (comp == this.noSettings) {
            this.noSettings_Clicked();
        } else if (comp == this.getGlassPane()) {
            this.keypad.setVisible(false);
            this.getGlassPane().setVisible(false);
        } else {
            for (i = 0; i < 12; ++i) {
                if (comp == this.newSettingValue[i]) {
                    // The keypad opens only for enabled cells, which requires sendSettings, and
                    // only for rows with a type label.
                    if (this.newSettingValue[i].isEnabled()) {
                        if (!this.newTypeValue[i].getText().trim().equals("")) {
                            this.matIndex = i;

                            panel = this.getGlassPane();
                            // Removing before adding keeps the glass pane registered once, however
                            // many cells are clicked.
                            panel.removeMouseListener(this);
                            panel.addMouseListener(this);
                            this.keypad.setVisible(true);
                            panel.setVisible(true);
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Button and combo events are routed by the command strings set on each component in the
        // constructor.
        String cmd = e.getActionCommand();

        if (COPY.equals(cmd)) {
            this.copyButton_Clicked();
        } else if (RECIPE_SHOW.equals(cmd)) {
            this.showButton_Clicked();
        } else if (RECIPE_HIDE.equals(cmd)) {
            this.hideButton_Clicked();
        } else if (SELECT.equals(cmd)) {
            this.wsbChoice_Selected();
        } else if (SEND.equals(cmd)) {
            this.sendButton_Clicked();
        }
    }

    /**
     * Localized text lookup in message group 5. The type-label comparisons in sendButton_Clicked
     * and keyDigitButton_Clicked depend on this lookup returning the same text each time.
     */
    private static String getMsg(String key) {
        return G2Client.getText((short) 5, key);
    }
}
