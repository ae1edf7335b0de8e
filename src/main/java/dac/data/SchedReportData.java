/*
 * Holds one scheduled report definition and maps it to a fixed binary record. The version field
 * chooses the layout: fromBytes reads a 392-byte version 2 record or a 668-byte version 3 record,
 * depending on the version set before the call. A version 2 read ends with
 * ReportScheduleUtil.migrateFromLegacy, which runs on the loaded object. toBytes always writes the
 * version 3 layout and sets version to 3 first, so length() then reports 668. reschedule and
 * resolveOutputFile turn the stored report time and path into the next run time and a File for
 * output.
 */
package dac.data;

import dac.util.ReportScheduleUtil;
import dac.util.Util;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Paths;

public class SchedReportData extends AbstractData {
    private static final long serialVersionUID = -726608556451804385L;
    private static final int VERSION_2 = 2;
    public static final int VERSION = 3;
    private static final int ENABLE_LEN = 4;
    private static final int TYPE_LEN = 4;
    private static final int INFO_LEN = 4;
    private static final int DESC_LEN = 80;
    private static final int FILTER_LEN = 20;
    private static final int TIME_LEN = 8;
    private static final int INTERVAL_LEN = 8;
    private static final int DEST_LEN = 4;
    private static final int PATH_LEN_V2 = 256;
    private static final int PATH_LEN = 512;
    private static final int FORMAT_LEN = 4;
    private static final int LAST_END_LEN = 8;
    private static final int RT_MIN_LEN = 4;
    private static final int DOW_LEN = 4;
    private static final int DOM_LEN = 4;
    /**
     * 4+4+4+80+20+8+8+4+256+4 = 392 bytes; the version 2 record ends after the format field.
     */
    private static final int LENGTH_V2 = ENABLE_LEN + TYPE_LEN + INFO_LEN
            + DESC_LEN + FILTER_LEN + TIME_LEN + INTERVAL_LEN + DEST_LEN
            + PATH_LEN_V2 + FORMAT_LEN;
    /**
     * Same fields with a 512-byte path, plus four trailing fields: 392-256+512+8+4+4+4 = 668
     * bytes, the sum of what toBytes writes.
     */
    private static final int LENGTH = ENABLE_LEN + TYPE_LEN + INFO_LEN
            + DESC_LEN + FILTER_LEN + TIME_LEN + INTERVAL_LEN + DEST_LEN
            + PATH_LEN + FORMAT_LEN + LAST_END_LEN + RT_MIN_LEN + DOW_LEN + DOM_LEN;

    public static final int HOURLY = 1;
    public static final int DAILY = 2;
    public static final int WEEKLY = 3;
    public static final int MONTHLY = 4;
    /**
     * One past the last valid type, so setReportType accepts 1 (HOURLY) through 4 (MONTHLY).
     */
    private static final int MAX_TYPE = 5;

    /**
     * Destination and format codes are stored as plain ints; their setters and fromBytes accept
     * any value.
     */
    public static final int DEST_PRINTER = 0;
    public static final int DEST_FILE = 1;
    public static final int DEST_TS_FILE = 2;

    public static final int FMT_DEFAULT = 0;
    public static final int FMT_NONE = 1;
    public static final int FMT_CSV = 2;
    public static final int FMT_CSV_HEADERS = 3;

    private boolean enabled = false;
    private int reportType;
    private int reportInfo;
    private String reportDesc = "";
    private String filterKey = "";
    private long reportTime;
    private long reportInterval;
    private int reportDest;
    private String filename = "";
    private int reportFmt;
    private long lastReportEnd;
    private int retrievalTimeMinutes;
    /**
     * Both day fields default to 1 rather than 0.
     */
    private int dayOfWeek = 1;
    private int dayOfMonth = 1;

    public SchedReportData() {
        super(VERSION);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        // Rejects 0 and values of 5 or more. fromBytes reads the stored type without this check,
        // so a record saved with the default type 0 still reads whole.
        if (reportType <= 0 || reportType >= MAX_TYPE) {
            throw new IllegalArgumentException("Invalid Report type");
        }
        this.reportType = reportType;
    }

    public int getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(int reportInfo) {
        this.reportInfo = reportInfo;
    }

    public String getReportDesc() {
        return reportDesc;
    }

    public void setReportDesc(String reportDesc) {
        // trim throws NullPointerException on null, unlike setFilename, which maps null to an
        // empty string.
        this.reportDesc = reportDesc.trim();
    }

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey.trim();
    }

    public long getReportTime() {
        return reportTime;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }

    public long getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(long reportInterval) {
        this.reportInterval = reportInterval;
    }

    public void setReportDest(int reportDest) {
        
        
        this.reportDest = reportDest;
    }

    public int getReportDest() {
        return reportDest;
    }

    public void setFilename(String filepath) {
        this.filename = filepath == null ? "" : filepath.trim(); 
    }

    public String getFilename() {
        return filename;
    }

    public int getReportFormat() {
        return reportFmt;
    }

    public void setReportFormat(int reportFormat) {
        this.reportFmt = reportFormat;
    }

    public long getLastReportEnd() {
        return lastReportEnd;
    }

    public void setLastReportEnd(long lastReportEnd) {
        this.lastReportEnd = lastReportEnd;
    }

    public int getRetrievalTimeMinutes() {
        return retrievalTimeMinutes;
    }

    public void setRetrievalTimeMinutes(int retrievalTimeMinutes) {
        this.retrievalTimeMinutes = retrievalTimeMinutes;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    /**
     * Resolves the stored output path for runtime file IO. Values beginning with
     * {@code file:} are parsed as a file URI, first through {@link Paths#get(URI)}
     * and otherwise through {@link File#File(java.net.URI)}; anything else is
     * treated as a literal filesystem path.
     *
     * @return output file, never null
     * @throws IllegalArgumentException if path is blank
     */
    public File resolveOutputFile() {
        // Trimming again makes a blanks-only name count as empty, so it throws.
        String path = filename.trim();
        if (path.isEmpty()) {
            throw new IllegalArgumentException("empty output path");
        }
        if (path.startsWith("file:")) {
            try {
                // URI.create also throws IllegalArgumentException on a malformed string. The catch
                // takes that case too, and the second URI.create below then throws it again out of
                // the method.
                return Paths.get(URI.create(path)).toFile();
            } catch (IllegalArgumentException e) {
                return new File(URI.create(path));
            }
        }
        // Without the file: prefix the text is used as it stands, so a relative path resolves
        // against the process working directory.
        return new File(path);
    }

    @Override
    public void copyFrom(Data source) {
        SchedReportData other = (SchedReportData) source;
        // Version is copied with the rest, so the copy's length() and fromBytes layout match the
        // source's.
        version = other.version;
        enabled = other.enabled;
        reportType = other.reportType;
        reportInfo = other.reportInfo;
        reportDesc = other.reportDesc;
        filterKey = other.filterKey;
        reportTime = other.reportTime;
        reportInterval = other.reportInterval;
        reportDest = other.reportDest;
        filename = other.filename;
        reportFmt = other.reportFmt;
        lastReportEnd = other.lastReportEnd;
        retrievalTimeMinutes = other.retrievalTimeMinutes;
        dayOfWeek = other.dayOfWeek;
        dayOfMonth = other.dayOfMonth;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer miniBuffer) {
        // Setting version before writing keeps length() in step with the 668 bytes written below.
        // A record loaded as version 2 is therefore saved in the new layout.
        version = VERSION;
        miniBuffer.putInt(enabled ? 1 : 0);
        miniBuffer.putInt(reportType);
        miniBuffer.putInt(reportInfo);
        miniBuffer.put(Util.padBytes(reportDesc, DESC_LEN));
        miniBuffer.put(Util.padBytes(filterKey, FILTER_LEN));
        miniBuffer.putLong(reportTime);
        miniBuffer.putLong(reportInterval);
        miniBuffer.putInt(reportDest);
        // The path always takes 512 bytes here, even when it was read from a 256-byte version 2
        // record.
        miniBuffer.put(Util.padBytes(filename, PATH_LEN));
        miniBuffer.putInt(reportFmt);
        miniBuffer.putLong(lastReportEnd);
        miniBuffer.putInt(retrievalTimeMinutes);
        miniBuffer.putInt(dayOfWeek);
        miniBuffer.putInt(dayOfMonth);
        return miniBuffer;
    }

    @Override
    public SchedReportData copy() {
        SchedReportData newObject = new SchedReportData();
        newObject.copyFrom(this);
        return newObject;
    }

    @Override
    public int length() {
        // For example, version 2 gives 392 and version 3 gives 668; a version of 1 or 0 also gives
        // 392.
        return version >= VERSION ? LENGTH : LENGTH_V2;
    }

    @Override
    public void fromBytes(ByteBuffer buffer) {
        // The layout comes from the version field as it stands, so the caller must set it before
        // reading. A version below 2 reads nothing and leaves every field as it was.
        int packetVersion = version;
        if (packetVersion == VERSION_2) {
            setEnabled(buffer.getInt() != 0);
            reportType = buffer.getInt();
            setReportInfo(buffer.getInt());
            setReportDesc(Data.makeString(buffer, DESC_LEN));
            setFilterKey(Data.makeString(buffer, FILTER_LEN));
            setReportTime(buffer.getLong());
            setReportInterval(buffer.getLong());
            setReportDest(buffer.getInt());
            setFilename(Data.makeString(buffer, PATH_LEN_V2));
            setReportFormat(buffer.getInt());
            // Runs after every version 2 field is set, so the migration sees the loaded values.
            // The four version 3 fields are not read from this buffer.
            ReportScheduleUtil.migrateFromLegacy(this);
        } else if (packetVersion >= VERSION) {
            setEnabled(buffer.getInt() != 0);
            reportType = buffer.getInt();
            setReportInfo(buffer.getInt());
            setReportDesc(Data.makeString(buffer, DESC_LEN));
            setFilterKey(Data.makeString(buffer, FILTER_LEN));
            setReportTime(buffer.getLong());
            setReportInterval(buffer.getLong());
            setReportDest(buffer.getInt());
            setFilename(Data.makeString(buffer, PATH_LEN));
            setReportFormat(buffer.getInt());
            setLastReportEnd(buffer.getLong());
            setRetrievalTimeMinutes(buffer.getInt());
            setDayOfWeek(buffer.getInt());
            setDayOfMonth(buffer.getInt());
        }
    }

    /**
     * Sets the report time to the next period end at or after the current report time.
     */
    public void reschedule() {
        // Subtracting one starts the search one unit before the stored time. With a report time of
        // 1000 the search runs after 999, so 1000 itself can be returned.
        setReportTime(ReportScheduleUtil.nextPeriodEndAfter(
                this, getReportTime() - 1));
    }
}
