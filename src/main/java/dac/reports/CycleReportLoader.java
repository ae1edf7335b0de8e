/*
 * Builds the pages of a cycle-by-cycle blender report by reading cycle records from a remote
 * server and turning each consecutive pair into a ReportLine that can be drawn on a Graphics2D or
 * rendered as plain text. The constructor asks the server how many records fall between the start
 * and stop times, then sizes recordsPerPage and totalPages from the page height and font metrics.
 * KeyHolder caches one batch of keys fetched by getMultipleRecords: getNextRecord starts a batch
 * after a given key, and nextRecord walks the cache and refetches after its last key when it runs
 * out. Each call copies the returned record into the caller's G2Record, so that key becomes the
 * baseline the next line's differences are measured from.
 */
package dac.reports;

import com.peldalin.gg.common.MaterialType;

import dac.data.CycleByCycle;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.filters.CycleByCycleFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.screens.G2Client;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This Class is a Factory Class for Cycle Records which will be displayed
 * in the Report Printout. This Cycle Records are displayed sequentially
 * through the KeyHolder Class and can be formatted in three different
 * Date Patterns.
 */
public class CycleReportLoader implements ReportLoader<CycleByCycle,GenericData> {
    /**
     * When false, REGRIND components are left out of the displayed percent total and keep a
     * displayed percent of zero.
     */
    private final boolean  showRegrindPercent;
    private final int reportBlenderType;
    private final int reportFontSize;
    private final int reportWidth;
    private final int margin;
    /**
     * Set only when the count query in the constructor succeeds; otherwise it stays 0, and every
     * fetch then asks for a batch of that size.
     */
    private int recordsPerPage;
    /**
     * Ceiling of the server's record count over recordsPerPage, shown in each footer as "of N".
     */
    private int totalPages;
    private final long reportStopTime;
    private final short reportBlenderId;

    private final String reportFontName;
    private final ServerConnection remoteServer;
    /**
     * Baseline key that createRecord copies, so the first ReportLine has a previous record to take
     * differences from.
     */
    private final CycleByCycle reportFirstKey;

    // This is a help class which is used to store at most recordsPerPage
    // CycleKey Objects.
    private final KeyHolder holder;
    /**
     * Pattern chosen once from the constructor's ident; it is used for timestamps in every line
     * form and for the footer's generation time.
     */
    private final SimpleDateFormat dateFormatter;
    /*
     * order
     *     "ID","Time","Cycle","Cycle Time","Batch Total",
     *     "Component","Total (grams)","Percent of Batch","Setting","Variance % (%)",
     *     "grams"
     */
    private final String [] lineWords;
    /**
     * Never shown on screen; it only supplies FontMetrics where no Graphics2D is at hand, as in
     * the constructor, calHeight, getHeader and getFooter.
     */
    private final Canvas canvas = new Canvas();

    /**
     * Helper Class which caches up to recordsPerPage Cycle Keys and
     * refills the cache from the database on demand.
     */
    private class KeyHolder {
        /**
         * Holds at most one batch from getMultipleRecords, which clears it before each query, so a
         * failed or empty query leaves it empty.
         */
        final private ArrayList<CycleByCycle> keyCache;
        /**
         * Position of the next key to hand out; both get methods advance it, and it equals
         * keyCache.size() when the batch is used up.
         */
        private int index;

        KeyHolder(){keyCache = new ArrayList<>();}
        public boolean add(CycleByCycle e){
            return keyCache.add(e);
        }
        public void clear(){
            keyCache.clear();
        }
        public CycleByCycle getNextRecord(CycleByCycle key){
            // Resetting before the fetch restarts the walk at the first key of the new batch;
            // getNext then continues from index 1.
            index = 0;
            // Retrieve the recordsPerPage Key Objects from the database following
            // key
            getMultipleRecords(key);
            // An empty cache means the query returned nothing or failed, so the caller's report
            // ends here.
            if(keyCache.isEmpty())
                return null;
            return keyCache.get(index++);
        }


        /**
         * Expects getNextRecord to have filled the cache first; an empty cache returns null at
         * once instead of starting a fetch.
         */
        public CycleByCycle getNext(){
            // Once all Keys in the Cache are used, get the last Key
            // in the Cache and retrieve recordsPerPage Cycle Keys after it.
           if(keyCache.isEmpty())
               return null;
           if(index == keyCache.size()){
                // The argument is read before getMultipleRecords clears the list, so the last key
                // object is still in hand and serves as the exclusive lower time bound of the next
                // batch.
                getMultipleRecords(keyCache.get(keyCache.size() - 1));
                index = 0;
               // A refetch that finds no later records ends the report with null.
               if(keyCache.isEmpty())
                   return null;
            }
            return keyCache.get(index++);
        }
    }
    /**
     * Specialized inner clase for the footer record.
     */
    private class Footer implements TextPadRecord {
        private int height;
        private int width;
        private String footer;
        /**
         * The footer text is fixed at construction, so the page number and generation time are
         * those of the getFooter call.
         */
        Footer(String footer, int height){
            this.footer = footer;
            this.height = height;
            // Same inner width as the other records: the page width less both horizontal margins.
            width = reportWidth - 2 * margin;
        }
        public String toString(){return footer;}
        public void draw(int y, Graphics2D g) {
            // The child context is translated to (margin, y) and clipped to the footer box, so the
            // coordinates below are local to that box.
            Graphics2D g2 = (Graphics2D)g.create(margin,y,width,height);
            g2.setFont(new Font(reportFontName, Font.PLAIN, reportFontSize - 2));
            FontMetrics fmets = g2.getFontMetrics();
            // Horizontally centered, and the baseline at the ascent puts the top of the glyphs at
            // the top of the box.
            g2.drawString(footer, (width - fmets.stringWidth(footer)) / 2, fmets.getAscent());
            // Only the child created above is disposed, so the caller's Graphics2D stays usable.
            g2.dispose();
        }
        public int getHeight() { return height; }
    } // End of InnerClass Footer
    /**
     * Inner class specified to represent the Header of the Report.
     * It is a single String
     */
    private class Header implements TextPadRecord {

        private final int height;
        private final int width;
        private final String header;

        /**
         * height comes from getHeader as twice the title font height, leaving room below the title
         * line.
         */
        Header(String header, int height){
            this.header = header;
            this.height = height;
            width = reportWidth - 2 * margin;
        }
        public String toString(){return header;}
        public void draw(int y, Graphics2D g) {
            g.setFont(new Font(reportFontName,Font.BOLD,reportFontSize + 4));
            FontMetrics fmets = g.getFontMetrics();
            // drawString places text by its baseline, so y moves down one full font height to keep
            // the title inside the record's space.
            y += fmets.getHeight();
            // Centered within the inner width; adding margin is needed because this method draws
            // on the caller's untranslated Graphics2D.
            g.drawString(header,margin + (width - fmets.stringWidth(header)) / 2,y);
        }
        public int getHeight() { return height; }

        public String getFormattedRecord() {
            // The separator is read from system properties, so the text form ends lines the host
            // platform's way.
            return header + System.getProperty("line.separator");
        }

        public String getNonFormattedRecord() { return ""; }
    } // End of Inner Class Header
    /**
     * Inner class specified to represent one Cycle Line of the Report.
     */
    private class ReportLine implements TextPadRecord {
        /**
         * Cumulative cycle count of the current record, not a difference.
         */
        private final int cycle;
        private final int height;
        private final int width;
        private final Date timestamp;
        private final String batchTotal;
        private final String cycleTime;
        private final String [] totals;
        private final String [] percents;
        private final String [] settings;
        private final String [] variances;
        /**
         * Sum of all per-component totals, built up in calcCycleData; it starts at zero because it
         * is accumulated with +=.
         */
        private long numBatchTotal = 0;
        private final long [] numTotals;
        private final double [] numPercents;
        private final double [] numSettings;
        private final double [] numVariances;


        /**
         * Every per-component array is sized by reportBlenderType, and the loops here and in draw
         * assume current and previous report that many components.
         */
        ReportLine(CycleByCycle current, CycleByCycle previous){
            // Initialize These Arrays
            numTotals = new long[reportBlenderType];
            numPercents = new double[reportBlenderType];
            numSettings = new double[reportBlenderType];
            numVariances = new double[reportBlenderType];
            timestamp = new Date(current.getTime());
            cycle = current.getCycles();
            // Must run before the string arrays are filled, since they are formatted from the
            // numeric arrays it sets.
            calcCycleData(current,previous);

            // Values are shown divided by ten: a batch sum of 1234 becomes "123.4".
            batchTotal = numBatchTotal / 10.0 + "";
            totals = new String[numTotals.length];
            percents = new String[numPercents.length];
            variances = new String[numVariances.length];
            settings = new String[numSettings.length];

            // A fixed English locale keeps '.' as the decimal mark and ',' grouping whatever the
            // host locale is.
            NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
            formatter.setMaximumFractionDigits(2);
            cycleTime = formatter.format(current.getCycleTimeSeconds());

            // Format the output
            for(int i = 0; i < reportBlenderType; i++) {
                totals[i] = numTotals[i] / 10.0 + "";
                // Reset on each pass because the settings step below raises the limit to 3;
                // without it, later percents and variances would show three decimals.
                formatter.setMaximumFractionDigits(2);
                percents[i] = formatter.format(numPercents[i]);
                variances[i] = formatter.format(numVariances[i]);
                formatter.setMaximumFractionDigits(3);
                // Settings keep three decimals, so a value of 12.0055 prints as "12.006" while a
                // percent of 11.1111 prints as "11.11".
                settings[i] = formatter.format(numSettings[i]);
            }
            width = reportWidth - 2 * margin;
            // calHeight uses the same formula as the constructor's per-record divisor, so page
            // capacity and the space each line takes stay in step.
            height = calHeight();
        }

        public String toString(){
            StringBuilder strBuilder = new StringBuilder(80);
            // Space-separated dump: id, time, cycle, cycle time and batch total, then all totals,
            // percents, settings and variances in component order.
            strBuilder.append(reportBlenderId).append(' ').
                    append(dateFormatter.format(timestamp)).append(' ').
                    append(cycle).append(' ').
                    append(cycleTime).append(' ').
                    append(batchTotal);

            for(String s: totals) 
                strBuilder.append(' ').append(s);
            for(String s: percents)
                strBuilder.append(' ').append(s);
            for(String s: settings)
                strBuilder.append(' ').append(s);
            for(String s: variances)
                strBuilder.append(' ').append(s);
            return strBuilder.toString();

        }
        /**
         * Draws one header row of boxed cells, then five table rows (component numbers, totals,
         * percents, settings, variances) with one column per component and a label column on the
         * left.
         */
        public void draw(int y, Graphics2D g) {
            Font  plainFont = new Font(reportFontName,Font.PLAIN,reportFontSize);
            Font boldFont = new Font(reportFontName,Font.BOLD,reportFontSize);
            int top,left,right,bottom,cury; // Coordinates of box
            top = y;
            left = margin;
            right = margin + width;

            // Draw the Header line
            g.setFont(boldFont);
            FontMetrics fmets = g.getFontMetrics();
            // One bold-font line height is the row height; every row below is cheight tall plus 2
            // pixels for the bottom rule.
            int cheight = fmets.getHeight();
            cury = y + cheight;
            // Text baseline is cury, and the rule sits 2 pixels below it.
            bottom = cury + 2;

            g.drawLine(left,top,right,top);
            g.drawLine(left,bottom,right,bottom);
            g.drawLine(left,top,left,bottom);

            // Draw the ID at the far left bottom of the box
            g.setFont(boldFont);
            // Each cell is a bold label followed by a plain value; inc moves right by the measured
            // width of each piece, and a vertical rule closes the cell.
            String tmpStr = " " + Util.pad(lineWords[0],2) + ": ";
            g.drawString(tmpStr,left,cury);
            int inc = left + fmets.stringWidth(tmpStr);
            g.setFont(plainFont);
            tmpStr = Util.pad(reportBlenderId, 3, '0', false) + " ";
            g.drawString(tmpStr,inc,cury);
            // Widths come from the bold FontMetrics even for plain text, so cells are sized for
            // the wider bold glyphs.
            inc += fmets.stringWidth(tmpStr);
            g.drawLine(inc,top,inc,bottom);


            g.setFont(boldFont);
            tmpStr = " " + lineWords[1] + ": ";
            g.drawString(tmpStr,inc,cury);
            inc += fmets.stringWidth(tmpStr);
            g.setFont(plainFont);
            tmpStr = dateFormatter.format(timestamp) + " ";
            g.drawString(tmpStr,inc,cury);
            inc += fmets.stringWidth(tmpStr);
            g.drawLine(inc,top,inc,bottom);

            g.setFont(boldFont);
            tmpStr = " " + lineWords[2] + ": ";
            g.drawString(tmpStr,inc,cury);
            inc += fmets.stringWidth(tmpStr);
            g.setFont(plainFont);
            tmpStr = cycle + " ";
            g.drawString(tmpStr,inc,cury);
            inc += fmets.stringWidth(tmpStr);
            g.drawLine(inc,top,inc,bottom);

            g.setFont(boldFont);
            tmpStr = " " + lineWords[3] + ": ";
            g.drawString(tmpStr,inc,cury);

            inc += fmets.stringWidth(tmpStr);
            g.setFont(plainFont);
            tmpStr = cycleTime + " ";
            g.drawString(tmpStr, inc, cury);
            inc += fmets.stringWidth(tmpStr);
            g.drawLine(inc,top,inc,bottom);

            // Whatever width is left after the four fixed cells goes to the batch total cell.
            int avail = right - inc;

            // The full label is tried first; if it is too wide the fallbacks are a shortened
            // label, then the bare value, then "...".
            tmpStr = lineWords[4] + ": " + batchTotal + " " + lineWords[10];
            if(fmets.stringWidth(tmpStr) > avail){
                tmpStr = " " + batchTotal + " " + lineWords[10];
                if(avail > fmets.stringWidth(tmpStr)){
                    String valueStr = tmpStr;
                    int num = 1;
                    // num grows from 1 while the label form plus the value stays narrower than
                    // avail; the loop stops at the first num whose text reaches avail, and that
                    // text is then centered.
                    tmpStr = Util.pad(lineWords[4],num) + ":" + valueStr;
                    while(avail > fmets.stringWidth(tmpStr)){
                        ++num;
                        tmpStr = Util.pad(lineWords[4],num) + ":" + valueStr;
                    }
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.setFont(boldFont);
                    tmpStr = Util.pad(lineWords[4],num) + ": ";
                    g.drawString(tmpStr,start,cury);
                    start += fmets.stringWidth(tmpStr);
                    tmpStr = batchTotal + " " + lineWords[10];
                    g.setFont(plainFont);
                    g.drawString(tmpStr,start,cury);
                } else if (avail > fmets.stringWidth(batchTotal)) {
                    tmpStr = batchTotal;
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.setFont(plainFont);
                    g.drawString(tmpStr,start,cury);

                } else {
                    tmpStr = "...";
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.setFont(plainFont);
                    g.drawString(tmpStr,start,cury);
                }
            } else {
                // Centers the label and value together in the space from inc to the right edge.
                int start = inc + (right - inc - fmets.stringWidth(tmpStr)) / 2;
                g.setFont(boldFont);
                tmpStr = lineWords[4] + ": ";
                g.drawString(tmpStr,start,cury);
                start += fmets.stringWidth(tmpStr);
                tmpStr = batchTotal + " " + lineWords[10] + " ";
                g.setFont(plainFont);
                g.drawString(tmpStr,start,cury);
            }
            g.drawLine(right,top,right,bottom);
            // calculate widths for each column;
            int [] widths = new int[reportBlenderType];
            int infosTotalLength = 0;
            for(int i_ = 0; i_  < widths.length; i_++){
                int w = 0;
                // Each component column is as wide as its widest value, with "00" before and "0"
                // after the value as spacing; for a total of "45.2" the column fits "0045.20".
                w = Math.max(w, fmets.stringWidth("00" + totals[i_] + "0"));
                w = Math.max(w,fmets.stringWidth("00" + percents[i_] + "0"));
                w = Math.max(w,fmets.stringWidth("00" + settings[i_] + "0"));
                w = Math.max(w,fmets.stringWidth("00" + variances[i_] + "0"));
                widths[i_]= w;
                infosTotalLength += w;
            }
            // The label column takes what the component columns leave; if they fill the whole
            // width, the label column is cut back to its widest label and fits turns false.
            int keyWidth = width - infosTotalLength;
            boolean fits = true;
            if(keyWidth <= 0){
                fits = false;
                keyWidth = fmets.stringWidth(lineWords[5] + ":");
                for(int i_ = 6; i_  < 10; i_++){
                    keyWidth = Math.max(keyWidth,fmets.stringWidth(lineWords[i_] + ": "));
                }
            }
            // A 4-pixel step below the header row's baseline starts the table, so a gap of about 2
            // pixels separates it from the header box.
            cury += 4;
            top = cury;
            cury = top + cheight;
            bottom = cury + 2;
            g.drawLine(left,top,right,top);
            g.drawLine(left,bottom,right,bottom);
            g.drawLine(left,top,left,bottom);
            int k_ = 1;
            g.setFont(boldFont);
            tmpStr = lineWords[5] + ":";
            // k_ grows until the padded label first becomes wider than keyWidth; that text is
            // drawn, and the column rule is then placed at keyWidth regardless.
            while(fmets.stringWidth(Util.pad(tmpStr,k_)) <= keyWidth)
                ++k_;

            tmpStr = Util.pad(tmpStr,k_);
            g.drawString(tmpStr,left,cury);
            inc = left + keyWidth;
            g.drawLine(inc,top,inc,bottom);
            g.setFont(plainFont);
            for(int i = 0; i < reportBlenderType; i++) {
                // When the columns do not fit, each column is drawn only while it ends before the
                // right edge; the first one that would not is replaced by a centered "..." (or "."
                // when even that is too wide), the row is closed at the right edge, and the loop
                // stops.
                if(fits || inc + widths[i] - left < width){
                    // Components are numbered from 1 in the drawn table.
                    tmpStr = i+1 + "";
                    int start = inc + (widths[i] - fmets.stringWidth(tmpStr)) / 2;
                    g.drawString(tmpStr,start,cury);
                    inc += widths[i];
                    g.drawLine(inc,top,inc,bottom);
                } else{
                    avail = right - inc;
                    tmpStr = "...";
                    if(avail < fmets.stringWidth(tmpStr))
                        tmpStr = ".";
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.drawString(tmpStr,start,cury);
                    g.drawLine(right,top,right,bottom);
                    break;
                }
            }
            // Each following row starts where the previous bottom rule lies, so rows share their
            // horizontal rules and only the bottom rule is drawn again.
            top = cury + 2;
            cury = top + cheight;
            bottom = cury + 2;
            g.drawLine(left,bottom,right,bottom);
            g.drawLine(left,top,left,bottom);
            k_ = 1;
            g.setFont(boldFont);
            tmpStr = lineWords[6] + ":";
            while(fmets.stringWidth(Util.pad(tmpStr,k_)) <= keyWidth)
                ++k_;
            tmpStr = Util.pad(tmpStr,k_);
            g.drawString(tmpStr,left,cury);
            inc = left + keyWidth;
            g.drawLine(inc,top,inc,bottom);
            g.setFont(plainFont);
            for(int i = 0; i < reportBlenderType; i++) {
                if(fits || inc + widths[i] - left < width) {
                    tmpStr = totals[i] + " ";
                    // Values are right-aligned: the string with a trailing space ends at the
                    // column's right rule.
                    int start = fmets.stringWidth(tmpStr);
                    g.drawString(tmpStr, inc + widths[i] - start, cury);
                    inc += widths[i];
                    g.drawLine(inc,top,inc,bottom);
                } else {
                    avail =  right - inc;
                    tmpStr = "...";
                    if(avail < fmets.stringWidth(tmpStr))
                        tmpStr = ".";
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.drawString(tmpStr,start,cury);
                    g.drawLine(right,top,right,bottom);
                    break;
                }
            }
            // Percent row; it uses the same column widths and overflow handling as the totals row.
            top = cury + 2;
            cury = top + cheight;
            bottom = cury + 2;
            g.drawLine(left,bottom,right,bottom);
            g.drawLine(left,top,left,bottom);
            k_ = 1;
            g.setFont(boldFont);
            tmpStr = lineWords[7] + ":";
            while(fmets.stringWidth(Util.pad(tmpStr,k_)) <= keyWidth)
                ++k_;
            tmpStr = Util.pad(tmpStr,k_);
            g.drawString(tmpStr,left,cury);
            inc = left + keyWidth;
            g.drawLine(inc,top,inc,bottom);
            g.setFont(plainFont);
            for(int i = 0; i < reportBlenderType; i++) {
                if(fits || inc + widths[i] - left < width) {
                    tmpStr = percents[i] + " ";
                    int start = fmets.stringWidth(tmpStr);
                    g.drawString(tmpStr, inc + widths[i] - start, cury);
                    inc += widths[i];
                    g.drawLine(inc,top,inc,bottom);
                } else {
                    avail =  right - inc;
                    tmpStr = "...";
                    if(avail < fmets.stringWidth(tmpStr))
                        tmpStr = ".";
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.drawString(tmpStr,start,cury);
                    g.drawLine(right,top,right,bottom);
                    break;
                }
            }
            // Setting row, with values formatted to at most three decimals.
            top = cury + 2;
            cury = top + cheight;
            bottom = cury + 2;
            g.drawLine(left,bottom,right,bottom);
            g.drawLine(left,top,left,bottom);
            k_ = 1;
            g.setFont(boldFont);
            tmpStr = lineWords[8] + ":";
            while(fmets.stringWidth(Util.pad(tmpStr,k_)) <= keyWidth)
                ++k_;
            tmpStr = Util.pad(tmpStr,k_);
            g.drawString(tmpStr,left,cury);
            inc = left + keyWidth;
            g.drawLine(inc,top,inc,bottom);
            g.setFont(plainFont);
            for(int i = 0; i < reportBlenderType; i++) {
                if(fits || inc + widths[i] - left < width) {
                    tmpStr = settings[i] + " ";
                    int start = fmets.stringWidth(tmpStr);
                    g.drawString(tmpStr, inc + widths[i] - start, cury);
                    inc += widths[i];
                    g.drawLine(inc,top,inc,bottom);
                } else {
                    avail =  right - inc;
                    tmpStr = "...";
                    if(avail < fmets.stringWidth(tmpStr))
                        tmpStr = ".";
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.drawString(tmpStr,start,cury);
                    g.drawLine(right,top,right,bottom);
                    break;
                }
            }
            // Variance row; for NATURAL components the values are measured against the share of
            // natural settings, for the other types against the setting itself.
            top = cury + 2;
            cury = top + cheight;
            bottom = cury + 2;
            g.drawLine(left,bottom,right,bottom);
            g.drawLine(left,top,left,bottom);
            k_ = 1;
            g.setFont(boldFont);
            tmpStr = lineWords[9] + ":";
            while(fmets.stringWidth(Util.pad(tmpStr,k_)) <= keyWidth)
                ++k_;
            tmpStr = Util.pad(tmpStr,k_);
            g.drawString(tmpStr,left,cury);
            inc = left + keyWidth;
            g.drawLine(inc,top,inc,bottom);
            g.setFont(plainFont);
            for(int i = 0; i < reportBlenderType; i++) {
                if(fits || inc + widths[i] - left < width) {
                    tmpStr = variances[i] + " ";
                    int start = fmets.stringWidth(tmpStr);
                    g.drawString(tmpStr, inc + widths[i] - start, cury);
                    inc += widths[i];
                    g.drawLine(inc,top,inc,bottom);
                } else {
                    avail =  right - inc;
                    tmpStr = "...";
                    if(avail < fmets.stringWidth(tmpStr))
                        tmpStr = ".";
                    int start = inc + (avail - fmets.stringWidth(tmpStr)) / 2;
                    g.drawString(tmpStr,start,cury);
                    g.drawLine(right,top,right,bottom);
                    break;
                }
            }
        }
        /**
         * Six line heights plus 34 pixels of rules and gaps; with a 14-pixel bold line that gives
         * 6 * 14 + 34 = 118 pixels per line.
         */
        private int calHeight(){
            Font font = new Font(reportFontName,Font.BOLD,reportFontSize);
            FontMetrics fmets = canvas.getFontMetrics(font);
            return (fmets.getHeight() * 6) + 34;
        }

        public int getHeight() { return height; }

        /**
         * Plain-text table: a header line with all fixed fields, then five labelled rows whose
         * cells are padded to a shared width.
         */
        public String getFormattedRecord() {
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder strBuilder = new StringBuilder(80);
            strBuilder.append(lineWords[0]).append(':').
                    append(Util.pad(reportBlenderId,4)).
                    append(lineWords[1]).append(':').
                    append(dateFormatter.format(timestamp)).append("   ").
                    append(lineWords[2]).append(':').append(Util.pad(cycle,7)).
                    append(lineWords[3]).append(':').append(Util.pad(cycleTime,10)).
                    append(lineWords[4]).append(':').append(Util.pad(batchTotal,10)).
                    append(' ').append(lineWords[10]).
                    append(lineSeparator);
            // The label column is the longest of the five row labels plus 2 characters, to make
            // room for the colon and a gap.
            int space = lineWords[5].length();
            if(space < lineWords[6].length())
                space = lineWords[6].length();
            if(space < lineWords[7].length())
                space = lineWords[7].length();
            if(space < lineWords[8].length())
                space = lineWords[8].length();
            if(space < lineWords[9].length())
                space = lineWords[9].length();
            space += 2;

            // The cell width covers only totals and variances, plus 1; totals[0] assumes at least
            // one component.
            int length = totals[0].length();
            for(int i_ = 1; i_ < totals.length; i_++) {
                if(length < totals[i_].length())
                    length = totals[i_].length();
            }
            for(String s: variances) {
                if(length < s.length())
                    length = s.length();
            }
            length += 1;

            strBuilder.append(Util.pad(lineWords[5] + ":",space));
            for(int i_ = 0; i_ < reportBlenderType; i_++)
                strBuilder.append(Util.pad(i_,length));
            strBuilder.append(lineSeparator);
            strBuilder.append(Util.pad(lineWords[6] + ":",space));
            for(String s: totals)
                strBuilder.append(Util.pad(s,length));
            strBuilder.append(lineSeparator);
            strBuilder.append(Util.pad(lineWords[7] + ":",space));
            for(String s: percents)
                strBuilder.append(Util.pad(s,length));
            strBuilder.append(lineSeparator);
            strBuilder.append(Util.pad(lineWords[8] + ":",space));
            for(String s: settings)
                strBuilder.append(Util.pad(s,length));
            strBuilder.append(lineSeparator);
            strBuilder.append(Util.pad(lineWords[9] + ":",space));
            for(String s: variances)
                strBuilder.append(Util.pad(s,length));
            strBuilder.append(lineSeparator);
            return strBuilder.toString();
        }

        public String getNonFormattedRecord() {
            StringBuilder strBuilder = new StringBuilder(80);
            // Fixed-width record for export: id, component count, time, cycle, cycle time and
            // batch total, then four groups of per-component values separated by two spaces.
            strBuilder.append(Util.pad(reportBlenderId,4)).
                    append(Util.pad(reportBlenderType,3)).
                    append(dateFormatter.format(timestamp)).append(' ').append(Util.
                    pad(cycle,7)).append(Util.pad(cycleTime,12)).append(Util.
                    pad(batchTotal,12));
            for(String s: totals)
                strBuilder.append(Util.pad(s,10));
            strBuilder.append("  ");
            for(String s: percents)
                strBuilder.append(Util.pad(s,6));
            strBuilder.append("  ");
            for(String s: settings)
                strBuilder.append(Util.pad(s,7));
            strBuilder.append("  ");
            for(int i = 0; i < variances.length - 1; i++)
                strBuilder.append(Util.pad(variances[i],6));
            // The last variance is appended unpadded, so the record ends at that value; this
            // assumes at least one component.
            strBuilder.append(variances[variances.length - 1]);
            return strBuilder.toString();
        }

        private void calcCycleData(CycleByCycle current, CycleByCycle previous){
            // The usage difference between two records is spread over the cycles between them, so
            // every total is an average per cycle.
            int blenderCycleDiff = Util.getBlenderCycleDiff(current.getCycles(), previous.getCycles());
            long totalNaturalSetting = 0;
            long totalNaturalMaterial = 0;
            for(int i = 0; i < reportBlenderType; i++){
                // Example: if component usage rose by 3000 over 3 cycles, numTotals[i] is 1000,
                // shown as "100.0".
                numTotals[i] = Util.getMaterialUsageDiff(current.getTotal(i), previous.getTotal(i)) / blenderCycleDiff;
                numBatchTotal += numTotals[i];
                MaterialType type = current.getMatType(i);
                // Only NATURAL components add to the natural material and setting sums that the
                // other percents and the NATURAL variances are measured against.
                if(type == MaterialType.NATURAL){
                    totalNaturalMaterial += numTotals[i];
                    totalNaturalSetting += current.getMatSetting(i);
                }
            }
            // Working percents, used only for the variance step, where REGRIND is measured against
            // the whole batch and every other listed type against the natural material total.
            double [] percents = new double[reportBlenderType];
            for(int i = 0; i < reportBlenderType; i++){
                MaterialType type = current.getMatType(i);
                switch(type) {
                    case REGRIND:
                        if(numBatchTotal != 0)
                            percents[i] = (numTotals[i] / (double)numBatchTotal) * 100.0;
                        break;
                    case NATURAL:
                        if(totalNaturalMaterial != 0)
                            percents[i] = (numTotals[i] / (double)totalNaturalMaterial) * 100.0;
                        break;
                    case COLOR:
                        if(totalNaturalMaterial != 0)
                            percents[i] = (numTotals[i] / (double)totalNaturalMaterial) * 100.0;
                        break;
                    case ADDITIVE:
                        if(totalNaturalMaterial != 0)
                            percents[i] = (numTotals[i] / (double)totalNaturalMaterial) * 100.0;
                        break;
                    // A component of any other type keeps a working percent of 0.
                    default:
                        // Do Nothing
                        break;
                }
            }
            for(int i = 0; i < reportBlenderType; i++){
                int setting = current.getMatSetting(i);
                // A zero setting leaves both the setting and the variance of that component at 0.
                if(setting != 0){
                    MaterialType type = current.getMatType(i);
                    if(type == MaterialType.NATURAL){
                        numSettings[i] = setting / 1000.0;
                        // A NATURAL setting is compared as a share of all natural settings: usages
                        // 600 and 300 give 66.67 and 33.33 percent, settings 2000 and 1000 give
                        // shares 0.667 and 0.333, so both variances are 0.
                        numVariances[i] = ((percents[i] / 100) / (setting  / (double)totalNaturalSetting) - 1) * 100;
                    }
                    else {
                        numSettings[i] = setting / 10000.0;
                        // Other settings are divided by 10000; a setting of 120000 becomes 12.0,
                        // and a working percent of 11.11 gives a variance of (11.11 / 12 - 1) *
                        // 100, about -7.4.
                        numVariances[i] = ((percents[i] / numSettings[i]) - 1) * 100;
                    }
                }
            }

            // The displayed percent total is the batch less, when showRegrindPercent is false,
            // every REGRIND component; the empty branch skips them.
            long total = 0;
            for(int i = 0; i < reportBlenderType; i++){
                if(!showRegrindPercent && current.getMatType(i) == MaterialType.REGRIND){
                } else
                    total += numTotals[i];
            }

            // Displayed percents are shares of that total, so with regrind excluded the
            // non-regrind percents add up to 100; excluded components and a zero total leave 0.
            for(int i = 0; i < reportBlenderType; i++){
                if(!showRegrindPercent && current.getMatType(i) == MaterialType.REGRIND){
                }else if(total != 0)
                    numPercents[i] = (numTotals[i] / (double)total) * 100.0;
            }
        }
    } // End of ReportLine
    /**
     * Constructor
     * @param ident = The date format identifier
     * @param reportBlenderType = The type of Blender Used, also its number of components
     * @param metrics = Report information
     * @param startTime = The time that this reports forward printing begins
     * @param reportStopTime = Maximum time that reportPrint goes to.
     * @param reportBlenderId = The identifier of the blender of which this report
     *                   will reference.
     * @param firstKey = The First CycleKey Object of the Report.
     * @param remoteServer = handle to the remoteServer
     */
    public CycleReportLoader(int ident, int reportBlenderType, ReportMetrics metrics,
                             long startTime, long reportStopTime, short reportBlenderId,
                             CycleByCycle firstKey, ServerConnection remoteServer, boolean showRegrindPercent){
        // reportBlenderType is both the component count and the size of every per-component array
        // in ReportLine.
        this.reportBlenderType = reportBlenderType;
        // Save the components of the meta data for later use.
        reportFontSize = metrics.fontSize;
        // Page height is needed only to size recordsPerPage here, so it is not kept as a field.
        int reportHeight = metrics.pageHeight;
        reportWidth = metrics.pageWidth;
        this.showRegrindPercent = showRegrindPercent;
        margin = metrics.horzMargin;
        this.reportStopTime = reportStopTime;
        this.reportBlenderId = reportBlenderId;
        this.reportFontName = metrics.fontName;

        this.reportFirstKey = firstKey;
        this.remoteServer = remoteServer;


        // The index order here is what draw, getFormattedRecord and the other text forms rely on;
        // index 10 is the unit shown after the batch total.
        lineWords = new String[11];
        lineWords[0] = getMsg("ID");
        lineWords[1] = getMsg("Time");
        lineWords[2] = getMsg("Cycle");
        lineWords[3] = getMsg("Cycle Time");
        lineWords[4] = getMsg("Batch Total");
        lineWords[5] = getMsg("Component");
        lineWords[6] = getMsg("Total") + " (" + getMsg("grams") + ")";
        lineWords[7] = getMsg("Percent of Batch");
        lineWords[8] = getMsg("Setting");
        lineWords[9] = getMsg("Variance %") + " (%)";
        lineWords[10] = getMsg("grams");

        holder = new KeyHolder();
        dateFormatter = getSimpleDateFormat(ident);

        // Calculate the number of recordsPerPage that will fit on a page given the information
        // in the defaults.
        try {
            // The count query uses an exclusive lower bound at startTime and an inclusive upper
            // bound at reportStopTime, the same bounds getMultipleRecords uses for each batch.
            CycleByCycle s = new CycleByCycle(); // Dynamic Memory Allocation
            s.setTime(startTime);
            GenericData e = new GenericData(reportStopTime); // Dynamic Memory Allocation
            String expr = Util.getSQLTimeExpr(" > ", s.getTime()) + " AND "
                    + Util.getSQLTimeExpr(" <= ", e.getStopTime());
            QueryResult res = remoteServer.multiRequest(124+reportBlenderId-1,
                    DatabaseMethod.GET_RECORD_COUNT, new CycleByCycleFilter(s,e, expr, 0)); // Dynamic Memory Allocation
            // A non-zero result leaves recordsPerPage and totalPages at 0.
            if(res.result == 0) {
                Font boldFont = new Font(reportFontName, Font.BOLD, reportFontSize); // Dynamic Memory Allocation
                FontMetrics fmets = canvas.getFontMetrics(boldFont);

                Font titleFont = new Font(reportFontName, Font.BOLD, reportFontSize + 4); // Dynamic Memory Allocation
                FontMetrics fmets2 = canvas.getFontMetrics(titleFont);

                Font footerFont = new Font(reportFontName, Font.PLAIN, reportFontSize - 2); // Dynamic Memory Allocation
                FontMetrics fmets3 = canvas.getFontMetrics(footerFont);

                // Usable height is the page less both margins, two title heights (the header's
                // height) and one footer height, divided by the per-line height from calHeight:
                // (792 - 72 - 40 - 12) / 118 = 5 lines.
                recordsPerPage = (reportHeight - (2 * margin)- (2 * fmets2.getHeight()) - fmets3.getHeight()) /
                        ((6 * fmets.getHeight()) + 34);
                // Ceiling division: 23 records at 5 per page give (23 + 4) / 5 = 5 pages.
                totalPages = (res.noRecords + (recordsPerPage - 1)) / recordsPerPage;
            }
        } catch(RemoteException e) {
            // A remote failure is only logged, so the loader is still built with recordsPerPage
            // and totalPages at 0.
            System.err.println("(CycleReportLoader:CycleReportLoader");
            e.printStackTrace();
        }
    }

    /**
     * Produces text such as "Page 2 of 5   Report Generated: " plus the current time in the
     * report's date pattern, sized by the footer font's line height.
     */
    public TextPadRecord getFooter(int currentPage) {
        Font footerFont = new Font(reportFontName, Font.PLAIN, reportFontSize - 2); // Dynamic Memory Allocation
        FontMetrics fmets = canvas.getFontMetrics(footerFont);
        String tmpStr = String.format("%s %d %s %d   %s: %s",getMsg("Page"),currentPage,
                getMsg("of"),totalPages,getMsg("Report Generated"),
                dateFormatter.format(new Date()));

        return new Footer(tmpStr,fmets.getHeight());
     }

    public TextPadRecord getHeader() {
        Font titleFont = new Font(reportFontName, Font.BOLD, reportFontSize + 4); // Dynamic Memory Allocation
        FontMetrics fmets2 = canvas.getFontMetrics(titleFont);
        // Twice the title font's height gives the title line and the space below it.
        return new Header(getMsg("Cycles Report"), fmets2.getHeight() * 2);
    }

    /**
     * The record starts as a copy of the first key, so the first ReportLine measures its
     * differences from that key rather than from an earlier record.
     */
    public G2Record<CycleByCycle, GenericData> createRecord() {
        CycleByCycle key = new CycleByCycle(); // Dynamic Memory Allocation
        key.copyFrom(reportFirstKey);
        return new G2Record<>(key, new GenericData()); // Dynamic Memory Allocation
    }

    // Get up to recordsPerPage records following startKey and store them in the holder
    private void getMultipleRecords(CycleByCycle startKey) {
        // Cleared before the query so a failure leaves an empty cache, which the KeyHolder methods
        // turn into a null result.
        holder.clear();
        try {
            String expr = Util.getSQLTimeExpr(" > ", startKey.getTime()) + " AND "
                    + Util.getSQLTimeExpr(" <= ", reportStopTime);
            // Asks for up to recordsPerPage records after startKey's time and no later than
            // reportStopTime.
            QueryResult res = remoteServer.
                    multiRequest(124 + reportBlenderId - 1,
                            new CycleByCycleFilter(startKey, // Dynamic Memory Allocation
                            new GenericData(reportStopTime), expr, recordsPerPage));

            if(res.result == 0) {
                // Only the keys are kept; the data part of each returned record is dropped.
                for(G2Record record: (Iterable<G2Record>) res) {
                    holder.add((CycleByCycle) record.key);
                }
            }
        } catch(RemoteException e) {
            System.err.println("(CycleReportLoader:getMultipleRecords):");
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh batch after current.key. previous is copied before current.key is
     * overwritten, so the new line's differences are taken against the record the caller last
     * held.
     */
    public ReportLine getNextRecord(G2Record<CycleByCycle, GenericData> current) {
        CycleByCycle previous = new CycleByCycle(); // Dynamic Memory Allocation
        CycleByCycle next = new CycleByCycle(); // Dynamic Memory Allocation
        previous.copyFrom(current.key);
        CycleByCycle first = holder.getNextRecord(current.key);
        if (first == null) return null;
        next.copyFrom(first);
        // current.key now holds the returned record, making it the baseline for the following
        // nextRecord call.
        current.key.copyFrom(next);
        return new ReportLine(next,previous); // Dynamic Memory Allocation
    }

    /**
     * Continues from the cached batch, so getNextRecord must have been called first; it returns
     * null when no later record exists or a refetch fails.
     */
    public ReportLine nextRecord(G2Record<CycleByCycle, GenericData> current) {
        ReportLine result = null;
        CycleByCycle previous = new CycleByCycle(); // Dynamic Memory Allocation
        previous.copyFrom(current.key);
        CycleByCycle next = holder.getNext();
        if(next != null){
            current.key.copyFrom(next);
            // This line is built from the cached key object itself, while current.key gets a copy
            // of it.
            result = new ReportLine(next,previous); // Dynamic Memory Allocation
        }
        return result;
    }
    // Return a SimpleDateFormat Object given the specified identifier
    private SimpleDateFormat getSimpleDateFormat(int ident)
    {
        SimpleDateFormat whatSdf = new SimpleDateFormat(); // Dynamic Memory Allocation
        // 0 gives month first, 1 day first, 2 year first; any other ident keeps the default
        // pattern of a plain SimpleDateFormat.
        switch(ident) {
            case 0:
                whatSdf.applyPattern("MM/dd/yyyy HH:mm:ss");
                break;
            case 1:
                whatSdf.applyPattern("dd/MM/yyyy HH:mm:ss");
                break;
            case 2:
                whatSdf.applyPattern("yyyy/MM/dd HH:mm:ss");
                break;
            default:
                break;
        }
        return whatSdf;
    }
    /**
     * Look up the display text for a given key.
     *
     * @param key  the resource key
     * @return String presentation of the key
     */
    private static String getMsg( String key) {

        // Looks the key up in message group 38 of the client's localized text.
        return G2Client.getText((short)38, key);

    }
}
