package dac.servers;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.GenericData;
import dac.data.Key;
import dac.data.PdsHeader;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.exceptions.OpenDataBaseException;
import dac.reports.Ads;
import dac.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * CBCMultiDB is a derived class of Multidb for handling .cbc files
 * separated by year, day and time
 */
public class CBCMultiDB extends MultiDB implements DatabaseActionListener {
    private static final long ONE_MINUTE = 60*1000; // milliseconds
    /**
     * Start times are packed as year * 10000000 + day of year * 10000 + minutes since midnight, so
     * a plain long comparison orders them in time. Day 45 at minute 630 adds 450000 + 630 = 450630
     * to the year part. Minutes stay below 1440 and days below 367, so the fields never overlap.
     */
    private static final long YEAR_SHIFT = 10000000;
    private static final long YDAY_SHIFT = 10000;
    /**
     * Used as the close day for a file whose first record falls in an earlier year than the
     * current one: the last day of that year.
     */
    private static final int LEAP_YEAR = 366;
    private static final int NO_LEAP_YEAR = 365;

    /**
     * Kept when the last three characters of the name are not a number.
     */
    private short blenderId = 300;

    /** time in middle of the night when a new database is created in Local time */
    private long eod;

    /** How many days data needs to be kept */
    private int period;

    /** length of cycle by cycle file name prefix */
    private int length;

    /** Name of the current day database */
    private String currentDBName = "";

    /**
     * Directory that every lookup lists for .cbc files; archive handles are opened from here.
     */
    private final String cbcDataHome;

    /** Calendar (Gregorian) initialized at construction in default time zone.
     Calendar is used to get day of year from mills*/
    private final Calendar cal;

    /** FilenameFilter (lambda) class to find all cbc file names in the data directory */
    private static final FilenameFilter fileFilter =
            (dir, name) -> name.endsWith(".cbc");

    /**
     * Constructor
     * @param name String
     * @param type Class
     * @param server DataServer
     * @param prd int document period
     * @param eod long End time of day in minutes in Local time
     * @param dataDir String Name of data directory
     * @throws OpenDataBaseException
     */
    CBCMultiDB(String name, Class<? extends Key> type, DataServer server,
               int prd, long eod, String dataDir)
            throws OpenDataBaseException{
        super(name, type);

        // All day-of-year and minute values in this class come from this calendar, so file names
        // follow the default time zone.
        cal = Calendar.getInstance();
        this.eod = eod;
        period = prd;
        cbcDataHome = dataDir;

        // Length of the cycle by cycle file name prefix; the last three
        // characters are the blender ID.
        length = name.length();

        // The last three characters of the name must be digits. Otherwise the error is logged and
        // the default ID stays, so blender updates match only blender 300.
        try {
            blenderId = Short.parseShort(name.substring(length -3));
        } catch(NumberFormatException ex) {
            G2Server.err.println( "(CBCMultiDB:CBCMultiDB): " +
                    "number format is incorrect " + name);
        }
        // Reuses an existing current-day file, if any, rather than creating a new one on every
        // start.
        String[] fileNames = new File(cbcDataHome).list(fileFilter);

        if (fileNames != null) {
            for (String fileName : fileNames) {
                // Prefix plus yyyy, ddd and HHMM plus ".cbc" (4 + 3 + 4 + 4) is the
                // current-database form. Archive names are 7 characters longer and never match
                // here.
                if (fileName.substring(0, length).equals(name) &&
                        fileName.length() == length+4+3+4+4) {
                    // Database names are kept without the ".cbc" extension throughout.
                    currentDBName = fileName.substring(0, fileName.length() - 4);
                    break;
                }
            }
        }
        // No current-form file was found, so one is created and named after its open time.
        if (currentDBName.length() == 0) {
            // need to create current data base named with date
            // and open time from the system
            long now = System.currentTimeMillis();
            // eod is in minutes and ONE_MINUTE turns it into milliseconds, so an eod of 120
            // compares against 7,200,000 ms. When the test holds, the name is dated one day
            // (86,400,000 ms) earlier.
            if (Util.restOfDay(now) <= this.eod*ONE_MINUTE)
                now -= G2Constants.ONE_DAY;
            cal.setTimeInMillis(now);

            // The last field is minutes since midnight, not hours and minutes: 14:30 becomes 870
            // and is written as "0870".
            currentDBName = getFileName(name, cal.get(Calendar.YEAR),
                    cal.get(Calendar.DAY_OF_YEAR),
                    cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            // A failed create throws, so a constructed object always has a current database.
            currentDB = new Ads(cbcDataHome, currentDBName, type);
            if (!currentDB.create(true))
                throw new OpenDataBaseException( "(CBCMultiDB:CBCMultiDB): " +
                        "Error creating " + currentDBName);
        } else {
            // The existing current-form file is opened. A failed open throws, as for create.
            currentDB = new Ads(cbcDataHome,  currentDBName, type);
            if (!currentDB.open()) {
                    throw new OpenDataBaseException( "(CBCMultiDB:CBCMultiDB):" +
                            "Error opening " + currentDBName);
            }
        }
        // Registered in dbs so that lookups reuse this handle instead of opening the file a second
        // time.
        dbs.put(currentDBName, currentDB);
        // Registered last, after currentDB and the name are set, so no event can reach a
        // half-built object.
        server.addDatabaseActionListener(this);
    }

    /**
     * Update the document keep time period (Number of days cycle by cycle
     * documents are kept )
     * @param period int number of days or -1
     */
    public void checkLogDays(int period) {
        // An unchanged period needs no purge.
        if (period == this.period)
            return;

        // -1 means don't delete
        if (period == -1 || this.period < period)
            this.period = period;
        else {
            // A shorter keep period can leave existing records older than the new limit, so a
            // purge runs at once. A new period of 0 reaches here, but purgeArchiveDB returns at
            // once for 0.
            this.period = period;
            purgeArchiveDB();
        }
    }

    /**
     * This method is inherited from DatabaseActionListener
     * @param event DatabaseActionEvent, When this event happens
     * MultiDB will perform desired actions
     */
    @Override
    public void dbAction(DatabaseActionEvent event) {
        databaseActionPerformed(event.getDatabaseAction());
    }

    /**
     * Listen for changes in eod (Update database) and inverter cycle logging
     * interval
     * @param dba DatabaseAction
     */
    private void databaseActionPerformed(DatabaseAction dba) {
        // Only update actions matter; inserts and deletes on these databases are ignored.
        if (!dba.getMethod().isUpdate())
            return;

        // database code 7 is the setup database, 0 the blender database
        if (dba.getDatabaseCode() == 7) {
            SetupKey key = (SetupKey)dba.getKey();
            SetupData data = (SetupData)dba.getData();
            // setup id 5 holds the end of day time
            if (key.getId() == 5) {
                // eod keeps the same unit as the constructor argument, minutes.
                eod = data.getL();
            }
        } else if (dba.getDatabaseCode() == 0) {
            BlenderKey key = (BlenderKey)dba.getKey();
            BlenderData data = (BlenderData)dba.getData();
            // Only changes to this multi-database's own blender change the keep period.
            if (blenderId == key.getId() ) {
                short cycleLogDays = data.getCycleLogDay();

                if (period != cycleLogDays) {
                    // Unlike checkLogDays, a period changed this way does not start a purge; the
                    // new value takes effect on the next purgeArchiveDB call.
                    period = cycleLogDays;
                }
            }
        }
    }

    /**
     * Get the full name of a cbc database. Format is
     * [cycleByCyclefile name]<yyyy><ddd><HHMM>[<DDD><HHMM>]
     * @param name String database name
     * @param yyyy int year
     * @param ddd int day of the year
     * @param HHMM int minutes since midnight
     * @param EE int end day of the year
     * @param DDDD int end minutes since midnight
     * @return String full name of a cbc database
     */
    private static String getFileName(String name, int yyyy, int ddd,
                                      int HHMM, int EE, int DDDD) {
        // Widths are fixed (4, 3 and 4 digits, then 3 and 4), so the suffix is 11 or 18 characters
        // as long as the values fit. Day 7 at minute 45 gives "0070045" after the year.
        String fullName = String.format("%s%04d%03d%04d", name, yyyy, ddd, HHMM);
        // An end day of 0 leaves out the end part, which gives the shorter current-database form.
        if (EE != 0)
            fullName += String.format("%03d%04d", EE, DDDD);
        return fullName;
    }

    /**
     * Get the part of full name of a cbc database
     * format is [cycleByCyclefile name]<yyyy><ddd><HHMM>
     * @param name String Cycle by cycle file name
     * @param yyyy int
     * @param ddd int day of year
     * @param HHMM int time
     * @return String formatted one part of cycle by cycle database name
     */
    private static String getFileName(String name, int yyyy, int ddd, int HHMM) {
        // Same as the six-argument form without the end day and minute; used for current-database
        // names.
        return String.format("%s%04d%03d%04d", name, yyyy, ddd, HHMM);
    }

    /**
     * Get time in millisecond of given year and day
     * @param year int
     * @param dayInYear int
     * @return long mills since epoch
     */
    private long getTimeInMillis(int year, int dayInYear) {
        // clear() resets hour, minute and the other fields, so the result is local midnight at the
        // start of that day. The shared calendar is overwritten.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayInYear);
        return cal.getTimeInMillis();
    }

    /**
     * Get database start time in a sortable long format.
     * The day of year and the minutes since midnight are added to the shifted year.
     * @param dbName String database name
     * @return long Year is multiplied by 10000000
     */
    private long getOpenTime(String dbName) {
        String strTime = dbName.substring(length);
        // Reads only the first 11 digits after the prefix, so it works on both current and archive
        // names.
        return Long.parseLong(strTime.substring(0, 4)) * YEAR_SHIFT +
                Long.parseLong(strTime.substring(4, 7)) * YDAY_SHIFT +
                Long.parseLong(strTime.substring(7, 11));
    }

    /**
     * Get database close time in the same format as open time
     * @param dbName String database name
     * @return long
     */
    private long getCloseTime(String dbName) {
        String strTime = dbName.substring(length);
        // Uses the start year with the end day and minute, because the name holds no separate end
        // year. The result needs the 18-digit archive suffix; a shorter name throws
        // StringIndexOutOfBoundsException.
        return Long.parseLong(strTime.substring(0, 4)) * YEAR_SHIFT +
                Long.parseLong(strTime.substring(11, 14)) * YDAY_SHIFT +
                Long.parseLong(strTime.substring(14, 18));
    }

    /**
     * Get the time to search for the given CycleByCycle
     * @param cbc CycleByCycle
     * @return long
     */
    private long getSearchTime(CycleByCycle cbc) {
        long searchTime;
        cal.setTimeInMillis(cbc.getTime());
        // Same packing as getOpenTime, so a record time compares directly with the open and close
        // values from file names.
        searchTime = cal.get(Calendar.YEAR)*YEAR_SHIFT +
                cal.get(Calendar.DAY_OF_YEAR) * YDAY_SHIFT +
                cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
        return searchTime;
    }

    /**
     * If exist, return the database name that is current to the given cycle
     * otherwise return current data base name
     * @param key Key
     * @return String
     */
    @Override
    protected String findDatabaseName(Key key) {
        String dbn = "";
        // The key must be a CycleByCycle; any other key type throws ClassCastException.
        long searchTime = getSearchTime((CycleByCycle)key);
        long closeTime = 0;

        String[] fnames = new File(cbcDataHome).list(fileFilter);
        if (fnames == null)
            return currentDBName;

        // search among the archived datasets to find named, archived database
        // which could contain the data in the desired range.
        // ASSUMPTION:  If the requested time is contained within the range of
        //              an archived db, the open and close times in the db name
        //              will be matching.
        // get the close time from the db name.
        for (String fname : fnames) {
            try {
                // Only archive-form names (prefix plus 18 digits plus ".cbc") are candidates; the
                // current database is the fallback.
                if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                        fname.substring(0, length).equals(fileName)) {
                    long dbCloseTime = getCloseTime(fname);
                    // Keeps the archive with the smallest close time that is still later than the
                    // search time. A name with non-numeric digits is skipped by the empty catch.
                    if (closeTime == 0 && dbCloseTime > searchTime) {
                        closeTime = dbCloseTime;
                        dbn = fname.substring(0, fname.length() - 4);
                    }

                    else if (dbCloseTime > searchTime) {
                        if (closeTime > dbCloseTime) {
                            closeTime = dbCloseTime;
                            dbn = fname.substring(0, fname.length() - 4);
                        }
                    }
                }
            } catch (NumberFormatException e) {    }
        }
        // An empty name means no archive closes after the record time.
        if (dbn.equals("")) {
            // no archived db found containing the data within the range
            // so current data should contain the data.
            return currentDBName;

        } else {
            // Archives are opened once and cached in dbs. If the open fails, the current database
            // is returned instead.
            Ads db = dbs.get(dbn);
            if (db == null) {
                db = new Ads(cbcDataHome, dbn, keyType);
                if (!db.open()) {
                    G2Server.err.println("CBCMultiDB:findDatabaseName): " +
                            "Can't open file " + dbn);
                    dbn = currentDBName;
                } else
                    dbs.put(dbn, db);
            }
        }

        return dbn;
    }

    /**
     * Get the first cycle by cycle DB in the MultiDB
     * @return String name of the database
     */
    @Override
    protected String findFirstDatabaseName() {
        long first = 0;
        String candidate = "";

        try {
            String[] fnames = new File(cbcDataHome).list(fileFilter);
            if (fnames == null) {
                return currentDBName;
            }

            // search among the archived datasets to find named, archived database
            // which could contain the data in the desired range.
            for (String fname : fnames) {
                try {

                    // Only archive-form names count; the current database is returned when none
                    // exists.
                    if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                            fname.substring(0, length).equals(fileName)) {
                        String strTime = fname.substring(length);
                        int year = Integer.parseInt(strTime.substring(0, 4));
                        int day = Integer.parseInt(strTime.substring(4, 7));
                        int HHMM = Integer.parseInt(strTime.substring(7, 11));
                        int EE = Integer.parseInt(strTime.substring(11, 14));
                        int DDDD = Integer.parseInt(strTime.substring(14, 18));
                        // Compared in milliseconds instead of the packed form. HHMM * ONE_MINUTE
                        // is a long multiplication, so it cannot overflow.
                        long timeInMillis = getTimeInMillis(year, day) + HHMM * ONE_MINUTE;
                        // first == 0 marks the first match. After that the earliest start time
                        // wins.
                        if (first == 0) {
                            candidate = getFileName(fileName, year, day, HHMM, EE, DDDD);
                            first = timeInMillis;
                        }

                        else if (first > timeInMillis) {
                            first = timeInMillis;
                            candidate = getFileName(fileName, year, day, HHMM, EE, DDDD);
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (candidate.equals("")) {
                // no archived db found containing the data within the range
                // so current data should contain the data.
                return currentDBName;
            } else {
                Ads db = dbs.get(candidate);
                if (db == null) {
                    db = new Ads(cbcDataHome, candidate, keyType);
                    if (!db.open()) {
                        G2Server.err.println("CBCMultiDB:openMultiDB): " +
                                "Can't open file " + candidate);
                        // Unlike the other finders, a failed open here returns an empty string,
                        // not the current name.
                        candidate = "";
                    } else
                        dbs.put(candidate, db);
                }
            }
        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:findFirstDatabaseName):");
            e.printStackTrace(G2Server.debug);
        }

        return candidate;
    }

    /**
     * Get the last non-empty cycle by cycle DB in the MultiDB
     * @return String name of the database
     */
    @Override
    protected String findLastNonEmptyDatabaseName() {
        // A current database with records always wins over archives.
        if (currentDB.getRecordCount() != 0)
            return currentDBName;

        String dbn = null;
        long openTime = 0;

        try {
            String[] fnames = new File(cbcDataHome).list(fileFilter);
            if (fnames == null) {
                return null;
            }

            // search among the archived datasets to find named, archived database
            // which could contain the data in the desired range.
            for (String fname : fnames) {
                // Archive with the latest open time. This loop has no per-file catch: a malformed
                // name ends the scan in the outer catch, which returns the name picked so far.
                if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                    fname.substring(0, length).equals(fileName)) {
                    long dbOpenTime = getOpenTime(fname);
                    if (dbOpenTime > openTime) {
                        openTime = dbOpenTime;
                        dbn = fname.substring(0, fname.length() - 4);
                    }
                }
            }

            // if they are not found
            if (dbn == null)
                return null;

            // An archive already cached is returned without reopening.
            Ads db = dbs.get(dbn);
            if (db != null)
                return dbn;

            db = new Ads(cbcDataHome, dbn, keyType);
            if (!db.open()) {
                G2Server.err.println("CBCMultiDB:findLastNonEmptyDatabaseName): " +
                        "Can't open file " + dbn);
                return null;
            } else
                dbs.put(dbn, db);
        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:findLastNonEmptyDatabaseName):");
            e.printStackTrace(G2Server.debug);
            // Returns whatever name the scan had reached, which may not be registered in dbs.
            return dbn;
        }

        return dbn;
    }

    /**
     * If exist, return the database name that is next to the given file name
     * otherwise return the current database name
     * @param dbName String
     * @return String
     */
    @Override
    protected String findNextDatabaseName(String dbName) {
        String dbn = null;

        try {
            // dbName must have the 18-digit archive suffix. The current database's shorter name
            // makes getCloseTime throw, and the method logs and returns null.
            long closeTime = getCloseTime(dbName);
            // search among the archived datasets to find named, archived database
            // which could contain the data in the desired range.
            // ASSUMPTION:  If the requested time is contained within the range of
            //              an archived db, the open and close times in the db name
            //              will be matching.
            // get the close time from the db name.
            String[] fnames = new File(cbcDataHome).list(fileFilter);
            if (fnames == null)
                return currentDBName;

            long openTime = 0;
            for (String fname : fnames) {
                if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                        fname.substring(0, length).equals(fileName)) {
                    long dbOpenTime = getOpenTime(fname);
                    // Keeps the archive whose open time is the smallest one strictly after the
                    // given close time.
                    if (dbOpenTime > closeTime && openTime == 0) {
                        openTime = dbOpenTime;
                        dbn = fname.substring(0, fname.length() - 4);
                    }

                    else if (dbOpenTime > closeTime) {
                        if (dbOpenTime < openTime) {
                            openTime = dbOpenTime;
                            dbn = fname.substring(0, fname.length() - 4);
                        }
                    }
                }
            }

            // With no later archive, the current database is taken to be the next one.
            if (dbn == null) {
                // no archived db found containing the data within the range
                // so current data should contain the data.
                return currentDBName;
            } else {
                Ads db = dbs.get(dbn);
                if (db == null) {
                    db = new Ads(cbcDataHome, dbn, keyType);
                    if (!db.open()) {
                        G2Server.err.println("CBCMultiDB:findNextDatabaseName): " +
                                "Can't open file " + dbn);
                        // A failed open falls back to the current database name.
                        dbn = currentDBName;
                    } else
                        dbs.put(dbn, db);
                }
            }
        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:findNextDatabaseName):");
            e.printStackTrace(G2Server.debug);
        }

        return dbn;
    }

    /**
     * If exist, return the database name that is previous to the given file name
     * otherwise return null
     * @param dbName String
     * @return String
     */
    @Override
    protected String findPreviousDatabaseName(String dbName) {
        String dbn = null;

        try {
            // Works for both name forms, since only the open-time digits are read.
            long openTime = getOpenTime(dbName);

            // search among the archived datasets to find named, archived database
            // which could contain the data in the desired range.
            String[] fnames = new File(cbcDataHome).list(fileFilter);
            if (fnames == null)
                return null;

            long prevTime = 0;
            for (String fname : fnames) {
                if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                        fname.substring(0, length).equals(fileName)) {
                    long dbOpenTime = getOpenTime(fname);

                    // Keeps the latest open time strictly before the given one. Equal open times
                    // are never taken, so the given database is not returned as its own
                    // predecessor.
                    if (dbOpenTime < openTime && dbOpenTime > prevTime) {
                            prevTime = dbOpenTime;
                            dbn = fname.substring(0, fname.length() - 4);
                    }
                }
            }

            if (dbn == null) {
                // no earlier archived db found
                return null;
            } else {
                Ads db = dbs.get(dbn);
                if (db == null) {
                    db = new Ads(cbcDataHome, dbn, keyType);
                    if (!db.open()) {
                        G2Server.err.println("CBCMultiDB:findPreviousDatabaseName): " +
                                "Can't open file " + dbn);
                        // A failed open yields null, the same result as having no predecessor.
                        dbn = null;
                    }
                    else
                        dbs.put(dbn, db);
                }
            }
        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:findPreviousDatabaseName):");
            e.printStackTrace(G2Server.debug);
        }

        return dbn;
    }

    /**
     * Look for key in those DBs that are current, archived or off-line
     * @param key Key
     * @param data Data
     * @return String name of the archive database where the search stopped
     */
    @Override
    protected String findPreviousKey(Key key, Data data) {
        Ads db;

        // Clear return database name
        String dbName = null;

        try {

            // The key must be a CycleByCycle.
            long searchTime = getSearchTime((CycleByCycle) key);

            String[] fnames = new File(cbcDataHome).list(fileFilter);
            if (fnames == null)
                return null;

            long  openTime = 0;
            // Find database from the name
            for (String fname : fnames) {
                // Unlike the other finders, both current and archive forms are searched here,
                // matched by prefix with startsWith.
                if (fname.startsWith(fileName) &&
                        (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 ||
                         fname.length() == length + 4 + 3 + 4 + 4)) {
                    long dbOpenTime = getOpenTime(fname);
                    // Picks the database with the latest open time at or before the record time,
                    // the one whose range can start before the key.
                    if (dbOpenTime <= searchTime) {
                        if (dbOpenTime > openTime) {
                            openTime = dbOpenTime;
                            dbName = fname.substring(0, fname.length() - 4);
                        }
                    }
                }
            }

            // if no database was found
            if (dbName == null) return null;

            // find the database

            db = dbs.get(dbName);
            if (db == null) {
                db = new Ads(cbcDataHome,  dbName, keyType);
                if (!db.open()) {
                    G2Server.err.println("CBCMultiDB:findPreviousKey): " +
                            "Can't open file " + dbName);
                    return dbName = null;
                }
                dbs.put(dbName, db);
            }

            // A non-zero result from find returns this database. Otherwise the name of the
            // preceding archive is returned without searching it.
            if (db.find(key, data, false) != 0) {
                return dbName;
            }
            // Null when no earlier archive exists or it cannot be opened.
            dbName = findPreviousDatabaseName(dbName);

        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:findPreviousKey):");
            e.printStackTrace(G2Server.debug);
        }

        return dbName;
    }

    /**
     * Get number of records in all the databases
     * That are current or archived or archived and offline
     * @return long number of records
     */
    @Override
    protected long findTotalRecordCount() {
        // Counts the current database first, so an unreadable directory still gives its count.
        long counter = currentDB.getRecordCount();

        try {
            String[] fnames = new File(cbcDataHome).list(fileFilter);
            if (fnames == null)
                return counter;

            for (String fname : fnames) {
                if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                        fname.substring(0, length).equals(fileName)) {
                    int year = Integer.parseInt(fname.substring(length, length + 4));
                    int day = Integer.parseInt(fname.substring(length + 4, length + 7));
                    int HHMM = Integer.parseInt(fname.substring(length + 7, length + 11));
                    int EE = Integer.parseInt(fname.substring(length + 11, length + 14));
                    int DDDD = Integer.parseInt(fname.substring(length + 14, length + 18));

                    String dbName = getFileName(fileName, year, day, HHMM, EE, DDDD);

                    Ads db = dbs.get(dbName);
                    if (db == null) {
                        db = new Ads(cbcDataHome, dbName, keyType);
                        // Archives opened here stay cached in dbs for later lookups.
                        if (!db.open()) {
                            G2Server.err.println("CBCMultiDB:findTotalRecordCount): " +
                                    "Can't open file" + dbName);

                        }
                        else
                            dbs.put(dbName, db);
                    }
                    counter += db.getRecordCount();
                }
            }
        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:findTotalRecordCount):");
            e.printStackTrace(G2Server.debug);
        }

        return counter;
    }

    /**
     * Import data to the correct file, creating it is necessary
     * @param key - the key of the data
     * @param data - the data
     * @param overwrite - if true write will be used, otherwise the default is insert
     * @return location in the database
     */
    @Override
    protected long importData(Key key, Data data, boolean overwrite) {

        // The key must be a CycleByCycle; its time decides which file receives the record.
        long dataTimeInMillis = ((CycleByCycle)key).getTime();

        long position = 0;
        try {
            //currentDBName = <name><yyyy><ddd><HHMM>
            int year = Integer.parseInt(currentDBName.substring(length, length + 4));
            int day = Integer.parseInt(currentDBName.substring(length + 4, length + 7));
            int HHMM = Integer.parseInt(currentDBName.substring(length + 7, length + 11));
            // currentDBName must be in the 11-digit current form. This is the local start of the
            // current file in milliseconds.
            long currentDBTimeInMillis = getTimeInMillis(year, day) + HHMM * ONE_MINUTE;
            // Current database
            if (currentDBTimeInMillis <= dataTimeInMillis) {
                if (overwrite) {
                    position = currentDB.write(key, data);
                } else {
                    position = currentDB.insert(key, data);
                }
            }

            // Not current database.  Search for archive file.
            // At this point make assumption that no document can be older
            // than 30 days.
            else {
                // An empty archiveName means no existing archive accepts this record.
                String archiveName = "";
                String[] fnames = new File(cbcDataHome).list(fileFilter);
                if (fnames == null)
                    return -1;
                for (String fname : fnames) {
                    // An archive qualifies when it starts at or before the record time and no more
                    // than 30 days (2,592,000,000 ms, hence the long literal) before it. If
                    // several qualify, the last one in File.list order wins, and that order is
                    // unspecified.
                    if (fname.length() == length + 4 + 3 + 4 + 4 + 3 + 4 &&
                            fname.substring(0, length).equals(fileName)) {
                        int tempYear = Integer.parseInt(fname.substring(length, length + 4));
                        int tempDay = Integer.parseInt(fname.substring(length + 4, length + 7));
                        int tempHHMM = Integer.parseInt(fname.substring(length + 7, length + 11));
                        int tempEE = Integer.parseInt(fname.substring(length + 11, length + 14));
                        int tempDDDD = Integer.parseInt(fname.substring(length + 14, length + 18));
                        long tempTimeInMillis = getTimeInMillis(tempYear, tempDay) + tempHHMM * ONE_MINUTE;

                        // Found named archive file and time stamp falls
                        // within its time range.
                        if (tempTimeInMillis <= dataTimeInMillis &&
                                tempTimeInMillis + G2Constants.ONE_DAY * 30 >= dataTimeInMillis) {
                            // The archive must also start in the same calendar year as the record,
                            // so no archive spans a year boundary through imports.
                            cal.setTimeInMillis(dataTimeInMillis);
                            int yyyy_DataTime = cal.get(Calendar.YEAR);
                            cal.setTimeInMillis(tempTimeInMillis);
                            int yyyy_ArchiveTime = cal.get(Calendar.YEAR);

                            if (yyyy_DataTime == yyyy_ArchiveTime) {
                                // Archive starts in the same year as the data
                                archiveName = getFileName(fileName, tempYear, tempDay,
                                        tempHHMM, tempEE, tempDDDD);
                            }
                        }
                    }
                }

                // No archive fits, so a new one is named below.
                if (archiveName.equals("")) {
                    // No named archive file found.  Calculate start of time
                    // period that contains this data time.
                    do {
                        currentDBTimeInMillis -= G2Constants.ONE_DAY * 30;
                    } while (currentDBTimeInMillis > dataTimeInMillis);

                    // Build a name for the new archive file from data time
                    cal.setTimeInMillis(dataTimeInMillis);
                    // The new archive is named with the record time as both start and end, so it
                    // covers only that moment until more records arrive.
                    int dataYear = cal.get(Calendar.YEAR);
                    int dataDay = cal.get(Calendar.DAY_OF_YEAR);
                    int dataHHMM = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                    archiveName = getFileName(fileName, dataYear, dataDay,
                            dataHHMM,dataDay,dataHHMM );
                }

                // open archive file or create
                Ads db = dbs.get(archiveName);
                if (db == null && new File(cbcDataHome, archiveName + ".cbc").exists()) {
                    db = new Ads(cbcDataHome, archiveName, keyType);
                    if (!db.open()) {
                        G2Server.err.println("CBCMultiDB:importData): " +
                                "Can't open file " + archiveName);
                        return -1;
                    }
                }
                // An archive open in dbs or found on disk is updated in place and renamed;
                // otherwise a file is created under archiveName.
                if (db != null) {
                    // Found AND OPEN archive file
                    if (overwrite) {
                        position = db.write(key, data);
                    } else {
                        position = db.insert(key, data);
                    }
                    // The handle is closed and removed from dbs before the rename, because the
                    // file is about to change name.
                    db.close();
                    dbs.remove(archiveName);

                    // Update the close time in the name with the data time when that is later
                    cal.setTimeInMillis(dataTimeInMillis);
                    int dataDay = cal.get(Calendar.DAY_OF_YEAR);
                    int dataHHMM = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                    // Keeps the prefix, start year, day and minute (prefix + 11 characters) and
                    // replaces the end part with this record's day and minute.
                    String newArchiveName = archiveName.substring(0, fileName.length()+11)
                            + String.format("%03d%04d", dataDay, dataHHMM);
                    // An end already later than the record time is kept.
                    if (getCloseTime(archiveName) > getSearchTime((CycleByCycle)key))
                        newArchiveName = archiveName;
                    // The reopened handle is cached under the new name; a failed reopen returns
                    // -1.
                    archiveFile(cbcDataHome, archiveName, newArchiveName);

                    db = new Ads(cbcDataHome, newArchiveName, keyType);
                    if (!db.open()) {
                        G2Server.err.println("CBCMultiDB:importData): " +
                                "Can't open file " + newArchiveName);
                        position = -1;
                    } else
                        dbs.put(newArchiveName, db);
                } else {
                    // Archive file is not open.
                    // Create archive named from data time.
                    db = new Ads(cbcDataHome, archiveName, keyType);
                    // A failed create returns -1 and nothing is cached.
                    if (!db.create(true)) {
                        G2Server.err.println("CBCMultiDB:importData): " +
                                "Can't create file " + archiveName);
                        position = -1;
                    } else {
                        dbs.put(archiveName, db);
                        if (overwrite) {
                            position = db.write(key, data);
                        } else   {
                            position = db.insert(key, data);
                        }
                    }
                }
            }
        }catch(Exception e) {
            G2Server.err.println("(CBCMultiDB:importData):");
            e.printStackTrace(G2Server.debug);
        }
        // -1 means the directory could not be listed or a file could not be opened or created. An
        // exception returns the position reached so far, normally 0.
        return position;
    }

    /**
     * Check existing data base and archive if necessary
     */
    public void purgeArchiveDB() {
        // No database is needed to be removed
        if (period == 0)
            return;

        // The branches below test each file name for the current and archive forms.
        String[] fnames = new File(cbcDataHome).list(fileFilter);
        if (fnames == null)
            return;
        long now = System.currentTimeMillis();

        cal.setTimeInMillis(now);
        int HHMM = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int DDD = cal.get(Calendar.DAY_OF_YEAR);
        int YYYY = cal.get(Calendar.YEAR);
        // Records older than period + 1 days are purged. A period of 7 gives now - 691,200,000 ms.
        // With period -1 the threshold is now itself, but both branches skip purging for -1.
        long threshold = now - ((period + 1) * G2Constants.ONE_DAY);

        for (String name : fnames) {
        String moveName = "";
        try {
            // Check to see if it is current file name
            //currentDBName = <name><yyyy><ddd><HHMM>
            if (name.substring(0, length).equals(fileName) &&
                    name.length() == length + 4 + 3 + 4 + 4) {
                // The current database rolls over when the year has changed or at least 30 days
                // have passed since local midnight of its creation day.
                int year = Integer.parseInt(name.substring(length, length + 4));
                int day = Integer.parseInt(name.substring(length + 4, length + 7));
                int HHMM2 = Integer.parseInt(name.substring(length + 7, length + 11));
                long createTime = getTimeInMillis(year, day);

                // new year or at least 30 days old
                if (YYYY != year || now - createTime >= 30L * G2Constants.ONE_DAY) {
                    // The last record's time decides the archive end; a time of 0 is taken to mean
                    // the database is empty.
                    CycleByCycle cbc = new CycleByCycle();
                    currentDB.last(cbc);
                    // An empty current database is deleted and recreated with a name from the
                    // present time; nothing is archived.
                    if (cbc.getTime() == 0) {
                        currentDB.close();
                        dbs.remove(currentDBName);
                        new File(cbcDataHome, currentDBName + ".cbc").delete();
                        currentDBName = getFileName(fileName, YYYY, DDD, HHMM);

                        currentDB = new Ads(cbcDataHome, currentDBName, keyType);
                        if (!currentDB.create(true))
                                throw new OpenDataBaseException( "CBCMultiDB:purgeArchiveDB): " +
                                "Error opening " + currentDBName);

                        dbs.put(currentDBName, currentDB);
                    } else {
                        cal.setTimeInMillis(cbc.getTime());
                        // Archive name: the original start, with the last record's day and minute
                        // as the end.
                        moveName = getFileName(fileName, year, day,
                                HHMM2,cal.get(Calendar.DAY_OF_YEAR),
                                cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE));
                        // Old records are purged before archiving, and clients reading this
                        // database have their positions moved back by the number removed.
                        if (period != -1) {
                            resignDBPointer(currentDBName, purgeDatabase(currentDB, threshold));
                        }
                    }
                }

                // The file must be closed and dropped from dbs before the rename; afterwards it is
                // reopened under the archive name and a new current database is created.
                if (!moveName.equals("")) {
                    // Must close current database, find the new name [moveName],
                    // move old name to new name, open old name, create new curent database.
                    currentDB.close();
                    dbs.remove(currentDBName);
                    resignDBName(moveName, currentDBName);
                    archiveFile(cbcDataHome, currentDBName, moveName);

                    // re-open old name
                    Ads db = new Ads(cbcDataHome, moveName, keyType);
                    if (!db.open()) {
                        G2Server.err.println( "(CBCMultiDB:purgeArchiveDB): " +
                                "Error opening " + moveName);
                    }

                    dbs.put(moveName, db);

                    // open new current database
                    currentDBName = getFileName(fileName, YYYY, DDD, HHMM);
                    // A failed create throws; the outer catch logs it.
                    currentDB = new Ads(cbcDataHome, currentDBName, keyType);
                    if (!currentDB.create(true))
                            throw new OpenDataBaseException( "CBCMultiDB:purgeArchiveDB): " +
                            "Error opening " + currentDBName);

                    dbs.put(currentDBName, currentDB);
                }
            } else if (name.startsWith(fileName) &&
                    name.length() == length + 4 + 3 + 4 + 4 + 3 + 4) {
                // -1 means archived data is kept
                if (period == -1) {
                    // A period of -1 keeps archives forever.
                    continue;
                }

                // Start day and end day are both taken against the start year.
                int year = Integer.parseInt(name.substring(length, length + 4));
                int day = Integer.parseInt(name.substring(length + 4, length + 7));
                int EE = Integer.parseInt(name.substring(length + 11, length + 14));

                long createTime = getTimeInMillis(year, day);
                // End of the archive is local midnight after its end day, so a whole archive is
                // deleted only once that full day is past the threshold.
                long endTime = getTimeInMillis(year, EE) + G2Constants.ONE_DAY;

                String archiveName = name.substring(0, name.length() - 4);
                Ads db = null;
                // Entirely older than the threshold: the file is deleted.
                if (threshold > endTime) {
                    db = dbs.get(archiveName);
                    if (db == null) {
                        // Archive database is not open
                        // Delete the archived file
                        new File(cbcDataHome, name).delete();
                    } else {
                        // Archive file with database is opened
                        // Close database, delete physical file,
                        // resign client database handler and database keys.
                        db.close();
                        // The handle is closed before the delete. Clients that pointed at the
                        // archive are moved to the current database.
                        new File(cbcDataHome, name).delete();
                        resignDBName(currentDBName, archiveName);
                        dbs.remove(archiveName);
                    }
                }

                // Part of the archive is older than the threshold
                else if (threshold > createTime) {
                    // Partly older than the threshold: only the old records are removed.
                    db = dbs.get(archiveName);

                    // If archive database is not open
                    if (db == null) {
                            db = new Ads(cbcDataHome, archiveName, keyType);
                        // Database has not been opened, Open it.
                        if (!db.open()) {
                            G2Server.err.println("CBCMultiDB:purgeArchiveDB): " +
                                    "Error opening " + name);
                        } else {
                            // An archive opened just for this purge is cached and the next
                            // file is taken without adjusting client positions.
                            purgeDatabase(db, threshold);
                            dbs.put(archiveName, db);
                                continue;
                        }
                    }

                    long removal = purgeDatabase(db, threshold);
                    resignDBPointer(archiveName, removal);
                }
            }
        } catch (Exception e) {
            G2Server.err.println("(CBCMultiDB:purgeArchiveDB): ");
            e.printStackTrace(G2Server.debug);
        }
        }
    }

    /**
     * Remove data from the database that are older than the threshold
     * @param db Ads access to the desired database
     * @param threshold long milliseconds after epoch
     * @return long number of records removed
     */
    private synchronized long purgeDatabase(Ads db, long threshold) {
        try {
            CycleByCycle cycle = new CycleByCycle();
            // The delete key carries the threshold time. Its result is taken as the number of
            // records removed.
            cycle.setTime(threshold);
            return db.delete(cycle);
        } catch (Exception e) {
            G2Server.err.println("CBCMultiDB:purgeDatabase):");
            e.printStackTrace();
            // A failed delete counts as nothing removed, so client positions stay unchanged.
            return 0;
        }
    }

    /**
     * Update clients reference to data during purge operation
     * @param dbName String archive database name to be updated
     * @param removal long number of records removed
     */
    private void resignDBPointer(String dbName, long removal) {
        MultiDB.MDBClient mdbc;
        for (int i = 0; i < clients.size(); i++) {
            mdbc = clients.elementAt(i);
            if (mdbc.dbName.equals(dbName)) {
                // Positions move back by the number removed and never go below 0. With 20 removed,
                // 50 becomes 30 and 10 becomes 0.
                if (mdbc.ptr > removal) {
                    mdbc.ptr -= removal;
                } else {
                    mdbc.ptr = 0;
                }
            }
        }
    }

    /**
     * Update the Client's reference to the correct database
     * @param newName String replacement name
     * @param oldName String old name
     */
    private void resignDBName(String newName, String oldName) {
        MultiDB.MDBClient mdbc;
        for (int i = 0; i < clients.size(); i++) {
            mdbc = clients.elementAt(i);
            if (mdbc.dbName.equals(oldName)) {
                // Every client on oldName is moved; the others are left as they are.
                mdbc.dbName = newName;
            }
        }
    }

   /**
     * Finds all the files ending in .cbc, converts their key version if needed
     * and renames them to names built from the times of their first (and last)
     * records.
     * That is in the format [File root name] +"<4digit year><3digit dayofyear>"
     * + "<4 digit minutes since midnight>" + ".cbc"
     * @param cbcLocation String path to data directory
     */
    public static void updateCycleByCycle (String cbcLocation) {
        // Static and run with its own calendar, so it needs no instance.
        String[] fnames = new File(cbcLocation).list(fileFilter);
        if (fnames == null)
            return;

        Calendar cal = Calendar.getInstance();
        CycleByCycle cycle = new CycleByCycle();
        String dbLocation = cbcLocation;

        try {
            for (String fname : fnames) {
                // Files starting with 'd' are skipped, as are the Kconv copies left behind by
                // convertCycleByCycleVersion.
                if (fname.charAt(0) == 'd' || fname.contains("Kconv"))
                    continue;
                // The key version is brought up to date before the file is opened for its first
                // and last records.
                convertCycleByCycleVersion(dbLocation, fname);
                String freportName;
                if (fname.startsWith("demo"))
                    freportName = fname.substring(0, 7);
                else
                    freportName = fname.substring(0, 3);

                String dbName = fname.substring(0, fname.length() - 4);
                int length = freportName.length();

                // Names already in the 11- or 18-digit form match none of these lengths (prefix
                // plus 4, 11 or 14 characters), so they are left as they are.
                if (fname.length() == length + 4) {
                    Ads db = new Ads(dbLocation, dbName, CycleByCycle.class);
                    if (!db.open())  {
                        G2Server.err.println("(DataServer:upDateCycleByCycle): " +
                                "Error opening " + dbName + ".cbc");
                        continue;
                    }
                    // Use current year to check for end of year update with leap year convert
                    // Close enough could be a couple of days off.
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // When the first record is from an earlier year, the file gets an end part:
                    // the last day of that year and the current minute of the day.
                    int filecloseyear = cal.get(Calendar.YEAR);
                    int fileHHMM2 = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);

                    // Get first document to figure out filename
                    db.first(cycle, new GenericData());
                    db.close();
                    cal.setTimeInMillis(cycle.getTime());
                    int DDD = cal.get(Calendar.DAY_OF_YEAR);
                    int YYYY = cal.get(Calendar.YEAR);
                    int HHMM = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                    String filename;
                    if(filecloseyear != YYYY) {
                        filename = getFileName(freportName, YYYY, DDD, HHMM, Util.isLeapYear(YYYY) ? LEAP_YEAR : NO_LEAP_YEAR, fileHHMM2);
                    }
                    else filename = getFileName(freportName, YYYY, DDD, HHMM);

                    archiveFile(cbcLocation, dbName, filename);
                } else if (fname.length() == length + 4 + 3 + 4) {
                    // file name with a seven-digit date
                    Ads db = new Ads(dbLocation, dbName, CycleByCycle.class);
                    // The seven-digit name is replaced by the current-database form built from the
                    // first record.
                    if (!db.open())  {
                        G2Server.err.println("(DataServer:upDateCycleByCycle): " +
                                "Error opening " + dbName + ".cbc");
                        continue;
                    }
                    // Get first document to figure out filename
                    db.first(cycle, new GenericData());
                    db.close();
                    cal.setTimeInMillis(cycle.getTime());
                    int DDD = cal.get(Calendar.DAY_OF_YEAR);
                    int YYYY = cal.get(Calendar.YEAR);
                    int HHMM = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                    String filename = getFileName(freportName, YYYY, DDD, HHMM);
                    archiveFile(cbcLocation, dbName, filename);

                } else if (fname.length() == length + 14) {
                    // A prefix plus 10 characters is renamed to the archive form, using the first
                    // and last records for start and end.
                    Ads db = new Ads(dbLocation, dbName, CycleByCycle.class);
                    if (!db.open())  {
                        G2Server.err.println("(DataServer:upDateCycleByCycle): " +
                                "Error opening " + dbName + ".cbc");
                        continue;
                    }
                    // Get first and last document to figure out filename
                    db.first(cycle, new GenericData());
                    cal.setTimeInMillis(cycle.getTime());
                    int YYYY = cal.get(Calendar.YEAR);
                    int DDD = cal.get(Calendar.DAY_OF_YEAR);
                    int HHMM = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                    // The calendar still holds the first record's fields in YYYY, DDD and HHMM, so
                    // reusing the cycle object here only changes the end values.
                    db.last(cycle);
                    db.close();
                    cal.setTimeInMillis(cycle.getTime());
                    String filename;
                    filename = getFileName(freportName, YYYY, DDD, HHMM,
                            cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.HOUR_OF_DAY)*60 +
                            cal.get(Calendar.MINUTE));

                    archiveFile(cbcLocation, dbName, filename);
                }
            }
         } catch(IOException e){
            // Only IOException is caught; one such failure stops the remaining files.
            G2Server.err.println("(DataServer:upDateCycleByCycle): ");
         }
    }

    /**
     * Checks older archived databases for version update.
     * Creates a new file with the updated CycleByCycle format and keeps the
     * original.
     * @param dbLocation String path to data directory
     * @param fname String archive name of file to be checked
     */
    private static void convertCycleByCycleVersion(String dbLocation, String fname) {
        GenericData data = new GenericData();

        // A missing file is skipped silently.
        if (!(new File(dbLocation, fname)).exists())
            return;
        try {
            // The first 512 bytes are read as the file header, which holds the key version.
            RandomAccessFile raf = new RandomAccessFile(new File(dbLocation, fname), "rw");
            byte[] bytes = new byte[512];
            raf.seek(0);
            raf.read(bytes);
            raf.close();
            Key key = new CycleByCycle();
            PdsHeader pdsHeader = PdsHeader.create(bytes);

            // The loop runs until the header's key version matches CycleByCycle's, with i counting
            // passes for the backup name.
            for (int i = 0; pdsHeader.getKeyVersion() != key.getVersion(); i++) {
                G2Server.out.println("Converting " + fname + " from version " + i);
                File file = new File(dbLocation, fname);
                if (!file.exists()) {
                    G2Server.err.println("(CBCMultiDB:convertCycleByCycleVersion): " +
                            fname + " key conversion failed.");
                    return;
                }
                // The original is kept as <name>Kconv<i>.cbc, and the converted data is written to
                // a new file under the original name.
                if (!file.renameTo(new File(dbLocation,
                        fname.substring(0, fname.length() - 4) +
                                "Kconv" + i + ".cbc")))
                    file = new File(dbLocation,
                        fname.substring(0, fname.length() - 4) +
                                "Kconv" + i + ".cbc");
                // Only version 0 has a conversion. For any other mismatch the file has already
                // been renamed, so the next pass finds no original, logs a failure and returns.
                switch (pdsHeader.getKeyVersion()) {
                    case 0  : //convert from version 0 to version 1
                    {
                        G2Server.out.println("Converting to version 1");
                        Ads oldAds = new Ads(dbLocation,
                                fname.substring(0, fname.length() - 4) + "Kconv" + i,
                                CycleByCycle.class, "ADS 1.0.0", i);
                        oldAds.open();

                        Ads outDbFile = new Ads(dbLocation,
                                fname.substring(0, fname.length() - 4),
                                CycleByCycle.class);

                        outDbFile.create(true);

                        // The key is set to version 0 so records are read in the old layout; each
                        // copy is written as version 1.
                        key.setVersion(0);
                        boolean flag;
                        int counter = 0;
                        flag = oldAds.first(key, data);
                        while (flag) {
                            Key newKey = key.copy();
                            newKey.setVersion(1);
                            outDbFile.insert(newKey, data);
                            counter++;
                            flag = oldAds.next(key, data, counter);
                        }

                        oldAds.close();
                        outDbFile.close();

                        // Read the new header back
                        RandomAccessFile raw_file =
                                new RandomAccessFile(new File(dbLocation, fname), "rw");
                        raw_file.seek(0);
                        raw_file.read(bytes);
                        // The header is read back from the new file so the loop condition sees the
                        // converted version; without this the loop would not end.
                        pdsHeader.setBytes(bytes);
                        raw_file.close();
                    }
                    break;
                    default : break;
                }
            }
        } catch (IOException ioex) {
            G2Server.err.println("(CBCMultiDB:convertCycleByCycleVersion): ");
            ioex.printStackTrace(G2Server.debug);
            return;
        }
    }

    /**
     * Rename a cbc file in the data directory.
     * @param rootName String path to data directory
     * @param currentName String current name without extension
     * @param newName String new name without extension
     */
    private static void archiveFile(String rootName, String currentName, String newName) {
        File f = new File(rootName, currentName + ".cbc");
        // The result of renameTo is not checked, so when the rename does not happen the file keeps
        // its old name and callers are not told.
        f.renameTo(new File(rootName, newName + ".cbc"));
    }
}
