/*
 * Shows a three-column panel: eight text labels, a dark strip of sixteen red LEDs in eight rows of
 * two, and painted captions. The power methods only write on/off flags into the LED panel's array
 * and then request a repaint, so painting shows whatever state was set last. Even LED indices sit
 * in the left column and odd ones in the right, both in row index/2, beside the matching label
 * row. The stored software type, 12 unless changed, chooses the alarm LED and the status mapping.
 */
package dac.simulator;

import dac.simulator.events.BlenderEvent;
import dac.simulator.events.StatusEvent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * User interface component for the MPI.
 * Contains REG, NAT, COL, ADD, DMP, ALM, MIX, and HLD labels, component LED's and the ALARMS LED.
 */
public class MPI extends JPanel {
    private static final long serialVersionUID = 4178422972233120139L;

    public static final int OUTPUT = 1;
    public static final int ALARM = 2;

    /**
     * Keeps sixteen on/off flags and paints each as a circle, filled when on and outlined when
     * off, in the foreground colour.
     */
    static private class LEDPanel extends JPanel {
        private static final long serialVersionUID = 1018682243061008388L;
        // state of 16 LEDs
        private final boolean[] index = new boolean[16];

        LEDPanel() {
        }

        @Override
        public void paintComponent(final Graphics g) {
            super.paintComponent(g);
            int ledWidth, ledHeight;
            final int width = getWidth(), height = getHeight();
            // The LED side is a third of the width or an eighth of the height, then clamped to
            // both limits; for a 90 by 400 panel this gives 30, since 400/8 = 50 is larger.
            ledHeight = ledWidth = ((height >= width) ? width / 3 : height / 8);
            if (ledHeight > height / 8) ledWidth = ledHeight = height / 8;
            else if (ledWidth > width / 3) ledWidth = ledHeight = width / 3;

            g.setColor(getForeground());
            for (int i = 0; i < index.length; i++) {
                final int y;

                // Centres each LED in its row of height/8; with height 400 and side 30, row 2
                // starts at (50 - 30) / 2 + 2 * 50 = 110.
                y = (((height / 8) - ledHeight) / 2) + ((i / 2) * (height / 8));
                if (i % 2 == 0) {
                    if (!index[i]) {
                        g.drawOval(0, y, ledWidth, ledHeight);
                    } else {
                        g.fillOval(0, y, ledWidth, ledHeight);
                    }
                } else {
                    if (!index[i]) {
                        g.drawOval(width - ledWidth, y, ledWidth, ledHeight);
                    } else {
                        g.fillOval(width - ledWidth, y, ledWidth, ledHeight);
                    }
                }
            }

        }

        void setLED(final int nLED, final boolean state) {
            index[nLED] = state;
        }
    }

    private LEDPanel middle;
    private int softwareType = 12;

    MPI() {
        super(new GridLayout(1, 3));

        final JLabel reg = new JLabel("REG", SwingConstants.CENTER);
        final JLabel nat = new JLabel("NAT", SwingConstants.CENTER);
        final JLabel col = new JLabel("COL", SwingConstants.CENTER);
        final JLabel add = new JLabel("ADD", SwingConstants.CENTER);
        final JLabel dmp = new JLabel("DMP", SwingConstants.CENTER);
        final JLabel alm = new JLabel("ALM", SwingConstants.CENTER);
        final JLabel mix = new JLabel("MIX", SwingConstants.CENTER);
        final JLabel hld = new JLabel("HLD", SwingConstants.CENTER);
        final Font labelFont = new Font("SansSerif", Font.BOLD, 14);
        reg.setFont(labelFont);
        nat.setFont(labelFont);
        col.setFont(labelFont);
        add.setFont(labelFont);
        dmp.setFont(labelFont);
        alm.setFont(labelFont);
        mix.setFont(labelFont);
        hld.setFont(labelFont);
        final JPanel left = new JPanel(new GridLayout(8, 1));
        left.setBackground(new Color(230, 230, 230));
        left.add(reg);
        left.add(nat);
        left.add(col);
        left.add(add);
        left.add(dmp);
        left.add(alm);
        left.add(mix);
        left.add(hld);

        final JPanel right = new JPanel() {
            private static final long serialVersionUID = -1821691276991524272L;

            @Override
            public void paintComponent(final Graphics g_) {
                super.paintComponent(g_);
                final Graphics2D g = (Graphics2D) g_.create();

                g.setColor(Color.black);
                // The baselines fall at the vertical middle of the sixth, seventh and eighth rows,
                // beside the matching LEDs.
                g.drawString("C", 5, 2 + (getHeight() * 6) / 8 - (getHeight() / 16));
                g.drawString("A", 5, 2 + (getHeight() * 7) / 8 - (getHeight() / 16));
                g.drawString("R", 5, getHeight() - (getHeight() / 16));

                // Moving the origin to the bottom edge and turning a quarter turn makes the text
                // run upward, with x measured up from the bottom and y across the width.
                g.translate(0, getHeight());
                g.rotate(-Math.PI / 2.0);
                g.drawString("LOCKED OUT", getHeight() / 16, (getWidth() / 5) * 4);

                final Font f = g.getFont();
                g.setFont(f.deriveFont(f.getStyle(), 22F));
                g.drawString("ALARMS", (getHeight() / 2) + 10, getWidth() / 2);
                g.dispose();
            }
        };
        right.setFont(labelFont);
        right.setBackground(new Color(230, 230, 230));

        middle = new LEDPanel();
        middle.setBackground(new Color(20, 20, 20));
        middle.setForeground(Color.RED);

        add(left);
        add(middle);
        add(right);
        setBackground(Color.WHITE);
    }

    void setSoftwareType(final int softwareType) {
        this.softwareType = softwareType;
    }

    /**
     * Clears left-column LEDs 0 to 14 and right-column LEDs 1, 3, 5 and 7, leaving 9, 11, 13 and
     * 15 as they were, then lights one LED for the component.
     */
    void powerComponentLED(final int component) {
        int i = 0, n;

        // Turn off component LED's, alternate rows.
        for (n = 0; n < 8; i++, n++) {
            middle.setLED((i * 2), false);
        }
        for (; n < 12; i++, n++) {
            middle.setLED(((i - 8) * 2) + 1, false);
        }

        if (component != BlenderEvent.NO_COMPONENT) {
            // Components 0 to 7 map to the left column at 2 * component; higher ones go to the
            // right column, so component 10 lights (10 - 8) * 2 + 1 = 5.
            int ledPosition;
            // turn on the correct LED:
            if (component < 8) {// even
                ledPosition = component * 2;
            } else {// odd
                ledPosition = ((component - 8) * 2) + 1;
            }
            middle.setLED(ledPosition, true);
        }
        middle.repaint();
    }

    /**
     * The alarm LED is 9 for software type 4 and 15 otherwise; it goes off when the flag is zero
     * or has bit 0x80 set, so 0x81 turns it off while 0x01 turns it on.
     */
    void powerAlarmLED(final int alarmFlag) {
        final int alarmLED = (softwareType == 4) ? 9 : 15;

        // Set ALARMS LED.
        if (alarmFlag == 0x00 || ((alarmFlag & 0x80) == 0x80)) {
            middle.setLED(alarmLED, false);
        } else {
            middle.setLED(alarmLED, true);
        }

        middle.repaint();
    }

    /**
     * For type 4 the left column shows states 14 down to 8 and then state 0, and the right column
     * keeps its flags; other types show states 0 to 7 on the left and 8 to 15 on the right.
     */
    void powerOutputStatusLEDs(final StatusEvent event) {
        if (softwareType == 4) {
            middle.setLED(0, event.getState(14) == 1);
            middle.setLED(2, event.getState(13) == 1);
            middle.setLED(4, event.getState(12) == 1);
            middle.setLED(6, event.getState(11) == 1);
            middle.setLED(8, event.getState(10) == 1);
            middle.setLED(10, event.getState(9) == 1);
            middle.setLED(12, event.getState(8) == 1);
            middle.setLED(14, event.getState(0) == 1);
        } else {
            for (int i = 0; i < 8; i++) {
                middle.setLED(i * 2, event.getState(i) == 1);
            }
            for (int i = 0; i < 8; i++) {
                middle.setLED((i * 2) + 1, event.getState(8 + i) == 1);
            }
        }
        middle.repaint();
    }
}
