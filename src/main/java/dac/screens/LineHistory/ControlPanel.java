/*
 * Builds the viewer's top strip, a "View Mode" label beside a Live/Query combo box, and forwards
 * each combo selection to the viewer as a mode number.
 */
package dac.screens.LineHistory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ControlPanel implements ActionListener {
	private final LineHistoryViewer viewer;

	private JPanel content = new JPanel(new GridBagLayout());
	private JComboBox<String> modeCombo = new JComboBox<String>();

	ControlPanel(LineHistoryViewer viewer) {
		this.viewer = viewer;
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		
		GridBagConstraints c = new GridBagConstraints();
		JLabel label = new JLabel("View Mode: ");
		content.add(label, c);
		
		modeCombo.addItem("Live");
		modeCombo.addItem("Query");
		modeCombo.setActionCommand("mode");
		modeCombo.addActionListener(this);
		
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.2;
		// The combo takes a fifth of the spare width and the empty panel added after it takes the
		// rest, so the combo stays narrow at the left.
		content.add(modeCombo, c);
		
		c.weightx = 0.8;
		content.add(new JPanel(), c);
	}

	JPanel getUI() {
		return content;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("mode".equals(e.getActionCommand())) {
			// The index follows the order the items were added, so 0 means Live and 1 means Query,
			// which are the values setMode checks.
			int mode = modeCombo.getSelectedIndex();
			viewer.setMode(mode);
		}
	}
}
