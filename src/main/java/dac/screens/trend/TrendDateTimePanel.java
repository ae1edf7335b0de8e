/*
 * Floating, draggable editor for a trend's start and stop date-time, drawn as a bordered box with
 * a blue title strip. The constructor splits each incoming millisecond time into a DatePanel for
 * the day and a TimeControl holding minutes since midnight, then lays out labels, fields and
 * buttons on a GridBagLayout. Clicking a date field swaps the fields out for the matching date
 * panel, which sits in the same grid cells. Releasing on that panel once it is hidden again writes
 * the formatted date back and restores the fields. Save, Exit and Cancel notify registered
 * DateTimeSelectedListeners, which read the result through getStartTime and getStopTime.
 */
package dac.screens.trend;

import com.peldalin.gg.client.DatePanelCreator;

import dac.G2Prefs;
import dac.awt.DatePanel;
import dac.awt.TimeControl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrendDateTimePanel extends JPanel implements MouseMotionListener,
		MouseListener {
	private static final long serialVersionUID = 6276382966245493574L;
	/**
	 * Format choice is kept so the date fields can be reformatted after a date panel closes.
	 */
	private int dateFormatIndex;

	private JButton cancelButton;
	private JButton exitButton;
	private JButton saveButton;
	private JLabel startDateField;
	private JLabel stopDateField;
	/**
	 * Panel-relative point where a drag began; mousePressed sets it and mouseDragged reads it.
	 */
	private Point startPoint;
	private DatePanel startDatePanel;
	private DatePanel stopDatePanel;
	private TimeControl startTimeField;
	private TimeControl stopTimeField;
	private JLabel startDateLabel;
	private JLabel stopDateLabel;
	/**
	 * Called in registration order on Save, Exit or Cancel.
	 */
	private Vector<DateTimeSelectedListener> listeners = new Vector<DateTimeSelectedListener>();

	TrendDateTimePanel(long startTime, long stopTime, int dateFormatIndex,
			int timeFormat) {
		super(new GridBagLayout());

		this.dateFormatIndex = dateFormatIndex;

		exitButton = new JButton(new ImageIcon(getClass().getResource(
				"/icons/exit.png")));
		cancelButton = new JButton(getMsg("Cancel"));
		saveButton = new JButton(getMsg("Save"));
		startDateField = new JLabel();
		stopDateField = new JLabel();
		startDateLabel = new JLabel(getMsg("Start Date"));
		stopDateLabel = new JLabel(getMsg("Stop Date"));

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		startDatePanel = DatePanelCreator.getInstance(cal);
		startDateField.setText(startDatePanel.formatDate(dateFormatIndex));
		startTimeField = new TimeControl();
		// Time of day is passed as minutes since midnight, so 14:05 gives 14*60+5 = 845; seconds
		// and milliseconds are dropped here.
		startTimeField.setTime(
				cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
				timeFormat);
		// The same Calendar is reused for the stop time after the start date panel has been
		// created from it.
		cal.setTimeInMillis(stopTime);
		stopDatePanel = DatePanelCreator.getInstance(cal);
		stopDateField.setText(stopDatePanel.formatDate(dateFormatIndex));
		stopTimeField = new TimeControl();
		stopTimeField.setTime(
				cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
				timeFormat);

		startDateLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
		stopDateLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
		exitButton.setMaximumSize(new Dimension(15, 15));
		exitButton.setPreferredSize(new Dimension(15, 15));
		exitButton.setMinimumSize(new Dimension(15, 15));
		startTimeField.setMaximumSize(new Dimension(100, 33));
		stopTimeField.setMaximumSize(new Dimension(100, 33));
		startTimeField.setMinimumSize(new Dimension(100, 33));
		stopTimeField.setMinimumSize(new Dimension(100, 33));
		startTimeField.setPreferredSize(new Dimension(100, 33));
		stopTimeField.setPreferredSize(new Dimension(100, 33));
		startDateField.setBackground(G2Prefs.FIELD_BG);
		stopDateField.setBackground(G2Prefs.FIELD_BG);
		this.setSize(285, 250);

		setBorder(BorderFactory.createLineBorder(Color.BLACK));

		GridBagConstraints cs = new GridBagConstraints();
		cs.fill = GridBagConstraints.NONE;
		cs.anchor = GridBagConstraints.NORTHEAST;
		cs.gridx = 1;
		cs.gridy = 0;
		cs.gridwidth = 1;
		cs.weightx = 1;
		cs.weighty = 0;

		// Row 0 holds only the exit button, pushed to the top-right corner; paintComponent fills
		// this row's height with the blue strip.
		this.add(exitButton, cs);
		cs.anchor = GridBagConstraints.WEST;
		cs.insets = new Insets(2, 4, 2, 4);

		cs.weighty = 1;
		cs.gridwidth = 1;
		cs.gridx = 0;
		cs.gridy = 1;
		this.add(startDateLabel, cs);
		cs.anchor = GridBagConstraints.EAST;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.gridx = 1;
		this.add(startDateField, cs);

		cs.anchor = GridBagConstraints.WEST;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.gridx = 0;
		cs.gridy = 2;
		cs.weightx = 0;
		// Time controls span both columns and take no horizontal weight.
		cs.gridwidth = 2;
		this.add(startTimeField, cs);

		cs.fill = GridBagConstraints.NONE;
		cs.gridx = 0;
		cs.gridy = 3;
		cs.weightx = 1;
		cs.gridwidth = 1;
		this.add(stopDateLabel, cs);
		cs.anchor = GridBagConstraints.EAST;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.gridx = 1;
		this.add(stopDateField, cs);

		cs.anchor = GridBagConstraints.WEST;
		cs.fill = GridBagConstraints.HORIZONTAL;
		cs.gridx = 0;
		cs.gridy = 4;
		cs.gridwidth = 2;
		this.add(stopTimeField, cs);

		cs.fill = GridBagConstraints.NONE;
		cs.anchor = GridBagConstraints.SOUTHWEST;
		cs.gridx = 0;
		cs.gridy = 5;
		cs.weightx = 0;
		cs.weighty = 0;
		cs.gridwidth = 1;
		this.add(saveButton, cs);
		cs.anchor = GridBagConstraints.SOUTHEAST;
		cs.gridx = 1;
		this.add(cancelButton, cs);

		// Both date panels fill the same block as rows 1 to 4 (labels, date fields, time
		// controls). Showing one while setFieldsVisible(false) hides the rest therefore swaps it
		// into their place.
		cs.anchor = GridBagConstraints.CENTER;
		cs.fill = GridBagConstraints.BOTH;
		cs.gridx = 0;
		cs.gridy = 1;
		cs.weightx = 1;
		cs.weighty = 1;
		cs.gridwidth = 2;
		cs.gridheight = 4;
		this.add(startDatePanel, cs);
		startDatePanel.setVisible(false);
		this.add(stopDatePanel, cs);
		stopDatePanel.setVisible(false);

		// Labels are transparent by default, so they must be opaque for the FIELD_BG background
		// set above to show.
		startDateField.setOpaque(true);
		stopDateField.setOpaque(true);
		startDatePanel.setOpaque(true);
		stopDatePanel.setOpaque(true);

		// One handler serves every child and the panel itself; mouseReleased tells them apart by
		// event source.
		cancelButton.addMouseListener(this);
		exitButton.addMouseListener(this);
		saveButton.addMouseListener(this);
		startDateField.addMouseListener(this);
		stopDateField.addMouseListener(this);
		startDatePanel.addMouseListener(this);
		stopDatePanel.addMouseListener(this);
		// Press and drag on the panel's own background move the whole box.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}

	void addDateTimeSelectedListener(DateTimeSelectedListener listener) {
		listeners.add(listener);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.BLUE);
		// The strip starts at 1 and is 2 pixels narrower, so the one-pixel black border stays
		// visible.
		g.fillRect(1, 1, getWidth() - 2, exitButton.getHeight());
	}

	/**
	 * Day from the date panel plus minutes converted to milliseconds, e.g. 90 minutes adds
	 * 90*60000 = 5,400,000 ms.
	 */
	long getStartTime() {
		return startDatePanel.getTimeInMillis()
				+ (startTimeField.getTime() * 60000);
	}

	long getStopTime() {
		return stopDatePanel.getTimeInMillis()
				+ (stopTimeField.getTime() * 60000);
	}

	/**
	 * The exit button is left out, so it stays usable while a date panel covers the fields.
	 */
	private void setFieldsVisible(boolean v) {
		startDateLabel.setVisible(v);
		stopDateLabel.setVisible(v);
		startDateField.setVisible(v);
		stopDateField.setVisible(v);
		startTimeField.setVisible(v);
		stopTimeField.setVisible(v);
		cancelButton.setVisible(v);
		saveButton.setVisible(v);
		this.repaint();
	}

	// ////////////////////////////////////////////////////////////////////
	// MouseListener and MouseMotionListener Methods
	// ////////////////////////////////////////////////////////////////////
	public void mouseEntered(MouseEvent arg0) {

	}

	public void mouseExited(MouseEvent arg0) {

	}

	public void mousePressed(MouseEvent evt) {
		// Events on child components carry the child as source, so only presses on the bare panel
		// start a drag.
		if (evt.getComponent() != this) {
			return;
		}

		startPoint = evt.getPoint();
	}

	public void mouseClicked(MouseEvent arg0) {

	}

	public void mouseReleased(MouseEvent evt) {
		// Exit and Cancel mean the same to listeners; the panel does not hide itself here, for
		// either these or Save.
		if (evt.getComponent() == exitButton || evt.getComponent() == cancelButton) {
			for (DateTimeSelectedListener listener : listeners) {
				listener.dateTimeExited();
			}

		}
		else if (evt.getComponent() == saveButton) {
			// close and save
			for (DateTimeSelectedListener listener : listeners) {
				listener.dateTimeSelected();
			}
		}
		else if (evt.getComponent() == startDateField) {
			// Opening the start date panel hides the fields it overlaps.
			startDatePanel.setVisible(true);
			setFieldsVisible(false);
		}
		else if (evt.getComponent() == stopDateField) {
			stopDatePanel.setVisible(true);
			setFieldsVisible(false);
		}
		else if (evt.getComponent() == startDatePanel && !startDatePanel.isVisible()) {
			startDateField.setText(startDatePanel.formatDate(dateFormatIndex));
			setFieldsVisible(true);
		}
		else if (evt.getComponent() == stopDatePanel && !stopDatePanel.isVisible()) {
			stopDateField.setText(stopDatePanel.formatDate(dateFormatIndex));
			setFieldsVisible(true);
		}
	}

	public void mouseMoved(MouseEvent arg0) {

	}

	public void mouseDragged(MouseEvent e) {
		if (e.getComponent() != this) {
			return;
		}

		// New location is the current location plus the pointer's offset from where the press
		// landed. For example, location (100,100), press at (10,5) and pointer now at (30,15) give
		// (120,110).
		Point loc = getLocation();
		Point evt = e.getPoint();

		int x = loc.x + evt.x - startPoint.x;
		int y = loc.y + evt.y - startPoint.y;
		// Clamp so the box stays inside the parent, with its left edge at 0 or more and its top no
		// higher than 40.
		if (x < 0) {
			x = 0;
		}
		if (y < 40) {
			y = 40;
		}
		// A box that would reach the parent's right edge is set flush against it, e.g. parent
		// width 800, box width 285 and x 600 give x = 515.
		if ((x + getWidth()) >= getParent().getWidth()) {
			x = getParent().getWidth() - getWidth();
		}
		if ((y + getHeight()) >= getParent().getHeight()) {
			y = getParent().getHeight() - getHeight();
		}
		setLocation(x, y);
	}

	/**
	 * Message lookup is delegated to TrendScreen.
	 */
	private static String getMsg(String mes) {
		return TrendScreen.getMsg(mes);
	}

}
