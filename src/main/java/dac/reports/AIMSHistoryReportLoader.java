package dac.reports;

import dac.G2Constants;
import dac.data.AimsInventoryData;
import dac.data.AimsInventoryKey;
import dac.data.Database;
import dac.data.G2Record;
import dac.data.LanguageKey;
import dac.screens.G2Client;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A class created for printing the AIMS history, material addition and deduction
 * reports
 * 
 */

public class AIMSHistoryReportLoader implements ReportLoader<AimsInventoryKey, AimsInventoryData> {

	/**
	 * Layout codes passed as choice to TextPadRecordLine; placeholder lines use 0, which matches
	 * none of them.
	 */
	private static final int MATERIAL = 1;
	private static final int ACTIVITY = 2;
	private static final int ADDITION = 3;
	private static final int DEDUCTION = 4;

	// variables that hold the required information
	private boolean add, deduction, matCodeSelected, endAdd, getSum;
	private double multiplier;
	private int headerHeight, fontSize, margin, width;
	/**
	 * inventoryBP keeps the starting level that getNextRecord restores into inventory.
	 */
	private long endOfDay, inventory, startedTime, total, inventoryBP;
	private Database database, oldDB;
	private String fontName, matCode, startDate, stopDate, unitAb;
	private NumberFormat nf2;

	/**
	 * A private class to represent each line in a material report
	 * 
	 */
	private class TextPadRecordLine implements TextPadRecord {

		private int height, width, xLoc, choice;
		private final String date, activity, add, deduct, level;

		// the main constructor
		TextPadRecordLine(String dateIn, String activityIn, String addIn, String deductIn, String levelIn,
				int choice, int height, int xLoc, int width) {
			date = dateIn.trim();
			if (activityIn.equals("") && !dateIn.equals("")) {
				activity = "";
			} else {
				activity = activityIn.trim();
			}
			add = addIn.trim();
			deduct = deductIn.trim();
			level = levelIn.trim();
			this.choice = choice;
			this.xLoc = xLoc;
			this.width = width;
			this.height = height;
		}

		/**
		 * Returns a string representation of this class
		 * 
		 * @return String the string contains important information about the
		 *         class separated by blank space
		 */
		public String toString() {
			return date + " " + activity + " " + add + " " + deduct + " " + level;
		}

		/**
		 * draws the formatted string with the given parameters
		 * 
		 * @param y
		 *            y value to start drawing the record
		 * @param g
		 *            Graphics2D object to draw the string with
		 */
		public void draw(int y, Graphics2D g) {
			// Values stay 0 when a field is empty or not a whole number, so such a field prints as
			// 0.00 instead of failing.
			long addLong = 0, deductLong = 0, levelLong = 0;
			int y1;
			String deductString = "", addString = "", levelString = "";

			g.setFont(new Font(fontName, Font.PLAIN, fontSize));
			FontMetrics metrics = g.getFontMetrics();
			int addWidth = metrics.stringWidth(Util.pad(add, 15));
			int deductWidth = metrics.stringWidth(Util.pad(deduct, 14));
			int levelWidth = metrics.stringWidth(Util.pad(level, 14));
			y1 = y + metrics.getHeight();

			switch (choice) {

			case MATERIAL: {
				if (add.isEmpty()) {
					try {

						deductLong = Long.parseLong(deduct);
						levelLong = Long.parseLong(level);

					} catch (NumberFormatException nfe) {

					}

					deductString = nf2.format(deductLong * multiplier);
					deductWidth = metrics.stringWidth(Util.pad(deductString, 14));
					levelString = nf2.format(levelLong * multiplier);
					levelWidth = metrics.stringWidth(Util.pad(levelString, 14));

				} else if (deduct.isEmpty()) {

					try {

						addLong = Long.parseLong(add);
						levelLong = Long.parseLong(level);

					} catch (NumberFormatException nfe) {

					}

					addString = nf2.format(addLong * multiplier);
					addWidth = metrics.stringWidth(Util.pad(addString, 15));
					levelString = nf2.format(levelLong * multiplier);
					levelWidth = metrics.stringWidth(Util.pad(levelString, 14));
				}
			}
				break;

			case ACTIVITY: {
				if (level.isEmpty()) {
					try {

						deductLong = Long.parseLong(deduct);

					} catch (NumberFormatException nfe) {

					}

					deductString = nf2.format(deductLong * multiplier);
					deductWidth = metrics.stringWidth(Util.pad(deductString, 14));

				} else if (deduct.isEmpty()) {

					try {

						levelLong = Long.parseLong(level);

					} catch (NumberFormatException nfe) {

					}

					levelString = nf2.format(levelLong * multiplier);
					levelWidth = metrics.stringWidth(Util.pad(levelString, 14));
				}
			}
				break;

			case ADDITION:
			case DEDUCTION:
				try {

					deductLong = Long.parseLong(deduct);

				} catch (NumberFormatException nfe) {

				}

				deductString = nf2.format(deductLong * multiplier);
				deductWidth = metrics.stringWidth(Util.pad(deductString, 14));
				break;
			}

			switch (choice) {

			case MATERIAL: {
				// write out a deduction line
				if (add.isEmpty()) {
					g.drawString(date, xLoc, y1);
					// Columns are placed by fractions of the printable width (width - 2*margin).
					// With width 600 and margin 50, activity starts at 50 + 83 = 133. The Deduct
					// column ends at 600 - 50 - 100 = 450, one fifth of the printable width left
					// of the right margin, where the level column ends.
					g.drawString(activity, xLoc + (width - 2 * margin) / 6, y1);
					g.drawString(Util.pad(deductString, 14),
							width - margin - (width - 2 * margin) / 5 - deductWidth, y1);
					g.drawString(Util.pad(levelString, 14, ' ', false), width - margin - levelWidth, y1);
				}

				// write out an addition line
				if (deduct.isEmpty()) {
					g.drawString(date, xLoc, y1);
					g.drawString(activity, xLoc + (width - 2 * margin) / 6, y1);
					g.drawString(Util.pad(addString, 15), width - margin - 2 * (width - 2 * margin) / 5 - addWidth, y1);
					g.drawString(Util.pad(levelString, 14, ' ', false), width - margin - levelWidth, y1);
				}
			}
				break;

			case ACTIVITY: {
				// write out an activity addition line.
				if (level.isEmpty()) {
					g.drawString(date, xLoc, y1);
					g.drawString(activity, xLoc + (width - 2 * margin) / 6, y1);
					g.drawString(add, xLoc + (width - 2 * margin) / 6 + (width - 2 * margin) / 5, y1);
					g.drawString(deductString, width - margin - (width - 2 * margin) / 5 - deductWidth, y1);
				}

				// write out an activity deduction line.
				if (deduct.isEmpty()) {

					g.drawString(date, xLoc, y1);
					g.drawString(activity, xLoc + (width - 2 * margin) / 6, y1);
					g.drawString(add, xLoc + (width - 2 * margin) / 6 + (width - 2 * margin) / 5, y1);
					g.drawString(Util.pad(levelString, 14, ' ', false), width - margin - levelWidth, y1);
				}
			}
				break;

			case ADDITION:
			case DEDUCTION: {
				
				// The Total line is recognised by an empty date and activity with the translated
				// "Total" in the add slot. A rule is drawn across the right half just above it,
				// and the text moves down one line height.
				if (date.isEmpty() && activity.isEmpty() && add.equals(getMsg("Total").trim())){
					y1 -= 10;
					g.drawLine(xLoc + (width - 2 * margin) / 2, y1, width - margin , y1);
					y1 += metrics.getHeight();
				}
				
				
				g.drawString(date, xLoc, y1);
				g.drawString(activity, xLoc + (width - 2 * margin) / 5, y1);
				g.drawString(add, xLoc + (width - 2 * margin) / 2, y1);
				g.drawString(Util.pad(deductString, 14, ' ', false), width - margin - deductWidth, y1);
				
				
			}
				break;
			}
		}

		/**
		 * @return the height of the line
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * @return a formatted string that contains all the text that would be
		 *         in this line if the report was printed.
		 */
		public String getFormattedRecord() {

			// check if all fields are empty and return an empty string.
			if (add.isEmpty() && deduct.isEmpty() && date.isEmpty() && activity.isEmpty() && level.isEmpty()) {
				return "";
			}

			String results = "";
			long addLong = 0, deductLong = 0, levelLong = 0;

			switch (choice) {

			case MATERIAL: {
				if (add.isEmpty()) {

					try {

						deductLong = Long.parseLong(deduct);
						levelLong = Long.parseLong(level);

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad("", 20)
							+ Util.pad(nf2.format(deductLong * multiplier), 20)
							+ Util.pad(nf2.format(levelLong * multiplier), 20, ' ', false);

					// add an addition related information
				} else if (deduct.isEmpty()) {

					try {

						addLong = Long.parseLong(add);
						levelLong = Long.parseLong(level);

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(nf2.format(addLong * multiplier), 20)
							+ Util.pad(" ", 20) + Util.pad(nf2.format(levelLong * multiplier), 20, ' ', false);
				}
			}
				break;

			case ACTIVITY: {
				// creates an activity addition line
				if (level.isEmpty()) {

					try {

						deductLong = Long.parseLong(deduct);

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(add, 20)
							+ nf2.format(deductLong * multiplier);

					// add an activity deduction string
				} else if (deduct.isEmpty()) {

					try {

						levelLong = Long.parseLong(level);

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(add, 20) + Util.pad(" ", 20)
							+ Util.pad(nf2.format(levelLong * multiplier), 20, ' ', false);
				}
			}
				break;

			case ADDITION:
			case DEDUCTION: {

				try {

					deductLong = Long.parseLong(deduct);

				} catch (NumberFormatException nfe) {

				}

				results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(add, 20)
						+ Util.pad(nf2.format(deductLong * multiplier), 20, ' ', false);
				break;
			}
			}

			return results;
		}

		/**
		 * @return the line as a non-formatted string
		 */
		public String getNonFormattedRecord() {

			// check if all fields are empty and return an empty string.
			if (add.isEmpty() && deduct.isEmpty() && date.isEmpty() && activity.isEmpty() && level.isEmpty()) {
				return "";
			}

			double addDouble = 0, deductDouble = 0, levelDouble = 0;
			String results = "";

			switch (choice) {

			case MATERIAL: {
				if (add.isEmpty()) {

					try {

						levelDouble = Long.parseLong(level);
						// Truncates toward zero to three decimals, unlike nf2, which rounds to
						// two. A raw 12345 in kilograms gives 1.234 here but 1.23 on the printed
						// line.
						levelDouble = ((long) (levelDouble * multiplier * 1000)) / 1000.0;
						deductDouble = Long.parseLong(deduct);
						deductDouble = ((long) (deductDouble * multiplier * 1000)) / 1000.0;

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad("", 20)
							+ Util.pad(deductDouble + "", 20) + levelDouble;

					// add an addition related information
				} else if (deduct.isEmpty()) {

					try {

						levelDouble = Long.parseLong(level);
						levelDouble = ((long) (levelDouble * multiplier * 1000)) / 1000.0;
						addDouble = Long.parseLong(add);
						addDouble = ((long) (addDouble * multiplier * 1000)) / 1000.0;

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(addDouble + "", 20)
							+ Util.pad(" ", 20) + levelDouble;

				}
			}
				break;

			case ACTIVITY: {
				if (level.isEmpty()) {

					try {

						deductDouble = Long.parseLong(deduct);
						deductDouble = ((long) (deductDouble * multiplier * 1000)) / 1000.0;

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(add, 20) + deductDouble;

				} else if (deduct.isEmpty()) {

					try {

						levelDouble = Long.parseLong(level);
						levelDouble = ((long) (levelDouble * multiplier * 1000)) / 1000.0;

					} catch (NumberFormatException nfe) {

					}

					results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(add, 20) + Util.pad(" ", 20)
							+ levelDouble;
				}
			}
				break;

			case ADDITION:
			case DEDUCTION: {
				try {

					deductDouble = Long.parseLong(deduct);
					deductDouble = ((long) (deductDouble * multiplier * 1000)) / 1000.0;

				} catch (NumberFormatException nfe) {

				}

				results = Util.pad(date, 20) + Util.pad(activity, 20) + Util.pad(add, 20) + deductDouble;
				break;
			}
			}

			return results;
		}
	}

	/**
	 * An inner class to represent the header format of a history record
	 * 
	 */
	private class TextPadRecordHeader implements TextPadRecord {

		private int height;
		private final String dateHeader, header, matHeader, column1, column2, column3, column4, column5;

		/**
		 * the main constructor
		 */
		TextPadRecordHeader(String headerIn, String matHeaderIn, String dateHeaderIn, String column1In,
				String column2In, String column3In, String column4In, String column5In) {

			header = headerIn.trim();
			matHeader = matHeaderIn.trim();
			dateHeader = dateHeaderIn.trim();
			column1 = column1In.trim();
			column2 = column2In.trim();
			column3 = column3In.trim();
			column4 = column4In.trim();
			column5 = column5In.trim();
			height = calHeight();
		}

		/**
		 * calculates the height of the header based on the font sizes
		 * 
		 * @return the height of the header
		 */
		int calHeight() {
			int h = 0;
			int wrap = 0;
			FontMetrics metrics = canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize + 4));
			h += metrics.getHeight();

			metrics = canvas.getFontMetrics(new Font(fontName, Font.PLAIN, fontSize));
			h += metrics.getHeight();

			metrics = canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize));
			h += metrics.getHeight();

			// see whether the column labels in this report are too long and
			// need to wrap, if so add
			// another line to the height.
			if (!column5.isEmpty()) {

				if (metrics.stringWidth(column3) > (width - 2 * margin) / 5
						&& column3.lastIndexOf("(") != -1) {
					wrap = metrics.getHeight();
				}

				if (metrics.stringWidth(column4) > (width - 2 * margin) / 5) {
					wrap = metrics.getHeight();
				}

				if (metrics.stringWidth(column5) > (width - 2 * margin) / 5) {
					wrap = metrics.getHeight();
				}
			}

			if (wrap != 0) {
				h += wrap;
			}

			h += 8;

			return h;
		}

		/**
		 * @return a string representation of this class
		 */
		public String toString() {
			return header + " " + matHeader + " " + dateHeader + " " + column1 + " " + column2 + " " + column3 + " "
					+ column4 + " " + column5;
		}

		/**
		 * draws the header for the report
		 * 
		 * @param y
		 *            the y location to start drawing
		 * @param g
		 *            the Graphics2D to draw with
		 */
		public void draw(int y, Graphics2D g) {

			int y1, dif = 0;

			// set largest font first
			g.setFont(new Font(fontName, Font.BOLD, fontSize + 4));
			FontMetrics metrics = g.getFontMetrics();
			y1 = y + metrics.getHeight();

			g.drawString(header, (width - metrics.stringWidth(header)) / 2, y1);

			// switch to medium font, draw the second line of the header
			g.setFont(new Font(fontName, Font.PLAIN, fontSize));
			metrics = g.getFontMetrics();
			y1 += metrics.getHeight();

			String line = matHeader + " " + dateHeader;

			g.drawString(line, (width - metrics.stringWidth(line)) / 2, y1);

			// switch to a small font, draw the column labels
			g.setFont(new Font(fontName, Font.BOLD, fontSize));
			metrics = g.getFontMetrics();

			int deductHeader = metrics.stringWidth(Util.pad(column4, 14));
			int levelHeader = metrics.stringWidth(Util.pad(column5, 15));

			y1 += metrics.getHeight();

			g.drawString(column1, margin, y1);
			
			if (!column5.isEmpty()) {
				g.drawString(column2, margin + (width - 2 * margin) / 6, y1);
				
				// A label too wide for its column is split before the "(" so the unit goes on a
				// second line. All wrapped labels share a single extra line (dif).
				if (metrics.stringWidth(column3) > (width - 2 * margin) / 5 && column3.lastIndexOf("(") != -1) {

					StringTokenizer tokens = new StringTokenizer(column3, "(");
					String word1 = tokens.nextToken().trim();
					String word2 = "(" + tokens.nextToken().trim();
					
					g.drawString(word1, margin + (width - 2 * margin) / 6 + (width - 2 * margin) / 5, y1);
					dif = metrics.getHeight();
					g.drawString(word2, margin + (width - 2 * margin) / 6 + (width - 2 * margin) / 5, y1 + dif);

				} else {
					g.drawString(column3, margin + (width - 2 * margin) / 6 + (width - 2 * margin) / 5, y1);
				}

				if (metrics.stringWidth(column4) > (width - 2 * margin) / 5) {

					StringTokenizer tokens = new StringTokenizer(column4, "(");
					String word1 = tokens.nextToken().trim();
					String word2 = "(" + tokens.nextToken().trim();

					g.drawString(word1, width - margin - (width - 2 * margin) / 5 - deductHeader, y1);
					if (dif == 0){
						dif = metrics.getHeight();
					}
					g.drawString(word2, width - margin - (width - 2 * margin) / 5 - deductHeader, y1 + dif);

				} else {
					g.drawString(column4, width - margin - (width - 2 * margin) / 5 - deductHeader, y1);
				}
				
				if (metrics.stringWidth(column5) > (width - 2 * margin) / 5) {

					StringTokenizer tokens = new StringTokenizer(column5, "(");
					String word1 = tokens.nextToken().trim();
					String word2 = "(" + tokens.nextToken().trim();

					g.drawString(Util.pad(word1, 15, ' ', false), width - margin - levelHeader, y1);
					if (dif == 0){
						dif += metrics.getHeight();
					}
					g.drawString(Util.pad(word2, 15, ' ', false), width - margin - levelHeader, y1 + dif);

				} else {
					g.drawString(Util.pad(column5, 15, ' ', false), width - margin - levelHeader, y1);
				}
				
			} else {
				g.drawString(column2, margin + (width - 2 * margin) / 5, y1);
				g.drawString(column3, margin + (width - 2 * margin) / 2, y1);
				g.drawString(Util.pad(column4, 14, ' ', false), width - margin - deductHeader, y1);
			}
			
			if (dif != 0){
				y1 += dif;
			}

			y1 += 8;

			g.drawLine(margin, y1, width - margin, y1);
		}

		/**
		 * @return the header's height
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * @return a string formatted as the list of the headers
		 */
		public String getFormattedRecord() {
			int headerWidth = 100;

			// check whether the labels are too long
			if (column5.length() == 0) {
				headerWidth -= 20;
			}

			String days = matHeader + dateHeader;
			if (days.length() > headerWidth) {
				headerWidth = days.length();
			}

			// The target length is half the line width plus half the text length, which centers
			// the text when it is padded on the left. A 20-character title in a 100-character line
			// is padded to 60.
			String results = Util.pad(header, headerWidth / 2 + (header.length() / 2), ' ', false)
					+ System.getProperty("line.separator");
			results += Util.pad(days, headerWidth / 2 + (days.length() / 2), ' ', false)
					+ System.getProperty("line.separator");
			results += Util.pad(column1, 20) + Util.pad(column2, 20) + Util.pad(column3, 20);

			if (!column5.isEmpty()) {
				results += Util.pad(column4, 20) + Util.pad(column5, 20, ' ', false);
			} else {
				results += Util.pad(column4, 20, ' ', false);
			}

			return results;
		}

		/**
		 * 
		 * @return the header, non-formatted.
		 */
		@Override
		public String getNonFormattedRecord() {
			String results = Util.pad(column1, 20) + Util.pad(column2, 20) + Util.pad(column3, 20)
					+ Util.pad(column4, 20);

			if (!column5.isEmpty()) {

				results += column5;
			}

			return results.trim();
		}
	}

	/**
	 * class to hold the layout for the footer on a report
	 * 
	 */
	private class TextPadRecordFooter implements TextPadRecord {

		private int height;
		private final String footer;

		TextPadRecordFooter(String footerIn, int height) {
			this.footer = footerIn.trim();
			this.height = height;
		}

		/**
		 * @return the footer as a string
		 */
		public String toString() {
			return footer;
		}

		/**
		 * draws the footer
		 * 
		 * @param y
		 *            y value of where to begin the drawing
		 * @param g
		 *            graphics to draw with
		 */
		public void draw(int y, Graphics2D g) {
			g.setFont(new Font(fontName, Font.PLAIN, fontSize - 2));
			FontMetrics metrics = g.getFontMetrics();
			g.drawString(footer, (width - metrics.stringWidth(footer)) / 2, y + metrics.getHeight());
		}

		/**
		 * @return the height of the footer
		 */
		@Override
		public int getHeight() {
			return height;
		}

	}

	/**
	 * the main constructor
	 * 
	 * @param add
	 *            boolean value to show whether an addition report was selected
	 * @param deduction
	 *            boolean value to show whether a deduction report was selected
	 * @param matCodeSelected
	 *            a boolean whether the material report was selected
	 * @param unitCode
	 *            the unit to use when writing weights
	 * @param metrics
	 *            the ReportMetrics object to get the width, fontSize, horzMargin,
	 *            and fontName from
	 * @param inventory
	 *            the inventory level of a particular material
	 * @param endOfDay
	 *            the endOfDay time stored in the historian
	 * @param startedTime
	 *            the started time of the historian
	 * @param matCode
	 *            the material selected
	 * @param startDate
	 *            the starting date of the report
	 * @param stopDate
	 *            the stop date of the report
	 * @param oldDB
	 *            the old database to read from if an addition, deduction or
	 *            activity report is selected
	 * @param database
	 *            the current database to read from if material report selected
	 */
	public AIMSHistoryReportLoader(boolean add, boolean deduction, boolean matCodeSelected, int unitCode,
			ReportMetrics metrics, long inventory, long endOfDay, long startedTime, String matCode,
			String startDate, String stopDate, Database oldDB, Database database) {

		this.add = add;
		this.deduction = deduction;
		this.matCodeSelected = matCodeSelected;
		width = metrics.pageWidth;
		fontSize = metrics.fontSize;
		margin = metrics.horzMargin;
		fontName = metrics.fontName;
		this.endOfDay = endOfDay;
		this.startedTime = startedTime;
		this.inventory = inventory;
		this.inventoryBP = inventory;
		this.matCode = matCode;
		this.startDate = startDate;
		this.stopDate = stopDate;
		this.oldDB = oldDB;
		this.database = database;
		total = 0;
		endAdd = false;
		getSum = false;

		// The English locale fixes the decimal point and the thousands comma whatever the default
		// locale is. Two fraction digits always, so 1234.5 prints as 1,234.50.
		nf2 = NumberFormat.getInstance(Locale.ENGLISH);
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);

		// Must run before getHeader, which builds the column labels from unitAb; swapping these
		// two calls would put "(null)" into the labels whose height is measured.
		getMultiplier(unitCode);
		headerHeight = getHeader().calHeight();
	}

	/**
	 * Figures out the date of a record based on the endOfDay
	 * 
	 * @param time
	 *            the time to check to see what the date is
	 * @return a String representation the date[long]based on the endOfDay
	 */
	private String getDate(long time) {

		long dayStart, day;
		Calendar cal;

		cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		// Local midnight of the record's calendar day, found by subtracting the elapsed hours,
		// minutes, seconds and milliseconds.
		dayStart = (time - ((cal.get(Calendar.HOUR_OF_DAY)) * 60 * 60 * 1000 + (cal.get(Calendar.MINUTE)) * 60 * 1000
				+ cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND)));

		// endOfDay is an offset in milliseconds from local midnight at which the day rolls over. A
		// record earlier than that boundary belongs to the previous day. With endOfDay 21600000
		// (06:00), a record at 03:00 on the 5th is dated the 4th, and one at 07:00 is dated the
		// 5th.
		if (time >= dayStart + endOfDay) {
			day = dayStart + endOfDay;
		} else {
			day = dayStart + endOfDay - G2Constants.ONE_DAY; // subtract a days worth of
													// millis(one day)
		}

		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(day));
	}

	/**
	 * creates a new G2Record object
	 */
	@Override
	public G2Record<AimsInventoryKey, AimsInventoryData> createRecord() {
		AimsInventoryKey k = new AimsInventoryKey();
		AimsInventoryData d = new AimsInventoryData();
		return new G2Record<AimsInventoryKey, AimsInventoryData>(k, d);
	}

	/**
	 * gets the footer of the record, the page number and the current time
	 * 
	 * @param pageNumber
	 *            the number of the page
	 * @return the formatted footer
	 */
	public TextPadRecord getFooter(int pageNumber) {
		// Same font as TextPadRecordFooter.draw, so the reported height matches what is drawn.
		Font defaultFont = new Font(fontName, Font.PLAIN, fontSize - 2);
		FontMetrics defaultFontMetrics = canvas.getFontMetrics(defaultFont);

		String footerText = String.format("%s %d   %s", getMsg("Page"), pageNumber, new SimpleDateFormat(
				"MMM dd yyyy HH:mm:ss").format(new Date()));

		return new TextPadRecordFooter(footerText, defaultFontMetrics.getHeight());
	}

	/**
	 * gets the header for the report
	 * 
	 * @return the line classification for the header
	 */
	@Override
	public TextPadRecordHeader getHeader() {

		String days = startDate.trim() + "  -  " + stopDate.trim();

		TextPadRecordHeader header;

		if (matCodeSelected) {
			header = new TextPadRecordHeader(getMsg("Material Report"), matCode, days, getMsg("Date"),
					getMsg("Activity"), getMsg("Add") + "(" + unitAb + ")", getMsg("Deduct") + "(" + unitAb + ")",
					getMsg("Inventory Level") + "(" + unitAb + ")");
		} else if (add) {
			header = new TextPadRecordHeader(getMsg("Material") + " " + getMsg("Addition Report"), "", days,
					getMsg("Date"), getMsg("Activity"), getMsg("Material"), getMsg("Add") + "(" + unitAb + ")", "");
		} else if (deduction) {
			header = new TextPadRecordHeader(getMsg("Material") + " " + getMsg("Deduction Report"), "", days,
					getMsg("Date"), getMsg("Activity"), getMsg("Material"), getMsg("Deduct") + "(" + unitAb + ")", "");
		} else {
			header = new TextPadRecordHeader(getMsg("Activity Report"), "", days, getMsg("Date"), getMsg("Activity"),
					getMsg("Material"), getMsg("Add") + "(" + unitAb + ")", getMsg("Deduct") + "(" + unitAb + ")");
		}

		return header;
	}

	/**
	 * @return the height of the header
	 */
	public int getHeaderHeight() {
		return headerHeight;
	}

	/**
	 * gets the multiplier the values being written out should be multiplied by
	 * and gets the abbreviation for the unit of measurement selected
	 * 
	 * @param choice
	 *            the unit code
	 */
	private void getMultiplier(int choice) {

		// Stored values are scaled by these factors; the pound factor is the kilogram one times
		// 2.2046226 lb/kg. For example, 25000 prints as 2.50 kgs or 5.51 lbs. Codes 1 and 3 give
		// kilograms; any other code, unknown ones included, gives pounds.
		switch (choice) {
		case 1:
		case 3:
			multiplier = 0.0001;
			unitAb = getMsg("kgs");
			break;

		default:
			multiplier = 0.00022046226;
			unitAb = getMsg("lbs");
		}
	}

	private TextPadRecord recordHelper(G2Record<AimsInventoryKey, AimsInventoryData> rec) {

		TextPadRecordLine newRecord = null;
		AimsInventoryKey k = new AimsInventoryKey();
		AimsInventoryData d = new AimsInventoryData();
		String matCodeP, date;
		long value;

		String activityP = "";
		Font font = new Font(fontName, Font.PLAIN, fontSize);
		FontMetrics metrics = canvas.getFontMetrics(font);
		int height = metrics.getHeight();
		// Works on copies so that rec is advanced only when a line is produced.
		k.copyFrom(rec.key);
		d.copyFrom(rec.data);

		// log types: 1 addition, 2 deduction, 3 operator entry, 4 activity
		if (matCodeSelected) {

			// Reads one record per call. A record for a different material, or -1 from getNext,
			// makes this method return null.
			if (database.getNext(k, d) != -1) {

				if (k.getMatCode().trim().equals(matCode.trim())) {

					date = getDate(k.getTime());
					value = d.getValue();
					// The running level takes every record for this material, including ones
					// before startedTime and activity entries (log 4). Those still move the level
					// but come back as blank placeholder lines.
					inventory += value;

					switch (k.getLog()) {

					case 1:
						if (k.getTime() >= startedTime) {
							newRecord = new TextPadRecordLine(date, d.getActivity(), value + "", "", inventory + "", MATERIAL,
									height, margin, width);
						} else {
							// Placeholder with choice 0 and height 0. Neither draw switch matches
							// it and both text forms return "", so it takes no space on the page.
							newRecord = new TextPadRecordLine("", "", "", "", "", 0, 0, 0, 0);
						}
						break;
					case 2:
						if (k.getTime() >= startedTime) {
							// A deduction is shown as the negated stored value, while inventory
							// above adds the value as stored. The level therefore falls only if
							// deductions are stored negative: a stored -500 shows as 500 in the
							// Deduct column.
							newRecord = new TextPadRecordLine(date, d.getActivity(), "", 0L - value + "",
									inventory + "", MATERIAL, height, margin, width);
						} else {
							newRecord = new TextPadRecordLine("", "", "", "", "", 0, 0, 0, 0);
						}
						break;
					case 3:

						activityP = d.getActivity();
						// Operator entries are classified by comparing the stored activity with
						// the current translation of "Addition" or "Deduction". An entry matching
						// neither leaves newRecord null.
						if (activityP.trim().equals(getMsg("Addition").trim())) {
							if (k.getTime() >= startedTime) {
								newRecord = new TextPadRecordLine(date, getMsg("Operator"), value + "", "",
										inventory + "", MATERIAL, height, margin, width);
							} else {
								newRecord = new TextPadRecordLine("", "", "", "", "", 0, 0, 0, 0);
							}
						} else if (activityP.trim().equals(getMsg("Deduction").trim())) {
							if (k.getTime() >= startedTime) {
								newRecord = new TextPadRecordLine(date, getMsg("Operator"), "", 0L - value + "",
										inventory + "", MATERIAL, height, margin, width);
							} else {
								newRecord = new TextPadRecordLine("", "", "", "", "", 0, 0, 0, 0);
							}
						}
						break;

					case 4:
						newRecord = new TextPadRecordLine("", "", "", "", "", 0, 0, 0, 0);
						break;
					}
					rec.key.copyFrom(k);
					rec.data.copyFrom(d);
					return newRecord;
				}
			}
		} else if (add) {

			// Non-matching log types are skipped inside the loop, so a single call may read many
			// records.
			while (oldDB.getNext(k, d) != -1) {

				if (k.getLog() == 1 || (k.getLog() == 3
						&& d.getActivity().trim().equals(getMsg("Addition").trim()))) {

					// A matching record found after the Total line clears endAdd, so a new pass
					// ends with its own Total line.
					if (endAdd) {
						endAdd = false;
					}

					date = getDate(k.getTime());
					matCodeP = k.getMatCode();
					value = d.getValue();

					if (!getSum) {
						total += value;
					}

					if (k.getLog() == 1) {
						activityP = d.getActivity();
					} else {
						activityP = getMsg("Operator");
					}

					// For addition and deduction reports the add slot holds the material code and
					// the deduct slot holds the amount, which is printed in the last column.
					newRecord = new TextPadRecordLine(date, activityP, matCodeP, value + "", "", ADDITION, height, margin,
							width);
					rec.key.copyFrom(k);
					rec.data.copyFrom(d);
					return newRecord;
				}
			}
			// Runs once the database is exhausted. The first such call returns the Total line and
			// sets endAdd, so the next call falls through and returns null. getSum stays true, so
			// a later pass over the records does not add their values to total a second time.
			if (!endAdd) {
				newRecord = new TextPadRecordLine("", "", getMsg("Total"), total + "", "", ADDITION, height, margin, width);
				endAdd = true;
				getSum = true;
				return newRecord;
			}

		} else if (deduction) {

			while (oldDB.getNext(k, d) != -1) {

				if (k.getLog() == 2 || (k.getLog() == 3
						&& d.getActivity().trim().equals(getMsg("Deduction").trim()))) {

					if (endAdd) {
						endAdd = false;
					}

					matCodeP = k.getMatCode();
					date = getDate(k.getTime());
					value = d.getValue();

					if (!getSum) {
						total += value;
					}

					if (k.getLog() == 2) {
						activityP = d.getActivity();
					} else {
						activityP = getMsg("Operator");
					}

					newRecord = new TextPadRecordLine(date, activityP, matCodeP, value + "", "", DEDUCTION, height, margin,
							width);
					rec.key.copyFrom(k);
					rec.data.copyFrom(d);
					return newRecord;
				}
			}
			if (!endAdd) {
				newRecord = new TextPadRecordLine("", "", getMsg("Total"), total + "", "", DEDUCTION, height, margin, width);
				endAdd = true;
				getSum = true;
				return newRecord;
			}

		} else {
			if (oldDB.getNext(k, d) != -1) {

				matCodeP = k.getMatCode();
				date = getDate(k.getTime());
				value = d.getValue();

				switch (k.getLog()) {

				// In the activity report the fields are shifted: the material code goes in the add
				// slot, an addition amount in deduct and a deduction amount in level. draw prints
				// the deduct slot under the Add column and the level slot under the far-right
				// Deduct column.
				case 1:
					newRecord = new TextPadRecordLine(date, d.getActivity(), matCodeP, value + "", "", ACTIVITY, height,
							margin, width);
					break;

				case 2:
					newRecord = new TextPadRecordLine(date, d.getActivity(), matCodeP, "", value + "", ACTIVITY, height,
							margin, width);
					break;
				case 3:

					activityP = d.getActivity();
					if (activityP.trim().equals(getMsg("Addition").trim())) {
						newRecord = new TextPadRecordLine(date, getMsg("Operator"), matCodeP, value + "", "", ACTIVITY, height,
								margin, width);
					} else {
						newRecord = new TextPadRecordLine(date, getMsg("Operator"), matCodeP, "", value + "", ACTIVITY, height,
								margin, width);
					}
					break;

				case 4:
					newRecord = new TextPadRecordLine("", "", "", "", "", 0, 0, 0, 0);
					break;
				}
				rec.key.copyFrom(k);
				rec.data.copyFrom(d);
				return newRecord;
			}
		}
		return null;
	}

	/**
	 * resets the inventory level and returns the next record
	 * 
	 * @param rec
	 *            the G2Record from which to read the data from
	 * @return the TextPadRecord [line] that was read from the record on screen
	 */

	public TextPadRecord getNextRecord(G2Record<AimsInventoryKey, AimsInventoryData> rec) {
		// Restores the starting level so a fresh pass rebuilds the running inventory from the same
		// base. nextRecord instead continues from wherever the previous call left it.
		inventory = inventoryBP;
		return recordHelper(rec);
	}
	
	/**
	 * gets the next line
	 * 
	 * @param rec
	 *            G2Record object to read the next line from
	 * @return the classification line read from the database
	 */
	@Override
	public TextPadRecord nextRecord(G2Record<AimsInventoryKey, AimsInventoryData> rec) {
		return recordHelper(rec);
	}

	/** return the translated string */
	private static String getMsg(String id) {
		return G2Client.getText(LanguageKey.LG_AIMS_HISTORY, id);
	}

	/**
	 * Initialised as a field, so it already exists when the constructor body runs. The
	 * constructor's header height and every line height are measured with this canvas, not with
	 * the page's Graphics2D.
	 */
	private final Canvas canvas = new Canvas();
}
