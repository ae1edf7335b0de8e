package dac.servers;

import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.LineData;
import dac.data.LineHistoryData;
import dac.data.LineHistoryKey;
import dac.data.LineHistoryRecord;
import dac.data.LineKey;
import dac.data.filters.LayerHistoryFilter;
import dac.data.filters.LineHistoryFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;

import java.util.ArrayList;
import java.util.List;

/** Class to build line and layer history records, store them in the database and queue them for retrieval.</br> */
public class LineHistoryServer implements Runnable {
    private DNSServer dnsServer;

    private Thread server;
    private volatile boolean shutdown = false;

    private long recordNumber;
    private List<LineEntry> items = new ArrayList<LineEntry>();

    private final List<LineHistoryRecord> queue = new ArrayList<LineHistoryRecord>();

    /** constructor.<br>
     *   Start the line history server thread.</br>
     *  @param dnsServer The DNS server instance.</br> */
    LineHistoryServer(final DNSServer dnsServer) {
        this.dnsServer = dnsServer;

        long start = System.currentTimeMillis();
        // Only lines with a positive update rate (in seconds) are scheduled. The first record for
        // each is due one interval after start-up.
        for (ExtrusionLine eline : dnsServer.getLines()) {
            if (eline.getUpdateRate() > 0) {
                long nextUpdate = start + eline.getUpdateRate() * 1000L;
                items.add(new LineEntry(eline.getName(), nextUpdate));
            }
        }

        initRecordCount();

        server = new Thread(this, "LineHistory");
        server.start();
    }


    /** Initialize the next line history record number based on the number of records in the database.</br> */
    private void initRecordCount() {
        DataServer dsrv = dnsServer.getDataServer();
        RemoteClientId clientId = dnsServer.getClientId();

        LineHistoryKey key = new LineHistoryKey();
        LineHistoryData data = new LineHistoryData();

        int count = dsrv.processRequest(clientId, 17, DatabaseMethod.GET_RECORD_COUNT, key, data, false);
        // An empty table starts numbering at 1000. Otherwise numbering continues from the first
        // key: first 1000 with 250 records gives 1250.
        if (count <= 0) {
            recordNumber = 1000;
            return;
        }

        int result = dsrv.processRequest(clientId, 17, DatabaseMethod.FIRST, key, data, false);
        if (result == 0) {
            // If FIRST fails, recordNumber keeps its field default.
            recordNumber = key.number + count;
        }
    }


    /** Private class to hold entries for the history scheduler to process.</br>*/
    private class LineEntry {
        final String lineId;
        long nextUpdate;

        /** Create a line entry in the history scheduler queue.</br>
         * @param lineName The extrusion line name.</br>
         * @param nextUpdate  The next time to update the line history.</br> */
       private LineEntry(final String lineName, final long nextUpdate) {
            lineId = lineName.trim();
            this.nextUpdate = nextUpdate;
        }

        /**
         * Entries compare by trimmed line name only, so indexOf can find an entry with a probe
         * whose nextUpdate differs.
         */
        public boolean equals(final Object obj) {
            if (obj == this) return true;
            if (obj instanceof LineEntry) return lineId.equals(((LineEntry) obj).lineId);

            return false;
        }

        public int hashCode() {
            return lineId.hashCode();
        }
    }


    /** Private method to initialize a line history data object.<br>
     *   The line history table has columns for all line data sources, both field sensors and calculated values.</br>
     * @param data The line history data object to initialize.</br>
     * @param eline The line to use for initializing the data object.</br> */
    private void fillLineData(final LineHistoryData data, final ExtrusionLine eline) {
        data.name = eline.getName().trim();
        data.mode = eline.getLineMode().getValue();
        data.state = eline.isLocked() ? 1 : 0;

        // Rates are held in tenths, so 1234 becomes 123.4.
        data.targetRate = eline.getTargetTrhuput() / 10.0f;
        data.currentRate = eline.getLineThroughput() / 10.0f;

        short id = eline.getControllingId();
        if (id > 0) {
            SBServer sbServer = MlanDac.getSBServer();

            int value = sbServer.getParameter(id, "TCV");
            if (value >= 0) {
                // TCV is in hundredths; a negative reading leaves the field unset.
                data.takeoffVoltage = value / 100.0f;
            }
            data.targetYield = (float) eline.getTargetYield() / 10.0f;

            int cpl = sbServer.getCPL(id);
            int revs = sbServer.getPTR(id);
            if (revs > 0) {
                // For example, rate 360.0, cpl 10 and revs 100 give 3600 / 360000 = 0.01. A zero
                // revs count leaves currentYield unset.
                data.currentYield = (data.currentRate * cpl) / (revs * 3600.0f);
            }
            if (cpl > 0) {
                data.currentSpeed = (revs * 60.0f) / cpl;
                data.targetSpeed = (eline.getTargetLineSpeed() * 60.0f) / cpl;
            }
        }

        if (dnsServer.getGaugeControl()) {
            data.width = Math.round(eline.getGaugeWidth());
            data.widthType = eline.getWidthType();

            data.currentSG = (float) eline.getLineSpecificGravity();
            data.targetGauge = (int) (eline.getTargetGauge() * 10);

            // ...width type 1 counts the width twice
            int w = data.widthType == 1 ? data.width * 2 : data.width;
            // The gauge is rounded and kept in tenths, like targetGauge. A zero width or specific
            // gravity skips it.
            if ((w > 0) && (data.currentSG != 0.0)) data.currentGauge = Math.round(1000 * data.currentYield / (w * data.currentSG) * 10);
        }

        data.trimPercent = (float) eline.getTrimPercent();
        data.trimId = eline.getTrimPrimaryId();
    }


    /** Private method to initialize a layer history data object.<br>
     *   The layer history table has columns for all layer data sources, both field sensors and calculated values.</br>
     * @param data The layer history data object to initialize.</br>
     * @param eline The line containing the layer being recorded.</br>
     * @param blender The layer being recorded.</br> */
    private void fillLayerData(final LayerHistoryData data, final ExtrusionLine eline, final ExtrusionBlender blender) {
        SBServer sbServer = MlanDac.getSBServer();

        short layerId = blender.getId();
        data.layer_id = layerId;
        data.mode = blender.getXCMode().getValue();
        data.state = blender.isLocked() ? 1 : 0;

        int value = sbServer.getParameter(layerId, "XCV");
        if (value >= 0) {
            data.voltage = value / 100.0f;
        }

        data.targetRate = eline.getLayerTargetThroughput(layerId) / 10.0f;
        data.currentRate = eline.getLayerThroughput(layerId) / 10.0f;
        data.targetPercent = blender.getTargetPercent() / 10.0f;

        if (dnsServer.getGaugeControl()) {
            // With specGravControl 0 the layer specific gravity is calculated. Otherwise the
            // machine value is in thousandths.
            if (eline.getSpecGravControl() == 0) {
                data.layerSG = (float) eline.calcMachineSG(blender);
            } else {
                data.layerSG = blender.getMachineSG() / 1000.0f;
            }
            if (data.layerSG > 0.0) {
                float totalVolume = eline.getTotalVolume() / 10.0f;
                float layerVolume = data.currentRate / data.layerSG;

                if ((layerVolume > 0.0) && (totalVolume > 0.0)) {
                    // The layer's share of total volume as a percentage; a non-positive volume
                    // leaves it unset.
                    data.currentPercent = ((100.0f * layerVolume) / totalVolume);
                }
            }
        } else {
            data.layerSG = 0.0f;

            float lineThroughput = eline.getLineThroughput() / 10.0f;

            if (lineThroughput > 0.0) {
                // Without gauge control, the percent is a share of line throughput: 25.0 of 100.0
                // gives 25.
                data.currentPercent = 100.0f * data.currentRate / lineThroughput;
            }
        }
        data.layerOffset = eline.getLayerOffset(layerId) / 1000.0f;
    }


    /**
     * Writes one line record plus one record per layer under the current record number. count
     * numbers the records added in the same pass.
     */
    private void addRecord(final LineEntry entry, final long timestamp, final int count) {
        ExtrusionLine eline = dnsServer.snapshot(entry.lineId);

        LineHistoryRecord record = new LineHistoryRecord(recordNumber, timestamp);
        record.lineKey.count = count;
        fillLineData(record.lineData, eline);

        int index = 0;

        for (ExtrusionBlender blender : eline.getLayers()) {
            // Layer keys share the line record number and are indexed 0..n-1. numLayers lets query
            // fetch them back.
            LayerHistoryKey key = new LayerHistoryKey(recordNumber, index);
            LayerHistoryData data = new LayerHistoryData();
            fillLayerData(data, eline, blender);
            record.layerKeys.add(key);
            record.layerData.add(data);
            ++index;
        }
        record.lineData.numLayers = index;

        DataServer dsrv = dnsServer.getDataServer();
        RemoteClientId clientId = dnsServer.getClientId();

        int result = dsrv.processRequest(clientId, 17, DatabaseMethod.ADD, record.lineKey, record.lineData, false);
        if (result == 0) {
            // The number advances once the line record is stored, even if a later layer add fails.
            // Such a record is not queued.
            ++recordNumber;
            for (int i = 0; i < index; ++i) {
                result = dsrv.processRequest(clientId, 18, DatabaseMethod.ADD, record.layerKeys.get(i), record.layerData.get(i), false);
                if (result != 0) break;
            }
            if (result == 0) {
            	// ...queue the record for retrieval through nextRecord()
                synchronized (queue) {
                    queue.add(record);
                    // At most 50 records are kept; the oldest are dropped when consumers fall
                    // behind.
                    while (queue.size() > 50) {
                        queue.remove(0);
                    }
                    queue.notifyAll();
                }
            }
        }
        // The next time is advanced from the scheduled time, not from now, so the cadence holds. A
        // line that is several intervals behind stays due and is caught up one record per loop.
        entry.nextUpdate += (eline.getUpdateRate() * 1000L);
    }


    /** {@inheritDoc}<br/>
     *  Implement the runnable method for this class.</br> */
    public void run() {
        G2Server.out.println("[" + server.getName() + "] Server started.");
        // ...register a thread info object with the thread monitor
        MlanDac.getThreadMonitor().addThread(new ThreadInfo(1007));

        while (!shutdown) {
            // ...sort the line data handler entries in next update order.
            synchronized (items) {
                items.sort((lhs, rhs) ->  Long.signum(lhs.nextUpdate - rhs.nextUpdate));
            }
            
            // ...indicate activity to the thread monitor
            MlanDac.getThreadMonitor().checkIn();

            try {
                long delay = 60000;	// ...the default wake-up period
                synchronized (items) {
                    if (items.size() > 0) {
                        delay = items.get(0).nextUpdate - System.currentTimeMillis();
                    }
                }
                // An overdue entry gives a zero or negative delay, so the loop runs at once
                // without sleeping.
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            } catch (InterruptedException ex) {
                // just ignore this
            }
            long now = System.currentTimeMillis();
            int count = 0;
            // ...process all items that are ready for update
            synchronized (items) {
                for (LineEntry entry : items) {
                    if (entry.nextUpdate <= now) {
                        addRecord(entry, now, count++);
                    }
                }
            }
        }
        // ...clean up... (delete all of the queued line history records, if any)
        synchronized (queue) {
            // Waiters in nextRecord are woken and then get null.
            queue.clear();
            queue.notifyAll();
        }
        synchronized (items) {
            items.clear();
        }
        // ...remove the thread from the monitor's watch
        MlanDac.getThreadMonitor().remThread();
        G2Server.out.println("[" + server.getName() + "] Server stopped.");
    }


    void shutdown() {
        if ((server != null) && !shutdown) {
            // The flag is set before the interrupt so the woken loop exits. join waits for the
            // cleanup. A second call does nothing.
            shutdown = true;
            server.interrupt();
            try {
                server.join();
            } catch (InterruptedException ex) {
                // ignored
            }
            server = null;
        }
    }


    /** Retrieves the next queued history record.</br>
     * @param wait If true, waits for the next item, otherwise simply return null.</br>
     * @return The next item in the queue, or null.</br> */
    LineHistoryRecord nextRecord(final boolean wait) {
        synchronized (queue) {
            // The method waits at most once; a wakeup with an empty queue, on shutdown or
            // interrupt, returns null.
            if (queue.isEmpty() && wait) {
                try {
                    queue.wait();
                } catch (InterruptedException ex) {
                    // ignored
                }
            }
            LineHistoryRecord record = null;
            if (!queue.isEmpty()) {
                // Records are handed out oldest first.
                record = queue.remove(0);
            }
            return record;
        }
    }


    /** Constructs a list of history records from the database.</br>
     * @param begin The start of the range to return.</br>
     * @param end The end of the range to return.</br>
     * @param limit The maximum number to retrieve.</br>
     * @return A list of records.</br> */
    List<LineHistoryRecord> query(final long begin, final long end, final int limit) {
        List<LineHistoryRecord> list = new ArrayList<LineHistoryRecord>();

        DataServer dsrv = dnsServer.getDataServer();
        RemoteClientId clientId = dnsServer.getClientId();

        QueryResult result = dsrv.multiRequest(clientId, 17, DatabaseMethod.GET_MULTIPLE_RECORDS, new LineHistoryFilter(begin, end, limit));

        if (result.result == 0) {
            for (G2Record g2rec : (Iterable<G2Record>) result) {
                LineHistoryKey key = (LineHistoryKey) g2rec.key;
                LineHistoryData data = (LineHistoryData) g2rec.data;
                LineHistoryRecord record = new LineHistoryRecord(key, data);

                QueryResult layerQuery = dsrv.multiRequest(clientId, 18, DatabaseMethod.GET_MULTIPLE_RECORDS, new LayerHistoryFilter(key.number, data.numLayers));
                // If the layer query fails, the line record is still returned, without layers.
                if (layerQuery.result == 0) {
                    for (G2Record layerRec : (Iterable<G2Record>) layerQuery) {
                        record.layerKeys.add((LayerHistoryKey) layerRec.key);
                        record.layerData.add((LayerHistoryData) layerRec.data);
                    }
                }
                list.add(record);
            }
        }
        return list;
    }

    /** Implements the database action callback method.</br>
     *   On entry, load the next update interval for the specified line.</br>
     * @param method The modification type. One of ADD, UPDATE, WRITE, or DELETE.</br>
     * @param key The key of the line record for the modification.</br>
     * @param data The new data for the line.</br> */
    void databaseAction(final DatabaseMethod method, final LineKey key, final LineData data) {
        boolean interrupt = false;
        long now = System.currentTimeMillis();

        synchronized (items) {

        if (method == DatabaseMethod.ADD) {
            if (data.getUpdateRate() > 0) {
                long nextUpdate = now + (data.getUpdateRate() * 1000);
                items.add(new LineEntry(key.getName(), nextUpdate));
                interrupt = true;
            }
        } else if ((method == DatabaseMethod.UPDATE) || (method == DatabaseMethod.WRITE)) {
            // This probe matches by name only. A rate change restarts the interval from now, and a
            // rate of 0 removes the line.
            LineEntry entry = new LineEntry(key.getName(), now);
            int index = items.indexOf(entry);
            if (index >= 0) {
                if (data.getUpdateRate() == 0) {
                    items.remove(index);
                } else {
                    items.get(index).nextUpdate = now + data.getUpdateRate() * 1000;
                }
                interrupt = true;
            } else {
                // A line not yet scheduled is added once it gets a positive rate.
                if (data.getUpdateRate() > 0) {
                    long nextUpdate = now + (data.getUpdateRate() * 1000);
                    items.add(new LineEntry(key.getName(), nextUpdate));
                    interrupt = true;
                }
            }
        } else if (method == DatabaseMethod.DELETE) {
            LineEntry entry = new LineEntry(key.getName(), now);
            int index = items.indexOf(entry);
            if (index >= 0) {
                items.remove(index);
                interrupt = true;
            }
        }
        }

        // This wakes the run loop so it re-sorts and recomputes its sleep.
        if (interrupt) server.interrupt();
    }

}
