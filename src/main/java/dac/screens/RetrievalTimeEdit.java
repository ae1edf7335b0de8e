/*
 * Provides an internal frame for editing retrieval times: a list of time and description entries,
 * plus a time control and a text field for entering one. Key presses and mouse releases are routed
 * to the add/update, clear and delete handlers, which send WRITE or DELETE requests to the remote
 * server. The list itself changes only when a matching database action comes back through
 * databaseActionPerformed, or when loadRetrievalTimeList rebuilds it in full. changesMade tracks
 * unsaved edits and decides when to ask before discarding them. timeFormat drives both the time
 * control mode and how list items render. setRemoteServer must run before any handler sends a
 * request, because remoteServer and clientId start out null.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.SizedTextField;
import dac.awt.TimeControl;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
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

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/*
 * Hauptbild zum Bearbeiten der Retrieval Times
 */

public class RetrievalTimeEdit extends JInternalFrame
	implements KeyListener, MouseListener, Screen
{
	private static final long serialVersionUID = 2149381039328904471L;
	///////////////////////////////////////////////////////
	// Globals

	private RemoteServer remoteServer = null;
	/**
	 * Set together by setRemoteServer; every remote request sends clientId along with the call on
	 * remoteServer.
	 */
	private RemoteClientId clientId = null;
	
	///////////////////////////////////////////////////////
	// private final class RTListItem
	
	private final class RTListItem
	{
		// Attribution
		private final int time;
		private final String desc;
		
		// standard constructor
		RTListItem(int time, String desc)
		{
			this.time = time;
			// The description is stored trimmed, so the text shown in the list and the text copied
			// back into descField carry no surrounding blanks.
			this.desc = desc.trim();
		}
		
		// Ansicht im Listenfeld
		public String toString()
		{
			// Reads the enclosing frame's timeFormat on each call, not a copy taken when the item
			// was created.
			return Util.minutesToTime(
				time, timeFormat)+" "+desc;
		}
	}
	
	///////////////////////////////////////////////////////
	// private globals
	
	private boolean changesMade;
	/**
	 * Set from the client when the frame is built, and later from setup entry 3; the time control
	 * mode is always switched along with it.
	 */
	private int timeFormat;

	private JButton addButton;
	private JButton clearButton;
	private JButton deleteButton;
	/**
	 * The callback inserts into this list in ascending time order and replaces an entry that has
	 * the same time.
	 */
	private JList<RTListItem> rTimeList; // RTListItems

	private SizedTextField descField;
	private TimeControl timeField;
	
	///////////////////////////////////////////////////////
	// constructor
	
	RetrievalTimeEdit(String desc)
	{
		// The four flags make the frame resizable, closable, maximizable and iconifiable.
		super(desc, true, true, true, true);
		// The wait cursor covers construction and is reset at the end of the constructor.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Panel, Widgets, Farben
		////////////////////////////////////////////////////

		JPanel panel = new JPanel(null);
		// This flag only triggers the save prompts in clear and list selection; nothing is written
		// without the user choosing to.
		changesMade = false; // kein auto-save!!

		addButton = new JButton(getMsg("Add/Update"));
		clearButton = new JButton(getMsg("Clear Screen"));
		deleteButton = new JButton(getMsg("Delete"));
		JLabel timeLabel = new JLabel(getMsg("Time"));
		JLabel descLabel = new JLabel(getMsg("Description"));
		rTimeList = new JList<>(new DefaultListModel());
		JScrollPane vertList = new JScrollPane(rTimeList);
		
		descField = new SizedTextField(80);
		timeField = new TimeControl();
		
		// Farbzuweisung nach Voreinstellungen aus Setup
		///////////////////////////////////////////////
		
		Color[] colors = G2Client.get().getColors(
			new int[] {
				2000015,
				2000035
			}, new int[] {
				SetupData.RETRIEVALTIME_BG,
				SetupData.RETRIEVALTIME_FG
			});
		
		// The code takes index 0 as the background and index 1 as the foreground, in the same
		// order as the two id arrays; the same ids later recolor the panel live in
		// databaseActionPerformed.
		panel.setBackground(colors[0]);
		panel.setForeground(colors[1]);
				
		// Zeitformat (Dezimal/Standard) merken
		////////////////////////////////////////////////
		
		timeFormat = G2Client.get().getTimeFormat();
		// Matches the entry mode to the format that list items render in.
		timeField.setMode(timeFormat);
		
		// Textfeldfarben
		/////////////////////////////////////////////////////
		
		timeField.setBackground(this.getBackground());
		descField.setBackground(G2Prefs.FIELD_BG);
		rTimeList.setBackground(G2Prefs.FIELD_BG);
		
		// Anordnung im Frame
		/////////////////////

		addButton.setBounds(19,347,200,24);
		// Positions are absolute pixels because the panel has a null layout; setSize below makes
		// the frame fit them.
		clearButton.setBounds(343,12,165,22);
		deleteButton.setBounds(308,347,200,24);
		timeField.setBounds(123,7,219,33);
		descField.setBounds(123,47,385,33);
		timeLabel.setBounds(19,7,100,30);
		descLabel.setBounds(19,47,100,30);
		vertList.setBounds(19,87,489,240);
		
		// Delete is enabled only by selecting a list entry; clearing the form or typing in the
		// time field disables it again.
		deleteButton.setEnabled(false);
		rTimeList.setEnabled(true);
		
		// Schriftarten
		/////////////////
		
		addButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		deleteButton.setFont(G2Prefs.BUTTON_FONT);
		timeLabel.setFont(G2Prefs.LABEL_FONT);
		descLabel.setFont(G2Prefs.LABEL_FONT);
		descField.setFont(G2Prefs.FIELD_FONT);
		timeField.setFont(G2Prefs.FIELD_FONT);
		rTimeList.setFont(G2Prefs.LIST_FONT);

		// Schriftfarben
		/////////////////
		
		timeField.setForeground(this.getForeground());
		descField.setForeground(G2Prefs.FIELD_FG);
		timeLabel.setForeground(this.getForeground());
		descLabel.setForeground(this.getForeground());
		rTimeList.setForeground(G2Prefs.FIELD_FG);
		
		// Endfertig ins Panel, also auf den Bildschirm
		////////////////////////////////////////////////
		
		panel.add(addButton);
		panel.add(clearButton);
		panel.add(deleteButton);
		panel.add(timeField);
		panel.add(descField);
		panel.add(timeLabel);
		panel.add(descLabel);
		panel.add(vertList);
		
		this.setContentPane(panel);
		
		// key and mouse listeners
		////////////////////////////////////

		addButton.addKeyListener(this);
		clearButton.addKeyListener(this);
		deleteButton.addKeyListener(this);
		// Any key in descField reaches the last branches of keyPressed and marks the form as
		// changed.
		descField.addKeyListener(this);
		
		// Buttons and list selection are handled on mouse release rather than through action or
		// selection listeners.
		rTimeList.addMouseListener(this);
		addButton.addMouseListener(this);
		clearButton.addMouseListener(this);
		deleteButton.addMouseListener(this);
		
		// Registers for database broadcasts; they are the only source of list updates after a
		// write or delete.
		G2Client.get().addDatabaseListener(this);
		setSize(500, 440);
		setCursor(Cursor.getDefaultCursor());
	}
	
	///////////////////////////////////////////////
	// addButton_Clicked
	///////////////////////////////////////////////
	
	private boolean addButton_Clicked()
		throws IOException
	{	
		// Writes the entry with its time as the key, so a time already present gets its
		// description replaced. On a nonzero server result it shows an error and returns false,
		// and the fields are left as they are.
		RetrievalTimeKey rtKey = new RetrievalTimeKey();
		RetrievalTimeData rtData = new RetrievalTimeData();
		
		// attributes
		short time = (short)timeField.getTime();
		// Narrowed to short for the key; a value above 32767 would wrap to a negative number.
		rtKey.setTime(time);
		
		// attributes
		String desc = descField.getText().trim();
		rtData.setDesc(desc);
		
		RemoteRecord rr = remoteServer.remoteRequest(
			clientId, 6,
			DatabaseMethod.WRITE, rtKey, rtData);
		
		if(rr.result != 0)
		{
			G2Client.showMessage(
				getMsg("Attention"),
				getMsg("Error adding/updating item."),
				getMsg("Okay"));		
			return false;
		}
		
		// changesMade is reset before clearing, so clearButton_Clicked does not ask again and call
		// back into this method.
		changesMade = false;
		clearButton_Clicked();
		return true;
	}
	
	///////////////////////////////////////////////
	// clearButton_Clicked
	///////////////////////////////////////////////
	
	private void clearButton_Clicked()
	{
		try
		{
			// An answer of 1 is taken as Yes. After a successful save, addButton_Clicked calls
			// this method again with changesMade false, so the else branch resets the fields on
			// that inner call. If the save fails, the fields keep their values.
			if(changesMade && G2Client.showMessage(getMsg("Attention"),
				getMsg("Save changes before clearing?"),
				getMsg("Yes"), getMsg("No")) == 1)
			{
				addButton_Clicked(); // komplette Transaktion!
			}
			else
			{
				// erst nach dem addButton checken!!
				
				deleteButton.setEnabled(false);
				
				// restore defaults
				timeField.setTime(0); // 00:00
				descField.setText("");
				rTimeList.clearSelection();

				changesMade = false;
				timeField.requestFocus();
			}
		}
		catch(Exception e)
		{
			// Failures are only printed, and the form may stay partly reset.
			System.err.println("(RetrievalTimeEdit:clearButton_Clicked): ");
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////
	// databaseActionPerformed
	///////////////////////////////////////////////
	
	public final void databaseActionPerformed(DatabaseAction action)
	{
		// nur Retrieval Times (6) und Setup (10001)
		/////////////
		
		if((action.getDatabaseCode() != 6) &&
			(action.getDatabaseCode() != 10001))
		{
			return;
		}
		
		// wieder nur die interessanten Actions auswaehlen
		/////////////////////////////////////////////////////

		DatabaseMethod dbm = action.getMethod();
		// Reads and other methods are ignored; only changes to the stored data matter here.
		if(dbm != DatabaseMethod.WRITE &&
			dbm != DatabaseMethod.UPDATE &&
			dbm != DatabaseMethod.ADD &&
			dbm != DatabaseMethod.DELETE)
		{
			return;
		}

		if(action.getDatabaseCode() == 6)
		{
			RetrievalTimeKey rtKey = (RetrievalTimeKey)action.getKey();
			RetrievalTimeData rtData = (RetrievalTimeData)action.getData();
			
			// liste durchsuchen
			DefaultListModel model = (DefaultListModel)rTimeList.getModel();
			int size = model.getSize();
			
			// Any method that reports isUpdate is merged into the list; DELETE removes an entry.
			if(action.getMethod().isUpdate())
			{
				// sortiert einfuegen bzw. vorhandenen Eintrag ersetzen
				int i; int time = -1;
				int rtTime = rtKey.getTime();
				
				// The loop stops at the first time not below rtTime. With times 60, 120, 180: 120
				// stops at i=1 and replaces that entry, 90 stops at i=1 and inserts before 120,
				// and 200 runs to i=3.
				for(i = 0; i < size; i++)
				{
					time = ((RTListItem)model.get(i)).time;
					if(time >= rtTime) break;
				}
				
				if(time > rtTime)
					model.add(i, new RTListItem(
						rtKey.getTime(), rtData.getDesc()));
				else if(time == rtTime)
					model.set(i, new RTListItem(
						rtKey.getTime(), rtData.getDesc()));
				
				// i reaches size only when the loop finds no time at or above rtTime; then neither
				// branch above ran, and the item is appended. An empty list takes this path
				// directly.
				if(i >= size) model.addElement(new RTListItem(
					rtKey.getTime(), rtData.getDesc()));
			}
			else if(dbm == DatabaseMethod.DELETE)
			{
				// Removes only the first entry with the deleted time.
				for(int i = 0; i < size; i++)
				{
					RTListItem rti = (RTListItem)model.get(i);
					if(rtKey.getTime() == rti.time)
					{
						model.remove(i);
						break;
					}
				}
			}
		}
		else
		{
			// ansonsten Setup geliefert
			SetupKey key = (SetupKey)action.getKey();
			SetupData data = (SetupData)action.getData();
			int sid = key.getId();
			
			if(sid == 3)
			{
				// A value of 1 selects mode 1; any other value falls back to 0.
				if(data.getInt() == 1)
					timeFormat = 1;
				else timeFormat = 0;
					
				// unser Feld umstellen + alles neu laden
				///////////////////////////////////////////
				
				timeField.setMode(timeFormat); 	// muss vor loadDB kommen, da sonst
				loadRetrievalTimeList();		// Items entgegenkommen (und falsch
			}									// formatiert werden)
            else if(sid == 2000015)
            {
            	// Hintergrundfarbe
            	getContentPane().setBackground(
            		new Color(data.getInt()));
            }
			else if(sid == 2000035)
			{
				// Vordergrundfarbe
				getContentPane().setForeground(
					new Color(data.getInt()));
			}
		}
	}

	///////////////////////////////////////////////
	// deleteButton_Clicked
	///////////////////////////////////////////////
	
	private void deleteButton_Clicked()
		throws IOException
	{
		// The confirmation dialog comes first and the selection check second; declining, or having
		// nothing selected, does nothing.
		if(G2Client.showMessage(
			getMsg("Warning"),
			getMsg("Item about to be deleted.")+" "+
			getMsg("Are you sure?"),
			getMsg("Yes"), getMsg("No")) == 1 &&
			rTimeList.getSelectedIndex() >= 0)
		{
			RetrievalTimeKey key = new RetrievalTimeKey();
			// The data object is sent empty; the key alone identifies the entry to delete.
			RetrievalTimeData data = new RetrievalTimeData();

			// attributes
			short time = (short)rTimeList.getSelectedValue().time;
			key.setTime(time);
			
			RemoteRecord rr = remoteServer.remoteRequest(
				clientId, 6,
				DatabaseMethod.DELETE, key, data);

			// On failure the form, and its selection, stay as they are.
			if(rr.result != 0)
			{
				G2Client.showMessage(getMsg("Attention"),
					getMsg("Error deleting item."),
					getMsg("Okay"));
				return;
			}
			
			// Clearing disables Delete again; the list entry disappears when the DELETE action
			// returns through databaseActionPerformed.
			clearButton_Clicked();
		}
	}
	
	//////////////////////////////////////////////////////
	// loadRetrievalTimeList
	//////////////////////////////////////////////////////
	
	private void loadRetrievalTimeList()
	{
		// Clears the list, fetches the FIRST record, then loads forward in batches of 100 with a
		// filter for times above the last loaded one, until a query returns nothing or a nonzero
		// result. For example, 250 further entries come in batches of 100, 100 and 50, and then an
		// empty query ends the loop.
		RetrievalTimeKey key = new RetrievalTimeKey();
		RetrievalTimeData data = new RetrievalTimeData();
		
		try
		{
			DefaultListModel model = (DefaultListModel)
				rTimeList.getModel();
			// Cleared before the request, so a failed or empty first fetch leaves the list empty.
			model.clear();

			RemoteRecord rr = remoteServer.remoteRequest(
				clientId, 6,
				DatabaseMethod.FIRST, key, data);

			if(rr.result != 0)
			{
				return;
			}
			
			key = (RetrievalTimeKey)rr.key;
			data = (RetrievalTimeData)rr.data;

			model.addElement(new RTListItem(
				key.getTime(), data.getDesc()));
			
			// The filter starts after the first record's time, so that record is not loaded twice.
			QueryResult qr = remoteServer.multiRequest(
				clientId, 6,
				new GenericFilter(key, data,
				"time > "+key.getTime(), 100));
			
			while(qr.result == 0 && qr.size() > 0)
			{
				for(Object obj : qr)
				{
					G2Record r = (G2Record)obj;
					// key and data end the loop holding the last record of the batch, and the next
					// filter starts after that time.
					key = (RetrievalTimeKey)r.key;
					data = (RetrievalTimeData)r.data;

					model.addElement(new RTListItem(
						key.getTime(), data.getDesc()));
				}
				
				// immer 100 am Stueck, also rest nachladen
				qr = remoteServer.multiRequest(clientId, 
					6,
					new GenericFilter(key, data,
					"time > "+key.getTime(), 100));
			}
		}
		catch(IOException e)
		{
			// On an I/O error, the entries loaded so far stay in the list.
			System.err.println("(RetrievalTimeEdit:loadRetrievalTimeList):");
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////////////
	// keyTyped
	///////////////////////////////////////////////////////
		
	public void keyTyped(KeyEvent e) { }
	public void keyReleased(KeyEvent e) { }
	
	///////////////////////////////////////////////////////
	// keyPressed
	///////////////////////////////////////////////////////
	
	public void keyPressed(KeyEvent e)
	{
		try
		{
			Component c = (Component)e.getComponent();
			int keyCode = e.getKeyCode();

			// A new time means a different key, so the current selection and the Delete button no
			// longer apply.
			if(c == timeField)
			{	
				changesMade = true;
                deleteButton.setEnabled(false);
                rTimeList.clearSelection();
			}
			else if(keyCode == KeyEvent.VK_ENTER ||
				keyCode == KeyEvent.VK_SPACE)
			{
				if(c == addButton) addButton_Clicked();
				else if(c == clearButton) clearButton_Clicked();
				else if(c == deleteButton && deleteButton.isEnabled())
					deleteButton_Clicked();
				else
				{
					changesMade = true;
				}
			}
			else
			{
				changesMade = true;
			}
		}
		catch(Exception ex)
		{
			System.err.println("(RetrievalTimeEdit:keyPressed):");
			ex.printStackTrace();
		}
	}
		
	///////////////////////////////////////////////////////
	// mouseEntered, mouseExited, mousePressed, mouseClicked
	///////////////////////////////////////////////////////
	
	public void mouseEntered(MouseEvent event) { }
	public void mouseExited(MouseEvent event) { }
	public void mousePressed(MouseEvent event) { }
	public void mouseClicked(MouseEvent event) { }
	
	///////////////////////////////////////////////////////
	// mouseReleased
	///////////////////////////////////////////////////////
	
	public void mouseReleased(MouseEvent e)
	{
		try
		{
			Component c = (Component)e.getComponent();
			if(c == rTimeList)
			{
				// Null when the release selects nothing, for example on an empty area of the list.
				RTListItem rti = (RTListItem)rTimeList.getSelectedValue();
				if(rti == null) return;
				
				// altes Item wegspeichern
				if(changesMade && G2Client.showMessage(
					getMsg("Attention"),
					getMsg("Save current changes before continuing?"),
					getMsg("Yes"), getMsg("No")) == 1)
				{
					// If saving fails, the unsaved edits stay in the fields instead of being
					// overwritten by the clicked entry.
					if(!addButton_Clicked())
					{
						setCursor(Cursor.getDefaultCursor());
						return; // nicht weiter ausfuehren!!
					}
				}
				
				timeField.setTime(rti.time);
				descField.setText(rti.desc);
				
				changesMade = false;
				deleteButton.setEnabled(true);
				// Selection is set again because a successful save runs clearButton_Clicked, which
				// clears it.
				rTimeList.setSelectedValue(rti, false);
		    }
			else if(c == addButton)
				addButton_Clicked();
			else if(c == clearButton)
				clearButton_Clicked();
			else if(c == deleteButton && deleteButton.isEnabled())
					deleteButton_Clicked();
		}
		catch(Exception ex)
		{
			System.err.println("(RetrievalTimeEdit:mouseReleased):");
			ex.printStackTrace();
			// The message is chosen by the component that raised the error; any source other than
			// Delete reports an add/update error.
			G2Client.showMessage(getMsg("Attention"),
				getMsg(e.getComponent() == deleteButton ?
					"Error deleting item." : "Error adding/updating item."),
				getMsg("Okay"));
		}
	}
	
	//////////////////////////////////////////////////////
	// setRemoteServer
	//////////////////////////////////////////////////////
	
	public final void setRemoteServer(ServerConnection svconn)
	{
		// Clears the form first, so a save the user agrees to still goes through the previous
		// connection.
		clearButton_Clicked();
		
		clientId = svconn.clientId;
		remoteServer = svconn.server;
		
		// Without a server no load is attempted, and the list keeps its current items.
		if(remoteServer == null) return;
		loadRetrievalTimeList();
	}

	//////////////////////////////////////////////////////
	// getMsg
	//////////////////////////////////////////////////////
	
	private static String getMsg(String msg)
	{
		// Every caption and dialog text goes through the same lookup, using group 17.
		return G2Client.getText((short)17, msg);
	}
}
