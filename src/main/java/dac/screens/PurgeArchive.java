/*
 * Lets the user delete material usage records up to a chosen cutoff, optionally writing each one
 * as a CSV line first. The cutoff is the date from the date panel plus an end-of-day offset read
 * from setup record 5. databaseActionPerformed keeps that offset, the date format and the screen
 * colors current as setup records change. Clicking the date label puts the date panel on the glass
 * pane, and mouseReleased routes later clicks to the label, the panel or the glass pane. The
 * Advanced Purge button opens or reopens one shared AdvancedPurgeArchive frame, and
 * setRemoteServer also hands new connections to it.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;

import dac.G2Prefs;
import dac.awt.DacFileFilter;
import dac.awt.DatePanel;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PurgeArchive extends JInternalFrame implements Screen, MouseListener {	
	private static final long serialVersionUID = -2373434382528170672L;
	/**
	 * Index given to datePanel.formatDate. It changes when setup key 1 in database 10001 is
	 * updated.
	 */
	private int dateFormatIndex;  
	/**
	 * Cutoff in milliseconds: the panel's time plus eod. The button lambdas read this field at
	 * click time, so they use the latest date picked.
	 */
	private long endDate;
	/**
	 * End-of-day offset in milliseconds, from a setup value in minutes. It stays 0 if the read
	 * fails or returns a nonzero result.
	 */
	private long eod;	
	private JLabel endDateField;
	/**
	 * Created on the first Advanced Purge click and reused after that, including after it is
	 * closed.
	 */
	private AdvancedPurgeArchive advancedPA;
	private DatePanel datePanel;
	private ServerConnection connection;	
	private static final char COMMA = ',';

	PurgeArchive(ServerConnection connection, String title) {

		super(title, true, true, true, true);
		this.advancedPA = null;

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// A null layout makes the setBounds coordinates below the only positioning.
		getContentPane().setLayout(null);
		this.connection = connection;

		JLabel endDateLabel,
		infoLabel;
		JButton purgeButton,
		purgeArchiveButton,
		advancedPurgeButton;
		JPanel endDatePanel = null;

		setSize(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);

		// create components
		
		dateFormatIndex = G2Client.get().getDateFormat();

		endDateLabel = new JLabel(getMsg("Purge End Date"));
		endDateLabel.setOpaque(false);
		endDateField = new JLabel();
		endDateField.setOpaque(true);
		infoLabel = new JLabel(getMsg("All records before end date will be purged."));
		
		purgeButton = new JButton(getMsg("Purge Records Now"));
		purgeArchiveButton = new JButton(getMsg("Purge and Archive Records Now"));
		advancedPurgeButton = new JButton(getMsg("Advanced Purge") + "...");
		endDatePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		// get end of day in milliseconds
		try {
			// Reads setup key 5 from database 7. A result of 0 means the record was returned. A
			// RemoteException is swallowed, leaving eod at 0.
			RemoteRecord record = connection.readRecord(7, new SetupKey(5), new SetupData());
			if (record.result == 0) {
				// Minutes to milliseconds, for example 1080 * 1000 * 60 = 64,800,000 ms.
				eod = ((SetupData)record.data).getL() * 1000L * 60L;
			}
		} catch (RemoteException e) {
		}

		// Get current date
		Calendar calendar = Calendar.getInstance();
		// add eod to current date
		endDate = calendar.getTimeInMillis() + eod;
		// create date & time panel
		datePanel = DatePanelCreator.getInstance(calendar);
		// The label shows the panel's date in the current format. endDate was computed from the
		// same calendar just above.
		endDateField.setText(datePanel.formatDate(dateFormatIndex));

		// set component bounds
		endDatePanel.setOpaque(false);
		endDatePanel.setBounds(10, 25, 258, 25);
		endDateField.setBounds(282, 25, 75, 25);
		
		infoLabel.setBounds(96, 70, 510, 25);
		purgeButton.setBounds(30, 150, 554, 25);
		purgeArchiveButton.setBounds(30, 230, 554, 25);
		advancedPurgeButton.setBounds(282, 330, 302, 25);

		// setup fonts
		endDateLabel.setFont(G2Prefs.BUTTON_FONT);
		endDateField.setFont(G2Prefs.BUTTON_FONT);
		infoLabel.setFont(G2Prefs.BUTTON_FONT);
		purgeButton.setFont(G2Prefs.BUTTON_FONT);
		purgeArchiveButton.setFont(G2Prefs.BUTTON_FONT);
		advancedPurgeButton.setFont(G2Prefs.BUTTON_FONT);

		// setup colors					   
		Color[] colors = G2Client.get().getColors(
				new int[] { 2000010, 2000030 },
				new int[] { SetupData.PURGEARCHIVE_BG, SetupData.PURGEARCHIVE_FG });

		getContentPane().setBackground(colors[0]);
		getContentPane().setForeground(colors[1]);
		
		endDateField.setBackground(G2Prefs.FIELD_BG);
		endDatePanel.setBackground(getBackground());
		endDateField.setForeground(G2Prefs.FIELD_FG);
		endDatePanel.setForeground(colors[1]);
		infoLabel.setForeground(colors[1]);
		// Starts hidden inside the frame. endDateField_Clicked later moves it onto the glass pane
		// under the label.
		datePanel.setVisible(false);
		add(datePanel);
		// add components
		add(endDatePanel);
		endDatePanel.add(endDateLabel);

		add(endDateField);
		add(purgeButton);
		add(purgeArchiveButton);
		add(advancedPurgeButton);
		add(infoLabel);

		// setup label colors
		endDateLabel.setForeground(endDatePanel.getForeground());
		endDateLabel.setBackground(endDatePanel.getBackground());

		// action listeners
		purgeButton.addActionListener(e -> purgeButton_Clicked(endDate, false));
		purgeArchiveButton.addActionListener(e -> purgeButton_Clicked(endDate, true));
		advancedPurgeButton.addActionListener(e -> advancedPurgeButton_Clicked());
		// mouse Listeners
		endDateField.addMouseListener(this);

		// Registers this screen so databaseActionPerformed receives record changes.
		G2Client.get().addDatabaseListener(this);
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Creates the advanced frame the first time. If it was closed, it is re-added to the desktop
	 * and marked open. In every case it is then shown and brought to the front.
	 */
	private void advancedPurgeButton_Clicked() {
		if(this.advancedPA == null) {
			this.advancedPA = new AdvancedPurgeArchive(connection, getMsg("Purge Totals [Advanced]"));
			this.advancedPA.setBounds(0, 0, G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
			getDesktopPane().add(this.advancedPA);
		} else if(this.advancedPA.isClosed()) {
			getDesktopPane().add(this.advancedPA);
			try {
				this.advancedPA.setClosed(false);
			} catch (PropertyVetoException e) {
				System.err.println("(PurgeArchive:advancedPurgeButton_Clicked)");
				e.printStackTrace();
			}
		}
		this.advancedPA.setVisible(true);
		this.advancedPA.toFront();
	}

	/**
	 *   This method is called after a record is created, modified or deleted
	 *   in the database
	 *
	 *   @param  act  DatabaseAction event.
	 */
	public final void databaseActionPerformed(DatabaseAction act) {
		// Only update actions are handled.
		if (act.getMethod().isUpdate() == false) {
			return;
		}

		// Setup changes in database 10001: key 1 is the date format, 2000010 the background,
		// 2000030 the foreground.
		if (act.getDatabaseCode() == 10001) {
			SetupKey key = (SetupKey) act.getKey();
			SetupData data = (SetupData) act.getData();
			int v = key.getId();
			if (v == 1) {
				dateFormatIndex = data.getInt();
				// update displayed date
				endDateField.setText(datePanel.formatDate(dateFormatIndex));
			} else if (v == 2000010) {
				getContentPane().setBackground(new Color(data.getInt()));
			} else if (v == 2000030) {
				getContentPane().setForeground(new Color(data.getInt()));
			}
		} else if (act.getDatabaseCode() == 7) {
			// get end of day in millis
			SetupKey key = (SetupKey) act.getKey();
			SetupData data = (SetupData) act.getData();
			int k = key.getId();
			if (k == 5) {
				// Only eod is refreshed here. endDate keeps its old offset until a date is picked
				// again.
				eod = data.getL() * 1000L * 60L;
			}
		}
	}


	/**
	 * Commits the picked date. It sets the label text and endDate (for example picked time +
	 * 64,800,000 ms), then takes the panel off the glass pane and re-enables the label.
	 */
	private void datePanel_Clicked() {
		endDateField.setText(datePanel.formatDate(dateFormatIndex));
		endDate = datePanel.getTimeInMillis() + eod;
		datePanel.removeMouseListener(this);
		datePanel.setVisible(false);
		JPanel glassPane = (JPanel) getGlassPane();
		glassPane.setVisible(false);
		glassPane.removeAll();
		glassPane.removeMouseListener(this);
		endDateField.setEnabled(true);
	}

	/**
	 * Shows the date panel as a popup on the glass pane, directly under the label.
	 */
	private void endDateField_Clicked() {

		JPanel glassPane = (JPanel) getGlassPane();

		// The glass pane needs a null layout, or the setLocation below would be overridden.
		if (glassPane.getLayout() != null) {
			glassPane.setLayout(null);
		}
		// place the date panel on the glass pane just below endDateField
		datePanel.setLocation(SwingUtilities.convertPoint(endDateField, 0, endDateField.getHeight(),
			      glassPane));
		glassPane.add(datePanel);
		glassPane.setVisible(true);
		// A click elsewhere on the glass pane reaches mouseReleased, which closes the popup
		// without changing endDate.
		glassPane.addMouseListener(this);
		datePanel.setVisible(true);
		datePanel.addMouseListener(this);
		// Disabling the label stops a second popup from opening, because mouseReleased checks
		// isEnabled first.
		endDateField.setEnabled(false);
	}

	
	/**
	 *   This method is called when the RemoteServer is 
	 *   started and before the Screen is initially made 
	 *   visible.
	 *
	 *   @param  connection  <code>ServerConnection</code> to the RemoteServer.
	 */
	public final void setRemoteServer(ServerConnection connection) {
		// The advanced frame, if it exists, is switched to the same connection.
		this.connection = connection;
		if(this.advancedPA != null) this.advancedPA.setRemoteServer(connection);
	}


	/**
	 *   Deletes material usage records that stopped before the given date,
	 *   optionally writing them to a CSV file first.
	 */
	private void purgeButton_Clicked(long endDate, boolean archive) {
		// Stays null when not archiving. The loop uses this to decide whether to write CSV lines.
		BufferedWriter out = null;
		try {

			if (archive) {
				// Archive path: cancelling the save dialog returns before anything is deleted.
				// This path skips both confirmations.
				JFileChooser fc = new JFileChooser();

				fc.setDialogTitle(getMsg("Select database to export"));
				fc.setDialogType(JFileChooser.SAVE_DIALOG);
				fc.addChoosableFileFilter(new DacFileFilter("csv"));
				int ret = fc.showSaveDialog(this);
				if (ret != JFileChooser.APPROVE_OPTION) {
					return;
				}
				out = new BufferedWriter(new FileWriter(fc.getSelectedFile()));
			} else {
				// Delete-only path: two dialogs in a row, and a result of 2 from either cancels
				// the purge.
				if (G2Client.showMessage(getMsg("Attention"), 
						getMsg("Are you sure you want to delete record before") + " "	
						+ datePanel.formatDate(dateFormatIndex) + "?", getMsg("Yes"), getMsg("No")) 
					== 2) {
					return;
				}
			 
				if (G2Client.showMessage(getMsg("Confirmation"), getMsg("Are you sure") + "?", getMsg("Yes"), getMsg("No"))
				    == 2) {
					return;
				}
			}
			
			// An empty key and data are the starting request for FIRST.
			MaterialUsageKey key = new MaterialUsageKey();
			MaterialUsageData data = new MaterialUsageData();
			RemoteRecord rm;

			// each processed record is deleted, so FIRST always returns the oldest remaining one
			while ((rm = connection.remoteRequest(5, DatabaseMethod.FIRST, key, data)).result == 0) {
				key = (MaterialUsageKey) rm.key;
				data = (MaterialUsageData) rm.data;

				// if stop time is after date entered exit loop
				if (data.getStopTime() > endDate) {
					break;
				}
				// One CSV line per record, each field escaped, in this order: id, material code,
				// tag type, start time, stop time, usage, tag value.
				if(out != null) {		
					out.append(Util.csvEscape(Short.toString(key.getId())));
					out.append(COMMA);
					out.append(Util.csvEscape(key.getMatCode().trim()));
					out.append(COMMA);
					out.append(Util.csvEscape(Short.toString(key.getTagType())));
					out.append(COMMA);
					out.append(Util.csvEscape(Long.toString(key.getStartTime())));
					out.append(COMMA);
					out.append(Util.csvEscape(Long.toString(data.getStopTime())));
					out.append(COMMA);
					out.append(Util.csvEscape(Long.toString(data.getMatUsage())));
					out.append(COMMA);
					out.append(Util.csvEscape(data.getTagValue().trim()));
					out.newLine();
					
				}
				// Deletes the record just read. On failure an error is shown and the loop stops,
				// so the remaining records are kept.
				if (connection.remoteRequest(5, DatabaseMethod.DELETE, key, data).result != 0) {
					G2Client.showMessage(getMsg("Error"), getMsg("Error purging records."), getMsg("Okay"));
					break;
				}
			}

			if (out != null)
				out.close();
		} catch (Exception e) {
			System.err.println("(PurgeArchive:PurgeButton_Clicked): ");
			e.printStackTrace();
			G2Client.showMessage(getMsg("Error"), getMsg("Error purging records.") + " " + e.getMessage(),
					getMsg("Okay"));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Shows a wait cursor while the click is handled and restores it at the end.
	 */
	public void mouseReleased(MouseEvent e) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		Component comp = e.getComponent();

		if ((comp == endDateField) && (endDateField.isEnabled())) {
			endDateField_Clicked();
		} else if ((comp == datePanel) && (!datePanel.isVisible())) {
			datePanel_Clicked();
		}

		// A click on the glass pane closes the popup without committing a date. It detaches both
		// listeners and re-enables the label.
		if (comp == getGlassPane()) {
			JPanel glassPane = (JPanel) getGlassPane();
			glassPane.removeAll();
			glassPane.setVisible(false);
			glassPane.removeMouseListener(this);
			datePanel.removeMouseListener(this);
			datePanel.setVisible(false);
			endDateField.setEnabled(true);
		}

		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Looks up display text in text group 13.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 13, key);
	}	
}
