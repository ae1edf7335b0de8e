/*
 * Turns the sorted keys of a report database into drawn and text report lines. The constructor
 * unpacks three group-level codes from the report code, keeps the levels not coded 1, opens the
 * Rdb and measures the header; getHeader and getFooter build the page frame. getNextRecord gives
 * the first line of a page and nextRecord each later one: each reads the key after record.key and
 * advances it, and makeLine blanks group values repeated from the line before through oldValues.
 * After the last key comes a grand-total line, and totalShown makes nextRecord return null after
 * it.
 */
package dac.reports;

import com.peldalin.gg.common.MessagesLoader;
import dac.data.G2Record;
import dac.data.LanguageKey;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Loads and lays out the material usage report from the local Rdb file that Report.query or
 * ReportGenerator.buildReportDB has built, sorted and sub-totalled.
 * <p>
 * Plain lines are fixed 20-character cells (one per used group level, then material code, then
 * amount), as ReportGenerator.parseFixedWidthRow reads them back. Subtotal and total lines leave
 * those cells blank and put their text after them, so the CSV export skips them.
 */
public class MaterialUsageReportLoader implements ReportLoader<RdbReportKey, ReportData> {

	/** Report options, filled in by the caller before the loader is built. */
	public static class Settings {
		public boolean showTime;
		/**
		 * 0, 1 and 2 pick a fixed pattern in getDateFormat; any other value gives the default
		 * locale date format.
		 */
		public int dateFormat;
		public int timeFormat;
		public int numOfCols;
		/**
		 * Minutes, turned into text by Util.minutesToTime only when showTime is set.
		 */
		public int startTime;
		public int stopTime;
		public Date start;
		public Date stop;
		/**
		 * Every raw amount is multiplied by this before it is formatted, in both the drawn and the
		 * text output.
		 */
		public double multiplier;
		public String unitAb;
		public String reportDir;
		public String reportName;
	}

	/**
	 * Width in characters of one text cell; a key name holds three group cells of this width,
	 * followed by the material code.
	 */
	private static final int CELL = 20;

	/**
	 * Never shown; it only supplies FontMetrics for measuring before any Graphics exists.
	 */
	private final Canvas canvas = new Canvas();
	private final Settings settings;
	private final ReportHeader reportHeader;
	private final MessagesLoader messagesLoader;
	private final Rdb rdb;
	private final String fontName;
	private final int fontSize;
	private final int width;
	private final int margin;
	private final boolean showPercent;
	/** Group levels (0-2, the 20-char cells of the key) whose code is not 1 (Nothing). */
	private final int[] levels;
	/**
	 * The three group codes of the report, outermost first, indexed by level.
	 */
	private final int[] levelCodes;
	private final NumberFormat nf;
	private final NumberFormat nfPlain;
	private final NumberFormat nfPercent;
	private final int headerHeight;
	/**
	 * Last value seen at each level, indexed by level rather than by column.
	 */
	private String[] oldValues = new String[3];
	/**
	 * Set once the grand-total line has been handed out, so nextRecord then returns null instead
	 * of a second total; each material line clears it.
	 */
	private boolean totalShown;

	public MaterialUsageReportLoader(ReportMetrics metrics, Settings settings, ReportHeader reportHeader,
			MessagesLoader messagesLoader) {
		this.settings = settings;
		this.reportHeader = reportHeader;
		this.messagesLoader = messagesLoader;
		fontName = metrics.fontName;
		fontSize = metrics.fontSize;
		width = metrics.pageWidth;
		margin = metrics.horzMargin;
		showPercent = reportHeader.getShowPercent();

		int code = reportHeader.getReportCode();
		// The report code packs the level codes into its low three bytes, with the outermost in
		// bits 16–23; e.g. 0x020401 gives 2, 4 and 1, so levels becomes {0, 1}.
		levelCodes = new int[] { code >>> 16 & 0xFF, code >>> 8 & 0xFF, code & 0xFF };
		// First pass counts the kept levels to size the array; the second pass fills it with their
		// indexes in order.
		int used = 0;
		for (int c : levelCodes)
			if (c != 1)
				used++;
		levels = new int[used];
		used = 0;
		for (int i = 0; i < 3; i++)
			if (levelCodes[i] != 1)
				levels[used++] = i;

		nf = NumberFormat.getInstance(Locale.ENGLISH);
		nf.setGroupingUsed(true);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nfPlain = NumberFormat.getInstance(Locale.ENGLISH);
		nfPlain.setGroupingUsed(false);
		nfPlain.setMaximumFractionDigits(3);
		nfPlain.setMinimumFractionDigits(1);
		// Truncates beyond three decimals; e.g. 1.23456 gives 1.234 and 2 gives 2.0.
		nfPlain.setRoundingMode(RoundingMode.DOWN);
		// The percent format multiplies by 100, so 0.125 shows as 12.5%.
		nfPercent = NumberFormat.getPercentInstance(Locale.ENGLISH);
		nfPercent.setMaximumFractionDigits(1);
		nfPercent.setMinimumFractionDigits(1);

		rdb = new Rdb(settings.reportDir, settings.reportName, RdbReportKey.class);
		// A file that cannot be opened stops construction, so every later read works on an open
		// rdb.
		if (!rdb.open())
			throw new IllegalStateException("(MaterialUsageReportLoader) cannot open " + settings.reportName);
		// Measured once here, after levels and settings are set, since the header height depends
		// on both.
		headerHeight = getHeader().getHeight();
	}

	/** @return the height of the page header */
	public int getHeight() {
		return headerHeight;
	}

	private String getMsg(String s) {
		return messagesLoader.getText(LanguageKey.LG_REPORT, s);
	}

	private String levelName(int code) {
		switch (code) {
			case 0: return getMsg("Dump All");
			case 2: return getMsg("Work Order");
			case 3: return getMsg("Operator");
			case 4: return getMsg("Line");
			case 5: return getMsg("Line Recipe");
			case 6: return getMsg("Recipe");
			case 7: return getMsg("Blender");
			case 8: return getMsg("Day");
			case 9: return getMsg("Retrieval Time");
			default: return "";
		}
	}

	private DateFormat getDateFormat() {
		switch (settings.dateFormat) {
			case 0: return new SimpleDateFormat("MM/dd/yyyy");
			case 1: return new SimpleDateFormat("dd/MM/yyyy");
			case 2: return new SimpleDateFormat("yyyy/MM/dd");
			default: return DateFormat.getDateInstance();
		}
	}

	/** Width of the percent column, measured in the bold subtotal font. */
	private int percentWidth() {
		// Room for the widest expected percent text plus a 6-pixel gap, or no room when percents
		// are off.
		return showPercent
				? canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize + 2)).stringWidth("000.0%") + 6
				: 0;
	}

	/** Width of one column: the used levels, the material column and a double-width amount. */
	private int columnSize(FontMetrics fm) {
		// levels.length + 3 columns: one per kept level, one for the material code and two for the
		// amount; e.g. width 600, margin 30, no percent and two levels give (600 - 60) / 5 = 108.
		return (width - 2 * margin - percentWidth()) / (levels.length + 3);
	}

	private int amountRight(FontMetrics fm) {
		// Amounts are right-aligned to this edge, and the percent goes in the space beyond it.
		return width - margin - percentWidth();
	}

	private static String fit(FontMetrics fm, String s, int w) {
		// Drops one character at a time from the end until the text fits w pixels; the result may
		// be empty.
		String t = s;
		while (!t.isEmpty() && fm.stringWidth(t) > w)
			t = t.substring(0, t.length() - 1);
		return t;
	}

	private String percent(short thousandths) {
		// Divides by Rdb.PERCENTFACTOR to get the fraction that nfPercent scales by 100.
		return nfPercent.format(thousandths / Rdb.PERCENTFACTOR);
	}

	// *************************************************************************
	// Header and footer
	// *************************************************************************
	private final class HeaderRecord implements TextPadRecord {
		private final String title;
		private final String from;
		private final String to;
		private final String[] captions;
		private final int height;

		HeaderRecord(String title, String from, String to, String[] captions) {
			this.title = title;
			this.from = from;
			this.to = to;
			this.captions = captions;
			// Height uses the same fonts and the same wrap test as draw: the title line, one or
			// two date lines, the caption line and 3 pixels for the rule.
			FontMetrics fmTitle = canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize + 4));
			FontMetrics fmDate = canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize + 2));
			FontMetrics fm = canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize));
			int h = fmTitle.getHeight() + fmDate.getHeight();
			// From and To share a line only when both fit between the margins; otherwise each
			// takes its own line.
			if (fmDate.stringWidth(from + "      " + to) > width - 2 * margin)
				h += fmDate.getHeight();
			height = h + fm.getHeight() + 3;
		}

		@Override
		public void draw(int topY, Graphics2D g) {
			int y = topY;
			g.setFont(new Font(fontName, Font.BOLD, fontSize + 4));
			FontMetrics fm = g.getFontMetrics();
			y += fm.getHeight();
			g.drawString(title, (width - fm.stringWidth(title)) / 2, y);
			g.setFont(new Font(fontName, Font.BOLD, fontSize + 2));
			fm = g.getFontMetrics();
			String dates = from + "      " + to;
			if (fm.stringWidth(dates) <= width - 2 * margin) {
				y += fm.getHeight();
				g.drawString(dates, (width - fm.stringWidth(dates)) / 2, y);
			} else {
				y += fm.getHeight();
				g.drawString(from, (width - fm.stringWidth(from)) / 2, y);
				y += fm.getHeight();
				g.drawString(to, (width - fm.stringWidth(to)) / 2, y);
			}
			g.setFont(new Font(fontName, Font.BOLD, fontSize));
			fm = g.getFontMetrics();
			// Captions are placed from the bottom of the record, so they land in the same place
			// whichever date layout was drawn.
			y = topY + height - 3;
			int size = columnSize(fm);
			// Captions 0 through levels.length are the level names and Material Code, one per
			// column; the last one, usage, is right-aligned to the amount edge.
			for (int c = 0; c <= levels.length; c++)
				g.drawString(fit(fm, captions[c], size), margin + c * size, y);
			String usage = captions[captions.length - 1];
			g.drawString(usage, amountRight(fm) - fm.stringWidth(usage), y);
			g.drawLine(margin, y + 3, width - margin, y + 3);
		}

		@Override
		public String getFormattedRecord() {
			// The target width for the title and dates is half of len plus half the text; e.g. len
			// 80 and a 21-character title give 40 + 10 = 50.
			int len = Math.max(CELL * (levels.length + 3), title.length());
			String dates = from + "     " + to;
			StringBuilder sb = new StringBuilder();
			sb.append(Util.pad(title, len / 2 + title.length() / 2, ' ', false)).append(System.lineSeparator());
			sb.append(Util.pad(dates, len / 2 + dates.length() / 2, ' ', false)).append(System.lineSeparator());
			for (int c = 0; c <= levels.length; c++)
				sb.append(Util.pad(captions[c], CELL));
			// The usage caption gets two cells, like the amounts in LineRecord.getFormattedRecord.
			sb.append(Util.pad(captions[captions.length - 1], CELL * 2, ' ', false));
			return sb.toString();
		}

		@Override
		public String getNonFormattedRecord() {
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c <= levels.length; c++)
				sb.append(Util.pad(captions[c], CELL));
			return sb.append(captions[captions.length - 1]).toString();
		}

		@Override
		public int getHeight() {
			return height;
		}
	}

	private final class FooterRecord implements TextPadRecord {
		private final String text;
		private final int height;

		FooterRecord(String text, int height) {
			this.text = text;
			this.height = height;
		}

		@Override
		public void draw(int topY, Graphics2D g) {
			g.setFont(new Font(fontName, Font.PLAIN, fontSize - 2));
			FontMetrics fm = g.getFontMetrics();
			g.drawString(text, (width - fm.stringWidth(text)) / 2, topY + 30);
		}

		@Override
		public int getHeight() {
			return height;
		}
	}

	@Override
	public TextPadRecord getHeader() {
		DateFormat df = getDateFormat();
		// Dates use the chosen pattern, and when showTime is set the trimmed start and stop times
		// are added.
		String from = getMsg("From") + ": " + df.format(settings.start);
		String to = getMsg("To") + ": " + df.format(settings.stop);
		if (settings.showTime) {
			from += " " + Util.minutesToTime(settings.startTime, settings.timeFormat).trim();
			to += " " + Util.minutesToTime(settings.stopTime, settings.timeFormat).trim();
		}
		// One caption per kept level, using that level's code, then Material Code, then usage with
		// the unit abbreviation; a skipped level has no column.
		String[] captions = new String[levels.length + 2];
		for (int c = 0; c < levels.length; c++)
			captions[c] = levelName(levelCodes[levels[c]]);
		captions[levels.length] = getMsg("Material Code");
		captions[levels.length + 1] = getMsg("Usage") + "(" + settings.unitAb + ")";
		return new HeaderRecord(getMsg("Material Usage Report"), from, to, captions);
	}

	@Override
	public TextPadRecord getFooter(int page) {
		// The footer height is the line height of the smaller plain font that FooterRecord.draw
		// uses.
		FontMetrics fm = canvas.getFontMetrics(new Font(fontName, Font.PLAIN, fontSize - 2));
		String text = getMsg("Page") + " " + page + "   "
				+ new SimpleDateFormat("MMM dd, yyyy HH:mm:ss").format(new Date());
		return new FooterRecord(text, fm.getHeight());
	}

	// *************************************************************************
	// Lines
	// *************************************************************************
	/**
	 * One material line with the subtotal lines that close its groups, or the grand-total line
	 * when key is null.
	 */
	private final class LineRecord implements TextPadRecord {
		private final RdbReportKey key;
		private final String[] cells;
		private final String material;
		private final int height;

		LineRecord(RdbReportKey key, String[] cells, String material) {
			this.key = key;
			this.cells = cells;
			this.material = material;
			FontMetrics fm = canvas.getFontMetrics(new Font(fontName, Font.PLAIN, fontSize));
			FontMetrics fmBold = canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize + 2));
			// The total line's height is one plain line of space plus the large bold total text,
			// matching where draw places it.
			if (key == null) {
				height = fm.getHeight() + canvas.getFontMetrics(new Font(fontName, Font.BOLD, fontSize + 4)).getHeight();
			} else {
				// A material line plus 3 pixels, then one bold line plus 3 pixels for each level
				// with a positive subtotal; draw and totalLines use the same test.
				int h = fm.getHeight() + 3;
				for (int level : levels)
					if (key.getSubTotal(level) > 0)
						h += fmBold.getHeight() + 3;
				height = h;
			}
		}

		private String amount(long value) {
			// Two decimals with grouping; e.g. 12345 at a multiplier of 0.01 gives 123.45.
			return nf.format(value * settings.multiplier);
		}

		@Override
		public void draw(int topY, Graphics2D g) {
			g.setFont(new Font(fontName, Font.PLAIN, fontSize));
			FontMetrics fm = g.getFontMetrics();
			int size = columnSize(fm);
			int right = amountRight(fm);
			int y = topY + fm.getHeight();
			if (key == null) {
				g.setFont(new Font(fontName, Font.BOLD, fontSize + 4));
				FontMetrics fmBig = g.getFontMetrics();
				y = topY + fm.getHeight() + fmBig.getHeight();
				String total = amount(reportHeader.getTotal());
				g.drawString(getMsg("Grand Total") + ":", margin, y);
				g.drawString(total, right - fmBig.stringWidth(total), y);
				return;
			}
			for (int c = 0; c < cells.length; c++)
				g.drawString(fit(fm, cells[c], size - 4), margin + c * size, y);
			g.drawString(fit(fm, material, size - 4), margin + levels.length * size, y);
			String usage = amount(key.getMaterialUsage());
			g.drawString(usage, right - fm.stringWidth(usage), y);
			if (showPercent) {
				// Index 3, past the three group levels, gives the material line's own percent;
				// subtotals use their level index.
				String p = percent(key.getPercent(3));
				g.drawString(p, width - margin - fm.stringWidth(p), y);
			}
			y += 3;
			// Subtotals from the innermost level out, each under the column right of its level.
			g.setFont(new Font(fontName, Font.BOLD, fontSize + 2));
			FontMetrics fmBold = g.getFontMetrics();
			String label = getMsg("Sub Total") + ":";
			for (int c = levels.length - 1; c >= 0; c--) {
				int level = levels[c];
				if (key.getSubTotal(level) <= 0)
					continue;
				y += fmBold.getHeight();
				// A subtotal label starts one column right of its level, so deeper subtotals sit
				// further right; e.g. column 1 with size 108 and margin 30 starts at 246.
				int x = margin + (c + 1) * size;
				String sub = amount(key.getSubTotal(level));
				g.drawString(label, x, y);
				g.drawString(sub, right - fmBold.stringWidth(sub), y);
				if (showPercent) {
					String p = percent(key.getPercent(level));
					g.drawString(p, width - margin - fmBold.stringWidth(p), y);
				}
				y += 3;
				g.drawLine(x, y, width - margin, y);
			}
		}

		@Override
		public int getHeight() {
			return height;
		}

		private String totalLines(boolean formatted) {
			// Formatted totals blank the level and material cells and put the label and amount in
			// the two amount cells; unformatted totals blank one more cell.
			String blank = Util.pad("", CELL * (levels.length + (formatted ? 1 : 2)));
			if (key == null)
				return blank + totalText(getMsg("Grand Total"), reportHeader.getTotal(), formatted);
			StringBuilder sb = new StringBuilder();
			// Innermost level first, in the same order that draw uses.
			for (int c = levels.length - 1; c >= 0; c--) {
				int level = levels[c];
				if (key.getSubTotal(level) <= 0)
					continue;
				sb.append(System.lineSeparator()).append(blank)
						.append(totalText(getMsg("Sub Total"), key.getSubTotal(level), formatted));
				if (showPercent)
					sb.append("  ").append(percent(key.getPercent(level)));
			}
			return sb.toString();
		}

		private String totalText(String label, long value, boolean formatted) {
			if (formatted)
				return Util.pad(label + ":", CELL) + Util.pad(amount(value), CELL, ' ', false);
			// Unformatted amounts use nfPlain, with no grouping and truncated decimals.
			return label + ": " + nfPlain.format(value * settings.multiplier);
		}

		@Override
		public String getFormattedRecord() {
			if (key == null)
				return System.lineSeparator() + totalLines(true);
			StringBuilder sb = new StringBuilder();
			for (String cell : cells)
				sb.append(Util.pad(cell, CELL));
			sb.append(Util.pad(material, CELL));
			sb.append(Util.pad(amount(key.getMaterialUsage()), CELL * 2, ' ', false));
			if (showPercent)
				sb.append("  ").append(percent(key.getPercent(3)));
			return sb.append(totalLines(true)).toString();
		}

		@Override
		public String getNonFormattedRecord() {
			if (key == null)
				return totalLines(false);
			StringBuilder sb = new StringBuilder();
			for (String cell : cells)
				sb.append(Util.pad(cell, CELL));
			sb.append(Util.pad(material, CELL));
			// The amount takes a single cell with no grouping, unlike the two-cell formatted
			// amount.
			sb.append(Util.pad(nfPlain.format(key.getMaterialUsage() * settings.multiplier), CELL));
			if (showPercent)
				sb.append(percent(key.getPercent(3)));
			return sb.append(totalLines(false)).toString();
		}
	}

	/**
	 * Builds the line for the key just read. Group values repeated from the line before are
	 * blanked, unless an outer group changed.
	 */
	private LineRecord makeLine(RdbReportKey key, boolean firstOnPage) {
		totalShown = false;
		String name = key.getKey();
		String[] cells = new String[levels.length];
		// The first line on a page shows every group value. Once a level differs from the line
		// before, that level and every inner one show their values; e.g. after A,X the line B,X
		// shows B,X, while A,Y shows blank,Y.
		boolean changed = firstOnPage;
		for (int c = 0; c < levels.length; c++) {
			int level = levels[c];
			// The cell is taken by level index, so a skipped level is never read, and it is
			// trimmed before the comparison.
			String value = name.substring(level * CELL, level * CELL + CELL).trim();
			changed |= !value.equals(oldValues[level]);
			// Stored even when the cell is blanked, so the next line compares against this one.
			oldValues[level] = value;
			cells[c] = changed ? value : "";
		}
		// Everything after the three group cells, trimmed, is the material code.
		return new LineRecord(key, cells, name.substring(3 * CELL).trim());
	}

	private LineRecord totalLine() {
		totalShown = true;
		// A null key marks the total line, and its cells are never read.
		return new LineRecord(null, new String[levels.length], "");
	}

	@Override
	public G2Record<RdbReportKey, ReportData> createRecord() {
		// An empty key to start reading from; the data part is null because only keys are read.
		return new G2Record<>(new RdbReportKey(), null);
	}

	/** The first line of a page: the record after record.key (the first one for a new record). */
	@Override
	public synchronized TextPadRecord getNextRecord(G2Record<RdbReportKey, ReportData> record) {
		// Reads into a copy, so record.key advances only when a key is found and then marks where
		// the following page resumes.
		RdbReportKey key = record.key.copy();
		// A result of -1 means no key is left, so the page starts with the grand-total line.
		if (rdb.getNext(key, null) == -1)
			return totalLine();
		record.key.copyFrom(key);
		return makeLine(key, true);
	}

	/** The next line on a page; null after the grand total. */
	@Override
	public synchronized TextPadRecord nextRecord(G2Record<RdbReportKey, ReportData> record) {
		// Synchronized like getNextRecord, because both change oldValues, totalShown and the
		// position in rdb.
		RdbReportKey key = record.key.copy();
		if (rdb.getNext(key, null) == -1)
			return totalShown ? null : totalLine();
		record.key.copyFrom(key);
		return makeLine(key, false);
	}
}
