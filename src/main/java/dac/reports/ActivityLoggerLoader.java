/*
 * Builds the printable activity-log report for a generic report pager, one database record per
 * row. Each row is produced by advancing a cursor record through the database: the key and data
 * are copied into scratch objects, the database steps forward, and the result is copied back. Row
 * heights are measured in advance with font metrics from an off-screen Canvas. The row is reserved
 * one text line if the message fits beside the padded date and two lines if it does not. Header
 * and footer records use the same font family at larger and smaller sizes, and all three inner
 * record types draw themselves with the page width and margin held by the enclosing loader.
 */
package dac.reports;

import dac.data.Database;
import dac.data.G2Record;
import dac.screens.G2Client;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityLoggerLoader implements ReportLoader<TempActivityKey, TempActivityData> {

	/**
	 * Never displayed; it exists only to hand out FontMetrics, so row heights can be measured
	 * before any Graphics2D is available.
	 */
	private final Canvas canvas;
	/**
	 * Page width and margin are in pixels, and the inner record classes read them when they draw,
	 * so they must match the page being rendered.
	 */
	private int  width;
	private int  fontSize;
	private int  margin;
	private String fontName;
	private String title;
	private Database databaseFile;
	
	public ActivityLoggerLoader(ReportMetrics reportMetrics, Database databaseFile, String title) {
		this.canvas = new Canvas();
		this.width = reportMetrics.pageWidth;
		this.fontSize = reportMetrics.fontSize;
		this.margin = reportMetrics.horzMargin;
		this.fontName = reportMetrics.fontName;
		this.databaseFile = databaseFile;
		this.title = title;
	}
	
	/**
	 * Advances currRecord by one database record and returns the row for it, or null when getNext
	 * reports -1, which ends the listing; the scratch key and data are copied back into currRecord
	 * in both cases.
	 */
	@Override
	public TextPadRecord getNextRecord(G2Record<TempActivityKey, TempActivityData> currRecord) {
		final Date tempDate = new Date();
		final TempActivityKey activityKey = new TempActivityKey();
		final TempActivityData activityData = new TempActivityData();
		TextPadRecord textPadRecord = null;
		final Font textAreaFont = new Font(this.fontName, Font.PLAIN, this.fontSize);
		final FontMetrics metrics = canvas.getFontMetrics(textAreaFont);
		
		activityKey.copyFrom(currRecord.key);
		activityData.copyFrom(currRecord.data);
		
		if( databaseFile.getNext(activityKey, activityData) != -1 ) {

			tempDate.setTime(activityKey.getDate());
			
			String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(tempDate);
			// The date is padded to 22 characters (a US date with PM takes 21) so the text output
			// lines up. The pixel width measured below includes that padding.
			date = Util.pad(date, 22);

			String message = activityData.getMessage().trim(); 
			int height = 0;
			// The space left for the message is the page width minus both margins, the padded
			// date's width and 7 pixels; e.g. width 600, margin 36 and date width 150 leave 371
			// pixels, so a 400-pixel message gets a double-height row.
			if (metrics.stringWidth(message) > (width - 2*margin - metrics.stringWidth(date) - 7)) {
				// At most two lines are reserved; TextPadRecordLine.draw splits an overlong
				// message into exactly two pieces to match.
				height = metrics.getHeight()*2;
			} else {
				height = metrics.getHeight();
			}
			
			textPadRecord = new TextPadRecordLine(date, message, height);
		}
		currRecord.key.copyFrom(activityKey);
		currRecord.data.copyFrom(activityData);

		return textPadRecord;
	}
	
	/**
	 * Performs the same steps as getNextRecord, so both advance the same cursor in the same way
	 * and return equal rows for equal input.
	 */
	@Override
	public TextPadRecord nextRecord(G2Record<TempActivityKey, TempActivityData> currRecord) {
		final TempActivityKey activityKey = new TempActivityKey();
		final TempActivityData activityData = new TempActivityData();
		TextPadRecord textPadRecord = null;
		final Date tempDate = new Date();
		final Font textAreaFont = new Font(this.fontName, Font.PLAIN, this.fontSize);
		final FontMetrics metrics = canvas.getFontMetrics(textAreaFont);
		
		activityKey.copyFrom(currRecord.key);
		activityData.copyFrom(currRecord.data);
		
		if( databaseFile.getNext(activityKey, activityData) != -1 ) {

			tempDate.setTime(activityKey.getDate());
			
			String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(tempDate);
			date = Util.pad(date, 22);

			String message = activityData.getMessage().trim();
			int height = 0;
			if (metrics.stringWidth(message) > (width - 2*margin - metrics.stringWidth(date) - 7)) {
				height = metrics.getHeight()*2;
			} else {
				height = metrics.getHeight();
			}
			
			textPadRecord = new TextPadRecordLine(date, message, height);
		}
		currRecord.key.copyFrom(activityKey);
		currRecord.data.copyFrom(activityData);

		return textPadRecord;
	}

	/**
	 * The footer is two points smaller than body text and reads "Page N" followed by three spaces
	 * and the current local time, e.g. "Page 3   Mar 04 2021 14:05:09".
	 */
	@Override
	public TextPadRecord getFooter(int pageNumber) {
		final Font textAreaFont = new Font(this.fontName, Font.PLAIN, this.fontSize-2);
		final FontMetrics metrics = canvas.getFontMetrics(textAreaFont);
		final StringBuilder result = new StringBuilder();
		final Calendar now = Calendar.getInstance();
		// Month names in this pattern follow the default locale, since no locale is passed.
		final DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
		result.append(getMsg("Page")).append(" ").append(pageNumber);
		
		result.append("   ");
		result.append(dateFormat.format(now.getTime()));
		return new TextPadRecordFooter(result.toString(), metrics.getHeight());
	}
	
	/**
	 * The header carries the translated report name, the caller's title and the two column
	 * headings; its reported height is one line of the bold font four points larger than body
	 * text.
	 */
	@Override
	public TextPadRecord getHeader() {
		final Font textAreaFont = new Font(this.fontName, Font.BOLD, this.fontSize+4);
		final FontMetrics metrics = canvas.getFontMetrics(textAreaFont);
		return new TextPadRecordHeader(getMsg("Activity Logger"), title, getMsg("Date"), getMsg("Message"), metrics.getHeight());
	}
	
	/**
	 * Supplies an empty key/data pair that can serve as currRecord for getNextRecord and
	 * nextRecord.
	 */
	@Override
	public G2Record<TempActivityKey, TempActivityData> createRecord() {
		final TempActivityKey activityKey = new TempActivityKey();
		final TempActivityData activityData = new TempActivityData();
		return new G2Record<>(activityKey, activityData);
	}
	
	/**
	 * Every label in this report is fetched from G2Client with the same fixed group argument; only
	 * the key string varies.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 36, key);
	}
	
	private final class TextPadRecordHeader implements TextPadRecord {
		private String header;
		private String secondHeader;
		private String dateHeader;
		private String msgHeader;
		private int height;
		
		TextPadRecordHeader(String header, String secondHeader, String dateHeader, String msgHeader, int height) {
			this.header = header;
			this.secondHeader = secondHeader;
			this.dateHeader = dateHeader;
			this.msgHeader = msgHeader;
			this.height = height;
		}
		
		public String toString() {
			return header + " " + secondHeader + " " + dateHeader + " " + msgHeader;
		}

		/**
		 * Draws the centred name in bold +4, the centred title in bold +2, then the two column
		 * headings in plain +2, and finally a rule.
		 */
		public void draw(int y, Graphics2D graphics2d) {

			int pos = y;
			graphics2d.setFont(new Font(fontName, Font.BOLD, fontSize+4));
			FontMetrics metrics = graphics2d.getFontMetrics();
			final int fontHeight = metrics.getHeight();

			// Every row below advances by this first font's height, even after the font is
			// switched to a smaller size.
			pos += fontHeight;
			// Centring subtracts the text width from the full page width, not from the width
			// inside the margins.
			graphics2d.drawString(header, (width - metrics.stringWidth(header))/2, pos);

			pos += fontHeight;
			graphics2d.setFont(new Font(fontName, Font.BOLD, fontSize+2));
			metrics = graphics2d.getFontMetrics();
			graphics2d.drawString(secondHeader, (width - metrics.stringWidth(secondHeader))/2 , pos);

			graphics2d.setFont(new Font(fontName, Font.PLAIN, fontSize+2));
			metrics = graphics2d.getFontMetrics();
			
			pos += fontHeight;
			graphics2d.drawString(dateHeader, margin, pos);
			// The message heading starts after the width of the date heading padded to 22
			// characters, measured in the current plain font two points larger.
			graphics2d.drawString(msgHeader, margin + metrics.stringWidth(Util.pad(dateHeader, 22)), pos);

			// The rule sits 7 pixels below the heading baseline and spans margin to width minus
			// margin.
			pos += 7;
			graphics2d.drawLine(margin, pos, width - margin, pos);
		}

		public int getHeight() {
			return height;
		}
		
		/**
		 * The text width starts at 120 columns and grows to the title length; the title is padded
		 * to size/2 + length/2, e.g. a 20-character title gives 60 + 10 = 70.
		 */
		public String getFormattedRecord() {
			int size = 120;
			
			if (header.length() > size)
				size = header.length();
			
			return Util.pad(header, size/2 + header.length()/2, ' ', false) + System.getProperty("line.separator") + Util.pad(dateHeader, 22) + Util.pad(msgHeader, 80, ' ', false);
		}
		
		/**
		 * Holds only the two column headings, with no title line.
		 */
		public String getNonFormattedRecord() {
			return Util.pad(dateHeader, 22) + Util.pad(msgHeader, 80);
		}
	}
	
	private final class TextPadRecordFooter implements TextPadRecord {
		
		private String footer;
		private int height;
		
		TextPadRecordFooter(String footer, int height) {
			this.footer = footer;
			this.height = height;
		}
		
		public String toString() {
			return footer;
		}

		public void draw(int y, Graphics2D graphics2d) {

			int pos = y;
			graphics2d.setFont(new Font(fontName, Font.PLAIN, fontSize-2));
			final FontMetrics metrics = graphics2d.getFontMetrics();

			pos += metrics.getHeight();
			graphics2d.drawString(footer, (width - metrics.stringWidth(footer))/2, pos);
		}

		public int getHeight() {
			return height;
		}
	}
	
	private final class TextPadRecordLine implements TextPadRecord {
		
		private String date;
		private String message;
		private int height;
		
		TextPadRecordLine(String date, String message, int height) {
			this.date = date;
			this.message = message;
			this.height = height;
		}
		
		public String toString() {
			return date + " " + message;
		}

		/**
		 * The date goes at the left margin and the message 10 pixels past the date's width, on the
		 * same baseline y.
		 */
		public void draw(int y, Graphics2D graphics2d) {

			graphics2d.setFont(new Font(fontName, Font.PLAIN, fontSize));
			FontMetrics metrics = graphics2d.getFontMetrics();
			
			int dateWidth = metrics.stringWidth(date);
			int msgWidth = metrics.stringWidth(message);
			
			graphics2d.drawString(date, margin, y);
			final int fontHeight = metrics.getHeight();

			// Uses the same available width as the height test in getNextRecord, but compares with
			// a strict less-than.
			if (msgWidth < (width - 2*margin - dateWidth - 7)) {
				graphics2d.drawString(message, margin + dateWidth + 10, y);
			} else {
				// Sums single-character widths until the total reaches the limit; i ends on the
				// character that crossed it, or at the message length.
				int i = 0;
				int stringWidth = 0;
				for(;i < message.length();i++) {
					stringWidth += metrics.stringWidth(message.substring(i,i+1));
					if (stringWidth >= (width - 2*margin - dateWidth - 7))
						break;
				}
				// i-1 is the last character that fits
				if (message.substring(i-1, i).equals("")) {
					graphics2d.drawString(message.substring(0,i-1), margin + dateWidth + 10, y);
					graphics2d.drawString(message.substring(i-1), margin + dateWidth + 10, y+fontHeight);
				} else {
					// For "hello world again" with the limit crossed at i = 14, last is 13 and the
					// scan stops on the space at 11, giving "hello world" and "again"; the space
					// itself is not drawn.
					int last = i-1;
					// decrement i until the charAt = ' '
					do {
						i--;
					} while (i >= 0 && message.charAt(i) != ' ');
					if (i < 0) {
						// no space to break at: split after the last character that fits
						graphics2d.drawString(message.substring(0,last), margin + dateWidth + 10, y);
						graphics2d.drawString(message.substring(last), margin + dateWidth + 10, y+fontHeight);
					} else {
						graphics2d.drawString(message.substring(0,i), margin + dateWidth + 10, y);
						graphics2d.drawString(message.substring(i+1), margin + dateWidth + 10, y+fontHeight);
					}
				}
			}
		}

		public int getHeight() {
			return height;
		}
		
		/**
		 * Both text forms are identical; the date was already padded to 22 in getNextRecord, so
		 * padding it again keeps the same width.
		 */
		public String getFormattedRecord() {
			return Util.pad(date, 22) + Util.pad(message, 80);
		}
		
		public String getNonFormattedRecord() {
			return Util.pad(date, 22) + Util.pad(message, 80);
		}
	}


}
