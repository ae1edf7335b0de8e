/*
 * Builds the material usage report page by page: a header with title, date range and column
 * captions, one line record per report row fetched from a remote server, and a footer with the
 * page number and print time. getNextRecord opens a remote session and fetches the first row.
 * nextRecord then keeps fetching with the same session id until the server signals the end, when a
 * grand total row is returned and the session is closed. Each record works out its height ahead of
 * time from font metrics of an off-screen canvas, then draws itself into a Graphics2D over five
 * equal-width columns derived from page width, margin and an optional percent column. Header and
 * line records also render as fixed-width text rows.
 */
package dac.reports;

import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LanguageKey;
import dac.remote.CachedReport;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.SessionId;
import dac.screens.G2Client;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 *
 * The SpecialReportLoader class loads and lays out the records
 * of the material usage report.
 *
 */
public class SpecialReportLoader implements ReportLoader<RdbIIReportKey, ReportData> {
	// *************************************************************************
	// *************************************************************************
	// Fields
	// *************************************************************************
	// *************************************************************************
    private final Canvas canvas;
	/**
	 * Set when the end-of-data grand total row is produced and cleared by a later data row; while
	 * it is set, nextRecord returns null on an end signal instead of building a second total row.
	 */
	private boolean addTotal;
	private final boolean showPercent;
	private final boolean showTime;
	/**
	 * Scale applied to every usage, subtotal and total value before formatting;
	 * getNonFormattedRecord also chooses its rounding by comparing this exact value.
	 */
	private final double multiplier;
	private final int fontSize;
	private final int margin;
	/**
	 * Start and stop values passed to Util.minutesToTime and appended to the header dates only
	 * when showTime is set.
	 */
	private int startTime;
	private int stopTime;
	private int timeFormat;
	private int width;
	private int headerHeight;
	/**
	 * Range start and stop in epoch milliseconds, formatted as dates in the header.
	 */
	private long start;
	private long stop;
	private final String fontName;
	private String unitAb;
	/**
	 * Work order, line and blender of the previous data row; getNextRecord seeds them and
	 * nextRecord compares against them to blank repeated group values.
	 */
	private String oldL1;
	private String oldL2;
	private String oldL3;
	private CachedReport cachedReport;
	private RemoteServer remoteServer;
	private RemoteClientId clientId;
	/**
	 * Session opened by getNextRecord and reused by nextRecord; null before the first open and
	 * after an open that throws.
	 */
	private SessionId ssId;
	/**
	 * nf prints amounts with grouping and exactly two decimals, so 1234.5 gives "1,234.50"; nf2
	 * prints percent fractions with one decimal.
	 */
	private final NumberFormat nf;
	private final NumberFormat nf2;

	// *************************************************************************
	// *************************************************************************
	// Records
	// *************************************************************************
	// *************************************************************************
	private final class TextPadRecordHeader implements TextPadRecord {
		//Drawn over 5 columns
		private final String title;
		/**
		 * line1 and line2 hold the From and To texts, line3 the column captions in 20-character
		 * slots, line4 the usage caption.
		 */
		private final String line1;
		private final String line2;
		private final String line3;
		private final String line4;
		/**
		 * Computed once at construction from the loader's page width, margin and font size, so it
		 * matches the layout draw produces.
		 */
		private final int height;

		TextPadRecordHeader(final String title, final String line1, final String line2, final String line3,
				final String line4) {
			this.title = title;
			this.line1 = line1;
			this.line2 = line2;
			this.line3 = line3;
			this.line4 = line4;
			height = this.getHeaderHeight();
		}

		@Override
		public String toString() {
			return title + line1 + line2 + line3 + line4;
		}

		@Override
		public String getFormattedRecord() {
			// Centres title and date lines within at least 120 columns, widening to the longer
			// text; e.g. len 120 and a 40-character title give a padded width of 60 + 20 = 80.
			int len = 120;
			if (title.length() >= 120) {
				len = title.length();
			}
			final String sub = line1 + "     " + line2;
			if (len < sub.length()) {
				len = sub.length();
			}
			return Util.pad(title, (len / 2) + (title.length() / 2), ' ', false)
					+ System.getProperty("line.separator")
					+ Util.pad(sub, (len / 2) + (sub.length() / 2), ' ', false)
					+ System.getProperty("line.separator")
					+ Util.pad(line3, 80)
					+ Util.pad(line4, 40, ' ', false);
		}

		@Override
		public String getNonFormattedRecord() {
			return Util.pad(line3, 80) + line4;
		}

		@Override
		public void draw(final int topY, final Graphics2D g) {
			int y = topY;
			g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 4));
			FontMetrics fm = g.getFontMetrics();
			y += fm.getHeight();
			g.drawString(title, (width - fm.stringWidth(title)) / 2, y);
			final String str = line1 + "      " + line2;

			// Dates share one row when they fit between the margins, else each takes its own row;
			// getHeaderHeight makes the same test so the reserved height agrees.
			if (fm.stringWidth(str) <= (width - (2 * margin))) {
				y += fm.getHeight();
				g.drawString(str, (width - fm.stringWidth(str)) / 2, y);
			} else {

				y += fm.getHeight();
				g.drawString(line1, (width - fm.stringWidth(line1)) / 2, y);
				y += fm.getHeight();
				g.drawString(line2, (width - fm.stringWidth(line2)) / 2, y);
			}
			g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
			fm = g.getFontMetrics();
			// The percent column is measured in the same bold font TextPadRecordLine uses, so
			// header and data columns line up.
			int widthPer = 0;
			if (SpecialReportLoader.this.showPercent) {
				widthPer = fm.stringWidth("000.0%") + 3;
			}
			g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize));
			fm = g.getFontMetrics();
			final int usageCaptionWidth = fm.stringWidth(line4.trim());
			// column captions sit on the bottom line of the header
			y = topY + height;
			// Five equal columns share the space between the margins less the percent column; e.g.
			// width 600, margin 30 and no percent give 108 pixels each. Captions start at columns
			// 0 to 3, and usage ends at column 5 or at the right margin.
			final int size = (((width - (2 * margin)) - widthPer) / 5);
			// The slices follow the 20-character slots built by getColumnDescription, so each
			// translated caption must fit its slot.
			g.drawString(line3.substring(0, 19).trim(), margin, y);
			g.drawString(line3.substring(20, 39).trim(), margin + size, y);
			g.drawString(line3.substring(40, 59).trim(), margin + (2 * size), y);
			// A material caption wider than one column is split at spaces into two rows, the first
			// drawn one row higher; at least two words are needed for this branch.
			if (size < fm.stringWidth(line3.substring(60))) {
				final StringTokenizer st = new StringTokenizer(line3.substring(60), " ");
				final String cName1 = st.nextToken().trim();
				final String cName2 = st.nextToken().trim();
				g.drawString(cName1, margin + (3 * size), y - fm.getHeight());
				g.drawString(cName2, margin + (3 * size), y);
			} else {
				g.drawString(line3.substring(60).trim(), margin + (3 * size), y);
			}

			// A usage caption wider than one column is split before its parenthesis, e.g.
			// "Usage(kg)" becomes "Usage" over "(kg)", both right-aligned.
			if (size < fm.stringWidth(line4)) {
				final StringTokenizer st = new StringTokenizer(line4, "(");
				final String cName1 = st.nextToken().trim();
				final String cName2 = '(' + st.nextToken().trim();
				if (SpecialReportLoader.this.showPercent) {
					g.drawString(cName1,
							(margin + (5 * size)) - fm.stringWidth(cName1),
							y - fm.getHeight());
					g.drawString(cName2,
							(margin + (5 * size)) - fm.stringWidth(cName2),
							y);
				} else {
					g.drawString(cName1,
							(width - margin) - fm.stringWidth(cName1),
							y - fm.getHeight());
					g.drawString(cName2,
							(width - margin) - fm.stringWidth(cName2),
							y);
				}
			} else {
				// Right-aligned at the end of column 5 when a percent column follows it, otherwise
				// at the right margin.
				if (SpecialReportLoader.this.showPercent) {
					g.drawString(
							line4.trim(),
							(margin + (5 * size)) - usageCaptionWidth,
							y);
				} else {
					g.drawString(
							line4.trim(),
							(width - margin) - usageCaptionWidth,
							y);

				}
			}
			// The rule sits 3 pixels under the captions, matching the 3 pixels getHeaderHeight
			// adds.
			g.drawLine(margin, y + 3, width - margin, y + 3);
		}

		/**
		 * Mirrors draw without a Graphics2D: title row, one or two date rows, the caption row, one
		 * extra row if either caption wraps (both upper halves share that row), and 3 pixels for
		 * the rule.
		 */
		int getHeaderHeight() {
			int height = 0;
			FontMetrics fm = SpecialReportLoader.this.canvas.getFontMetrics(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 4));
			height += fm.getHeight();
			final String str = line1 + "      " + line2;

			if (fm.stringWidth(str) <= (width - (2 * margin))) {
				height += fm.getHeight();
			} else {
				height += fm.getHeight() * 2;
			}
			fm = SpecialReportLoader.this.canvas.getFontMetrics(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
			int widthPer = 0;
			if (SpecialReportLoader.this.showPercent) {
				widthPer = fm.stringWidth("000.0%") + 3;
			}
			fm = SpecialReportLoader.this.canvas.getFontMetrics(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize));
			boolean wrap = false;
			final int size = (((width - (2 * margin)) - widthPer) / 5);
			height += fm.getHeight();

			if (size < fm.stringWidth(line3.substring(60))) {
				wrap = true;
				height += fm.getHeight();
			}

			if (size < fm.stringWidth(line4)) {
				if (!wrap) {
					height += fm.getHeight();
				}
			}
			height += 3;
			return height;
		}

		@Override
		public int getHeight() {
			return height;
		}
	}

	/**
	 * One report row, built by the loader with its height precomputed: a data row with its key and
	 * four column texts, or the grand total row when total is nonzero.
	 */
	private final class TextPadRecordLine implements TextPadRecord {
		private final RdbIIReportKey key;
		private final String line1;
		private final String line2;
		private final String line3;
		private final int height;
		/**
		 * draw replaces this with its truncated, trimmed form, so text produced after drawing uses
		 * the shortened material code.
		 */
		private String line4;
		/**
		 * Zero for data rows; the cached report total for the end-of-data row.
		 */
		private final long total;

		//Constructor
		TextPadRecordLine(final RdbIIReportKey key, final String line1, final String line2, final String line3,
				final String line4, final long total, final int height) {
			this.key = key;
			this.line1 = line1;
			this.line2 = line2;
			this.line3 = line3;
			this.line4 = line4;
			this.total = total;
			this.height = height;
		}

		@Override
		public String toString() {
			// Key text, then each of the three subtotal and percent pairs, usage and total,
			// separated by spaces.
			final StringBuilder sba = new StringBuilder(key.getKey());
			for (int i = 0; i < 3; i++) {
				sba.append(key.getSubTotal(i)).append(" ");
				sba.append(key.getPercent(i)).append(" ");
			}
			sba.append(key.getMaterialUsage()).append(" ");
			sba.append(total);
			return sba.toString();
		}

		@Override
		public void draw(final int topY, final Graphics2D g) {
			g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
			final FontMetrics fm = g.getFontMetrics();
			int y = topY;
			String subStr1 = "";
			String subStr2 = "";
			String subStr3 = "";
			String subStr4 = "";
			String materialStr2 = "";
			String percent0 = "";
			String percent1 = "";
			String percent2 = "";
			String percent3 = "";
			String mainStr = "";
			// A zero total marks a data row. Subtotals show only when positive. Percents are
			// stored in thousandths and the percent format multiplies by 100, so 455 becomes 0.455
			// and prints as "45.5%".
			if (this.total == 0) {

				if (SpecialReportLoader.this.showPercent) {
					percent3 = SpecialReportLoader.this.nf2.format(this.key.getPercent(3) / 1000.0);

					if (this.key.getSubTotal(2) > 0) {
						percent2 = SpecialReportLoader.this.nf2.format(this.key.getPercent(2) / 1000.0);
					}
					if (this.key.getSubTotal(1) > 0) {
						percent1 = SpecialReportLoader.this.nf2.format(this.key.getPercent(1) / 1000.0);
					}
					if (this.key.getSubTotal(0) > 0) {
						percent0 = SpecialReportLoader.this.nf2.format(this.key.getPercent(0) / 1000.0);
					}
				}

				if (this.key.getSubTotal(2) > 0) {
					subStr4 = SpecialReportLoader.this.nf.format(this.key.getSubTotal(2)
							* SpecialReportLoader.this.multiplier);
				}
				if (this.key.getSubTotal(1) > 0) {
					subStr3 = SpecialReportLoader.this.nf.format(this.key.getSubTotal(1)
							* SpecialReportLoader.this.multiplier);
				}
				if (this.key.getSubTotal(0) > 0) {
					subStr2 = SpecialReportLoader.this.nf.format(this.key.getSubTotal(0)
							* SpecialReportLoader.this.multiplier);
				}
				materialStr2 = SpecialReportLoader.this.nf.format(this.key.getMaterialUsage()
						* SpecialReportLoader.this.multiplier);
			} else {
				// Grand total row: only the scaled total is formatted.
				mainStr = SpecialReportLoader.this.nf.format(this.total * SpecialReportLoader.this.multiplier);

			}

			int widthPer = 0;
			if (SpecialReportLoader.this.showPercent) {
				widthPer = fm.stringWidth("000.0%") + 3;
			}

			// Runs when there is a grand total amount or a material code; otherwise the else
			// branch prints a zero grand total, e.g. for the end row when the cached total is 0.
			if (!mainStr.isEmpty() || !this.line4.isEmpty()) {

				g.setFont(new Font(SpecialReportLoader.this.fontName, Font.PLAIN, SpecialReportLoader.this.fontSize));

				String totalLabel = SpecialReportLoader.getMsg("Sub Total");
				totalLabel += ":";
				final FontMetrics fm2 = g.getFontMetrics();
				final int rowHeight = fm2.getHeight();
				// Same five-column split as the header, so values sit under their captions.
				final int size = (((width - (2 * margin)) - widthPer) / 5);

				y += rowHeight;
				g.drawString(truncateStringToFit(this.line1, size), margin, y);
				g.drawString(truncateStringToFit(this.line2, size), margin + size, y);
				g.drawString(truncateStringToFit(this.line3, size), margin + (2 * size), y);
				this.line4 = truncateStringToFit(this.line4, size).trim();
				g.drawString(this.line4, margin + (3 * size), y);

				// Usage may span two columns; when the code plus value would be wider,
				// getDisplayTotal substitutes a placeholder.
				final String usage = getDisplayTotal(this.line4, materialStr2, 2 * size).trim();
				final int usageWidth = fm2.stringWidth(usage);

				if (SpecialReportLoader.this.showPercent) {
					g.drawString(usage, (margin + (5 * size)) - usageWidth, y);
					g.drawString(percent3, (width - margin) - fm2.stringWidth(percent3), y);
				} else {
					g.drawString(usage, (width - margin) - usageWidth, y);
				}
				// Subtotals run from innermost to outermost: index 2 starts under the material
				// column, 1 under blender and 0 under line. Each gets a label, a value
				// right-aligned like usage and a rule from its column to the right margin, and the
				// wider the group, the more columns its value may span.
				y += rowHeight;

				//subtotal 3
				if (!subStr4.isEmpty()) {
					g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
					final FontMetrics fmBold = g.getFontMetrics();
					g.drawString(totalLabel, margin + (3 * size), y);
					final String subTotal3 = getDisplayTotal(totalLabel, subStr4, size * 2).trim();
					final int sub3 = fmBold.stringWidth(subTotal3);

					if (SpecialReportLoader.this.showPercent) {
						g.drawString(percent2, (width - margin) - fmBold.stringWidth(percent2), y);
						g.drawString(subTotal3, (margin + (5 * size)) - sub3, y);

					} else {
						g.drawString(subTotal3, (width - margin) - sub3, y);
					}
					y += 3;
					g.drawLine(margin + (3 * size), y, width - margin, y);

					y += fmBold.getHeight();
				}
				if (!subStr3.isEmpty()) {
					//subtotal2
					g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
					final FontMetrics fmBold = g.getFontMetrics();
					g.drawString(totalLabel, margin + (2 * size), y);
					final String subTotal2 = getDisplayTotal(totalLabel, subStr3, size * 3).trim();
					final int sub2 = fmBold.stringWidth(subTotal2);

					if (SpecialReportLoader.this.showPercent) {
						g.drawString(percent1, (width - margin) - fmBold.stringWidth(percent1), y);
						g.drawString(subTotal2, (margin + (5 * size)) - sub2, y);

					} else {
						g.drawString(subTotal2, (width - margin) - sub2, y);
					}
					y += 3;
					g.drawLine(margin + (2 * size), y, width - margin, y);

					y += fm.getHeight();
				}
				if (!subStr2.isEmpty()) {
					//subtotal1
					g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
					final FontMetrics fmBold = g.getFontMetrics();
					g.drawString(totalLabel, margin + size, y);
					final String subTotal1 = getDisplayTotal(totalLabel, subStr2, size * 4).trim();
					final int sub1 = fmBold.stringWidth(subTotal1);

					if (SpecialReportLoader.this.showPercent) {
						g.drawString(percent0, (width - margin) - fmBold.stringWidth(percent0), y);
						g.drawString(subTotal1, (margin + (5 * size)) - sub1, y);

					} else {
						g.drawString(subTotal1, (width - margin) - sub1, y);
					}
					y += 3;
					g.drawLine(margin + size, y, width - margin, y);

					y += fm.getHeight();
				}

				// Label at the left margin in the largest font; the value ends where usage values
				// end.
				if (!mainStr.isEmpty()) {
					//Grandtotal
					g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 4));
					final FontMetrics fmBold = g.getFontMetrics();

					totalLabel = SpecialReportLoader.getMsg("Grand Total");
					totalLabel += ":";
					g.drawString(totalLabel, margin, y);
					if (SpecialReportLoader.this.showPercent) {
						g.drawString(mainStr,
								(margin + (5 * size)) - fmBold.stringWidth(mainStr),
								y);
					} else {
						g.drawString(mainStr,
								(width - margin) - fmBold.stringWidth(mainStr),
								y);
					}
				}

			} else {
				g.setFont(new Font(SpecialReportLoader.this.fontName, Font.PLAIN, SpecialReportLoader.this.fontSize));
				final FontMetrics fmPlain = g.getFontMetrics();
				y += fmPlain.getHeight() * 2;
				g.setFont(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 4));
				final FontMetrics fmx = g.getFontMetrics();
				final String n = SpecialReportLoader.getMsg("Grand Total") + ":";

				g.drawString(n, margin, y);
				// widthPer is 0 without percents, so the zero ends at the right margin; with
				// percents it ends left of the percent column.
				g.drawString("0.00", (width - margin) - widthPer - fmx.stringWidth("0.00"), y);

			}

		}

		//truncate strings which do not fit the given width
		String truncateStringToFit(final String originalString, final int width1) {
			// Tries prefixes from longest down and keeps the first that fits, measured in the bold
			// base font; if even one character is too wide the result is "". A text one character
			// too wide loses its last character.
			String truncatedString = originalString;
			final FontMetrics fm = SpecialReportLoader.this.canvas.getFontMetrics(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize));
			if (fm.stringWidth(originalString) > width1) {
				truncatedString = "";
				for (int i = originalString.length() - 1; i > 0; i--) {
					if (fm.stringWidth(originalString.substring(0, i)) <= width1) {
						truncatedString = originalString.substring(0, i);
						break;
					}
				}
			}
			return truncatedString;
		}

		/**
		 * Only the value is returned and drawn; the label is measured with it so the value is
		 * replaced by "###.##" when both would not fit the given width in the bold subtotal font.
		 */
		String getDisplayTotal(final String label, final String value, final int width) {
			final FontMetrics fm2 = SpecialReportLoader.this.canvas.getFontMetrics(new Font(SpecialReportLoader.this.fontName, Font.BOLD, SpecialReportLoader.this.fontSize + 2));
			final String labelAndValue = label + value;
			int labelAndValueWidth = fm2.stringWidth(labelAndValue);
			String outStr = value;
			if (labelAndValueWidth > width) {
				outStr = "###.##";
			}
			return outStr;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public String getFormattedRecord() {
			// Rows with all four columns empty, such as the grand total row, give empty text.
			if (line1.isEmpty() && line2.isEmpty() && line3.isEmpty() && line4.isEmpty()) {
				return "";
			}
			final StringBuilder img = new StringBuilder();
			final int lineWidth = 20;
			img.append(Util.pad(line1, lineWidth));
			img.append(Util.pad(line2, lineWidth));
			img.append(Util.pad(line3, lineWidth));
			img.append(Util.pad(line4, lineWidth));//material code
			// Usage is scaled, formatted by nf and padded to a 40-character field; the percent is
			// appended as a raw fraction, e.g. 0.455.
			img.append(Util.pad(SpecialReportLoader.this.nf.format(key.getMaterialUsage() * SpecialReportLoader.this.multiplier),
					lineWidth * 2, ' ', false));
			if (SpecialReportLoader.this.showPercent) {
				img.append("  ").append(this.key.getPercent(3) / 1000.0);
			}
			return img.toString();
		}

		@Override
		public String getNonFormattedRecord() {
			if (line1.isEmpty() && line2.isEmpty()
					&& line3.isEmpty() && line4.isEmpty()) {
				return "";
			} else {
				final int lineWidth = 20;
				final StringBuilder img = new StringBuilder();

				img.append(Util.pad(line1, lineWidth));
				img.append(Util.pad(line2, lineWidth));
				img.append(Util.pad(line3, lineWidth));
				double usage = 0.0;
				// For a multiplier of exactly 0.1 the scaled usage is kept as is; for the other
				// listed value it is cut to two decimals, otherwise to three, by truncation
				// through a long cast, e.g. 1.23456 becomes 1.234.
				if (SpecialReportLoader.this.multiplier == 0.1) {
					usage = this.key.getMaterialUsage() * SpecialReportLoader.this.multiplier;
				} else if (SpecialReportLoader.this.multiplier == 0.0035273961) {
					usage = (long) (this.key.getMaterialUsage() * SpecialReportLoader.this.multiplier * 100.0) / 100.0;
				} else {
					usage = (long) (this.key.getMaterialUsage() * SpecialReportLoader.this.multiplier * 1000.0) / 1000.0;
				}
				img.append(Util.pad(line4, lineWidth)).append(Util.pad(usage + "", lineWidth));
				if (SpecialReportLoader.this.showPercent) {
					img.append("  ").append(this.key.getPercent(3) / 1000.0);
				}
				return img.toString();
			}
		}

	}

	/**
	 * Page footer; its height comes from the small footer font, while the text is drawn 30 pixels
	 * below the record top.
	 */
	private final class TextPadRecordFooter implements TextPadRecord {
		private int height;
		private int width;
		private String text;

		TextPadRecordFooter(final String text, final int height, final int width) {
			this.text = text;
			this.height = height;
			this.width = width;
		}

		@Override
		public String toString() {
			return text;
		}

		@Override
		public void draw(final int topY, final Graphics2D g) {
			//0 is plain style
			g.setFont(new Font(SpecialReportLoader.this.fontName, 0, SpecialReportLoader.this.fontSize - 2));
			final FontMetrics fm = g.getFontMetrics();
			final int y = topY + 30;
			// Centred using the page width given at construction.
			g.drawString(text, (width - fm.stringWidth(text)) / 2, y);
		}

		@Override
		public int getHeight() {
			return height;
		}

	}

	// *************************************************************************
	// *************************************************************************
	// Constructor
	// *************************************************************************
	// *************************************************************************
	/**
	 * Creates a loader for the material usage report
	 */
	public SpecialReportLoader(final boolean showTime, final ReportMetrics metrics, final int startTime,
			final int stopTime, final int timeFormat, final double multiplier,
			final long start, final long stop, final boolean showPercent,
			final String unitAb, final CachedReport cachedReport,
			final RemoteServer remoteServer, final RemoteClientId clientId) {
		// Never shown; the loader uses it only to measure fonts before any Graphics2D exists.
		canvas = new Canvas();
		this.showTime = showTime;
		fontSize = metrics.fontSize;
		width = metrics.pageWidth;
		margin = metrics.horzMargin;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.timeFormat = timeFormat;
		this.multiplier = multiplier;
		this.showPercent = showPercent;
		this.start = start;
		this.stop = stop;
		fontName = metrics.fontName;
		this.unitAb = unitAb;
		this.cachedReport = cachedReport;
		this.remoteServer = remoteServer;
		this.clientId = clientId;
		ssId = null;

		oldL1 = "";
		oldL2 = "";
		oldL3 = "";
		// Number processing
		nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setGroupingUsed(true);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumIntegerDigits(40);
		nf.setMinimumIntegerDigits(1);
		// Takes fractions, so 0.455 prints as "45.5%".
		nf2 = NumberFormat.getPercentInstance(Locale.ENGLISH);
		nf2.setMaximumFractionDigits(1);
		nf2.setMinimumFractionDigits(1);
		// Runs last because the header and its height need the fonts, width, margin, dates and
		// time settings set above.
		headerHeight = getHeader().getHeaderHeight();
	}

	/**
	 * Each caption is left-justified in a 20-character slot, the layout the header's draw slices
	 * back apart.
	 */
	private String getColumnDescription() {
		return String.format("%-20s%-20s%-20s%s",
				getMsg("Work Order"), getMsg("Line"), getMsg("Blender"),
				getMsg("Material Code"));
	}

	@Override
	public TextPadRecordFooter getFooter(final int page) {
		final Font font = new Font(fontName, Font.PLAIN, fontSize - 2);
		final FontMetrics fm = canvas.getFontMetrics(font);
		final int height = fm.getHeight();
		// Page label and number, then the current time, read when the footer is built.
		final String f = String.format("%s %d   %s",
				getMsg("Page"), page,
				new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(new Date()));
		return new TextPadRecordFooter(f, height, width);
	}

	/**
	 * Header height computed once in the constructor.
	 */
	public int getHeight() {
		return headerHeight;
	}

	@Override
	public TextPadRecordHeader getHeader() {
		final String title = getMsg("Material Usage")
				+ " "
				+ getMsg("by")
				+ " "
				+ getMsg("Work Order") + "/" + getMsg("Line") + "/"
				+ getMsg("Blender");
		final DateFormat dfDate = new SimpleDateFormat("MMM dd, yyyy");
		String line1 = getMsg("From") + ": " + dfDate.format(new Date(start));
		String line2 = getMsg("To") + ": " + dfDate.format(new Date(stop));
		if (showTime) {
			line1 += " " + Util.minutesToTime(startTime, timeFormat);
			line2 += " " + Util.minutesToTime(stopTime, timeFormat);
		}
		final String line3 = getColumnDescription();
		// Usage caption followed by the unit abbreviation in parentheses, e.g. "Usage(kg)".
		final String line4 = getMsg("Usage") + '(' + unitAb + ')';
		return new TextPadRecordHeader(title, line1, line2, line3, line4);
	}

	@Override
	public G2Record<RdbIIReportKey, ReportData> createRecord() {
		// Empty key and data, passed to getNextRecord to request the first row.
		return new G2Record<>(new RdbIIReportKey(), new ReportData());
	}

	@Override
	public TextPadRecordLine getNextRecord(final G2Record<RdbIIReportKey, ReportData> record) {
		// total stays 0 for data rows; height starts at one plain row and grows per shown
		// subtotal.
		long total = 0;
		String line1 = "";
		String line2 = "";
		String line3 = "";
		String line4 = "";
		final Font font = new Font(fontName, Font.PLAIN, fontSize);
		final FontMetrics fm = canvas.getFontMetrics(font);
		final Font font2 = new Font(fontName, Font.BOLD, fontSize + 2);
		final FontMetrics fm2 = canvas.getFontMetrics(font2);
		int height = fm.getHeight();
		try {
			final RdbIIReportKey key = new RdbIIReportKey();
			final ReportData data = new ReportData();
			key.copyFrom(record.key);
			data.copyFrom(record.data);
			// getNextRecord opens the session that nextRecord keeps using through ssId, so
			// getNextRecord must run first. The session stays open only when the server reports
			// result 0.
			ssId = null;
			// If opening throws, ssId is still null, so closeSessionQuietly in the catch closes
			// nothing rather than an earlier session.
			ssId = remoteServer.openSession(clientId, 22);
			// GET_NEXT is sent with copies taken from the caller's record; the caller's record
			// takes the reply only on result 0, ready for the NEXT requests that follow.
			final RemoteRecord r = remoteServer.reportRequest(ssId, cachedReport, DatabaseMethod.GET_NEXT, key, data);

			if (r.result == 0) {
				if (addTotal) {
					addTotal = false;
				}
				record.key.copyFrom(r.key);
				record.data.copyFrom(r.data);
				key.copyFrom(record.key);
				data.copyFrom(record.data);
				final String keyVal = key.getKey();
				// The key holds four 20-character fields: work order, line, blender and material
				// code; it must be at least 80 characters long.
				line1 = keyVal.substring(0, 20).trim();
				line2 = keyVal.substring(20, 40).trim();
				line3 = keyVal.substring(40, 60).trim();
				line4 = keyVal.substring(60, 80).trim();

				// Seeds the previous-row values, so the first row shows every column and later
				// repeats are blanked.
				oldL1 = line1;
				oldL2 = line2;
				oldL3 = line3;

				// One bold row per positive subtotal, plus 3 pixels, matching what draw adds.
				if (key.getSubTotal(2) > 0) {
					height += fm2.getHeight();
				}
				if (key.getSubTotal(1) > 0) {
					height += fm2.getHeight();
				}
				if (key.getSubTotal(0) > 0) {
					height += fm2.getHeight();
				}

				height += 3;
				// height is changed according to subTotals and totals
				return new TextPadRecordLine(key, line1, line2, line3, line4, total, height);

			} else if (r.result == 1) {
				// Result 1 means no rows: the record carries the cached grand total with empty
				// columns, is sized to the grand total font, and the session is closed.
				total = cachedReport.getTotal();
				final Font font1 = new Font(fontName, Font.BOLD, fontSize + 4);
				final FontMetrics fmNew = canvas.getFontMetrics(font1);
				final TextPadRecordLine tpr = new TextPadRecordLine(key, line1, line2, line3, line4, total, fmNew.getHeight());
				addTotal = true;
				remoteServer.closeSession(ssId);
				return tpr;
			} else {
				// Any other result closes the session and falls through to return null.
				closeSessionQuietly();
			}
		} catch (final RemoteException e) {
			System.err.println("(SpecialReportLoader: getNextRecord):");
			e.printStackTrace();
			closeSessionQuietly();
			return null;
		}
		return null;
	}

	/**
	 * Fetches the following row over ssId, so getNextRecord must have opened the session. Unlike
	 * getNextRecord it blanks repeated group values and returns at most one grand total row.
	 */
	@Override
	public TextPadRecordLine nextRecord(final G2Record<RdbIIReportKey, ReportData> record) {
		try {
			long total = 0;
			String line1 = "";
			String line2 = "";
			String line3 = "";
			String line4 = "";
			final Font font = new Font(fontName, Font.PLAIN, fontSize);
			int height = canvas.getFontMetrics(font).getHeight();
			final RdbIIReportKey key = new RdbIIReportKey();
			final ReportData data = new ReportData();
			key.copyFrom(record.key);
			data.copyFrom(record.data);
			final RemoteRecord r = remoteServer.reportRequest(ssId, cachedReport, DatabaseMethod.NEXT, key, data);

			if (r.result == 0) {
				if (addTotal) {
					addTotal = false;
				}
				record.key.copyFrom(r.key);
				record.data.copyFrom(r.data);
				key.copyFrom(record.key);
				data.copyFrom(record.data);
				final String keyVal = key.getKey();
				line1 = keyVal.substring(0, 20).trim();
				line2 = keyVal.substring(20, 40).trim();
				line3 = keyVal.substring(40, 60).trim();
				line4 = keyVal.substring(60, 80).trim();
				// Rows (W1, L1, B1) then (W1, L1, B2) print the second as empty, empty, B2. A
				// lower column is blanked only if the column before it was, so any change higher
				// up reprints the rest.
				if (line1.trim().equals(oldL1)) {
					oldL1 = line1;
					line1 = "";
				} else {
					oldL1 = line1;
				}
				if (line2.trim().equals(oldL2)) {
					if (line1.trim().equals("")) {
						line2 = "";
					} else {
						oldL2 = line2;
					}
				} else {
					oldL2 = line2;
				}
				if (line3.trim().equals(oldL3)) {
					if (line2.trim().equals("")) {
						line3 = "";
					} else {
						oldL3 = line3;
					}
				} else {
					oldL3 = line3;
				}
				final Font font2 = new Font(fontName, Font.BOLD, fontSize + 2);
				final FontMetrics fm2 = canvas.getFontMetrics(font2);
				if (key.getSubTotal(2) > 0) {
					height += fm2.getHeight();
				}
				if (key.getSubTotal(1) > 0) {
					height += fm2.getHeight();
				}
				if (key.getSubTotal(0) > 0) {
					height += fm2.getHeight();
				}

				height += 3;
				return new TextPadRecordLine(key, line1, line2, line3, line4, total, height);
			} else if (r.result == 1) {
				// A total row has already been returned, so null ends the report.
				if (addTotal) {
					return null;
				}
				total = cachedReport.getTotal();
				final Font fontGrandTotal = new Font(fontName, Font.BOLD, fontSize + 4);
				height = canvas.getFontMetrics(fontGrandTotal).getHeight();
				final TextPadRecordLine tpr = new TextPadRecordLine(key, line1, line2, line3, line4, total, height);
				addTotal = true;
				remoteServer.closeSession(ssId);
				return tpr;
			} else {
				closeSessionQuietly();
				return null;
			}
		} catch (final RemoteException e) {
			System.err.println("(Report: nextRecord):");
			e.printStackTrace();
			closeSessionQuietly();
			return null;
		}
	}

	/**
	 * Closes the current session if one is open, printing and swallowing a RemoteException so
	 * error paths can still return null.
	 */
	private void closeSessionQuietly() {
		if (ssId == null) {
			return;
		}
		try {
			remoteServer.closeSession(ssId);
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the translated text for s under the special report language key.
	 */
	private static String getMsg(final String s) {
		return G2Client.getText(LanguageKey.LG_SPECIAL_REPORT, s);
	}
}
