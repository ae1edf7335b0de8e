/*
 * Lets an operator build, edit, save and delete recipes in an internal frame: twelve rows of code,
 * type and setting labels are filled from a material list, a material-type panel and an on-screen
 * keypad, while one side area swaps among those views and the recipe and line-recipe lists. The
 * current row is held in matIndex, which mouse presses, list picks and the keypad OK key all read
 * and move. Setting text becomes scaled shorts and an XT scale in xtSet before a fill method
 * copies the rows into a WSBRecipeData for writing. setRemoteServer must run before any server
 * call.
 */
package dac.screens;

import com.peldalin.gg.client.MaterialItem;
import com.peldalin.gg.client.MaterialList;
import com.peldalin.gg.client.RecipeItem;
import com.peldalin.gg.client.RecipeList;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.RecipeType;
import com.tiinc.GBC;

import dac.G2Prefs;
import dac.awt.NewKeypad;
import dac.awt.SizedRealField;
import dac.awt.SizedTextField;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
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
import dac.reports.RecipeReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This Screen is used to edit Recipes.
 */
public class RecipeEdit extends JInternalFrame
implements  KeyListener,
NewKeypad.Listener,
ListSelectionListener,
MouseListener,
Screen,
ActionListener
{
	private static final long serialVersionUID = 4392275572908099242L;

	/**
	 * Passed as the report's head and foot heights; FOOT_HEIGHT also sets the height of the column
	 * headings and the top offset of the side list and the type panel.
	 */
	public static final int HEAD_HEIGHT = 35;
	public static final int FOOT_HEIGHT = 20;

	/**
	 * Both stay null until setRemoteServer supplies a connection, and every add, delete, duplicate
	 * check and line-recipe lookup sends its request through them.
	 */
	private RemoteServer remoteServer = null;
	private RemoteClientId clientId = null;
	/**
	 * Row (0-11) being edited, shared by the mouse, list, keypad and key handlers;
	 * keyOKButton_Clicked advances it and wraps it to 0 after the last row the selected type uses.
	 */
	private short matIndex;

	/**
	 * The yellow highlight marks which cell of the current row is active; setFieldsToDefaultBorder
	 * puts every row back to the bevel.
	 */
	private Border defaultBorder;
	private Border highLightBorder;

	private JButton deleteButton;
	private JButton switchListButton;
	private JButton reportButton;

	private NewKeypad keypad;

	private NumberFormat nf1;
	private NumberFormat nf2;
	private NumberFormat nf3;

	/**
	 * The side area shows one of recList, matList or lineRecipeList at a time by swapping the
	 * viewport of listScrollPane.
	 */
	private JLabel listLabel;
	private MaterialList materialModel;
	private JList<MaterialItem> matList;
	private RecipeList recipeModel;
	private JList<RecipeItem> recList;
	private JList<String> lineRecipeList;
	private JScrollPane listScrollPane;
	private JPanel matTypePanel;
	private SizedRealField numField;
	private SizedTextField descField;
	private SizedTextField nameField;
	private JLabel naturalField;
	private JLabel regrindField;
	private JLabel additiveField;

	/**
	 * Parallel per-row arrays of 12 labels; the SG column is visible only in the LIW with SG
	 * layout.
	 */
	private JLabel [] matNumLabel;
	private JLabel [] matCodeField;
	private JLabel [] matTypeField;
	private JLabel [] matSettingField;
	private JLabel [] matSGField;

	private JTextField searchField;
	private JComboBox<RecipeEntry> recType;

	/**
	 * Set by any edit; while true, clearing the screen or picking another recipe first offers to
	 * save.
	 */
	private boolean changesMade = false;
	/**
	 * Matches the combo's initial index 1; it changes only when actionPerformed handles SET_TYPE,
	 * and only after the new layout has been applied.
	 */
	private RecipeType selectedType = RecipeType.WSB12;

	/**
	 * Per-row XT scale, either derived from the number of decimal digits by storeXTSettings or
	 * loaded from a recipe; the fill methods copy it into each row of the saved data.
	 */
	private short [] xtSet;

	/**
	 * Open report windows, which are closed when the server connection changes; each window
	 * removes itself from the list when it closes.
	 */
	private final List<WindowCloseActionListener> listeners = new Vector<>();

	private static final String ADD_UPDT = "add/updt";
	private static final String CLEAR = "clear";
	private static final String DELETE = "delete";
	private static final String REPORT = "report";
	private static final String SET_TYPE = "set-type";
	private static final String VIEW_REC = "view-recipe";
	private static final String VIEW_LINE_REC = "view-line-recipe";


	/**
	 * Creates a Recipe Editing screen.
	 */
	RecipeEdit(String title)
	{
		// Makes the frame resizable, closable, maximizable and iconifiable.
		super(title, true, true, true, true);

		// Shows a wait cursor while the screen is built; it is restored at the end of the
		// constructor.
		setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

		// The English locale gives '.' as the decimal separator, which the keypad and the parsing
		// code expect; nf1, nf2 and nf3 always print exactly 1, 2 and 3 decimals, so nf2 turns
		// 12.5 into "12.50".
		nf1 = NumberFormat.getInstance(Locale.ENGLISH);
		nf1.setMinimumFractionDigits(1);
		nf1.setMaximumFractionDigits(1);

		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);

		nf3 = NumberFormat.getInstance(Locale.ENGLISH);
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);

		// colors[0] becomes the background and colors[1] the foreground; databaseActionPerformed
		// watches the same two ids so it can repaint when they change.
		Color [] colors = G2Client.get()
				.getColors(new int[]{2000011, 2000031},
						new int[]{SetupData.RECIPE_BG, SetupData.RECIPE_FG});

		getContentPane().setBackground( colors[0] );
		getContentPane().setForeground( colors[1] );

		defaultBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		highLightBorder = BorderFactory.createLineBorder(Color.YELLOW, 2);

		// The keypad reports its keys back through the keyDigit, keyDot, keyCE and keyOK callbacks
		// below; it stays hidden until a setting cell gets focus.
		keypad = new NewKeypad(this);
		keypad.setButtonLabel( getMsg("OK"), getMsg("CE") );
		keypad.setBackground( Color.LIGHT_GRAY );

		// Its action command flips between VIEW_LINE_REC and VIEW_REC, so a single button toggles
		// between line recipes and the recipe list.
		switchListButton = new JButton( getMsg("View Line Recipes") );
		switchListButton.setFont( G2Prefs.BUTTON_FONT );
		switchListButton.setActionCommand(VIEW_LINE_REC);
		switchListButton.addActionListener(this);

		// Labels
		JLabel materialLabel = new JLabel( getMsg("Material"), SwingConstants.CENTER );
		JLabel typeLabel = new JLabel( getMsg("Type"), SwingConstants.CENTER );
		JLabel settingsLabel = new JLabel( getMsg("Settings"), SwingConstants.CENTER );
		listLabel = new JLabel( getMsg("Recipes"), SwingConstants.LEFT );
		listLabel.setFont( G2Prefs.LABEL_FONT );
		// Absolute bounds are used because the centre panel has no layout manager.
		listLabel.setBounds(316, 0, 261, FOOT_HEIGHT);

		JLabel searchLabel = new JLabel( getMsg("Search recipe"), SwingConstants.LEFT );

		// Lists
		matList = new JList<>();
		matList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		recList = new JList<>();
		recList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Built with a DefaultListModel so loadLineRecipeList can cast the model and clear it.
		lineRecipeList = new JList<>( new DefaultListModel<>() );
		lineRecipeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		listScrollPane = new JScrollPane();
		listScrollPane.setBounds(316, FOOT_HEIGHT, 261, 222);

		searchField = new JTextField();

		// Arrays
		matNumLabel = new JLabel[12];
		matCodeField = new JLabel[12];
		matTypeField = new JLabel[12];
		matSettingField = new JLabel[12];
		matSGField = new JLabel[12];
		xtSet = new short[12];

		// Components create.
		JPanel panel = new JPanel(null);
		panel.setOpaque(false);
		panel.add(switchListButton);
		panel.add(searchLabel);
		panel.add(searchField);

		// Row i sits at y = 20 + 30*i, so row 11 is at 350; code, type and setting start at x 35,
		// 125 and 215, and the SG label at 265 lies under the setting cell until showSGColumn
		// narrows that cell to 50.
		for ( int i = 0; i < 12; i++ )
		{
			JLabel numLabel = new JLabel( (i + 1) + ".", SwingConstants.TRAILING );
			numLabel.setFont( G2Prefs.LABEL_FONT );
			numLabel.setBounds( 5, 20 + (i * 30), 25, 30 );
			panel.add(numLabel);
			matNumLabel[i] = numLabel;

			JLabel codeLabel = new JLabel();
			codeLabel.setFont( G2Prefs.LABEL_FONT );
			codeLabel.setOpaque( true );
			codeLabel.setBackground( getBackground() );
			codeLabel.setBorder(defaultBorder);
			// mousePressed and keyTyped find the row by comparing the event's component with these
			// array entries.
			codeLabel.addKeyListener(this);
			codeLabel.addMouseListener(this);
			codeLabel.setBounds( 35, 20 + (i * 30), 90, 30 );
			panel.add(codeLabel);
			matCodeField[i] = codeLabel;

			JLabel typeFieldLabel = new JLabel();
			typeFieldLabel.setFont( G2Prefs.LABEL_FONT );
			typeFieldLabel.setOpaque( true );
			typeFieldLabel.setBackground( getBackground() );
			typeFieldLabel.setBorder(defaultBorder);
			typeFieldLabel.addKeyListener(this);
			typeFieldLabel.addMouseListener(this);
			typeFieldLabel.setBounds( 125, 20 + (i * 30), 90, 30 );
			panel.add(typeFieldLabel);
			matTypeField[i] = typeFieldLabel;

			JLabel settingLabel = new JLabel();
			settingLabel.setFont( G2Prefs.LABEL_FONT );
			settingLabel.setOpaque( true );
			settingLabel.setBackground( getBackground() );
			settingLabel.setBorder(defaultBorder);
			settingLabel.addKeyListener(this);
			settingLabel.addMouseListener(this);
			settingLabel.setBounds( 215, 20 + (i * 30), 90, 30 );
			panel.add(settingLabel);
			matSettingField[i] = settingLabel;

			JLabel sgLabel = new JLabel("", SwingConstants.TRAILING);
			sgLabel.setFont(G2Prefs.LABEL_FONT);
			sgLabel.setBorder(defaultBorder);
			sgLabel.setBounds(265, 20 + (i * 30), 40, 30);
			// The SG label has no listeners and is only for display; showSGColumn makes it
			// visible.
			sgLabel.setVisible(false);
			panel.add(sgLabel);
			matSGField[i] = sgLabel;
		}

		matList.setBackground( G2Prefs.FIELD_BG );
		recList.setBackground( G2Prefs.FIELD_BG );
		lineRecipeList.setBackground( G2Prefs.FIELD_BG );
		searchField.setBackground( G2Prefs.FIELD_BG );

		// Components resize.
		switchListButton.setBounds( 380, 290, 198, 28 );
		searchField.setBounds(316, 360, 261, 30);
		searchLabel.setBounds(316, 325, 120, 28);

		materialLabel.setBounds( 35, 0, 90, FOOT_HEIGHT );
		typeLabel.setBounds( 125, 0, 90, FOOT_HEIGHT );
		settingsLabel.setBounds( 215, 0, 90, FOOT_HEIGHT );
		// The keypad, the type panel and the list scroll pane share the area to the right of the
		// rows, and the show methods keep only one of them visible at a time.
		keypad.setBounds( 316, 20, 203, 256 );
		materialLabel.setFont( G2Prefs.LABEL_FONT );
		settingsLabel.setFont( G2Prefs.LABEL_FONT );
		typeLabel.setFont( G2Prefs.LABEL_FONT );
		matList.setFont( G2Prefs.LIST_FONT );
		recList.setFont( G2Prefs.LIST_FONT );
		lineRecipeList.setFont( G2Prefs.LIST_FONT );

		// This must come before matTypePanel is added below and before the listeners are put on
		// regrindField and the other two choices.
		createMaterialTypePanel();


		panel.add(materialLabel);
		panel.add(typeLabel);
		panel.add(settingsLabel);
		panel.add(keypad);
		panel.add(matTypePanel);
		panel.add(listLabel);
		panel.add(listScrollPane);

		// Manage the top panel
		addTopPanel();
		getContentPane().add(panel, BorderLayout.CENTER);

		// Manage the bottom panel
		addButtonPanel();

		// The scroll pane starts with no view; showRecipes, reached through the clear that
		// setRemoteServer performs, puts recList into it.
		matTypePanel.setVisible(false);
		keypad.setVisible(false);
		regrindField.addMouseListener(this);
		naturalField.addMouseListener(this);
		additiveField.addMouseListener(this);
		searchField.addKeyListener(this);
		recList.addListSelectionListener(this);
		matList.addListSelectionListener(this);

		// Change notifications arrive in databaseActionPerformed.
		G2Client.get().addDatabaseListener(this);

		setSize(570, 600);
		setCursor( Cursor.getDefaultCursor() );
	}

	private void createLiwSGPanel()
	{

	}

	/**
	 * Adds the top panel of text fields to the screen.
	 */
	private void addTopPanel()
	{
		// Null layout again, so each field below is placed with absolute bounds inside a panel
		// given a fixed preferred height of 100.
		JPanel panel = new JPanel(null);
		panel.setBorder( BorderFactory.createEmptyBorder(5, 5, 0, 5) );
		panel.setOpaque(false);

		// Name Label
		JLabel nameLabel = new JLabel( getMsg("Recipe Name"), SwingConstants.TRAILING);
		nameLabel.setFont( G2Prefs.LABEL_FONT );
		nameLabel.setBounds(5, 5, 110, 27);
		panel.add(nameLabel);


		// Name Field
		nameField = new SizedTextField(20);
		nameField.setFont( G2Prefs.FIELD_FONT );
		nameField.setBackground( G2Prefs.FIELD_BG );
		nameField.addKeyListener(this);
		nameField.setBounds(125, 5, 175, 27);
		panel.add(nameField);

		// Number label
		JLabel numberLabel = new JLabel( getMsg("Recipe Number"), SwingConstants.RIGHT);
		numberLabel.setFont( G2Prefs.LABEL_FONT );
		numberLabel.setBounds(305, 5, 140, 27);
		panel.add(numberLabel);


		// Number Field
		numField = new SizedRealField(5, 0);
		numField.setFont( G2Prefs.FIELD_FONT );
		numField.setBackground( G2Prefs.FIELD_BG );
		numField.addKeyListener(this);
		numField.setBounds(465, 5, 115, 27);
		panel.add(numField);

		// Description label
		JLabel descLabel = new JLabel( getMsg("Description"), SwingConstants.TRAILING);
		descLabel.setFont( G2Prefs.LABEL_FONT );
		descLabel.setBounds(5, 35, 100, 27);
		panel.add(descLabel);

		// Description Field
		descField = new SizedTextField(80);
		descField.setFont( G2Prefs.FIELD_FONT );
		descField.setBackground( G2Prefs.FIELD_BG );
		descField.addKeyListener(this);
		descField.setBounds(125, 35, 450, 27);
		panel.add(descField);

		// Type label
		JLabel typeLabel = new JLabel( getMsg("Recipe Type"), SwingConstants.TRAILING);
		typeLabel.setFont( G2Prefs.LABEL_FONT );
		typeLabel.setBounds(5, 70, 105, 27);
		panel.add(typeLabel);

		// Type Combo-box
		recType = new JComboBox<>();
		recType.addItem( new RecipeEntry(RecipeType.WSB4) );
		recType.addItem( new RecipeEntry(RecipeType.WSB12) );
		recType.addItem( new RecipeEntry(RecipeType.MGF) );
		recType.addItem( new RecipeEntry(RecipeType.LIW) );
		recType.addItem( new RecipeEntry(RecipeType.LIW_SG) );
		recType.addItem( new RecipeEntry(RecipeType.MGF_PLUS) );
		recType.setSelectedIndex(1);
		recType.setActionCommand(SET_TYPE);
		recType.addActionListener(this);
		recType.setBounds(125, 70, 200, 27);
		panel.add(recType);

		// Clear Button
		JButton clearButton = new JButton( getMsg("Clear Screen") );
		clearButton.setFont( G2Prefs.BUTTON_FONT );
		clearButton.setActionCommand(CLEAR);
		clearButton.addActionListener(this);
		clearButton.setBounds(435, 70, 147, 28);
		panel.add(clearButton);

		panel.setPreferredSize( new Dimension(500, 100) );
		getContentPane().add(panel, BorderLayout.NORTH);
	}

	/**
	 * Adds the panel of buttons (Report, Add/Update, Delete) to the screen
	 */
	private void addButtonPanel()
	{
		// Weighted empty labels in columns 1 and 3 absorb the extra width, pushing Report left,
		// Add/Update to the middle and Delete right.
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createEmptyBorder(0, 5, 5, 5) );
		panel.setOpaque(false);

		// Report button
		reportButton = new JButton( getMsg("Start Report") );
		reportButton.setFont( G2Prefs.BUTTON_FONT );
		reportButton.setActionCommand(REPORT);
		reportButton.addActionListener(this);
		reportButton.setMinimumSize( new Dimension(200, 30) );
		reportButton.setPreferredSize( new Dimension(200, 30) );
		GBC gbcReport = new GBC();
		panel.add(reportButton, gbcReport.setLocation(0, 0));

		GBC gbcSpacer1 = new GBC().setHorizFill().setWeight(1.0, 1.0);
		panel.add(new JLabel(), gbcSpacer1.setLocation(1, 0));

		// Add/Update button
		JButton addUpdtButton = new JButton( getMsg("Add/Update") );
		addUpdtButton.setFont( G2Prefs.BUTTON_FONT );
		addUpdtButton.setActionCommand(ADD_UPDT);
		addUpdtButton.addActionListener(this);
		panel.add(addUpdtButton, new GBC().setLocation(2, 0));

		GBC gbcSpacer2 = new GBC().setHorizFill().setWeight(1.0, 1.0);
		panel.add(new JLabel(), gbcSpacer2.setLocation(3, 0));

		// Delete button
		deleteButton = new JButton( getMsg("Delete") );
		deleteButton.setFont( G2Prefs.BUTTON_FONT );
		deleteButton.setActionCommand(DELETE);
		deleteButton.addActionListener(this);
		// Delete starts disabled; only recipeSelected enables it, and edits or clearing disable it
		// again.
		deleteButton.setEnabled(false);
		GBC gbcDelete = new GBC();
		panel.add(deleteButton, gbcDelete.setLocation(4, 0));

		getContentPane().add(panel, BorderLayout.SOUTH);
	}

	/**
	 * This method creates the list of selections for the various types of
	 * material.
	 */
	private void createMaterialTypePanel()
	{
		// A heading plus three clickable choices, handled in mouseClicked; Color cannot be chosen
		// here.
		JLabel materialTypeLabel = new JLabel( getMsg("Material Type") );
		materialTypeLabel.setOpaque(true);
		materialTypeLabel.setFont( G2Prefs.LABEL_FONT );
		materialTypeLabel.setBackground( G2Prefs.BUTTON_BG );

		regrindField = new JLabel( getMsg("Regrind: % of the mix") );
		regrindField.setOpaque(true);
		regrindField.setFont( G2Prefs.FIELD_FONT );
		regrindField.setBackground( G2Prefs.BUTTON_BG );

		naturalField = new JLabel( getMsg("Natural: ratioed to other naturals") );
		naturalField.setOpaque(true);
		naturalField.setFont( G2Prefs.FIELD_FONT );
		naturalField.setBackground( G2Prefs.BUTTON_BG );

		additiveField = new JLabel( getMsg("Additive: % of all natuals") );
		additiveField.setOpaque(true);
		additiveField.setFont( G2Prefs.FIELD_FONT );
		additiveField.setBackground( G2Prefs.BUTTON_BG );

		matTypePanel = new JPanel( new GridLayout(4, 1, 0, 2) );
		matTypePanel.setBackground( G2Prefs.FIELD_BG );
		matTypePanel.setBounds(316, FOOT_HEIGHT, 270, 140);
		matTypePanel.add(materialTypeLabel);
		matTypePanel.add(regrindField);
		matTypePanel.add(naturalField);
		matTypePanel.add(additiveField);
	}

	/**
	 * This method is called when the Add button is clicked.
	 */
	private boolean addButton_Clicked()
	{
		// A visible keypad means a setting is still being typed, so saving is refused until OK or
		// a list view is reached.
		if ( keypad.isVisible() )
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("Please finish editing recipe first"),
					getMsg("Okay") );
			return false;
		}

		// Name
		String name = nameField.getText().trim();

		if ( name.length() == 0)
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("You must enter a recipe name."),
					getMsg("Okay") );

			return false;
		}

		// Recipe number
		int num = (int)numField.toLong();

		if ( (num != 0) && ((num < 100) || (num > 65535)) )
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("Recipe number must be in the range of 100 - 65535"),
					getMsg("Okay") );

			return false;
		}

		// This must run before the fill methods, which copy xtSet; it may also rewrite setting
		// text, for example a non-natural "25" becomes "25.0". An XT setting only triggers a
		// warning and does not block the save.
		storeXTSettings();
		boolean hasXT = false;

		for (short xt : xtSet) {
			if ( xt > 0 ) {
				hasXT = true;
				break;
			}
		}

		if ( hasXT )
			G2Client.showMessage( getMsg("Warning"),
					getMsg("Recipe has XT setting"),
					getMsg("Okay") );

		WSBRecipeKey key = new WSBRecipeKey();
		WSBRecipeData data = new WSBRecipeData();

		// Verify no duplicate recipe number.
		if ( num != 0 )
		{
			try
			{
				boolean match = false;

				QueryResult result = remoteServer.multiRequest( clientId, 8,
						new GenericFilter(key, data,
								"recipe>\""
										+ key.getName() + "\"",
										100) );

				while ( (result.result == 0) && (result.size() > 0) )
				{
					for ( G2Record record: (Iterable<G2Record>) result )
					{
						key = (WSBRecipeKey)record.key;
						data = (WSBRecipeData)record.data;

						if ( num == data.getNum() )
						{
							match = true;
							break;
						}
					}

					if ( match ) break;

					result = remoteServer.multiRequest( clientId,
							8,
							new GenericFilter(key, data,
									"recipe>"
									+ "\"" + key.getName() + "\"",
									100) );
				}

				// A recipe with this number and a different name blocks the save; the same name
				// means an update of that recipe. The stored name is trimmed before the
				// comparison.
				if (match && !key.getName().trim().equals( name ))
				{
					G2Client.showMessage( getMsg("Attention"),
							getMsg("Recipe number must be unique"),
							getMsg("Okay") );

					return false;
				}
			}
			catch (IOException e)
			{
				System.err.println("(RecipeEdit:addButton_Clicked)");
				e.printStackTrace();
			}
		}

		// The page loop above reused key and data, so fresh objects are built for the record that
		// is written.
		key = new WSBRecipeKey();
		data = new WSBRecipeData();
		key.setName(name);
		data.setNum(num);
		data.setDesc( descField.getText().trim() );
		data.setType(selectedType);
		boolean rc;

		// WSB4, WSB12 and LIW with SG all fall through to fillWSBRecipe.
		if ( data.getType() == RecipeType.MGF )
		{
			rc = fillMGFRecipe(data);
		}
		else if ( data.getType() == RecipeType.LIW )
		{
			rc = fillLIWRecipe(data);
		}
		else if ( data.getType() == RecipeType.MGF_PLUS )
		{
			rc = fillMgfPlusRecipe(data);
		}
		else
		{
			rc = fillWSBRecipe(data);
		}

		if (!rc) {
			return false;
		}

		try
		{
			// A WRITE keyed by recipe name covers both adding and updating.
			RemoteRecord record = remoteServer.remoteRequest( clientId, 8,
					DatabaseMethod.WRITE, key, data);

			if (record.result == 0)
			{
				// changesMade is cleared first so the clear that follows does not ask to save
				// again.
				changesMade = false;
				clearButton_Clicked();
			}
			else
			{
				G2Client.showMessage( getMsg("Attention"),
						getMsg("Error adding/updating item."),
						getMsg("Okay") );

				return false;
			}
		}
		catch (Exception e)
		{
			System.err.println( "(RecipeEdit:addButton_Clicked)" );
			e.printStackTrace();
			return false;
		}

		// Returned only after a successful write; validation failures, a non-zero result and a
		// write that threw return false.
		return true;
	}

	private MaterialType getMaterialType(int index)
	{
		MaterialType result;
		// Maps the row's displayed type text back to an enum by comparing it with the same
		// localized strings; "--OFF--", empty or unknown text gives OFF.
		String text = matTypeField[index].getText();

		if ( text.equals( getMsg("Regrind") ) )
		{
			result = MaterialType.REGRIND;
		}
		else if ( text.equals( getMsg("Natural") ) )
		{
			result = MaterialType.NATURAL;
		}
		else if ( text.equals( getMsg("Additive") ) )
		{
			result = MaterialType.ADDITIVE;
		}
		else if ( text.equals( getMsg("Color") ) )
		{
			result = MaterialType.COLOR;
		}
		else
		{
			result = MaterialType.OFF;
		}

		return result;
	}

	/**
	 * Copies the rows into data and checks the totals. Regrind settings are brought to a common
	 * scale where 100.0 equals 100000: XT 0 multiplies by 100, XT 10 by 10 and XT 100 by 1, so
	 * "33.33" (3333 at XT 10) counts as 33330. zero keeps the last row whose setting is zero.
	 */
	private boolean fillWSBRecipe(WSBRecipeData data)
	{
		short zero = -1;
		int regrind = 0, natural = 0, other = 0;
		boolean hasRegrind = false;
		int mod;

		for (short i = 0; i < 12; i++)
		{
			// WSB4 recipes are saved with 12 slots, so slots 4-11 are written as empty.
			if ( (selectedType == RecipeType.WSB4) && (i >= 4) ) //KLUDGE: since we always save as a 12 WSB recipe type.
			{
				data.setMatCode("", i);
				data.setMatSet((short)0, i);
				data.setMatType(MaterialType.OFF, i);
				data.setXTSet((short)0, i);
			}
			else
			{
				data.setMatCode(matCodeField[i].getText().trim(), i);
				data.setXTSet(xtSet[i], i);

				// Rows with no material code get no setting or type written.
				if ( data.getMatCode(i).trim().length() == 0 ) {
					continue;
				}

				data.setMatSet( getShortFromField(i), i);
				data.setMatType( getMaterialType(i), i);
				MaterialType matType = data.getMatType(i);

				if ( matType == MaterialType.REGRIND )
				{
					hasRegrind = true;

					switch ( data.getXTSet(i) )
					{
					case 0:
						mod = 100;
						break;
					case 10:
						mod = 10;
						break;
					case 100:
						mod = 1;
						break;
					default:
						mod = 1;
					}

					regrind += (data.getMatSet(i) * mod);

					if (data.getMatSet(i) == 0) {
						zero = i;
					}
				}
				else if ( matType ==  MaterialType.NATURAL )
				{
					// WSB4 row 1 has no setting field, so its natural is stored as 100.
					if (selectedType == RecipeType.WSB4) {
						data.setMatSet((short)100, i); //KLUDGE
					}

					natural += data.getMatSet(i);

					if (data.getMatSet(i) == 0) {
						zero = i;
					}
				}
				else if ( matType == MaterialType.ADDITIVE )
				{
					other += data.getMatSet(i);

					if (data.getMatSet(i) == 0) {
						zero = i;
					}
				}
				else if ( matType == MaterialType.COLOR )
				{
					other += data.getMatSet(i);

					if (data.getMatSet(i) == 0) {
						zero = i;
					}
				}
			}
		}

		// Additives and colours both count toward other, and either one needs at least one
		// natural.
		if ((other != 0) && (natural == 0))
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("At least one Natural must exist to have an Additive."),
					getMsg("Okay") );

			return false;
		}

		if (regrind > 100000)
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("The total of all Regrind settings must not exceed 100.0"),
					getMsg("Okay") );

			return false;
		}

		// With only regrinds, they must total 99.9 to 100.0 on the common scale (99900..100000);
		// for example 99.9 stored as 999 at XT 0 becomes 99900 and passes.
		if ((hasRegrind)
				&& (natural == 0) && (other == 0) && (regrind < 99900 || regrind > 100000))
		{
			G2Client.showMessage(getMsg("Attention"),
					getMsg("If all types are Regrind,") + " "
							+ getMsg("then the settings must add up to 99.9 - 100.0"),
							getMsg("Okay"));

			return false;
		}

		// A zero setting only warns; the recipe is still saved.
		if (zero > -1)
		{
			G2Client.showMessage( getMsg("Warning"),
					getMsg("Recipe includes a setting of zero"),
					getMsg("Okay") );
		}

		return true;
	}


	/**
	 * An MGF recipe keeps its single material in slot 11, with slots 0-10 written as empty; the
	 * on-screen row 0 is the source, and recipeSelected copies slot 11 back to row 0.
	 */
	private boolean fillMGFRecipe(WSBRecipeData data)
	{
		for (int i = 0; i < 11; i++)
		{
			data.setMatCode("", i);
			data.setMatType(MaterialType.OFF, i);
			data.setMatSet((short)0, i);
			data.setXTSet((short)0, i);
		}

		short set = getShortFromField(0);

		data.setMatCode(matCodeField[0].getText().trim(), 11);
		data.setMatType( getMaterialType(0), 11 );
		data.setMatSet(set, 11);
		data.setXTSet(xtSet[0], 11);

		return true;
	}


	/**
	 * Same layout as MGF: the single row 0 is stored in slot 11 and slots 0-10 are written as
	 * empty.
	 */
	private boolean fillLIWRecipe(WSBRecipeData data)
	{
		for (int i = 0; i < 11; i++)
		{
			data.setMatCode("", i);
			data.setMatType(MaterialType.OFF, i);
			data.setMatSet((short)0, i);
			data.setXTSet((short)0, i);
		}

		short setting = getShortFromField(0);

		data.setMatCode(matCodeField[0].getText().trim(), 11);
		data.setMatType( getMaterialType(0), 11);
		data.setMatSet(setting, 11);
		data.setXTSet(xtSet[0], 11);

		return true;
	}

	/**
	 * Same checks as fillWSBRecipe but only for rows 0-2 and 11, the rows mgfPlus_Clicked shows;
	 * rows 3-10 are skipped and not written here.
	 */
	private boolean fillMgfPlusRecipe(WSBRecipeData data)
	{
		short zero = -1;
		int regrind = 0, natural = 0, other = 0;
		boolean hasRegrind = false;
		int mod;

		for (short i = 0; i < 12; i++)
		{
			if ( (i > 2) && (i < 11) ) {
				continue;
			}

			data.setMatCode(matCodeField[i].getText().trim(), i);
			data.setXTSet(xtSet[i], i);

			if ( data.getMatCode(i).trim().length() == 0 ) {
				continue;
			}

			data.setMatSet( getShortFromField(i), i);
			data.setMatType( getMaterialType(i), i);
			MaterialType matType = data.getMatType(i);

			if ( matType == MaterialType.REGRIND )
			{
				hasRegrind = true;

				switch ( data.getXTSet(i) )
				{
				case 0:
					mod = 100;
					break;
				case 10:
					mod = 10;
					break;
				case 100:
					mod = 1;
					break;
				default:
					mod = 1;
				}

				regrind += (data.getMatSet(i) * mod);

				if (data.getMatSet(i) == 0) {
					zero = i;
				}
			}
			else if ( matType ==  MaterialType.NATURAL )
			{
				if (selectedType == RecipeType.WSB4) {
					data.setMatSet((short)100, i); //KLUDGE
				}

				natural += data.getMatSet(i);

				if (data.getMatSet(i) == 0) {
					zero = i;
				}
			}
			else if ( matType == MaterialType.ADDITIVE )
			{
				other += data.getMatSet(i);

				if (data.getMatSet(i) == 0) {
					zero = i;
				}
			}
			else if ( matType == MaterialType.COLOR )
			{
				other += data.getMatSet(i);

				if (data.getMatSet(i) == 0) {
					zero = i;
				}
			}
		}

		if ((other != 0) && (natural == 0))
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("At least one Natural must exist to have an Additive."),
					getMsg("Okay") );

			return false;
		}

		if (regrind > 100000)
		{
			G2Client.showMessage( getMsg("Attention"),
					getMsg("The total of all Regrind settings must not exceed 100.0"),
					getMsg("Okay") );

			return false;
		}

		if ((hasRegrind)
				&& (natural == 0) && (other == 0) && (regrind < 99900 || regrind > 100000))
		{
			G2Client.showMessage(getMsg("Attention"),
					getMsg("If all types are Regrind,") + " "
							+ getMsg("then the settings must add up to 99.9 - 100.0"),
							getMsg("Okay"));

			return false;
		}

		if (zero > -1)
		{
			G2Client.showMessage( getMsg("Warning"),
					getMsg("Recipe includes a setting of zero"),
					getMsg("Okay") );
		}

		return true;
	}

	/**
	 * Narrowing the setting cell to 50 uncovers the SG label at x 265; hideSGColumn restores the
	 * width of 90.
	 */
	private void showSGColumn()
	{
		for (int i = 0; i < 12; i++)
		{
			matSettingField[i].setBounds( 215, 20 + (i * 30), 50, 30 );
			matSGField[i].setVisible(true);
		}
	}

	private void hideSGColumn()
	{
		for (int i = 0; i < 12; i++)
		{
			matSettingField[i].setBounds( 215, 20 + (i * 30), 90, 30 );
			matSGField[i].setVisible(false);
		}
	}

	/**
	 * The four-component layout fixes the type of each of rows 0-3. Row 1, the natural, hides its
	 * setting because it is always saved as 100, and rows 4-11 are hidden. Existing codes are
	 * kept.
	 */
	private void cb4_Clicked()
	{
		setFieldsToDefaultBorder();
		hideSGColumn();

		matTypeField[0].setText( getMsg("Regrind") );
		matTypeField[1].setText( getMsg("Natural") );
		matTypeField[2].setText( getMsg("Color") );
		matTypeField[3].setText( getMsg("Additive") );

		for (int i = 0; i <  4; i++)
		{
			matNumLabel[i].setVisible(true);
			matCodeField[i].setVisible(true);
			matTypeField[i].setVisible(true);
			matSettingField[i].setVisible(true);
			matSettingField[i].setBackground( getContentPane().getBackground() );
		}

		matSettingField[1].setVisible(false);

		for (int i = 4; i < 12; i++)
		{
			matNumLabel[i].setVisible(false);
			matCodeField[i].setVisible(false);
			matTypeField[i].setVisible(false);
			matSettingField[i].setVisible(false);
		}
	}

	/**
	 * Shows all twelve rows and blanks their type and setting text, so each row's type is picked
	 * again through the type panel; codes are kept.
	 */
	private void cb12_Clicked()
	{
		setFieldsToDefaultBorder();
		hideSGColumn();

		for (int i = 0; i < 12; i++)
		{
			matNumLabel[i].setVisible(true);
			matCodeField[i].setVisible(true);
			matTypeField[i].setText("");
			matTypeField[i].setVisible(true);
			matSettingField[i].setText("");
			matSettingField[i].setBackground( getContentPane().getBackground() );
			matSettingField[i].setVisible(true);
		}
	}

	/**
	 * Only row 0 stays visible, with its type fixed as Additive.
	 */
	private void mgf_Clicked()
	{
		setFieldsToDefaultBorder();
		hideSGColumn();

		matTypeField[0].setText( getMsg("Additive") );
		matNumLabel[0].setVisible(true);
		matCodeField[0].setVisible(true);
		matTypeField[0].setVisible(true);
		matSettingField[0].setBackground( getContentPane().getBackground() );
		matSettingField[0].setVisible(true);

		for (int i = 1; i < 12; i++)
		{
			matNumLabel[i].setVisible(false);
			matCodeField[i].setVisible(false);
			matTypeField[i].setVisible(false);
			matSettingField[i].setBackground( getContentPane().getBackground() );
			matSettingField[i].setVisible(false);
		}
	}

	/**
	 * Only row 0 stays visible, with its type fixed as Natural.
	 */
	private void liw_Clicked()
	{
		setFieldsToDefaultBorder();
		hideSGColumn();

		matTypeField[0].setText( getMsg("Natural") );
		matNumLabel[0].setVisible(true);
		matCodeField[0].setVisible(true);
		matTypeField[0].setVisible(true);
		matSettingField[0].setBackground( getContentPane().getBackground() );
		matSettingField[0].setVisible(true);

		for (int i = 1; i < 12; i++)
		{
			matNumLabel[i].setVisible(false);
			matCodeField[i].setVisible(false);
			matTypeField[i].setVisible(false);
			matSettingField[i].setBackground( getContentPane().getBackground() );
			matSettingField[i].setVisible(false);
		}
	}

	/**
	 * The twelve-row layout plus the SG column.
	 */
	private void liwSG_Clicked()
	{
		cb12_Clicked();
		showSGColumn();
	}

	/**
	 * Rows 0-2 are fixed as Additive, row 11 has a free type and rows 3-10 are hidden, matching
	 * the rows fillMgfPlusRecipe reads.
	 */
	private void mgfPlus_Clicked()
	{
		setFieldsToDefaultBorder();
		hideSGColumn();

		for (int i = 0; i < 12; i++)
		{
			if (i <= 2)
			{
				matTypeField[i].setText( getMsg("Additive") );
				matSettingField[i].setText("");
				matNumLabel[i].setVisible(true);
				matCodeField[i].setVisible(true);
				matTypeField[i].setVisible(true);
				matSettingField[i].setBackground( getContentPane().getBackground() );
				matSettingField[i].setVisible(true);
			}
			else if (i == 11)
			{
				matNumLabel[i].setVisible(true);
				matCodeField[i].setVisible(true);
				matTypeField[i].setText("");
				matTypeField[i].setVisible(true);
				matSettingField[i].setText("");
				matSettingField[i].setBackground( getContentPane().getBackground() );
				matSettingField[i].setVisible(true);
			}
			else
			{
				matNumLabel[i].setVisible(false);
				matCodeField[i].setVisible(false);
				matTypeField[i].setVisible(false);
				matSettingField[i].setBackground( getContentPane().getBackground() );
				matSettingField[i].setVisible(false);
			}
		}
	}

	/**
	 * Called when the Clear button is pressed.
	 */
	private void clearButton_Clicked()
	{
		// When showMessage returns 1 the form is saved instead of cleared, and a successful save
		// clears it from inside addButton_Clicked; any other answer discards the edits.
		if ( changesMade )
		{
			if (G2Client.showMessage( getMsg("Attention"),
					getMsg("Save changes before clearing?"),
					new String[] { getMsg("Yes"), getMsg("No") }, 2) == 1)
			{
				addButton_Clicked();
				return;
			}
			else {
				changesMade = false;
			}
		}

		setFieldsToDefaultBorder();
		hideSGColumn();

		nameField.setText("");
		descField.setText("");
		numField.setText("");
		searchField.setText("");

		for (int i = 0; i < 12; i++)
		{
			// In the WSB4 layout rows 0-3 keep their fixed type labels.
			if ((i >= 4) || (selectedType == RecipeType.WSB12)) {
				matTypeField[i].setText("");
			}

			matCodeField[i].setText("");

			matSettingField[i].setText("");
			matSettingField[i].setBackground( getContentPane().getBackground() );
			// Resetting xtSet keeps stale XT scales from reaching the next recipe.
			xtSet[i] = 0;
		}

		recList.clearSelection();
		matList.clearSelection();
		showRecipes();
		nameField.requestFocus();
		deleteButton.setEnabled(false);
	}

	@Override
	public final void databaseActionPerformed(DatabaseAction action)
	{
		int databaseCode = action.getDatabaseCode();

		// Setup updates for the two colour ids used in the constructor repaint the screen while it
		// is open.
		if ( action.getMethod().isUpdate() && (databaseCode == 10001) )
		{
			SetupKey key = (SetupKey)action.getKey();
			SetupData data = (SetupData)action.getData();

			if (key.getId() == 2000011)
			{
				getContentPane().setBackground( new Color(data.getInt()) );
			}
			else if (key.getId() == 2000031)
			{
				getContentPane().setForeground( new Color(data.getInt()) );
			}
		}

		// A security record change for the logged-in user re-evaluates the privilege that gates
		// the Report button.
		if ( databaseCode == 10)
		{
			SecurityKey key = (SecurityKey)action.getKey();
			SecurityData data = (SecurityData)action.getData();

			if ( key.getUserId().trim().equals( G2Client.get().getUserId() ) )
			{
				reportButton.setEnabled( data.hasPrivilege(17L) );
			}
		}
	}

	/**
	 * Called when the Delete button is pressed.
	 */
	private void deleteButton_Clicked() throws IOException
	{
		String msg0 = getMsg("Warning");
		String msg1 = getMsg("Item about to be deleted. Are you sure?");
		String yes  = getMsg("Yes");
		String no   = getMsg("No");

		// When showMessage returns 1, the recipe is deleted only if it is the list selection and
		// the name field still shows its name, so an edited name can never delete a different
		// recipe.
		if (G2Client.showMessage(msg0, msg1, yes, no) == 1)
		{
			RecipeItem ri = recList.getSelectedValue();

			if ( (ri != null)
					&& nameField.getText().trim().equals( ri.key.getName().trim() ) )
			{
				WSBRecipeKey key = ri.key.copy();
				WSBRecipeData data = ri.data.copy();

				// First make sure it is not in a line recipe.
				if (loadLineRecipeList(key.getName().trim(), true))
				{
					msg0 = getMsg("Attention");
					msg1 = getMsg("Recipe cannot be deleted since it exists in a Line Recipe.");

					G2Client.showMessage(msg0, msg1, getMsg("Okay") );
					return;
				}

				RemoteRecord record = remoteServer.remoteRequest( clientId, 8,
						DatabaseMethod.DELETE, key, data );

				// On success the form is cleared; changesMade may still be set, in which case the
				// clear asks to save first.
				if (record.result == 0)
				{
					clearButton_Clicked();
				}
				else
				{
					G2Client.showMessage( getMsg("Attention"),
							getMsg("Error deleting item."),
							getMsg("Okay") );
				}
			}
		}
	}

	/**
	 * Turns setting text into the stored short, dropping the decimal point after trailing zeros
	 * are stripped. A non-natural whole number is multiplied by 10, so "25" gives 250 and "100.0"
	 * (stripped to "100") gives 1000; "2.5" gives 25 and "33.33" gives 3333. A natural whole
	 * number is kept as it is ("40" gives 40), and a natural "0.25" gives 25. Empty text gives 0.
	 */
	private short getShortFromField(int index)
	{
		String settingText = matSettingField[index].getText().trim();

		if ( settingText.isEmpty() ) {
			return 0;
		}

		BigDecimal bigDec = new BigDecimal( settingText );
		bigDec = bigDec.stripTrailingZeros();
		settingText = bigDec.toPlainString();

		if ( settingText.equals("") || settingText.equals(".") ) {
			return 0;
		}

		MaterialType materialType = getMaterialType(index);
		short result;

		// Look for a dot or no dot
		int dotIndex = settingText.indexOf('.');

		if ( dotIndex == -1 ) {
			// If we are not Natural then return an integer times 10
			if ( materialType != MaterialType.NATURAL ) {
				result = (short)(Integer.parseInt(settingText) * 10);
				return result;
			}
			result = Short.parseShort(settingText);
			return result;
		}

		// There was a dot in the settingText - remove it
		String digits = settingText.replaceAll("\\.", "");

		// add a 0 to match XT settings
		if ((dotIndex == (settingText.length() - 1)) &&
				(materialType != MaterialType.NATURAL)) {
			digits = digits + '0';
		}

		result = Short.parseShort(digits);

		return result;
	}

	/**
	 * Loads the Line Recipes that use recipeName into the line recipe list and
	 * returns whether there are any. Nothing is loaded for an empty recipeName;
	 * with keepList the list is not cleared first.
	 */
	private boolean loadLineRecipeList(String recipeName, boolean keepList)
	{
		boolean items = false;

		if ( (recipeName == null) || (recipeName.trim().length() == 0))
		{
			return false;
		}

		try
		{
			if ( !keepList ) {
				((DefaultListModel<?>)lineRecipeList.getModel()).clear();
			}

			LineRecipeKey key = new LineRecipeKey();
			LineRecipeData data = new LineRecipeData();

			// Line recipes are read in pages of 100, each page asked for the names after the last
			// key seen; a page shorter than 100 ends the loop.
			QueryResult result = remoteServer.multiRequest( clientId,
					4,
					new GenericFilter(key, data,
							"line_recipe>"
							+ "\"" + key.getName() + "\"",
							100) );

			while ( (result.result == 0) && (result.size() > 0) )
			{
				for ( G2Record record: (Iterable<G2Record>) result )
				{
					key = (LineRecipeKey)record.key;
					data = (LineRecipeData)record.data;
					String s1 = key.getName() + data.getDesc().trim();

					// A line recipe matches when any of its machine slots names the recipe, and is
					// listed once with its name followed by its description.
					for (int i = 0; i < LineRecipeData.NUM_OF_MACHINES; i++)
					{
						if (data.getRecipeName(i).trim().equals(recipeName.trim()))
						{
							Util.addItem(lineRecipeList, s1, 20);
							items = true;
							break;
						}
					}
				}

				if (result.size() < 100)
				{
					break;
				}

				result = remoteServer.multiRequest( clientId,
						4,
						new GenericFilter(key, data,
								"line_recipe>"
								+ "\"" + key.getName() + "\"",
								100) );
			}
		}
		catch (IOException e)
		{
			System.err.println("(RecipeEdit:loadLineRecipeList):");
			e.printStackTrace();
		}

		return items;
	}

	private void reportButton_Clicked()
	{
		// Page metrics from the client, with font settings and this screen's header and footer
		// heights added.
		ReportMetrics metrics = G2Client.get().getPageMetrics();

		metrics.fontName = G2Client.get().getFontName(24);
		metrics.fontSize = G2Client.get().getFontSize(30);
		metrics.headHeight = HEAD_HEIGHT;
		metrics.footHeight = FOOT_HEIGHT;

		RecipeReportLoader loader = new RecipeReportLoader(metrics, remoteServer, clientId);
		ReportWindow win = new ReportWindow<>(
				getMsg("Recipes"), new Reporter<>(loader, metrics) );

		win.setBounds(0, 0, G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
		win.toFront();

		// A report window removes itself from listeners when it closes, so setRemoteServer only
		// closes windows that are still open.
		win.addWindowListener( new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent evt) {
				Window window = evt.getWindow();

				if ( window instanceof WindowCloseActionListener) {
					listeners.remove(window);
				}
			}
		} );

		listeners.add(win);

		setCursor( Cursor.getDefaultCursor() );
	}

	private void setFieldsToDefaultBorder()
	{
		for (int i = 0; i < 12; i++)
		{
			matCodeField[i].setBorder(defaultBorder);
			matTypeField[i].setBorder(defaultBorder);
			matSettingField[i].setBorder(defaultBorder);
			matSGField[i].setBorder(defaultBorder);
		}
	}

	/**
	 * This method is called when the user connects to a server.
	 */
	@Override
	public final void setRemoteServer(ServerConnection server)
	{
		// First - close any sub-windows
		for ( WindowCloseActionListener l: listeners )
		{
			l.closeWindow( new WindowCloseActionEvent(this) );
		}

		listeners.clear();

		clearButton_Clicked();

		clientId = server.clientId;
		remoteServer = server.server;

		// A null server leaves the list models as they were.
		if (remoteServer != null)
		{
			recipeModel = RecipeList.get();
			recList.setModel(recipeModel);

			materialModel = MaterialList.get();
			matList.setModel(materialModel);

			// The line-recipe button stays hidden unless setup record 16 reads true; a failed
			// request also leaves it hidden.
			switchListButton.setVisible(false);

			try
			{
				SetupKey key = new SetupKey( 16 );
				SetupData data = new SetupData();

				RemoteRecord record = server.remoteRequest(
						7, DatabaseMethod.GET, key, data );

				if (record.result == 0)
				{
					switchListButton.setVisible(((SetupData)record.data).getB());
				}
			}
			catch (RemoteException e)
			{
				System.err.println("(RecipeEdit:RecipeEdit)");
				e.printStackTrace();
			}

			// Set default report button: enabled unless the user's security record denies it.
			reportButton.setEnabled(true);

			// The security lookup can turn the default enabled state off; if it fails, Report
			// stays enabled.
			try
			{
				SecurityKey key = new SecurityKey( G2Client.get().getUserId() );
				SecurityData data = new SecurityData();

				RemoteRecord record = server.remoteRequest(
						10, DatabaseMethod.GET, key, data );

				if (record.result == 0)
				{
					reportButton.setEnabled( ((SecurityData)record.data)
							.hasPrivilege(17L) );
				}
			}
			catch (RemoteException e)
			{
				System.err.println("(RecipeEdit):");
				e.printStackTrace();
			}
		}
	}

	private void typeGotFocus()
	{
		// Only the twelve-component layout lets the user pick a type, since the other layouts fix
		// the type of each row.
		if (selectedType == RecipeType.WSB12) {
			matCodeField[matIndex].setBorder(defaultBorder);
			matTypeField[matIndex].setBorder(highLightBorder);
			matSettingField[matIndex].setBorder(defaultBorder);

			showMaterialTypes();
		}
	}

	/**
	 * Opens the keypad for the current row's setting, and resets the switch button so it leads to
	 * line recipes again.
	 */
	private void settingGotFocus()
	{
		switchListButton.setText( getMsg("View Line Recipes") );
		switchListButton.setActionCommand(VIEW_LINE_REC);
		matTypePanel.setVisible(false);
		listLabel.setVisible(false);
		listScrollPane.setVisible(false);
		keypad.setVisible(true);

		matCodeField[matIndex].setBorder(defaultBorder);
		matTypeField[matIndex].setBorder(defaultBorder);
		matSettingField[matIndex].setBorder(highLightBorder);
	}

	private void showRecipes()
	{
		setFieldsToDefaultBorder();

		switchListButton.setText( getMsg("View Line Recipes") );
		switchListButton.setActionCommand(VIEW_LINE_REC);
		keypad.setVisible(false);
		matTypePanel.setVisible(false);
		listLabel.setText("" + getMsg("Recipes") );
		listLabel.setVisible(true);
		listScrollPane.setViewportView(recList);
		listScrollPane.setVisible(true);
	}

	/**
	 * Clearing the selection lets the same material be picked again for the next row and still
	 * fire valueChanged.
	 */
	private void showMaterials()
	{
		matCodeField[matIndex].setBorder(highLightBorder);
		matTypeField[matIndex].setBorder(defaultBorder);
		matSettingField[matIndex].setBorder(defaultBorder);

		switchListButton.setText( getMsg("View Recipes") );
		switchListButton.setActionCommand(VIEW_REC);
		matTypePanel.setVisible(false);
		keypad.setVisible(false);
		listLabel.setText("" + getMsg("Materials") );
		listLabel.setVisible(true);
		listScrollPane.setViewportView(matList);
		listScrollPane.setVisible(true);
		matList.clearSelection();
	}

	private void showMaterialTypes()
	{
		switchListButton.setText( getMsg("View Recipes") );
		switchListButton.setActionCommand(VIEW_REC);
		keypad.setVisible(false);
		listLabel.setVisible(false);
		listScrollPane.setVisible(false);
		matTypePanel.setVisible(true);
	}

	private void showLineRecipes()
	{
		switchListButton.setText( getMsg("View Recipes") );
		switchListButton.setActionCommand(VIEW_REC);
		matTypePanel.setVisible(false);
		keypad.setVisible(false);
		listLabel.setText( getMsg("Line Recipes") );
		listLabel.setVisible(true);
		listScrollPane.setViewportView(lineRecipeList);
		listScrollPane.setVisible(true);
		// The list is cleared and refilled for the name currently typed.
		loadLineRecipeList(nameField.getText().trim(), false);
	}


	@Override
	public void keyCEButton_Clicked()
	{
		changesMade = true;
		// Turning opacity off removes the yellow XT background along with the text.
		matSettingField[matIndex].setOpaque(false);
		matSettingField[matIndex].setText("");
	}

	@Override
	public void keyDotButton_Clicked()
	{
		String settingText = matSettingField[matIndex].getText().trim();
		int length = settingText.length();

		// A leading "." is kept; the next digit turns it into "0.d".
		if (length == 0)
		{
			matSettingField[matIndex].setText(".");
			return;
		}

		if ( settingText.contains(".") )
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		// A dot may follow a whole part of up to 100, so "100." is allowed and "101" beeps.
		if ( Short.parseShort(settingText) > 100 )
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		matSettingField[matIndex].setText(settingText + '.');
	}

	/**
	 * Checks a setting being typed. Without a dot it must be at most 999. With a dot, a two-digit
	 * whole with one decimal ("12.5") is always accepted. A natural allows a one-digit whole with
	 * up to two decimals ("5.25"). Otherwise "0." allows up to three decimals ("0.125") and any
	 * other one-digit whole up to two ("5.25"); "12.34" is rejected.
	 */
	private boolean settingIsValid(String setting, boolean isNat)
	{
		boolean valid = false;
		int index = setting.indexOf(".");

		if ( index == -1 )
		{
			if ( (short)Integer.parseInt(setting) <= 999 )
			{
				valid = true;
			}

			return valid;
		}

		String wholePart = setting.substring(0, index);
		String decPart = setting.substring(index + 1);

		if ( (wholePart.length() == 2) && (decPart.length() == 1) ) {
			return true;
		}

		if ( isNat )
		{
			if (wholePart.length() == 1 && decPart.length() < 3) {
				valid = true;
			}
		}
		else
		{
			if ( (wholePart.length() == 1)
					&& ((wholePart.equals("0") && decPart.length() < 4) || (!wholePart.equals("0")) && decPart.length() < 3) ) {
				valid = true;
			}
		}

		return valid;
	}

	/**
	 * A natural with any decimal point counts as an XT setting; any other type needs more than one
	 * decimal digit, so "5.25" counts and "12.5" does not.
	 */
	private boolean hasXtSetting(String setting, boolean isNat)
	{
		int index = setting.indexOf(".");

		if (index == -1) {
			return false;
		}

		if ( isNat ) {
			return true;
		}
		String decPart = setting.substring(index + 1);

		return (decPart.length() > 1);
	}

	@Override
	public void keyDigitButton_Clicked(int digit)
	{
		String settingString = matSettingField[matIndex].getText().trim();

		// An empty field or a lone "0" is replaced by the digit rather than appended to.
		if ( (settingString.equals("")) || (settingString.equals("0")) )
		{
			matSettingField[matIndex].setText("" + digit);
			return;
		}

		boolean isNat = (getMaterialType(matIndex) == MaterialType.NATURAL);

		if ( settingString.equals(".") )
		{
			matSettingField[matIndex].setText("0." + digit);

			if ( isNat )
			{
				// There is no XT adjustment so just use XT setting color
				matSettingField[matIndex].setOpaque(true);
				matSettingField[matIndex].setBackground(Color.YELLOW);
			}

			return;
		}

		// The digit is appended only if the result still passes settingIsValid; otherwise the
		// keypad beeps and the text is unchanged.
		String newSetting = settingString + digit;

		if ( !settingIsValid(newSetting, isNat) )
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		matSettingField[matIndex].setText(newSetting);

		if ( hasXtSetting(newSetting, isNat) )
		{
			matSettingField[matIndex].setOpaque(true);
			matSettingField[matIndex].setBackground(Color.YELLOW);
		}

		changesMade = true;
	}

	@Override
	public void keyOKButton_Clicked()
	{
		// Whole-number settings above 100 are refused for every type except Natural, so "150"
		// shows a message and the row stays in focus.
		if ( getMaterialType(matIndex) != MaterialType.NATURAL )
		{
			String setting = matSettingField[matIndex].getText().trim();

			if( setting.length() > 0 && setting.indexOf('.') == -1 )
			{
				if ( Short.parseShort(setting) > 100 )
				{
					G2Client.showMessage( getMsg("Attention"),
							getMsg("Regrind, Additive and Color settings must not exceed 100.0"),
							getMsg("Okay") );
					return;
				}
			}
		}

		changesMade = true;
		matSettingField[matIndex].setBorder(defaultBorder);

		// MGF and LIW wrap after row 0, WSB4 after row 3 and every other type after row 11; a wrap
		// shows the recipe list, otherwise the material list opens for the next row.
		matIndex++;

		if ( (selectedType == RecipeType.MGF) && (matIndex >= 1) )
		{
			matIndex = 0;
		}
		else if ( (selectedType == RecipeType.LIW) && (matIndex >= 1) )
		{
			matIndex = 0;
		}
		else if ( (selectedType == RecipeType.WSB4) && (matIndex >= 4) ) {
			matIndex = 0;
		}
		else if (matIndex >= 12)
		{
			matIndex = 0;
		}

		if (matIndex == 0) {
			showRecipes();
		}
		else {
			showMaterials();
		}
	}

	/**
	 * This method derives the XT setting of each matSettingField[] entry from
	 * the number of significant decimal digits, and stores the result in the
	 * xtSet[] array.
	 */
	private void storeXTSettings()
	{
		for (int index = 0; index < matSettingField.length; index++)
		{
			String setting = matSettingField[index].getText().trim();

			if ( setting.length() == 0 )
			{
				continue;
			}

			MaterialType matType = getMaterialType(index);
			// Delimiters are returned as tokens, so "12" gives 1 token, ".5" gives 2 and "12.5"
			// gives 3.
			StringTokenizer st = new StringTokenizer(setting, ".", true);
			int tokenCount = st.countTokens();
			short set = 0;

			if (tokenCount <= 1)
			{
				// A non-natural of up to two characters gets ".0" appended, so "25" shows as
				// "25.0" with a scale of 0; "100" is left unchanged.
				if ( (matType != MaterialType.NATURAL) && (setting.length() <= 2) )
				{
					matSettingField[index].setText(setting + ".0");
				}
			}
			else if (tokenCount == 2)
			{
				String wholeNumber = st.nextToken().trim();
				String decimal = st.nextToken().trim();

				if ( wholeNumber.equals(".") )
				{
					// After trailing zeros are stripped, non-naturals take 0, 10 or 100 for 1, 2
					// or 3 decimals and naturals take 10, 100 or 1000; longer decimal parts leave
					// 0. For example, a natural "0.25" gets 100.
					switch ( stripTrailingZero(decimal).length() )
					{
					case 1:
						set = (short)((matType != MaterialType.NATURAL) ? 0 : 10);
						break;
					case 2:
						set = (short)((matType != MaterialType.NATURAL) ? 10 : 100);
						break;
					case 3:
						set = (short)((matType != MaterialType.NATURAL) ? 100 : 1000);
					}

				}
			}
			else if (tokenCount == 3)
			{
				// whole number, decimal point, decimal digits
				st.nextToken();
				st.nextToken();
				String decimal = st.nextToken().trim();

				// The same table as the leading-dot case, so "12.50" (decimal "5") gives 0 for a
				// non-natural and "33.33" gives 10.
				switch ( stripTrailingZero(decimal).length() )
				{
				case 1:
					set = (short)((matType != MaterialType.NATURAL) ? 0 : 10);
					break;
				case 2:
					set = (short)((matType != MaterialType.NATURAL) ? 10 : 100);
					break;
				case 3:
					set = (short)((matType != MaterialType.NATURAL) ? 100 : 1000);
					break;
				}
			}

			xtSet[index] = set;
		}
	}

	/**
	 * Returns the digits up to the last non-zero one, so "500" gives "5"; an all-zero string comes
	 * back unchanged, so "00" keeps length 2.
	 */
	private String stripTrailingZero(String decimal)
	{
		for ( int i = decimal.length() - 1; i >= 0; i-- )
		{
			if ( decimal.charAt(i) != '0' ) {
				return decimal.substring(0, i + 1);
			}
		}

		return decimal;
	}


	private void assignMaterial(MaterialItem mi )
	{
	}

	/**
	 * This method is called when a recipe from the recipe List is
	 * selected.
	 */
	private void recipeSelected()
	{
		RecipeItem ri = recList.getSelectedValue();

		if (ri == null)
		{
			return;
		}

		if ( changesMade )
		{
			// When showMessage returns 1 the current form is saved first, and a failed save leaves
			// the form as it was without loading the new recipe.
			if (G2Client.showMessage( getMsg("Attention"),
					getMsg("Save current changes before continuing?"),
					new String[] { getMsg("Yes"), getMsg("No") }, 2) == 1)
			{
				if (!addButton_Clicked()) {
					setCursor( Cursor.getDefaultCursor() );
					return;
				}
			}

			changesMade = false;
		}

		nameField.setText( ri.key.getName().trim() );
		descField.setText( ri.data.getDesc().trim() );
		numField.setText( String.valueOf(ri.data.getNum()) );

		RecipeType type = ri.data.getType();

		// RecipeEntry.equals compares types, so a new entry selects the matching item; the combo's
		// SET_TYPE handling re-lays out the rows before the loop below fills them.
		recType.setSelectedItem(new RecipeEntry(type));

		for (int index = 0; index < 12; index++)
		{
			matCodeField[index].setText("");

			matTypeField[index].setText("");

			// Every row is reset, including its XT background and scale, before the recipe's slot
			// is copied in.
			matSettingField[index].setOpaque(false);
			matSettingField[index].setText("");
			xtSet[index] = 0;

			matSGField[index].setOpaque(true);
			matSGField[index].setText("");

			String materialCode = ri.data.getMatCode(index).trim();

			if ( materialCode.length() != 0 )
			{
				// Material code
				matCodeField[index].setText(materialCode);

				// Material type
				MaterialType matType = ri.data.getMatType(index);

				if ( matType == MaterialType.REGRIND )
				{
					matTypeField[index].setText( getMsg("Regrind") );
				}
				else if ( matType == MaterialType.NATURAL )
				{
					matTypeField[index].setText( getMsg("Natural") );
				}
				else if ( matType == MaterialType.ADDITIVE )
				{
					matTypeField[index].setText( getMsg("Additive") );
				}
				else if ( matType == MaterialType.COLOR )
				{
					matTypeField[index].setText( getMsg("Color") );
				}
				else
				{
					matTypeField[index].setText( getMsg("--OFF--") );
				}

				// formatSettingField reverses getShortFromField using this scale.
				short xtset = ri.data.getXTSet(index);

				// Material settings
				formatSettingField(index, matType, xtset, ri.data.getMatSet(index));

				if (xtset > 0)
				{
					matSettingField[index].setOpaque(true);
					matSettingField[index].setBackground(Color.YELLOW);
				}

				xtSet[index] = xtset;

				// Material SG
				MaterialItem mi = materialModel.find(materialCode);

				if (mi != null)
				{
					matSGField[index].setOpaque(true);
					int itemSG = mi.data.getSpecificGravity();

					if (itemSG > 0)
					{
						matSGField[index].setBackground(Color.GREEN);
						matSGField[index].setText( nf3.format(itemSG / 1000.0) );
					}
					else
					{
						matSGField[index].setBackground(Color.RED);
						matSGField[index].setText("1.0");
					}
				}
			}
		}

		// For MGF and LIW type recipes, code slot 0 == 11
		if ( (type == RecipeType.MGF) || (type == RecipeType.LIW) )
		{
			// Row 0 is the only visible row for these types, so it takes the slot 11 values.
			matCodeField[0].setText( matCodeField[11].getText() );
			matTypeField[0].setText( matTypeField[11].getText() );
			matSettingField[0].setText( matSettingField[11].getText() );
			xtSet[0] = xtSet[11];
		}

		// Delete is enabled only for a recipe loaded from the list.
		deleteButton.setEnabled(true);
	}


	private void materialSelected()
	{
		MaterialItem mi = matList.getSelectedValue();

		if (mi == null) {
			return;
		}

		setFieldsToDefaultBorder();
		changesMade = true;

		// Set the Material Code
		matCodeField[matIndex].setText( mi.key.getCode().trim() );
		String matType = "";

		if (selectedType == RecipeType.WSB4)
		{
			switch (matIndex)
			{
			case 0:	matType = getMsg("Regrind"); break;
			case 1: matType = getMsg("Natural"); break;
			case 2: matType = getMsg("Color"); break;
			case 3: matType = getMsg("Additive"); break;
			}
		}
		else
		{
			switch ( mi.data.getType() )
			{
			case OFF: matType = getMsg("--OFF--"); break;
			case REGRIND: matType = getMsg("Regrind"); break;
			case NATURAL: matType = getMsg("Natural"); break;
			case ADDITIVE: matType = getMsg("Additive"); break;
			case COLOR: matType = getMsg("Additive"); break;
			}
		}

		matTypeField[matIndex].setText(matType);

		if ( selectedType == RecipeType.WSB4 )
		{
			// Row 1 of a WSB4 recipe has no setting, so focus skips straight to choosing row 2's
			// material.
			if (matIndex == 1)
			{
				// No need for a setting --- always 100%
				matIndex = 2;
				showMaterials();
			}
			else
			{
				settingGotFocus();
			}
		}
		else if ( selectedType == RecipeType.MGF )
		{
			settingGotFocus();
		}
		else if ( selectedType == RecipeType.LIW )
		{
			settingGotFocus();
		}
		else if (selectedType == RecipeType.WSB12)
		{
			// Twelve-component rows go to the type panel next; LIW with SG and MGF+ leave the
			// material list showing.
			typeGotFocus();
		}
	}


	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		// Ignore intermediate selection events.
		if ( evt.getValueIsAdjusting() )
		{
			return;
		}

		if (evt.getSource() == recList)
		{
			recipeSelected();
		}
		else if (evt.getSource() == matList)
		{
			materialSelected();
		}
	}

	/**
	 * Shows a stored short using the row's XT scale and type. A non-natural at scale 0 shows 250
	 * as "25.0", at 10 shows 3333 as "33.33" and at 100 shows 125 as "0.125". A natural at 0 or 1
	 * shows the plain number, at 10 one decimal and at 100 two. Any other scale leaves the text
	 * unchanged.
	 */
	private void formatSettingField(int index,
			MaterialType matType, int xtset, short matSet)
	{
		switch ( xtset )
		{
		case 0:
		case 1:
			if (matType == MaterialType.NATURAL)
			{
				matSettingField[index].setText( "" + matSet );
			}
			else
			{
				matSettingField[index].setText( nf1.format(matSet / 10.0) );
			}

			break;
		case 10:
			if (matType == MaterialType.NATURAL)
			{
				matSettingField[index].setText( nf1.format(matSet / 10.0) );
			}
			else
			{
				matSettingField[index].setText( nf2.format(matSet / 100.0) );
			}

			break;
		case 100:
			if (matType == MaterialType.NATURAL)
			{
				matSettingField[index].setText( nf2.format(matSet / 100.0) );
			}
			else
			{
				matSettingField[index].setText( nf3.format(matSet / 1000.0) );
			}
		}
	}

	/**
	 * Finds the row and the cell that was pressed, moves matIndex there and opens the matching
	 * view; presses outside the rows leave matIndex alone. The previous row's borders are reset
	 * when the row changes.
	 */
	@Override
	public void mousePressed(MouseEvent evt)
	{
		short oldIndex = matIndex;

		Component comp = evt.getComponent();

		for (short i = 0; i < 12; i++)
		{
			if (comp == matCodeField[i])
			{
				matIndex = i;
				showMaterials();
				break;
			}

			if (comp == matTypeField[i])
			{
				matIndex = i;
				typeGotFocus();
				break;
			}

			if (comp == matSettingField[i])
			{
				matIndex = i;
				settingGotFocus();
				break;
			}
		}

		if ((oldIndex >= 0) && (oldIndex != matIndex))
		{
			matCodeField[oldIndex].setBorder(defaultBorder);
			matTypeField[oldIndex].setBorder(defaultBorder);
			matSettingField[oldIndex].setBorder(defaultBorder);
			matSGField[oldIndex].setBorder(defaultBorder);
		}
	}

	@Override
	public void mouseClicked(MouseEvent evt)
	{
		Component comp = evt.getComponent();

		// Regrind also empties the setting, while Natural and Additive keep the text already
		// entered; each choice then moves on to the keypad.
		if (comp == regrindField)
		{
			changesMade = true;
			matTypeField[matIndex].setText( getMsg("Regrind") );
			matSettingField[matIndex].setText("");
			settingGotFocus();
		}
		else if (comp == naturalField)
		{
			changesMade = true;
			matTypeField[matIndex].setText( getMsg("Natural") );
			settingGotFocus();
		}
		else if (comp == additiveField)
		{
			changesMade = true;
			matTypeField[matIndex].setText( getMsg("Additive") );
			settingGotFocus();
		}
	}

	@Override public void mouseEntered(MouseEvent evt) {}
	@Override public void mouseExited(MouseEvent evt) {}
	@Override public void mouseReleased(MouseEvent evt) {}
	@Override public void keyPressed(KeyEvent evt) {}


	@Override
	public void keyTyped(KeyEvent evt)
	{
		Component comp = (Component)evt.getSource();
		int code = evt.getKeyChar();

		// Typing in the name, description or number marks the form changed and disables Delete
		// until a recipe is loaded from the list again.
		if ((comp == nameField) || (comp == descField) || (comp == numField))
		{
			changesMade = true;
			deleteButton.setEnabled(false);
		}
		else if (comp == matSettingField[matIndex])
		{
			// Keyboard input on the active setting cell is routed to the same handlers the keypad
			// uses.
			if ( Character.isDigit(evt.getKeyChar()) )
			{
				keyDigitButton_Clicked( Character.getNumericValue(evt.getKeyChar()) );
			}
			else if (code == KeyEvent.VK_PERIOD)
			{
				keyDotButton_Clicked();
			}
			else if (code == KeyEvent.VK_ESCAPE)
			{
				keyCEButton_Clicked();
			}
			else if (code == KeyEvent.VK_ENTER)
			{
				keyOKButton_Clicked();
			}
			else if (code == KeyEvent.VK_DELETE)
			{
				matSettingField[matIndex].setText("");
				matSettingField[matIndex].setBackground( getContentPane().getBackground() );
			}

			changesMade = true;
			deleteButton.setEnabled(false);
		}
		else if (comp == searchField)
		{
			// Enter selects the first recipe whose name starts with the search text.
			if (code == KeyEvent.VK_ENTER)
			{
				String name = searchField.getText().trim();

				for (int i = 0; i < recipeModel.getSize(); i++)
				{
					RecipeItem ri = recipeModel.getElementAt(i);

					if ( ri.key.getName().startsWith(name) )
					{
						recList.setSelectedValue(ri, true);
						break;
					}

					recList.clearSelection();

					nameField.setText("");
					descField.setText("");
					numField.setText("");

					for (int j = 0; j < 12; j++)
					{
						if ((j >= 4) || (selectedType == RecipeType.WSB12))
						{
							matTypeField[j].setText("");
						}

						matCodeField[j].setText("");
						matSettingField[j].setText("");
					}

					matList.clearSelection();
					deleteButton.setEnabled(false);
				}

				return;
			}

			char ch = evt.getKeyChar();

			if ( !Character.isLetterOrDigit(ch) )
			{
				return;
			}

			// keyTyped arrives before the character reaches the field, so it is appended here;
			// with "AB" in the field and "C" typed, the first three characters of each name are
			// compared with "ABC".
			String name = searchField.getText() + ch;

			for (int i = 0; i < recipeModel.getSize(); i++)
			{
				RecipeItem ri = recipeModel.getElementAt(i);
				String cand = ri.key.getName().substring(0, Math.min(name.length(), ri.key.getName().length()) );

				if ( cand.trim().equals(name.trim()) )
				{
					recList.setSelectedValue(ri, true);
					break;
				}

				recList.clearSelection();

				nameField.setText("");
				descField.setText("");
				numField.setText("");

				for (int j = 0; j < 12; j++)
				{
					if ((j >= 4) || (selectedType == RecipeType.WSB12))
					{
						matTypeField[j].setText("");
					}

					matCodeField[j].setText("");
					matSettingField[j].setText("");
					matSettingField[j].setBackground( getContentPane().getBackground() );
				}

				matList.clearSelection();
				deleteButton.setEnabled(false);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent evt)
	{
		// Delete on a row cell empties that row's code, and its type unless WSB4 fixes it (rows
		// 0-3); the setting is kept only on WSB4 row 1, which has none. Any other key release
		// marks changes and disables Delete, including keys in the search field.
		if ( (evt.getKeyCode() == KeyEvent.VK_DELETE) && (evt.getSource() != nameField)
				&& (evt.getSource() != descField) && (evt.getSource() != numField)
				&& (evt.getSource() != searchField) )
		{
			changesMade = true;
			matCodeField[matIndex].setText("");

			if ((matIndex > 3) || (selectedType == RecipeType.WSB12))
			{
				matTypeField[matIndex].setText("");
			}

			if ((matIndex != 1) || (selectedType == RecipeType.WSB12))
			{
				matSettingField[matIndex].setText("");
			}

			deleteButton.setEnabled(false);
		}
		else
		{
			changesMade = true;
			deleteButton.setEnabled(false);
		}
	}


	@Override
	public void actionPerformed(ActionEvent evt)
	{
		String cmd = evt.getActionCommand();

		if ( SET_TYPE.equals(cmd) )
		{
			int typeIndex = recType.getSelectedIndex();

			if (typeIndex >= 0)
			{
				RecipeType type = recType.getItemAt(typeIndex).type;

				// The layout runs only when the type really changes, and selectedType is updated
				// after it.
				if (type != selectedType)
				{
					if (type == RecipeType.WSB4)
					{
						cb4_Clicked();
					}
					else if (type == RecipeType.WSB12)
					{
						cb12_Clicked();
					}
					else if (type == RecipeType.MGF)
					{
						mgf_Clicked();
					}
					else if (type == RecipeType.LIW)
					{
						liw_Clicked();
					}
					else if (type == RecipeType.LIW_SG)
					{
						liwSG_Clicked();
					}
					else if (type == RecipeType.MGF_PLUS)
					{
						mgfPlus_Clicked();
					}

					selectedType = type;
				}
			}
		}
		else if (ADD_UPDT.equals(cmd))
		{
			addButton_Clicked();
		}
		else if (CLEAR.equals(cmd))
		{
			clearButton_Clicked();
		}
		else if (DELETE.equals(cmd))
		{
			try
			{
				// Delete failures from the server are only logged.
				deleteButton_Clicked();
			}
			catch (IOException e) {
				System.err.println("(RecipeEdit: exception deleting record):");
				e.printStackTrace();
			}
		}
		else if (REPORT.equals(cmd))
		{
			reportButton_Clicked();
		}
		else if (VIEW_REC.equals(cmd))
		{
			showRecipes();
		}
		else if (VIEW_LINE_REC.equals(cmd))
		{
			showLineRecipes();
		}
	}


	/**
	 * Combo entry pairing a recipe type with its localized label. equals compares only the type so
	 * recipeSelected can select with a new instance; the hash uses the name, which is the same for
	 * equal types, and toString provides the text shown.
	 */
	private class RecipeEntry
	{
		private final RecipeType type;
		private final String name;


		private RecipeEntry(RecipeType type)
		{
			this.type = type;

			if (type == RecipeType.WSB4)
			{
				name = getMsg("Blender (4 Component)");
			}
			else if (type == RecipeType.WSB12)
			{
				name = getMsg("Blender (12 Component)");
			}
			else if (type == RecipeType.MGF)
			{
				name = getMsg("MGF");
			}
			else if (type == RecipeType.LIW)
			{
				name = getMsg("LIW");
			}
			else if (type == RecipeType.LIW_SG)
			{
				name = getMsg("LIW with SG Recipe");
			}
			else if (type == RecipeType.MGF_PLUS)
			{
				name = getMsg("MGF+");
			}
			else
			{
				name = getMsg("Unknown");
			}
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof RecipeEntry && ((RecipeEntry)o).type == type;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}



	private static String getMsg(String msg)
	{
		// getMaterialType compares row text against strings from this same lookup, so display text
		// and parsing stay in step.
		return G2Client.getText((short) 14, msg);
	}

}
