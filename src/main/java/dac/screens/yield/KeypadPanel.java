/*
 * Lays out a 4x3 grid of non-focusable buttons reading 1-9, then CE, 0 and >>. Each button's
 * action command is its digit or ACTION_CLEAR or ACTION_REINIT, so one ActionListener attached to
 * all twelve through addActionListener tells keys apart by command alone.
 */
package dac.screens.yield;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

// keypad in dialog
public class KeypadPanel extends JPanel {
	
	private static final long serialVersionUID = 1905252098058110722L;

	private static final Font FONT = new Font("SansSerif", Font.BOLD, 28);

	public static final String ACTION_CLEAR = "clear";
	public static final String ACTION_REINIT = "reinit";
	
	/**
	 * Indexes 0-9 hold the digit keys, 10 the clear key and 11 the reinit key; grid placement
	 * order differs from this index order.
	 */
	private JButton[] keyButtons = new JButton[12];
	
	public KeypadPanel() {
		super(new GridLayout(4, 3));

		// create components ...
		for (int i = 0; i < 10; i++) {
			String label = String.valueOf(i);
			keyButtons[i] = createButton(label, label);
		}

		// create components ...
		keyButtons[10] = createButton("CE", ACTION_CLEAR);
		keyButtons[11] = createButton(">>", ACTION_REINIT);
		
		// add components ...
		for (int i = 1; i <= 9; i++) {
			add(keyButtons[i]);
		}
		add(keyButtons[10]);			
		add(keyButtons[0]);
		add(keyButtons[11]);		
	}

	private final JButton createButton(String label, String actionCommand) {
		JButton b = new JButton(label);
		b.setFont(FONT);
		// Non-focusable buttons leave keyboard focus on whatever component held it when a key is
		// pressed.
		b.setFocusable(false);
		b.setActionCommand(actionCommand);
		b.setSize(80, 60);

		return b;
	}

	// action listener setting
	public void addActionListener(ActionListener l) {
		// Every button gets the same listener; calling this twice registers it twice.
		for (JButton keyButton : keyButtons) {
			keyButton.addActionListener(l);
		}
	}
}
