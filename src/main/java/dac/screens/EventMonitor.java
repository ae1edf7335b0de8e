/*
 * Shows database requests in a Swing internal frame, one row each, with a key cell, three
 * component columns and a status cell. Callers add rows through addRow, which also opens or
 * revives the frame. The frame registers itself as a database listener, and matching events update
 * a row's time and status by key. Once no row is pending, the frame hides itself after five
 * seconds, and finished rows are dropped while more than 16 rows remain. Setting a new server
 * clears all rows and hides the frame.
 */
package dac.screens;

import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class EventMonitor extends JInternalFrame implements Screen {
	
	private static final long serialVersionUID = -7192703851908902068L;
	
	/**
	 * Status icons chosen by getStatusCellRenderer from the StatusCell state.
	 */
	private static final Icon iconPending = new ImageIcon(EventMonitor.class.getResource("/icons/downloading.GIF")); 
	private static final Icon iconSuccess = new ImageIcon(EventMonitor.class.getResource("/icons/success.GIF")); 
	private static final Icon iconFail = new ImageIcon(EventMonitor.class.getResource("/icons/fail.GIF"));
	
	/**
	 * addRow only accepts exactly this many values, and the constructor looks up columns 0 to 4 by
	 * name, so columnNames needs at least five entries.
	 */
	private static final int COLUMNS = 5;
	static final String RECIPE_GIF = "/icons/recipe.GIF";

	private JDesktopPane desktop;
	private JTable eventsTable;
	private DefaultTableModel tableModel;
	/**
	 * One label is shared by every cell in its column, so the renderer resets font and colour on
	 * each call before returning it.
	 */
	private final JLabel keyComp = new JLabel("", SwingConstants.CENTER);
	private final JLabel statusComp = new JLabel("", SwingConstants.CENTER);
	
	EventMonitor(String title, int width, int height,
			String[] columnNames, final JDesktopPane desktop) {
		
		super(title, true, true);
		
		this.desktop = desktop;
		// Cells are read-only; rows change only through addRow, databaseActionPerformed and
		// setRemoteServer.
		tableModel = new DefaultTableModel(columnNames, 0) {
			private static final long serialVersionUID = 769865646914781065L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		
		eventsTable = new JTable(tableModel);
		JScrollPane sp = new JScrollPane(eventsTable);

		eventsTable.setRowHeight(30);
		eventsTable.getTableHeader().setReorderingAllowed(false); //can not move
		
		// The renderers ignore selection and focus, so selected rows are drawn like any other row.
		eventsTable.getColumn(eventsTable.getColumnName(0))
						.setCellRenderer((table,value,isSelected,hasFocus,row,column)->{
							return getKeyCellRenderer(table,value);
						});
		
		// Columns 1 to 3 hold ready-made components that are drawn as they are.
		for (int col=1; col<=3; col++) {
			eventsTable.getColumn(eventsTable.getColumnName(col))
						.setCellRenderer((table,value,isSelected,hasFocus,row,column)->{
							return getCellRenderer(table,value);
						});
		}
		eventsTable.getColumn(eventsTable.getColumnName(4))
					.setCellRenderer((table,value,isSelected,hasFocus,row,column)->{
						return getStatusCellRenderer(table,value);
					});

		getContentPane().add(sp);
		Color color = new Color(SetupData.EVENTMONITOR_BG);
		sp.getViewport().setBackground(color);
		sp.getParent().setBackground(color);

		// Registering here is what makes databaseActionPerformed receive events for this frame.
		G2Client.get().addDatabaseListener(this);//TODO detach listener on close?
		if (G2Client.DEBUG) {
			// right-click popup that adds fake event rows and results
			DebugMenu.install(eventsTable);
			DebugMenu.install(sp.getViewport());
		}
	
		setSize(width,height);
	}
	
	/**
	 * Opens the frame if hidden, deiconifies it if iconified, and otherwise hides it and returns
	 * early without activating it.
	 */
	void toggle(JDesktopPane desktop) {
		if ( !isVisible() ) //closed -> open it
			desktop.add(this);
		else { //revive or close
			if ( isIcon() ) //revive
				desktop.getDesktopManager().deiconifyFrame(this);
			else {//close
				desktop.getDesktopManager().closeFrame(this); //does not really 'close', just hide
				setVisible(false);
				return;
			}
		}
		desktop.getDesktopManager().activateFrame(this);
		show();
		toFront();
	}

	
	
	/**
	 * @param values NOTE - first value must be instance of {@link KeyCell}, fifth must be instance of {@link StatusCell}
	 */
	public boolean addRow(Object... values) {
		// Bad input returns false and leaves the table and the frame untouched.
		if (values == null || values.length != COLUMNS 
				|| ( !(values[0] instanceof KeyCell) 
						|| ! (values[4] instanceof StatusCell)) )
			return false;
		tableModel.addRow(values);
		// Scrolls so that the newly appended last row is visible.
		setViewToRow(tableModel.getRowCount()-1);

		// Same open or revive steps as toggle, but a visible frame is never hidden here.
		if ( !isVisible() )
			desktop.add(this);
		else {
			if ( isIcon() ) //revive
				desktop.getDesktopManager().deiconifyFrame(this);
		}
		desktop.getDesktopManager().activateFrame(this);
		setVisible(true); 	
		moveToFront();
		return true;
	}

	@Override
	public void databaseActionPerformed(DatabaseAction event) {
		// Only ACTION events with database code 380 are handled, and events whose key matches no
		// row are ignored.
		if (event.getDatabaseCode() != 380)
			return;
		if (event.getMethod() != DatabaseMethod.ACTION)
			return;
		int row = getRowForKey((ResponseKey)event.getKey());
		if ( row < 0 )
			return;
		KeyCell cell = (KeyCell)tableModel.getValueAt(row,0);
		cell.updateTime(System.currentTimeMillis());	
		// Setting the same object back fires a change event so the table repaints that cell.
		tableModel.setValueAt(cell,row,0);//repaint cell

		StatusCell cell2 = (StatusCell)tableModel.getValueAt(row, 4);
		cell2.setData((ResponseData)event.getData());
		tableModel.setValueAt(cell2,row,4);//repaint cell

		//find out if all listed events are done
		boolean allDone = true;
		// A row counts as pending while its StatusCell data is still null.
		for (row=0; row<tableModel.getRowCount()	; row++) {
			if ( ((StatusCell)tableModel.getValueAt(row, 4)).data == null ) {
				allDone = false;
				break;
			}
		}
		if ( allDone ) { //clean up  -- close monitor
			// Wait five seconds off the event thread so the final statuses stay visible, then hide
			// the monitor back on the event thread via invokeLater if no row is pending by then.
			new Thread(() -> {
				try {Thread.sleep(5000);} catch (InterruptedException e) { }
				SwingUtilities.invokeLater(() -> {
					// Checks again because rows may have been added during the wait; one pending
					// row keeps the frame open.
					for (int r=0; r<tableModel.getRowCount(); r++)
						if ( ((StatusCell)tableModel.getValueAt(r, 4)).data == null )
							return;
					closeEventMonitor();
				});
			}).start();
		}
		
		//limit monitor size by dropping finished rows
		while ( tableModel.getRowCount() > 16 ) {
			// With 18 rows where rows 2 and 5 are finished, the first pass removes row 2 and the
			// second removes the row that moved up from 5, leaving 16. If only pending rows
			// remain, the loop stops even above 16.
			boolean found = false;
			for (row=0; row<tableModel.getRowCount(); row++) {
				if ( ((StatusCell)tableModel.getValueAt(row, 4)).data != null ) {
					tableModel.removeRow(row);
					found = true;
					break;
				}
			}
			if ( !found ) 
				return; //cannot do anything
		}
	}
	
	/***
	 * @param key
	 * @return -1 if not found
	 */
	private int getRowForKey(ResponseKey key) {
		// Returns the first matching row, so a later row with an equal key is never updated.
		for (int row=0; row<tableModel.getRowCount(); row++) 
			if ( ((KeyCell)tableModel.getValueAt(row, 0)).key.matches(key))
				return row;
		return -1;
	}
	
	private JLabel getKeyCellRenderer(JTable table, Object value) {
		keyComp.setForeground(table.getForeground());
		keyComp.setFont(table.getFont());
		// The cell's toString result becomes the label text.
		keyComp.setText(value.toString());
		return keyComp;
	}
	

	private JLabel getStatusCellRenderer(JTable table, Object value) {
		statusComp.setForeground(table.getForeground());
		statusComp.setFont(table.getFont());
		// State 0 shows success, 1 shows failure, and any other value shows the pending icon.
		int state = ((StatusCell)value).getState();
		if (state == 0)
			statusComp.setIcon(iconSuccess);
		else if (state == 1)
			statusComp.setIcon(iconFail);
		else
			statusComp.setIcon(iconPending);
		return statusComp;
	}

	private Component getCellRenderer(JTable table, Object value) {
		if (value instanceof JLabel) {
			((JLabel)value).setHorizontalAlignment(SwingConstants.CENTER);
			((JLabel)value).setForeground(table.getForeground());
			((JLabel)value).setFont(table.getFont());
		}
		// A value that is not a Component makes this cast throw.
		return (Component)value;
	}

	private void closeEventMonitor() {
		desktop.getDesktopManager().closeFrame(this);
		setVisible(false);
	}

	@Override
	public void setRemoteServer(ServerConnection server) {
		// Rows are dropped because their keys would not match events from the new server.
		tableModel.setRowCount(0);
		closeEventMonitor();		
	}

	private void setViewToRow (int row) {
		// Passing true includes the intercell spacing, so the whole row area is scrolled into
		// view.
		Rectangle cellRect = eventsTable.getCellRect(row, 0, true);
		eventsTable.scrollRectToVisible(cellRect);
	}
}
