/*
 * Adds one TCV row below the blender rows of the voltage editor and reuses its keypad. Focusing
 * the TCV new-value label sets selection to -1, which the base class treats as no row. The base
 * class then ignores keypad digits, and this class's actionPerformed applies them to newTCV
 * instead. On Download, the TCV value goes to setTCVVoltage before the base class sends the
 * blender voltages.
 */
package dac.screens.yield;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

@SuppressWarnings("squid:MaximumInheritanceDepth")
class VoltageTCVControl extends VoltageControl {

	private static final long serialVersionUID = -5928064157137099656L;

	private Listener tcvListener;

	private JLabel newTCVField;
	private JLabel tcvField;
	private JLabel oldTCVField;
	/**
	 * TCV being typed, in hundredths; like currVolt, it starts at zero.
	 */
	private int newTCV = 0;

	VoltageTCVControl(short[] id, int[] initVolt, int numOfBlenders, boolean[] mode, int oldTCV) {
		super(id, initVolt, numOfBlenders, mode);

		tcvField = new JLabel("TCV", SwingConstants.CENTER);
		tcvField.setOpaque(true);
		tcvField.setFont(KEY_FONT);
		tcvField.setBorder(BorderFactory.createEtchedBorder());
		// Placed at row index numOfBlenders, directly below the last blender row.
		tcvField.setBounds(265, labelH + border + numOfBlenders * rowH, 75, rowH);
		tcvField.addMouseListener(this);
		add(tcvField);

		oldTCVField = new JLabel( String.format("%.2f",(oldTCV/100.0f)), SwingConstants.TRAILING  );
		oldTCVField.setOpaque(true);
		oldTCVField.setFont(KEY_FONT);
		oldTCVField.setBorder(BorderFactory.createEtchedBorder());
		oldTCVField.setBounds(340, labelH + border + numOfBlenders * rowH, voltFieldX, rowH);
		oldTCVField.addMouseListener(this);
		add(oldTCVField);

		newTCVField = new JLabel();
		newTCVField.setOpaque(true);
		newTCVField.setFont(KEY_FONT);
		newTCVField.setBorder(BorderFactory.createEtchedBorder());
		newTCVField.setBounds(425, labelH + border + numOfBlenders * rowH, voltFieldX, rowH);
		newTCVField.setHorizontalAlignment(SwingConstants.TRAILING);

		tcvField.setBackground(LBLUE);
		oldTCVField.setBackground(LBLUE);
		newTCVField.setBackground(LBLUE);
		// Taking focus un-highlights any selected blender row and sets selection to -1, so keypad
		// input goes to the TCV value.
		newTCVField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent event) {
				if (selection >= 0) {
					idField[selection].setBackground(LBLUE);
					oldVoltField[selection].setBackground(LBLUE);
					newVoltField[selection].setBackground(LBLUE);
				}
				selection = -1;
				tcvField.setBackground(WHITE);
				oldTCVField.setBackground(WHITE);
				newTCVField.setBackground(WHITE);
				VoltageTCVControl.this.repaint();
			}

			@Override
			public void focusLost(FocusEvent event) {
				tcvField.setBackground(LBLUE);
				oldTCVField.setBackground(LBLUE);
				newTCVField.setBackground(LBLUE);
				VoltageTCVControl.this.repaint();
			}
		});
		newTCVField.setFocusable(true);
		newTCVField.addMouseListener(this);
		newTCVField.addKeyListener(this);
		add(newTCVField);
	}

	/**
	 * Gives the same listener to the base class for the blender download and cancel, and keeps it
	 * here for setTCVVoltage. tcvListener is set only by this method.
	 */
	public void setListener(Listener tcvListener) {
		super.setListener(tcvListener);
		this.tcvListener = tcvListener;
	}

	@Override
	public void downloadButton_Clicked() {
		// Sends the TCV only when its text is non-empty and the value lies in 0..1000, then always
		// runs the base download.
		if (!newTCVField.getText().equals("") && newTCV > -1 && newTCV <= 1000) {
			tcvListener.setTCVVoltage(newTCV);
		}
		super.downloadButton_Clicked();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		Component component = event.getComponent();
		if (component == tcvField
				|| component == oldTCVField
				|| component == newTCVField)
		{
			newTCVField.requestFocus();
		} else {
			super.mouseClicked(event);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		// Runs after the base handler, which leaves digits and CE alone while selection is -1,
		// including before any row is selected. Digits wrap like blender voltages: 95 then 7 gives
		// 957, and then 3 gives 9573 % 1000 = 573. The >> button matches no key here, so it does
		// not change the TCV.
		if (this.selection == -1) {
			String actionCommand = event.getActionCommand();
			if ("clear".equals(actionCommand)) {
				newTCV = 0;
				newTCVField.setText("");
			} else {
				for (int i=0; i<keyButton.length; i++) {
					if (event.getSource() == keyButton[i]) {
						int newTCVValue = 10 * newTCV + i;
						if (newTCVValue > maxValue) {
							newTCVValue %= maxValue;
						}
						if (newTCVValue < minValue) {
							newTCVValue = minValue;
						}
						newTCV = newTCVValue;
						newTCVField.setText(String.format("%.2f", newTCV/100.0f  ));
						break;
					}
				}
			}
		}
	}

	/**
	 * Adds setTCVVoltage, which receives the typed TCV in hundredths, to the base callbacks.
	 */
	public interface Listener extends VoltageControl.Listener {
		void setTCVVoltage(int tcv);
	}
}
