package dac.awt;

import dac.G2Prefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Pop-up calendar of one month, shown by the screens on their glass pane (or on the screen
 * itself). The buttons move one year or one month back or forward. Releasing the mouse on a day
 * makes it the chosen date, hides the panel and then passes the release on to the panel's own
 * MouseListeners with the panel as its source, so a screen knows a date was picked when it gets a
 * release from the panel while the panel is no longer visible.
 * The names given are the 12 month names from January, then 7 day abbreviations from Sunday.
 */
public class DatePanel extends JPanel implements ActionListener, MouseListener {

    private static final long serialVersionUID = -6467170532947452581L;

    private static final String ACTION_PREV_YEAR = "prev-year";
    private static final String ACTION_PREV_MONTH = "prev-month";
    private static final String ACTION_NEXT_MONTH = "next-month";
    private static final String ACTION_NEXT_YEAR = "next-year";

    private static final Color SELECTED_BG = new Color(180, 180, 255);

    private final String[] names;
    // chosen day, always at midnight
    private final Calendar chosen = Calendar.getInstance();
    // first day of the month on show
    private final Calendar shown = Calendar.getInstance();

    private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
    // 6 weeks of 7 days; a label with empty text is outside the month on show
    private final JLabel[] dayLabels = new JLabel[42];

    public DatePanel(String[] names) {
        this(Calendar.getInstance(), names);
    }

    public DatePanel(Calendar initial, String[] names) {
        super(new BorderLayout());
        this.names = names;
        chosen.clear();
        chosen.set(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                initial.get(Calendar.DAY_OF_MONTH));
        init();
        showMonth(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH));
        // Screens place the panel on null layouts with setLocation only, so it sizes itself.
        setSize(getPreferredSize());
    }

    private void init() {
        setBorder(BorderFactory.createLineBorder(Color.BLACK));

        JPanel top = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new GridLayout(1, 2));
        JPanel right = new JPanel(new GridLayout(1, 2));
        left.add(createButton("<<", ACTION_PREV_YEAR));
        left.add(createButton("<", ACTION_PREV_MONTH));
        right.add(createButton(">", ACTION_NEXT_MONTH));
        right.add(createButton(">>", ACTION_NEXT_YEAR));
        monthLabel.setFont(G2Prefs.LABEL_FONT);
        monthLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        top.add(left, BorderLayout.WEST);
        top.add(monthLabel, BorderLayout.CENTER);
        top.add(right, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);

        JPanel grid = new JPanel(new GridLayout(7, 7, 1, 1));
        grid.setBackground(Color.WHITE);
        for (int i = 0; i < 7; i++) {
            JLabel dayName = new JLabel(names[12 + i], SwingConstants.CENTER);
            dayName.setFont(G2Prefs.LABEL_FONT);
            grid.add(dayName);
        }
        for (int i = 0; i < dayLabels.length; i++) {
            dayLabels[i] = new JLabel("", SwingConstants.CENTER);
            dayLabels[i].setFont(G2Prefs.FIELD_FONT);
            dayLabels[i].setOpaque(true);
            dayLabels[i].setBackground(Color.WHITE);
            dayLabels[i].setPreferredSize(new Dimension(30, 20));
            dayLabels[i].addMouseListener(this);
            grid.add(dayLabels[i]);
        }
        add(grid, BorderLayout.CENTER);
    }

    private JButton createButton(String text, String command) {
        JButton button = new JButton(text);
        button.setMargin(new java.awt.Insets(2, 4, 2, 4));
        button.setFont(G2Prefs.BUTTON_FONT);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    private void showMonth(int year, int month) {
        shown.clear();
        shown.set(year, month, 1);
        monthLabel.setText(names[shown.get(Calendar.MONTH)] + " " + shown.get(Calendar.YEAR));
        int first = shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean chosenMonth = shown.get(Calendar.YEAR) == chosen.get(Calendar.YEAR)
                && shown.get(Calendar.MONTH) == chosen.get(Calendar.MONTH);
        for (int i = 0; i < dayLabels.length; i++) {
            int day = i - first + 1;
            dayLabels[i].setText((day >= 1 && day <= days) ? String.valueOf(day) : "");
            dayLabels[i].setBackground(chosenMonth && day == chosen.get(Calendar.DAY_OF_MONTH)
                    ? SELECTED_BG : Color.WHITE);
        }
    }

    /**
     * @return the chosen day at midnight, local time
     */
    public long getTimeInMillis() {
        return chosen.getTimeInMillis();
    }

    public int getYear() {
        return chosen.get(Calendar.YEAR);
    }

    /**
     * @param style 0 MM/DD/YYYY, 1 DD/MM/YYYY, 2 YYYY/MM/DD (SetupData.DATE_*)
     */
    public String formatDate(int style) {
        return formatDate(style, getTimeInMillis());
    }

    /**
     * Formats a time as a date in one of the styles 0 MM/DD/YYYY, 1 DD/MM/YYYY, 2 YYYY/MM/DD;
     * any other style gives MM/DD/YYYY.
     */
    public static String formatDate(int style, long millis) {
        switch (style) {
        case 1:
            return String.format("%1$td/%1$tm/%1$tY", millis);
        case 2:
            return String.format("%1$tY/%1$tm/%1$td", millis);
        default:
            return String.format("%1$tm/%1$td/%1$tY", millis);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int year = shown.get(Calendar.YEAR);
        int month = shown.get(Calendar.MONTH);
        switch (e.getActionCommand()) {
        case ACTION_PREV_YEAR:
            year--;
            break;
        case ACTION_PREV_MONTH:
            month--;
            break;
        case ACTION_NEXT_MONTH:
            month++;
            break;
        case ACTION_NEXT_YEAR:
            year++;
            break;
        }
        // Calendar rolls month -1 and 12 into the year before and after.
        showMonth(year, month);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        JLabel label = (JLabel) e.getComponent();
        // A release on a blank cell picks nothing.
        if (label.getText().isEmpty()) return;
        chosen.clear();
        chosen.set(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH),
                Integer.parseInt(label.getText()));
        showMonth(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH));
        setVisible(false);
        processMouseEvent(SwingUtilities.convertMouseEvent(label, e, this));
    }

    @Override
    public void mouseClicked(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}
}
