/*
 * Builds the lines of an inventory report, a header, one line per database record and a page
 * footer, for both on-screen drawing and plain-text export. The constructor fixes page metrics,
 * unit conversion, date range and end-of-day minute, and these are shared by the inner record
 * classes. getNextRecord and nextRecord advance a database cursor held in the caller's G2Record
 * and wrap each entry as a record object. In current-level mode each line is material and
 * inventory. Otherwise each line adds a date label shifted by the end-of-day cutoff, and entries
 * before startTime come back as blank lines.
 */
package dac.reports;

import dac.G2Constants;
import dac.data.Database;
import dac.data.G2Record;
import dac.data.InventoryReportData;
import dac.data.InventoryReportKey;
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

public class InventoryReportLoader implements ReportLoader<InventoryReportKey, InventoryReportData> {
    private boolean dateRangeSelected;
    private boolean currentLevelSelected;
    private int width;
    private int fontSize;
    private int margin;
    private String fontName;
    private String startDate;
    private String stopDate;
    /**
     * Factor from stored inventory units to the displayed unit, set by getMultiplier.
     */
    private double multiplier;
    private long startTime;
    private String unitAb;
    private Database database;
    /**
     * End-of-day cutoff in minutes since midnight; entries stamped earlier in the day are labelled
     * with the previous date.
     */
    private int eod;
    /**
     * Never shown, it only supplies FontMetrics so line heights can be measured without a Graphics
     * context.
     */
    private final Canvas canvas = new Canvas();
    private NumberFormat nf2;

    /**
     * One current-level line with a material code on the left and a converted quantity on the
     * right; an empty code with level 0 is a blank placeholder.
     */
    private class TextPadRecordLine implements TextPadRecord {
        private String material;
        private long level;
        private int height;

        TextPadRecordLine(String material, long level, int height) {
            this.material = material;
            this.level = level;
            this.height = height;
        }

        public String toString() {
            if (material.equals("") && level == 0)
                return "";
            return (material + " " + level + " " + multiplier);
        }
    
        public void draw(int y, Graphics2D g2d) {
            // level is in stored units; with multiplier 1/10000, level 25000 prints as "2.50".
            String level_s = nf2.format(level * multiplier);
            g2d.setFont(new Font(fontName, Font.PLAIN, fontSize));
            FontMetrics fm = g2d.getFontMetrics();
            y += 5;
            g2d.drawString(material, margin, y);
            // Right-aligns the quantity so that it ends at the right margin.
            g2d.drawString(level_s, width - margin - fm.stringWidth(level_s), y);
        }

        public int getHeight() { return height; }

        @Override
        public String getFormattedRecord() {
            if (material.equals("") && level == 0)
                return "";
            return Util.pad(material, 20) + Util.pad(
                        nf2.format(level * multiplier), 20, ' ', false);
        }

        @Override
        public String getNonFormattedRecord() {
            if (material.equals("") && level == 0)
                return "";
            // Casting to long drops digits past the third decimal: level 12345 with multiplier
            // 1/10000 gives 1234.5, then 1234, then 1.234.
            double truncLevel = ((long) (level * multiplier * 1000.0)) / 1000.0;
            return Util.pad(material, 20) + truncLevel;
        }
    }

    /**
     * Dated line for the date-range view; its own width field shadows the loader's and is set from
     * the constructor argument.
     */
    private class TextPadRecordLine2 implements TextPadRecord {
        private String material;
        private long level;
        private int height;
        private int xLoc;
        private int width;
        private String periodDate;

        TextPadRecordLine2(String pd, String material, long level,
                int height, int xLoc, int width ) {
            this.periodDate = pd;
            this.material = material;
            this.level = level;
            this.xLoc = xLoc;
            this.width = width;
            this.height = height;
        }

        public String toString() {
            if (periodDate.equals("") && material.equals("") && level == 0)
                return "";
            return (periodDate + " " + material + " " + level + " " + multiplier);
        }
    
        public void draw(int y, Graphics2D g2d) {
            String level_s = nf2.format(level * multiplier);
            g2d.setFont(new Font(fontName, Font.PLAIN, fontSize));
            FontMetrics fm = g2d.getFontMetrics();
            y += 5;
            g2d.drawString(periodDate, xLoc, y);
            // The material column starts one third of the way across the printable width, the same
            // x the header uses for its material title.
            g2d.drawString(material, xLoc + (width - 2 * margin) / 3, y);
            g2d.drawString(level_s, width - margin - fm.stringWidth(level_s), y);
        }

        public int getHeight() { return height; }

        @Override
        public String getFormattedRecord() {
            if (periodDate.equals("") && material.equals("") && level == 0)
                return "";
            return Util.pad(periodDate, 20) + Util.pad(material, 20) + Util.pad(
                        nf2.format(level * multiplier), 20, ' ', false);
        }

        @Override
        public String getNonFormattedRecord() {
            if (periodDate.equals("") && material.equals("") && level == 0)
                return "";
            double truncLevel = ((long) (level * multiplier * 1000.0)) / 1000.0;
            return Util.pad(periodDate, 20) + Util.pad(material, 20) + truncLevel;
        }
    }

    /**
     * header is set by an initializer before the constructor body, through the same translation
     * lookup as the other titles.
     */
    private class TextPadRecordHeader implements TextPadRecord {
        private String header = getMsg("Inventory Report");
        private String dateHeader;
        private String date;
        private String matCode;
        private String inventory;
        private int height;

        /**
         * dateHeader is the centred second line ("start  -  stop" or "current"), and date is the
         * title of the date column, drawn only for a date range.
         */
        TextPadRecordHeader(String dateHeader, String date, int height) {
            this.dateHeader = dateHeader;
            this.date = date;
            matCode = getMsg("Material");
            inventory = getMsg("Inventory") + "(" + unitAb + ")";
            this.height = height;
        }
        
        public String toString() {
            String line;
            if (dateRangeSelected) {
                line = header + " " + dateHeader + " " + date + " " + matCode + " " + inventory;
            }
            else {
                line = header + " " + dateHeader + " " + matCode + " " + inventory;
            }
            return line;
        }
    
        public void draw(int y, Graphics2D g2d) {
            g2d.setFont(new Font(fontName, Font.BOLD, fontSize + 4));
            FontMetrics fm = g2d.getFontMetrics();
            // Starts at the ascent so the bold title's glyphs sit below y rather than above it.
            y += fm.getAscent();
            g2d.drawString(header, (width - fm.stringWidth(header))/2, y);
              
            g2d.setFont(new Font(fontName, Font.PLAIN, fontSize));
            fm = g2d.getFontMetrics();
            y += fm.getHeight();
            g2d.drawString(dateHeader, (width - fm.stringWidth(dateHeader))/2, y);
         
            g2d.setFont(new Font(fontName, Font.BOLD, fontSize));
            fm = g2d.getFontMetrics();
            y += fm.getHeight();
            if (dateRangeSelected) {
                g2d.drawString(date, margin, y);
                g2d.drawString(matCode, margin + (width - 2 * margin) / 3, y);
            }
            else {
                g2d.drawString(matCode, margin, y);
            }
            g2d.drawString(inventory, width - margin - fm.stringWidth(inventory), y);
            // Leaves a small gap before the rule line that separates the titles from the data
            // lines.
            y += 7;
            g2d.drawLine(margin, y, width - margin, y);
        }

        public int getHeight() { return height; }

        @Override
        public String getFormattedRecord() {
            // The text width is at least three 20-column fields for a date range or two otherwise,
            // and grows to fit the title or date line.
            int widthRec = header.length();
            if (dateRangeSelected) {
                widthRec = (widthRec < 60) ? 60 : widthRec;
            }
            else {
                widthRec = (widthRec < 40) ? 40 : widthRec;
            }
            widthRec = (widthRec < dateHeader.length()) ? dateHeader.length() : widthRec;

            // Padding to widthRec/2 + len/2 centres a line: a 16-character title in a 40-wide
            // block is padded to 28, so its middle falls near column 20.
            String dateLabel = Util.pad(header, (widthRec/2 + header.length()/2), ' ', false) +
                        System.getProperty("line.separator") + Util.pad(dateHeader,
                        (widthRec/2 + dateHeader.length()/2), ' ', false) +
                        System.getProperty("line.separator");
            if (dateRangeSelected) {
                dateLabel = dateLabel + Util.pad(date, 20);
            }
            return dateLabel + Util.pad(matCode, 20) + Util.pad(inventory, 20, ' ', false);
        }

        @Override
        public String getNonFormattedRecord() {
            String dRange = "";
            if (dateRangeSelected) {
                dRange = Util.pad(date, 20);
            }
            return dRange + Util.pad(matCode, 20) + inventory;
        }
    }

    private class TextPadRecordFooter implements TextPadRecord {
        private String footer;
        private int height;
        private int width;

        TextPadRecordFooter(String footer, int height, int width) {
            this.footer = footer;
            this.height = height;
            this.width = width;
        }

        public String toString() {
            return footer;
        }
    
        public void draw(int y, Graphics2D g2d) {
            // Footer text is two points smaller than body text.
            g2d.setFont(new Font(fontName, Font.PLAIN, fontSize - 2));
            FontMetrics fm = g2d.getFontMetrics();
            y += fm.getHeight();
            g2d.drawString(footer, (width - fm.stringWidth(footer))/2, y);
        }

        public int getHeight() { return height; }
    }

    public InventoryReportLoader(boolean dateRangeSelected, boolean currentLevelSelected,
                int units, ReportMetrics rm, long startTime,
                String startDate, String stopDate, Database database, int eod) {
        this.dateRangeSelected = dateRangeSelected;
        this.currentLevelSelected = currentLevelSelected;
        this.width = rm.pageWidth;
        this.fontSize = rm.fontSize;
        this.margin = rm.horzMargin;
        this.fontName = rm.fontName;
        this.startTime = startTime;
        this.eod=eod;
        // Sets multiplier and unitAb before the header reads unitAb.
        getMultiplier(units);
        this.startDate = startDate;
        this.stopDate = stopDate;
        this.database = database;
        // Gets the English locale
        nf2 = NumberFormat.getInstance(Locale.ENGLISH);
        // always exactly 2 fraction digits
        nf2.setMinimumFractionDigits(2);
        nf2.setMaximumFractionDigits(2);
    }

    /**
     * The timestamp is the moment this is called, not the report's range.
     */
    public TextPadRecord getFooter(int pageNumber) {
        Font f = new Font(fontName, Font.PLAIN, fontSize-2);
        int textHeight = canvas.getFontMetrics(f).getHeight();
        StringBuilder sb = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");

        sb.append(getMsg("Page")).append(" ").append(pageNumber);
        sb.append("   ");
        sb.append(formatter.format(calendar.getTime()));
        return new TextPadRecordFooter(sb.toString(), textHeight, width);
    }

    /**
     * Retrieves header information and returns it.
     *
     * @return the header information
     */
    public TextPadRecord getHeader() {
        // The header is measured with its large bold title font, and three of those line heights
        // cover its three drawn rows.
        Font f = new Font(fontName, Font.BOLD, fontSize + 4);
        int textHeight = canvas.getFontMetrics(f).getHeight();
        if (dateRangeSelected) {
            return new TextPadRecordHeader((startDate.trim()) + "  -  " + (stopDate.trim()), "Date", 3*textHeight);
        }
        else {
            return new TextPadRecordHeader("current", "", 3*textHeight);
        }
    }

    @Override
    public G2Record<InventoryReportKey, InventoryReportData> createRecord() {
        return new G2Record<>(new InventoryReportKey(), new InventoryReportData());
    }

    /**
     * Units 1 and 3 give kilograms with 1/10000 per stored unit; any other value gives pounds,
     * 0.00022046226 = 2.2046226 / 10000, that factor times pounds per kilogram.
     */
    public void getMultiplier(int unit) {
        switch(unit) {
        case 1:
        case 3:
            multiplier = 1.0/10000.0;
            unitAb = getMsg("kgs");
            break;
        default:
            multiplier = 0.00022046226;
            unitAb = getMsg("lbs");
            break;
        }
    }

    /**
     * Returns null once the database has no further entry.
     */
    public TextPadRecord getNextRecord(G2Record<InventoryReportKey, InventoryReportData> rec) {
        Font f = new Font(fontName, Font.PLAIN, fontSize);
        int textHeight = canvas.getFontMetrics(f).getHeight();
        // The cursor is advanced on copies, and rec is updated only after getNext succeeds, so a
        // failed read leaves the caller's position as it was.
        InventoryReportData data = rec.data.copy();
        InventoryReportKey key = rec.key.copy();
        if (database.getNext(key, data) == -1)
             return null;
        rec.key.copyFrom(key);
        rec.data.copyFrom(data);
        if (currentLevelSelected) {
            String material = key.getMatCode();
            return new TextPadRecordLine(material, data.getInventory(), textHeight);
        } else {
            String material = key.getMatCode();

            // Entries before startTime still move the cursor but yield a blank line whose text
            // forms are empty.
            if (key.getTime() >= startTime) {
                Date d = new Date(key.getTime());
                // The short date style follows the default locale.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                Calendar cal=Calendar.getInstance();
                cal.setTime(d);
                // Compares the minute of the day, 0..1439, with eod, also in minutes. When it is
                // below eod, the date label moves back 24*60*60*1000 = 86,400,000 ms, one day.
                if(cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE)<eod){
                   d=new Date(key.getTime());
                   d=new Date(d.getTime()-G2Constants.ONE_DAY);
                }
                return new TextPadRecordLine2(df.format(d), material, data.getInventory(),
                            textHeight, margin, width);
            }
            else
                return new TextPadRecordLine2("", "", 0, 0, 0, 0);
        }
    }

    /**
     * Takes the same steps as getNextRecord: advance the cursor, then build a current-level line
     * or a dated line.
     */
    public TextPadRecord nextRecord(G2Record<InventoryReportKey, InventoryReportData> rec) {
        Font f = new Font(fontName, Font.PLAIN, fontSize);
        int textHeight = canvas.getFontMetrics(f).getHeight();
        InventoryReportData data = rec.data.copy();
        InventoryReportKey key = rec.key.copy();
        if (database.getNext(key, data) == -1)
            return null;
        rec.key.copyFrom(key);
        rec.data.copyFrom(data);
        if (currentLevelSelected) {
            String material = key.getMatCode();
            return new TextPadRecordLine(material, data.getInventory(), textHeight);
        } else {
            String material = key.getMatCode();

            if (key.getTime() >= startTime) {
                Date d = new Date(key.getTime());
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                Calendar cal=Calendar.getInstance();
                cal.setTime(d);
                if(cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE)<eod){
                   d=new Date(key.getTime());
                   d=new Date(d.getTime()-G2Constants.ONE_DAY);
                }
                return new TextPadRecordLine2(df.format(d), material, data.getInventory(),
                        textHeight, margin, width);
            }
            else
                return new TextPadRecordLine2("", "", 0, 0, 0, 0);
        }
    }

    /**
     * Looks up the translated text in the inventory language table, so s serves as the lookup key.
     */
    private static String getMsg(String s) {
        return G2Client.getText(LanguageKey.LG_INVENTORY, s);
    }
}
