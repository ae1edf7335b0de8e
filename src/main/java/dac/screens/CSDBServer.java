/*
 * Serves four local databases, with codes 10000 to 10003 for gateway, setup, language and screen,
 * each opened as a Pds in the client data directory. Every request goes through
 * processRequestExecute. Calls whose client id is a SessionId take a read-only path that keeps a
 * record cursor per session. Other callers can also add, delete, update and write, and may
 * announce changes to the client as a DatabaseAction. Each database has its own lock. Inserts and
 * deletes shift the cursors of open sessions on that database, and run drops sessions whose
 * timestamp is more than an hour old.
 */
package dac.screens;

import dac.G2Constants;
import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GatewayData;
import dac.data.GatewayKey;
import dac.data.Key;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;
import dac.data.ScreenData;
import dac.data.ScreenKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.Session;
import dac.remote.SessionId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CSDBServer implements Runnable {

	/**
	 * openSession accepts only codes in this inclusive range, and each of them has an entry in
	 * databaseMap.
	 */
	private static final int MIN_CS_DB = 10000;
	private static final int MAX_CS_DB = 10003;

	/**
	 * Volatile so that a shutdown call from another thread is seen by the expiry loop in run.
	 */
	private volatile boolean shutdown;
    /**
     * A Vector synchronizes single calls, but iteration is still wrapped in synchronized
     * (sessions) because a Vector locks on itself.
     */
    private final List<Session> sessions = new Vector<>();

    private static final String GATEWAY_FILENAME = "CSGateway";
    private static final String SETUP_FILENAME = "CSSetup";
    private static final String LANGUAGE_FILENAME = "CSLanguage";
    private static final String SCREEN_FILENAME = "CSScreen";

    /**
     * Filled only by initDatabases in the constructor and only read afterwards.
     */
    private final HashMap<Integer, DatabaseEntry> databaseMap = new HashMap<>();

    /**
     * The databases must exist before initSetupDB writes its defaults, so these two calls must
     * stay in this order.
     */
    CSDBServer() {
        initDatabases();
        initSetupDB(getTempId());
    }

    private void initDatabases() {

    	final String dir = G2Client.getDataDir();

    	// language database: 10002
    	final Pds languagePds = new Pds(dir, LANGUAGE_FILENAME, LanguageKey.class, LanguageData.class);
    	databaseMap.put(10002, new DatabaseEntry(languagePds));


    	// setup database: 10001
        final Pds setupPds = new Pds(dir, SETUP_FILENAME, SetupKey.class, SetupData.class);
        databaseMap.put(10001, new DatabaseEntry(setupPds));

    	// gateway database: 10000
        final Pds gatewayPds = new Pds(dir, GATEWAY_FILENAME, GatewayKey.class, GatewayData.class);
        databaseMap.put(10000, new DatabaseEntry(gatewayPds));

    	// screen database: 10003
        final Pds screenPds = new Pds(dir, SCREEN_FILENAME, ScreenKey.class, ScreenData.class);
        databaseMap.put(10003, new DatabaseEntry(screenPds));
    }

    /**
     * Returns null for a null client or an out-of-range code. Otherwise it registers a new session
     * and returns its id.
     */
    synchronized SessionId openSession(final RemoteClientId remoteId, final int dbCode) {
        if (remoteId == null || dbCode < MIN_CS_DB || dbCode > MAX_CS_DB) {
        	return null;
        }
    	final Session session = new Session(remoteId, dbCode);
        sessions.add(session);
        return new SessionId(session);
    }

    synchronized void closeSession(final SessionId id) {
        if (id == null) {
        	return;
        }
        // Lookup and removal share the list lock, so run cannot remove the same session between
        // them.
        synchronized (sessions) {
	        final Session s = findSession(id);
	        if (s != null) {
	        	sessions.remove(s);
	        }
        }
    }

    /**
     * After an insert at ptr, each cursor of the same database at or past ptr moves up one so it
     * still names the same record. For example, cursors 3 and 7 with an insert at 5 become 3 and
     * 8.
     */
    private void insertRecord(final long ptr, final int dbCode) {
        synchronized (sessions) {
	        for (Session s: sessions) {
	            if (s.db == dbCode && s.ptr >= ptr) {
                    s.ptr++;
	            }
	        }
        }
    }

    /**
     * Cursors at or after the deleted position move down by one.
     */
    private void deleteRecord(final long ptr, final int dbCode) {
        synchronized (sessions) {
	        for (Session s: sessions) {
	            // For example, cursors 3 and 7 with a delete at 5 become 3 and 6. A cursor on
	            // position 5 itself also moves down.
	            if (s.db == dbCode && s.ptr >= ptr) {
                    s.ptr--;
	            }
	        }
        }
    }

    /*
     * Client id used for the server's own setup requests.
     */
    private RemoteClientId getTempId() {
        // This is a plain RemoteClientId rather than a SessionId, so requests made with it take
        // the unrestricted path in processRequestExecute.
        return new RemoteClientId(-1, 0L);
    }

    /**
     * Reads setup record 20, which initSetupDB seeds with "localhost". Any nonzero result, such as
     * a missing record, also yields "localhost".
     */
    String getDefaultHostName(final RemoteClientId remoteId) {
    	final SetupKey skey = new SetupKey();
    	final SetupData data = new SetupData();
    	skey.setId(20);
    	if (processRequestExecute(remoteId, 10001,
    			DatabaseMethod.GET, skey, data) == 0) {
    		return data.getS();
    	} else {
    		return "localhost";
    	}
    }

    /**
     * Setup record 2 is not among the defaults written by initSetupDB. The method returns -1 when
     * the lookup fails.
     */
    short getLanguage(final RemoteClientId remoteId) {
    	final SetupKey skey = new SetupKey();
    	final SetupData data = new SetupData();
    	skey.setId(2);
    	if (processRequestExecute(remoteId, 10001,
    			DatabaseMethod.GET, skey, data) == 0) {
    		return data.getShort();
    	}
    	return -1;
    }

    /**
     * Adds default setup and gateway records with notify false, so no DatabaseAction is sent. The
     * same key and data objects are reused and re-initialized before each value, and the return
     * codes are not checked.
     */
    private void initSetupDB(final RemoteClientId remoteId) {

    	final SetupKey skey = new SetupKey();
    	final SetupData data = new SetupData();

    	skey.setId(1);
    	data.init();
    	data.setInt(0);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(3);
    	data.init();
    	data.setInt(0);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(4);
    	data.init();
    	data.setInt(0);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(9);
    	data.init();
    	data.setInt(0);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(17);
    	data.init();
    	data.setInt(2);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(39);
    	data.init();
    	data.setInt(0);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(40);
    	data.init();
    	data.setInt(3);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	// currency type
    	skey.setId(18);
    	data.init();
    	data.setS("USD");
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	// default host name
    	skey.setId(20);
    	data.init();
    	data.setS("localhost");
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	final GatewayKey gkey = new GatewayKey();
    	final GatewayData gdata = new GatewayData();

    	gkey.setAddress("localhost");
    	gdata.setDesc("G2 Server running on this computer");
    	processRequestExecute(remoteId, 10000, 
    			DatabaseMethod.ADD, gkey, gdata, false);

    	// Each pass adds two records, the first set to 0 and the second to 2. For i = 0 the pair
    	// is 22 and 28, for i = 6 it is 28 and 34, for i = 7 it is 35 and 36, and for i = 8 it is
    	// 37 and 38.
    	for (int i = 0; i < 9; i++) {

    		if (i < 7) {
    			skey.setId(22+i);
    		} else if (i == 7) {
    			skey.setId(35);
    		} else {
    			skey.setId(37);
    		}

    		data.init();
    		data.setInt(0);
    		processRequestExecute(remoteId, 10001, 
    				DatabaseMethod.ADD, skey, data, false);

    		if (i < 7) {
    			skey.setId(28+i);
    		} else if (i == 7) {
    			skey.setId(36);
    		} else {
    			skey.setId(38);
    		}

    		data.init();

    		if (skey.getId() == 29) {
    			data.setInt(2);
    		} else {
    			data.setInt(2);
    		}

    		processRequestExecute(remoteId, 10001, 
    				DatabaseMethod.ADD, skey, data, false);
    	}

    	skey.setId(34);
    	data.init();
    	data.setB(false);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	// Setup ids 54 to 58 default to true.
    	skey.setId(54);
    	data.init();
    	data.setB(true);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(55);
    	data.init();
    	data.setB(true);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(56);
    	data.init();
    	data.setB(true);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(57);
    	data.init();
    	data.setB(true);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	skey.setId(58);
    	data.init();
    	data.setB(true);
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);

    	// default measurement type
    	skey.setId(47);
    	data.init();
    	data.setS("microns");
    	processRequestExecute(remoteId, 10001, 
    			DatabaseMethod.ADD, skey, data, false);
    }

    /**
     * Shorthand that always asks for listener notification of modifications.
     */
    private int processRequestExecute(final RemoteClientId remoteId, final int dbCode,
    		final DatabaseMethod method, final Key key, final Data data) {
    	return processRequestExecute(remoteId, dbCode, method, key, data, true);
    }

    /**
     * Possible results: 0 on success, 1 when FIRST or GET_NEXT finds no record, and -1 for an
     * unknown database. Also -3 when an insert fails, -4 when a record is not found or a delete
     * fails, -5 when a write fails, -9 for NEXT outside a session or an unknown session, and -10
     * for a method sessions may not use. GET_RECORD_COUNT returns the count itself.
     */
    int processRequestExecute(final RemoteClientId remoteId, final int dbCode,
    		final DatabaseMethod method, final Key key, final Data data, 
    		final boolean notify) {

		// Session ids skip the notify flag and all modifying methods.
		if (remoteId instanceof SessionId) {
			return sessionProcessRequestExecute((SessionId) remoteId, dbCode, method, key, data);
		}

		// NEXT needs a session cursor, which only the session path has.
		if (method == DatabaseMethod.NEXT) {
			return -9;
		}

		final DatabaseEntry entry = databaseMap.get(dbCode);
		if (entry == null) {
			return -1;
		}

		// Requests on one database run one at a time, and the cursor shifts happen under the same
		// lock as the change they follow. Different databases do not block each other.
		synchronized (entry.lock) {
			final Database db = entry.db;
			switch(method) {
			case ADD:
				final long ptr = db.insert(key, data);
				if (ptr == -1L) {
					return -3;
				}

				insertRecord(ptr, dbCode);
				break;
			case DELETE:
				try {
					final long dptr = db.delete(key);
					if (dptr != -1L) {
						deleteRecord(dptr, dbCode);
					} else {
						return -4;
					}
				} catch (IOException e) {
					System.err.println("(CSDBServer:processRequestExecute:case:DELETE)");
					e.printStackTrace();
					return -4;
				}
				break;
			case FIRST:
				if (!db.first(key, data)) {
					return 1;
				}
				break;
			case GET:
				// GET and UPDATE both call find and differ only in its last argument, which is
				// true for UPDATE.
				if (db.find(key, data, false) == -1L) {
					return -4;
				}
				break;
			case GET_NEXT:
				if (db.getNext(key, data) == -1L) {
					return 1;
				}
				break;
			case UPDATE:
				if (db.find(key, data, true) == -1L) {
					return -4;
				}
				break;
			case WRITE:
				// The count is compared before and after the write, so only a write that added a
				// record shifts cursors. For example, 10 before and 11 after means a new record at
				// wptr.
				final long n = db.getRecordCount();
				final long wptr = db.write(key, data);
				if (wptr == -1L) {
					return -5;
				}
				if (n < db.getRecordCount()) {
					insertRecord(wptr, dbCode);
				}
				break;
			case GET_RECORD_COUNT:
				// Returns the count directly, so this method never reaches the notification step.
				return (int) db.getRecordCount();
			// Any other method leaves the database untouched and still reaches the notification
			// step and returns 0.
			default:

	    	}
	    }
		// A DatabaseAction goes to the client only when notify is set and the method counts as a
		// modification. It carries the caller's id.
		if (notify && method.isModification()) {
	    	G2Client.get().databaseActionPerformed(
	    			new DatabaseAction(dbCode, method, key, data, remoteId));
	    }
		return 0;
    }

    /**
     * A session matches only when its client id, client key, session key and database code all
     * equal those in the given id.
     */
    private Session findSession(final SessionId id) {
    	synchronized (sessions) {
	    	for (Session s: sessions) {
	    		if (s.clientId.id == id.id
	    				&& s.clientId.clientKey == id.clientKey
	    				&& s.sessionKey == id.sessionKey
	    				&& s.db == id.db) {
	    			return s;
	    		}
	    	}
    	}
    	return null;
    }

    /**
     * Sessions may only use FIRST, GET, GET_NEXT and NEXT. The database is chosen by dbCode, not
     * by the session's own db field.
     */
    private int sessionProcessRequestExecute(final SessionId id, final int dbCode,
    		final DatabaseMethod method, final Key key, final Data data) {

    	final Session s = findSession(id);
    	if (s == null) {
    		return -9;
    	}

		final DatabaseEntry entry = databaseMap.get(dbCode);
		if (entry == null) {
			return -1;
		}

		synchronized (entry.lock) {
			final Database db = entry.db;
			long ptr = -1;
			switch (method) {
	    	case FIRST:
	    		if (!db.first(key, data)) {
	    			return 1;
	    		} else {
	    			// FIRST resets the cursor to position 0.
	    			s.ptr = 0;
	    		}
	    		break;
	    	case GET:
				ptr = db.find(key, data, false);
				if (ptr == -1L) {
					return -4;
				} else {
	    			s.ptr = ptr;
				}
	    		break;
	    	case GET_NEXT:
				ptr = db.getNext(key, data);
				if (ptr == -1L) {
					return 1;
				} else {
				    s.ptr = ptr;
				}
	    		break;
	    	case NEXT:
	    		// Reads the record after the cursor and advances the cursor only on success. For
	    		// example, a cursor at 4 reads position 5 and becomes 5.
	    		if (!db.next(key, data, s.ptr + 1)) {
	    			return 1;
	    		} else {
	    			s.ptr++;
	    		}
	    		break;
    		default:
    			return -10;
	    	}
		}
    	return 0;
    }

    /**
     * Each call makes one expiry pass, and shutdown can end a pass early between sessions.
     */
    @Override
    public void run() {
        int timeout = G2Constants.ONE_HOUR; // one hour in ms
        Session s;
        // The time is read once, so every session in a pass is compared against the same moment.
        long now = System.currentTimeMillis();
        synchronized (sessions) {
	        for (Iterator<Session> i = sessions.iterator(); 
	        	!shutdown && i.hasNext(); ) {
	        	s = i.next();
	        	if (now - s.timeStamp > timeout) {
	        		i.remove();
	        	}
	        }
        }
    }

    /**
     * Only sets the flag that run's loop checks, and nothing else is released here.
     */
    void shutdown() {
    	shutdown = true;
    }

    /**
     * Pairs a database with the object that both request paths synchronize on.
     */
    private static class DatabaseEntry {
    	final Database db;
    	final Object lock = new Object();
  		DatabaseEntry(Database db) {
    		this.db = db;
    	}
    }
}
