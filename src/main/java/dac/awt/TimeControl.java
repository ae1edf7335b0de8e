/*
 * Builds a Swing time picker from two TimeDisplay fields, four +/- buttons, a colon and a
 * clickable mode label, placed by fixed bounds on a transparent panel. The buttons and the up/down
 * keys inside each field change hours and minutes through TimeDisplay, while clicks on the label
 * cycle through AM, PM and 24-hour display. The mode and am fields and the label text are kept in
 * step by setMode, both setTime overloads and the click handler. getTime reads the label text and
 * both field values to compute minutes since midnight, and setTime goes the other way.
 */
package dac.awt;

import dac.G2Prefs;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Listens to its own four buttons for action events and to the mode label for mouse events; init
 * registers both.
 */
public class TimeControl extends JPanel implements ActionListener, MouseListener {

    private static final long serialVersionUID = 2654675770125918564L;

    // length of text field to show time with mode
    public static final int LEN_TIME = 8;
    public static final int LEN_24HR_TIME = 5;
    public static final String AM = "AM";
    public static final String PM = "PM";
    /**
     * Label text in 24-hour mode; getTime compares the label against it case-insensitively, while
     * setMode and toggleMode write the same text as a literal.
     */
    private static final String ZULU = "24HR";

    /**
     * Action commands are set on the buttons in init and dispatched in actionPerformed, so each
     * string must match in both places.
     */
    private static final String ACTION_INC_HOUR = "inc-hour";
    private static final String ACTION_DEC_HOUR = "dec-hour";
    private static final String ACTION_INC_MIN = "inc-min";
    private static final String ACTION_DEC_MIN = "dec-min";

    // buttons for Hours field
    private JButton hourAdd;
    private JButton hourSub;
    // buttons for Minutes field
    private JButton minAdd;
    private JButton minSub;
    // text field for hours
    private TimeDisplay hourField;
    // text field for minutes
    private TimeDisplay minField;
    // displays the mode
    private JLabel amLabel;
    // time delimiter
    private JLabel colonDelim;


    // state variables: mode 0 = 12 hour AM/PM display, 1 = 24 hour display
    private int mode = 0;
    /**
     * Handed to TimeDisplay.toggleMode so the hour can be converted when switching between 12-hour
     * and 24-hour display.
     */
    private boolean am = true;

    public TimeControl() {
        // A null layout manager means every child is placed only by the setBounds calls in init.
        super(null);

        // Make panel transparent
        setOpaque(false);

        // Initialize the control
        init();
    }

    private void init() {

        // hours
        hourField = new TimeDisplay(0);
        // The hour field starts in mode 0, showing 12; only the minutes field gets the two-digit
        // formatter.
        minField = new TimeDisplay(TimeDisplay.MINUTES);

        hourAdd = new JButton("+");
        hourAdd.setActionCommand(ACTION_INC_HOUR);
        hourAdd.addActionListener(this);
        hourSub = new JButton("-");
        hourSub.setActionCommand(ACTION_DEC_HOUR);
        hourSub.addActionListener(this);

        // minutes
        minAdd = new JButton("+");
        minAdd.setActionCommand(ACTION_INC_MIN);
        minAdd.addActionListener(this);
        minSub = new JButton("-");
        minSub.setActionCommand(ACTION_DEC_MIN);
        minSub.addActionListener(this);

        // colon delimiter
        colonDelim = new JLabel(":");

        // AM/PM
        amLabel = new JLabel(AM);
        amLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        amLabel.setOpaque(false);

        // bounds
        hourField.setBounds(0, 0, 40, 33);
        minField.setBounds(93, 0, 40, 33);
        hourAdd.setBounds(42, 0, 42, 15);
        hourSub.setBounds(42, 18, 42, 15);
        colonDelim.setBounds(86, 0, 5, 33);
        minAdd.setBounds(135, 0, 42, 15);
        minSub.setBounds(135, 18, 42, 15);
        amLabel.setBounds(179, 0, 40, 33);

        // set fonts
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 8);
        hourAdd.setFont(font);
        hourSub.setFont(font);
        minAdd.setFont(font);
        minSub.setFont(font);
        amLabel.setForeground(Color.BLACK);

        add(hourField);
        add(minField);
        add(hourAdd);
        add(hourSub);
        add(colonDelim);
        add(minAdd);
        add(minSub);
        add(amLabel);

        // control the tab traversal as the layout is complicated
        hourField.setNextFocusableComponent(minField);
        minField.setNextFocusableComponent(hourAdd);
        hourAdd.setNextFocusableComponent(hourSub);
        hourSub.setNextFocusableComponent(minAdd);
        minAdd.setNextFocusableComponent(minSub);

        // for toggling the mode
        amLabel.addMouseListener(this);
    }

    public int getMode() {
        return mode;
    }

    // Returns the time in minutes since midnight
    public int getTime() {

        // get the hours
        int hour = hourField.getTime();

        // get minutes
        int minute = minField.getTime();

        // adjust time based on mode
        int time = 0;
        // The branch is chosen by the label text, not by the mode field. Examples: 12:05 AM gives
        // 5, 3:30 AM gives 210, 12:15 PM gives 720 + 15 = 735, and 3:30 PM gives 720 + 210 = 930.
        // A label matching none of the three texts leaves the result 0.
        if (amLabel.getText().equalsIgnoreCase(ZULU)) {
            // hour between 0 - 23
            time = (hour * 60) + minute;

        } else if (amLabel.getText().equalsIgnoreCase(AM)) {
            // hour between 12 - 11
            if (hour == 12) {
                time = minute;
            } else {
                time = (hour * 60) + minute;
            }

        } else if (amLabel.getText().equalsIgnoreCase(PM)) {
            // hour between 1 - 12
            final int PM_OFFSET = 720;
            if (hour == 12) {
                time = PM_OFFSET + minute;
            } else {
                time = PM_OFFSET + ((hour * 60) + minute);
            }
        }
        // return time in minutes pass midnight
        return time;
    }

    public void setFieldBackground(Color bgColor) {
        super.setBackground(bgColor);
        // The two text fields always take G2Prefs.FIELD_BG; bgColor goes only to the panel, the
        // buttons and the labels.
        hourField.setBackground(G2Prefs.FIELD_BG);
        hourAdd.setBackground(bgColor);
        hourSub.setBackground(bgColor);
        colonDelim.setBackground(bgColor);
        minField.setBackground(G2Prefs.FIELD_BG);
        minAdd.setBackground(bgColor);
        minSub.setBackground(bgColor);
        amLabel.setBackground(bgColor);
    }

    public void setFieldFont(Font font) {
        // Only the two text fields change font; the buttons and the mode label keep the fonts set
        // in init.
        hourField.setFont(font);
        minField.setFont(font);
    }

    public void setFieldForeground(Color fgColor) {
        // The text fields take fixed colors rather than fgColor, and the later call on the hour
        // field is the one that takes effect.
        super.setForeground(fgColor);
        hourField.setForeground(G2Prefs.FIELD_FG);
        hourField.setForeground(Color.BLACK);
        minField.setForeground(G2Prefs.FIELD_FG);
        colonDelim.setForeground(fgColor);
        hourAdd.setForeground(fgColor);
        hourSub.setForeground(fgColor);
        minAdd.setForeground(fgColor);
        minSub.setForeground(fgColor);
        amLabel.setForeground(fgColor);
    }

    /**
     * Any mode other than 0 or 1 returns false and changes nothing; asking for the mode already in
     * effect also changes nothing but returns true.
     */
    public boolean setMode(int mode) {

        if (mode != 0 && mode != 1) {
            return false;
        }

        if (mode == 0) {

            if (this.mode == 1) {

                // Leaving 24-hour mode picks AM or PM from the 24-hour hour before converting it.
                // Hour 15 gives PM and shows 3; hour 0 gives AM and shows 12.
                this.mode = mode;
                int hr = hourField.getTime();
                if (hr > 11) {
                    amLabel.setText("PM");
                    am = false;
                } else {
                    amLabel.setText("AM");
                    am = true;

                }
                hourField.toggleMode(0, am);
            }

        } else { // 24 hour mode
            // Entering 24-hour mode converts using the current am flag: 3 with am false becomes
            // 15, and 12 with am true becomes 0.
            if (this.mode == 0) {
                this.mode = mode;
                amLabel.setText("24HR");
                hourField.toggleMode(1, am);
            }
        }
        return true;
    }

    /**
     * Set the time in total_minutes.
     * The display switches to AM/PM mode.
     */
    public boolean setTime(int total_minutes) {

        // 1439 is 23:59; input out of range returns false and leaves the display unchanged.
        if (total_minutes < 0 || total_minutes > 1439) {
            return false;
        }

        // compute hours and minutes
        int hours = total_minutes / 60;
        int minutes = total_minutes % 60;

        // Examples: 0 gives hour 0, shown as 12 AM; 750 gives 12:30 PM with the hour kept at 12;
        // 1439 gives hour 23, shown as 11:59 PM.
        if (hours >= 12) {
            am = false;
            amLabel.setText(PM);
            if (hours > 12) {
                hours -= 12;
            }
        } else {
            am = true;
            amLabel.setText(AM);
            if (hours == 0) {
                hours = 12;
            }
        }

        mode = 0;

        // Because this uses setMode rather than toggleMode, the field's old value is replaced, not
        // converted.
        hourField.setMode(mode);
        hourField.setTime(hours);
        minField.setTime(minutes);

        return true;
    }

    /**
     * Set the time in total_minutes and display mode
     * Valid values for mode are:
     * 0 (AM/PM) or 1 (24 hour)
     */
    public boolean setTime(int total_minutes, int mode) {

        if (total_minutes < 0 || total_minutes > 1439) {
            return false;
        }

        // compute hours and minutes
        int hours = total_minutes / 60;
        int minutes = total_minutes % 60;

        // The mode is stored without the check that setMode makes, and any value other than 0
        // takes the 24-hour branch below.
        this.mode = mode;
        // The hour field's mode must change before its value, because TimeDisplay clamps by mode.
        // Setting 15 while the field is still in 12-hour mode would store 12.
        hourField.setMode(this.mode);

        if (mode == 0) {
            if (hours >= 12) {
                am = false;
                amLabel.setText(PM);
                if (hours > 12) {
                    hours -= 12;
                }
            } else {
                am = true;
                amLabel.setText(AM);
                if (hours == 0) {
                    hours = 12;
                }
            }

            hourField.setTime(hours);
            minField.setTime(minutes);
        } else {
            // The hour is stored as 0 to 23 with no AM/PM adjustment, and am is left as it was.
            amLabel.setText(ZULU);
            hourField.setTime(hours);
            minField.setTime(minutes);
        }
        return true;
    }

    /**
     * Each call moves one step through the cycle AM, PM, 24HR, AM. AM to PM changes only the label
     * and flag, so 3 AM becomes 3 PM. PM to 24HR converts through TimeDisplay, so 3 becomes 15.
     * 24HR back to AM converts and always labels the result AM, so 15 becomes 3 AM.
     */
    private void toggleMode() {

        if (mode == 0) {

            if (am) {
                am = false;
                amLabel.setText(PM);
            } else {
                amLabel.setText("24HR");
                mode = 1;
                hourField.toggleMode(mode, am);
            }

        } else {
            amLabel.setText(AM);
            mode = 0;
            am = true;

            hourField.toggleMode(mode, am);
        }
    }

    /**
     * Produce a string representation of the time.
     */
    public String toString() {
        String ret = "";

        // A leading space pads a one-digit hour. Examples: 3:30 PM renders as " 3:30PM", and in
        // 24-hour mode 15:30 renders as "15:30" with no suffix.
        if (hourField.getTime() < 10) {
            ret += ' ';
        }

        ret += (hourField.getTime() + ":" + minField.getTime());

        if (mode == 0) {

            if (am) {
                ret += AM;
            } else {
                ret += PM;
            }
        }

        return ret;
    }

    /**
     * Empty implementation of the MouseListener interface.
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Empty implementation of the MouseListener interface.
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Empty implementation of the MouseListener interface.
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Empty implementation of the MouseListener interface.
     */
    public void mousePressed(MouseEvent e) {
    }

    /**
     * Changes mode of TimeControl.
     */
    public void mouseReleased(MouseEvent e) {
        // The check limits toggling to events whose source is the mode label.
        if (e.getComponent() == amLabel) {
            toggleMode();
        }
    }

    public void actionPerformed(ActionEvent e) {
       // Each button steps only its own field. TimeDisplay wraps at the ends, so minutes stepping
       // past 59 return to 0 without carrying into the hour.
       String command = e.getActionCommand();

        if (ACTION_INC_HOUR.equals(command)) {
            hourField.increment();
        } else if (ACTION_DEC_HOUR.equals(command)) {
            hourField.decrement();
        } else if (ACTION_INC_MIN.equals(command)) {
            minField.increment();
        } else if (ACTION_DEC_MIN.equals(command)) {
            minField.decrement();
        }
    }
}
