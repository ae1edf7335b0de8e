package dac.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Database access via simple files.
 * Keys are kept sorted in a key file, data nodes are kept in a data file.
 * Uses PdsHeader to store information in single binary file.
 * Uses Key and Data objects to determine sizes of contents written into
 * database.
 */
public class Pds implements Database {
    /**
     * Written into every header; verifyDatabase only accepts headers whose version starts with
     * this text.
     */
    public final static String VERSION = "PDS " + "1.0.0";
    /**
     * Buffer size for shifting key nodes; a longer shift runs in several passes of at most this
     * many bytes.
     */
    private final static int DATA_CHUNK = 1024 * 256;
    private RandomAccessFile keyFile;
    private RandomAccessFile dataFile;
    private File keyFilename;
    private File dataFilename;
    private String dbName;
    private int keyNodeLength;
    private int dataNodeLength;
    private PdsHeader header;
    /**
     * Shared scratch objects reused by every operation. The instance holds at most one pair of
     * open files at a time, so calls on one instance must not overlap.
     */
    private KeyNode g_keyNode;
    private DataNode g_dataNode;
    private Key g_midKey;
    private Key g_xKey;

    /**
     * Versions come from fresh no-argument instances of the two classes. Reflection failures are
     * rethrown unchecked.
     */
    public Pds(String aPath, String aDbName,
               Class<? extends Key> aKeyClass,
               Class<? extends Data> aDataClass) {
        init(aPath, aDbName, aKeyClass, aDataClass);
    }

    public Pds(String aPath,
               String aDbName,
               Class<? extends Key> aKeyClass,
               Class<? extends Data> aDataClass,
               int aKeyVersion,
               int aDataVersion) {
        init(aPath, aDbName, aKeyClass, aDataClass, aKeyVersion, aDataVersion);
    }

    /**
     * Used by recovery: versions are taken from the given instances rather than from fresh ones.
     */
    private Pds(String aPath, String aDbName, Key aKey, Data aData) {
        init(aPath, aDbName, aKey.getClass(), aData.getClass(), aKey.getVersion(), aData.getVersion());
    }

    private void init(String aPath, String aDbName,
                      Class<? extends Key> aKeyClass,
                      Class<? extends Data> aDataClass) {
        try {
            init(aPath, aDbName, aKeyClass, aDataClass,
                    aKeyClass.getDeclaredConstructor().newInstance().getVersion(),
                    aDataClass.getDeclaredConstructor().newInstance().getVersion());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void init(String aPath, String aDbName,
                      Class<? extends Key> aKeyClass,
                      Class<? extends Data> aDataClass,
                      int aKeyVersion,
                      int aDataVersion) {
        try {
            Key key = aKeyClass.getDeclaredConstructor().newInstance();
            Data data = aDataClass.getDeclaredConstructor().newInstance();
            key.setVersion(aKeyVersion);
            data.setVersion(aDataVersion);
            dbName = aDbName;

            keyFilename = new File(aPath, dbName + ".key");
            dataFilename = new File(aPath, dbName + ".data");

            // reserve header based on key and data nodes as packed
            // their size is not variable based on data or key contents
            header = new PdsHeader(VERSION,
                    key.length(),
                    data.length(),
                    aKeyVersion,
                    aDataVersion);

            g_keyNode = new KeyNode(key);
            g_dataNode = new DataNode(data, key);
            keyNodeLength = header.getKeyNodeSize();
            dataNodeLength = header.getDataNodeSize();
            g_midKey = aKeyClass.getDeclaredConstructor().newInstance();    // global key
            g_xKey = aKeyClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }

        // A fresh empty database is written when either file is missing. create leaves the files
        // open, so they are closed at once; every public operation reopens them itself.
        if (!exists()) {
            if (create(true)) close();
        }
    }

    /**
     * Puts aKey at key slot aRecNum (0 to record count) and keeps the key file sorted. The data
     * node always goes to the slot just past the last one in use, so data stays in insertion
     * order.
     */
    private boolean addRecord(Key aKey, Data aData, long aRecNum) {
        try {
            long rno = header.getRecordCount();    // record node, 0 origin
            // Example: 4 records with 100-byte data nodes puts the new node at byte 400.
            long dataLocation = rno * dataNodeLength;    // equiv: rno * dNl

            g_keyNode.setKey(aKey);
            g_keyNode.setDataLocation(dataLocation);
            g_dataNode.setKey(aKey);

            g_dataNode.setData(aData);
            dataFile.seek(dataLocation);
            dataFile.write(g_dataNode.getBytes().array());

            // if slipDown fails we haven't incremented record count so db
            // hasn't used data node space but has part of node space if
            // write failed, ah, two copies of key pointing at different
            // data if slip succeeds but record count write fails; not
            // good.
            if (aRecNum == rno || slipDown(aRecNum)) {
                // Appending at slot rno needs no shift. Example: 512-byte header, 20-byte key
                // nodes, slot 3 gives byte 572.
                long keyLocation = header.length + (aRecNum * keyNodeLength);
                keyFile.seek(keyLocation);
                keyFile.write(g_keyNode.getBytes().array());

                // The count is written last, so until it lands readers ignore the new data node
                // and the shifted tail.
                header.setRecordCount(rno + 1);
                keyFile.seek(0);
                keyFile.write(header.getBytes());
                return true;
            } else System.out.println("Slip failure");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;    // uh oh!
    }

    /**
     * Both handles are nulled so isOpen and open see the closed state.
     */
    public void close() {
        if (keyFile == null && dataFile == null) return;
        try {
            if (keyFile != null) keyFile.close();
            if (dataFile != null) dataFile.close();
            keyFile = dataFile = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses while files are open, or when they exist and overwrite is false. Only the header is
     * reset to zero records; "rw" does not shorten existing files. Leaves both files open on
     * success.
     */
    public boolean create(boolean overwrite) {
        if (keyFile != null || dataFile != null) return false;
        if (exists() && !overwrite) return false;
        try {
            keyFile = new RandomAccessFile(keyFilename, "rw");
            dataFile = new RandomAccessFile(dataFilename, "rw");
            header.init();
            keyFile.seek(0);
            keyFile.write(header.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    // Find the entry with this key, delete it, and
    // slip everything up a slot.
    public long delete(Key aKey) {

        try {
            // Returns the removed key's former slot, or -1 if absent or on error; the files are
            // always closed afterwards.
            if (!open("rw")) return -1;
            return search(aKey, null, DELETE);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * Removes key slot aRecNum and keeps the data file dense: the last data node moves into the
     * freed data slot and its key node is repointed.
     */
    private boolean deleteRecord(long aRecNum) throws IOException {
        long rno = header.getRecordCount();

        ByteBuffer kNB = ByteBuffer.allocate(keyNodeLength);
        ByteBuffer dNB = ByteBuffer.allocate(dataNodeLength);
        long keyLocation = header.length + aRecNum * keyNodeLength;
        long dataLocation;
        keyFile.seek(keyLocation);
        keyFile.read(kNB.array());
        kNB.rewind();
        g_keyNode.setBytes(kNB);
        dataLocation = g_keyNode.getDataLocation();    // get internal pointer

        // slip key node positions of keys by 1 (starting at aRecNum + 1)
        // one fewer record (rno - 1).
        if ((aRecNum >= rno - 1) || slipUp(aRecNum)) {
            // move the last data node into the freed data slot
            if (dataLocation < dataNodeLength * (rno - 1)) {
                // Only needed when the freed slot is not already the last. The moved node carries
                // its own key, which is used to find the key slot pointing at it.
                dataFile.seek(dataNodeLength * (rno - 1));
                dNB.clear();
                dataFile.read(dNB.array());

                g_dataNode.setBytes(dNB);
                g_dataNode.readKey(g_xKey);
                dataFile.seek(dataLocation);
                dataFile.write(dNB.array());

                // Op 3 with null data reads only the key and returns its slot.
                long aLoc = search(g_xKey, null, GET);
                keyLocation = header.length + (aLoc * keyNodeLength);

                keyFile.seek(keyLocation);
                kNB.clear();
                // read key node
                keyFile.read(kNB.array());
                g_keyNode.setBytes(kNB);
                g_keyNode.setDataLocation(dataLocation);
                // write key node (with updated location for data)
                keyFile.seek(keyLocation);
                keyFile.write(g_keyNode.getBytes().array());
            }
        } else return false;

        // now that memory moves are complete, ensure the deleted space has
        // been zeroed so garbage recover won't mistake this for a viable node.
        dataFile.seek(dataNodeLength * (rno - 1));
        dataFile.write(new byte[dataNodeLength]);

        // A count of 0 stays 0 because setRecordCount ignores negatives.
        header.setRecordCount(rno - 1);
        keyFile.seek(0);    // update header
        keyFile.write(header.getBytes());    // now fewer records are reported

        return true;
    }

    /**
     * Both files must exist; one alone counts as no database.
     */
    public boolean exists() {
        return keyFilename.exists() && dataFilename.exists();
    }

    public static boolean exists(String aPath, String aDBName) {
        return new File(aPath, aDBName + ".key").exists() &&
                new File(aPath, aDBName + ".data").exists();
    }


    /**
     * find -fail or enroll
     * also used for read only operation like list
     * aKey is param not a concrete key
     */
    public long find(Key aKey, Data retData, boolean write) {
        try {
            // With write, only an existing key's data is overwritten (op 4); otherwise its data is
            // read into retData. Returns the key slot or -1.
            String mode = write ? "rw" : "r";
            if (!open(mode)) return -1;

            int opType = write ? UPDATE : GET;
            return search(aKey, retData, opType);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * Slot 0 holds the smallest key.
     */
    public boolean first(Key aKey, Data aData) {
        return next(aKey, aData, 0);
    }

    /**
     * An out-of-range position leaves aKey unchanged, so callers must check the range.
     */
    private void readRecordKey(long aPos, Key aKey) throws IOException {
        if (header.getRecordCount() < 1 ||
                aPos < 0 || aPos >= header.getRecordCount()) {
            return;
        }

        ByteBuffer kNB = ByteBuffer.allocate(keyNodeLength);
        long offset = header.length + aPos * (keyNodeLength);
        keyFile.seek(offset);
        kNB.clear();
        keyFile.read(kNB.array());

        // extract key
        g_keyNode.setBytes(kNB);
        g_keyNode.readKey(aKey);    // read value into the parameter.
    }


    /**
     * Reads the first record after aKey. That is the successor of a found key, or the insertion
     * point of a missing one; -1 past the end.
     */
    public long getNext(Key aKey, Data aData) {
        try {
            if (!open("r")) return -1;
            return search(aKey, aData, GET_NEXT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * -1 signals an error; an empty database returns 0.
     */
    public long getRecordCount() {
        try {
            if (!open("r")) return -1;
            return header.getRecordCount();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * Returns the stored version, padding included.
     */
    public String getVersion() {
        try {
            if (!open("r")) return "";
            return header.getVersion();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return "";
    }

    /**
     * insert
     * aKey can be second arg but want insert followed by write for clarity.
     */
    public long insert(Key aKey, Data aData) {
        // Returns -1 when the key already exists.
        try {
            if (!open("rw")) return -1;
            return search(aKey, aData, ADD);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    public boolean isOpen() {
        return !(keyFile == null || dataFile == null);
    }

    public long next(Key aKey, Data aData) {
        throw new UnsupportedOperationException("next(Key k, Data d) has been deprecated");
    }

    /**
     * aRecord is a key slot, so records come back in key order. Returns false when out of range.
     */
    public boolean next(Key aKey, Data aData, long aRecord) {
        try {
            if (!open("r")) return false;
            return internalNext(aKey, aData, aRecord);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return false;
    }

    /**
     * A null aData reads only the key, leaving the data file untouched.
     */
    private boolean internalNext(Key aKey, Data aData, long aRecord)
            throws IOException {
        if (header.getRecordCount() < 1 ||
                aRecord < 0 || aRecord >= header.getRecordCount()) {
            return false;
        }

        ByteBuffer kNB = ByteBuffer.allocate(keyNodeLength);
        long keyLocation = header.length + aRecord * (keyNodeLength);

        keyFile.seek(keyLocation);
        kNB.clear();
        keyFile.read(kNB.array());
        g_keyNode.setBytes(kNB);
        g_keyNode.readKey(aKey);    // read into param

        if (aData != null) {
            ByteBuffer dNB = ByteBuffer.allocate(dataNodeLength);
            dataFile.seek(g_keyNode.getDataLocation());
            dNB.clear();
            dataFile.read(dNB.array());
            g_dataNode.setBytes(dNB);
            g_dataNode.readData(aData);
        }
        return true;
    }

    public boolean open() {
        throw new UnsupportedOperationException("Direct opening isn't supported!");
    }

    /**
     * Throws rather than returning false when already open or missing. The header is reread each
     * time, so the record count reflects the file.
     */
    private boolean open(String mode) throws IOException {
        if (isOpen()) {
            throw new IllegalStateException("Pds.open.File already open " + dbName);
        }

        if (!exists()) {
            throw new IllegalStateException("Pds.open.File doesn't exist " + dbName);
        }

        keyFile = new RandomAccessFile(keyFilename, mode);
        dataFile = new RandomAccessFile(dataFilename, mode);
        // read the header so we know what we can do with the file
        byte[] headerBytes = new byte[PdsHeader.length];
        keyFile.seek(0);
        keyFile.read(headerBytes);
        header.setBytes(headerBytes);
        return true;
    }

    // called to update an existing entry by overwriting the data node.
    private boolean overWriteDataNode(Key aKey, Data aData, long aPos) throws IOException {
        // we've found the existing entry
        ByteBuffer kNB = ByteBuffer.allocate(keyNodeLength);
        // The key node keeps its slot and data location; only the data node at that location is
        // rewritten, key included.
        long keyLocation = header.length + aPos * (keyNodeLength);

        keyFile.seek(keyLocation);
        kNB.clear();
        keyFile.read(kNB.array());
        // keynode is now set from file
        g_keyNode.setBytes(kNB);

        // but data node isn't so set it from the parameters...
        g_dataNode.setData(aData);
        // ... and the key in the data node
        g_dataNode.setKey(aKey);

        // update the data portion of the nodes
        dataFile.seek(g_keyNode.getDataLocation());
        dataFile.write(g_dataNode.getBytes().array());

        return true;
    }

    /**
     * Binary search over the sorted key slots, then runs opType. Returns the affected slot, or -1
     * on a miss where one is required or on failure.
     */
    private long search(Key aKey, Data aData, int opType) throws IOException {
        boolean found = false;
        long lo, hi, mid = 0;
        long rno = header.getRecordCount();
        if (rno > 0) {
            lo = 0;
            hi = rno - 1;    // if we don't have any.. lo > hi
            while (hi >= lo) {
                // Example: 3 records, lo 0, hi 2 gives mid 1.
                mid = (lo + hi) / 2;    // record number
                readRecordKey(mid, g_midKey);    // read entry for key at mid

                // very important not to use any specific key type in the next
                // line of code
                if (aKey.isGreaterThan(g_midKey)) lo = mid + 1;
                else if (aKey.isLessThan(g_midKey)) hi = mid - 1;
                else {
                    found = true;
                    break;
                }
            }

            // On a miss this turns mid into the insertion point. Keys 10,20,30: searching 35 ends
            // with mid 2 = hi, so slot 3. Searching 25 ends with mid 2, hi 1, so slot 2. An empty
            // file gives 0.
            if (!found && (mid == hi)) mid++;
        }

        // now that the search is complete, perform the requested op
        switch (opType) {
            // Op codes: 1 insert, 2 delete, 3 read, 4 overwrite existing, 5 update or insert, 6
            // next.
            case ADD: // insert
                if (found) return -1;// can't insert what is already there
                if (!addRecord(aKey, aData, mid)) return -1;
                break;
            case DELETE: // delete
                if (!found) return -1; // can't delete what isn't there
                if (!deleteRecord(mid)) return -1;
                break;
            case GET: // find/read
                if (!found) return -1;// can't get what isn't there
                if (!internalNext(aKey, aData, mid)) return -1;
                break;
            case UPDATE: // find/write
                if (!found) return -1;// can't do what you can't find.
            // Case 4 reaches here only when found, so it always overwrites.
            case WRITE: // write/udpate
                if (found) {
                    if (!overWriteDataNode(aKey, aData, mid)) return -1;
                } else {
                    if (!addRecord(aKey, aData, mid)) return -1;
                }
                break;
            case GET_NEXT: // next/getNext
                // A found key's record is skipped; a missing key's insertion point already names
                // the next record.
                if (found) mid++;
                if (!internalNext(aKey, aData, mid)) return -1;
                break;
            default:
                return -1;
        }
        return mid;
    }


    // Move keys down by one to open a slot at aRecNum. As long as the record
    // count is modified last upon writing a record, a failure leaves copies of
    // the keys just after the position of the target. The as yet unwritten
    // record will be discarded when record count is read.
    private boolean slipDown(long aRecNum) throws IOException {
        // slip down a slot, up from aRecNum
        long rno = header.getRecordCount();
        // Example: 5 records, slot 2, 20-byte nodes: 60 bytes (slots 2 to 4) move from 552..612 to
        // 572..632.
        long offset = keyNodeLength * (rno - aRecNum);
        long writeAt = header.length + (keyNodeLength * rno);
        byte[] b = new byte[DATA_CHUNK];    // for reasonable sized read/write

        // Copies back to front so each chunk is read before the overlapping write reaches it.
        while (offset > 0) {
            // get size of read/write
            int size = (int) Math.min(b.length, offset);
            // move up specified size
            keyFile.seek(writeAt - size);
            keyFile.read(b, 0, size);
            // rewrite one key node further on
            keyFile.seek(writeAt - size + keyNodeLength);
            keyFile.write(b, 0, size);
            offset -= size;
            writeAt -= size;
        }
        return true;    // successfully slipped
    }

    // Move keys up by one in floating delete.
    // Just copies the keys over the place where the match happened.
    private boolean slipUp(long aRecNum) throws IOException {
        long rno = header.getRecordCount();
        // Example: 5 records, slot 1, 20-byte nodes: 60 bytes at 552 move to 532. Front to back is
        // needed because the target lies before the source.
        long offset = keyNodeLength * (rno - (aRecNum + 1));
        long readAt = header.length + (keyNodeLength * (aRecNum + 1));
        byte[] b = new byte[DATA_CHUNK];
        while (offset > 0) {
            // get size of read/write
            int size = (int) Math.min(b.length, offset);
            // move up specified size
            keyFile.seek(readAt);
            keyFile.read(b, 0, size);
            keyFile.seek(readAt - keyNodeLength);
            keyFile.write(b, 0, size);
            offset -= size;
            readAt += size;
        }
        return true;    // successfully slipped
    }


    // updates an existing entry or inserts a new one
    public long write(Key aKey, Data aData) {
        try {
            if (!open("rw")) return -1;
            // Op 5: overwrites when found, inserts otherwise.
            return search(aKey, aData, WRITE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return -1;
    }

    /**
     * Recovers a Pebble database with SUPER DUPER danger warnings!
     * SUPER DUPER DANGER DANGER!
     * Recovers a presumed bad (presumed!) database in path with
     * name recoveryDBName with a fake Key/Data of ctype.
     * Key and Data class must follow the convention of
     * prefix + "Data" Prefix + "Key" for the class names
     * else further trouble will be encountered or provide hand
     * coded keys!
     *
     * <p>
     * Looks at all the pds data file for the given path/name
     * and extracts all valid records.
     * <p><b>
     * You should really know what you're doing before you write
     * or use this code!
     * </b>
     *
     * @param path           location for pds database
     * @param ctype          the Key/Data prefix to use
     * @param recoveryDBName the name of the badDB
     * @return the record count of the bad DB and the number of good nodes found
     */
    public static long[] recoverDatabase(String path, String ctype, String recoveryDBName) throws IOException {
        // Returns {0, 0} when either file is missing or the rename fails; then nothing is created.
        long[] returnData = {0, 0};
        // copy the old database out and rename it with a date
        File oldKeyDB = new File(path, recoveryDBName + ".key");
        File oldDataDB = new File(path, recoveryDBName + ".data");

        // if there is no existing db that we proclaim is bad, we beat it.
        if (!(oldKeyDB.exists() && oldDataDB.exists())) return returnData;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The bad files are renamed with a timestamp suffix, which frees the original name for the
        // rebuilt database.
        String origDBName = recoveryDBName + "_" + sdf.format(new Date());
        File origKeyDB = new File(path, origDBName + ".key");
        File origDataDB = new File(path, origDBName + ".data");

        // if can't rename, uh oh!
        if (!(oldKeyDB.renameTo(origKeyDB) && oldDataDB.renameTo(origDataDB))) {
            return returnData;
        }

        try {
            long foundCount = 0;

            byte[] b = new byte[PdsHeader.length];
            Class<? extends Key> keyClass = Class.forName("dac.data." + ctype + "Key").asSubclass(Key.class);
            Class<? extends Data> dataClass = Class.forName("dac.data." + ctype + "Data").asSubclass(Data.class);
            Key origKey = keyClass.getDeclaredConstructor().newInstance();
            Data origData = dataClass.getDeclaredConstructor().newInstance();

            Key newKey = keyClass.getDeclaredConstructor().newInstance();
            Data newData = dataClass.getDeclaredConstructor().newInstance();
            // init with the right versions of the Pebble DB files we want to
            // create the header.
            newKey.setVersion(origKey.getVersion());
            newData.setVersion(origData.getVersion());


            RandomAccessFile badKeyDB = new RandomAccessFile(origKeyDB, "r");
            badKeyDB.seek(0);
            badKeyDB.read(b);
            badKeyDB.close();

            // recreate the old Pds object
            // Note: this presumes knowledge of an existing database's existence!
            Pds origPds = new Pds(path, origDBName, origKey, origData);
            // realize that this will put a 0 length db in place!
            Pds newPds = new Pds(path, recoveryDBName, newKey, newData);

            // By here origPds has opened the renamed files without creating any, and newPds found
            // the original name free and created an empty database.
            DataNode dNode = new DataNode(origData, origKey);
            // footprint size totals key + data + "other" markers.
            long badRecordCount = origPds.getRecordCount();

            RandomAccessFile goodDataDB = new RandomAccessFile(origDataDB, "r");
            byte[] bytes = new byte[DataNode.RECORDMRK.length];
            // only need one buffer cause process through copying by a byte.
            int limit = (int) origDataDB.length();
            // Holds one candidate node; kB receives the key bytes of each accepted node.
            ByteBuffer nB = ByteBuffer.allocate(dNode.nodeLength());
            ByteBuffer kB = ByteBuffer.allocate(dNode.keyLength());

            // scan the data file for record markers, one record per pass
            long readPos = 0;
            // Each pass scans forward from readPos to the next record marker, so each pass yields
            // at most one record.
            while (readPos < goodDataDB.length()) {

                long capacity = 0;
                for (int loc = 0; loc < limit; loc++) {
                    // Bytes are counted from the start of the pass. A node is accepted only if
                    // exactly nodeLength bytes were read when the marker completes, so the marker
                    // must end the node.
                    if (readPos != goodDataDB.length()) {
                        goodDataDB.seek(readPos);
                        // Shift bytes left by one and add new byte to array.
                        System.arraycopy(bytes, 1, bytes, 0, 8);
                        bytes[8] = goodDataDB.readByte();
                        // Only the first nodeLength bytes of a pass are buffered; anything longer
                        // is rejected by the length check below.
                        if (loc < nB.limit()) nB.put(bytes[8]);

                        capacity++;
                        readPos++;

                        // must have at least seen 8 bytes before trying the compare
                        if (loc > 8 && Arrays.equals(bytes, DataNode.RECORDMRK)) {
                            // A wrong length means the span between markers is not one whole node,
                            // so it is dropped.
                            if ((capacity == dNode.nodeLength()) &&
                                    (dNode.keyLength() == origKey.length())) {
                                nB.flip();
                                dNode.setBytes(nB);
                                nB.clear();
                                dNode.readKey(newKey);
                                dNode.readData(newData);

                                // ensure that the "key" part isn't all zeros
                                newKey.toBytes(kB);
                                kB.flip();
                                int i;
                                for (i = 0; i < kB.limit() && (kB.get(i) == 0); i++) ;
                                // Skips all-zero keys, such as slots cleared by deleteRecord.
                                if (i != kB.limit()) {
                                    // insert rejects a key already present, so only the first copy
                                    // found is kept.
                                    newPds.insert(newKey, newData);
                                    foundCount++;
                                }
                            } else {
                                nB.clear();    // discard the bad node
                            }
                            break;
                        }
                    }
                }
                // Resumes just past the marker, or at end of file when none was found.
                readPos = goodDataDB.getFilePointer();
            }
            goodDataDB.close();
            returnData[0] = badRecordCount;
            returnData[1] = foundCount;
            return returnData;

        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Key/Data creation failure!", e);
        }
    }

    /**
     * Compare key properties to data record lengths.
     * Presumes that there are keyClass and dataClass objects with
     * zero parameter constructors.
     * @return -1 if missing file, -2 if wrong header version, else number
     * of bad data records.
     */
    public static int verifyDatabase(String keyClass, File origKeyDB,
                                     String dataClass, File origData)
            throws IOException {
        // make sure files are there
        if (!(origData.exists() && origKeyDB.exists())) return -1;

        // Returns -1 if either file is missing, -2 for a short or foreign header, else a count of
        // bad nodes.
        try {
            int badRecordCount = 0;
            byte[] b = new byte[PdsHeader.length];

            RandomAccessFile badKeyDB = new RandomAccessFile(origKeyDB, "r");
            // A key file shorter than the 512-byte header cannot hold a valid header.
            if (badKeyDB.length() < PdsHeader.length) {
                badKeyDB.close();
                return -2;
            }
            badKeyDB.read(b);
            badKeyDB.close();
            PdsHeader badHeader = PdsHeader.create(b);
            if (!badHeader.getVersion().startsWith(VERSION)) {
                return -2;
            }

            Class<? extends Key> keyClazz = Class.forName(keyClass).asSubclass(Key.class);
            Class<? extends Data> dataClazz = Class.forName(dataClass).asSubclass(Data.class);

            Key key = keyClazz.getDeclaredConstructor().newInstance();
            key.setVersion(badHeader.getKeyVersion());
            Data data = dataClazz.getDeclaredConstructor().newInstance();
            data.setVersion(badHeader.getDataVersion());
            DataNode dNode = new DataNode(data, key);

            // only need number of nodes
            byte[] nodeBytes = new byte[dNode.nodeLength()];
            RandomAccessFile badDataDB = new RandomAccessFile(origData, "r");
            byte[] recordMark = new byte[DataNode.RECORDMRK.length];

            // scan the data file for record markers, one record per pass
            long readPos = 0;
            // Uses the same marker scan as recovery, but only counts spans whose length differs
            // from one node.
            while (readPos < badDataDB.length()) {

                long capacity = 0;
                for (int loc = 0; loc < badDataDB.length(); loc++) {
                    if (readPos != badDataDB.length()) {
                        badDataDB.seek(readPos);
                        byte finalByteRead = badDataDB.readByte();
                        // Shift bytes left by one and add new byte to array.
                        // get rid of left most, move over one, add one at end
                        System.arraycopy(recordMark, 1, recordMark, 0, 8);
                        recordMark[8] = finalByteRead;

                        // Only the first nodeLength bytes of a span are kept; the count alone
                        // decides validity.
                        if (loc < nodeBytes.length) nodeBytes[loc] = finalByteRead;

                        capacity++;
                        readPos++;

                        // must have at least seen a full marker before trying the compare
                        if ((loc >= recordMark.length) && Arrays.equals(recordMark, DataNode.RECORDMRK)) {
                            if ((dNode.nodeLength() != capacity) ||
                                    (dNode.keyLength() != key.length())) {
                                badRecordCount++;    // keyLength not what we expect
                            }
                            break;
                        }
                    }
                }
                readPos = badDataDB.getFilePointer();
            }
            badDataDB.close();
            return badRecordCount;

        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Key/Data creation failure!", e);
        }
    }

}
