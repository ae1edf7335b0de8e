/*
 * Tests DatePanel, built from a Calendar and 19 display names. The first test checks that the time
 * of day is dropped and that formatDate gives month-first (style 0), day-first (1) and year-first
 * (2) dates, both for the panel's date and for given milliseconds. The second test moves back one
 * month with the "<" button and releases the mouse on a day label. It checks that the panel sets
 * that date at midnight, hides itself and only then passes the release to its own mouse listeners.
 */
package dac.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class DatePanelTest {

    /**
     * Twelve month names, then seven day abbreviations starting with Sunday.
     */
    private static final String[] NAMES = { "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December",
            "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    @Test
    void chosenDayIsMidnightAndFormatsInTheThreeStyles() {
        DatePanel panel = new DatePanel(new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 35), NAMES);

        // The 14:35 given to the constructor is dropped: the panel holds midnight of the same day.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5).getTimeInMillis(), panel.getTimeInMillis());
        assertEquals(2026, panel.getYear());
        assertEquals("03/05/2026", panel.formatDate(0));
        assertEquals("05/03/2026", panel.formatDate(1));
        assertEquals("2026/03/05", panel.formatDate(2));
        // The static formatDate uses only the milliseconds passed in; 23:59 stays on the 31st and
        // does not roll over.
        long later = new GregorianCalendar(2025, Calendar.DECEMBER, 31, 23, 59).getTimeInMillis();
        assertEquals("12/31/2025", DatePanel.formatDate(0, later));
        assertEquals("31/12/2025", DatePanel.formatDate(1, later));
        assertEquals("2025/12/31", DatePanel.formatDate(2, later));
    }

    @Test
    void clickOnADayInThePreviousMonthSetsTheDateHidesThePanelAndReachesItsListeners() {
        DatePanel panel = new DatePanel(new GregorianCalendar(2026, Calendar.JANUARY, 10), NAMES);
        panel.setVisible(true);
        List<Boolean> visibleWhenHeard = new ArrayList<>();
        // Records whether the panel was visible when the release arrived, and requires that the
        // event names the panel, not the clicked label, as its component.
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                assertSame(panel, e.getComponent());
                visibleWhenHeard.add(panel.isVisible());
            }
        });

        // "<" from January shows December of the year before
        ((AbstractButton) find(panel, "<")).doClick();
        JLabel day = (JLabel) find(panel, "31");
        // A release at (2, 2) with one click and no popup trigger, dispatched straight to the
        // label.
        day.dispatchEvent(new MouseEvent(day, MouseEvent.MOUSE_RELEASED, 0L, 0, 2, 2, 1, false));

        // Exactly one release reached the listener, and the panel was already hidden when it did.
        assertEquals(List.of(false), visibleWhenHeard);
        assertFalse(panel.isVisible());
        assertEquals("2025/12/31", panel.formatDate(2));
        assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 31).getTimeInMillis(), panel.getTimeInMillis());
    }

    /**
     * Depth-first search for the first label or button whose text equals text; returns null when
     * nothing matches.
     */
    private static Component find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && text.equals(((JLabel) child).getText())
                    || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
