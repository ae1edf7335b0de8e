/*
 * Shows a remote keypad window: buttons laid out like a blender's key pad, a combo box of on-line
 * blender ids, a display read back from the chosen blender, and start/stop controls, all driven
 * through a RemoteServer call interface. Choosing a blender in the combo sets wsbId, and that
 * selection gates every remote call. The first key press or display update switches the blender's
 * remote keypad on. A background thread switches it off again after 300000 ms without activity,
 * and so does a change of selection, closing the frame, or exit(). Database change events keep the
 * combo list and the window colours current. The Swing components and the fields wsbId,
 * remoteKeypadEnabled and time are shared between event handlers and that thread.
 */
package dac.screens;

import com.peldalin.gg.client.Utils;
import com.peldalin.gg.common.DeviceState;

import dac.G2Prefs;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class KeyPad extends JInternalFrame implements MouseListener, ItemListener, Screen, Runnable
{
	private static final long serialVersionUID = -2850676401909581655L;
	/**
	 * Idle limit in milliseconds, 300000 ms, used both as the watchdog sleep and as the inactivity
	 * threshold in run().
	 */
	private static final int FIVE_MIN = 300000;
	
	private JButton updateButton, startButton, stopButton, enableButton, disableButton;
	private JRadioButton stoppedButton, runningButton;
	private JTextField displayField, displayField2;
	private final JComboBox<String> wsbField;
    
    private RemoteServer remoteServer;
    private RemoteClientId clientId;

	private long time;
	/**
	 * Selected combo index. Index 0 is always the "Select a Blender" prompt, so 0 means nothing is
	 * chosen.
	 */
	private int wsbIndex = 0;
    /**
     * Id of the selected blender, parsed from the combo text. Zero or less makes every remote
     * action return early.
     */
    private short wsbId = 0;
    /**
     * Set once setRemoteKeypad(..., 1) has succeeded, so later key presses don't re-send the
     * enable request.
     */
    private boolean remoteKeypadEnabled = false;
    /**
     * Watchdog thread running run(). It is started at the end of the constructor and replaced in
     * enableRemoteKeyPad once it has ended.
     */
    private Thread thread;
    private Font vfdFont, ledFont;
    
    /**
     * Button labels in pad order, five per row for eight rows. A null entry means no button is
     * built at that place, and an empty entry builds a blank button.
     */
    private static final String[] keyNames =
    {  
    	"VIEW", "RECP", "", "FAST", "EXIT", "SET", "OPER", "TIME", null, "", 
		null, null, "TAG", null, "REG", "1", "2", "3", "", "",
		"4", "5", "6", "LOCK", "COL/B", "7", "8", "9", "DOWN", "ADD/C",
		"*", "0", "", "HOLD", "DUMP", "PARA", "ZERO", "FULL", "MIX",
		"ALRM"
    }; 
    
    /**
     * The code sent for each key of keyNames: its place on the pad counted from 1; 0 where no key
     * stands, so those buttons send nothing.
     */
    private static final char[] keyCodes =
    { 
		1, 2, 0, 4, 5, 6, 7, 8, 0, 0,
		0, 0, 13, 0, 15, 16, 17, 18, 0, 0,
		21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
		31, 32, 0, 34, 35, 36, 37, 38, 39, 40
    }; 
    
    /**
     * Builds every component with absolute positioning, registers listeners, subscribes to
     * database events and starts the watchdog thread. The wait cursor is shown throughout the
     * build.
     */
    KeyPad(String title)
    {
    	super(title, true, true, true, true);
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		getContentPane().setLayout(null);
		thread = new Thread(this, "RemoteKeypad");

    	JPanel idPanel = new JPanel(null);
		JPanel displayPanel = new JPanel(null);
				
		updateButton = new JButton(getMsg("Update Display"));
		JLabel comsLabel = new JLabel(getMsg("Communicate"));
		
		JLabel bsrLabel = new JLabel(getMsg(""));
		JLabel displayLabel = new JLabel(getMsg("Display"));
			
		// Indexed in parallel with keyNames and keyCodes, so a button's place in the array is its
		// key position.
		JButton[] keyButtons = new JButton[keyNames.length];
						
		for(int i = 0; i < keyButtons.length; i++)
			if(keyNames[i] != null)
				keyButtons[i] = new JButton(keyNames[i]);
			else
				keyButtons[i] = null;
					
		startButton = new JButton(getMsg("start"));
		stopButton = new JButton(getMsg("stop"));
					
		enableButton = new JButton(getMsg("Enable Remote"));
		disableButton = new JButton(getMsg("Disable Remote")); 
		
		stoppedButton = new JRadioButton(getMsg("Stopped"));
		
		runningButton = new JRadioButton(getMsg("Running"));
		stoppedButton.setOpaque(false);
		runningButton.setOpaque(false);
		stoppedButton.setEnabled(false);
		runningButton.setEnabled(false);
		
			
		wsbField = new JComboBox<String>();
			
		displayField = new JTextField();
		displayField2 = new JTextField();
			
		updateButton.setBounds(373, 435, 237, 40);
			
		// Places key index row*5+col on a grid 121 px wide by 45 px high. For example LOCK at
		// index 23 is row 4, col 3, giving x=10+3*121=373 and y=70+4*45=250.
		for(int row = 0; row < 8; row++)
		{
			for(int col = 0; col < 5; col++)
			{
				JButton button = keyButtons[row * 5 + col];
						
				if(button != null)
					button.setBounds(10 + col * 121, 70 + row * 45, 116, 40);
						
			}
		}
									
		startButton.setBounds(73, 485, 116, 40);
		stopButton.setBounds(431, 485, 116, 40);
					
		stoppedButton.setBounds(252, 485, 106, 20);
		runningButton.setBounds(252, 510, 106, 20);
					
						
		enableButton.setBounds(10, 435, 174, 40);
		disableButton.setBounds(189, 435, 174, 40);
		idPanel.setBounds(10, 5, 270, 60);

		displayPanel.setBounds(305, 5, 305, 60);
					
		displayLabel.setBounds(5, 5, 120, 40);
		comsLabel.setBounds(5, 5, 125, 25);
		bsrLabel.setBounds(5, 23, 125, 25);
					
		wsbField.setBounds(135, 5, 130, 45);
					
		displayField.setBounds(5, 5, 295, 50);
					
		displayLabel.setHorizontalAlignment(SwingConstants.CENTER);
					
		idPanel.add(comsLabel);
		idPanel.add(bsrLabel);
		idPanel.add(wsbField);
					
		displayPanel.add(displayField);
		// displayField2 gets no bounds here. detectDisplay gives it its place once a two-line
		// display is found.
		displayPanel.add(displayField2);
					
		ledFont = new Font("DialogInput", Font.BOLD, 28);
		vfdFont = new Font("DialogInput", Font.BOLD, 15);
				
					
		updateButton.setFont(G2Prefs.BUTTON_FONT);
					
		Font keyPadFont = new Font("ARIAL", Font.BOLD, 16);
		for(JButton button : keyButtons)
			if(button != null)
				button.setFont(keyPadFont);
							
		startButton.setFont(keyPadFont);
		stopButton.setFont(keyPadFont);
							
		enableButton.setFont(keyPadFont);
		disableButton.setFont(keyPadFont);
					
		displayLabel.setFont(G2Prefs.LABEL_FONT);
		comsLabel.setFont(G2Prefs.LABEL_FONT);
		bsrLabel.setFont(G2Prefs.LABEL_FONT);
		wsbField.setFont(new Font("ARIAL", Font.BOLD, 12));
							
		idPanel.setBackground(Color.LIGHT_GRAY);
		displayPanel.setBackground(Color.LIGHT_GRAY);
					
		stoppedButton.setBackground(getBackground());
		runningButton.setBackground(getBackground());

						
		// Colours are set by array index into keyNames, so index 0 is VIEW, 4 is EXIT, 12 is TAG
		// and so on. Changing keyNames order changes which key gets which colour.
		keyButtons[0].setBackground(Color.GREEN);
		keyButtons[0].setForeground(Color.WHITE);
        keyButtons[1].setBackground(Color.GREEN);
        keyButtons[1].setForeground(Color.WHITE);
        keyButtons[2].setBackground(Color.GREEN);
        keyButtons[2].setForeground(Color.WHITE);
        keyButtons[3].setBackground(Color.GREEN);
        keyButtons[3].setForeground(Color.WHITE);
        keyButtons[4].setBackground(Color.RED);
        keyButtons[4].setForeground(Color.WHITE);

        keyButtons[5].setBackground(Color.BLUE);
        keyButtons[5].setForeground(Color.YELLOW);
        keyButtons[6].setBackground(Color.BLUE);
        keyButtons[6].setForeground(Color.YELLOW);
        keyButtons[7].setBackground(Color.BLUE);
        keyButtons[7].setForeground(Color.YELLOW);
        keyButtons[9].setBackground(Color.BLUE);
        keyButtons[9].setForeground(Color.YELLOW);
						
						
		keyButtons[12].setBackground(Color.RED);
		keyButtons[12].setForeground(Color.WHITE);

        keyButtons[14].setBackground(new Color(0xFF00FF));
        keyButtons[14].setForeground(Color.WHITE);
        keyButtons[15].setBackground(Color.WHITE);
        keyButtons[15].setForeground(getForeground());
        keyButtons[16].setBackground(Color.WHITE);
        keyButtons[16].setForeground(getForeground());
        keyButtons[17].setBackground(Color.WHITE);
        keyButtons[17].setForeground(getForeground());
        keyButtons[18].setBackground(Color.BLACK);
        keyButtons[18].setForeground(Color.WHITE);
        keyButtons[19].setBackground(new Color(0xFF00FF));
        keyButtons[19].setForeground(Color.WHITE);
        keyButtons[20].setBackground(Color.WHITE);
        keyButtons[20].setForeground(getForeground());
        keyButtons[21].setBackground(Color.WHITE);
        keyButtons[21].setForeground(getForeground());
        keyButtons[22].setBackground(Color.WHITE);
        keyButtons[22].setForeground(getForeground());
        keyButtons[23].setBackground(Color.BLACK);
        keyButtons[23].setForeground(Color.WHITE);
        keyButtons[24].setBackground(new Color(0xFF00FF));
        keyButtons[24].setForeground(Color.WHITE);
        keyButtons[25].setBackground(Color.WHITE);
        keyButtons[25].setForeground(getForeground());
        keyButtons[26].setBackground(Color.WHITE);
        keyButtons[26].setForeground(getForeground());
        keyButtons[27].setBackground(Color.WHITE);
        keyButtons[27].setForeground(getForeground());
        keyButtons[28].setBackground(Color.BLACK);
        keyButtons[28].setForeground(Color.WHITE);
        keyButtons[29].setBackground(new Color(0xFF00FF));
        keyButtons[29].setForeground(Color.WHITE);
					
        keyButtons[30].setBackground(Color.RED);
        keyButtons[30].setForeground(Color.WHITE);
        keyButtons[31].setBackground(Color.WHITE);
        keyButtons[31].setForeground(getForeground());
					
					
        keyButtons[32].setBackground(Color.RED);
        keyButtons[32].setForeground(Color.WHITE);
        keyButtons[33].setBackground(new Color(0xFF00FF));
        keyButtons[33].setForeground(Color.WHITE);
        keyButtons[34].setBackground(new Color(0xFF00FF));
        keyButtons[34].setForeground(Color.WHITE);
        keyButtons[35].setBackground(Color.ORANGE);
        keyButtons[35].setForeground(getForeground());
        keyButtons[36].setBackground(Color.ORANGE);
        keyButtons[36].setForeground(getForeground());
        keyButtons[37].setBackground(Color.ORANGE);
        keyButtons[37].setForeground(getForeground());
        keyButtons[38].setBackground(new Color(0xFF00FF));
        keyButtons[38].setForeground(Color.WHITE);
        keyButtons[39].setBackground(new Color(0xFF00FF));
        keyButtons[39].setForeground(Color.WHITE);
        
		displayField.setBackground(G2Prefs.FIELD_BG);
		displayField2.setBackground(G2Prefs.FIELD_BG);
					
		idPanel.setForeground(getForeground());
		displayPanel.setForeground(getForeground());
					
		stoppedButton.setForeground(getForeground());
		runningButton.setForeground(getForeground());
					
		getContentPane().add(idPanel);
		getContentPane().add(displayPanel);
			
		for(JButton button : keyButtons)
			if(button != null)
				getContentPane().add(button);
					
			getContentPane().add(updateButton);
			getContentPane().add(startButton);
			getContentPane().add(stopButton);
				
			getContentPane().add(stoppedButton);
			getContentPane().add(runningButton);
				
			getContentPane().add(enableButton);
			getContentPane().add(disableButton);
					
			updateButton.setEnabled(true);
					
			// Start and stop stay disabled until a blender is chosen in itemStateChanged.
			startButton.setVisible(true);
			startButton.setEnabled(false);
					
			stopButton.setVisible(true);
			stopButton.setEnabled(false);
					
			// Fresh models leave the two radio buttons outside any button group, so each must be
			// selected and deselected explicitly. The code always sets them as a pair.
			runningButton.setModel(new DefaultButtonModel());
			stoppedButton.setModel(new DefaultButtonModel());
			stoppedButton.getModel().setArmed(false);
			runningButton.getModel().setArmed(false);
					
				
			comsLabel.setVisible(true);
			bsrLabel.setVisible(true);
					
			displayField.setEnabled(false);
			displayField2.setEnabled(false);
			displayField.setEditable(false);
			displayField2.setEditable(false);
					
			// The display fields stay hidden until detectDisplay finds out which kind of display
			// the blender has.
			displayField.setVisible(false);
			displayField2.setVisible(false);
					
			setSize(575, 400);
					
			// Overrides the LIGHT_GRAY panel backgrounds set above with the configured colour.
			Color panelColor = getSetupColors();
								
			idPanel.setBackground(panelColor);
			displayPanel.setBackground(panelColor);
						
			wsbField.addItemListener(this);	
			updateButton.addMouseListener(this);
			startButton.addMouseListener(this);
			stopButton.addMouseListener(this);
			enableButton.addMouseListener(this);
			disableButton.addMouseListener(this);
			
			// All key buttons share one listener that finds the key by the button's action
			// command, which is its label.
			KeypadActionListener listener = new KeypadActionListener(Arrays.asList(keyNames));
						
			for(JButton button : keyButtons)
				if(button != null)
					button.addActionListener(listener);
						
			// Resetting to the prompt entry on close runs itemStateChanged, which switches off the
			// remote keypad and clears wsbId.
			addInternalFrameListener(new InternalFrameAdapter()
			{
				public void internalFrameClosing(InternalFrameEvent e)
				{
					wsbField.setSelectedIndex(0); 
				}
			});
					
			G2Client.get().addDatabaseListener(this);
					
			thread.start();
					
			setCursor(Cursor.getDefaultCursor());
    }

   
	/**
	 * Handles two kinds of change. Setup updates recolour the content pane at once, and blender
	 * database changes (code 0) add or remove ids in the combo.
	 */
	public final void databaseActionPerformed(DatabaseAction dba)
	{
		// 10001 is the setup database; 2000057 / 2000060 are the keypad background / foreground keys
		if(dba.getDatabaseCode() == 10001 && dba.getMethod().isUpdate())
		{
			SetupKey key = (SetupKey)dba.getKey();
			SetupData data = (SetupData)dba.getData();
						
			if(key.getId() == 2000057)
				getContentPane().setBackground(new Color(data.getInt()));
			else if(key.getId() == 2000060)
				getContentPane().setForeground(new Color(data.getInt()));
		}
					
		// only blender database changes update the list
		if(dba.getDatabaseCode() != 0)
			return;
						
		// The key is cast to BlenderKey only after the code-0 check above, so setup events never
		// reach this cast.
		short id = ((BlenderKey)dba.getKey()).getId();
		int index = -1;
					
		synchronized(wsbField)
		{
			// Starts at 1 to skip the prompt entry, whose text would not parse as a short.
			for(int i = 1; i < wsbField.getItemCount(); i++)
			{
				if(Short.parseShort(wsbField.getItemAt(i).trim()) == id)
				{
					index = i;
					break;
				}
			}
		}
					
		switch(dba.getMethod())
		{
			case UPDATE:
			case WRITE:
			case ADD:
				// Adds the id only if it is missing, so repeated updates don't duplicate entries.
				// Unlike loadWSB, this path does not check the on-line state.
				if(index < 0)
					wsbField.addItem(String.valueOf(id));
				break;
			case DELETE:
				// For example, with items ["Select a Blender ...", "3", "7"], deleting blender 7
				// finds index 2 and removes it. The prompt at 0 is never removed.
				if(index > 0)
					wsbField.removeItemAt(index);
				break;
			default:
				break;
		}
	}

   
	/**
	 * Reads the configured keypad background and foreground, pairing each setup key with a
	 * SetupData constant, and applies them to the content pane. It returns the background passed
	 * through Utils.adjustColor for use on the two header panels.
	 */
	private Color getSetupColors()
	{
		Color[] colors = G2Client.get().getColors
				(new int[] { 2000057, 2000060 }, new int[]{ SetupData.KEYPAD_BG, SetupData.KEYPAD_FG });
					
		getContentPane().setBackground(colors[0]);
		getContentPane().setForeground(colors[1]);
					
		return Utils.adjustColor(colors[0]);
	}

   
	/**
	 * Rebuilds the combo from the server: the prompt entry first, then the id of each blender
	 * record whose state is ON_LINE. It returns early, leaving only the prompt, when the query
	 * reports a nonzero result or no rows.
	 */
	private void loadWSB()
	{
		try
		{
			BlenderKey key = new BlenderKey();
			BlenderData data = new BlenderData();
					
			synchronized(wsbField)
			{
				// Detaching the listener stops the clear and the prompt insert from running
				// itemStateChanged and its remote disable calls.
				wsbField.removeItemListener(this);
				wsbField.removeAllItems();
				wsbField.addItem(getMsg("Select a Blender") + " ...");
				wsbField.addItemListener(this);
			}
					
			// Database 0 is the blender database, the same code databaseActionPerformed treats as
			// blender changes.
			QueryResult result = remoteServer.multiRequest(clientId, 0,
					new GenericFilter(key, data, key.getId() + "", 255));
					   	
					   if(result.result != 0 || result.size() < 1)
						   return;
								
					   @SuppressWarnings("unchecked")
					   Iterator<G2Record> iter = (Iterator<G2Record>)result.iterator();
								
					   while(iter.hasNext())
					   {
						   G2Record record = iter.next();
						   key = (BlenderKey)record.key;
												
						   if(((BlenderData)record.data).getState() == DeviceState.ON_LINE)
							   wsbField.addItem(String.valueOf(key.getId()));	
					   }
								   
				   }
				   catch(IOException e) 
				   { 
					   // RemoteException is an IOException, so remote call failures also end here
					   // and leave the list partly filled.
					   e.printStackTrace(); 
				   }
			   }

		
			   /**
			    * Turns a key button press into a remote keystroke for the selected blender, then
			    * refreshes the display.
			    */
			   private class KeypadActionListener implements ActionListener
			   {
				   private final List<String> keyList;
				   
				   KeypadActionListener(List<String> keyList)
				   {
					   this.keyList = keyList;
				   }
				   
				   public void actionPerformed(ActionEvent ae)
				   {
					   if(clientId == null || remoteServer == null || wsbId <= 0)
						   return;
						   
					   // indexOf returns the first match. Every blank label therefore maps to
					   // index 2, whose code is 0, so blank buttons send nothing.
					   int index = keyList.indexOf(ae.getActionCommand());
						   
					   if(index < 0)
						   return;
						   
					   char ch = keyCodes[index];
						   
					   if(ch == 0)
						   return;
						   
					   if(!remoteKeypadEnabled)
					   {
						   // The keystroke is sent even if enabling fails. remoteKeypadEnabled
						   // only records a successful enable.
						   if(enableRemoteKeyPad(wsbId))
							   remoteKeypadEnabled = true;
					   }
						   
					   // Records activity so the watchdog in run() measures idle time from this
					   // press.
					   time = System.currentTimeMillis();
						   
					   try
					   {
						   if(remoteServer.remoteSendKeyStroke(clientId, wsbId, ch))
						   {
							   try
							   {
								   // Waits 550 ms before reading the display back, and blocks the
								   // calling thread for that time.
								   Thread.sleep(550);
							   }
							   catch(InterruptedException e1) 
							   { 
								   //do nothing
							   }
	      
							   updateDisplay();
						   }
					   }
					   catch(java.rmi.RemoteException e)
					   {
						   // do nothing
					   }
				   }
			   }
   
			   /**
			    * Switches to a new server connection. If its server is non-null, it switches off
			    * the remote keypad of any current selection (sent through the new server, since
			    * the fields are already replaced), clears the selection and display, and reloads
			    * the blender list. With a null server the other state is left as it was.
			    */
			   public final void setRemoteServer(ServerConnection sc)
			   {
				   clientId = sc.clientId;
				   remoteServer = sc.server;
					   
				   if(remoteServer != null)
				   {
					   if(wsbIndex > 0)
					   {
						   short id = Short.parseShort(wsbField.getItemAt(wsbIndex).trim());
							   						   
						   if(!disableCheck(id))
							   disableRemoteKeyPad(id);
						   
						   // Selecting index 0 also runs itemStateChanged, which resets wsbId and
						   // hides the display fields.
						   wsbField.setSelectedIndex(0);
					   }
					   
					   if(remoteKeypadEnabled)
						   remoteKeypadEnabled = false;
					   
					   wsbIndex = 0;
					   wsbId = 0;
						   
					   displayField.setText("");
						   
					   loadWSB();
				   }
			   }

   
			   /**
			    * Soft-starts the blender only when the radio buttons show Stopped and the remote
			    * status is nonzero. On success it shows Running, and on failure it shows Stopped
			    * again.
			    */
			   private void startButton_Clicked()
			   {
				   if(clientId == null || remoteServer == null || wsbId <= 0)
					   return;

				   try
				   {
					   int status = remoteServer.remoteSoftStatus(clientId, wsbId);
      
					   stoppedButton.getModel().setArmed(true);
					   runningButton.getModel().setArmed(true);
					   
					   if(stoppedButton.isSelected())
					   {
						   if(status == 0)
							   return;
						   
						   if(remoteServer.remoteSoftStart(clientId, wsbId))
						   {
							   stoppedButton.setSelected(false);
							   runningButton.setSelected(true);
						   }
						   else
						   {
							   stoppedButton.setSelected(true);
							   runningButton.setSelected(false);
						   }
					   }
					   
					   stoppedButton.getModel().setArmed(false);
					   runningButton.getModel().setArmed(false);
				   }
				   catch(java.rmi.RemoteException e)
				   {
					   e.printStackTrace();
				   }
			   }

			   /**
			    * Soft-stops the blender only when the radio buttons show Running. The radio pair
			    * then reflects whether the stop call succeeded.
			    */
			   private void stopButton_Clicked()
			   {
				   if(clientId == null || remoteServer == null || wsbId <= 0)
					   return;
					   
				   try
				   {
					   stoppedButton.getModel().setArmed(true);
					   runningButton.getModel().setArmed(true);
						   
					   if(runningButton.isSelected())
					   {
						   if(remoteServer.remoteSoftStop(clientId, wsbId))
						   {
							   stoppedButton.setSelected(true);
							   runningButton.setSelected(false);
						   }
						   else
						   {
							   stoppedButton.setSelected(false);
							   runningButton.setSelected(true);
						   }
					   }
					   
					   stoppedButton.getModel().setArmed(false);
					   runningButton.getModel().setArmed(false);
				   }
				   catch(java.rmi.RemoteException e)
				   {
					   e.printStackTrace();
				   }
			   }

   
			   /**
			    * Reacts to combo selection changes. It first switches off the remote keypad of the
			    * blender selected before, then takes the new index and id, enables or disables
			    * start/stop, clears the display text, and sets has_vfd to -1 so the display type
			    * is detected again.
			    */
			   public void itemStateChanged(ItemEvent ie)
			   {
				   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					   
				   if(ie.getItemSelectable() == wsbField)
				   {
					   if((wsbId > 0) && remoteKeypadEnabled)
					   {
						   if(!disableCheck(wsbId))
							   disableRemoteKeyPad(wsbId);
					   }
					   
					   remoteKeypadEnabled = false;
		 
					   // Returning here skips the cursor reset at the end, so the wait cursor
					   // stays.
					   if(wsbField.getSelectedItem() == null)
						   return;
						   
					   wsbIndex = wsbField.getSelectedIndex();
						   
					   if(wsbIndex > 0)
					   {
						   wsbId = Short.parseShort(wsbField.getSelectedItem().toString().trim());
						   stopButton.setEnabled(true);
						   startButton.setEnabled(true);
					   }
					   else
					   {
						   wsbId = 0;
					
						   displayField.setVisible(false);
						   displayField2.setVisible(false);
						   stopButton.setEnabled(false);
						   startButton.setEnabled(false);
					   }
					   
					   displayField.setText(null);
					   displayField2.setText(null);

					   
					   has_vfd = -1;
				   }
					   
				   setCursor(Cursor.getDefaultCursor());
			   }

			   /**
			    * Display kind of the selected blender: -1 not yet known, 0 single-line, 1
			    * two-line. Detection runs again whenever it is -1.
			    */
			   private int has_vfd;
			   /**
			    * Asks for the two-line display. A non-null answer lays out both fields as a
			    * two-line display, and null falls back to one large right-aligned field. A remote
			    * failure disables the field and leaves the kind unknown so the next update tries
			    * again.
			    */
			   private void detectDisplay()
			   {
				   try
				   {
					   if(remoteServer.getDisplayEx(wsbId) != null)
					   {
						   displayField.setBounds(5, 5, 295, 25);
						   displayField2.setBounds(5, 30, 295, 25);
						   
						   displayField.setVisible(true);
						   displayField2.setVisible(true);
			
						   displayField.setFont(vfdFont);
						   displayField2.setFont(vfdFont);
			
						   displayField.setForeground(Color.BLUE);
						   displayField2.setForeground(Color.BLUE);
			
						   displayField.setEnabled(true);
						   displayField2.setEnabled(true);
		
						   displayField.setHorizontalAlignment(SwingConstants.CENTER);
						   displayField2.setHorizontalAlignment(SwingConstants.CENTER);
						   has_vfd = 1;
					   }
					   else
					   {
						   displayField.setBounds(5, 5, 295, 50);
						   displayField.setVisible(true);
						   displayField2.setVisible(false);
		
						   displayField.setFont(ledFont);
						   displayField.setForeground(Color.RED);
						   displayField.setEnabled(true);
		
						   displayField.setHorizontalAlignment(SwingConstants.RIGHT);
						   has_vfd = 0;
					   }
				   }
				   catch(java.rmi.RemoteException e)
				   {
					   displayField.setEnabled(false);
					   has_vfd = -1;
				   }		   
			   }
 
			   
			   /**
			    * Reads the current display of the selected blender into the fields, detecting the
			    * display kind first if it is unknown. The two-line path fills rr[0] and rr[1], and
			    * the single-line path fills only displayField.
			    */
			   private void updateDisplay()
			   {
				   if(clientId == null || remoteServer == null || wsbId <= 0)
					   return;
					   
				   if(has_vfd < 0)
					   detectDisplay();
					   
				   try
				   {
					   if(has_vfd > 0) // VFD exists
					   {
						   // The display is fetched a second time here, even when detectDisplay
						   // has just fetched it.
						   String[] rr = remoteServer.getDisplayEx(wsbId);
						   
						   if(rr != null)
						   {
							   displayField.setText(rr[0]);
							   displayField2.setText(rr[1]);
						   }
					   } 
					   else if(has_vfd == 0) // LED exists
					   {
						   String res = remoteServer.getDisplay(wsbId);
						   displayField.setText(res);
					   }
				   }
				   catch(java.rmi.RemoteException e)
				   {
					   e.printStackTrace();
				   }
			   }
 
			   /**
			    * Asks the server to switch the blender's remote keypad off (value 0). Only if that
			    * succeeds does it check soft status: a status of 1 triggers remoteSoftStart and
			    * clears both radio buttons.
			    */
			   private void disableRemoteKeyPad(short wsb)
			   {
				   if(remoteServer == null || clientId == null)
					   return;
					   
				   try
				   {
					   if(!remoteServer.setRemoteKeypad(clientId, wsb, 0))
						   return;
						   
					   int status = remoteServer.remoteSoftStatus(clientId, wsb);
						   
					   stoppedButton.getModel().setArmed(true);
					   runningButton.getModel().setArmed(true);
						   
					   if(status == 1)
					   {
						   remoteServer.remoteSoftStart(clientId, wsb);
						   runningButton.setSelected(false);
						   stoppedButton.setSelected(false);
					   }
				   }
				   catch(RemoteException e)
				   {
					   System.err.println("(KeyPad:disableKeyPad):");
					   e.printStackTrace();
				   }
			   }

			   /**
			    * Switches the blender's remote keypad on (value 1) unless disableCheck reports it
			    * barred. It then mirrors soft status in the radio pair (0 or 1 means Stopped, 2
			    * means Running, other values leave them as they were) and restarts the watchdog
			    * thread if it has ended. It returns true only after a successful enable.
			    */
			   private boolean enableRemoteKeyPad(short wsb)
			   {
				   if(remoteServer == null || clientId == null)
					   return false;
					   
				   try 
				   {
					   if(disableCheck(wsb))
						   return false;
					   
					   if(!remoteServer.setRemoteKeypad(clientId, wsb, 1))
						   return false; 
						   
					   int running = remoteServer.remoteSoftStatus(clientId, wsb);
						   
					   stoppedButton.getModel().setArmed(true);
					   runningButton.getModel().setArmed(true);
						   
					   switch(running)
					   {
						   case 0:	
						   case 1: 	
							   stoppedButton.setSelected(true);
							   runningButton.setSelected(false);
							   break;
						   case 2: 	
							   stoppedButton.setSelected(false);
							   runningButton.setSelected(true);
							   break;
					   }
					   
					   // run() ends after an idle disable, so a dead thread is replaced here to
					   // keep watching the next session.
					   if(!thread.isAlive())
					   {
						   thread = new Thread(this, "RemoteKeypad");
						   thread.start();
					   }
					   
					   return true;
				   }
				   catch(java.rmi.RemoteException e)
				   {
					   e.printStackTrace();
				   }
					   
				   return false;
			   }

   
			   /**
			    * Fetches the blender record from database 0 and returns its disable-keypad flag.
			    * It returns false when the fetch result is nonzero, the call fails, or there is no
			    * server. Callers refuse to enable when it is true and skip switching off when it
			    * is true.
			    */
			   private boolean disableCheck(short wsb)
			   {
				   if(remoteServer == null || clientId == null)
					   return false;
					   
				   try 
				   {
					   BlenderKey key = new BlenderKey(wsb);
					   BlenderData data = new BlenderData();
					   RemoteRecord record = remoteServer.remoteRequest(clientId, 0, DatabaseMethod.GET, key, data);
					   
					   return record.result == 0 && ((BlenderData)record.data).getDisableKeypad();
				   } 
				   catch(java.rmi.RemoteException ex)
				   {
					   ex.printStackTrace();
					   return false;
				   }
			   }

   
			   /**
			    * Watchdog loop. Every 300000 ms it checks whether that long has passed since the
			    * last recorded activity, and if so switches off the selected blender's remote
			    * keypad and ends. For example, with activity at 100000 ms, the wake at 300000 sees
			    * 200000 ms idle and sleeps again, and the wake at 600000 sees 500000 ms and
			    * disables.
			    */
			   public void run()
			   {
				   boolean isStop = false;
				   
				   // time is zero until the first activity, so idle time is counted from the
				   // thread's start instead.
				   if(time == 0)
					   time = System.currentTimeMillis();
				   
				   while(!isStop)
				   {
					   try 
					   { 
						   Thread.sleep(FIVE_MIN); 
					   }
					   catch(InterruptedException e) 
					   { 
						   e.printStackTrace(); 
					   }
					   
					   if((System.currentTimeMillis() - time) >= FIVE_MIN)
					   {
						   int index = wsbField.getSelectedIndex();
						   
						   if(index > 0)
						   {
							   short id = Short.parseShort(wsbField.getItemAt(index).trim());
							   
							   if(!disableCheck(id))
							   {
								   disableRemoteKeyPad(id);
								   // The loop ends only after a disable is attempted. When no
								   // blender is selected or the keypad is barred, it keeps looping
								   // and just clears the enabled flag.
								   isStop = true;
							   }
						   }
						   
						   remoteKeypadEnabled = false;
					   }
				   }
			   }

   
			   /**
			    * Switches off the selected blender's remote keypad unless its record bars the
			    * keypad.
			    */
			   public void exit()
			   {
				   if(wsbId > 0)
				   { 
					   if(!disableCheck(wsbId))
					   {
		      				disableRemoteKeyPad(wsbId);
		      				remoteKeypadEnabled = false;
					   }
				   }
			   }

   
			   public void mouseEntered(MouseEvent me)
			   {
				   //do nothing
			   }
			   
			   
			   public void mouseExited(MouseEvent me)
			   {
				   //do nothing
			   }

			   public void mousePressed(MouseEvent me)
			   {
				   //do nothing
			   }

   
			   public void mouseClicked(MouseEvent me)	
			   {
				   //do nothing
			   }

   
			   /**
			    * Dispatches single clicks on the control buttons. Update enables the remote keypad
			    * if needed and refreshes the display, start and stop act only while enabled, and
			    * enable/disable act only when a blender is chosen. Each action except
			    * enable/disable resets the idle timer.
			    */
			   public void mouseReleased(MouseEvent me)
			   {
				   if(me.getClickCount() != 1)
					   return;
					   
				   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				   
				   Component source = me.getComponent();
				   
				   if(source == updateButton)
				   {
					   if(!remoteKeypadEnabled)
					   {
						   if(enableRemoteKeyPad(wsbId))
							   remoteKeypadEnabled = true;
					   }
					   
					   time = System.currentTimeMillis();
						   
					   updateDisplay();
				   } 
				   else if((source == stopButton) && stopButton.isEnabled())
				   {
					   time = System.currentTimeMillis();
					   stopButton_Clicked();
				   }
				   else if((source == startButton) && startButton.isEnabled())
				   {
					   time = System.currentTimeMillis();
						   
					   startButton_Clicked();
				   }
				   else if(source == enableButton)
				   {
					   // This path does not set remoteKeypadEnabled, so the next key press sends
					   // the enable request again.
					   if(wsbId > 0)
						   enableRemoteKeyPad(wsbId);
				   }
				   else if(source == disableButton)
				   {
					   if(wsbId > 0 && (!disableCheck(wsbId)))
						   disableRemoteKeyPad(wsbId);
				   }
					   
				   setCursor(Cursor.getDefaultCursor());
		
			   }  
			   
			   /**
			    * Looks up display text for message through G2Client.getText using group 37.
			    */
			   private static String getMsg(String message)
			   {
				   return G2Client.getText((short)37, message);
			   }
		   }
