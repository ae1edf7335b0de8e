/*
 * Builds a trim editor: a keypad, a list for picking the primary extruder among non-disabled
 * devices, the current trim percent, and a new-percent field filled by typed or keypad digits. The
 * caller sets the listener and calls setInitialValues; the panel then tracks the chosen device id
 * in primaryId and the entered percent in trimPct. OK checks both before passing them to
 * sendTrimPercent, while Cancel and Escape call cancelEditor. A custom focus policy, installed on
 * the given screen, cycles focus among the new-percent field and the two buttons.
 */
package dac.screens.yield;

import com.peldalin.gg.common.DeviceState;

import dac.awt.SizedRealField;
import dac.screens.G2Client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class TrimControl extends JPanel implements KeyListener, ActionListener {
	private static final long serialVersionUID = -950902299133770401L;
	private static final Color LBLUE = new Color(170, 170, 225);
	private static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 18);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 16);

	private static final String EXTRUDER = "extruder";  //$NON-NLS-1$
	private static final String CANCEL = "cancel";  //$NON-NLS-1$
	private static final String OK = "ok";   //$NON-NLS-1$

	private JButton cancelButton;
	private JButton downloadButton;

	private JComboBox<String> wsbChoice;

	private SizedRealField oldTrimField;
	private SizedRealField newTrimField;
	private Listener listener;
	/**
	 * Devices whose state is not DISABLED, in input order.
	 */
	private List<LineDevice> blenderList;
	/**
	 * Percent being entered, read from the new-percent field by dividing its whole-number value by
	 * ten; 0.0 until a digit, clear or reinit sets it.
	 */
	private double trimPct;
	private double oldTrimPct;
	/**
	 * Id of the chosen primary extruder; 0 at start and -1 when the placeholder is chosen, and OK
	 * rejects both.
	 */
	private int primaryId;


	/**
	 * Interface to specify callback methods.
	 */
	public interface Listener {
		/**
		 * @param percent The percentage value.
		 * @param primaryExtruderID The id of the primary extruder.
		 */
		void sendTrimPercent(double percent, int primaryExtruderID);

		void cancelEditor();
	}

	TrimControl(final DNSScreen dnsScreen, final List<LineDevice> blenders) {
		super(null);

		setBorder(BorderFactory.createLineBorder(Color.BLACK));

		this.blenderList = new ArrayList<>();

		//filter out disabled blenders
		for(LineDevice device : blenders)
		{
			if(device.getState() != DeviceState.DISABLED)
			{
				this.blenderList.add(device);
			}
		}

		dnsScreen.setFocusTraversalPolicy(new FTP());

		final JLabel 	primaryLabel = new JLabel(getMsg("Primary Extruder"));
		this.wsbChoice = new JComboBox<>();

		final JLabel	trimLabel = new JLabel(getMsg("Trim"));
		final JLabel	oldLabel = new JLabel(getMsg("Current %"));
		final JLabel	newLabel = new JLabel(getMsg("New %"));

		primaryLabel.setFont(KEY_FONT);
		trimLabel.setFont(KEY_FONT);
		oldLabel.setFont(LABEL_FONT);
		newLabel.setFont(LABEL_FONT);

		// Placeholder at index 0; device entries follow in blenderList order, so combo index n
		// matches blenderList.get(n - 1).
		this.wsbChoice.addItem("Select ID...");

		for(LineDevice device : this.blenderList)
		{
			final String blenderDesc = " " + device.getId() + " - " + device.getDescription().trim();  //$NON-NLS-1$
			this.wsbChoice.addItem(blenderDesc);
		}

		// Any change of selection, including setSelectedIndex in setInitialValues, comes back to
		// actionPerformed with this command and updates primaryId.
		this.wsbChoice.setActionCommand(EXTRUDER);
		this.wsbChoice.addActionListener(this);

		// Layout positions for the labels and fields right of the keypad
		final int	jlXlocation = 6+254;
		final int	startY = 6;

		final int slotWidth = 100;
		final int slotHeight = 40;
		final int labelHeight = 26;

		primaryLabel.setBounds(jlXlocation, startY, 270, labelHeight);
		this.wsbChoice.setBounds(jlXlocation, startY + labelHeight, 270, labelHeight);

		trimLabel.setBounds(jlXlocation, startY + 180 - labelHeight, 70, labelHeight);
		oldLabel.setBounds(jlXlocation, startY + 180, slotWidth, labelHeight);
		newLabel.setBounds(jlXlocation + 170, startY + 180, slotWidth, labelHeight);

		this.add(primaryLabel);
		this.add(this.wsbChoice);

		this.add(trimLabel);
		this.add(oldLabel);
		this.add(newLabel);

		// Current trim field
		this.oldTrimField = new SizedRealField(2, 1);
		this.oldTrimField.setOpaque(false);
		this.oldTrimField.setFont(KEY_FONT);
		this.oldTrimField.setBounds(oldLabel.getX(), oldLabel.getY() + labelHeight, slotWidth, 35);
		this.oldTrimField.setHorizontalAlignment(SwingConstants.TRAILING);
		this.oldTrimField.setRequestFocusEnabled(false);
		this.add(this.oldTrimField);

		// New trim field
		this.newTrimField = new SizedRealField(2, 1);
		this.newTrimField.setOpaque(true);
		this.newTrimField.setFont(KEY_FONT);
		this.newTrimField.setBackground(Color.WHITE);
		this.newTrimField.setBounds(newLabel.getX(), newLabel.getY() + labelHeight, slotWidth, 35);
		this.newTrimField.setForeground(getForeground());
		this.newTrimField.setHorizontalAlignment(SwingConstants.TRAILING);
		this.newTrimField.addKeyListener(this);
		this.add(this.newTrimField);

		final KeypadPanel panel = new KeypadPanel();

		panel.addActionListener(this);
		panel.setBounds(startY, startY, 240, 240);
		this.add(panel);

		// Cancel button
		this.cancelButton = new JButton(getMsg("Cancel"));

		// Download button
		this.downloadButton = new JButton(getMsg("Close and Set Trim Percent"));

		this.setBackground(LBLUE);

		// Set Cancel button location/args
		this.cancelButton.setBounds(startY + 365, startY + 50 + 5 * slotHeight, 160, 60);
		// Set Download button location/args
		this.downloadButton.setBounds(startY, startY + 50 + 5 * slotHeight, slotWidth + 260, 60);

		this.cancelButton.setFont(KEY_FONT);
		this.downloadButton.setFont(KEY_FONT);

		this.add(this.cancelButton);
		this.add(this.downloadButton);

		this.cancelButton.setActionCommand(CANCEL);
		this.cancelButton.addActionListener(this);

		this.downloadButton.setActionCommand(OK);
		this.downloadButton.addActionListener(this);

		this.setVisible(true);
	}

	/**
	 * Shows value in the current field as whole tenths and selects the device with
	 * primaryExtruderId in the list; if none matches, the list stays as it was. trimPct and the
	 * new field are not changed here.
	 */
	void setInitialValues(final double value, final int primaryExtruderId) {
		this.oldTrimPct = value;
		// The cast truncates, so 12.57 becomes 125 tenths.
		this.oldTrimField.fromLong(String.valueOf((long)(this.oldTrimPct * 10)));

		for (int cnt = 0; cnt < this.blenderList.size(); cnt++) {
			if (this.blenderList.get(cnt).getId() == primaryExtruderId) {
				// Index + 1 skips the placeholder entry.
				this.wsbChoice.setSelectedIndex(cnt + 1);
				break;
			}
		}
	}

	void setListener(final Listener l) {
		this.listener = l;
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
		final char keyChar = e.getKeyChar();

		// Escape cancels the editor; on the new-percent field a digit is appended and any other
		// key is swallowed, while keys from any other source beep. Every key reaching the default
		// branch is consumed.
		switch (Character.toUpperCase(keyChar)) {
		case KeyEvent.VK_ESCAPE:
			e.consume();
			this.listener.cancelEditor();
			break;
		default:
			if (e.getSource() instanceof SizedRealField) {
				final int digit = Character.digit(keyChar, 10);

				if (digit < 0) {
					e.consume();
					break;
				}

				// Appends the digit in tenths: a field holding 12 (1.2 %) plus 5 becomes 125, so
				// trimPct becomes 12.5.
				final long number = this.newTrimField.toLong() * 10 + digit;

				this.newTrimField.fromLong(String.valueOf(number));
				// trimPct is read back from the field after fromLong, so it follows whatever the
				// field holds.
				this.trimPct = this.newTrimField.toLong() / 10.0;
			} else {
				Toolkit.getDefaultToolkit().beep();
			}

			e.consume();
			break;
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		final String cmd = e.getActionCommand();

		if (KeypadPanel.ACTION_CLEAR.equals(cmd)) {
			this.trimPct = 0.0;
			// trimPct 0.0 passes the under-50 check, so OK after Clear sends zero.
			this.newTrimField.setText("");
		} else if (KeypadPanel.ACTION_REINIT.equals(cmd)) {
			// Reinit restores the value given to setInitialValues.
			this.trimPct = this.oldTrimPct;
			this.newTrimField.fromLong(String.valueOf((long)(this.trimPct * 10)));
		} else if (cmd.equals(EXTRUDER)) {
			// Index 0 is the placeholder and maps to -1; index n maps to the id of
			// blenderList.get(n - 1).
			final int cnt = ((JComboBox)e.getSource()).getSelectedIndex();

			if (cnt > 0) {
				this.primaryId = this.blenderList.get(cnt - 1).getId();
			} else {
				this.primaryId = -1;
			}
		} else if (cmd.equals(CANCEL)) {
			this.listener.cancelEditor();
		} else if (cmd.equals(OK)) {
			// OK requires a chosen extruder (id above 0) and a percent under 50.0; 49.9 is sent,
			// while 50.0 shows a warning and nothing is sent.
			if (this.primaryId <= 0) {
				G2Client.showMessage(getMsg("Warning"), getMsg("Please select a Primary Extruder."), getMsg("OK"));
			} else if (this.trimPct >= 50.0) {
				G2Client.showMessage(getMsg("Warning"), getMsg("Trim percentage must be under 50.0%."), getMsg("OK"));
			} else {
				this.listener.sendTrimPercent(this.trimPct, this.primaryId);
			}
		} else if (Character.isDigit(cmd.charAt(0))) {
			// Keypad digits take the same path as typed ones.
			final int digit = Character.digit(cmd.charAt(0), 10);
			if (digit >= 0) {
				final long number = this.newTrimField.toLong() * 10 + digit;

				this.newTrimField.fromLong(String.valueOf(number));
				this.trimPct = this.newTrimField.toLong() / 10.0;
			}
		}
	}

	private static String getMsg(final String key) {
		return G2Client.getText((short) 44, key);
	}

	/**
	 * Forward focus cycles new-percent field, download button, Cancel, and back; backward runs the
	 * other way. Any other component goes forward to Cancel and backward to the new-percent field,
	 * and Cancel is both the default and the last component.
	 */
	private class FTP extends FocusTraversalPolicy {
		/* (non-Javadoc)
		 * @see FocusTraversalPolicy#getComponentAfter(java.awt.Container, java.awt.Component)
		 */
		@Override
		public Component getComponentAfter(final Container aContainer,
				final Component aComponent) {
			if (aComponent.equals(TrimControl.this.newTrimField)) {
				return TrimControl.this.downloadButton;
			} else if (aComponent.equals(TrimControl.this.downloadButton)) {
				return TrimControl.this.cancelButton;
			} else if (aComponent.equals(TrimControl.this.cancelButton)) {
				return TrimControl.this.newTrimField;
			}

			return TrimControl.this.cancelButton;
		}

		/* (non-Javadoc)
		 * @see FocusTraversalPolicy#getComponentBefore(java.awt.Container, java.awt.Component)
		 */
		@Override
		public Component getComponentBefore(final Container aContainer,
				final Component aComponent) {
			if (aComponent.equals(TrimControl.this.newTrimField)) {
				return TrimControl.this.cancelButton;
			} else if (aComponent.equals(TrimControl.this.downloadButton)) {
				return TrimControl.this.newTrimField;
			} else if (aComponent.equals(TrimControl.this.cancelButton)) {
				return TrimControl.this.downloadButton;
			}

			return TrimControl.this.newTrimField;
		}

		/* (non-Javadoc)
		 * @see FocusTraversalPolicy#getDefaultComponent(java.awt.Container)
		 */
		@Override
		public Component getDefaultComponent(final Container aContainer) {
			return TrimControl.this.cancelButton;
		}

		/* (non-Javadoc)
		 * @see FocusTraversalPolicy#getLastComponent(java.awt.Container)
		 */
		@Override
		public Component getLastComponent(final Container aContainer) {
			return TrimControl.this.cancelButton;
		}

		/* (non-Javadoc)
		 * @see FocusTraversalPolicy#getFirstComponent(java.awt.Container)
		 */
		@Override
		public Component getFirstComponent(final Container aContainer) {
			return TrimControl.this.newTrimField;
		}
	}
}
