/*
 * Limits how many characters a password field can hold. It installs a document filter that works
 * out the length each insert or replace would produce, and beeps instead of applying any edit that
 * would go over the limit.
 */
package dac.awt;

import java.awt.Toolkit;

import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Construct a size limited password field.
 */
public class SizedPasswordField extends JPasswordField {
	private static final long serialVersionUID = 6870958898394891098L;

	/**
	 * The maximum size of the password.
	 */
	private final int size;

	/**
	 * Construct a size limited password field.
	 * 
	 * @param size
	 *            The maximum size of the password.
	 */
	public SizedPasswordField(int size) {
		// Negative limits become 0, which the filter treats as no limit. The filter belongs to the
		// current document only.
		this.size = Math.max(0, size);

		if (getDocument() instanceof AbstractDocument) {
			((AbstractDocument) getDocument())
					.setDocumentFilter(new DocumentFilter() {
						@Override
						public void insertString(FilterBypass fb, int offset,
								String string, AttributeSet attr)
								throws BadLocationException {

							int newLength = fb.getDocument().getLength()
									+ string.length();

							if (SizedPasswordField.this.size > 0
									&& newLength > SizedPasswordField.this.size) {
								Toolkit.getDefaultToolkit().beep();
							} else {
								super.insertString(fb, offset, string, attr);
							}
						}

						@Override
						public void replace(FilterBypass fb, int offset,
								int length, String string, AttributeSet attr)
								throws BadLocationException {

							// A replace removes length characters first, and a null string means a
							// pure deletion. An edit that would overflow is refused whole rather
							// than cut short: with a limit of 8 and 6 characters present, pasting
							// 3 is rejected entirely.
							int newLength = fb.getDocument().getLength() - length;
							if (string != null) {
								newLength += string.length();
							}

							if (SizedPasswordField.this.size > 0
									&& newLength > SizedPasswordField.this.size) {
								Toolkit.getDefaultToolkit().beep();
							} else {
								super.replace(fb, offset, length, string, attr);
							}
						}
					});
		}
	}
}
