/*
 * Shows a small movable editor for one trend dot on top of the trend screen, using the glass pane
 * that DacGlassPane sets up. The constructor builds a 200 by 150 panel, prefills it from a DotData
 * and places it at the given point. The user can drag it by its background, and it stays clamped
 * inside the window. Releasing the mouse on exit or cancel hides it, while Save hides it and then
 * calls the listener. The getters read the widgets' current state, so edited values can still be
 * read after the pane is hidden.
 */
package dac.screens.trend;

import dac.awt.SizedRealField;
import dac.screens.G2Client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class DotModifyGlassPane extends DacGlassPane implements
		MouseMotionListener, MouseListener {

	private static final long serialVersionUID = -6493249321332749988L;
	private JPanel topPanel;
	private JButton alarmButton;
	private JButton exitButton;
	private JButton saveButton;
	private JButton cancelButton;
	private SizedRealField maxField;
	private SizedRealField minField;
	private JCheckBox disableRecord;
	private SizedRealField meanField;
	/**
	 * Root pane size taken once at construction; drags are clamped to it even if the window is
	 * resized later.
	 */
	private Dimension parentSize;
	/**
	 * Press point inside topPanel, set by mousePressed and used as the drag offset by
	 * mouseDragged.
	 */
	private Point startPoint;
	/**
	 * 0 when the dot's alarm is off, 1 when it is on, and 2 once the alarm button is released
	 * while it is 1; nothing moves it back.
	 */
	private int alarmStatus;
	/**
	 * Passed in by the caller and only handed back through getIndex.
	 */
	private int index;
	private DotDataModifyListener modifyListener;
	private JComboBox<Color> colorSelection;

	/**
	 * Custom class for making render to the combobox.
	 * 
	 */

	private class ComboBoxRenderer implements ListCellRenderer<Color> {
		private final JLabel comp;
		private final LineIcon icon = new LineIcon(80, 20, Color.BLUE);

		ComboBoxRenderer() {
			comp = new JLabel();
			comp.setOpaque(true);
			comp.setHorizontalAlignment(SwingConstants.CENTER);
			comp.setVerticalAlignment(SwingConstants.CENTER);
			comp.setPreferredSize(new Dimension(90, 25));
		}

		public Component getListCellRendererComponent(JList<? extends Color> list,
				Color color, int idx, boolean isSelected, boolean hasFocus) {
			if (isSelected) {
				comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				comp.setBackground(list.getSelectionBackground());
				comp.setForeground(list.getSelectionForeground());
			} else {
				comp.setBorder(null);
				comp.setBackground(list.getBackground());
				comp.setForeground(list.getForeground());
			}
			icon.setForegroundColor(color);
			comp.setIcon(icon);
			return comp;
		}
	}

	DotModifyGlassPane(TrendScreen screen, int locX, int locY, DotData dotData,
			int index, DotDataModifyListener modifyListener) {
		// The superclass installs and shows the glass pane before any widget here exists.
		super(screen.getRootPane(), screen.getDesktopPane());
		this.modifyListener = modifyListener;
		parentSize = screen.getRootPane().getSize();
		this.index = index;
		exitButton = new JButton(new ImageIcon(
				getClass().getResource("/icons/exit.png")));
		exitButton.setMaximumSize(new Dimension(15, 15));
		exitButton.setMinimumSize(new Dimension(15, 15));
		exitButton.setPreferredSize(new Dimension(15, 15));
		// The icon and the starting alarmStatus follow the dot's alarm flag.
		if (dotData.getAlarmEnabled()) {
			alarmButton = new JButton(new ImageIcon(
					getClass().getResource("/icons/alarm-loud.png")));
			alarmStatus = 1;
			alarmButton.setEnabled(true);
		} else {
			alarmButton = new JButton(new ImageIcon(
					getClass().getResource("/icons/no-alarm.gif")));
			alarmStatus = 0;
		}
		alarmButton.setToolTipText(getMsg("Alarm Acknowledge"));
		alarmButton.setPreferredSize(new Dimension(30, 30));
		alarmButton.setMinimumSize(new Dimension(30, 30));
		alarmButton.setMaximumSize(new Dimension(30, 30));

		saveButton = new JButton(getMsg("Save"));
		saveButton.setPreferredSize(new Dimension(100, 25));
		saveButton.setMinimumSize(new Dimension(100, 25));
		saveButton.setMaximumSize(new Dimension(100, 25));
		cancelButton = new JButton(getMsg("Cancel"));
		cancelButton.setPreferredSize(new Dimension(100, 25));
		cancelButton.setMinimumSize(new Dimension(100, 25));
		cancelButton.setMaximumSize(new Dimension(100, 25));
		JLabel colors = new JLabel(getMsg("Colors"));
		JLabel max = new JLabel(getMsg("Max."));
		JLabel mean = new JLabel(getMsg("Mean"));
		JLabel min = new JLabel(getMsg("Min."));
		JLabel title = new JLabel(getMsg("Modify") + " " + dotData.getPresentValue());
		title.setPreferredSize(new Dimension(150, 15));
		colors.setForeground(Color.BLACK);
		max.setForeground(Color.BLACK);
		min.setForeground(Color.BLACK);
		mean.setForeground(Color.BLACK);
		title.setForeground(Color.WHITE);
		Font textFont = new Font("SansSerif", Font.BOLD, 10);
		colors.setFont(textFont);
		max.setFont(textFont);
		mean.setFont(textFont);
		min.setFont(textFont);
		title.setFont(textFont);
		colors.setMaximumSize(new Dimension(80, 20));
		max.setMaximumSize(new Dimension(80, 20));
		mean.setMaximumSize(new Dimension(80, 20));
		min.setMaximumSize(new Dimension(80, 20));
		title.setMaximumSize(new Dimension(150, 15));
		maxField = new SizedRealField(15, 3);
		minField = new SizedRealField(15, 3);
		meanField = new SizedRealField(15, 3);
		// The fields show Java's float text, e.g. 12.5f gives 12.5 and 0 gives 0.0.
		maxField.setText(dotData.getMaxValue() + "");
		minField.setText(dotData.getMinValue() + "");
		meanField.setText(dotData.getMeanValue() + "");
		maxField.setMaximumSize(new Dimension(83, 20));
		meanField.setMaximumSize(new Dimension(83, 20));
		minField.setMaximumSize(new Dimension(83, 20));
		colorSelection = new JComboBox<>(TrendScreen.colors);
		colorSelection.setRenderer(new ComboBoxRenderer());
		// Color equality is by value, so a matching palette entry is selected; a colour not in
		// TrendScreen.colors leaves the current selection in place.
		colorSelection.setSelectedItem(dotData.getColor());
		disableRecord = new JCheckBox(getMsg("Disable Record"));
		disableRecord.setOpaque(false);
		disableRecord.setFont(textFont);
		disableRecord.setSelected(dotData.disableDot());
		disableRecord.setPreferredSize(new Dimension(130, 25));
		disableRecord.setMinimumSize(new Dimension(130, 25));
		disableRecord.setMaximumSize(new Dimension(130, 25));
		// Blue title bar: the title stretches on the left and the exit button sits at the right
		// edge.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.BLUE);
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(1, 2, 1, 0);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridwidth = 1;
		g.weightx = 1;
		g.anchor = GridBagConstraints.NORTHWEST;
		panel.add(title, g);
		g.insets = new Insets(1, 0, 1, 2);
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.NORTHEAST;
		g.gridwidth = 1;
		panel.add(exitButton, g);
		topPanel = new JPanel(new GridBagLayout());
		topPanel.setBackground(Color.WHITE);
		g = new GridBagConstraints();
		g.fill = GridBagConstraints.BOTH;
		// REMAINDER ends a row, so the title bar fills the first row. Each later label goes in
		// column 0, and its widget ends the row in column 1.
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.weightx = 1;
		g.weighty = 1;
		topPanel.add(panel, g);
		g.insets = new Insets(2, 2, 1, 5);
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.WEST;
		g.gridwidth = 1;
		g.weightx = 0;
		g.weighty = 0;
		topPanel.add(max, g);
		g.insets = new Insets(2, 0, 1, 2);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.gridx = 1;
		g.weightx = 1;
		topPanel.add(maxField, g);
		g.fill = GridBagConstraints.NONE;
		g.insets = new Insets(1, 2, 0, 5);
		g.gridwidth = 1;
		g.gridx = 0;
		g.weightx = 0;
		topPanel.add(min, g);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.insets = new Insets(1, 0, 0, 2);
		g.gridx = 1;
		g.weightx = 1;
		topPanel.add(minField, g);
		g.fill = GridBagConstraints.NONE;
		g.insets = new Insets(1, 2, 0, 5);
		g.gridwidth = 1;
		g.gridx = 0;
		topPanel.add(colors, g);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.gridx = 1;
		g.insets = new Insets(1, 0, 0, 2);
		g.weightx = 1;
		topPanel.add(colorSelection, g);
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.WEST;
		g.gridwidth = 1;
		g.insets = new Insets(1, 2, 0, 5);
		g.gridx = 0;
		topPanel.add(alarmButton, g);
		g.insets = new Insets(1, 0, 0, 2);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.weightx = 1;
		g.gridx = 1;
		topPanel.add(disableRecord, g);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(2, 2, 2, 2);
		g.weightx = 1;
		g.gridwidth = 1;
		g.gridx = 0;
		topPanel.add(saveButton, g);
		g.insets = new Insets(2, 0, 2, 2);
		g.anchor = GridBagConstraints.EAST;
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.gridx = 1;
		topPanel.add(cancelButton, g);
		// This pane has no layout manager and covers the whole desktop pane, so these bounds place
		// the editor at locX, locY in those coordinates.
		topPanel.setBounds(locX, locY, 200, 150);
		this.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		this.setLayout(null);
		this.add(topPanel);
		this.setOpaque(false);
		this.setBounds(0, 0, screen.getDesktopPane().getWidth(), screen.getDesktopPane().getHeight());
		// This one object handles mouse events from the buttons and topPanel; mouseReleased tells
		// the sources apart, and only topPanel gets drag events.
		alarmButton.addMouseListener(this);
		cancelButton.addMouseListener(this);
		exitButton.addMouseListener(this);
		saveButton.addMouseListener(this);
		topPanel.addMouseListener(this);
		topPanel.addMouseMotionListener(this);
	}

	public boolean disableRecord() {
		return this.disableRecord.isSelected();
	}

	public int getAlarmStatus() {
		return alarmStatus;
	}

	public Color getColor() {
		// Returns null if nothing is selected, since getItemAt gives null for index -1.
		return colorSelection.getItemAt(colorSelection.getSelectedIndex());
	}

	public int getIndex() {
		return this.index;
	}

	public float getMinValue() {

		// Blank text gives 0. Otherwise the trimmed text is parsed, e.g. " 3.5 " gives 3.5f, and
		// text that is not a number throws NumberFormatException. The max and mean getters below
		// work the same way.
		return minField.getText().trim().equals("") ? 0f : Float
				.valueOf(minField.getText().trim());
	}

	public float getMaxValue() {
		return maxField.getText().trim().equals("") ? 0f : Float
				.valueOf(maxField.getText().trim());
	}

	public float getMeanValue() {
		return meanField.getText().trim().equals("") ? 0f : Float
				.valueOf(meanField.getText().trim());
	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
		Component c = e.getComponent();
		// Presses on child buttons are reported with the button as the source, so only presses on
		// topPanel's own area start a drag.
		if (c != topPanel)
			return;
		startPoint = e.getPoint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Component c = e.getComponent();
		// Release events go to the component that got the press, so a button acts even if the
		// pointer has moved off it before release.
		if (c == exitButton || c == cancelButton) {
			glass.setVisible(false);
			setVisible(false);
		} else if (c == saveButton) {
			glass.setVisible(false);
			setVisible(false);
			// The pane is hidden before the listener runs, but its widgets keep their values for
			// the getters.
			modifyListener.modifyButton_Clicked();
		} else if (c == alarmButton) {
			// Acknowledges only a sounding alarm: state 1 becomes 2 and the icon changes. In
			// states 0 and 2 the click does nothing.
			if (alarmButton.isEnabled() && alarmStatus == 1) {
				alarmStatus = 2;
				alarmButton.setIcon(new ImageIcon(getClass().getResource(
						"/icons/alarm-silenced.GIF")));
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		Component c = e.getComponent();
		if (c != topPanel)
			return;
		Point sp = topPanel.getLocation();
		Point ep = e.getPoint();
		// The new position is the panel's current position plus the pointer's move since the
		// press; e.g. a panel at (100, 100), pressed at (10, 5), with the pointer now at (30, 5),
		// moves to (120, 100).
		int x = sp.x + ep.x - startPoint.x;
		int y = sp.y + ep.y - startPoint.y;
		// Clamps the left edge at 0 and the top at 40, then keeps the right and bottom edges
		// inside parentSize; e.g. with a parent width of 800 and a panel width of 200, x 650
		// becomes 600.
		x = x < 0 ? 0 : x;
		y = y < 40 ? 40 : y;
		x = (x + topPanel.getWidth()) >= parentSize.width ? parentSize.width
				- topPanel.getWidth() : x;
		y = (y + topPanel.getHeight()) >= parentSize.height ? parentSize.height
				- topPanel.getHeight() : y;
		topPanel.setLocation(x, y);
	}

	private static String getMsg(final String key) {
		// Every visible text is looked up by key through G2Client.getText, with 38 passed as the
		// first argument.
		return G2Client.getText((short) 38, key);
	}

}
