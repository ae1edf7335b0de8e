/*
 * Side panel for Query mode that lets the user pick a start and an end by year, month, day and
 * hour, then asks the viewer for up to 1000 records in that range. The single Calendar field is
 * first set to today's midnight and then one day later to fill the initial selections. It is then
 * reused on each query to turn the selections into begin and end milliseconds. The day list is
 * rebuilt to match the month whenever a date is loaded into the selectors.
 */
package dac.screens.LineHistory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

class QueryPanel implements ActionListener {
	private final String[] monthNames = {
		"January", "February", "March", "April",
		"May", "June", "July", "August",
		"September", "October", "November", "December"
	};
	
	/**
	 * Days per month, January first; February's leap day is added in setBeginDate and setEndDate.
	 */
	private final int[] monthDays = {
		31, 28, 31, 30,
		31, 30, 31, 31,
		30, 31, 30, 31
	};
	
	/**
	 * The index equals the hour of day, so a selected index can be used directly as the hour, and
	 * the reverse.
	 */
	private final String[] dayHours = {
		"00:00", "01:00", "02:00", "03:00",
		"04:00", "05:00", "06:00", "07:00",
		"08:00", "09:00", "10:00", "11:00",
		"12:00", "13:00", "14:00", "15:00",
		"16:00", "17:00", "18:00", "19:00",
		"20:00", "21:00", "22:00", "23:00"
	};
	
	private LineHistoryViewer viewer;
	
	private final Calendar cal = Calendar.getInstance();

	private JPanel content = new JPanel(new GridBagLayout());
	private JComboBox<Integer> begYear = new JComboBox<Integer>();
	private JComboBox<String> begMonth = new JComboBox<String>(monthNames);
	private JComboBox<Integer> begDate = new JComboBox<Integer>();
	private JComboBox<String> begHour = new JComboBox<String>(dayHours);

	private JComboBox<Integer> endYear = new JComboBox<Integer>();
	private JComboBox<String> endMonth = new JComboBox<String>(monthNames);
	private JComboBox<Integer> endDate = new JComboBox<Integer>();
	private JComboBox<String> endHour = new JComboBox<String>(dayHours);

	QueryPanel(LineHistoryViewer viewer) {
		this.viewer = viewer;
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		int year = cal.get(Calendar.YEAR);
		// Offers 75 years, from 25 before the current year to 49 after it.
		for (int i = year-25; i < year+50; i++) {
			begYear.addItem(i);
			endYear.addItem(i);
		}

		// The year boxes are editable, so a year outside the listed range can be typed;
		// getQueryBegin and getQueryEnd then fall back to the edited item.
		begYear.setEditable(true);
		begYear.setActionCommand("begYear");
		endYear.setEditable(true);
		endYear.setActionCommand("endYear");
		begMonth.setActionCommand("begMonth");
		endMonth.setActionCommand("endMonth");
		
		setBeginDate(cal);
		// Calendar.add rolls over month and year, so the default end is the following midnight
		// even on the last day of a month.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		setEndDate(cal);
		begYear.addActionListener(this);
		endYear.addActionListener(this);
		begMonth.addActionListener(this);
		endMonth.addActionListener(this);
		
		/* The border on the content area */
		TitledBorder optionsBorder = BorderFactory.createTitledBorder("Query Options");
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		content.setBorder(BorderFactory.createCompoundBorder(optionsBorder, emptyBorder));
		
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridy = 0;
		c.gridx = 0;
		c.gridwidth = 3;
		content.add(new JLabel("Start Date"), c);
		
		c.gridy = 1;
		c.gridx = 0;
		c.gridwidth = 1;
		content.add(begYear, c);
		c.gridx = 1;
		content.add(begMonth, c);
		c.gridx = 2;
		content.add(begDate, c);
		
		c.gridy = 2;
		c.gridx = 1;
		c.gridwidth = 2;
		content.add(begHour, c);
		
		// Separator between dates.
		JPanel pad = new JPanel();
		pad.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		c.gridy = 3;
		c.gridx = 0;
		c.gridwidth = 3;
		content.add(pad, c);
	
		c.gridy = 4;
		c.gridx = 0;
		c.gridwidth = 3;
		content.add(new JLabel("End Date"), c);
		
		c.gridy = 5;
		c.gridx = 0;
		c.gridwidth = 1;
		content.add(endYear, c);
		c.gridx = 1;
		content.add(endMonth, c);
		c.gridx = 2;
		content.add(endDate, c);
		
		c.gridy = 6;
		c.gridx = 1;
		c.gridwidth = 2;
		content.add(endHour, c);
		
		JButton getRecordsButton = new JButton("Get Records");
		getRecordsButton.setActionCommand("query");
		getRecordsButton.addActionListener(this);
		
		c.gridy = 7;
		c.gridx = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.SOUTH;
		c.fill = GridBagConstraints.NONE;
		// Only the button row gets vertical weight, so extra height pushes the button to the
		// bottom while the selectors stay at the top.
		c.weighty = 1.0;
		
        content.add(getRecordsButton, c);
	}

	private void setBeginDate(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		begYear.setSelectedItem(year);
		
		int month = cal.get(Calendar.MONTH);
		begMonth.setSelectedIndex(month);
		int days = monthDays[month];
		
		// Handle February in a leap year.
		if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
			days += 1;
		
		DefaultComboBoxModel<Integer> model = (DefaultComboBoxModel<Integer>) begDate.getModel();
		// The old day list is removed before refilling so its length matches the month; the
		// selected index is the day of month minus one, so the 15th is index 14.
		model.removeAllElements();
		for (int i = 1; i <= days; i++)
			begDate.addItem(i);
		begDate.setSelectedIndex(cal.get(Calendar.DAY_OF_MONTH)-1);
		
		begHour.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
	}
	
	private void setEndDate(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		endYear.setSelectedItem(year);
		
		int month = cal.get(Calendar.MONTH);
		endMonth.setSelectedIndex(month);
		int days = monthDays[month];
		
		// Handle February in a leap year.
		if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
			days += 1;
		
		DefaultComboBoxModel<Integer> model = (DefaultComboBoxModel<Integer>) endDate.getModel();
		model.removeAllElements();
		for (int i = 1; i <= days; i++)
			endDate.addItem(i);
		endDate.setSelectedIndex(cal.get(Calendar.DAY_OF_MONTH)-1);
		
		endHour.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
	}
	
	private void updateDays(JComboBox<Integer> yearBox, JComboBox<String> monthBox, JComboBox<Integer> dateBox) {
		Object item = yearBox.getSelectedItem();
		if (!(item instanceof Integer))
			return;
		int year = (Integer) item;
		int month = monthBox.getSelectedIndex();
		int days = monthDays[month];
		if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
			days += 1;
		int date = Math.min(dateBox.getSelectedIndex()+1, days);
		DefaultComboBoxModel<Integer> model = (DefaultComboBoxModel<Integer>) dateBox.getModel();
		model.removeAllElements();
		for (int i = 1; i <= days; i++)
			dateBox.addItem(i);
		dateBox.setSelectedIndex(date-1);
	}
	
	private void getQueryBegin(Calendar cal) {
		int year;
		int index = begYear.getSelectedIndex();
		// An index of -1 means the text in the editable box is not one of the listed years, so the
		// edited item is read instead.
		if (index >= 0)
			year = begYear.getItemAt(index);
		else 
			year = (Integer) begYear.getSelectedItem();
		int month = begMonth.getSelectedIndex();
		int date = begDate.getSelectedIndex()+1;
		int hour = begHour.getSelectedIndex();
		// clear resets every field, including minutes, seconds and milliseconds left over from
		// earlier use; the day is the selected index plus one.
		cal.clear();
		cal.set(year, month, date, hour, 0, 0);
	}

	private void getQueryEnd(Calendar cal) {
		int year;
		int index = endYear.getSelectedIndex();
		if (index >= 0)
			year = endYear.getItemAt(index);
		else
			year = (Integer) endYear.getSelectedItem();
		int month = endMonth.getSelectedIndex();
		int date = endDate.getSelectedIndex()+1;
		int hour = endHour.getSelectedIndex();
		cal.clear();
		cal.set(year, month, date, hour, 0, 0);
	}
	
	JPanel getUI() {
		return content;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("query".equals(e.getActionCommand())) {
			getQueryBegin(cal);
			// begin is copied into a long before the same Calendar is overwritten with the end
			// selection.
			long begin = cal.getTimeInMillis();
			getQueryEnd(cal);
			long end = cal.getTimeInMillis();
			viewer.execQuery(begin, end, 1000);
		} else if ("begYear".equals(e.getActionCommand()) || "begMonth".equals(e.getActionCommand())) {
			updateDays(begYear, begMonth, begDate);
		} else if ("endYear".equals(e.getActionCommand()) || "endMonth".equals(e.getActionCommand())) {
			updateDays(endYear, endMonth, endDate);
		}
	}
}
