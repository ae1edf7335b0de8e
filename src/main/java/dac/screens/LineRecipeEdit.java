package dac.screens;

import com.peldalin.gg.client.LineRecipeItem;
import com.peldalin.gg.client.LineRecipeList;
import com.peldalin.gg.client.RecipeItem;
import com.peldalin.gg.client.RecipeList;

import dac.G2Prefs;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class LineRecipeEdit extends JInternalFrame implements KeyListener, MouseListener, Screen
{
    private static final long serialVersionUID = 4646736320538189589L;
    private Color      lockedColor;
    private boolean    changesMade;
    private boolean    lockedCell;
    private short      numIndex;
    private RemoteServer remoteServer = null;
    private RemoteClientId             clientId = null;
    private JButton    addButton;
    private JButton    clearButton;
    private JButton    deleteButton;
    private JButton    deleteRecipeButton;
    private JLabel     lineRecipeListLabel;
    private JLabel[]   recipeValue;
    private JLabel     recipeListLabel;

    private JList<LineRecipeItem> lineRecipeList;
    private JList<RecipeItem> recipeList;

    private JScrollPane lineScrollPane;
    private JScrollPane recScrollPane;
    private SizedTextField descField;
    private SizedTextField nameField;

    LineRecipeEdit(String panelName)
    {
	super(panelName, true, true, true, true);
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	// add components with absolute positioning
	getContentPane().setLayout(null);

	// get the string table from the G2Client object
	// and initialize the text's for the components
	changesMade = false;
	addButton = new JButton(getMsg("Add/Update"));
	clearButton = new JButton(getMsg("Clear Screen"));
	deleteButton = new JButton(getMsg("Delete"));
	deleteRecipeButton = new JButton(getMsg("Delete") + " " + getMsg("Recipe"));

	JLabel descLabel = new JLabel(getMsg("Description"));
	JLabel linesLabel = new JLabel(getMsg("Lines"));
	lineRecipeListLabel = new JLabel(getMsg("Line Recipes"));
	JLabel nameLabel = new JLabel(getMsg("Name"));
	JLabel recipeLabel = new JLabel(getMsg("Recipe"));
	recipeListLabel = new JLabel(getMsg("Blender Recipes"));

	lineRecipeList = new JList<>();
	lineRecipeList.setSelectionModel(new DefaultListSelectionModel());
	lineRecipeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	lineScrollPane = new JScrollPane(lineRecipeList);

	recipeList = new JList<>();
	recipeList.setSelectionModel(new DefaultListSelectionModel());
	recipeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	recScrollPane = new JScrollPane(recipeList);

	descField = new SizedTextField(80);
	nameField = new SizedTextField(20);

	// create colors for the background, foreground and locked cell
	int[] colorKeys = new int[] {2000008, 2000028, 2000042};
	// These entries pair with colorKeys by index and serve as fallbacks. colors[2] highlights the
	// current recipe slot.
	int[] defaultColors = new int[] {SetupData.LINERECIPE_BG, SetupData.LINERECIPE_FG, 0xFFFF00};

	Color[] colors = G2Client.get().getColors(colorKeys, defaultColors);

	getContentPane().setBackground(colors[0]);
	getContentPane().setForeground(colors[1]);
	lockedColor = colors[2];

	nameField.setBackground(G2Prefs.FIELD_BG);
	descField.setBackground(G2Prefs.FIELD_BG);
	lineRecipeList.setBackground(G2Prefs.FIELD_BG);
	recipeList.setBackground(G2Prefs.FIELD_BG);

	recipeValue = new JLabel[12];
	for (int i = 0; i < 12; i++)
	{
	    recipeValue[i] = new JLabel();
	    recipeValue[i].setOpaque(true);
	    recipeValue[i].setBackground(G2Prefs.FIELD_BG);
	    recipeValue[i].setForeground(G2Prefs.FIELD_FG);
	    // The slots are stacked 21 px apart. Slot 0 starts at y=239 and slot 11 at y=470, ending
	    // at 490, above the buttons at y=504.
	    recipeValue[i].setBounds(374, 239 + (i * 21), 160, 20);
	    recipeValue[i].setFont(G2Prefs.FIELD_FONT);
	    getContentPane().add(recipeValue[i]);
	}

	addButton.setBounds(10, 504, 180, 22);
	clearButton.setBounds(374, 7, 160, 22);
	deleteButton.setBounds(374, 504, 160, 22);
	deleteRecipeButton.setBounds(192, 504, 180, 22);
	nameField.setBounds(120, 2, 180, 33);
	descField.setBounds(120, 36, 414, 33);
	descLabel.setBounds(10, 44, 108, 20);
	lineRecipeListLabel.setBounds(10, 74, 220, 20);
	nameLabel.setBounds(10, 9, 100, 20);
	recipeLabel.setBounds(374, 218, 150, 20);
	recipeListLabel.setBounds(10, 218, 220, 20);
	lineScrollPane.setBounds(10, 97, 358, 100);
	recScrollPane.setBounds(10, 239, 358, 250);

	deleteButton.setEnabled(false);
	deleteRecipeButton.setEnabled(false);

	lineRecipeList.setEnabled(true);

	recipeList.setEnabled(true);

	addButton.setFont(G2Prefs.BUTTON_FONT);
	clearButton.setFont(G2Prefs.BUTTON_FONT);
	deleteButton.setFont(G2Prefs.BUTTON_FONT);
	deleteRecipeButton.setFont(G2Prefs.BUTTON_FONT);
	descField.setFont(G2Prefs.FIELD_FONT);
	nameField.setFont(G2Prefs.FIELD_FONT);
	descLabel.setFont(G2Prefs.LABEL_FONT);
	linesLabel.setFont(G2Prefs.LABEL_FONT);
	lineRecipeListLabel.setFont(G2Prefs.LABEL_FONT);
	nameLabel.setFont(G2Prefs.LABEL_FONT);
	recipeLabel.setFont(G2Prefs.LABEL_FONT);
	recipeListLabel.setFont(G2Prefs.LABEL_FONT);
	nameLabel.setFont(G2Prefs.LABEL_FONT);
	recipeLabel.setFont(G2Prefs.LABEL_FONT);

	lineRecipeList.setFont(G2Prefs.LIST_FONT);
	recipeList.setFont(G2Prefs.LIST_FONT);

	nameField.setForeground(G2Prefs.FIELD_FG);
	descField.setForeground(G2Prefs.FIELD_FG);
	lineRecipeList.setForeground(G2Prefs.FIELD_FG);
	recipeList.setForeground(G2Prefs.FIELD_FG);

	getContentPane().add(addButton);
	getContentPane().add(clearButton);
	getContentPane().add(deleteButton);
	getContentPane().add(deleteRecipeButton);
	getContentPane().add(nameField);
	getContentPane().add(descField);
	getContentPane().add(descLabel);
	getContentPane().add(lineRecipeListLabel);
	getContentPane().add(nameLabel);
	getContentPane().add(recipeLabel);
	getContentPane().add(linesLabel);
	getContentPane().add(recipeListLabel);
	getContentPane().add(lineScrollPane);
	getContentPane().add(recScrollPane);

	descLabel.setForeground(colors[1]);
	linesLabel.setForeground(colors[1]);
	lineRecipeListLabel.setForeground(colors[1]);
	nameLabel.setForeground(colors[1]);
	recipeLabel.setForeground(colors[1]);
	recipeListLabel.setForeground(colors[1]);

	// add all the listeners
	addButton.addKeyListener(this);
	clearButton.addKeyListener(this);
	deleteButton.addKeyListener(this);
	deleteRecipeButton.addKeyListener(this);
	nameField.addKeyListener(this);
	descField.addKeyListener(this);
	lineRecipeList.addMouseListener(this);
	recipeList.addMouseListener(this);
	descField.addMouseListener(this);
	nameField.addMouseListener(this);
	addButton.addMouseListener(this);
	clearButton.addMouseListener(this);
	deleteButton.addMouseListener(this);
	deleteRecipeButton.addMouseListener(this);

	for (int i = 0; i < 12; i++)
	{
	    recipeValue[i].addMouseListener(this);
	    recipeValue[i].addKeyListener(this);
	}

	// add us as a database listener
	G2Client.get().addDatabaseListener(this);

	// adjust the size
	setSize(500, 410);
	nameField.requestFocus();
	setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns whether the line recipe was saved.
     */
    private boolean addButton_Clicked()
    {
	boolean saved = updateLineRecipe();
	// After a successful save changesMade is false, so the clear below runs without a save prompt.
	// A failed save keeps the edits on screen.
	if (saved)
	    clearButton_Clicked();
	return saved;
    }

    /**
     * Removes the current slot and shifts the later slots up one place. For example, A,B,C with
     * numIndex 1 becomes A,C,"". The result is written to the server at once. An empty current
     * slot does nothing.
     */
    private void deleteRecipeButton_Clicked()
    {
	if (recipeValue[numIndex].getText().isEmpty()) return;

	recipeValue[numIndex].setText("");

	for (int i = numIndex; i < 11; i++)
	    recipeValue[i].setText(recipeValue[i + 1].getText());

	// the last slot has moved up, so it is empty now
	recipeValue[11].setText("");

	updateLineRecipe();
    }

    /**
     * Refuses a blank name. Otherwise it sends all 12 slots, blanks included, as trimmed text. A
     * result of 0 counts as success. A RemoteException is printed and treated as a failure, and
     * changesMade is cleared only on success. Returns whether the line recipe was saved.
     */
    private boolean updateLineRecipe()
    {
	if (nameField.getText().trim().isEmpty())
	{
	    G2Client.showMessage(
		    getMsg("Attention"), getMsg("You must enter a line recipe name."), getMsg("Okay"));
	    return false;
	}

	LineRecipeKey nKey = new LineRecipeKey();
	LineRecipeData nData = new LineRecipeData();

	// put the recipe information in the data object
	for (int i = 0; i < 12; i++)
	    nData.setRecipeName(recipeValue[i].getText().trim(), i);

	// put the header information in the key object
	nKey.setName(nameField.getText().trim());
	nData.setDesc(descField.getText().trim());

	boolean ok = false;
	try
	{
	    ok = (remoteServer.remoteRequest(
		    clientId, 4,
		    DatabaseMethod.WRITE, nKey, nData).result == 0);
	}
	catch (RemoteException e)
	{
	    e.printStackTrace();
	}

	if (ok)
	{
	    changesMade = false;
	}
	else
	{
	    // error updating
	    G2Client.showMessage(
		    getMsg("Attention"), getMsg("Error adding/updating item."), getMsg("Okay"));
	}
	return ok;
    }

    /**
     * Answer 1 is taken as Yes. In that case the save goes through addButton_Clicked, which calls
     * this method again after a successful save, so the return keeps the reset from running twice.
     * After a failed save nothing is reset.
     */
    private void clearButton_Clicked()
    {
	if (changesMade)
	{
	    if (G2Client.showMessage(
		    getMsg("Attention"), getMsg("Save changes before clearing?"), getMsg("Yes"),
		    getMsg("No")) == 1)
	    {
		addButton_Clicked();
		return;
	    }
	}

	// The old slot's highlight must be reset before numIndex returns to 0, or that slot keeps the
	// locked color.
	recipeValue[numIndex].setBackground(G2Prefs.FIELD_BG);
	lockedCell = false;
	numIndex = 0;
	nameField.setText("");
	descField.setText("");

	for (int i = 0; i < 12; i++)
	    recipeValue[i].setText("");

	lineRecipeList.clearSelection();
	recipeList.clearSelection();

	showLineRecipeList();

	changesMade = false;
	deleteButton.setEnabled(false);
	nameField.requestFocus();
    }

    /**
     * Only updates to setup code 10001 are handled. The two ids match colorKeys[0] and
     * colorKeys[1], so background and foreground follow live changes, while the locked color keeps
     * its start-up value.
     */
    @Override
    public final void databaseActionPerformed(DatabaseAction action)
    {
	int dbType = action.getDatabaseCode();

	// see if we're interested in this kind of action
	if (!action.getMethod().isUpdate() || dbType != 10001)
	    return;

	// see if any of the setup data has been updated
	SetupKey key = (SetupKey) action.getKey();
	SetupData data = (SetupData) action.getData();

	switch (key.getId())
	{
	    case 2000008 : getContentPane().setBackground(new Color(data.getInt())); break;
	    case 2000028 : getContentPane().setForeground(new Color(data.getInt())); break;
	}
    }

    // Delete button clicked
    private void deleteButton_Clicked()
    {
	// get the item the user clicked on
	LineRecipeItem item = lineRecipeList.getSelectedValue();

	// The confirmation is shown before the selection is checked, so with nothing selected a Yes
	// still deletes nothing.
	if (G2Client.showMessage(getMsg("Warning"), getMsg("Item about to be deleted. Are you sure?"),
		getMsg("Yes"), getMsg("No")) == 1 && item != null)
	{
	    // make sure the name field still matches the selected item
	    if (nameField.getText().trim().equals(item.key.getName().trim()))
	    {
		// The server receives copies rather than the list item's own objects.
		LineRecipeKey nKey = item.key.copy();
		LineRecipeData nData = item.data.copy();

		boolean ok = false;
		try
		{
		    ok = (remoteServer.remoteRequest(
			    clientId, 4,
			    DatabaseMethod.DELETE, nKey, nData).result == 0);
		}
		catch (RemoteException e)
		{
		    e.printStackTrace();
		}

		if (ok)
		    clearButton_Clicked();
		else
		    // error deleting
		    G2Client.showMessage(
			    getMsg("Attention"), getMsg("Error deleting item."), getMsg("Okay"));
	    }
	}
    }

    /**
     * Clearing first lets any unsaved edits be offered for saving before the server reference is
     * replaced. The list models are set only when a server is present.
     */
    @Override
    public final void setRemoteServer(ServerConnection con)
    {
	clearButton_Clicked();
	clientId = con.clientId;
	remoteServer = con.server;
	if (remoteServer != null)
	{
	    lineRecipeList.setModel(LineRecipeList.get());
	    recipeList.setModel(RecipeList.get());
	}
    }

    // show the line recipe list
    private void showLineRecipeList()
    {
	// Showing the line recipe list also releases a locked slot.
	lineScrollPane.setVisible(true);
	lineRecipeListLabel.setVisible(true);

	if (lockedCell)
	{
	    recipeValue[numIndex].setBackground(G2Prefs.FIELD_BG);
	    lockedCell = false;
	}
    }

    // show the entire recipe list
    private void showRecipeList()
    {
	recScrollPane.setVisible(true);
	recipeListLabel.setVisible(true);
    }

    @Override
    public void keyReleased(KeyEvent event)
    {
	// do nothing here
    }

    @Override
    public void keyTyped(KeyEvent event)
    {
	// do nothing here
    }


    /**
     * Any key in the name or description field marks the edit and disables Delete, which applies
     * only to a freshly loaded list entry. Enter or Space on a button acts as a click.
     */
    @Override
    public void keyPressed(KeyEvent event)
    {
	// get the component that fired the event
	Component c = event.getComponent();
	if (c == nameField || c == descField)
	{
	    changesMade = true;
	    deleteButton.setEnabled(false);
	}
	else
	{
	    int key = event.getKeyCode();

	    if (key == KeyEvent.VK_ENTER || key == KeyEvent.VK_SPACE)
	    {
		if (c == addButton)
		{
		    addButton_Clicked();
		}
		else if (c == clearButton)
		{
		    clearButton_Clicked();
		}
		else if (c == deleteButton)
		{
		    deleteButton_Clicked();
		}
		else if (c == deleteRecipeButton)
		{
		    deleteRecipeButton_Clicked();
		}
		else
		{
		    changesMade = true;
		}
	    }
	    else if (key == KeyEvent.VK_DELETE)
	    {
		changesMade = true;
		deleteButton.setEnabled(false);
		// This clears the current slot, which may differ from the component that has focus.
		recipeValue[numIndex].setText("");
		event.consume();
	    }
	    else
	    {
		changesMade = true;
		deleteButton.setEnabled(false);
		deleteRecipeButton.setEnabled(false);
	    }
	}
    }

    /**
     * Hovering over a slot makes it the current slot unless a slot has been locked by a click.
     * Hovering over the name or description releases any lock.
     */
    @Override
    public void mouseEntered(MouseEvent event)
    {
	short i;
	Component c = event.getComponent();

	if (c == addButton || c == deleteButton || c == clearButton || c == deleteRecipeButton)
				 ;
	else if (c == nameField || c == descField)
	{
	    showLineRecipeList();
	    recipeValue[numIndex].setBackground(G2Prefs.FIELD_BG);
	    lockedCell = false;
	    event.consume();
	}
	else
	{
	    for (i = 0; i < 12; i++)
	    {
		if (c == recipeValue[i])
		{
		    showRecipeList();

		    // A locked slot keeps numIndex, so hovering does not move the insertion point.
		    if (lockedCell)
			break;

		    recipeValue[numIndex].setBackground(G2Prefs.FIELD_BG);
		    c.setBackground(lockedColor);
		    numIndex = i;

		    if (recipeValue[numIndex].getText().trim().isEmpty())
			deleteRecipeButton.setEnabled(false);
		    else
			deleteRecipeButton.setEnabled(true);
		    break;
		}
	    }
	    event.consume();
	}
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
	// do nothing here
    }

    @Override
    public void mouseClicked(MouseEvent event)
    {
	// do nothing here
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
	// do nothing
    }

    // if someone clicks on a button or a list component
    @Override
    public void mouseReleased(MouseEvent event)
    {
	short i;
	Component c = event.getComponent();

	try
	{
	    if (c == addButton)
	    {
		addButton_Clicked();
	    }
	    else if (c == clearButton)
	    {
		clearButton_Clicked();
	    }
	    else if (c == deleteButton)
	    {
		if (deleteButton.isEnabled()) deleteButton_Clicked();
	    }
	    else if (c == deleteRecipeButton)
	    {
		if (deleteRecipeButton.isEnabled()) deleteRecipeButton_Clicked();
	    }
	    else if (c == nameField || c == descField)
	    {
		showLineRecipeList();
	    }
	    else if (c == lineRecipeList)
	    {
		LineRecipeItem item = lineRecipeList.getSelectedValue();
		// exit of no item was clicked on
		if (item == null) return;

		// Answer 1 saves the current edits before the selected entry replaces them. A failed save
		// keeps them on screen.
		if (changesMade)
		{
		    // ask for input on whether user wants to save their changes
		    int answer = G2Client.showMessage(
			    getMsg("Attention"), getMsg("Save current changes before continuing?"),
			    getMsg("Yes"), getMsg("No"));

		    if (answer == 1)
		    {
			if (addButton_Clicked() == false)
			{
			    setCursor(Cursor.getDefaultCursor());
			    return;
			}
		    }
		}

		LineRecipeKey nKey = item.key;
		LineRecipeData nData = item.data;

		nameField.setText(nKey.getName().trim());
		descField.setText(nData.getDesc().trim());

		// Loading resets every slot's highlight and releases any lock, leaving slot 0 as the
		// current slot.
		for (i = 0; i < 12; i++)
		{
		    recipeValue[i].setBackground(G2Prefs.FIELD_BG);
		    recipeValue[i].setText(nData.getRecipeName(i));
		    numIndex = 0;
		    lockedCell = false;
		}

		changesMade = false;
		// Delete is enabled only once an entry has been loaded from the list.
		deleteButton.setEnabled(true);
	    }
	    else if (c == recipeList)
	    {
		// A recipe goes only into the current slot, and only when every slot above it is filled.
		// For example, with slots 0 and 1 filled and numIndex 2, it lands in slot 2 and numIndex
		// becomes 3. With slot 1 empty and numIndex 3, the scan stops at 1 and the user is told to
		// fill from the top.
		RecipeItem item = recipeList.getSelectedValue();
		if (item == null) return;

		// find spot to place recipe
		for (i = 0; i < numIndex; i++)
		    if (recipeValue[i].getText().trim().isEmpty())
			break;

		if (i == numIndex)
		{
		    recipeValue[numIndex].setText(item.key.getName().trim());
		    recipeValue[numIndex].setBackground(G2Prefs.FIELD_BG);
		    // Advancing from slot 11 wraps back to slot 0, so numIndex always stays within 0..11.
		    numIndex = (short) ((numIndex + 1) % 12);
		    lockedCell = false;
		    changesMade = true;
		    deleteButton.setEnabled(false);
		}
		else
		{
		    G2Client.showMessage(getMsg("Attention"),
			    getMsg("Add recipes from top to bottom."), getMsg("Okay"));
		}
	    }
	    else
	    {
		// Clicking a slot locks it as the current slot until the name or description is entered or
		// the screen is cleared.
		for (i = 0; i < 12; i++)
		{
		    if (c == recipeValue[i])
		    {
			showRecipeList();
			recipeValue[numIndex].setBackground(G2Prefs.FIELD_BG);
			c.setBackground(lockedColor);
			lockedCell = true;
			numIndex = i;

			if (recipeValue[numIndex].getText().trim().isEmpty())
			    deleteRecipeButton.setEnabled(false);
			else
			    deleteRecipeButton.setEnabled(true);

			break;
		    }
		}
	    }

	}
	catch (Exception e)
	{
	    System.err.println("(LineRecipeEdit:mouseClicked)");
	    e.printStackTrace();
	}

    }

    /**
     * Screen text is looked up in table 10 using the English phrase as its key.
     */
    private static String getMsg(String code)
    {
	return G2Client.getText((short) 10, code);
    }

}
