/*
 * Edits offsets for a list of ids, held as whole hundredths from 0 to 10000 and shown with two
 * decimals. The panel is positioned absolutely: one row per id with its id, current and new
 * offset, a totals row, a KeypadPanel and OK/Cancel buttons. Focus on an enabled row's new-offset
 * label selects that row; digits from the keypad or the keyboard reach it through handleDigit, and
 * updateOffs refreshes its text and the new total. On OK, each set offset of an enabled row goes
 * to the Listener as a DownloadValue, unless no set offset differs from its current one.
 * initOffsets fills the current column and selects a row; until it runs, current offsets count as
 * zero.
 */
package dac.screens.yield;

import dac.screens.G2Client;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
import javax.swing.SwingConstants;

// Editor for per-ID offsets, with a keypad
public class LayerOffsetEditor extends javax.swing.JPanel implements MouseListener, KeyListener, FocusListener, ActionListener 
{

	private static final long serialVersionUID = 7852225108700112289L;

	public interface Listener {
		public void applyOffsets(final List<DownloadValue> dvs);
		public void cancelEditor();
	}

	// colors
	private static final Color LBLUE = new Color(170, 170, 225);
	private static final Color GREEN = new Color(150, 200, 200);
	private static final Color GRAY = new Color(150, 150, 150);
	
	private static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 18);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 16);

	// Offset limits, in hundredths
	private static final int MINVALUE = 0;
	private static final int MAXVALUE = 10000;

	private JButton cancelButton;
	private JLabel[] idField;
	private JLabel[] oldOffField;
	private JLabel[] newOffField;
	private JLabel totField;
	private JLabel newTotField;

	/**
	 * ids, offsets and modes share one index per row with the label arrays; loops run over
	 * ids.length, so the other two arrays must be at least that long.
	 */
	private short[] ids;
	private int[] offsets;
	/**
	 * Enabled flags; only enabled rows can take focus, be selected and be sent on OK.
	 */
	private boolean[] modes;

	private Listener listener;

	/**
	 * Row that digits and keypad actions apply to, or -1 when none; set by focusGained and
	 * initOffsets and never cleared on focus loss.
	 */
	private int select;

	/**
	 * Entered offsets in hundredths; -1 marks a row with nothing entered, shown empty and left out
	 * of totals and downloads.
	 */
	private int[] newOffsets;
	/**
	 * Clamped copies of the current offsets, filled by initOffsets and compared against on OK.
	 */
	private int[] oldOffsets;
	
	private NumberFormat nf;

	LayerOffsetEditor(final short[] ids, final int[] msOffsets,final boolean[] msModes) {
		super(null);

		this.ids = Arrays.copyOf(ids, ids.length);
		this.offsets = Arrays.copyOf(msOffsets, msOffsets.length);
		this.modes = Arrays.copyOf(msModes, msModes.length);

		// Makes this panel the focus cycle root, so focus traversal cycles among its own focusable
		// rows.
		setFocusCycleRoot(true);

		select = -1;
		oldOffsets = new int[msOffsets.length];
		
		// new offsets start unset (-1)
		newOffsets = new int[msOffsets.length];
		Arrays.fill(newOffsets, -1);
		
		// labels
		JLabel lmgf = new JLabel(getMsg("MGF"), SwingConstants.CENTER);
		JLabel ltcur = new JLabel(getMsg("Current"), SwingConstants.CENTER);
		JLabel ltnew = new JLabel(getMsg("new"), SwingConstants.CENTER);

		JLabel ltTot = new JLabel(getMsg("Total"), SwingConstants.LEADING);

		totField = new JLabel("", SwingConstants.TRAILING);
		newTotField = new JLabel("", SwingConstants.TRAILING);
		JLabel pcLptsTot = new JLabel("", SwingConstants.TRAILING);

		// English locale with exactly two decimals: 1234 hundredths shows as "12.34" and 250000
		// would show as "2,500.00".
		nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);

		lmgf.setFont(LABEL_FONT);
		ltcur.setFont(LABEL_FONT);
		ltnew.setFont(LABEL_FONT);
		ltTot.setFont(LABEL_FONT);
		totField.setFont(KEY_FONT);
		pcLptsTot.setFont(KEY_FONT);
		newTotField.setFont(KEY_FONT);
		
		lmgf.setBounds(265, 6, 70, 26);
		ltcur.setBounds(340, 6, 85, 26);
		ltnew.setBounds(425, 6, 85, 26);

		// Totals row sits under the header at 32 plus 40 pixels per id row, e.g. 3 ids place it at
		// y = 152.
		int y = 32 + ids.length * 40;

		ltTot.setBounds(265, y, 75, 40);
		totField.setBounds(340, y, 85, 40);
		newTotField.setBounds(425, y, 85, 40);
		pcLptsTot.setBounds(510, y,	85, 40);

		newTotField.setBackground(LBLUE);
		newTotField.setOpaque(true);

		pcLptsTot.setBackground(LBLUE);
		pcLptsTot.setOpaque(true);
		
		// Add labels to window
		add(lmgf);
		add(ltcur);
		add(ltnew);
		add(ltTot);
		
		add(totField);
		add(newTotField);

		idField = new JLabel[ids.length];

		for (int i = 0; i < idField.length; i++) {
			JLabel l = new JLabel("# " + ids[i], SwingConstants.CENTER);

			l.setOpaque(true);
			l.setFont(KEY_FONT);
			l.setBorder(BorderFactory.createEtchedBorder());
			l.setBounds(265, 32 + i * 40, 75, 40);
			l.addMouseListener(this);
		
			add(l);

			idField[i] = l;
		}

		oldOffField = new JLabel[oldOffsets.length];

		for (int i = 0; i < oldOffField.length; i++) {
			JLabel l = new JLabel("", SwingConstants.TRAILING);

			l.setOpaque(true);
			l.setFont(KEY_FONT);
			l.setBorder(BorderFactory.createEtchedBorder());
			l.setBounds(340, 32 + i * 40, 85, 40);
			l.addMouseListener(this);

			add(l);

			oldOffField[i] = l;
		}

		newOffField = new JLabel[newOffsets.length];

		for (int i = 0; i < newOffField.length; i++) {
			JLabel l = new JLabel("", SwingConstants.TRAILING);

			l.setOpaque(true);
			l.setFont(KEY_FONT);
			l.setBorder(BorderFactory.createEtchedBorder());
			l.setBounds(425, 32 + i * 40, 85, 40);
			l.addMouseListener(this);
			l.addKeyListener(this);

			// Only enabled rows get focus listening, so a disabled row can never become the
			// selection.
			if (getMode(i)) {
				// only enabled offsets can take focus
				l.setFocusable(true);
				l.addFocusListener(this);
			}

			add(l);

			newOffField[i] = l;
		}

		// keypad display panel
		KeypadPanel keypadPanel = new KeypadPanel();
		keypadPanel.addActionListener(this);
		keypadPanel.setBounds(6, 6, 240, 240);
		add(keypadPanel);
		
		
		// buttons
		cancelButton = new JButton(getMsg("Cancel"));
		cancelButton.setActionCommand("cancel");

		JButton okButton = new JButton(getMsg("Close and Download All Percentages"));
		okButton.setActionCommand("ok");

		setBackground(LBLUE);

		// Buttons go below the id rows and totals, but never higher than six 40-pixel rows so they
		// clear the 240-pixel keypad: 3 ids give y = 56 + 240 = 296, 8 ids give 56 + 360 = 416.
		int my = ids.length + 1;

		if (ids.length < 5) {
			my = 5 + 1;
		}

		// buttons
		okButton.setBounds(6, 56 + my * 40, 370, 60);
		cancelButton.setBounds(381, 56 + my * 40, 130, 60);
		
		cancelButton.setFont(KEY_FONT);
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

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	// init offsets
	public void initOffsets() {
		// Clamps each current offset into 0-10000, shows it, colours disabled rows gray and sums
		// the clamped values into the current total.
		int ptot = 0;

		for (int i = 0; i < ids.length; i++) {

			oldOffsets[i] = offsets[i];

			if (oldOffsets[i] > MAXVALUE) {
				oldOffsets[i] = MAXVALUE;
			}
			
			if (oldOffsets[i] < MINVALUE) {
				oldOffsets[i] = MINVALUE;
			}

			// update display
			oldOffField[i].setText(nf.format(oldOffsets[i] / 100.0));

			Color bgColor = getMode(i) ? LBLUE : GRAY;
			idField[i].setBackground(bgColor);
			oldOffField[i].setBackground(bgColor);
			newOffField[i].setBackground(bgColor);

			// and global total
			ptot += oldOffsets[i];
		}

		// update total
		totField.setText(nf.format(ptot / 100.0));

		select = -1;

		// request focus for each enabled offset; the last one stays selected
		for (int i = 0; i < ids.length; i++) {
			if (getMode(i)) {
				select = i;

				newOffField[select].requestFocus();
			}
		}
	}

	// get selected mode
	private boolean getMode(int msi) {
		return modes[msi];
	}

	// update new offset display
	private void updateOffs() {
		// Callers must have checked select >= 0 first, since it indexes the arrays directly.
		int no = newOffsets[select];
		
		// empty text if the offset is unset
		String str = "";
		
		if (no >= 0) {
			str = nf.format(newOffsets[select] / 100.0);
		}
		
		// update new display
		newOffField[select].setText(str);

		// total of all set new offsets
		int ptot = 0;
		// Sums only entered rows, so a cleared row drops out of the new total.
		for (int off : newOffsets) {
			if (off >= 0) {
				ptot += off;
			}
		}

		// update new total
		newTotField.setText(nf.format(ptot / 100.0));	
		// Green marks the new total as edited since the editor opened.
		newTotField.setBackground(GREEN);
	}

	@Override public void mouseEntered(MouseEvent arg0) {}
	@Override public void mouseExited(MouseEvent arg0) {}
	
	@Override public void mousePressed(MouseEvent arg0) {}	
	@Override public void mouseReleased(MouseEvent arg0) {}	
	
	// selection changes
	@Override
	public void mouseClicked(MouseEvent e) {
		// A click on any of a row's three labels moves focus to its new-offset label, which
		// selects the row through focusGained; clicks on disabled rows change nothing.
		java.awt.Component sourceCmp = e.getComponent();
        
		// select any mode enabled 
		for (int i = 0; i < ids.length; i++) {
			if ((sourceCmp == idField[i]) || (sourceCmp == oldOffField[i]) || (sourceCmp == newOffField[i])) {	
				// select this offset ... if it's enabled
				if (getMode(i)) {
					newOffField[i].requestFocus();

				}
				break;
			}
		}
	}
	

	// keyListener (only TYPED events are handled)
	@Override public void keyReleased(java.awt.event.KeyEvent e) {}
	@Override public void keyPressed(java.awt.event.KeyEvent e) {}	

	// allows using digits from anywhere 
	@Override
	public void keyTyped(java.awt.event.KeyEvent e) {	
		
		char keyChar = e.getKeyChar();
		 
		// Escape cancels through the Cancel button's click, which reaches actionPerformed; keys
		// arrive only while a new-offset label holds focus.
		if (keyChar == java.awt.event.KeyEvent.VK_ESCAPE) {
			e.consume(); // just eat this event
			cancelButton.doClick();
		} else if (Character.isDigit(keyChar)) {	
			// same handling as keypad buttons
			e.consume(); // just eat this event
			int digit = Character.digit(keyChar, 10);
		
			handleDigit(digit);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {

		// Makes the focused row the selection and highlights it: id and current labels white,
		// new-offset label yellow.
		for (int i = 0; i < ids.length; i++)	{
			Object obj = e.getSource();
			
			if (obj == newOffField[i])	{ // new offset field gained focus
								
				// select this one
				select = i;
								
				// reverse colors
				idField[select].setBackground(Color.WHITE);
				oldOffField[select].setBackground(Color.WHITE);
				
				if (obj == newOffField[i]) {	// new offset gets highlighted
					newOffField[i].setBackground(Color.YELLOW);
				} else {
					newOffField[i].setBackground(Color.WHITE);
				}
				
				repaint();
				
				break;
			}
		}
	}

	/**
	 * Restores the normal row colour but keeps select, so keypad presses, which do not take focus,
	 * still edit this row.
	 */
	@Override
	public void focusLost(FocusEvent e) {

		// revert to normal color
		if (select >= 0) {
			idField[select].setBackground(LBLUE);	
			oldOffField[select].setBackground(LBLUE);
			newOffField[select].setBackground(LBLUE);
		}
	}

	// button or keyboard action
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		String act = e.getActionCommand();

		if ("ok".equals(act)) {
			// anything to be changed at all?
			
			boolean changed = false;
			// A change means some entered offset differs from its current value; e.g. current 250
			// with new 250, or new -1, counts as unchanged.
			for (int i = 0; i < newOffsets.length; i++) {
				int off = newOffsets[i];
				
				if ((off >= 0) && (off != oldOffsets[i])) {
					changed = true;
					break;
				}
			}

			// With nothing changed, OK just closes the editor through cancelEditor and sends no
			// values.
			if (changed == false) {
				
				// do nothing but quit screen
				listener.cancelEditor();
				
			} else {			
				if (listener != null) {
					List<DownloadValue> values = new ArrayList<>();
	
					int n = newOffsets.length;
					int no;
	
					for (int i = 0; i < n; i++) {
	
						no = newOffsets[i];
						
						// Unset rows and disabled rows are left out, so the list may hold fewer
						// entries than there are ids.
						if (no >= 0) {						
							// only enabled entries are sent
							if (getMode(i)) {
								values.add(new DownloadValue(no, ids[i]));
							}
						}					
					}
					
					listener.applyOffsets(values);
				}							
			}
		} else if ("cancel".equals(act)) {
			listener.cancelEditor();			
		} else {	// any combination editing
			// keypad actions
			if (KeypadPanel.ACTION_CLEAR.equals(act) && (select >= 0)) {
				
				// CE unsets the selected row, emptying its label and removing it from the new
				// total.
				newOffsets[select] = -1;
				updateOffs();
			} else if (KeypadPanel.ACTION_REINIT.equals(act) && (select >= 0)) {
				// restore the current offset
				newOffsets[select] = oldOffsets[select];
				updateOffs();
			} else if (Character.isDigit(act.charAt(0))) {
				int digit = Character.digit(act.charAt(0), 10);

				// same as with number keys			
				handleDigit(digit);				
			}
		}			
	}
	
	/**
	 * Starts a new value from the digit when nothing is entered, otherwise appends it; values
	 * above 10000 wrap by modulo, e.g. 1234 then 5 gives 12345 % 10000 = 2345, while 1000 then 0
	 * gives exactly 10000, shown as 100.00.
	 */
	private void handleDigit(int digit) {
		if (select >= 0) { // use this to keep focus at selected part
			
			int val;			
			int no = newOffsets[select];
			
			// start from the digit if no offset is set yet
			if (no < 0) {
				val = digit;			
			} else {
				val = no * 10 + digit;
			}
			
			if (val > MAXVALUE) {val %= MAXVALUE;}
			if (val < MINVALUE) {val = MINVALUE;}
			
			newOffsets[select] = val;
							
			updateOffs();	
		}		
	}

    /**
     * Looks up the display text for key through G2Client.getText with a fixed first argument.
     */
    private static String getMsg(final String key) {
    	return G2Client.getText((short)44, key);
    }
}
