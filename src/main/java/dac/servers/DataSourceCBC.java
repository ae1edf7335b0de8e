/*
 * Serves cycle-by-cycle records from up to 255 per-blender databases held in a slot array. Blender
 * id n lives in slot n-1, and request index 124 + slot addresses that slot. Blender events drive
 * each slot's lifecycle: blenderDBActionPerform opens a slot through openCycleByCycleDB, rechecks
 * log days for online blenders, and closes the slot on delete. Single requests lock the slot's
 * database object and dispatch by method. Multi-record queries repeatedly call the server's
 * processRequest with cursor methods and filter each row. A connection opened at construction
 * serves the setup and blender lookups until shutdown closes it.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceState;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.data.Key;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <p/>
 * Title: CycleByCycleSource
 * </p>
 * <p/>
 * Description: Cycle By Cycle Data Source.
 * </p>
 *
 * @see DataSource
 * @see CycleByCycleSourceListener
 */
public class DataSourceCBC implements DataSource, CycleByCycleSourceListener {

    /**
     * Holds one slot per blender, 255 in all; a null slot means no open database, and closeSlot or
     * a failed log-day check clears a slot while holding its database's lock.
     */
    private final CBCMultiDB[] cbcDB;
    private String cbcHome;
    /**
     * Stays empty unless demo mode is on, in which case it is prepended to database names, e.g.
     * blender 12 opens "demo012" instead of "012".
     */
    private String demoPrefix = "";
    private final DataServer dbServer;
    /**
     * Connection opened in the constructor, used for the setup read and the blender-table session,
     * and closed in shutdown.
     */
    private RemoteClientId cbcClient;

    DataSourceCBC(DataServer aServer, String cbcDir, boolean demo) {
        dbServer = aServer;
        cbcHome = cbcDir;
        if (demo) {
            demoPrefix = "demo";
        }
        cbcClient = dbServer.openConnection(false);
        cbcDB = new CBCMultiDB[255];
    }

    public String getDescription() {
        return "LOCAL";
    }

    public boolean open(int ds) {
        // Always succeeds; databases are opened per blender through openCycleByCycleDB rather than
        // per data source.
        return true;
    }

    public int processRequestExecute(RemoteClientId cId, int index, DatabaseMethod method, Key k, Data d) {
        int status = 0, dbIdx;

        // Check the database.
        if (index >= 124 && index < 379) {
            // Indices 124 to 378 map to slots 0 to 254, e.g. index 130 targets slot 6, which holds
            // blender 7; any other index yields -99.
            dbIdx = index - 124;
            CBCMultiDB lDB = cbcDB[dbIdx];
            if (lDB == null) {
                return -1;
            }

            // The slot may be cleared and its database closed between the read above and acquiring
            // the lock, so the reference is rechecked under the lock and -1 is returned if it
            // changed, keeping requests off a closed database.
            synchronized (lDB) {
                if (cbcDB[dbIdx] != lDB) {
                    return -1;
                }

                // Status is 0 on success; failures give -3 for insert, -4 for a missing record or
                // a failed delete, first or last, and -5 for write; unsupported methods give -2,
                // and cursor methods return 1 when the traversal ends.
                switch (method) {
                    case ADD:
                        if (lDB.insert(k, d) == -1L) {
                            status = -3;
                        }
                        break;
                    case DELETE:
                        if (lDB.delete(k) == -1L) {
                            status = -4;
                        }
                        break;
                    case FIRST:
                        if (!lDB.first(k, d)) {
                            status = -4;
                        }
                        break;
                    case GET:
                        if (lDB.find(k, d, false) == -1L) {
                            status = -4;
                        }
                        break;
                    case GET_RECORD_COUNT:
                        // The record count is returned directly as the status, truncated to int.
                        status = (int) lDB.getRecordCount();
                        break;
                    case NEXT:
                        ((GenericData) d).setClientId(cId.id);

                        if (!lDB.next(k, d, 0)) {
                            status = 1;
                        }
                        break;
                    case GET_NEXT:
                        ((GenericData) d).setClientId(cId.id);

                        if (lDB.getNext(k, d) == -1L) {
                            status = 1;
                        }
                        break;
                    case UPDATE:
                        // UPDATE reuses find with its boolean set to true, unlike GET, which
                        // passes false.
                        if (lDB.find(k, d, true) == -1L) {
                            status = -4;
                        }
                        break;
                    case WRITE:
                        if (lDB.write(k, d) == -1L) {
                            status = -5;
                        }
                        break;
                    case LAST:
                        if (lDB.last(k) == -1L) {
                            status = -4;
                        }
                        break;
                    case GET_PREVIOUS:
                        ((GenericData) d).setClientId(cId.id);
                        if (lDB.getPrevious(k, d) == -1L) {
                            status = 1;
                        }
                        break;
                    case PREVIOUS:
                        ((GenericData) d).setClientId(cId.id);
                        if (!lDB.previous(k, d)) {
                            status = 1;
                        }
                        break;
                    default:
                        status = -2;
                }
            }
        } else {
            status = -99;
        }
        return status;
    }

    @SuppressWarnings("unchecked")
    public <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(RemoteClientId cId,
                                                                                 int index,
                                                                                 DatabaseMethod method,
                                                                                 GenericFilter<K, D> filter) {
        int status = 0;
        int cnt = 0; // count of records found

        // The result starts from the constructor's 0 and is overwritten only for unsupported
        // methods (-2) or an out-of-range index (-99).
        QueryResult qres = new QueryResult<K, D>(0);

        // Copies leave the filter's own key and data untouched, because k and d are passed to
        // every cursor call below and reused across records.
        Key k = filter.getKey().copy();
        Data d = filter.getData().copy();
        // Caps the number of records collected; it is ignored when only counting.
        int count = filter.getSize();

        if (index >= 124 && index < 379) {
            switch (method) {
                case GET_RECORD_COUNT:
                    // Counting walks every record from GET_NEXT through NEXT until a nonzero
                    // status, tallying only the records the filter accepts.
                    status = dbServer.processRequest(cId, index, DatabaseMethod.GET_NEXT, k, d, false);
                    while (status == 0) {
                        if (((GenericFilter) filter).satisfies(k, d)) {
                            cnt++;
                        }

                        status = dbServer.processRequest(cId, index, DatabaseMethod.NEXT, k, d, false);
                    }

                    break;
                case GET_MULTIPLE_RECORDS:
                    status = dbServer.processRequest(cId, index, DatabaseMethod.GET_NEXT, k, d, false);

                    // The loop stops at the first nonzero status or once count matches are
                    // collected; with a size of 0 nothing is collected, though the first GET_NEXT
                    // still runs.
                    while (status == 0 && cnt < count) {
                        if (((GenericFilter) filter).satisfies(k, d)) {
                            // Copies are stored because k and d are reused as the cursor for the
                            // next call.
                            qres.add(k.copy(), d.copy());
                            cnt++;
                        }
                        status = dbServer.processRequest(cId, index, DatabaseMethod.NEXT, k, d, false);
                    }

                    break;
                case GET_MULTIPLE_RECORDS_REVERSE:
                    // Works like the forward walk but starts with GET_PREVIOUS and steps with
                    // PREVIOUS, so results arrive in reverse order.
                    status = dbServer.processRequest(cId, index, DatabaseMethod.GET_PREVIOUS, k, d, false);

                    while (status == 0 && cnt < count) {
                        if (((GenericFilter) filter).satisfies(k, d)) {
                            qres.add(k.copy(), d.copy());
                            cnt++;
                        }

                        status = dbServer.processRequest(cId, index, DatabaseMethod.PREVIOUS, k, d, false);
                    }

                    break;
                default:
                    qres.result = -2;
            }
            // noRecords holds the number of filter matches, for counts and multi-record reads
            // alike.
            qres.noRecords = cnt;
        } else {
            qres.result = -99;
        }

        return qres;
    }

    public void upgradeDatabase(int ds) {
        // The upgrade runs over the whole CBC home directory whatever ds is.
        CBCMultiDB.updateCycleByCycle(cbcHome);
    }

    public boolean databaseConnected(int ds) {
        // Only the CBC source id is accepted; any other id throws.
        if (ds != DataSource.DS_CBC) {
            throw new RuntimeException("[DS-CBC] Invalid data-source ID.");
        }

        SessionId csi = dbServer.openSession(cbcClient, 0);

        int idx = 0;
        BlenderKey bk = new BlenderKey();
        BlenderData bd = new BlenderData();

        // Walks every record at index 0 with BlenderKey and BlenderData, from FIRST through NEXT,
        // collecting each id as three zero-padded digits, e.g. id 7 becomes "007".
        int status = dbServer.processRequest(csi, 0, DatabaseMethod.FIRST, bk, bd, false);

        ArrayList<String> actList = new ArrayList<String>();

        while (status == 0) { // found blender
            actList.add(String.format("%03d", bk.getId()));
            status = dbServer.processRequest(csi, 0, DatabaseMethod.NEXT, bk, bd, false);
        }

        // The session is needed only for the blender walk and is closed before the files are
        // scanned.
        dbServer.closeSession(csi);

        // If the directory cannot be listed, list returns null and the method reports connected;
        // it also returns true when there are no blenders.
        String[] files = new File(cbcHome).list();
        if (files != null) {
            // Each blender needs a file that ends in .cbc, starts with its three-digit id and has
            // a name shorter than 19 characters, e.g. "007.cbc" passes; the first blender without
            // such a file makes the result false.
            for (String prefix : actList) {
                idx = -1;
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].endsWith(".cbc")) {
                        if (files[i].startsWith(prefix)) {
                            if (files[i].length() < 19) {
                                idx = i;
                                break;
                            }
                        }
                    }
                }
                if (idx == -1) {
                    return false;
                }
            }
        }

        return true;
    }

    public String getDBName(int ds) {
        return "CycleByCycle";
    }

    public void shutdown() {
        // Closes every open slot, logging failures without stopping, then releases the
        // constructor's connection; the slots themselves are not cleared.
        for (CBCMultiDB cbcMultiDB : cbcDB) {
            if (cbcMultiDB != null) {
                try {
                    cbcMultiDB.close();
                } catch (IOException e) {
                    G2Server.err.println("(DataServer:shutdown): cycleByCycleDB can't close");
                    e.printStackTrace(G2Server.debug);
                }
            }
        }
        dbServer.closeConnection(cbcClient);
    }

    public void purgeArchiveCBCDB(BlenderKey bk, BlenderData bd) {
        // Blender ids start at 1, so id n uses slot n-1; ids outside 1 to 255 fall outside the
        // array.
        int dbIdx = bk.getId() - 1;
        try {
            if (null != cbcDB[dbIdx])
                synchronized (cbcDB[dbIdx]) {
                    // The purge runs under the slot's lock, the same lock that single requests
                    // take.
                    cbcDB[dbIdx].purgeArchiveDB();
                }
        } catch (Exception ex) {
            G2Server.err.println("(DataServer:purgeArchiveCBCDB): ");
            ex.printStackTrace(G2Server.debug);
            // A failed purge closes and clears the slot, so later requests on it return -1 until
            // it is reopened.
            closeSlot(dbIdx, "purgeArchiveCBCDB");
        }
    }

    /**
     * Closes the database in slot idx, if one is open, and clears the slot even when close fails.
     */
    private void closeSlot(int idx, String caller) {
        CBCMultiDB open = cbcDB[idx];
        if (open != null) {
            synchronized (open) {
                try {
                    open.close();
                } catch (IOException e) {
                    G2Server.err.println("(DataServer:" + caller + "): cycleByCycleDB" + idx + " can't close");
                }
                // The slot is cleared while the lock is still held, so a request already waiting
                // on this database sees the changed slot and returns -1.
                cbcDB[idx] = null;
            }
        }
    }

//----------------------------------------------------------- EOD from the Setup
    private long readSetupEod() {
        // The key value and index 7, which equals DS_SETUP, select the end-of-day setup record; on
        // any nonzero status 0 is returned instead.
        SetupKey sk = new SetupKey(5);
        SetupData sd = new SetupData();

        int err = dbServer.clientRequest(cbcClient, 7, DatabaseMethod.GET, sk, sd, false);

        if (err != 0) {
            G2Server.err.println("(DataSourceCBC): Error getting END OF DAY record");
            return 0;
        }
        return sd.getL();
    }

    /**
     * Opens the CBC database associated with the blender in the record bk and
     * purges its archive.
     *
     * @param cbcbk a <code>BlenderKey</code> value
     * @param cbcbd a <code>BlenderData</code> value
     */
    public void openCycleByCycleDB(BlenderKey cbcbk, BlenderData cbcbd) {
        try {
            // The end-of-day value is read before the slot is filled, so a failed read passes 0 to
            // the new database.
            long eod = readSetupEod();

            int idx = cbcbk.getId() - 1;
            String dbName = String.format("%s%03d", demoPrefix, cbcbk.getId());
            // The new database gets the blender's cycle-log-day setting and the end-of-day value,
            // and it is stored in the slot before purging because the purge locks it through the
            // slot.
            cbcDB[idx] = new CBCMultiDB(dbName, CycleByCycle.class, dbServer, cbcbd.getCycleLogDay(), eod, cbcHome);

            synchronized (cbcDB[idx]) {
                cbcDB[idx].purgeArchiveDB();
            }
        } catch (Exception ex) {
            // Failures are only logged; if construction throws, the slot keeps whatever it held
            // before.
            G2Server.err.println("(DataServer:openCBCdb): ");
            ex.printStackTrace(G2Server.debug);
        }
    }

    /**
     * blenderDBActionPerform.
     *
     * @param bk     a <code>BlenderKey</code> value
     * @param bd     a <code>BlenderData</code> value
     * @param method a <code>DatabaseMethod</code> value
     */
    public void blenderDBActionPerform(BlenderKey bk, BlenderData bd, DatabaseMethod method) {
        int idx = bk.getId() - 1; //cycleByCycleDB idx

        if (method == DatabaseMethod.DELETE) {
            // DELETE closes the slot if it is open.
            closeSlot(idx, "blenderDBActionPerform");
        } else {
            // Any non-delete event on an empty slot opens it; an existing slot is checked only
            // while the blender is ON_LINE.
            if (cbcDB[idx] == null) {
                try {
                    openCycleByCycleDB(bk, bd);
                } catch (Exception ex) {
                    G2Server.err.println("(DataServer:blenderDBActionPerform): ");
                    cbcDB[idx] = null;
                }
            } else {
                // Check the cycle log days
                if (bd.getState() == DeviceState.ON_LINE) {
                    synchronized (cbcDB[idx]) {
                        try {
                            // A failed log-day check closes and clears the slot under its lock, so
                            // the next non-delete event for this blender reopens it.
                            cbcDB[idx].checkLogDays(bd.getCycleLogDay());
                        } catch (Exception ex) {
                            G2Server.err.println("(DataServer:blenderDBActionPerform): "
                                                 + "cycleByCycleDB" + idx + " call checkLogDay()");
                            try {
                                cbcDB[idx].close();
                            } catch (IOException e) {
                                G2Server.err.println("(DataServer:blenderDBActionPerform): cycleByCycleDB" + idx + " can't close");
                            }
                            cbcDB[idx] = null;
                        }
                    }
                }
            }
        }
    }
}
