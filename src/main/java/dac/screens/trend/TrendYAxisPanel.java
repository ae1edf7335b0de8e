/*
 * Floating, draggable box for choosing the trend's Y-axis quantity and its high and low range, or
 * a dynamic range instead. The constructor fills a four-item combo box, the two range fields and
 * the Dynamic Range check box from the given values. It then lays them out on a GridBagLayout
 * under a blue title strip. While the check box is selected both range fields are disabled, both
 * in the constructor and whenever the mouse is released on it. Save and Exit/Cancel notify
 * registered YAxisSelectedListeners, which read getYAxis, getHiRange, getLowRange and
 * isDynamicLoad.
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrendYAxisPanel extends JPanel implements MouseMotionListener,
		MouseListener {
	private static final long serialVersionUID = -7050760510704586113L;

	private JButton cancelButton;
	private JButton exitButton;
	private JButton saveButton;
	private JComboBox<String> yAxisChoice;
	private JCheckBox dynamicLoadCheckBox;
	private Point startPoint;
	private SizedRealField hiRange;
	private SizedRealField lowRange;
	/**
	 * Called in registration order on Save, Exit or Cancel.
	 */
	private Vector<YAxisSelectedListener> listeners = new Vector<YAxisSelectedListener>();

	TrendYAxisPanel(int yAxisIndex, float hiRangeVal, float loRangeVal,
			boolean dynamicLoad) {
		super();

		exitButton = new JButton(new ImageIcon(getClass().getResource(
				"/icons/exit.png")));
		cancelButton = new JButton(getMsg("Cancel"));
		saveButton = new JButton(getMsg("Save"));
		dynamicLoadCheckBox = new JCheckBox(getMsg("Dynamic Range"));
		yAxisChoice = new JComboBox<String>();

		// Item order fixes the indices returned by getYAxis: 0 % of mix, 1 Throughput, 2 Usage, 3
		// Variance %.
		yAxisChoice.addItem(getMsg("% of mix"));
		yAxisChoice.addItem(getMsg("Throughput"));
		yAxisChoice.addItem(getMsg("Usage"));
		yAxisChoice.addItem(getMsg("Variance %"));
		yAxisChoice.setBackground(Color.WHITE);
		JLabel hiLabel = new JLabel(getMsg("High Range"));
		JLabel loLabel = new JLabel(getMsg("Low Range"));
		hiRange = new SizedRealField(15, 4);
		lowRange = new SizedRealField(15, 4);
		exitButton.setPreferredSize(new Dimension(15, 15));
		exitButton.setMaximumSize(new Dimension(15, 15));
		exitButton.setMinimumSize(new Dimension(15, 15));
		Font font = new Font("SansSerif", Font.BOLD, 10);
		dynamicLoadCheckBox.setFont(font);
		hiRange.setFont(font);
		lowRange.setFont(font);
		hiLabel.setFont(font);
		loLabel.setFont(font);
		yAxisChoice.setFont(font);
		// Transparent so the panel background shows behind the check box.
		dynamicLoadCheckBox.setOpaque(false);
		dynamicLoadCheckBox.setSelected(dynamicLoad);
		// Fixed bounds can be edited only when the range is not dynamic.
		hiRange.setEnabled(!dynamicLoad);
		lowRange.setEnabled(!dynamicLoad);
		// yAxisIndex must lie between -1 and 3, or JComboBox throws IllegalArgumentException.
		yAxisChoice.setSelectedIndex(yAxisIndex);
		// Floats become text through string concatenation, e.g. 100f becomes "100.0" and 0.5f
		// becomes "0.5".
		hiRange.setText(hiRangeVal + "");
		lowRange.setText(loRangeVal + "");
		this.setSize(240, 180);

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
		// The exit button sits alone in row 0, top-right, over the blue strip.
		this.add(exitButton, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.WEST;
		outerConstraints.fill = GridBagConstraints.HORIZONTAL;
		outerConstraints.weighty = 1;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 1;
		// REMAINDER lets the combo box take the whole of row 1.
		outerConstraints.gridwidth = GridBagConstraints.REMAINDER;
		outerConstraints.insets = new Insets(2, 4, 2, 4);
		this.add(yAxisChoice, outerConstraints);
		outerConstraints.fill = GridBagConstraints.NONE;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 2;
		outerConstraints.gridwidth = 1;
		this.add(hiLabel, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.EAST;
		outerConstraints.fill = GridBagConstraints.HORIZONTAL;
		outerConstraints.gridx = 1;
		outerConstraints.gridwidth = 1;
		this.add(hiRange, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.WEST;
		outerConstraints.fill = GridBagConstraints.NONE;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 3;
		outerConstraints.gridwidth = 1;
		this.add(loLabel, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.EAST;
		outerConstraints.fill = GridBagConstraints.HORIZONTAL;
		outerConstraints.gridx = 1;
		outerConstraints.gridwidth = 1;
		this.add(lowRange, outerConstraints);
		outerConstraints.fill = GridBagConstraints.HORIZONTAL;
		outerConstraints.anchor = GridBagConstraints.WEST;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 4;
		outerConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// The check box gets its own full-width row between the range rows and the buttons.
		this.add(dynamicLoadCheckBox, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.SOUTHWEST;
		outerConstraints.fill = GridBagConstraints.NONE;
		// The button row takes no extra height, which keeps Save and Cancel at the bottom.
		outerConstraints.weighty = 0;
		outerConstraints.gridwidth = 1;
		outerConstraints.gridx = 0;
		outerConstraints.gridy = 5;
		this.add(saveButton, outerConstraints);
		outerConstraints.anchor = GridBagConstraints.SOUTHEAST;
		outerConstraints.gridx = 1;
		this.add(cancelButton, outerConstraints);

		cancelButton.addMouseListener(this);
		// The check box is the only input with a listener, so its enabled-state rule can run on
		// each release.
		dynamicLoadCheckBox.addMouseListener(this);
		exitButton.addMouseListener(this);
		saveButton.addMouseListener(this);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
	}

	void addYAxisSelectedListener(YAxisSelectedListener listener) {
		listeners.add(listener);
	}

	boolean isDynamicLoad() {
		return dynamicLoadCheckBox.isSelected();
	}

	/**
	 * Empty text gives -1 without parsing; otherwise parseFloat is used, e.g. "12.5" gives 12.5f.
	 * Text that cannot be parsed throws NumberFormatException. The value is returned even while
	 * the field is disabled.
	 */
	float getHiRange() {
		if (hiRange.getText().equals(""))
			return -1;
		return Float.parseFloat(hiRange.getText());
	}

	/**
	 * Same rule as getHiRange, applied to the low bound.
	 */
	float getLowRange() {
		if (lowRange.getText().equals(""))
			return -1;
		return Float.parseFloat(lowRange.getText());
	}

	int getYAxis() {
		return yAxisChoice.getSelectedIndex();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.BLUE);
		// Blue strip as tall as the exit button, inset by 1 pixel to keep the black border
		// visible.
		g.fillRect(1, 1, getWidth() - 2, exitButton.getHeight());
	}

	// ////////////////////////////////////////////////////////////////////
	// MouseListener and MouseMotionListener Methods
	// ////////////////////////////////////////////////////////////////////
	public void mouseEntered(MouseEvent arg0) {

	}

	public void mouseExited(MouseEvent arg0) {

	}

	public void mousePressed(MouseEvent evt) {
		// Only presses on the panel itself, not on its children, record a drag start.
		if (evt.getComponent() != this)
			return;

		startPoint = evt.getPoint();
	}

	public void mouseClicked(MouseEvent arg0) {

	}

	public void mouseReleased(MouseEvent evt) {
		// Exit and Cancel both send yAxisExited, and Save sends yAxisSelected, to every listener
		// in registration order.
		if (evt.getComponent() == exitButton
				|| evt.getComponent() == cancelButton)
			for (final YAxisSelectedListener listener : listeners) {
				listener.yAxisExited();
			}
		else if (evt.getComponent() == saveButton)
			for (final YAxisSelectedListener listener : listeners) {
				listener.yAxisSelected();
			}
		else if (evt.getComponent() == dynamicLoadCheckBox) {
			hiRange.setEnabled(!dynamicLoadCheckBox.isSelected());
			lowRange.setEnabled(!dynamicLoadCheckBox.isSelected());
		}
	}

	public void mouseMoved(MouseEvent arg0) {

	}

	public void mouseDragged(MouseEvent e) {
		if (e.getComponent() != this)
			return;

		Point loc = getLocation();
		Point evt = e.getPoint();

		// The pointer's offset from the press point moves the box, e.g. location (0,50), press
		// (20,10) and pointer (40,30) give (20,70).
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
