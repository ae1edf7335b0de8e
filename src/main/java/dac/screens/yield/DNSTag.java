/*
 * Base for number-showing labels: white, opaque, black text in the shared label font, with
 * subclasses supplying the number through getDisplayValue and marked as IXCField.
 */
package dac.screens.yield;

import dac.G2Prefs;

import java.awt.Color;

import javax.swing.JLabel;

// Label displaying a numeric value
abstract class DNSTag extends JLabel implements IXCField {

	private static final long serialVersionUID = -445302976428464953L;

	public DNSTag() {
		super();

		setFont(G2Prefs.LABEL_FONT);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		setOpaque(true);
	}

	public abstract Number getDisplayValue();
}
