/*
 * Lets a user pick a date and minute with five spinners for year, month, day, hour and minute, all
 * backed by one shared Calendar. setTime loads a millisecond time into the spinners, and getTime
 * rebuilds one from them; both overwrite that Calendar, so seconds and milliseconds are always
 * zero in the result. The panel listens to its own year and month spinners. On each change it
 * recomputes the month's length, including the leap-year February, and clamps the day to it. Every
 * spinner but year uses a non-editable display, so those values change only through the arrows.
 */
package dac.screens.trend;

import com.tiinc.GBC;

import dac.G2Prefs;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SIMPLE APPROACH TO PICKING A DATE
 */
public class CBCDatePicker extends JPanel implements ChangeListener {

	private static final long serialVersionUID = 5891662352320684246L;

	private final String[] monthNames = { "January", "February", "March",
			"April", "May", "June", "July", "August", "September", "October",
			"November", "December" };

	/**
	 * February is listed as 28; setTime and stateChanged add one day in a leap year.
	 */
	private final int[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	/**
	 * Entry i is hour i written with two digits, so a list index doubles as the hour of day in
	 * both setTime and getTime.
	 */
	private final String[] dayHours24 = { "00", "01", "02", "03", "04", "05",
			"06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16",
			"17", "18", "19", "20", "21", "22", "23" };

	protected final String[] dayHours12 = { "12", "01", "02", "03", "04", "05",
			"06", "07", "08", "09", "10", "11", "12", "01", "02", "03", "04",
			"05", "06", "07", "08", "09", "10", "11" };

	/**
	 * Shared scratch calendar: setTime and getTime overwrite it, and stateChanged uses it only for
	 * its leap-year test.
	 */
	private final Calendar cal = Calendar.getInstance();

	private final JSpinner year;
	private final JSpinner month;
	private final JSpinner day;
	private final JSpinner hour;
	private final JSpinner min;

	/**
	 * Create a panel for date and time
	 * 
	 * @param time
	 */
	public CBCDatePicker(long time) {
		super(new GridBagLayout());
		JPanel datePanel = new JPanel(null);
		datePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		datePanel.setLayout(new BoxLayout(datePanel, BoxLayout.LINE_AXIS));
		JPanel timePanel = new JPanel(new FlowLayout());
		Font buttonFont = G2Prefs.BUTTON_FONT;
		// XOR toggles the bold bit, so a plain button font becomes bold and an already bold one
		// becomes plain.
		Font boldFont = buttonFont.deriveFont(buttonFont.getStyle()
				^ Font.BOLD);

		SpinnerListModel monthModel = new SpinnerListModel(monthNames);
		month = new JSpinner(monthModel);
		month.setFont(boldFont);
		// A DefaultEditor shows the value in a non-editable field, so only the arrows change it.
		month.setEditor(new JSpinner.DefaultEditor(month));
		// Month and year carry the listener because only they change the number of days; day, hour
		// and minute do not.
		month.addChangeListener(this);

		int monthIndex = cal.get(Calendar.MONTH);
		// The starting maximum comes from the current month; setTime at the end of the constructor
		// replaces it.
		SpinnerNumberModel dayModel = new SpinnerNumberModel(1, 1,
				monthDays[monthIndex], 1);
		day = new JSpinner(dayModel);
		day.setFont(boldFont);
		day.setEditor(new JSpinner.DefaultEditor(day));

		SpinnerListModel hourModel = new SpinnerListModel(dayHours24);
		hour = new JSpinner(hourModel);
		hour.setFont(boldFont);
		hour.setEditor(new JSpinner.DefaultEditor(hour));

		SpinnerNumberModel minModel = new SpinnerNumberModel(0, 0, 59, 1);
		min = new JSpinner(minModel);
		min.setFont(boldFont);
		min.setEditor(new JSpinner.DefaultEditor(min));

		int currentYear = cal.get(Calendar.YEAR);
		// Years run from fifteen before to five after the current year.
		SpinnerNumberModel yearModel = new SpinnerNumberModel(currentYear,
				currentYear - 15, currentYear + 5, 1);
		year = new JSpinner(yearModel);
		year.setFont(boldFont);
		// The #### pattern shows the year without a grouping separator.
		year.setEditor(new JSpinner.NumberEditor(year, "####"));
		year.addChangeListener(this);

		datePanel.add(year);
		datePanel.add(new JLabel(" / "));
		datePanel.add(month);
		datePanel.add(new JLabel(" / "));
		datePanel.add(day);

		timePanel.add(hour);
		timePanel.add(new JLabel(" : "));
		timePanel.add(min);

		add(datePanel, new GBC(0, 0).setHorizFill().setAnchor(GBC.NORTH));
		add(timePanel, new GBC(0, 1).setHorizFill().setAnchor(GBC.NORTH)
				.setWeight(0.0, 1.0));
		// Runs last because it needs every spinner built; setting year and month here also fires
		// stateChanged.
		setTime(time);
	}

	public CBCDatePicker() {
		this(System.currentTimeMillis());
	}

	public CBCDatePicker(Calendar cal) {
		this(cal.getTimeInMillis());
	}

	/**
	 * Fields are set year first, then month, then the day maximum, then the day, so a leap-year 29
	 * February fits before the day value is set.
	 */
	public void setTime(long time) {
		cal.setTimeInMillis(time);
		int yearValue = cal.get(Calendar.YEAR);
		year.setValue(yearValue);
		int monthIndex = cal.get(Calendar.MONTH);
		month.setValue(monthNames[monthIndex]);
		int maxDays = monthDays[monthIndex];
		if (cal instanceof GregorianCalendar) {
			if (((GregorianCalendar) cal).isLeapYear(yearValue)
					&& (monthIndex == 1))
				maxDays++;
		}
		((SpinnerNumberModel) day.getModel()).setMaximum(maxDays);
		day.setValue(cal.get(Calendar.DATE));
		int hourIndex = cal.get(Calendar.HOUR_OF_DAY);
		hour.setValue(dayHours24[hourIndex]);
		min.setValue(cal.get(Calendar.MINUTE));
	}

	public long getTime() {
		// Clearing first zeroes seconds and milliseconds, so a time loaded with 30 seconds comes
		// back at the whole minute.
		cal.clear();
		int yearValue = ((SpinnerNumberModel) year.getModel()).getNumber()
				.intValue();
		cal.set(Calendar.YEAR, yearValue);
		// Month names and hour strings are turned back into indexes by list position, which match
		// Calendar's 0-based months and its 0 to 23 hours.
		int monthIndex = Arrays.asList(monthNames).indexOf(month.getValue());
		cal.set(Calendar.MONTH, monthIndex);
		int dayValue = ((SpinnerNumberModel) day.getModel()).getNumber()
				.intValue();
		cal.set(Calendar.DATE, dayValue);
		int hourIndex = Arrays.asList(dayHours24).indexOf(hour.getValue());
		cal.set(Calendar.HOUR_OF_DAY, hourIndex);
		int minuteValue = ((SpinnerNumberModel) min.getModel()).getNumber()
				.intValue();
		cal.set(Calendar.MINUTE, minuteValue);
		return cal.getTimeInMillis();
	}

	/**
	 * Change day limits if a different month or year is selected and fix the
	 * selected day if past new limit.
	 * 
	 * eg. If it's currently 31 of May and you change month to April, it changes
	 * day to 30
	 * 
	 * @param evt
	 */
	@Override
	public void stateChanged(ChangeEvent evt) {
		// Reads the spinners rather than the calendar, since the calendar may still hold values
		// from the last setTime or getTime.
		int yearValue = ((SpinnerNumberModel) year.getModel()).getNumber()
				.intValue();
		int monthIndex = Arrays.asList(monthNames).indexOf(month.getValue());
		int maxDays = monthDays[monthIndex];
		if (cal instanceof GregorianCalendar) {
			if (((GregorianCalendar) cal).isLeapYear(yearValue) && (monthIndex == 1))
				maxDays++;
		}
		((SpinnerNumberModel) day.getModel()).setMaximum(maxDays);
		// Only clamps downward: a day at or below the new maximum keeps its value, while 29
		// February of a leap year becomes 28 when a non-leap year is chosen.
		if (((SpinnerNumberModel) day.getModel()).getNumber().intValue() > maxDays)
			day.setValue(maxDays);
	}

}
