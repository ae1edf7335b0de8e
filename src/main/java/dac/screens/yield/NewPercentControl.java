/*
 * Builds a keypad-driven editor panel that shows, for each blender row, the old percentage, a new
 * percentage and an optional custom offset, and lets the user type new values into editable rows.
 * The constructor places every widget at fixed coordinates; initializePcts then loads the caller's
 * values and picks the selected row before editing starts. Focus on a new-percent or offset label
 * sets select and editOffset, which route digits from the keyboard or keypad through handleDigit
 * into currPct or currOfs. OK writes accepted values back into the arrays given to the constructor
 * and notifies the Listener, while Cancel or Escape only notifies it.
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
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class NewPercentControl extends JPanel implements MouseListener,
		KeyListener, FocusListener, ActionListener {

	private static final long serialVersionUID = 1439344160264082070L;
	private static final Color LBLUE = new Color(170, 170, 225);
	private static final Color GREEN = new Color(150, 200, 200);
	private static final Color GRAY = new Color(150, 150, 150);
	private static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 18);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 16);
	/**
	 * Percentages are held in tenths of a percent, so 1000 means 100.0% and is both the upper
	 * clamp and the required total.
	 */
	private static final int MIN_PCT = 0;
	private static final int MAX_PCT = 1000;
	/**
	 * Offsets are held in hundredths and shown with two decimals, so 10000 displays as 100.00.
	 */
	private static final int MIN_OFS = 0;
	private static final int MAX_OFS = 10000;
	private JButton cancelButton;
	private JLabel[] idField;
	private JLabel[] oldPctField;
	private JLabel[] offsetFields;
	private JLabel[] newPctField;
	private JLabel totField;
	private JLabel totOfsField;
	private JLabel newTotField;
	private Listener listener;
	private int numOfBlenders;
	/**
	 * Row that receives digits and keypad commands; -1 until initializePcts or a focus change sets
	 * it, and it is kept after focus leaves.
	 */
	private int select;

	// new percentages for each blender
	private int[] currPct;

	// initial percentages for each blender
	private int[] initPct;

	// current percentage custom offsets for each blender
	private int[] currOfs;

	// initial percentage custom offsets for each blender
	private int[] initOfs;
	// old percentages for each blender

	private int[] percents;
	/**
	 * percents and offsets are the caller's arrays, held by reference; a valid OK writes the
	 * results into them.
	 */
	private int[] offsets;

	// editable flag for each blender
	private boolean[] mode;

	private NumberFormat nf1;
	private NumberFormat nf2;
	/**
	 * True when the offset column of the selected row has focus, false when the new-percent column
	 * does.
	 */
	private boolean editOffset;

	/**
	 * ids, percents, offsets and mode need one entry per blender; when mode[i] is false, that
	 * row's editable labels stay unfocusable, so the row can't be edited.
	 */
	NewPercentControl(short[] ids, int[] percents, int[] offsets, boolean mode[], boolean showOffsets) {
		// Null layout: every child is placed by setBounds.
		super(null);
		this.percents = percents;
		this.offsets  = offsets;
		this.numOfBlenders = ids.length;
		this.mode = mode;
		setFocusCycleRoot(true);

		select = -1;

		initPct = new int[this.numOfBlenders];
		currPct = new int[this.numOfBlenders];
		// -1 marks the initial values as not yet loaded; initializePcts replaces them.
		Arrays.fill(initPct, -1);

		initOfs = new int[this.numOfBlenders];
		currOfs = new int[this.numOfBlenders];
		Arrays.fill(initOfs, -1);

		JLabel blenderLabel = new JLabel(getMsg("Blender"), SwingConstants.LEADING);
		JLabel oldPctLabel = new JLabel("%", SwingConstants.TRAILING);		// old percentages
		JLabel newPctLabel = new JLabel(getMsg("new") + " %", SwingConstants.TRAILING);   // New % Percentages
		JLabel offsetLabel = new JLabel(getMsg("Offset"), SwingConstants.TRAILING); // Custom Offsets for % Percentages
		JLabel totalLabel = new JLabel(getMsg("Total"), SwingConstants.LEADING);
		totField = new JLabel("", SwingConstants.TRAILING);
		newTotField = new JLabel("", SwingConstants.TRAILING);
		totOfsField = new JLabel("", SwingConstants.TRAILING);

		nf1 = NumberFormat.getInstance(Locale.ENGLISH);
		nf1.setMinimumFractionDigits(1);
		nf1.setMaximumFractionDigits(1);
		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);

		blenderLabel.setFont(LABEL_FONT);
		oldPctLabel.setFont(LABEL_FONT);
		offsetLabel.setFont(LABEL_FONT);
		newPctLabel.setFont(LABEL_FONT);
		totalLabel.setFont(LABEL_FONT);

		totField.setFont(KEY_FONT);
		totOfsField.setFont(KEY_FONT);
		newTotField.setFont(KEY_FONT);

		blenderLabel.setBounds(265, 6, 70, 26);
		oldPctLabel.setBounds(340, 6, 85, 26);
		newPctLabel.setBounds(425, 6, 85, 26);
		offsetLabel.setBounds(510, 6, 85, 26);
		// The totals row sits below the last blender row; rows are 40 px high from y 32, so with 3
		// blenders it starts at y 152.
		totalLabel.setBounds(265, 32 + this.numOfBlenders * 40, 75, 40);
		totField.setBounds(340, 32 + this.numOfBlenders * 40, 85, 40);
		newTotField.setBounds(425, 32 + this.numOfBlenders * 40, 85, 40);
		totOfsField.setBounds(510, 32 + this.numOfBlenders * 40, 85, 40);
		newTotField.setBackground(LBLUE);
		newTotField.setOpaque(true);
		totOfsField.setBackground(LBLUE);
		totOfsField.setOpaque(true);

		add(blenderLabel);
		add(oldPctLabel);
		add(newPctLabel);
		if (showOffsets)  add(offsetLabel);
		add(totalLabel);
		add(totField);
		add(newTotField);
		if (showOffsets) add(totOfsField);

		idField = new JLabel[this.numOfBlenders];
		for (int i = 0; i < idField.length; i++) {
			JLabel label = new JLabel("# " + ids[i], SwingConstants.CENTER);
			label.setOpaque(true);
			label.setFont(KEY_FONT);
			label.setBounds(265, 32 + i * 40, 75, 40);
			label.addMouseListener(this);
			label.setBorder(BorderFactory.createEtchedBorder());
			add(label);
			idField[i] = label;
		}

		oldPctField = new JLabel[this.numOfBlenders];
		for (int i = 0; i < oldPctField.length; i++) {
			JLabel label = new JLabel();
			label.setOpaque(true);
			label.setFont(KEY_FONT);
			label.setBounds(340, 32 + i * 40, 85, 40);
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.addMouseListener(this);
			label.setBorder(BorderFactory.createEtchedBorder());
			add(label);
			oldPctField[i] = label;
		}

		newPctField = new JLabel[this.numOfBlenders];
		for (int i = 0; i < newPctField.length; i++) {
			JLabel label = new JLabel("", SwingConstants.TRAILING);
			label.setOpaque(true);
			label.setFont(KEY_FONT);
			label.setBounds(425, 32 + i * 40, 85, 40);
			label.addMouseListener(this);
			// Every new-percent label gets the key listener, but only editable rows become
			// focusable, so only they receive typed keys.
			label.addKeyListener(this);
			if (this.mode[i]) {
				label.setFocusable(true);
				label.addFocusListener(this);
			}
			label.setBorder(BorderFactory.createEtchedBorder());
			add(label);
			newPctField[i] = label;
		}

		offsetFields = new JLabel[this.numOfBlenders];
		for (int i = 0; i < offsetFields.length; i++) {
			JLabel label = new JLabel();
			label.setOpaque(true);
			label.setFont(KEY_FONT);
			label.setBounds(510, 32 + i * 40, 85, 40);
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.addMouseListener(this);
			label.addKeyListener(this);
			if (this.mode[i]) {
				label.setFocusable(true);
				label.addFocusListener(this);
			}
			label.setBorder(BorderFactory.createEtchedBorder());
			// Offset labels are always created, and are updated by initializePcts, so offsetFields
			// stays indexable; they are only shown when showOffsets is set.
			if (showOffsets)  add(label);
			offsetFields[i] = label;		
		}

		KeypadPanel keypadPanel = new KeypadPanel();
		keypadPanel.addActionListener(this);
		keypadPanel.setBounds(6, 6, 240, 240);
		add(keypadPanel);

		cancelButton = new JButton(getMsg("Cancel"));
		cancelButton.setActionCommand("cancel");
		JButton okButton = new JButton(getMsg("Close and Download All Percentages"));
		okButton.setActionCommand("ok");

		setBackground(LBLUE);
		// Buttons go one row below the totals, with room for at least 6 rows so they clear the 240
		// px keypad: with 3 blenders the count becomes 6 and the buttons sit at y 296, below the
		// keypad's bottom edge at 246.
		int numBlenders = numOfBlenders+1;
		if (numOfBlenders<5) numBlenders = 6;
		if (showOffsets)
			cancelButton.setBounds(461, 56 + numBlenders * 40, 130, 60);
		else
			cancelButton.setBounds(381, 56 + numBlenders * 40, 130, 60);
		okButton.setBounds(  6, 56 + numBlenders * 40, 370, 60);
		cancelButton.setFont(KEY_FONT);
		// Not focusable, so clicking OK or Cancel leaves focus, and the selected row, on the field
		// being edited.
		cancelButton.setFocusable(false);
		okButton.setFont(KEY_FONT);
		okButton.setFocusable(false);
		add(cancelButton);
		add(okButton);

		cancelButton.addActionListener(this);
		okButton.addActionListener(this);

		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		setVisible(true);
	}

	private boolean getMode(int blender) {
		return mode[blender];
	}


	void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Clamps percentages to 0..1000 and offsets to 0..10000, fills the old and offset columns,
	 * colors editable rows blue and read-only rows gray, and sums the old total.
	 * nextSelectedBlender must be a valid row index, since it is used directly.
	 */
	void initializePcts(int nextSelectedBlender) {
		int total = 0;
		for (int i = 0; i < numOfBlenders; i++) {
			initPct[i] = percents[i];
			if (initPct[i] > MAX_PCT)  initPct[i] = MAX_PCT;
			if (initPct[i] < MIN_PCT)  initPct[i] = MIN_PCT;
			// A stored 455 is shown as 45.5.
			oldPctField[i].setText(nf1.format(initPct[i]/10.0));
			initOfs[i] = offsets[i];
			if (initOfs[i] > MAX_OFS)  initOfs[i] = MAX_OFS;
			if (initOfs[i] < MIN_OFS)  initOfs[i] = MIN_OFS;
			currOfs[i] = initOfs[i];
			offsetFields[i].setText(nf2.format(currOfs[i]/100.0));
			if (getMode(i)) {
				idField[i].setBackground(LBLUE);
				oldPctField[i].setBackground(LBLUE);
				offsetFields[i].setBackground(LBLUE);
				newPctField[i].setBackground(LBLUE);
			} else {
				idField[i].setBackground(GRAY);
				oldPctField[i].setBackground(GRAY);
				offsetFields[i].setBackground(GRAY);
				newPctField[i].setBackground(GRAY);
			}
			total += initPct[i];
		}
		totField.setText(nf1.format(total/10.0));
		select = nextSelectedBlender;
		// The resulting focusGained highlights the row and selects the percent column; a read-only
		// row's label is not focusable, so for it only select changes.
		newPctField[select].requestFocus();
	}

	/**
	 * Redraws the selected row's new value and recolors the totals: green at exactly 1000
	 * (100.0%), red for any other positive sum, unchanged when the sum is 0.
	 */
	private void updatePcts() {
		newPctField[select].setText(nf1.format(currPct[select]/10.0));
		int total = 0;
		for (int p : currPct)
			total += p;
		if (total == MAX_PCT) {				// total must be 100%
			newTotField.setBackground(GREEN);
			totOfsField.setBackground(GREEN);
		} else if (total > 0)  {
			newTotField.setBackground(Color.RED);
			totOfsField.setBackground(Color.RED);
		}
		newTotField.setText(nf1.format(total/10.0));
	}

	/**
	 * Redraws the selected offset and the offset total; unlike updatePcts it leaves colors alone.
	 */
	private void updateOffs() {
		offsetFields[select].setText(nf2.format(currOfs[select]/100.0));
		int total = 0;
		for (int s : currOfs)
			total += s;
		totOfsField.setText(nf2.format(total/100.0));
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A click on any label of an editable row moves focus there, with the id and old-percent
		// labels redirecting to the new-percent field; clicks on read-only rows do nothing.
		Component source = e.getComponent();
		for (int i = 0; i < numOfBlenders; i++) {
			if (source == idField[i] || source == oldPctField[i]
					|| source == offsetFields[i] || source == newPctField[i]) {
				if (getMode(i)) {
					if (source == idField[i] || source == oldPctField[i])
						newPctField[i].requestFocus();
					else if (source == newPctField[i]) {
						newPctField[i].requestFocus();
					} else if (source == offsetFields[i]) {
						offsetFields[i].requestFocus();
					}
				}
				break;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char ch = e.getKeyChar();
		// VK_ESCAPE equals the Escape character (27), so the typed char can be compared directly;
		// Escape acts like pressing Cancel.
		if (ch == KeyEvent.VK_ESCAPE) {
		        e.consume();
		        cancelButton.doClick();			
		}
		else if (Character.isDigit(ch)) {
			e.consume();
			// Typed digits take the same path as keypad digits.
			handleDigit(Character.digit(ch, 10));
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		for (int i = 0; i < numOfBlenders; i++) {
			// Maps the focused label to its row; focus on any other component leaves select
			// unchanged.
			JLabel source = (JLabel)e.getSource();
			if (source == newPctField[i] || source == offsetFields[i]) {
				select = i;
				idField[i].setBackground(Color.WHITE);
				oldPctField[i].setBackground(Color.WHITE);
				// The focused cell turns yellow and the rest of its row turns white.
				if (source == newPctField[i]) {
					editOffset = false;
					newPctField[i].setBackground(Color.YELLOW);
				} else {
					newPctField[i].setBackground(Color.WHITE);
				}
				if (source == offsetFields[i]) {
					editOffset = true;
					offsetFields[i].setBackground(Color.YELLOW);
				} else {
					offsetFields[i].setBackground(Color.WHITE);
				}
				this.repaint();
				break;
			}
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Restores the row's normal blue, but select and editOffset are kept, so keypad input
		// still goes to this row after focus leaves.
		if (select >= 0) {
			idField[select].setBackground(LBLUE);
			oldPctField[select].setBackground(LBLUE);
			newPctField[select].setBackground(LBLUE);
			offsetFields[select].setBackground(LBLUE);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// If neither percentages nor offsets differ from their initial values, OK behaves like
		// Cancel.
		if ("ok".equals(cmd)) {
			boolean chg = false;
			for (int i = 0; i < currPct.length; i++) {
				if (currPct[i] != initPct[i]) {
					chg = true;
					break;
				}
			}
			if (chg == false)  {
				// check for offsets changes
				for (int i = 0; i < currOfs.length; i++) {
					if (currOfs[i] != initOfs[i]) {
						chg = true;
						break;
					}
				}
			}
			if (chg == false) {	// percents and offsets unchanged
				newTotField.setBackground(LBLUE);
				listener.cancelEditor();
				return;
			}
			int total = 0;
			for (int p : currPct)
				total += p;
			// Accepted when the new percentages sum to exactly 1000, or to 0, in which case only
			// offsets are written back and percents keep their values. For example, 600 and 400
			// total 1000 and are applied, while 600 and 300 give 900 and show the error dialog.
			if (total == MAX_PCT || total <= 0 ) {
				newTotField.setBackground(GREEN);
				totOfsField.setBackground(GREEN);
				for (int i = 0; i < this.numOfBlenders; i++) {
					if (total > 0) percents[i] = currPct[i];
					offsets[i]  = currOfs[i];
				}
				listener.applyPercentages(percents, offsets);
			} else {
				newTotField.setBackground(Color.RED);
				G2Client.showMessage(getMsg("Error"),
						getMsg("New total percentage is not equal to 100%"),
						getMsg("Ok"));
			}
		} else if ("cancel".equals(cmd)) {
			newTotField.setBackground(LBLUE);
			listener.cancelEditor();
		} else if (KeypadPanel.ACTION_CLEAR.equals(cmd) && select >= 0) {
			if (editOffset) {
				currOfs[select] = 0;
				updateOffs();
			} else {
				currPct[select] = 0;
				updatePcts();
			}
		} else if (KeypadPanel.ACTION_REINIT.equals(cmd) && select >= 0) {
			if (editOffset) {
				currOfs[select] = initOfs[select];
				updateOffs();
			} else {
				currPct[select] = initPct[select];
				updatePcts();
			}
		} else if (Character.isDigit(cmd.charAt(0))) {
			handleDigit(Character.digit(cmd.charAt(0), 10));
		}
	}

	/**
	 * Appends the digit as a new lowest decimal place, and on overflow keeps only the low digits:
	 * percent 123 then 4 gives 1234, reduced mod 1000 to 234 (23.4%), while exactly 1000 is kept;
	 * offset 1234 then 5 gives 12345 mod 10000 = 2345 (23.45). Nothing happens before a row is
	 * selected.
	 */
	private void handleDigit(int digit) {
		if (select >= 0) {
			if (editOffset) {
				int s = currOfs[select] * 10 + digit;
				if (s > MAX_OFS)  s = s % MAX_OFS;
				if (s < MIN_OFS)  s = MIN_OFS;
				currOfs[select] = (short) s;
				updateOffs();
			} else {
				int p = currPct[select] * 10 + digit;
				if (p > MAX_PCT)  p = p % MAX_PCT;
				if (p < MIN_PCT)  p = MIN_PCT;
				currPct[select] = p;
				updatePcts();
			}
		}
	}

	/**
	 * Fetches the display text for key from G2Client text group 44.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 44, key);
	}

	/**
	 * Receives the outcome: applyPercentages with the updated arrays after a valid OK, and
	 * cancelEditor on Cancel, Escape or an unchanged OK.
	 */
	public interface Listener {

		void applyPercentages(int[] percents, int[] offsets);

		void cancelEditor();

	}
}
