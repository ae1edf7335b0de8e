/*
 * Provides a text field for decimal numbers with separate limits on the digits before and after
 * the separator. keyTyped counts the digits typed on each side and rejects extra digits, a second
 * separator and other characters with a beep. setText rebuilds the text and resets those counters,
 * so typing continues from the new content. fromLong and toLong treat the value as a whole number
 * whose last rightMax digits are the fraction, while getValue and setValue convert through the
 * displayed text as a double.
 */
package dac.awt;

import dac.util.Util;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
 * The SizedRealField implements a Real (with decimal point) text field that
 * supports a specific number of character positions.
 */
public class SizedRealField extends JTextField implements KeyListener {

    private static final long serialVersionUID = 944510752045770200L;

    /**
     * Has a separator been entered?
     */
    boolean separatorEntered = false;

    /**
     * The separator character used by this class for fractional numbers.
     */
    char separator = '.';

    /**
     * The left maximum of positions.
     */
    final int leftMax;

    /**
     * The number of left positions entered.
     */
    int leftCount = 0;

    /**
     * The right maximum of positions.
     */
    final int rightMax;

    /**
     * The number of right positions entered.
     */
    int rightCount = 0;

    /**
     * Construct a SizedRealField with positions on either side of the decimal
     * point.
     *
     * @param left The maximum number of left side positions.
     * @param right The maximum number of right side positions.
     */
    public SizedRealField(int left, int right) {
        leftMax = left;
        rightMax = right;
        // The field listens to its own keys so that keyTyped can count and filter each character
        // before it is inserted.
        addKeyListener(this);
    }

    /**
     * Set the value associated with this field to that represented by the input
     * String. The last rightMax digits form the fractional part. Check to
     * ensure that enough positions exist in the field for this text. If not,
     * remove the positions starting with the leftmost one from the input.
     *
     * @param s The value associated with this field.
     */
    public void fromLong(String s) {
        // need to reset the positions in the text field
        // remove the appropriate number of characters from the left
        // add a zero to the end if necessary

        String t = s.trim();
        // The digits are split so that the last rightMax become the fraction. With leftMax 5 and
        // rightMax 2, "7" becomes 0 with a zero-padded fraction, "12345" becomes 123.45, and
        // "12345678" keeps only its rightmost seven digits as 23456.78.
        int len = t.length();

        if (len <= rightMax) {
            t = "0" + separator + Util.pad(t, rightMax, '0', false);
            // Every branch goes through setText, so the position counters are updated along with
            // the text.
            setText(t);
        } else if (len <= leftMax + rightMax && len > rightMax) {
            t = t.substring(0, len - rightMax)
                    + separator + t.substring(len - rightMax, len);
            setText(t);
        } else {                  // len > leftMax + rightMax
            t = t.substring(len - (leftMax + rightMax), len - rightMax)
                    + separator + t.substring(len - rightMax, len);
            setText(t);
        }
    }

    /**
     * Set the value associated with this field to that represented by the input
     * long. Rightmost decimal positions are taken first, then leftmost
     * positions are taken until the fractional positions have been set.
     *
     * @param l The value associated with this field.
     */
    public void fromLong(long l) {
        // The long is turned into its decimal digits and placed by the string version.
        fromLong(Long.toString(l));
    }

    /**
     * Set the text that appears in this field. Parse the input string to
     * determine the location of the decimal point and update the position
     * counters accordingly.
     *
     * @param s The text.
     */
    @Override
    public void setText(String s) {
        int len;
        int pdigit;            // position of decimal point
        StringBuilder sb;   // string buffer for ascii string of long
        String t = s.trim();

        // Blank input clears the text and all counters.
        if (t.length() == 0) {
            clear();
            return;
        }

        sb = new StringBuilder(leftMax + rightMax);

        len = t.length();
        pdigit = t.indexOf(separator);

        // Without a separator, every character counts as an integer digit. Util.pad fits each part
        // to its limit, and the joined result is trimmed before display.
        if (pdigit == -1) {     // no decimal point
            sb.append(Util.pad(t, leftMax, ' ', false));
            if (rightMax > 0) {
                sb.append(separator);
                sb.append(Util.pad("", rightMax, '0', false));
            }
            separatorEntered = rightMax > 0;
            leftCount = len;
            rightCount = 0;
        } else if (pdigit == len - 1) { // trailing decimal point
            sb.append(Util.pad(t.substring(0, pdigit), leftMax, ' ', false));
            sb.append(separator);
            sb.append(Util.pad("", rightMax, '0', false));
            // A trailing separator keeps the flag set, so the next typed digit counts toward the
            // fraction.
            separatorEntered = true;
            leftCount = pdigit;
            rightCount = 0;
        } else {
            sb.append(Util.pad(t.substring(0, pdigit), leftMax, ' ', false));
            sb.append(separator);
            sb.append(Util.pad(t.substring(pdigit + 1, len), rightMax, '0',
                    true));
            separatorEntered = true;
            leftCount = pdigit;
            // When fraction digits are present, the fraction is treated as full, so keyTyped
            // rejects any further fraction digit until one is deleted.
            rightCount = rightMax;
        }

        t = sb.toString().trim(); // get the new String

        super.setText(t);
    }

    /**
     * Get the long associated with this text.
     *
     * @return The long's value.
     */
    public long toLong() {
        long l = 0;
        String sl;
        // The integer and fraction parts are padded by the same rules as in setText and joined
        // without the separator, then parsed as one whole number.
        String t = super.getText().trim();
        // the text field may have not enough free places or too few

        StringBuilder sb = new StringBuilder(leftMax + rightMax);
        // string buffer for ascii string of long
        int pdigit = t.indexOf(separator); // position of decimal point

        int len = t.length();
        if (pdigit == -1) {                // no decimal point
            sb.append(Util.pad(t, leftMax, ' ', false));
            sb.append(Util.pad("", rightMax, '0', false));
        } else if (pdigit == len - 1) {    // trailing decimal point
            sb.append(Util.pad(t.substring(0, pdigit), leftMax, ' ', false));
            sb.append(Util.pad("", rightMax, '0', false));
        } else {
            sb.append(Util.pad(t.substring(0, pdigit), leftMax, ' ', false));
            sb.append(Util.pad(t.substring(pdigit + 1, len), rightMax, '0',
                    true));
        }

        sl = sb.toString();

        sl = sl.trim();

        try {
            l = Long.parseLong(sl);
        } catch (NumberFormatException nfe) {
            // Text that does not parse, including empty text, yields 0.
            l = 0;
        }

        return (l);
    }

    /**
     * @return double representation of the entered value
     */
    public double getValue() {
        double result = 0;
        try {
            // The displayed text is parsed directly; unparsable or empty text gives 0.
            result = Double.parseDouble(getText().trim());
        } catch (NumberFormatException nfe) {
            result = 0;
        }
        return (result);
    }

    /**
     * @param n the value to display
     */
    public void setValue(double n) {
        // The double's string form goes through setText, which lays it out with Util.pad and sets
        // the counters.
        setText(Double.toString(n));
    }

    /**
     * Clear the text in this field.
     */
    public void clear() {
        // Bypasses the overridden setText so that the counters can be zeroed directly.
        super.setText("");
        leftCount = 0;
        rightCount = 0;
        separatorEntered = false;
    }

    /**
     * Handle a key released event. This has no effect.
     *
     * @param e The Key event.
     */
    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Handle a key typed event. This handles digits by counting positions in
     * the field, and tracks decimal points and backspaces. Other keys, and
     * digits or decimal points that do not fit, are rejected with a beep.
     *
     * @param e The Key event.
     */
    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Digits count toward the side the separator flag selects. When that side is full, the
        // event is consumed, which keeps the character out of the text.
        if (Character.isDigit(c)) {
            if (separatorEntered == true) {    // fractional
                if (rightCount < rightMax) {
                    rightCount++;
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    e.consume();
                }
            } else {                           // integer
                if (leftCount < leftMax) {
                    leftCount++;
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    e.consume();
                }
            }
        } else {
            switch (Character.toUpperCase(c)) { // non-digit character
                // The first separator switches counting to the fraction side, and a second one is
                // refused.
                case '.':                         // a decimal point
                case 'n':
                    if (separatorEntered == true) {
                        Toolkit.getDefaultToolkit().beep();
                        e.consume();
                    } else {
                        separatorEntered = true;
                    }
                    break;
                // Backspace always passes through. In the fraction it uncounts one digit, and when
                // no fraction digits are left it is taken as deleting the separator itself.
                case '\b':                        // a Back Space
                    if (separatorEntered == true) {  // fractional
                        if (rightCount > 0) {
                            rightCount--;
                        } else {
                            separatorEntered = false;
                        }
                    } else {                       // integer
                        if (leftCount > 0) {
                            leftCount--;
                        }
                    }
                    // process normally
                    break;
                // Any other character, including letters, signs and spaces, is consumed with a
                // beep.
                default:                            // other key
                    Toolkit.getDefaultToolkit().beep();
                    e.consume();
                    break;
            }
        }
    }

    /**
     * Handle a key pressed event. This has no effect.
     *
     * @param e The Key event.
     */
    @Override
    public void keyPressed(KeyEvent e) {
    }
}
