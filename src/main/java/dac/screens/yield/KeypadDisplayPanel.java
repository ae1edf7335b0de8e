/*
 * Builds a keypad panel with a painted title bar, a digit field, a 4x3 grid of digit, CE and OK
 * keys, and an exit button. One mouse-release handler routes every button: digits build a whole
 * number in the field, CE resets it to "0", OK hands the field's parsed value and the IXCField
 * given at construction to the single registered Listener, and exit notifies that listener.
 * setFormat supplies the minimum and maximum that bound values from setValue and from the digit
 * keys.
 */
package dac.screens.yield;

import dac.awt.SizedRealField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

// Panel that displays the keypad key and the area for data entry
//	- attach KeypadDisplayPanel.Listener to keypad Panel to get
//		the results of the user edit.
class KeypadDisplayPanel extends javax.swing.JPanel implements java.awt.event.MouseListener
{

	private static final long serialVersionUID = 8873095302568720827L;

    /**
     * Result callbacks: OK delivers the field passed to the constructor with the entered value as
     * a double; exit carries no data.
     */
    public interface Listener {
        public void keyOKButton_Clicked(IXCField selectedField, double valueEntered);
        public void keyExitButton_Clicked();
    }
	
	private static final Color FG_COLOR = Color.BLACK;
	private static final Color BG_COLOR = Color.GRAY;
	
	private static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 16);
	
	protected static final Font FIELD_FONT = new Font("SansSerif", Font.BOLD, 14);

	// component properties
	private JButton[] keyButton;
	private JButton keyClrButton;
	private JButton keyOKButton;
	private JButton exitButton;
	/**
	 * Entry field sized by the constructor's integral and fractional digit counts; the digit keys
	 * write whole numbers into it through fromLong.
	 */
	private SizedRealField value;
	
	// value format and title in this keypad
	private int maxValue;
	private int minValue;
	/**
	 * True until the first digit key is handled, so that first digit replaces the field's content
	 * instead of being appended; nothing sets it back to true.
	 */
	private boolean first;
	private String title;
	
	// The actual field we belong to
	private final IXCField selectedField;

	// FINAL action
	private Listener listener;
	
	// keypad initialization
	KeypadDisplayPanel(final IXCField field, String title, int integralDigits, int fractionalDigits) {
		this(field, title, integralDigits, fractionalDigits, "OK");
	}

	/**
	 * Lays out the icon and exit button on row 0, the value field across three columns on row 1,
	 * and the keypad grid filling row 2, which takes all extra space.
	 */
	private KeypadDisplayPanel(final IXCField field, String title, int integralDigits, int fractionalDigits, String okLabel ) {
		super(new GridBagLayout());
		
		this.selectedField = field;
		this.title = title;
		
		first = true;
		
		setBorder(BorderFactory.createEtchedBorder(BG_COLOR, FG_COLOR));

		JPanel keypadPanel = new JPanel(new GridLayout(4, 3));
		
		// create components ...
		keyButton = new JButton[10];
		// Digits go into the grid in order 0-9 here; button 0 is moved to the bottom row further
		// down.
		for (int i = 0; i < 10; i++) {
			keyButton[i] = new JButton(Integer.toString(i));
			keyButton[i].setFont(KEY_FONT);
			keyButton[i].addMouseListener(this);
			keypadPanel.add(keyButton[i]);
		}

		value = new SizedRealField(integralDigits, fractionalDigits);
		value.setHorizontalAlignment(SwingConstants.TRAILING);
				
		keyClrButton = new JButton("CE");
		keyOKButton = new JButton(okLabel);
		
		// Both icons are loaded from classpath resources at construction.
		JLabel g2Icon = new JLabel(new ImageIcon(this.getClass().getResource("/icons/g2.GIF")));
		exitButton = new JButton(new ImageIcon(this.getClass().getResource("/icons/exit.gif")));
		exitButton.setPreferredSize(new Dimension(25, 25));
		exitButton.setMaximumSize(new Dimension(25, 25));
		exitButton.setMinimumSize(new Dimension(25, 25));
		
		// customize ...
		setBackground(BG_COLOR);
		
		setSize(250, 332);
		
		value.setFont(KEY_FONT);
		
		keyClrButton.setFont(KEY_FONT);
		keyOKButton.setFont(KEY_FONT);
		
		// add components ...		
		GridBagConstraints constr = new GridBagConstraints();
		
		constr.anchor = GridBagConstraints.NORTHWEST;
		constr.fill = GridBagConstraints.NONE;
		constr.weightx = 0.0;
		constr.weighty = 0.0;
		
		constr.gridx = 0;
		constr.gridy = 0;
		add(g2Icon, constr);
		
		constr.anchor = GridBagConstraints.NORTHEAST;
		constr.weightx = 1.0;
		
		constr.gridx = 2;
		constr.gridy = 0;
		add(exitButton, constr);

		constr.anchor = GridBagConstraints.NORTH;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.weightx = 0.0;
		constr.weighty = 0.0;
		constr.insets = new Insets(7, 7, 0, 7);
		
		constr.gridx = 0;
		constr.gridy = 1;
		constr.gridwidth = 3;
		add(value, constr);
		
		constr.anchor = GridBagConstraints.NORTH;
		constr.fill = GridBagConstraints.BOTH;
		constr.weightx = 1.0;
		constr.weighty = 1.0;
		constr.insets = new Insets(7, 7, 7, 7);
		
		constr.gridx = 0;
		constr.gridy = 2;
		constr.gridwidth = 3;			
		add(keypadPanel, constr);

		keypadPanel.add(keyClrButton);
		// Adding button 0 a second time removes it from its first cell and appends it, so the grid
		// reads 1-9, then CE, 0, OK on the last row.
		keypadPanel.add(keyButton[0]);
		keypadPanel.add(keyOKButton);
		
		setVisible(true);

		// The panel itself also reports releases; those match no button, so the handler does
		// nothing for them.
		addMouseListener(this);
		validate();

		exitButton.addMouseListener(this);
		
		keyClrButton.addMouseListener(this);
		keyOKButton.addMouseListener(this);
	}

	/**
	 * Holds only one listener; a later call replaces the earlier one.
	 */
	void addListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Clears the listener only when the given one equals the current one; any other argument is
	 * ignored.
	 */
	void removeListener(Listener listener) {
		if (this.listener != null) {
			if (this.listener.equals(listener)) {
				this.listener = null;
			}
		}
	}	
	// user selected value, as it's displayed in the field
	private double getValueAsIs() {
		try {
			return Double.parseDouble(value.getText());
		} catch (NumberFormatException nfe) {
			return 0.0;
		}
	}

	// --- GRAPHIC RENDERING ---
	
	@Override
	public void paintComponent(java.awt.Graphics g) {
		super.paintComponent(g);
		
		// Fills a 27-pixel strip in the OK button's background colour as a title bar, then draws
		// the title at (50, 20) and a separator at y = 28.
		g.setColor(keyOKButton.getBackground());
		g.fillRect(1, 1, this.getWidth() - 2, 27);
		
		g.setColor(FG_COLOR);
		g.drawString(title, 50, 20);
		g.drawLine(0, 28, this.getWidth(), 28);
		
		this.paintChildren(g);
	}
	
	// value format
	public void setFormat(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	// global value setting
	void setValue(long value) {
		if (value > maxValue) {
			value = maxValue;
		}
		if (value < minValue) {
			value = minValue;
		}
		this.value.fromLong(value);
	}
	
	// --- OTHER LISTENERS ---
	private void fireOKButtonClick() {
		if (this.listener != null) {
			this.listener.keyOKButton_Clicked(selectedField, getValueAsIs());
		}
	}

	private void fireExitButtonClick() {
		if (listener != null) {
			listener.keyExitButton_Clicked();
		}
	}

	@Override
	public void mouseEntered(java.awt.event.MouseEvent e) {}
	@Override
	public void mouseExited(java.awt.event.MouseEvent e) {}
	@Override
	public void mousePressed(java.awt.event.MouseEvent e) {}
	@Override
	public void mouseClicked(java.awt.event.MouseEvent e) {}
	
	@Override
	public void mouseReleased(java.awt.event.MouseEvent e) {
		java.awt.Component sourceCmp = e.getComponent();

        if (sourceCmp == keyOKButton) {
        	// do OK button clicked event
        	fireOKButtonClick();
        } else if (sourceCmp == keyClrButton) {
        	// do CLEAR button clicked event
        	value.setText("0");
        } else if (sourceCmp == exitButton) {
        	// do EXIT button clicked event
        	fireExitButtonClick(); 
        } else {
        	// do KEYS (from 0 to 9) clicked event
        	for (int i = 0;i < 10;i++)	{
        		if (sourceCmp == keyButton[i]) {	
					long val;
					
					// First digit: maxValue plus the digit exceeds maxValue and the modulo below
					// brings it back to the digit, e.g. maximum 100 and key 7 give 107 % 100 = 7;
					// key 0 gives maxValue itself, so it is set to 0 directly.
					if (first) {
						val = maxValue + i; 
						if (val == maxValue) {
							val = 0; 
						}
						first = false;
					} else {
						// Later digits shift the field's current whole value one decimal place
						// left and append the key.
						val = (value.toLong() * 10) + i;
					}
					
					// Values above the maximum wrap by modulo instead of clamping: with maximum
					// 500, field 456 and key 7 give 4567 % 500 = 67.
					if (val > maxValue) {
						val %= maxValue;			
					}
					if (val < minValue) {
						val = minValue;
					}

					// update the field value
					value.fromLong(val);
					
					// Each release comes from at most one button, so the search stops at the
					// match.
					break;
        		}
        	}
        }
	}
}
