/*
 * Presents several Ads databases, held by name, as one Database; subclasses decide which database
 * holds a key and how the databases are ordered. Whole-database calls such as open, create, exists
 * and getRecordCount go to currentDB only, while close goes to all of them. Each client id, read
 * from the GenericData argument, gets a cursor of database name and record pointer. find, getNext
 * and getPrevious set that cursor, and next(key, data, ptr) and previous move it, crossing from
 * one database to the next.
 */
package dac.servers;

import dac.data.Data;
import dac.data.Database;
import dac.data.GenericData;
import dac.data.Key;
import dac.reports.Ads;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public abstract class MultiDB implements Database {
    /**
     * equals compares only clientId, so contains and indexOf on the clients vector find a client's
     * cursor by id alone.
     */
    protected class MDBClient {
        public int clientId;
        public String dbName;
        public long ptr;

        MDBClient(int id) {
            clientId = id;
            dbName = "";
            ptr = 0L;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof MDBClient && clientId == ((MDBClient) obj).clientId;
        }
    }

    final HashMap<String, Ads> dbs;
    /**
     * Holds at most one cursor per client id, because find, getNext and getPrevious add an entry
     * only when contains fails and otherwise update the existing one.
     */
    final Vector<MDBClient> clients;
    protected final String fileName;
    final Class<? extends Key> keyType;
    /**
     * Assigned by subclasses; besides receiving whole-database calls, it is where getNext stops
     * searching and where next stops crossing into further databases.
     */
    Ads currentDB;

    MultiDB(String dbName, Class<? extends Key> cls) {
        dbs = new HashMap<String, Ads>();
        clients = new Vector<MDBClient>();

        fileName = dbName;
        keyType = cls;
    }

    public boolean create(boolean overwrite) {
        return currentDB.create(overwrite);
    }

    /**
     * An IOException from one database stops the loop, so the databases after it stay open.
     */
    public void close() throws IOException {
        for (Ads db : dbs.values()) {
            db.close();
        }
    }

    public boolean open() {
        return currentDB.open();
    }

    public long delete(Key key) {
        return currentDB.delete(key);
    }

    /**
     * The key picks the database. The cursor's database name is updated even when find returns -1,
     * but the pointer is moved only on a hit.
     */
    public long find(Key key, Data data, boolean write) {
        MDBClient dbClient = new MDBClient(((GenericData) data).getClientId());
        dbClient.dbName = findDatabaseName(key);

        long rc = dbs.get(dbClient.dbName).find(key, data, write);

        MDBClient savedClient;
        if (!clients.contains(dbClient)) {
            savedClient = dbClient;
            clients.addElement(savedClient);
        } else {
            savedClient = clients.elementAt(clients.indexOf(dbClient));
            savedClient.dbName = dbClient.dbName;
        }

        if (rc != -1L) {
            savedClient.ptr = rc;
        }

        return rc;
    }

    public boolean first(Key key, Data data) {
        String dbName = findFirstDatabaseName();

        return dbs.get(dbName).first(key, data);
    }

    public long insert(Key key, Data data) {
        return importData(key, data, false);
    }

    /**
     * When the key's database has no next record, the search moves through the following
     * databases, calling getNext on each, until one succeeds or currentDB has been tried. For
     * example, with A, B and current C, an exhausted A tries B and then C. A -1 result leaves the
     * client's cursor untouched.
     */
    public long getNext(Key key, Data data) {
        MDBClient dbClient = new MDBClient(((GenericData) data).getClientId());
        dbClient.dbName = findDatabaseName(key);

        Ads ads = dbs.get(dbClient.dbName);
        long rc = ads.getNext(key, data);

        if (rc == -1L) {
            for (; ads != currentDB && rc == -1L; rc = ads.getNext(key, data)) {
                dbClient.dbName = findNextDatabaseName(dbClient.dbName);
                ads = dbs.get(dbClient.dbName);
            }
        }

        if (rc == -1L) {
            return rc;
        }

        MDBClient savedClient;
        if (!clients.contains(dbClient)) {
            savedClient = dbClient;
            clients.addElement(savedClient);
        } else {
            savedClient = clients.elementAt(clients.indexOf(dbClient));
            savedClient.dbName = dbClient.dbName;
        }

        savedClient.ptr = rc;

        return rc;
    }

    /**
     * A null name from findPreviousKey means there is no earlier record. The pointer is one before
     * the found record, and if that gives -1 it wraps to the last record; for example, a find of 0
     * in a 50-record database gives 49. ads.next then loads that record into data.
     */
    long getPrevious(Key key, Data data) {
        MDBClient dbClient = new MDBClient(((GenericData) data).getClientId());
        dbClient.dbName = findPreviousKey(key, data);

        if (dbClient.dbName == null) {
            return -1L;
        }

        Ads ads = dbs.get(dbClient.dbName);
        long ptr = ads.find(key, data, false) - 1L;

        if (ptr == -1L) {
            ptr = ads.getRecordCount() - 1L;
        }

        ads.next(key, data, ptr);

        MDBClient savedClient;
        if (!clients.contains(dbClient)) {
            savedClient = dbClient;
            clients.addElement(savedClient);
        } else {
            savedClient = clients.elementAt(clients.indexOf(dbClient));
            savedClient.dbName = dbClient.dbName;
        }

        // ptr is still -1 here only when the chosen database is empty, and then the saved pointer
        // is left as it was.
        if (ptr != -1L) {
            savedClient.ptr = ptr;
        }

        return ptr;
    }

    public long last(Key key) {
        String dbName = findLastNonEmptyDatabaseName();

        if (dbName == null) {
            return -1L;
        }

        Ads db = dbs.get(dbName);
        return db.last(key);
    }

    /**
     * Moves the client's saved pointer; the ptr argument is used only when the cursor moves to a
     * new database. Clients without a cursor get false. Inside currentDB a failed read removes the
     * cursor, so later calls return false until find or getNext sets it again. In an earlier
     * database, a pointer at the last record moves to record 0 of the next one; for example, 10
     * records with the pointer at 9 switch to pointer 0.
     */
    public boolean next(Key key, Data data, long ptr) {
        boolean rc = false;
        MDBClient dbClient = new MDBClient(((GenericData) data).getClientId());

        if (clients.contains(dbClient)) {
            dbClient = clients.elementAt(clients.indexOf(dbClient));

            Ads ads = dbs.get(dbClient.dbName);
            if (currentDB == ads) {
                rc = dbs.get(dbClient.dbName).next(key, data, ++dbClient.ptr);

                if (!rc) {
                    removeClient(((GenericData) data).getClientId());
                }
            } else if (ads.getRecordCount() - 1L <= dbClient.ptr) {
                dbClient.dbName = findNextDatabaseName(dbClient.dbName);
                ptr = dbClient.ptr = 0L;

                rc = dbs.get(dbClient.dbName).next(key, data, ptr);
            } else {
                rc = ads.next(key, data, ++dbClient.ptr);
            }
        }

        return rc;
    }

    /**
     * At pointer 0 the cursor moves to the previous database with pointer equal to its record
     * count, so the pre-decrement reads its last record; for example, 20 records read index 19.
     * With no previous database it returns false and leaves the cursor unchanged.
     */
    public boolean previous(Key key, Data data) {
        MDBClient dbClient = new MDBClient(((GenericData) data).getClientId());

        if (clients.contains(dbClient)) {
            dbClient = clients.elementAt(clients.indexOf(dbClient));

            if (dbClient.ptr == 0L) {
                String prevName = findPreviousDatabaseName(dbClient.dbName);

                if (prevName == null) {
                    return false;
                }

                dbClient.dbName = prevName;
                dbClient.ptr = dbs.get(dbClient.dbName).getRecordCount();
            }

            return dbs.get(dbClient.dbName).next(key, data, --dbClient.ptr);
        }

        return false;
    }

    /**
     * Unlike the three-argument next, this goes straight to currentDB and neither reads nor
     * updates any client cursor.
     */
    public long next(Key key, Data data) {
        return currentDB.next(key, data);
    }

    /**
     * insert and write differ only in the flag passed to importData, whose meaning is left to
     * subclasses.
     */
    public long write(Key key, Data data) {
        return importData(key, data, true);
    }

    /**
     * Hooks for subclasses; a null from findPreviousKey, findPreviousDatabaseName or
     * findLastNonEmptyDatabaseName is treated by the callers here as no record.
     */
    protected abstract String findDatabaseName(Key paramKey);

    protected abstract String findFirstDatabaseName();

    protected abstract String findNextDatabaseName(String paramString);

    protected abstract String findPreviousKey(Key paramKey, Data paramData);

    protected abstract String findPreviousDatabaseName(String paramString);

    protected abstract String findLastNonEmptyDatabaseName();

    protected abstract long findTotalRecordCount();

    private void removeClient(int clientId) {
        MDBClient dbClient = new MDBClient(clientId);

        if (clients.contains(dbClient)) {
            clients.removeElementAt(clients.indexOf(dbClient));
        }
    }

    public boolean exists() {
        return currentDB.exists();
    }

    public boolean isOpen() {
        return currentDB.isOpen();
    }

    public String getVersion() {
        return currentDB.getVersion();
    }

    public long getRecordCount() {
        return currentDB.getRecordCount();
    }

    protected abstract long importData(Key paramKey, Data paramData, boolean paramBoolean);
}
