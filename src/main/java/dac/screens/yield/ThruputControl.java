/*
 * Builds a touch-screen editor with one row per entry (id, current thruput, new thruput) beside a
 * numeric keypad, and reports the edited values through its Listener. The caller sets the
 * listener, then calls updateThruputs to load raw values and pick the starting row. Digits from
 * the keyboard or keypad go to handleDigit for the row held in selection, which focus events keep
 * in step with the focused field. The raw value sent back lives in currThruput, while
 * displayThruput holds the same value scaled by multiplier for display.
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class ThruputControl extends JPanel implements MouseListener, KeyListener, ActionListener {
	private static final long serialVersionUID = -3678971855399623660L;
	private static final Color LBLUE = new Color(170, 170, 225);
	private static final Color GRAY = new Color(150, 150, 150);
	private static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 18);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 16);

	/**
	 * Ids shown in the first column and sent back with each value; needs at least numOfBlenders
	 * entries, since each row reads id[i].
	 */
	private final short[] id;

	private final JButton cancelButton = new JButton(getMsg("Cancel"));
	private final JLabel[] idField;
	private final JLabel[] oldThruputField;
	private final JLabel[] newThruputField;
	private Listener thruputListener;
	private final int numOfBlenders;
	/**
	 * Index of the row being edited, or -1 until a row is chosen; digit, clear and reinit actions
	 * do nothing while it is negative.
	 */
	private int selection = -1;
	/**
	 * Factor from raw thruput to the displayed number, set by getMultiplier; handleDigit divides
	 * by it to turn typed digits back into raw values.
	 */
	private double multiplier;
	/**
	 * One flag per row; only rows with true get a focusable new-value field and are sent back by
	 * Set.
	 */
	private final boolean[] mode;
	/**
	 * Value shown in each new-value field, kept in display units so digit entry can shift it left.
	 */
	private final double[] displayThruput;
	/**
	 * Raw value matching displayThruput for each row; this is what Set sends.
	 */
	private final long[] currThruput;
	/**
	 * Raw values last passed to updateThruputs, clamped to zero or more; -1 until then.
	 */
	private final long[] initThruput;
	/**
	 * Number of decimal places in display units, 1 or 2; picks the digit-shift branch in
	 * handleDigit.
	 */
	private int rightMost;
	private final boolean showThruputs;
	private final NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
	/**
	 * Shared buffer for outgoing values, cleared at the start of each send, so the listener
	 * receives this same list object every time.
	 */
	private final ArrayList<DownloadValue> newThruput = new ArrayList<>();
	/**
	 * Copied into the lock flags of disabled rows when the lock action runs.
	 */
	private boolean lock = false;

	ThruputControl(final short[] id, final int numOfBlenders, final boolean[] mode, final int unit, final boolean showThruputs) {
		// numOfBlenders is really the number of entries to display (not necessarily the number of enabled blenders).
		// mode is an array mapping a blender's selection to whether or not that blender is enabled.
		super(null);

		this.id = id;
		this.numOfBlenders = numOfBlenders;
		this.mode = mode;
		this.showThruputs = showThruputs;

		// Must run before any value is formatted, since it sets multiplier, the decimal places of
		// nf and rightMost.
		getMultiplier(unit);
		setFocusCycleRoot(true);

		initThruput = new long[this.numOfBlenders];
		currThruput = new long[this.numOfBlenders];
		displayThruput = new double[this.numOfBlenders];

		Arrays.fill(initThruput, -1);

		final JLabel blenderLabel = new JLabel(getMsg("Blender"));
		blenderLabel.setFont(LABEL_FONT);

		final JLabel thruputLabel = new JLabel(getMsg("Thruput"));
		thruputLabel.setFont(LABEL_FONT);

		final JLabel newThruputLabel = new JLabel(getMsg("new") + " " + getMsg("Thruput"));
		newThruputLabel.setFont(LABEL_FONT);

		// Column headers
		blenderLabel.setBounds(265, 6, 70, 26);
		thruputLabel.setBounds(330, 6, 90, 26);
		newThruputLabel.setBounds(420, 6, 105, 26);

		this.add(blenderLabel);
		this.add(thruputLabel);
		this.add(newThruputLabel);

		this.idField = new JLabel[this.numOfBlenders];

		for(int i = 0; i < this.idField.length; i++)
		{

			// Row i sits 40 px below row i-1, starting at y=32 under the column headers; all three
			// columns use the same spacing.
			this.idField[i] = new JLabel("# " + this.id[i], SwingConstants.CENTER);

			this.idField[i].setOpaque(true);
			this.idField[i].setFont(KEY_FONT);
			this.idField[i].setBorder(BorderFactory.createEtchedBorder());

			this.idField[i].setBounds(265, 32 + i * 40, 65, 40);
			this.idField[i].addMouseListener(this);

			this.add(this.idField[i]);
		}

		this.oldThruputField = new JLabel[this.numOfBlenders];

		for(int i = 0; i < this.oldThruputField.length; i++) {
			this.oldThruputField[i] = new JLabel();

			this.oldThruputField[i].setOpaque(true);
			this.oldThruputField[i].setFont(KEY_FONT);
			this.oldThruputField[i].setBorder(BorderFactory.createEtchedBorder());

			this.oldThruputField[i].setBounds(330, 32 + i * 40, 90, 40);
			this.oldThruputField[i].addMouseListener(this);
			this.oldThruputField[i].setHorizontalAlignment(SwingConstants.TRAILING);


			this.add(this.oldThruputField[i]);
		}

		FocusListener focusListener = new FocusListener() {

			@Override
			public void focusGained(final FocusEvent event) {
				for(int i = 0; i < ThruputControl.this.numOfBlenders; i++)
				{
					// Matches the focused field to its row, stores that row as the selection and
					// whitens it to mark it.
					if (event.getSource() == ThruputControl.this.newThruputField[i]) {
						ThruputControl.this.selection = i;

						ThruputControl.this.idField[ThruputControl.this.selection].setBackground(Color.WHITE);
						ThruputControl.this.oldThruputField[ThruputControl.this.selection].setBackground(Color.WHITE);
						ThruputControl.this.newThruputField[ThruputControl.this.selection].setBackground(Color.WHITE);

						ThruputControl.this.repaint();
					}
				}
			}

			@Override
			public void focusLost(final FocusEvent event) {
				// The selection stays set after focus leaves, so keypad digits still go to this
				// row; only its colour reverts.
				if (ThruputControl.this.selection >= 0) {
					ThruputControl.this.idField[ThruputControl.this.selection].setBackground(LBLUE);
					ThruputControl.this.oldThruputField[ThruputControl.this.selection].setBackground(LBLUE);
					ThruputControl.this.newThruputField[ThruputControl.this.selection].setBackground(LBLUE);
				}
			}
		};

		this.newThruputField = new JLabel[this.numOfBlenders];

		for(int i = 0; i < this.newThruputField.length; i++)
		{
			this.newThruputField[i] = new JLabel();

			this.newThruputField[i].setOpaque(true);

			this.newThruputField[i].setFont(KEY_FONT);

			this.newThruputField[i].setBorder(BorderFactory.createEtchedBorder());

			this.newThruputField[i].setBounds(420, 32 + i * 40, 105, 40);
			this.newThruputField[i].addMouseListener(this);
			this.newThruputField[i].addKeyListener(this);
			this.newThruputField[i].setHorizontalAlignment(SwingConstants.TRAILING);

			// Only enabled rows can take focus, so a disabled row never becomes the selection
			// through focus.
			if (mode[i])
			{
				this.newThruputField[i].setFocusable(true);
				this.newThruputField[i].addFocusListener(focusListener);
			}
			// When thruputs are hidden the new-value fields still exist and are still written to,
			// but are not shown.
			if(showThruputs)
				this.add(this.newThruputField[i]);
		}

		final KeypadPanel panel = new KeypadPanel();

		panel.addActionListener(this);
		panel.setBounds(6, 6, 240, 240);
		this.add(panel);
		this.setBackground(LBLUE);
		// Cancel button
		int rowCount = this.numOfBlenders;
		// Buttons go below at least five rows so they clear the 240 px keypad: 56 + 5*40 = 256,
		// past the keypad bottom at 6 + 240 = 246.
		if (rowCount < 5) {
			rowCount = 5;
		}
		this.cancelButton.setBounds(371, 56 + rowCount * 40, 160, 60);
		// Set button
		final JButton setButton = new JButton(getMsg("Set"));
		setButton.setBounds(6, 56 + rowCount * 40, 175, 60);

		// Lock button
		final JButton lockButton = new JButton();
		lockButton.setBounds(191, 56 + rowCount * 40, 175, 60);

		this.cancelButton.setFont(LABEL_FONT);
		this.cancelButton.setFocusable(false);
		setButton.setFont(LABEL_FONT);
		setButton.setFocusable(false);
		lockButton.setFont(LABEL_FONT);
		lockButton.setFocusable(false);

		this.add(this.cancelButton);
		this.add(setButton);

		// lock button is wired up but not added to the panel
		lockButton.setActionCommand("lock"); //$NON-NLS-1$
		lockButton.addActionListener(this);

		this.cancelButton.setActionCommand("cancel"); //$NON-NLS-1$
		this.cancelButton.addActionListener(this);

		setButton.setActionCommand("ok"); //$NON-NLS-1$
		setButton.addActionListener(this);

		this.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		this.setVisible(true);

	} // End of Constructor

	void setListener(final Listener l) {
		this.thruputListener = l;
	}

	/**
	 * Chooses scaling and decimal places from the unit code: 1 or 3 give multiplier 0.0001 with
	 * two decimals, so raw 50000 shows as 5.00; any other code gives 0.00022046226 with one
	 * decimal.
	 */
	private void getMultiplier(final int unit) {
		switch (unit) {
		case 1:
		case 3:
			this.multiplier = 0.0001;
			this.nf.setMinimumFractionDigits(2);
			this.nf.setMaximumFractionDigits(2);
			this.rightMost = 2;
			break;
		default:
			this.multiplier = 0.00022046226;
			this.nf.setMinimumFractionDigits(1);
			this.nf.setMaximumFractionDigits(1);
			this.rightMost = 1;
			break;
		}
	}

	/**
	 * Helper method which returns the mode for which blender that we are currently on.
	 * <p>
	 * @param currentBlenderIndex The index to get the mode for.
	 *
	 * @return true if we are on an enabled blender, false if we're not.
	 */
	private boolean getMode(int currentBlenderIndex)
	{
		return mode[currentBlenderIndex];
	}

	/**
	 * Loads new raw values, resets row colours and moves focus to row sel. thruput needs
	 * numOfBlenders entries and sel must be a valid row index; the new-value fields and
	 * currThruput are left as they were.
	 */
	void updateThruputs(final long[] thruput, final int sel) {
		Color color;
		long thru;

		for(int i = 0; i < this.numOfBlenders; i++)
		{
			thru = thruput[i];

			// Negative inputs are shown and kept as zero.
			if (thru < 0) {
				thru = 0;
			}

			this.initThruput[i] = thru;
			this.oldThruputField[i].setText(this.nf.format(this.initThruput[i] * this.multiplier));

			// Enabled rows get light blue and disabled ones gray; this also clears any white
			// highlight left by earlier focus.
			if (getMode(i))
				color = LBLUE;
			else
				color = GRAY;

			this.idField[i].setBackground(color);
			this.oldThruputField[i].setBackground(color);
			this.newThruputField[i].setBackground(color);
		}

		this.selection = sel;
		// When focus arrives on a focusable row, focusGained sets selection again and whitens that
		// row.
		this.newThruputField[this.selection].requestFocus();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(final MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(final MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(final MouseEvent e) {
		// A click on any cell of a row moves focus to that row's new-value field, but only for
		// enabled rows; focusGained then makes it the selection.
		final Component c = e.getComponent();

		for (int i = 0; i < this.numOfBlenders; i++) {
			if (c == this.idField[i] || c == this.oldThruputField[i] || c == this.newThruputField[i])
			{
				if(getMode(i))
					this.newThruputField[i].requestFocus();
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(final MouseEvent e) {
	}

	/**
	 * Sends the raw value of each enabled row whose new-value field has text; blank or cleared
	 * rows are skipped. The listener must be set first, as it is called with no null check.
	 */
	private void clickDownloadButton() {

		this.newThruput.clear();
		for(int i = 0; i < this.newThruputField.length; i++)
		{
			if (!this.newThruputField[i].getText().equals("") && getMode(i)) {
				this.newThruput.add(new DownloadValue(Long.valueOf(this.currThruput[i]), this.id[i]));
			}
		}

		this.thruputListener.applyThroughputs(this.newThruput);
	}

	// Clicking on LockButton

	private void clickLockButton() {

		// Unlike Set, sends every enabled row, using the loaded value where the field is blank;
		// when showThruputs is false nothing is collected, yet the listener is still called.
		boolean[] locks = new boolean[numOfBlenders];
		this.newThruput.clear();

		for(int i = 0; i < this.numOfBlenders; i++)
		{
			if(showThruputs){

				if (getMode(i))
				{
					long throughput;

					if("".equals(this.newThruputField[i].getText().trim())) { //$NON-NLS-1$
						// if new value is "", send old value...
						throughput = this.initThruput[i];
					} else {
						throughput = this.currThruput[i];
					}

					newThruput.add(new DownloadValue(Long.valueOf(throughput), this.id[i]));
				}
				else
				{
					// Lock flags are only written for disabled rows; enabled rows keep false.
					locks[i] = lock;
				}
			}

		}

		this.thruputListener.applyThroughputsAndLocks(this.newThruput,locks);
	}
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyReleased(final KeyEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(final KeyEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyTyped(final KeyEvent e) {
		// Escape acts as the Cancel button; digits are consumed and entered into the selected row;
		// any other key passes through.
		final char keyChar = e.getKeyChar();

		switch (keyChar) {
		case KeyEvent.VK_ESCAPE:
			e.consume();
			this.cancelButton.doClick();
			break;
		default:
			if (Character.isDigit(keyChar)) {
				e.consume();
				handleDigit(Character.digit(keyChar, 10));
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Named commands are checked first, so a command is read as a keypad digit only when none
		// of them match.
		final String cmd = e.getActionCommand();

		if ("ok".equals(cmd)) {
			clickDownloadButton();
		} else if ("cancel".equals(cmd)) {
			this.thruputListener.cancelEditor();
		} else if (KeypadPanel.ACTION_CLEAR.equals(cmd) && this.selection >= 0) {
			// Clear empties the field but leaves currThruput, so Set then skips this row.
			this.displayThruput[this.selection] = 0.0;
			this.newThruputField[this.selection].setText("");
		} else if (KeypadPanel.ACTION_REINIT.equals(cmd) && this.selection >= 0) {
			// Reinit restores the loaded raw value and shows it in display units.
			this.currThruput[this.selection] = this.initThruput[this.selection];
			this.displayThruput[this.selection] = this.currThruput[this.selection] * this.multiplier;

			this.newThruputField[this.selection].setText(this.nf.format(this.displayThruput[this.selection]));
		} else if ("lock".equals(cmd)) { //$NON-NLS-1$
			clickLockButton();
		} else if (Character.isDigit(cmd.charAt(0))) {
			handleDigit(Character.digit(cmd.charAt(0), 10));
		}
	}

	private void handleDigit(final int digit) {
		if (this.selection >= 0) {
			if (this.rightMost == 1) {
				// Shifts the shown value one place left and appends the digit, working in whole
				// tenths. Example: 12.3 with digit 4 gives 123*10+4 = 1234, shown as 123.4. The
				// modulo keeps six digits, so the display stays at most 99999.9, and the raw value
				// comes from dividing by the multiplier.
				final long number = (Math.round(this.displayThruput[this.selection] * 10) * 10 + digit) % 1000000;

				this.displayThruput[this.selection] = number / 10.0;
				this.currThruput[this.selection] = (long)(number / (10.0 * this.multiplier));
			} else if (this.rightMost == 2) {
				// Same shift in hundredths: 1.23 with digit 4 gives 1234, shown as 12.34, and with
				// multiplier 0.0001 the raw value is 1234 / 0.01, about 123400; seven digits cap
				// the display at 99999.99.
				final long number = (Math.round(this.displayThruput[this.selection] * 100) * 10 + digit) % 10000000;

				this.displayThruput[this.selection] = number / 100.0;
				this.currThruput[this.selection] = (long)(number / (100.0 * this.multiplier));
			}

			this.newThruputField[this.selection].setText(this.nf.format(this.displayThruput[this.selection]));
		}
	}

	private static String getMsg(final String key) {
		// Looks up display text for key through G2Client.
		return G2Client.getText((short) 44, key);
	}

	/**
	 * Interface to specify callback methods.
	 */
	public interface Listener {
		/**
		 * @param values The throughput values.
		 * @param locks Flags indicating if new throughput should be locked.
		 */
		void applyThroughputsAndLocks(List<DownloadValue> values, boolean[] locks);

		/**
		 * @param values The throughput values.
		 */
		void applyThroughputs(List<DownloadValue> values);

		/**
		 * Called for the Cancel button and for Escape.
		 */
		void cancelEditor();
	}
}
