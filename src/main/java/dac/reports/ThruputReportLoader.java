/*
 * Builds a paged throughput report by walking database records. Each next-record call copies the
 * caller's key and asks the database for the following entry. On success it writes the new key
 * back into the caller's record and wraps the key's values in a line that can draw itself or
 * render as padded text. The header, line and footer classes share the loader's fonts, printable
 * width, margin, unit multiplier and the date and time-range strings prepared once in the
 * constructor. Column width is the printable width split evenly among the sub-headers, so an
 * uptime column exists only when the report info asks for it.
 */
package dac.reports;

import dac.data.Database;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.LanguageKey;
import dac.screens.G2Client;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThruputReportLoader implements ReportLoader<TPReportKey, GenericData> {

  // header and footer info
  private boolean     showPercent;
  /**
   * Localized "From"/"To" labels joined with the formatted start and stop times; fixed for the
   * loader's lifetime.
   */
  private String timeSearchStart;
  private String timeSearchStop;
  /**
   * Stays empty unless uptime is shown; the header tests its length to decide whether to measure
   * and draw a time-range line, so the empty default matters.
   */
  private String timeRangeStart = "";
  private String timeRangeStop = "";
  private final SimpleDateFormat dateFormatter;

  private int reportWidth;
  private int margin;
  /**
   * Scales the raw long throughput and usage values into the display unit before they are
   * formatted.
   */
  private final double multiplier;

  private final Font headerFont;
  private final Font subHeaderFont;
  private final Font reportFont;
  private final Font footerFont;
  /**
   * Holds three or four column titles; its length sets both the column width and whether the
   * percent column is drawn.
   */
  private final String[] subHeaders;

  private final Database database;
  /**
   * An off-screen component whose font metrics give heights and text widths before any Graphics2D
   * is available.
   */
  private final Canvas canvas = new Canvas(); // to get font metrics from
  
  public ThruputReportLoader(int dateformat, ReportMetrics metrics,
                             TPReportInfo tpReportInfo, double multiplier,
                             String unit, Database database) {
    super();
    this.reportWidth = metrics.pageWidth;
    this.margin = metrics.horzMargin;
    this.multiplier = multiplier;
    if(tpReportInfo.getShowUptime()) {
      subHeaders = new String[4];
    } else {
      subHeaders = new String[3];
    }
    subHeaders[0] = getMsg("Blender ID");
    // Builds a title such as "Avg. TP(unit/hr)", with the label text translated through getMsg.
    subHeaders[1] = String.format("%s(%s/%s)", getMsg("Avg. TP"), unit, getMsg("hr"));
    subHeaders[2] = String.format("%s(%s)", getMsg("Total Usage"), unit);
    if(tpReportInfo.getShowUptime()) {
      // The doubled percent sign yields a literal "%" in the uptime title.
      subHeaders[3] = String.format("%s(%%)", getMsg("Uptime"));
    }
    this.database = database;
    this.headerFont = new Font(metrics.fontName, Font.BOLD, metrics.fontSize + 4);
    this.subHeaderFont = new Font(metrics.fontName, Font.BOLD, metrics.fontSize);
    this.reportFont = new Font(metrics.fontName, Font.PLAIN, metrics.fontSize);
    this.footerFont = new Font(metrics.fontName, Font.PLAIN, metrics.fontSize - 2);
    // The formatter must exist before the two search-time strings below are built from it.
    this.dateFormatter = getSimpleDateFormat(dateformat);

    timeSearchStart = getMsg("From") + ": " + dateFormatter.format(new Date(tpReportInfo.getStartTime()));
    timeSearchStop = getMsg("To") + ": " + dateFormatter.format(new Date(tpReportInfo.getStopTime()));
    showPercent = tpReportInfo.getShowUptime();
    if(showPercent) {
      int minS = tpReportInfo.getFromMin();
      int minD = tpReportInfo.getToMin();
      // The from/to values are split into hours and minutes, so 90 becomes "01:30" and 1439
      // becomes "23:59".
      timeRangeStart = String.format("%s %02d:%02d", getMsg("Time range"), minS/60, minS%60);
      timeRangeStop = String.format("%02d:%02d", minD/60, minD%60);
    }
  }

  /**
   * Shows a fixed placeholder instead of a partly drawn number when the formatted value is wider
   * than its column.
   */
  private String getDisplayValue(FontMetrics fm, String val, int width) {
    if(fm.stringWidth(val) > width) {
      return "###.##";
    }
    return val;
  }

  /**
   * Labels the page with its number and the current time, formatted with the report's date
   * pattern; its height comes from the footer font measured on the canvas.
   */
  public TextPadRecord getFooter(int page) {
    FontMetrics fm = canvas.getFontMetrics(footerFont);
    String footer = String.format("%s %d   %s", getMsg("Page"), page, dateFormatter.format(new Date()));
    return new TextPadRecordFooter(footer, fm.getHeight());
  }

  public TextPadRecord getHeader() {
    return new TextPadRecordHeader(getMsg("Blender(s) Throughput"));
  }

  /**
   * A new header record is built on each call just to measure it.
   */
  public int getHeaderHeight() {
    return getHeader().getHeight();
  }

  /**
   * Returns an empty key/data pair for the caller to pass repeatedly to the next-record methods,
   * which fill it in.
   */
  public G2Record<TPReportKey, GenericData> createRecord() {
    TPReportKey key = new TPReportKey();
    GenericData data = new GenericData();
    return new G2Record<TPReportKey, GenericData>(key, data);
  }

  /**
   * The lookup works on a copy, so the caller's key is overwritten only when getNext does not
   * return -1; null signals the end. Synchronization keeps concurrent walks through this loader's
   * database from interleaving.
   */
  public synchronized TextPadRecord getNextRecord(G2Record<TPReportKey, GenericData> rec) {
    TPReportKey key = new TPReportKey();
    key.copyFrom(rec.key);
    if (database.getNext(key, rec.data) == -1) {
      return null;
    } else {
      rec.key.copyFrom(key);
    }
    return new TextPadRecordLine(rec.key);
  }

  /**
   * Codes 0–2 pick month-first, day-first or year-first patterns; 3 and any other value keep the
   * no-argument formatter's default pattern.
   */
  private SimpleDateFormat getSimpleDateFormat(int format){

    SimpleDateFormat sdf = new SimpleDateFormat();
    switch (format) {
      case 0:
        sdf.applyPattern("MM/dd/yyyy HH:mm:ss");
        break;
      case 1:
        sdf.applyPattern("dd/MM/yyyy HH:mm:ss");
        break;
      case 2:
        sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
        break;
      case 3:
        // Blank
        break;
    }
    return sdf;
  }

  /**
   * Follows the same copy, lookup and write-back steps as getNextRecord and gives the same result.
   */
  public synchronized TextPadRecord nextRecord(G2Record<TPReportKey, GenericData> rec) {
    TPReportKey key = new TPReportKey();
    key.copyFrom(rec.key);
    if (database.getNext(key, rec.data) == -1) {
      return null;
    } else {
      rec.key.copyFrom(key);
    }
    return new TextPadRecordLine(rec.key);
  }
  
  /**
   * Tries ever shorter prefixes, longest first, until one measures within fitWidth. The shortest
   * prefix tried is one character, and an empty string comes back when even that is too wide.
   */
  private String truncateStringToFit(FontMetrics fm, String s, int fitWidth) {

    if(fm.stringWidth(s) <= fitWidth ) {
      return s;
    }
    for(int i = s.length() - 1; i > 0; i--) {
      String tempS = s.substring(0, i);
      if(fm.stringWidth(tempS) <= fitWidth) {
        return s.substring(0, i); // return what ever fits
      }
    }
    return ""; // not even one char fits!
  }

  /**
   * Copies the key's values into primitive fields, so reusing the key for the next lookup leaves
   * this line's values unchanged.
   */
  private final class TextPadRecordLine implements TextPadRecord {

    // horizontal gaps to allow between fields;
    private static final int GAP = 0;

    // copies of the key's values, needed to create the formatted strings.
    // 2 bytes
    private final short bid;

    // 8 bytes
    private final long thruput;

    // 8 bytes
    private final long usage;

    // 2 bytes
    private final short percent;

    private final int width;
    private int height;

    TextPadRecordLine(TPReportKey rKey) {
      this.bid = rKey.getKey();
      this.thruput = rKey.getAvgTP();
      this.usage = rKey.getMaterialUsage();
      this.percent = rKey.getPercent();
      // Width is the page width less both margins; height is one line of the report font.
      width = reportWidth - 2 * margin;
      height = canvas.getFontMetrics(reportFont).getHeight();
    }

    /**
     * Pads the raw values, without applying the unit multiplier.
     */
    public String toString() {
      return Util.pad(bid, 20)
          + Util.pad(thruput, 20)
          + Util.pad(usage, 20) +
          Util.pad(percent, 20);
    }

    public void draw(int y, Graphics2D g2D) {
      // Uses English grouping with at most two decimals: 12345 × 0.1 prints as "1,234.5".
      NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
      nf.setMaximumFractionDigits(2);
      g2D.setFont(reportFont);
      FontMetrics fm = g2D.getFontMetrics();

      int offSet = margin;
      int ascent = fm.getAscent();
      int strY = y + ascent;
      // With a printable width of 540 and four columns, each column is 135 wide, so the columns
      // start at margin, margin+135, margin+270 and margin+405.
      int actualWidth = width / subHeaders.length;

      /* print bid */
      g2D.drawString(String.valueOf(bid), offSet, strY);
      offSet += actualWidth + GAP;

      /* scale by the unit multiplier and then print */
      g2D.drawString(getDisplayValue(fm,nf.format(thruput * multiplier), actualWidth), offSet, strY);
      offSet += actualWidth + GAP;
      // Usage gets the same scaling and the same placeholder check as throughput.
      g2D.drawString(getDisplayValue(fm,nf.format(usage * multiplier), actualWidth), offSet, strY);
      offSet += actualWidth + GAP;

      /* print percent */
      if (subHeaders.length > 3) {
        // The percent value is drawn as stored, with no scaling, and only when the uptime column
        // exists.
        g2D.drawString(String.valueOf(percent), offSet, strY);
      }
    }

    public int getHeight() {
      return height;
    }

    /**
     * As the name says, this will return "any" good quality formatted string,
     * representing this record. Should be used for display and printing. This
     * might convert numbers to strings, do padding, etc.
     *
     * @return a string representing this object.
     */
    public String getFormattedRecord() {
      // Scaled values keep English grouping here; the percent is appended unpadded, and only when
      // uptime is shown.
      NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
      nf.setMaximumFractionDigits(2);
      String rec = Util.pad(bid + "", 20) + Util.pad(nf.format(thruput * multiplier), 20) + Util.pad(nf.format(usage * multiplier), 20);
      if(showPercent)
        rec += percent;
      return rec;
    }

    /**
     * Returns the record's values for export, each padded to 20 characters,
     * with the scaled values truncated to a fixed number of decimals.
     *
     * @return a string representing this object that can be parsed.
     */
    public String getNonFormattedRecord() {
      // Writes values without grouping separators. The exact double comparisons route only those
      // two multiplier values to their branches. The other branches cut the scaled value toward
      // zero by casting to long: 12345 × 0.5 × 1000 = 6172500, which gives 6172.5.
      double dThru, dUsage;
      if (multiplier == 0.1) {
        dThru = thruput * multiplier;
        dUsage = usage * multiplier;
      } else if (multiplier == 0.0035273961) {
        dThru = (long) (thruput * multiplier * 100) / 100.0;
        dUsage = (long) (usage * multiplier * 100) / 100.0;
      } else {
        dThru = (long) (thruput * multiplier * 1000) / 1000.0;
        dUsage = (long) (usage * multiplier * 1000) / 1000.0;
      }
      String rec = Util.pad(bid, 20) + Util.pad(dThru, 20) + Util.pad(dUsage, 20);
      if(showPercent)
        rec += percent;
      return rec;
    }
  }

  /**
   * Draws the centered title, the search times, the optional time range, the column titles and a
   * rule beneath them.
   */
  private final class TextPadRecordHeader implements TextPadRecord {
    // horizontal gaps to allow between fields;
    private static final int GAP = 0;

    private final String header;

    private final int width;
    private int height;

    TextPadRecordHeader(String header) {
      this.header = header;
      width = reportWidth - 2 * margin;
      height = getHeaderHeight();
    }

    /**
     * Must follow the same layout as draw below: the title's ascent, one or two search-time lines,
     * an optional range line, a sub-header line and 3 pixels for the rule. If the two diverge, the
     * first report line overlaps or leaves a gap.
     */
    private int getHeaderHeight() {
      FontMetrics fm = canvas.getFontMetrics(headerFont);
      int curY = fm.getAscent();
      String timeSearch = timeSearchStart + "        " + timeSearchStop;
      if(fm.stringWidth(timeSearch) <= width) {
        curY += fm.getHeight();
      } else {
        curY += (2 * fm.getHeight());
      }
      if(timeRangeStart.length() > 0) {
        curY += fm.getHeight();
      }
      curY += canvas.getFontMetrics(subHeaderFont).getHeight();
      curY += 3; // line
      return curY;
    }

    public String toString() {
      StringBuilder sb = new StringBuilder(header + " " + timeSearchStart + " " + timeSearchStop);
      for (String s : subHeaders) {
        sb.append(s).append(" ");
      }
      return sb.toString();
    }

    public void draw(int y, Graphics2D g2D) {
      g2D.setFont(headerFont);
      FontMetrics fm = g2D.getFontMetrics();
      int offSet = margin;
      int ascent = fm.getAscent();
      int strY = y + ascent;

      // Centers the title within the printable width by starting half of the unused width to the
      // right of the margin.
      int start = offSet + (width - fm.stringWidth(header)) / 2;
      g2D.drawString(header, start, strY);
      
      String timeSearchStr = timeSearchStart + "        " + timeSearchStop;  
        
      if(fm.stringWidth(timeSearchStr) <= width) {
        strY += fm.getHeight();
        start = margin + (width - fm.stringWidth(timeSearchStr)) / 2;
        g2D.drawString(timeSearchStr, start, strY);
      } else {
        strY += fm.getHeight();
        // When the combined search-time string is too wide, its start and stop parts go on
        // separate centered lines.
        start = margin + (width - fm.stringWidth(timeSearchStart)) / 2;
        g2D.drawString(timeSearchStart, start, strY);
        strY += fm.getHeight();
        start = margin + (width - fm.stringWidth(timeSearchStop)) / 2;
        g2D.drawString(timeSearchStop, start, strY);
      }
      if(timeRangeStart.length() > 0) {
        String strSearchRange = timeRangeStart + "   --   " + timeRangeStop;
        strY += fm.getHeight();
        start = offSet + (width - fm.stringWidth(strSearchRange)) / 2;
        g2D.drawString(strSearchRange, start, strY);
      }
      g2D.setFont(subHeaderFont);
      fm = g2D.getFontMetrics();
      // Column titles are cut down to the column width and drawn one sub-header line below the
      // last header line.
      int actualWidth = width / subHeaders.length;
      start = offSet;

      for (String s : subHeaders) {
        g2D.drawString(truncateStringToFit(fm, s, actualWidth), start, strY + fm.getHeight());
        start += actualWidth + GAP;
      }

      // Places the rule 3 pixels below the sub-header baseline, matching the 3 added in
      // getHeaderHeight.
      int lineY = strY + fm.getHeight() + 3;
      g2D.drawLine(margin, lineY, margin + width, lineY);
    }

    public int getHeight() {
      return height;
    }

    /**
     * As the name says, this will return "any" good quality formatted string,
     * representing this record. Should be used for display and printing. This
     * might convert numbers to strings, do padding, etc.
     *
     * @return a string representing this object.
     */
    public String getFormattedRecord() {
      // the purpose of this is to make header string center padded as per the header's width,
      // using a fixed size as 20, per header.
      int width = 20 * subHeaders.length;
      // The text width starts at 20 characters per column and grows to fit the title or the
      // search-time string. With a width of 80 and a 22-character title, the pad length is 40 + 11
      // = 51.
      if(width < header.length()) {
        width = header.length();
      }
      String timeSearchStr = timeSearchStart + "    " + timeSearchStop;
      if(width < timeSearchStr.length()) {
        width = timeSearchStr.length();
      }
      StringBuilder sb = new StringBuilder();
      sb.append(Util.pad(header, width/2 + header.length()/2, ' ', false)).append(System.getProperty("line.separator"))
        .append(Util.pad(timeSearchStr, width/2 + timeSearchStr.length()/2, ' ', false)).append(System.getProperty("line.separator"));
      if(timeRangeStart.length() > 0) {
        String strSearchRange = timeRangeStart + " -- " + timeRangeStop;
        sb.append(Util.pad(strSearchRange, width/2 + strSearchRange.length()/2, ' ', false)).append(System.getProperty("line.separator"));
      }
      for(String s : subHeaders) {
          sb.append(Util.pad(s, 20));
      }
      return sb.toString();
    }

    /**
     * Returns the sub headers for export, each padded to 20 characters.
     *
     * @return a string representing this object that can be parsed.
     */
    public String getNonFormattedRecord() {
     // Unlike the formatted header, this gives only the column titles, padded to 20 characters
     // each.
     StringBuilder sb = new StringBuilder();
     for(String s : subHeaders) {
          sb.append(Util.pad(s, 20));
      }
      return sb.toString();
    }
  }

  private final class TextPadRecordFooter implements TextPadRecord {

    private final String footer;

    private final int width;
    private int height;
    private int xLoc;

    /**
     * The height comes from the caller, which measured the footer font in getFooter.
     */
    TextPadRecordFooter(String footer, int height) {
      this.footer = footer;
      this.height = height;
      width = reportWidth - 2 * margin;
      xLoc = margin;
    }

    public String toString() {
      return footer;
    }

    public void draw(int y, Graphics2D g2D) {
      g2D.setFont(footerFont);
      FontMetrics fm = g2D.getFontMetrics();
      int lineHeight = fm.getHeight();
      // The baseline sits a full line height below y, not an ascent below as in the other records.
      int strY = y + lineHeight;
      int start = xLoc + (width - fm.stringWidth(footer)) / 2;
      g2D.drawString(footer, start, strY);
    }

    public int getHeight() {
      return height;
    }
  }

  /**
   * Routes every label through the client's text lookup under the throughput-report language key.
   */
  private static String getMsg(String key) {
    return G2Client.getText(LanguageKey.LG_TP_REPORT, key);
  }
}
