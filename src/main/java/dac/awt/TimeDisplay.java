/*
 * A read-only numeric field holding one part of a time: 12-hour hours (mode 0), 24-hour hours
 * (mode 1) or minutes (MINUTES). Typed characters are swallowed, so only increment, decrement, the
 * arrow keys and setTime change the value. Each of these passes through clamp, which keeps the
 * value within the current mode's range.
 */
package dac.awt;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

class TimeDisplay extends JFormattedTextField implements KeyListener {

    private static final long serialVersionUID = 1953844798600473216L;

    static final int MINUTES = 2;

    // 0 = 12 hour AM/PM hours, 1 = 24 hour hours, MINUTES = minutes
    private int mode;

    private static DefaultFormatterFactory factory;

    static {
        // Shared by every minutes field; it allows exactly two integer digits, so 5 displays as
        // 05.
        NumberFormat fmt = NumberFormat.getIntegerInstance();
        fmt.setMinimumIntegerDigits(2);
        fmt.setMaximumIntegerDigits(2);

        factory = new DefaultFormatterFactory(
            new NumberFormatter(fmt),
            new NumberFormatter(fmt) );
    }

    TimeDisplay(int mode) {
        super((mode == MINUTES)?factory:null);

        setMode(mode);

        if (mode == 0) {
            // default to 12:00
            // setTime will constrain this to the
            // correct range for the mode.
            setTime(12);
        } else {
            // default to 00:00
            // setTime will constrain this to the
            // correct range for the mode
            setTime(0);
        }

        addKeyListener(this);
    }

    /**
     * An out-of-range value is replaced by the mode's default rather than wrapped: 13 in mode 0
     * becomes 12, 24 in mode 1 becomes 0, and 60 in minutes becomes 0.
     */
    private int clamp(int time) {

        if (mode == 0) {
            if (time < 1 || time > 12) {
                time = 12;
            }
        } else if (mode == 1) {
            if (time < 0 || time > 23) {
                time = 0;
            }
        } else {
            if (time < 0 || time > 59) {
                time = 0;
            }
        }

        return time;
    }

    /**
     * Wraps below the low end: in mode 0, 1 goes to 12; in mode 1, 0 goes to 23; in minutes, 0
     * goes to 59.
     */
    public void decrement() {
        int time = getTime();

        if (mode == 0) {
            if (--time <= 0) {
                time = 12;
            }
        } else if (mode == 1) {
            if (--time < 0) {
                time = 23;
            }
        } else {
            if (--time < 0) {
                time = 59;
            }
        }
        setTime(time);
    }

    public int getTime() {
        // Casts the stored value to Number and clamps it again on the way out.
        return clamp(((Number) getValue()).intValue());
    }

    public void setTime(int time) {
        setValue(clamp(time));
    }

    public void increment() {
        int time = getTime();

        if (mode == 0) {
            if (++time > 12) {
                time = 1;
            }
        } else if (mode == 1) {
            if (++time >= 24) {
                time = 0;
            }
        } else {
            if (++time >= 60) {
                time = 0;
            }
        }
        setTime(time);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only a change between modes 0 and 1 does anything. The new mode is stored before setTime, so
     * clamp checks the converted hour against the new range. Examples: 3 PM becomes 15 and 12 AM
     * becomes 0; going back, 15 becomes 3 and 0 becomes 12.
     */
    public void toggleMode(int mode, boolean am) {

        if ((this.mode == 0) && (mode == 1)) {
            int time = getTime();

            if (!am && time < 12) {
                time += 12;
            } else if (am && time == 12) {
                time = 0;
            }
            setMode(mode);
            setTime(time);
        } else if ((this.mode == 1) && (mode == 0)) {
            int time = getTime();

            if (time > 12) {
                time -= 12;
            } else if (time == 0) {
                time += 12;
            }
            setMode(mode);
            setTime(time);
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
        // Consuming every typed character keeps the text from being edited by hand.
        event.consume();
    }

    public void keyPressed(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.VK_UP:
            increment();
            break;
        case KeyEvent.VK_DOWN:
            decrement();
            break;
        default:
            // consume all other key presses
            event.consume();
        }
    }
}
