/*
 * Shows a table of blender rows (id, current voltage, new voltage) beside a numeric keypad, lets
 * the user type new voltages and then hands them to a Listener. Voltages are held as integers in
 * hundredths and shown with two decimals. The row being edited is tracked in selection, which is
 * set by focus on a new-voltage label or by updateVolts. Keypad buttons, typed digits and the CE
 * and >> buttons all act on that row through actionPerformed. Rows whose mode flag is false are
 * gray, cannot take focus and are left out of the download. Download and Cancel pass control back
 * through the Listener.
 */
package dac.screens.yield;

import dac.screens.G2Client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This is an on-screen keyboard. The number and labels of keys do not change.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
class VoltageControl extends JPanel implements MouseListener, KeyListener, ActionListener {

	private static final long serialVersionUID = 8930023137859602444L;

	protected static final Color BLACK = Color.BLACK;
	static final Color LBLUE = new Color(170, 170, 225);
	protected static final Color LGRAY = new Color(192, 192, 192);
	protected static final Color RED = Color.RED;
	protected static final Color WHITE = Color.WHITE;
	protected static final Color GRAY = new Color(150, 150, 150);
	static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 18);
	private static final Font KEY_FONT2 = new Font("SansSerif", Font.BOLD, 28);
	protected static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 16);

	protected short[] id;
	private final JButton cancelButton = new JButton(getMsg("Cancel"));
	private final JButton downloadButton = new JButton(getMsg("Close and Download All Voltages"));

	final JButton[] keyButton;
	final JLabel[] idField;
	final JLabel[] oldVoltField;
	final JLabel[] newVoltField;

	/**
	 * Receives the download list and the cancel call. It is set by setListener and used without a
	 * null check, so it must be set before Download, Cancel, Enter or Escape fires.
	 */
	private Listener voltListener;

	protected static final int border = 6;
	static final int idFieldX = 60;
	static final int labelH = 26;
	static final int voltFieldX = 85;
	static final int rowH = 40;
	static final int westSpace = 280;
	/**
	 * Bounds, in hundredths, applied to typed voltages and to the initial voltages in updateVolts;
	 * 1000 shows as 10.00.
	 */
	int minValue = 0;
	int maxValue = 1000;

	private int numOfBlenders;

	/**
	 * Index of the row the keypad edits, or -1 for none; every handler that indexes the row arrays
	 * through it checks for -1 first.
	 */
	protected int selection;
	/**
	 * Value being typed for each row, in hundredths. It starts at zero, so the first digit typed
	 * builds a value from scratch.
	 */
	private final int[] currVolt;

	/**
	 * The caller's array, kept by reference, so the clamping in updateVolts changes the caller's
	 * values too.
	 */
	private final int[] initVolt;
	/**
	 * Per-row flag: true rows are editable and downloaded, false rows are gray and skipped.
	 */
	private final boolean[] mode;

	/**
	 * Builds every component with absolute bounds (null layout). id, initVolt and mode must each
	 * hold at least numOfBlenders entries. Old-voltage text and row colors are filled in later by
	 * updateVolts, not here.
	 */
	VoltageControl(short[] id, int[] initVolt, int numOfBlenders, boolean[] mode) {
		super(null);
		this.id = id;
		this.numOfBlenders = numOfBlenders;
		this.mode = mode;
		setFocusCycleRoot(true);

		this.initVolt = initVolt;
		this.currVolt = new int[this.initVolt.length];

		selection = -1;

		JLabel blenderLabel = new JLabel(getMsg("Blender"), SwingConstants.LEADING);
		blenderLabel.setFont(LABEL_FONT);
		JLabel voltageLabel = new JLabel(getMsg("Voltage"), SwingConstants.LEADING);
		voltageLabel.setFont(LABEL_FONT);
		JLabel newVoltageLabel = new JLabel(getMsg("new") + getMsg("Voltage"), SwingConstants.LEADING);
		newVoltageLabel.setFont(LABEL_FONT);
		blenderLabel.setBounds(265,border,70, labelH);
		voltageLabel.setBounds(340,border,85, labelH);
		newVoltageLabel.setBounds(425,border,105, labelH);
		add(blenderLabel);
		add(voltageLabel);
		add(newVoltageLabel);


		idField = new JLabel[this.numOfBlenders];
		for (int i=0; i<this.numOfBlenders; i++) {
			idField[i] = new JLabel("# " + this.id[i], SwingConstants.CENTER);
			idField[i].setOpaque(true);
			idField[i].setFont(KEY_FONT);
			idField[i].setBorder(BorderFactory.createEtchedBorder());
			// Rows start just under the header at y = 32 and step by 40, so row 2 sits at y = 112.
			idField[i].setBounds(265, labelH + border + i * rowH, 75, rowH);
			idField[i].addMouseListener(this);
			add(idField[i]);
		}

		oldVoltField = new JLabel[this.numOfBlenders];
		for (int i=0; i<this.numOfBlenders; i++) {
			oldVoltField[i] = new JLabel( "", SwingConstants.TRAILING  );
			oldVoltField[i].setOpaque(true);
			oldVoltField[i].setFont(KEY_FONT);
			oldVoltField[i].setBorder(BorderFactory.createEtchedBorder());
			oldVoltField[i].setBounds(340, labelH + border + i * rowH, voltFieldX, rowH);
			oldVoltField[i].addMouseListener(this);
			add(oldVoltField[i]);
		}

		// Highlights the row whose new-voltage label gained focus and makes it the keypad target.
		// On loss, the row turns back to light blue, but selection keeps its value.
		FocusListener focusListener = new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				for (int i=0; i<numOfBlenders; i++) {
					if (event.getSource() == newVoltField[i]) {
						selection = i;
						idField[selection].setBackground(WHITE);
						oldVoltField[selection].setBackground(WHITE);
						newVoltField[selection].setBackground(WHITE);
						VoltageControl.this.repaint();
					}
				}
			}

			@Override
			public void focusLost(FocusEvent event) {
				if (selection >= 0) {
					idField[selection].setBackground(LBLUE);
					oldVoltField[selection].setBackground(LBLUE);
					newVoltField[selection].setBackground(LBLUE);
				}
			}
		};

		newVoltField = new JLabel[this.numOfBlenders];
		for (int i=0; i<this.numOfBlenders; i++) {
			newVoltField[i] = new JLabel();
			newVoltField[i].setOpaque(true);
			newVoltField[i].setFont(KEY_FONT);
			newVoltField[i].setBorder(BorderFactory.createEtchedBorder());
			newVoltField[i].setBounds(425, labelH + border + i * rowH, voltFieldX, rowH);
			newVoltField[i].setHorizontalAlignment(SwingConstants.TRAILING);
			newVoltField[i].addMouseListener(this);
			newVoltField[i].addKeyListener(this);
			// Only editable rows can take focus, so only they can become the selection through
			// focus.
			if (getMode(i)) {
				newVoltField[i].setFocusable(true);
				newVoltField[i].addFocusListener(focusListener);
			}
			add(newVoltField[i]);
		}

		// The array index equals the digit on the button, which actionPerformed and keyTyped rely
		// on.
		keyButton = new JButton[10];
		for (int i=0; i<10; i++) {
			keyButton[i] = new JButton(String.valueOf(i));
			keyButton[i].setFont(KEY_FONT2);
			// Keypad buttons never take focus, so clicking one leaves focus and the highlight on
			// the selected row.
			keyButton[i].setFocusable(false);
			keyButton[i].addActionListener(this);
			add(keyButton[i]);
		}

		downloadButton.setFont(KEY_FONT);
		downloadButton.setFocusable(false);
		cancelButton.setFont(KEY_FONT);
		cancelButton.setFocusable(false);

		JButton clearButton = new JButton("CE");
		clearButton.setFont(KEY_FONT2);
		clearButton.setFocusable(false);

		JButton reinitButton = new JButton(">>");
		reinitButton.setFont(KEY_FONT2);
		reinitButton.setFocusable(false);

		setBackground(LBLUE);

		// Keypad grid of 80x60 cells from (6,6): keys 1-3, 4-6 and 7-9 in rows, then CE, 0 and >>
		// on the fourth row.
		int x = border;
		int y = border;
		int w = 80;
		int h = 60;
		keyButton[1].setBounds(x, y, w, h);

		x += w;
		keyButton[2].setBounds(x, y, w, h);

		x += w;
		keyButton[3].setBounds(x, y, w, h);

		x = border;
		y += h;
		keyButton[4].setBounds(x, y, w, h);

		x += w;
		keyButton[5].setBounds(x, y, w, h);

		x += w;
		keyButton[6].setBounds(x, y, w, h);

		x = border;
		y += h;
		keyButton[7].setBounds(x, y, w, h);

		x += w;
		keyButton[8].setBounds(x, y, w, h);

		x += w;
		keyButton[9].setBounds(x, y, w, h);

		x = border + w;
		y += h;
		keyButton[0].setBounds(x, y, w, h);

		x = border;
		clearButton.setBounds(x, y, w, h);

		x += 2*w;
		reinitButton.setBounds(x, y, w, h);

		// The bottom buttons sit below at least five rows. With 3 blenders they go at y = 56 +
		// 5*40 = 256; with 8 blenders, at 376.
		int rowCount = numOfBlenders <= 5 ? 5 : numOfBlenders;

		x = 361;
		cancelButton.setBounds(x, 56 + rowCount * rowH, 150, h);

		x = border;
		downloadButton.setBounds(x, 56 + rowCount * rowH, 350, h);

		add(clearButton);
		add(reinitButton);
		add(cancelButton);
		add(downloadButton);

		clearButton.setActionCommand("clear");
		clearButton.addActionListener(this);
		reinitButton.setActionCommand("reinit");
		reinitButton.addActionListener(this);
		downloadButton.setActionCommand("ok");
		downloadButton.addActionListener(this);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		setVisible(true);
	}

	public void setListener(Listener voltListener) {
		this.voltListener = voltListener;
	}

	/**
	 * An extension class could override it to handle the TCV value,
	 * then call super.downloadButton_Clicked().
	 */
	protected void downloadButton_Clicked() {
		// Sends only editable rows whose new-voltage text is non-blank, pairing currVolt with the
		// row id. A row cleared with CE has empty text and is left out.
		List<DownloadValue> list = new Vector<>();
		for (int i=0; i<numOfBlenders; i++) {
			if ((newVoltField[i].getText().trim().length() > 0) && getMode(i)) {
				list.add(new DownloadValue(currVolt[i], id[i]));
			}
		}
		voltListener.applyVoltages(list);
	}

	private boolean getMode(int i) {
		return mode[i];
	}

	/**
	 * Must run after construction to fill the old-voltage column and the colors. It clamps each
	 * initVolt entry into minValue..maxValue in place (1200 becomes 1000, shown as 10.00), then
	 * focuses the given row, which must be a valid index.
	 */
	void updateVolts(int selection) {
		for (int i=0; i<numOfBlenders; i++) {
			if (initVolt[i] > maxValue) {
				initVolt[i] = maxValue;
			}
			if (initVolt[i] < minValue) {
				initVolt[i] = minValue;
			}
			oldVoltField[i].setText(String.format("%.2f", initVolt[i]/100.0d));
			Color color = getMode(i) ? LBLUE : GRAY;
			idField[i].setBackground(color);
			oldVoltField[i].setBackground(color);
			newVoltField[i].setBackground(color);
		}
		this.selection = selection;
		newVoltField[this.selection].requestFocus();
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		//nothing to do
	}

	@Override
	public void mouseExited(MouseEvent event) {
		//nothing to do
	}

	@Override
	public void mousePressed(MouseEvent event) {
		//nothing to do
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		Component component = event.getComponent();
		// Clicking any cell of an editable row moves focus to its new-voltage label; the focus
		// listener then makes that row the selection.
		for (int i=0; i<numOfBlenders; i++) {
			if (component == idField[i]
					|| component == oldVoltField[i]
					|| component == newVoltField[i]) {
				if (getMode(i)) {
					newVoltField[i].requestFocus();
				}
				break;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		//nothing to do
	}

	@Override
	public void keyReleased(KeyEvent event) {
		//nothing to do
	}

	@Override
	public void keyPressed(KeyEvent event) {
		//nothing to do
	}

	@Override
	public void keyTyped(KeyEvent event) {
		// Keys arrive from the focused label. Enter and Escape trigger Download and Cancel, and a
		// digit clicks the matching keypad button, so typing and tapping share one path.
		char keyChar = event.getKeyChar();
		if ('\n' == keyChar) {
			event.consume();
			downloadButton.doClick();
		} else if (KeyEvent.VK_ESCAPE == keyChar) {
			event.consume();
			cancelButton.doClick();
		} else if (Character.isDigit(keyChar)) {
			event.consume();
			int digit = Character.digit(keyChar, 10);
			keyButton[digit].doClick();
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		if ("ok".equals(actionCommand)) {
			downloadButton_Clicked();
		} else if ("cancel".equals(actionCommand)) {
			voltListener.cancelEditor();
		} else if ("clear".equals(actionCommand)) {
			if (selection >= 0) {
				currVolt[selection] = 0;
				newVoltField[selection].setText("");
			}
		} else if ("reinit".equals(actionCommand)) {
			if (selection >= 0) {
				// Copies the starting voltage into the edit value, so later digits append to it.
				int volt = currVolt[selection] = initVolt[selection];
				newVoltField[selection].setText(String.format("%.2f", volt/100.0d));
			}
		}
		// A digit shifts the value one decimal place left and adds the digit. From 95 (0.95),
		// pressing 7 gives 957 (9.57). Pressing 3 next gives 9573, which is above 1000, so it
		// wraps to 9573 % 1000 = 573 (5.73).
		for (int i=0; i<keyButton.length; i++) {
			if (event.getSource() == keyButton[i] && selection >= 0) {
				int newVolt = 10 * currVolt[selection] + i;
				if (newVolt > maxValue) {
					newVolt %= maxValue;
				}
				if (newVolt < minValue) {
					newVolt = minValue;
				}
				currVolt[selection] = newVolt;
				newVoltField[selection].setText(String.format("%.2f", newVolt/100.0d));
				break;
			}
		}
	}

    /**
     * Fetches the display text for key from G2Client.getText, always with the same first argument.
     */
    private static String getMsg(String key) {
        return G2Client.getText((short) 44, key);
    }

    /**
     * Callbacks for the two exits: applyVoltages receives the download list, and cancelEditor is
     * called on Cancel or Escape.
     */
    public interface Listener {
		void applyVoltages(List<DownloadValue> values);
		void cancelEditor();
	}

}
