/*
 * Floating, draggable box for choosing the trend's X-axis unit and range. The constructor fills a
 * combo box with four units, sets the initial index and range text, and lays the controls out on a
 * GridBagLayout under a blue title strip. Releasing the mouse on Save calls xAxisSelected on each
 * registered listener, and Exit or Cancel calls xAxisExited. Listeners then read getXAxis and
 * getRange. Pressing and dragging the panel background moves it within its parent.
 */
package dac.screens.trend;

import dac.awt.SizedRealField;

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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TrendXAxisPanel extends JPanel implements MouseMotionListener,
		MouseListener {
	private static final long serialVersionUID = -1591445278975337167L;
	private JButton cancelButton;
	private JButton exitButton;
	private JButton saveButton;
	private JComboBox<String> xAxisChoice;
	private Point startPoint;
	private SizedRealField range;
	private Vector<XAxisSelectedListener> listeners = new Vector<XAxisSelectedListener>();

	TrendXAxisPanel(final int xAxisChoiceInt, final int rangeInt) {
		super();

		exitButton = new JButton(new ImageIcon(getClass().getResource(
				"/icons/exit.png")));
		cancelButton = new JButton(getMsg("Cancel"));
		saveButton = new JButton(getMsg("Save"));
		// Filled from rangeInt below; getRange parses its text back as an int.
		range = new SizedRealField(4, 0);
		final JLabel rangeLabel = new JLabel(getMsg("Range"));
		xAxisChoice = new JComboBox<String>();
		xAxisChoice.setFont(new Font("SansSerif", Font.BOLD, 10));
		// Item order fixes the indices: 0 Cycles, 1 minutes, 2 hours, 3 days. Callers pass and
		// receive these indices.
		xAxisChoice.addItem(getMsg("Cycles"));
		xAxisChoice.addItem(getMsg("Time (min)"));
		xAxisChoice.addItem(getMsg("Time (hr)"));
		xAxisChoice.addItem(getMsg("Time (day)"));
		// JComboBox throws IllegalArgumentException for an index below -1 or of 4 and above.
		xAxisChoice.setSelectedIndex(xAxisChoiceInt);
		range.setFont(new Font("SansSerif", Font.BOLD, 10));
		rangeLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
		exitButton.setMaximumSize(new Dimension(15, 15));
		exitButton.setPreferredSize(new Dimension(15, 15));
		exitButton.setMinimumSize(new Dimension(15, 15));
		// For example, rangeInt 60 becomes the text "60".
		range.setText(rangeInt + "");
		this.setSize(240, 135);

		this.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		final GridBagLayout outerGrid = new GridBagLayout();
		final GridBagConstraints outerConstraints = new GridBagConstraints();

		this.setLayout(outerGrid);

		outerConstraints.fill = GridBagConstraints.NONE;
		outerConstraints.anchor = GridBagConstraints.NORTHEAST;
		outerConstraints.gridwidth = 1;
		outerConstraints.weightx = 1;
		outerConstraints.weighty = 0;
		outerConstraints.gridx = 1;
		outerConstraints.gridy = 0;
		// The exit button sits alone in row 0, top-right, over the strip drawn by paintComponent.
		this.add(exitButton, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.WEST;
		outerConstraints.fill = GridBagConstraints.HORIZONTAL;

		outerConstraints.gridx = 0;
		outerConstraints.gridy = 1;
		outerConstraints.weighty = 1;
		// REMAINDER lets the combo box take the whole of row 1.
		outerConstraints.gridwidth = GridBagConstraints.REMAINDER;
		outerConstraints.insets = new Insets(2, 4, 2, 4);
		this.add(xAxisChoice, outerConstraints);

		outerConstraints.fill = GridBagConstraints.NONE;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 2;
		outerConstraints.gridwidth = 1;
		this.add(rangeLabel, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.EAST;
		outerConstraints.fill = GridBagConstraints.HORIZONTAL;
		outerConstraints.gridx = 1;
		outerConstraints.gridwidth = 1;
		this.add(range, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.SOUTHWEST;
		outerConstraints.fill = GridBagConstraints.NONE;
		outerConstraints.gridwidth = 1;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 3;
		// The button row takes no extra height, which keeps Save and Cancel at the bottom.
		outerConstraints.weighty = 0;
		this.add(saveButton, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.SOUTHEAST;
		outerConstraints.gridwidth = 1;
		outerConstraints.gridx = 1;
		this.add(cancelButton, outerConstraints);

		// The combo box and range field get no listener; their values are read only when a
		// listener asks.
		cancelButton.addMouseListener(this);
		exitButton.addMouseListener(this);
		saveButton.addMouseListener(this);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}

	void addXAxisSelectedListener(final XAxisSelectedListener listener) {
		listeners.add(listener);
	}

	int getXAxis() {
		return xAxisChoice.getSelectedIndex();
	}

	/**
	 * Empty text returns -1 without parsing. Otherwise the text is parsed as a decimal int, e.g.
	 * "60" gives 60, and text that is not an integer makes parseInt throw NumberFormatException.
	 */
	public int getRange() {
		if (range.getText().equals(""))
			return -1;
		return Integer.parseInt(range.getText());
	}

	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.BLUE);
		// Blue strip as tall as the exit button, inset by 1 pixel to keep the black border
		// visible.
		g.fillRect(1, 1, getWidth() - 2, exitButton.getHeight());
	}

	// ////////////////////////////////////////////////////////////////////
	// MouseListener and MouseMotionListener Methods
	// ////////////////////////////////////////////////////////////////////
	public void mouseEntered(final MouseEvent arg0) {

	}

	public void mouseExited(final MouseEvent arg0) {

	}

	public void mousePressed(final MouseEvent evt) {
		// Only presses on the panel itself, not on its buttons, record a drag start.
		if (evt.getComponent() != this)
			return;

		startPoint = evt.getPoint();
	}

	public void mouseClicked(final MouseEvent arg0) {

	}

	public void mouseReleased(final MouseEvent evt) {
		// Exit and Cancel both send xAxisExited, and Save sends xAxisSelected; every listener is
		// called in registration order.
		if (evt.getComponent() == exitButton || evt.getComponent() == cancelButton)
			for (final XAxisSelectedListener listener : listeners) {
				listener.xAxisExited();
			}
		else if (evt.getComponent() == saveButton)
			for (final XAxisSelectedListener listener : listeners) {
				listener.xAxisSelected();
			}
	}

	public void mouseMoved(final MouseEvent arg0) {

	}

	public void mouseDragged(final MouseEvent e) {
		if (e.getComponent() != this)
			return;

		final Point loc = getLocation();
		final Point evt = e.getPoint();

		// The pointer's offset from the press point moves the box, e.g. location (50,60), press
		// (10,5) and pointer (25,5) give (65,60).
		int x = loc.x + evt.x - startPoint.x;
		int y = loc.y + evt.y - startPoint.y;
		// Clamped so the box keeps x at 0 or more and y at 40 or more, and stays inside the
		// parent's right and bottom edges.
		if (x < 0)
			x = 0;
		if (y < 40)
			y = 40;
		if ((x + getWidth()) >= getParent().getWidth())
			x = getParent().getWidth() - getWidth();
		if ((y + getHeight()) >= getParent().getHeight())
			y = getParent().getHeight() - getHeight();
		setLocation(x, y);
	}

	/**
	 * Message lookup is delegated to TrendScreen.
	 */
	private static String getMsg(String mes) {
		return TrendScreen.getMsg(mes);
	}

}
