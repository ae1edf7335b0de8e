/*
 * A label styled as a white field with a black border, black text and the shared G2Prefs label
 * font, serving as an IXCField.
 */
package dac.screens.yield;

import dac.G2Prefs;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class XCField extends JLabel implements IXCField {

	private static final long serialVersionUID = 1062195957610281980L;

	public XCField(String name, int alignment) {
		super(name, alignment);
		setFont(G2Prefs.LABEL_FONT);
		setOpaque(true);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
	}
}
