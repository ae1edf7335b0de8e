/*
 * Debug popup menu that fakes event-monitor traffic on a component. "Add event row" puts a sample
 * row with a new ResponseKey into the client's event monitor. "Event OK" and "Event Fail" send a
 * database action for code 380 with result 0 or 1, keyed like the oldest unanswered row, so rows
 * are answered in the order they were added. The two static counters are shared by every installed
 * menu.
 */
package dac.screens;

import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ResponseData;
import dac.data.ResponseKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DebugMenu implements MouseListener, ActionListener {

	private static final String EVENT_ADD = "add_event";
	private static final String EVENT_OK = "event_ok";
	private static final String EVENT_FAIL = "event_fail";

	private JPopupMenu popup = new JPopupMenu();

	private DebugMenu(JComponent component) {

		JMenuItem mi = new JMenuItem("Add event row");
		mi.setActionCommand(EVENT_ADD);
		mi.addActionListener(this);
		popup.add(mi);	

		popup.addSeparator();

		mi = new JMenuItem("Event OK");
		mi.setActionCommand(EVENT_OK);
		mi.addActionListener(this);
		popup.add(mi);	

		mi = new JMenuItem("Event Fail");
		mi.setActionCommand(EVENT_FAIL);
		mi.addActionListener(this);
		popup.add(mi);	

		component.addMouseListener(this);
	}

	/**
	 * The menu stays reachable through the mouse listener added in the constructor, so no
	 * reference needs to be returned.
	 */
	public static void install(JComponent component) {
		new DebugMenu(component);
	}

	private final void showPopup(MouseEvent e) {
		// Called on both press and release because platforms differ on which of them is the popup
		// trigger.
		if (e.isPopupTrigger()) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
		
	}

	/**
	 * event_cnt numbers the next added row and result_cnt the next row to answer. After two adds
	 * event_cnt is 3, and OK answers row 1 and then row 2.
	 */
	private static int event_cnt = 1;
	private static int result_cnt = 1;

	public void actionPerformed(ActionEvent e) {

		if (EVENT_ADD.equals(e.getActionCommand())) {

			final Object[] row = new Object[5];
		    // The key name is this class's name followed by the counter, which the OK and Fail
		    // actions rebuild so their result matches this row.
		    row[0] = new KeyCell(new ResponseKey(DebugMenu.class.getName()+(event_cnt++),
		    		6));
		    row[1] = new JLabel("XCV");
		    row[2] = new JLabel("5.67");
		    row[3] = new JLabel("1");
		    row[4] = new StatusCell();
		    
		    G2Client.get().getEventMonitor().addRow(row);

		} else if (EVENT_OK.equals(e.getActionCommand())) {

			// Only rows already added and not yet answered get a result. Once result_cnt catches
			// up with event_cnt, a click does nothing.
			if (result_cnt < event_cnt) {
	   
			    final ResponseData data = new ResponseData();
			    data.setResult(0);

			    final DatabaseAction da = new DatabaseAction(
			    		380, DatabaseMethod.ACTION,
			    		new ResponseKey(DebugMenu.class.getName()+(result_cnt++),
			    		6), data);

			    G2Client.get().databaseActionPerformed(da);
			}

		} else if (EVENT_FAIL.equals(e.getActionCommand())) {

			// Same as the OK branch except that the result is 1.
			if (result_cnt < event_cnt) {
	   
			    final ResponseData data = new ResponseData();
			    data.setResult(1);

			    final DatabaseAction da = new DatabaseAction(
			    		380, DatabaseMethod.ACTION,
			    		new ResponseKey(DebugMenu.class.getName()+(result_cnt++),
			    		6), data);

			    G2Client.get().databaseActionPerformed(da);
			}

		}
	}



}
