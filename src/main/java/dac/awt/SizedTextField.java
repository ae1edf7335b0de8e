/*
 * Limits how many characters a text field can hold. A document filter on the field's document
 * works out the length each insert or replace would leave, and beeps instead of applying any edit
 * that goes over the limit.
 */
package dac.awt;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Construct a size limited text field.
 */
public class SizedTextField extends JTextField {

    private static final long serialVersionUID = -8225308518092693203L;

    /**
     * Maximum number of characters; zero means unlimited.
     */
    private final int size;

    /**
     * Construct a size limited text field.
     *
     * @param size Maximum number of characters.
     */
    public SizedTextField(int size) {
        // Negative sizes become 0, and the filter treats 0 as unlimited. Only an AbstractDocument
        // can take a filter, and a document set on the field later does not carry this one.
        this.size = Math.max(0, size);

        if (getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) getDocument())
                    .setDocumentFilter(new DocumentFilter() {
                        @Override
                        public void insertString(FilterBypass fb, int offset,
                                String string, AttributeSet attr)
                                throws BadLocationException {

                            // The whole inserted string counts, so typing one character into a
                            // full field of size 10 gives 11 and is refused.
                            int newLength = fb.getDocument().getLength()
                                    + string.length();

                            if (SizedTextField.this.size > 0
                                    && newLength > SizedTextField.this.size) {
                                Toolkit.getDefaultToolkit().beep();
                            } else {
                                super.insertString(fb, offset, string, attr);
                            }
                        }

                        @Override
                        public void replace(FilterBypass fb, int offset,
                                int length, String string, AttributeSet attr)
                                throws BadLocationException {

                            // A replace first removes length characters, and a null string is a
                            // pure deletion that only shrinks the text. An overflowing paste is
                            // refused whole, not truncated.
                            int newLength = fb.getDocument().getLength() - length;
                            if (string != null) {
                                newLength += string.length();
                            }

                            if (SizedTextField.this.size > 0
                                    && newLength > SizedTextField.this.size) {
                                Toolkit.getDefaultToolkit().beep();
                            } else {
                                super.replace(fb, offset, length, string, attr);
                            }
                        }
                    });
        }
    }
}
