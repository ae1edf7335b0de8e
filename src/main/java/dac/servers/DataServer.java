package dac.servers;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.Pds;
import dac.data.RecordSet;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SpecialReportLineRecord;
import dac.data.filters.GenericFilter;
import dac.remote.CachedReport;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.Session;
import dac.remote.SessionId;
import dac.servers.mysql.MySQL;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class DataServer implements RetrievalTimeListener, Runnable {

	/**
	 * Key given to untimed clients. postDatabaseAction skips both this key and 0, so untimed
	 * clients never queue actions.
	 */
	private static final long NO_ACTIONS = -1;
	/**
	 * Index of the 50th queued action. A queue holding at least 50 actions whose oldest is over an
	 * hour old is emptied and its client unlisted.
	 */
	private static final int FILLED_QUEUE = 49;
	
	static final String BLENDER_FILENAME = "Blender";
	static final String GATEWAY_FILENAME = "Gateway";
	static final String GENERAL_MATERIAL_FILENAME = "GeneralMaterial";
	static final String LINE_FILENAME = "Line";
	static final String LINE_RECIPE_FILENAME = "LineRecipe";
	static final String MATERIAL_USAGE_FILENAME = "MaterialUsage";
	static final String RETRIEVAL_TIME_FILENAME = "RetrievalTime";
	static final String WSB_RECIPE_FILENAME = "WSBRecipe";
	static final String REPORT_FILENAME = "Report";
	static final String SETUP_FILENAME = "Setup";
	static final String LANGUAGE_FILENAME = "Language";
	static final String SECURITY_FILENAME = "Security";
	static final String AIMS_FILENAME = "AIMS";
	static final String SUPPLIER_FILENAME = "Supplier";
	static final String AIMSHISTORY_FILENAME = "AIMSHistory";
	static final String CYCLEBYCYCLE_FILENAME = "CycleByCycle";
	static final String ACTIVITY_FILENAME = "Activity";
	static final String FILTER_FILENAME = "Filter";
	static final String INVENTORY_FILENAME = "Inventory";
	static final String LINE_HISTORY_FILENAME = "LineHistory";
	static final String LAYER_HISTORY_FILENAME = "LayerHistory";
	static final String SCHED_REPORT_FILENAME = "ScheduledReports";
	static final String SHADOWBLENDER_FILENAME = "ShadowBlender";

 private String mlanDataHome;

	// Each client maintains its own queue of database actions in order
	// to preserve the ordering of actions.
	private DatabaseAction[][] clientQueues; // one queue for each client
	/**
	 * 0 marks a free slot, NO_ACTIONS an untimed client, and any other value is the open time in
	 * milliseconds. clientKeys and clientQueues are always resized together, so an id indexes
	 * both.
	 */
	private long[] clientKeys; // "unlisted" clients have null queues.
	private DataSource[] dataSource;
	private volatile boolean shutdown;
	private RemoteClientId reportClient;
	private final ArrayList<DatabaseActionListener> listeners; // listeners of database actions
   
	private Thread dataServerThread;
	private final Object dataServerLock = new Object();
	private final ArrayList<DatabaseAction> listenersQueue = new ArrayList<DatabaseAction>();
	private final ArrayList<Session> sessions;
	
	private final List<DataSource> dataProviders;
	private final List<CycleByCycleSourceListener> cbcSourceListener ;
	 private String[] databaseType;

	private final Object sessionLock = new Object();

	// Constructor ---------------------------------------------------------

	DataServer() throws SQLException {
		final boolean demoMode = MlanDac.get().getDemoMode(); // just to shorten the code

		// Initialize the client queues.
		clientQueues = new DatabaseAction[10][];
		clientKeys = new long[clientQueues.length];
		listeners = new ArrayList<DatabaseActionListener>();
		sessions = new ArrayList<Session>();
		dataProviders = new Vector<DataSource>();
		cbcSourceListener = new Vector<CycleByCycleSourceListener>();
		mlanDataHome = G2Server.getDataDir();
		final File file = new File(mlanDataHome);
		if (!file.isDirectory()) {
			G2Server.out.println("[DBServer] \"" + mlanDataHome + "\"\n  is not a directory, using current directory instead.");
			mlanDataHome = "./";
		} else {
			G2Server.out.println("[DBServer] Using \"" + file.getAbsolutePath() + "\" for database directory.");
		}
		
		final DataSourcePds pds = new DataSourcePds(this, mlanDataHome, demoMode);

		dataProviders.add(pds);
		// lookup table from database id to data source, the pds is the default
		dataSource = new DataSource[23];
		Arrays.fill(dataSource, pds);
		databaseType = new String[dataSource.length];
		Arrays.fill(databaseType, "G2");
		
		// read the database types from the DBConfiguration pds if it exists
		DBConfigurationData dbConfig = null;
		// Demo mode never reads DBConfiguration, so everything but slot 20 stays on the pds.
		if (!demoMode && Pds.exists(mlanDataHome, "DBConfiguration")) {
			final Database db = new Pds(mlanDataHome, "DBConfiguration", DBConfigurationKey.class, DBConfigurationData.class);
			final DBConfigurationKey key = new DBConfigurationKey();
			final DBConfigurationData data = new DBConfigurationData();
			
			long i = 1;
			for (boolean success=db.first(key, data);success;success = db.next(key, data, i++)) {
				int id = key.getId();
				// Records whose id falls outside the 23 slots are ignored.
				if(   id >= 0 && id < 23) {
					if(data.getDatabaseType() == 1) {
						// Only the first MySQL record's settings are kept and used for the single
						// MySQL connection.
						if(dbConfig == null) {
							dbConfig = data.copy();
						}
						databaseType[id] = "MySQL";
					}
				}
			}
			
		}
		if(dbConfig != null) {
			final MySQL mysql = new MySQL(dbConfig);
		
		final String mysqlName = "MySQL";
		
		for(int i =0 ; i < 23; i++) {
			if(mysqlName.equals(databaseType[i]))
					dataSource[i] = mysql;
		}
		dataProviders.add(mysql);
		}
		
		// Slots 19, 7, 9, 10 and 21 always stay on the pds, even when DBConfiguration marks them
		// MySQL; only databaseType still reports MySQL for them.
		dataSource[19] = pds;
		
		dataSource[7] = pds;
		dataSource[9] = pds;
		dataSource[10] = pds;
		dataSource[21] = pds;
		
		
		// Slot 20 becomes the MySQL source if configured, otherwise a dedicated DataSourceCBC.
		// Either way cbcSourceListener holds exactly one entry, which later code reads with
		// get(0).
		if(dataSource[20] instanceof MySQL) {
			final MySQL mysql = (MySQL)dataSource[20];
			cbcSourceListener.add(mysql);
		}
		else {
			final DataSourceCBC pdsCBC = new DataSourceCBC(this, mlanDataHome, demoMode);
			dataSource[20] = pdsCBC;
			dataProviders.add(pdsCBC);
			cbcSourceListener.add(pdsCBC);
		}
		
		//update database before any dbs are open
		if(!demoMode) for (int i=0; i < dataSource.length;i++) 
			if(i != 9 && dataSource[i] != null) dataSource[i].upgradeDatabase(i);

		// The report client is opened untimed, so its key is NO_ACTIONS and no actions are queued
		// for it. It must exist before initSetupDB and the cycle by cycle opening, which both use
		// it.
		reportClient = openConnection(false);
		//start up the DataServer background thread
		new Thread(this,"DataServer").start();

		//open databases except the cycle by cycle source
		for (int i=0; i < dataSource.length;i++) 
			if(i != 20) dataSource[i].open(i);

		initSetupDB(reportClient);
		
		//open Cycle by Cycle dbs
		dataSourceOpenCBCdbs();
	}

	String[] getTypes(){
		return databaseType;
	}
	
	String getDSName(int db)
	{
		return dataSource[db].getDBName(db);
	}
	
	boolean databaseIsAlive(int db) {
		// In demo mode every database reports as alive.
		return MlanDac.get().getDemoMode() || dataSource[db].databaseConnected(db);
	}
	
	
	// Database actions ----------------------------------------------------
	public void addDatabaseActionListener(DatabaseActionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Walks every blender record of db 0 without posting actions and opens its cycle by cycle
	 * database. Database 0 must already be open.
	 */
	private void dataSourceOpenCBCdbs() {
		final BlenderKey key = new BlenderKey();
		final BlenderData data = new BlenderData();
		
		final SessionId sessionId = openSession(reportClient, 0);
		// open the cycle by cycle database of every blender record
		for (int result = processRequest(sessionId, 0, DatabaseMethod.FIRST, key, data, false);
				result == 0;
				result = processRequest(sessionId, 0, DatabaseMethod.NEXT, key, data, false) ) {

			cbcSourceListener.get(0).openCycleByCycleDB(key, data);
		}
		closeSession(sessionId);
	}

	/**
	 * Only modifications to the blender database (0) are passed on, so the key and data there are
	 * always Blender types.
	 */
	private void dataSourceCheckCBCDatabase(final DatabaseAction action) {
		if(action.getDatabaseCode() == 0 && action.getMethod().isModification()) {
			final BlenderKey key = (BlenderKey)action.getKey();
			final BlenderData data = (BlenderData)action.getData();
			cbcSourceListener.get(0).blenderDBActionPerform(key, data, action.getMethod());
		}
		
	}
	void removeDatabaseActionListener(DatabaseActionListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/* 
	 * This thread notifies the listeners of the posted database actions
	 * and drops sessions that timed out.
	 */
	@Override
	public void run() {
		dataServerThread = Thread.currentThread();
		final ThreadMonitor threadMonitor = MlanDac.getThreadMonitor();
		threadMonitor.addThread(new ThreadInfo(1002));

		G2Server.debug.println("[" + dataServerThread.getName() + "] Thread Start.");

		// Waits at most an hour or until an action is posted, so timed-out sessions are dropped at
		// most an hour late.
		while (!Thread.currentThread().isInterrupted()) {
			
			threadMonitor.checkIn();
			
			synchronized (dataServerLock) {
				try {
					// an action posted while the last ones were handed out has already notified
					if (listenersQueue.isEmpty())
						dataServerLock.wait(G2Constants.ONE_HOUR);
				} catch (InterruptedException e) { Thread.currentThread().interrupt(); continue;}
			}
			
			// listen to all the actions
			while (!listenersQueue.isEmpty()) {
				 DatabaseAction action;

				synchronized (listenersQueue) { action = listenersQueue.remove(0); }

				// notify the listeners
				final DatabaseActionEvent event = new DatabaseActionEvent(this, action);

				final ArrayList<DatabaseActionListener> copy;
				synchronized (listeners) { copy = new ArrayList<DatabaseActionListener>(listeners); }
				for( final DatabaseActionListener listener : copy ) {
					listener.dbAction(event);
				}

				//check if need to sync up CBC databases
				dataSourceCheckCBCDatabase(action);

			}

			// release the sessions that timed out.
			synchronized(sessions) {
			final long currentTime = System.currentTimeMillis();
			// Drops sessions untouched for over an hour (3600000 ms).
			sessions.removeIf(s -> currentTime - s.timeStamp > G2Constants.ONE_HOUR);
			}
		}
		threadMonitor.remThread();
		G2Server.debug.println("[" + dataServerThread.getName() + "] Thread Stop.");
	}

	/**
	 * Adds the default setup records directly to the setup source, with no privilege check and no
	 * posted action. The same key and data objects are reused, and init() clears the data before
	 * each value is set.
	 */
	private void initSetupDB(final RemoteClientId client)
	{
		// Add the default values of the setup records
		final DataSource source = dataSource[7];
		final SetupKey skey = new SetupKey();
		final SetupData sdata = new SetupData();
		skey.setId(1);
		sdata.init();
		sdata.setInt(0);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(2);
		sdata.init();
		sdata.setInt(0);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(3);
		sdata.init();
		sdata.setInt(0);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(4);
		sdata.init();
		sdata.setInt(0);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(5);
		sdata.init();
		sdata.setL(0L);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(6);
		sdata.init();
		sdata.setB(true);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(9);
		sdata.init();
		sdata.setInt(0);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(16);
		sdata.init();
		sdata.setB(true);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(12);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(17);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		// Populate Currency
		skey.setId(18);
		sdata.init();
		sdata.setS("USD");
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(19);
		sdata.init();
		sdata.setInt(30);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(21);
		sdata.init();
		sdata.setInt(30);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(28);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(29);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(30);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(31);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(32);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(33);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(36);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(38);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(42);
		sdata.init();
		sdata.setInt(2);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(40);
		sdata.init();
		sdata.setInt(3);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(46);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(48);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(49);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(50);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(51);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);
		skey.setId(52);
		sdata.init();
		sdata.setB(false);
		source.processRequestExecute(client, 7, DatabaseMethod.ADD, skey, sdata);

	}
 
 synchronized void postDatabaseAction(final DatabaseAction action) {
	 // The action is appended to the queue of each listed client and
	 // handed to the server thread for the listeners.

	 if ( action == null ) return;

	 try {
		 // Add the action to each queue. The action is reference shared
		 // by all of the queues.
		 final long time = System.currentTimeMillis();
		 
		 for ( int i = 0; i < clientQueues.length; i++ ) {

			 /*- Note that action is only stored in the queue
       - of a client that is listed and was opened as a timed client.
      -*/
			 if ( ( clientKeys[i] != 0L ) && ( clientKeys[i] != NO_ACTIONS ) ) {
				 DatabaseAction[] queue = clientQueues[i];

				 /*- This clients database action queue may not have been created.
	    							 If this is the case, create it.
				 -*/
				 if ( queue == null ) queue = new DatabaseAction[10];

				 /*- if the queue holds more than FILLED_QUEUE entries and the oldest
	    -entry (entry 0) is older than the timeout, the client is removed.
				 -*/
				 // Count non-null elements in the queue.
				 int actions = 0;

				 // Entries are contiguous from index 0, since getNextAction shifts them left, so
				 // the first null is the count.
				 while ( ( actions < queue.length ) && ( queue[actions] != null ) ) {
					 if ( actions == FILLED_QUEUE ) {
						 if ( ( time - queue[0].getTimeStamp() ) > G2Constants.ONE_HOUR ) {
							 Arrays.fill(queue, null);
							 clientKeys[i] = 0L;
							 G2Server.err.println( new Date() + ":Removing inactive client: " + i );
						 }
					 }

					 actions++;
				 }

				 // An unlisted client keeps no queue and receives no further actions.
				 if ( clientKeys[i] == 0L ) { clientQueues[i] = null; continue; }

				 // If all the elements in the queue are actions, this queue needs to expand.

				 if ( actions == queue.length ) queue = Arrays.copyOf(queue, 2*queue.length);

  				/*- actions is now the first null entry in the queue.
  						-*/
				 queue[actions] = action;
				 // Stored back because the queue may be newly created or replaced by a larger
				 // copy.
				 clientQueues[i] = queue;
			 }
		 }

		 synchronized (listenersQueue) { listenersQueue.add( action ); }

		 // Two separate wakeups: dataServerLock wakes the server thread for the listeners, and
		 // notifyAll on this wakes clients blocked in getNextAction.
		 synchronized ( dataServerLock ) { dataServerLock.notifyAll(); } // let the server thread know

		 notifyAll();
	 } catch ( final ArrayIndexOutOfBoundsException e ) {
		 G2Server.debug.println( "(DataServer:addToActionQueue):" );
		 e.printStackTrace( G2Server.debug );
	 }
 }

 /**
  * An id passes only while its key equals the slot's current key, so an id whose slot was closed
  * (key 0) or reopened with a different key is rejected.
  */
 private boolean validateClient(final RemoteClientId client) {
	 return client != null && client.id >= 0 &&
			 client.id < clientKeys.length &&
			 client.id < clientQueues.length &&
			 client.clientKey == clientKeys[client.id];
 }

 // Clients -------------------------------------------------------------
 synchronized void closeConnection(final RemoteClientId client) {
	 if(validateClient(client)) {
		 // Unlist the clients queue.
		 if(client.id < clientQueues.length) {
			 if(clientQueues[client.id] != null) {
				 for(int i = 0; i < clientQueues[client.id].length; i++)
					 clientQueues[client.id][i] = null;

				 // close any sessions that a client may have left open
				 if (client instanceof SessionId)
					 closeSession((SessionId)client);
			 }

			 clientQueues[client.id] = null;
		 }

		 clientKeys[client.id] = 0L;
		 // Wakes any getNextAction waiter for this id, which then sees the cleared key and returns
		 // null.
		 notifyAll();
	 }
 }

 public void closeSession(final SessionId sessionid) {
	 if(sessionid != null) {
		 synchronized (sessions) {
			 final Session session = findSession(sessionid);
			 if (session != null){
				 sessions.remove(session);
			 }
		 }
	 }
 }

 /*- If the id is still validated, return the next action on the client's
	database action queue. If the queue is empty and block is set, wait until a
	new action is placed on the queue. If the client queue has been
	invalidated, then return null. When the database server is
	shutting down, this method throws an exception to let the
	clients know the server is down.
 -*/
 synchronized DatabaseAction getNextAction(final RemoteClientId client, final boolean block) throws RemoteException {
	 // Returns null for an invalid id. While blocking, it keeps waiting as long as the key still
	 // matches and the queue is empty. A close clears the key and ends the wait with null; a
	 // shutdown throws RemoteException.
	 if(!validateClient(client)) return null;
	 try {
		 while (clientKeys[client.id] == client.clientKey &&
				 (clientQueues[client.id] == null || clientQueues[client.id][0] == null) ) {
			 if(!block) return null;
			 wait();
			 if(shutdown) throw new RemoteException();
		 }
		 if(clientKeys[client.id] == client.clientKey) {
			 final DatabaseAction[] queue = clientQueues[client.id];
			 final DatabaseAction action = queue[0];

			 int i;
			 // Removes the head by shifting left: [a, b, c, null] returns a and leaves [b, c,
			 // null, null].
			 for (i = 1; i < queue.length && queue[i] != null; i++)
				 queue[i - 1] = queue[i];
			 queue[i - 1] = null;
			 return action;
		 }
	 } catch (final ArrayIndexOutOfBoundsException e) { }
	 catch (final InterruptedException e) { G2Server.err.println("client interrupted " + client); }
	 return null;
 }

 synchronized RemoteClientId openConnection(final boolean timed) {
	 int availableId = 0;


	 while (availableId < clientKeys.length && clientKeys[availableId] != 0L) availableId++;

	 // All slots in use: both arrays double, e.g. 10 to 20, and the new client takes the first new
	 // slot.
	 if (availableId == clientKeys.length) {
		 final int size = 2 * availableId;
		 clientKeys = Arrays.copyOf(clientKeys, size);
		 clientQueues = Arrays.copyOf(clientQueues, size);
	 }

	 // An untimed client gets NO_ACTIONS as its key, so no actions
	 // are queued for it.
	 clientKeys[availableId] = (timed ? System.currentTimeMillis() : NO_ACTIONS);

	 return new RemoteClientId(availableId, clientKeys[availableId]);
 }

 /**
  * Opens a new session on the given database
  *
  * @param client Valid client for this session
  * @param db The database to be opened in this session.
  * @return A valid session id or null if the session could not be opened.
  */
 public SessionId openSession(final RemoteClientId client, final int db) {
	 // Sessions are only accepted for ids 0 to 122.
	 if(db >= 0 && db <= 122) {
		 if(validateClient(client)) {
			 final Session session = new Session(client, db);

			 synchronized (sessions) { sessions.add(session); }

			 return new SessionId(session);
		 }
	 }
	 return null;
 }

 /**
  * Searches for the given session in the current sessions.
  * @param session The id of the open session to search for.
  * @return The matching session if it exists, otherwise null.
  */
 private Session findSession(final SessionId session) {
	 synchronized(sessions) {
		 for (final Session s : sessions)
			 if (s.clientId.id == session.id &&
					 s.clientId.clientKey == session.clientKey &&
					 s.sessionKey == session.sessionKey &&
					 s.db == session.db)
				 return s;
	 }
	 return null;
 }

 /**
  * Maps a request's database id to its source: 381 goes to slot 22, 124 to 379 to slot 20 (cycle
  * by cycle), 22 to 122 to slot 19, and ids up to 19 to their own slot. For example, db 200
  * resolves to dataSource[20]. Ids 20, 21, 123, 380 and above 381 get null, which callers report
  * as -1.
  */
 private DataSource findDataSource(final int db) {
	 DataSource source = null;
	 if(db == Database.SHADOWBLENDER_MYSQL)
		 source = dataSource[22];
	 else if(db >= 124 && db <= 379 )
		 source = dataSource[20];
	 else if(db >= 22 && db <= 122 )
		 source = dataSource[19];
	 else if(db <= 19)
		 source = dataSource[db];
	 return source;
 }

 // Request processing --------------------------------------------------
 public int clientRequest(final RemoteClientId client, final int db,
		 final DatabaseMethod method, final dac.data.Key key,
		 final dac.data.Data data, final boolean postAction) {
	 // Db 0 always goes to the SB server and db 10 to the security server. For db 7 the key must
	 // be a SetupKey: ids 8, 10, 11, 13, 14 and 15 on update go to AIMS, id 7 with any method to
	 // security, ids 12 and 16 on update to the SB server, and id 21 on update to the activity
	 // logger. Everything else is processed here.
	 switch(db) {
	 case 0:
		 return MlanDac.getSBServer().processRequest(client, db, method, key, data, postAction);
	 case 7:
		 final long setupId = ((SetupKey) key).getId();
		 if((setupId == 15L ||
				 setupId == 14L ||
				 setupId == 8L ||
				 setupId == 11L ||
				 setupId == 10L ||
				 setupId == 13L) && method.isUpdate())
			 return MlanDac.get().getAIMSServer().processRequest(client, db, method, key, data, postAction);
		 else if (setupId == 7L)
			 return MlanDac.get().getSecurityServer().processRequest(client, db, method, key, data, postAction);
		 else if((setupId == 12L ||
				 setupId == 16L) && method.isUpdate())
			 return MlanDac.getSBServer().processRequest(client, db, method, key, data, postAction);
		 else if (setupId == 21L && method.isUpdate())
			 return MlanDac.getActivityLogger().processRequest(client, db, method, key, data, postAction);
		 // otherwise, this can be handled as usual
		 break;
	 case 10:
		 return MlanDac.get().getSecurityServer().processRequest(client, db, method, key, data, postAction);
	 default:
		 break;
	 }

	 return processRequest(client, db, method, key, data, postAction);
 }


 /**
  * Returns -6 for an invalid client, -7 without privilege (0 for add, update and write, 1 for
  * delete) and -1 for an unmapped db. Otherwise it returns the source's result. Only a successful
  * modification with postAction set is posted to clients and listeners.
  */
 public int processRequest(final RemoteClientId client, final int db, 
		 final DatabaseMethod method, final dac.data.Key key,
		 final dac.data.Data data, final boolean postAction) {
	 if(!validateClient(client)) return -6;

	 final SecurityServer secureServer = MlanDac.get().getSecurityServer();

	 // Is the user allowed the privilege to modify (add, update & delete) records?
	 switch(method) {
	 case ADD:
	 case UPDATE:
	 case WRITE:
		 if (!secureServer.hasPrivilege(client, 0L)) return -7;
		 break;
	 case DELETE:
		 if (!secureServer.hasPrivilege(client, 1L)) return -7;
		 break;
	 default:
		 break;
	 }

	 // look up the data source responsible for the database
	 final DataSource source = findDataSource(db);
	 if(source == null) return -1;

	 final int result = source.processRequestExecute(client, db, method, key, data);

	 if(result == 0 && postAction && method.isModification())
		 postDatabaseAction(new DatabaseAction(db, method, key, data, client));

	 return result;
 }

 public <K extends Key,D extends Data> QueryResult<K,D> multiRequest(final RemoteClientId client, final int db, 
		 final DatabaseMethod method, final GenericFilter<K,D> filter) {
	 if(!validateClient(client)) return new QueryResult<K,D>(-6);

	 final DataSource source = findDataSource(db);
	 if(source == null) return new QueryResult<K,D>(-1);

	 return source.processMultiRequest(client, db, method, filter);
 }

 // Session processing --------------------------------------------------
 /**
  * Scrolls through the records of the provided database.
  * @param client The id of the session
  * @param db The database on which the request should be performed
  * @param method The command to be executed. Only those methods that do 
  * 							not change the current position inside the database
  * 							can be used in this request.
  * @param key The key to be passed to the operation
  * @param data The data to be passed to the operation
  * @return 0 if the execution was successful. If 1, the database contains
  * 					no (more) data. NegativeInts indicate errors.
  */
 int processSessionRequest(final SessionId client, final Database db, final DatabaseMethod method, final dac.data.Key key, final dac.data.Data data) {
	 //no privilege requirements needed to scroll through records
	 final Session session = findSession(client);
	 if(session == null) return -9;
	 int index = sessions.indexOf(session);

	 // sessionLock serializes all scrolling, so two sessions never move through the databases at
	 // the same time.
	 synchronized(sessionLock) {
		 switch(method) {
		 case FIRST:
			 if(!db.first(key, data)) {
				 return 1;
			 }
			 session.ptr = 0;
			 break;
		 case NEXT: {
			 if(index < 0) return 1;
			 if(!db.next(key, data, session.ptr + 1))
				 return 1;
			 session.ptr++;
			 session.timeStamp = System.currentTimeMillis();
			 break;
		 }
		 case GET_NEXT: {
			 final long ptr = db.getNext(key, data);
			 if(ptr == -1) return 1;
			 session.ptr = ptr;
			 break;
		 }
		 case GET: {
			 final long ptr = db.find(key, data, false);
			 if(ptr == -1) return -4;
			 session.ptr = ptr;
			 break;
		 }
		 default:
			 // Any unsupported or data modiying operation will be rejected
			 // here.
			 return -2;
   	
		 }

		 session.timeStamp = System.currentTimeMillis();
		 return 0;
	 }
 }

 int specialReportRequest(final SessionId session, final CachedReport cached, final DatabaseMethod method, final dac.data.Key key, final dac.data.Data data) {
	 if(!validateClient(session)) return -6;

	 return SpecialReportHandler.specialReportRequest(this, session, cached, method, key, data);
 }
 // Auxiliary -----------------------------------------------------------
	
	/*- This method makes sessions aware of a record addition to
		the database db, so that they can adjust their current ptr value accordingly.
	-*/
 void insertRecord(final long memPtr, final int db) { 
	 synchronized(sessions) {
		 for (final Session session : sessions) {
			 if (session.db == db)
				 if (session.ptr >= memPtr) {
					 session.ptr++;
				 }
		 }
	 }
 }
	
	/*- This method makes sessions aware of a record deletion in
		the database db, so that they can adjust their current ptr value accordingly.
	-*/
 void deleteRecord(final long memPtr, final int db) { 
	 synchronized(sessions) {
		 for (final Session session : sessions)
			 if (session.db == db)
				 if (session.ptr >= memPtr)
					 session.ptr--;
	 }
 }

	
 // Special Reports -----------------------------------------------------

 synchronized CachedReport wolinewsb(final long start, final long stop, 
		 final SpecialReportLineRecord[] lines,
		 final boolean showPercent, 
		 final int startOffset, final int stopOffset, final boolean useOffsets) {

	 return SpecialReportHandler.wolinewsb(this, reportClient, mlanDataHome, start, stop, lines, showPercent, startOffset, stopOffset, useOffsets);
 }

 // Retrieval Time listener ---------------------------------------------
 @Override
 public void retrieved(final RetrievalTimeEvent event) {
	 // Runs only when the event's flag is set, purging archived cycle by cycle data for every
	 // blender record.
	 if(!event.getFlag()) return;

	 final BlenderKey key = new BlenderKey();
	 final BlenderData data = new BlenderData();
	 for (int result = processRequest(reportClient, 0, DatabaseMethod.FIRST, key, data, false);
				result == 0;
				result = processRequest(reportClient, 0, DatabaseMethod.NEXT, key, data, false) ) {
		 cbcSourceListener.get(0).purgeArchiveCBCDB(key, data);
	 }
 }

 /**
  * The shutdown flag is set before the wakeup, so every waiting getNextAction sees it and throws
  * RemoteException. Interrupting the server thread ends its loop.
  */
 synchronized void shutDown() {
	 // Close DAC Servers
	 	for(final DataSource source : dataProviders) source.shutdown();
	 	dataProviders.clear();

	 // Exit server thread and alert clients
	 shutdown = true;
	 dataServerThread.interrupt();
	 notifyAll();
 }

 RecordSet specialReportLine(final RemoteClientId client, final int tableId, final DatabaseMethod method, final long start, final long stop, final int maxRecords) {
	 return SpecialReportHandler.specialReportLine(this, client, tableId, method, start, stop, maxRecords);
 }
}
