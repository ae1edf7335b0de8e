package dac.simulator;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * Modal prompt for the id of the device to simulate.
 */
class WSBSelect {
	private WSBSelect() {
	}

	/**
	 * @return the chosen id, 1 to 254, or 0 when cancelled.
	 */
	static int requestID(String title) {
		JComboBox<Integer> ids = new JComboBox<>();
		for (int i = 1; i < 255; i++)
			ids.addItem(i);
		int answer = JOptionPane.showConfirmDialog(null, new Object[] { "Device ID:", ids }, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer != JOptionPane.OK_OPTION || ids.getSelectedItem() == null)
			return 0;
		return (Integer) ids.getSelectedItem();
	}
}
