/*
 * Builds special usage reports from the material usage log and from live blender state, and serves
 * tag line lists to clients. wolinewsb reads logged usage between two times. It keeps rows whose
 * blender belongs to a requested line and whose recipe tag value is one of that line's work
 * orders, and adds live usage from on-line blenders when the current time falls in the range. It
 * then sorts the rows, rejects duplicates, inserts subtotals and optionally percentages in a new
 * report database. specialReportLine collects line and recipe tags for a time range, attaches
 * recipe tags to the lines sharing their blenders, and hands the result to a one-shot socket whose
 * port is returned. specialReportRequest runs a session request against a report built earlier.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceState;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Record;
import dac.data.RecordSet;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SpecialReportLineRecord;
import dac.data.SpecialReportResultSet;
import dac.data.TagBlendersRecord;
import dac.data.TagBlendersResultSet;
import dac.exceptions.OpenDataBaseException;
import dac.remote.CachedReport;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.reports.RdbII;
import dac.reports.RdbIIReportKey;
import dac.util.Util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Holds only static helpers that receive the owning DataServer as a parameter; the private
 * constructor keeps it from being instantiated.
 */
class SpecialReportHandler {

    private SpecialReportHandler() {}
    
    /**
     * Opens the cached report as an RdbII, lets the server run the request against it, and closes
     * it in finally. Returns -1 when open fails, otherwise the server's status. A failing close
     * replaces whatever status was reached with -99.
     */
    static int specialReportRequest(DataServer s, SessionId sessionId, CachedReport ref,
            DatabaseMethod dbMethod, Key key, Data data) {
        RdbII rdb = null;
        int status = -1;
        
        try {
            rdb = new RdbII(ref);
            if (rdb.open()) {
                status = s.processSessionRequest(sessionId, rdb, dbMethod, key, data);
            }
        } finally {
            if (rdb != null) {
                try {
                    rdb.close();
                } catch (IOException e) {
                    G2Server.debug.println("(DataServer:reportRequest)");
                    e.printStackTrace(G2Server.debug);
                    status = -99;
                }
            }
        }
        
        return status;
    }
    
    /**
     * Static synchronized, so report builds from every caller run one at a time on the class lock.
     * Returns the new CachedReport, whose total is the summed usage of all appended rows, or null
     * after any exception, which is logged.
     */
    static synchronized CachedReport wolinewsb(DataServer s, RemoteClientId id, String name,
            long start, long stop, SpecialReportLineRecord[] lines,
            boolean showPercent, int startOffset, int stopOffset, boolean useOffsets) {
        SessionId usageSessionId = null;
        SessionId blenderSessionId = null;
        RdbII rdb = null;
        
        try {
            if (!useOffsets) {
                // Add the end of day offset (minutes) to start and stop time
                SetupKey kx = new SetupKey(5);
                SetupData dx = new SetupData();
                // A nonzero status from the setup read is logged, and start and stop then stay
                // unshifted.
                if (s.processRequest(id, 7, DatabaseMethod.GET, kx, dx, false) != 0) {
                    G2Server.err.println("(DataServer:wolinewsb) Error getting END OF DAY record");
                } else {
                    long controls = dx.getL();
                    // The setup value is in minutes; for example 360 adds 360 * 60000 = 21,600,000
                    // ms to each bound.
                    start += (controls * 60000L);
                    stop += (controls * 60000L);
                }
            } else {
                // With offsets, each bound gets its own minute offset: startOffset 30 moves start
                // 1,800,000 ms later, and a negative offset moves it earlier.
                start += startOffset * 60000;
                stop += stopOffset * 60000;
            }

            Calendar nowCal = Calendar.getInstance();
            // The file name comes from the current clock: a four-digit year, a three-digit day of
            // year, a four-digit minute of day and a four-digit second. At 13:05:09 the last two
            // fields are 0785 and 0009.
            String binName = String.format("%04d%03d%04d%04d.rpt", 
                nowCal.get(Calendar.YEAR), nowCal.get(Calendar.DAY_OF_YEAR), 
                nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE), 
                nowCal.get(Calendar.SECOND));
                
            CachedReport ref = new CachedReport(name, binName, RdbIIReportKey.class);
            rdb = new RdbII(ref);
            
            // A false return from create throws; the catch below then logs it and the method
            // returns null.
            if (!rdb.create(true)) {
                throw new OpenDataBaseException("Error creating special report");
            }
            
            // Blender labels indexed by blender id; logged rows take their description from here,
            // while live rows use the blender record directly.
            String[] blenders = readBlenders(s, id);
            
            // The scan is keyed one millisecond before start, so it begins just ahead of the
            // requested window.
            MaterialUsageKey muk = new MaterialUsageKey(start - 1, null);
            MaterialUsageData mud = new MaterialUsageData();
            
            int result;
            RdbIIReportKey reportKey = new RdbIIReportKey();
            
            // The total starts at zero; each appended row adds its usage so that percentPass can
            // use the sum later.
            ref.setTotal(0);
            
            // One buffer is reused for every row key and cleared after each append.
            StringBuilder buf = new StringBuilder(80);
            
            // only read MaterialUsage up to the stop time
            stop = useOffsets ? (stop) : (stop + G2Constants.ONE_DAY);
            // Unless offsets are used, stop was just widened by G2Constants.ONE_DAY. Usage records
            // are read on their own session on table 5, which is closed in finally.
            usageSessionId = s.openSession(id, 5);
            result = s.processRequest(usageSessionId, 5, 
                DatabaseMethod.GET_NEXT, muk, mud, false);
                
            // If the first record already starts at or after stop, no logged rows are written at
            // all.
            if (result == 0 && (muk.getStartTime() < stop)) {
                int wop = 0;
                int match = 0;
                String lTag = "";
                String lWo = "";
                
                do {
                    // Only tag type 3 (recipe tag) records produce rows; records of every other
                    // type just advance the scan.
                    if (muk.getTagType() == 3) {
                        // log recipe tag.  See if tagValue matches a line and work order
                        String woc = mud.getTagValue().trim();
                        match = 0;
                        wop = 0;
                        
                        // The first line whose blender set contains this blender decides the
                        // match. Its work orders are compared, trimmed, with the trimmed tag
                        // value. The break after the inner loop stops any further lines from being
                        // tried, even when that first line had no matching work order.
                        for (SpecialReportLineRecord srlx : lines) {
                            if (srlx.blenderInSet(muk.getId())) {
                                match = 1;
                                lTag = srlx.getTag();
                                
                                for (int x = 0; x < srlx.getWorkOrderCount(); x++) {
                                    String wox = srlx.getWorkOrder(x);
                                    if (woc.equals(wox.trim())) {
                                        wop = 1;
                                        lWo = woc;
                                        break;
                                    }
                                }
                                
                                break;
                            }
                        }
                        
                        // if no line or no work order match then skip to next usage record
                        if (match == 0 || wop == 0) {
                            // continue inside a do-while jumps to the loop condition, so the next
                            // record is still fetched and checked against stop.
                            continue;
                        }

                        // write usage record 
                        buf.append(Util.pad(lWo, 20))
                            .append(Util.pad(lTag, 20))
                           .append(Util.pad(String.format("%03d%s",
                                muk.getId(), blenders[muk.getId()].trim()), 20))
                           .append(muk.getMatCode());
                        
                        // The row key holds the work order in characters 0–19, the line tag in
                        // 20–39, and the three-digit blender id plus its trimmed description in
                        // 40–59, each part passed through Util.pad with width 20. The material
                        // code follows. calcSubtotals splits keys at exactly these boundaries; for
                        // example, blender 7 contributes "007" followed by its description.
                        reportKey.setKey(buf.toString());
                        reportKey.setMaterialUsage(mud.getMatUsage());
                        reportKey.setStartTime(muk.getStartTime());
                        // The start time comes from the usage key and the stop time from the usage
                        // data.
                        reportKey.setStopTime(mud.getStopTime());
                        rdb.append(reportKey);
                        buf.setLength(0);
                        
                        ref.setTotal(ref.getTotal() + mud.getMatUsage());
                    }
                } while ((s.processRequest(usageSessionId, 5, 
                    DatabaseMethod.NEXT, muk, mud, false) == 0) &&
                    (muk.getStartTime() < stop));
            }

            long now = System.currentTimeMillis();

            // Live usage is added only when the current time lies in [start, stop), using the
            // bounds as already shifted and widened above.
            if ((now >= start) && (now < stop)) {
                // get current usage from the blenders
                SBServer sbs = MlanDac.getSBServer();
                // The blender table 0 is read on a separate session, which is also closed in
                // finally.
                blenderSessionId = s.openSession(id, 0);
                BlenderKey bk = new BlenderKey();
                BlenderData bd = new BlenderData();
                
                // Receives one running total per material slot (12 slots); getTotals refills it
                // for each blender.
                long[] m = new long[12];

                // Walks every blender record from FIRST until NEXT returns a nonzero status.
                result = s.processRequest(blenderSessionId, 0, DatabaseMethod.FIRST, bk, bd, false);
                
                if (result == 0) {
                    String lTag = "";
                    String lWo = "";
                    int match = 0;
                    int wop = 0;
                    
                    do {
                        // only read on-line devices and skip devices that don't have a recipe and line tag value
                        if ((bd.getState() == DeviceState.ON_LINE) 
                            && (!bd.getTagValue(3).trim().isEmpty())
                            && (!bd.getTagValue(5).trim().isEmpty())) {
                            // get current total for this device

                            if (sbs.getTotals(bk.getId(), m)) {
                                // The tag 3 value is treated as the work order and matched exactly
                                // as for logged records. The tag 5 value only has to be nonblank;
                                // the line itself comes from the blender set.
                                String woc = bd.getTagValue(3).trim();
                                match = 0;
                                wop = 0;

                                for (SpecialReportLineRecord srlx : lines) {
                                    if (srlx.blenderInSet(bk.getId())) {
                                        match = 1;
                                        lTag = srlx.getTag();

                                        for (int x = 0; x < srlx.getWorkOrderCount(); x++) {
                                            String wox = srlx.getWorkOrder(x);
                                            if (woc.equals(wox.trim())) {
                                                wop = 1;
                                                lWo = woc;
                                                break;
                                            }
                                        }

                                        break;
                                    }
                                }
                                // if no line or no work order match then skip to next bd record
                                if (match == 0 || wop == 0) {
                                    // As in the logged scan, continue reaches the while condition,
                                    // which fetches the next blender.
                                    continue;
                                }

                                // find out how much usage occurred since this work order was started on this device
                                // subtract the total at log_tag_time from the blender total.
                                for (int x = 0; x < 12; x++) {
                                    if (bd.hasMatCode(x)) {
                                        // Usage since the work order tag was logged is the current
                                        // slot total minus the total stored at that moment. For
                                        // example, 5,200 minus 4,700 writes a 500 row. Zero or
                                        // negative differences and slots without a material code
                                        // are skipped.
                                        long usage = m[x] - bd.getLogTagTotal(3, x);
                                        if (usage > 0) {
                                            // write buf record 
                                            buf.append(Util.pad(lWo, 20))
                                                .append(Util.pad(lTag, 20))
                                               .append(Util.pad(String.format("%03d%s",
                                                    bk.getId(), bd.getDesc().trim()), 20))
                                               .append(bd.getMatCode(x));

                                            reportKey.setKey(buf.toString());
                                            reportKey.setMaterialUsage(usage);
                                            // A live row runs from the time tag 3 was logged up to
                                            // the moment the row is written.
                                            reportKey.setStartTime(bd.getLogTagTime(3));
                                            reportKey.setStopTime(System.currentTimeMillis());
                                            rdb.append(reportKey);
                                            buf.setLength(0);

                                            ref.setTotal(ref.getTotal() + usage);
                                        }
                                    }
                                }
                            }
                        }
                    } while (s.processRequest(blenderSessionId, 0, DatabaseMethod.NEXT,
                        bk, bd, false) == 0);
                }
            }
            // Sort the database by level.tag1.tag2.
            rdb.sort();
            // Duplicate records not allowed
            rdb.scanForDuplicates();
            // subtotal by level.tag1.tag2 if there is more than one record per subtotal.
            calcSubtotals(rdb);
            // calculate percentage of total for each record
            if (showPercent) {
                // percentPass receives the combined total of logged and live rows.
                rdb.percentPass(ref.getTotal());
            }

            return ref;
        } catch (Exception e) {
            // Any failure, including a failed create, ends up here and yields null; the partly
            // built report is still closed in finally.
            G2Server.debug.println("(DataServer:wolinewsb)");
            e.printStackTrace(G2Server.debug);
            
            return null;
        } finally {
            // Both sessions are closed on every path, including when one was never opened and its
            // variable is still null.
            s.closeSession(blenderSessionId);
            s.closeSession(usageSessionId);
            // The report is closed only if it is still open; a failing close is only logged and
            // does not change the returned value.
            if (rdb != null && rdb.isOpen()) {
                try {
                    rdb.close();
                } catch (IOException e) {
                    G2Server.debug.println("(DataServer:wolinewsb)");
                    e.printStackTrace(G2Server.debug);
                }
            }
        }
    }
    
    // descriptions are padded to 16 chars, the same length as the Tag fields
    private static String[] readBlenders(DataServer s, RemoteClientId id) {
        // zero indexed
        String[] sx = new String[256];
        // All 256 slots start as "", so an id without a blender record yields an empty label; ids
        // index the array directly.
        Arrays.fill(sx, "");
        
        BlenderKey key = new BlenderKey();
        BlenderData data = new BlenderData();
        int result;
        
        // The table 0 session is opened here and closed once the walk ends.
        SessionId sessionId = s.openSession(id, 0);
        
        result = s.processRequest(sessionId, 0, DatabaseMethod.FIRST, key, data, false);
        
        while (result == 0) {
            // Callers trim the label before use, so neither the leading space nor the padding
            // reaches the row key.
            sx[key.getId()] = ' ' + Util.pad(data.getDesc(), 16);
            result = s.processRequest(sessionId, 0, DatabaseMethod.NEXT, key, data, false);
        }
        
        s.closeSession(sessionId);
        
        return sx;
    }

    /**
     * Walks the sorted report once and compares each key with the previous one at the three
     * 20-character fields. When a field changes, it writes a subtotal record: level 2 for a
     * blender group, 1 for a line group and 0 for a work order group. A final flush follows the
     * scan. If first finds no record, nothing is written.
     */
    private static void calcSubtotals(RdbII rdb) {
        RdbIIReportKey key = new RdbIIReportKey();
        long usage;

        // The first record seeds all three running sums.
        if (rdb.first(key, null)) {
            boolean overWrite = false;
            // overall total
            long total = key.getMaterialUsage();
            // line total
            long wo = total;
            // blender total
            long blender = total;
            // These flags record which subtotal levels were written during the scan; the flush
            // after the loop depends on them.
            boolean writeWoTotal = false;
            boolean writeBlenderTotal = false;
            boolean writeRtotal = false;
            String lKey = key.getKey();
            String cKey = "";

            // next returns -1 at the end of the report.
            while (rdb.next(key, null) != -1) {
                usage = key.getMaterialUsage();
                cKey = key.getKey();

                // Keys that differ only after character 60, in the material code, stay in one
                // blender group, and their usage adds up.
                if (!cKey.substring(40, 60).equals(lKey.substring(40, 60))) {
                    // blender changed so write out subtotal but be sure to back up this key first
                    key.setKey(lKey);
                    // overWrite records that key now holds the previous key, so the line and work
                    // order checks do not set it again and the restore step can put cKey back.
                    overWrite = true;
                    rdb.writeSubTotal(2, blender, false);
                    writeBlenderTotal = true;
                    blender = 0;
                }

                // A line change also closes the blender group: the line subtotal is written and
                // both the line and blender sums reset.
                if (!cKey.substring(20, 40).equals(lKey.substring(20, 40))) {
                    // line changed so write out line subtotal and check for
                    // writing out blender subtotal
                    if (!overWrite) {
                        key.setKey(lKey);
                        overWrite = true;
                    }
                    // After a blender change on this same record, blender is already 0, so no
                    // second blender subtotal is written here.
                    if ((blender > 0) && !cKey.substring(40, 60).trim().equals("")) {
                        // only write out if we have not just written this subtotal
                        rdb.writeSubTotal(2, blender, false);
                        writeBlenderTotal = true;
                    }
                    rdb.writeSubTotal(1, wo, false);
                    writeWoTotal = true;
                    wo = 0;
                    blender = 0;
                }

                // A work order change closes all three levels in the same way and also resets
                // total, so total sums one work order at a time.
                if (!cKey.substring(0, 20).equals(lKey.substring(0, 20))) {
                    // work order changed so write out the work order subtotals
                    if (!overWrite) {
                        key.setKey(lKey);
                        overWrite = true;
                    }
                    if ((blender > 0) && !cKey.substring(40, 60).trim().equals("")) {
                        // only write out if we have not just written this subtotal
                        rdb.writeSubTotal(2, blender, false);
                        writeBlenderTotal = true;
                    }
                    if ((wo > 0) && !cKey.substring(20, 40).trim().equals("")) {
                        // only write out if we have not just written this subtotal
                        rdb.writeSubTotal(1, wo, false);
                        writeWoTotal = true;
                    }
                    rdb.writeSubTotal(0, total, false);
                    writeRtotal = true;
                    wo = 0;
                    blender = 0;
                    total = 0;
                }

                // Restores the current key so that key again matches the record being read.
                if (overWrite) {
                    key.setKey(cKey);
                    overWrite = false;
                }

                // The current record's usage is added only after any subtotals are written, so it
                // opens the new group. For example, usages 100 and 50 on blender A, then 70 on B:
                // when B is read, 150 is written for A and blender becomes 70.
                lKey = cKey;
                blender += usage;
                wo += usage;
                total += usage;
            }

            // The end flush passes true as the last argument. Blender and line sums are flushed
            // only if a subtotal of that level was written during the scan.
            if (writeBlenderTotal && (blender != 0)) {
                rdb.writeSubTotal(2, blender, true);
            }

            if (writeWoTotal && (wo != 0)) {
                rdb.writeSubTotal(1, wo, true);
            }

            // The last work order is flushed if a level 0 subtotal was written earlier or its sum
            // is nonzero. Its blender and line sums are written again when nonzero and the last
            // key's field is nonblank.
            if (writeRtotal || (total != 0)) {
                if ((blender != 0) && !lKey.substring(40, 60).trim().equals("")) {
                    rdb.writeSubTotal(2, blender, true);
                }
                if ((wo != 0) && !lKey.substring(20, 40).trim().equals("")) {
                    rdb.writeSubTotal(1, wo, true);
                }
                rdb.writeSubTotal(0, total, true);
            }
        }
    }

    // special reports
    static RecordSet specialReportLine(DataServer s, RemoteClientId id, int tableId, DatabaseMethod dbMethod,
        long start, long stop, int maxRecords) {
        // Only table 5 with GET_MULTIPLE_RECORDS is served; otherwise result is -1 or -2 and no
        // port is opened.
        RecordSet rs = new RecordSet();
        
        if (tableId != 5) {
            rs.result = -1;
            return rs;
        }
        
        if (dbMethod != DatabaseMethod.GET_MULTIPLE_RECORDS) {
            rs.result = -2;
            return rs;
        }
        
        // The usage log session on table 5 is closed in finally, even if a read throws.
        SessionId sessionId = s.openSession(id, 5);
        TagBlendersResultSet tagLines = new TagBlendersResultSet();
        TagBlendersResultSet tagBlenders = new TagBlendersResultSet();
        
        try {
            MaterialUsageKey uk = new MaterialUsageKey();
            MaterialUsageData ud = new MaterialUsageData();
            uk.setStartTime(start);
    
            int result = s.processRequest(sessionId, 5, DatabaseMethod.GET_NEXT, uk, ud, false);
    
            // The scan ends at the first record at or after stop, at the end of the table, or once
            // the line count exceeds maxRecords. Because the check allows a count equal to
            // maxRecords, a maxRecords of 10 can end with 11 line records.
            while ((result == 0) && (uk.getStartTime() < stop)
                && (tagLines.getRecordCount() <= maxRecords)) {
                // Type 5 (line) tags become line records and type 3 (recipe) tags become
                // tag-blender records, each carrying one blender id. Other types are ignored.
                if (uk.getTagType() == 5) {
                    SpecialReportLineRecord rec = new SpecialReportLineRecord();
                    rec.setTag(ud.getTagValue());
                    rec.addId(uk.getId());
                    tagLines.addRecord(rec);
                } else if (uk.getTagType() == 3) {
                    TagBlendersRecord rec = new TagBlendersRecord();
                    rec.setTag(ud.getTagValue());
                    rec.addId(uk.getId());
                    tagBlenders.addRecord(rec);
                }
                
                result = s.processRequest(sessionId, 5, DatabaseMethod.NEXT, uk, ud, false);
            }
        } finally {
            s.closeSession(sessionId);
        }
        
        // get the current tags
        if (tagLines.getRecordCount() < maxRecords) {
            // Live tags are read only while the line count is still below maxRecords, and only
            // when now lies strictly between start and stop.
            sessionId = s.openSession(id, 0);
            
            try {
                long now = System.currentTimeMillis();
                
                if ((now > start) && (now < stop)) {
                    BlenderKey bk = new BlenderKey();
                    BlenderData bd = new BlenderData();
                    
                    int result = s.processRequest(sessionId, 0, DatabaseMethod.FIRST, bk, bd, false);
                    
                    while (result == 0) {
                        // For each on-line blender, a nonblank line tag takes precedence; its
                        // recipe tag is collected only when the line tag is blank.
                        if ((bd.getState() == DeviceState.ON_LINE) && bd.getTagValue(5).trim().length() > 0) {
                            SpecialReportLineRecord rec = new SpecialReportLineRecord();
                            rec.setTag(bd.getTagValue(5));
                            rec.addId(bk.getId());
                            tagLines.addRecord(rec);
                        } else if ((bd.getState() == DeviceState.ON_LINE)
                            && bd.getTagValue(3).trim().length() > 0) {
                            TagBlendersRecord rec = new TagBlendersRecord();
                            rec.setTag(bd.getTagValue(3));
                            rec.addId(bk.getId());
                            tagBlenders.addRecord(rec);
                        }
                        
                        result = s.processRequest(sessionId, 0, DatabaseMethod.NEXT, bk, bd, false);
                    }
                }
            } finally {
                s.closeSession(sessionId);
            }
        }

        // Both lists must be non-empty. Otherwise rs keeps its default noRecords and port, and no
        // socket is opened.
        if ((tagLines.getRecordCount() != 0) && (tagBlenders.getRecordCount() != 0)) {
            Record[] lRecs = tagLines.getAllRecords();
            Record[] bRecs = tagBlenders.getAllRecords();

            // add the work orders of the blenders on a line to the line's work order list
            for (Record r : lRecs) {
                SpecialReportLineRecord lRec = (SpecialReportLineRecord)r;
                
                // Each line gains the recipe tag of every tag-blender record that blendersInSet
                // matches against it; wolinewsb later compares exactly these tags as work orders.
                for (Record r1 : bRecs) {
                    TagBlendersRecord bRec = (TagBlendersRecord)r1;
                
                    if (bRec.blendersInSet(lRec)) {
                        lRec.addWorkOrder(bRec.getTag());
                    }
                }
            }
            
            // noRecords counts line records only.
            rs.noRecords = tagLines.getRecordCount();
            
            if (tagLines.getRecordCount() > 0) {
                // open socket to write records to
                rs.port = openSocket(tagLines);
            }
        }
        
        return rs;
    }
    
    /**
     * Binds port 0 so the system picks a free port, and returns that port at once. A new thread
     * accepts a single connection, writes the result set through an ObjectOutputStream via
     * getBytes, and try-with-resources then closes both sockets. Returns -1 when binding fails.
     */
    private static int openSocket(SpecialReportResultSet rs) {
        int port = 0;
        
        try {
            final ServerSocket server = new ServerSocket(0);
            
            new Thread(() -> {
                try (ServerSocket srv = server; Socket socket = srv.accept()) {
                    rs.getBytes(new ObjectOutputStream(socket.getOutputStream()));
                } catch (IOException e1) {
                    System.err.println("(SpecialReportRecordSender:run):");
                    e1.printStackTrace();
                }
            }, "SRRecordSender-" + server.getLocalPort()).start();
            
            // The port is read after the thread starts; the thread may already be blocked in
            // accept, waiting for the client.
            port = server.getLocalPort();
        } catch (IOException e) {
            G2Server.err.println("(DataServer:openSocket):");
            e.printStackTrace(G2Server.err);
            
            port = -1;
        }
        
        return port;
    }

}
