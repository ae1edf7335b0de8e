/*
 * Serves the server's numbered tables from local Pds files in one data directory, keeping one
 * Database field per table that open fills in and tableToDatabase looks up. Single-record calls go
 * through processRequestExecute, which locks the table's Database and either passes session calls
 * to the DataServer or runs the operation itself, telling the server the record position of each
 * insert and delete. Multi-record queries open a session, walk the table with GET_NEXT and then
 * NEXT, and filter the records in memory. upgradeDatabase first converts "G2 1.0.5" B-tree files
 * into Pds format, then raises the record layout one version per pass until the file header
 * matches the current Key and Data classes. In demo mode, open and databaseConnected use
 * "demo"-prefixed file names, while upgrades use the plain names.
 */
package dac.servers;

import dac.data.AIMSData;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AIMSKey;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BTree;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Key;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.LineData;
import dac.data.LineHistoryData;
import dac.data.LineHistoryKey;
import dac.data.LineKey;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.Pds;
import dac.data.PdsHeader;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SchedReportData;
import dac.data.SchedReportKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.reports.Rdb;
import dac.reports.ReportHeader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DataSourcePds implements DataSource {
	private static final String BLENDER_FILENAME = "Blender";
	private static final String GATEWAY_FILENAME = "Gateway";
	private static final String GENERAL_MATERIAL_FILENAME = "GeneralMaterial";
	private static final String LINE_FILENAME = "Line";
	private static final String LINE_RECIPE_FILENAME = "LineRecipe";
	private static final String MATERIAL_USAGE_FILENAME = "MaterialUsage";
	private static final String RETRIEVAL_TIME_FILENAME = "RetrievalTime";
	private static final String WSB_RECIPE_FILENAME = "WSBRecipe";
	private static final String SETUP_FILENAME = "Setup";
	private static final String LANGUAGE_FILENAME = "Language";
	private static final String SECURITY_FILENAME = "Security";
	private static final String AIMS_FILENAME = "AIMS";
	private static final String SUPPLIER_FILENAME = "Supplier";
	private static final String AIMS_HISTORY_FILENAME = "AIMSHistory";
	private static final String ACTIVITY_FILENAME = "Activity";
	private static final String FILTER_FILENAME = "Filter";
	private static final String INVENTORY_FILENAME = "Inventory";
	private static final String LINE_HISTORY_FILENAME = "LineHistory";
	private static final String LAYER_HISTORY_FILENAME = "LayerHistory";
	private static final String SCHED_REPORT_FILENAME = "ScheduledReports";
	private static final String SHADOW_BLENDER_FILENAME = "ShadowBlender";
	private Database blender;
	private Database generalMaterial;
	private Database line;
	private Database lineRecipe;
	private Database materialUsage;
	private Database retrievalTime;
	private Database wsbRecipe;
	private Database setup;
	private Database language;
	private Database security;
	private Database aims;
	private Database supplier;
	private Database aimsHistory;
	private Database activity;
	private Database filter;
	private Database inventory;
	private Database lineHistory;
	private Database layerHistory;
	private Database schedReports;
	/**
	 * Report databases indexed by table id minus 22. A null entry, or one that cannot be opened,
	 * makes tableToDatabase return null for that id.
	 */
	private Rdb[] reportDB;
	private ReportHeader[] report;
	private String pdsDataHome;
	/**
	 * Stays empty unless demo mode is on, and is prepended to every file name that open and
	 * databaseConnected use.
	 */
	private String demoPrefix = "";
	/**
	 * Receives the insert and delete notifications and runs every session request.
	 */
	private final DataServer dbServer;

	DataSourcePds(DataServer dbServer, String pdsDataHome, boolean demo) {
		this.dbServer = dbServer;
		this.pdsDataHome = pdsDataHome;
		if (demo) {
			demoPrefix = "demo";
		}
		// 100 slots cover table ids 22 through 121 in tableToDatabase, and reportDB is sized to
		// match report.
		report = new ReportHeader[100];
		reportDB = new Rdb[report.length];
	}

	/**
	 * This method returns the appropriate description for the Data Source
	 * 
	 * @see dac.servers.DataSource#getDescription()
	 */
	@Override
	public String getDescription() {
		return "LOCAL";
	}

	/**
	 * This method opens the appropriate files for the database being set up.
	 * 
	 * @see dac.servers.DataSource#open(int)
	 */
	@Override
	public boolean open(int databaseId) {
		// Each case builds a Pds over the prefixed file with that table's key and data classes.
		// Ids with no case, such as 1, 19, 20 and 22, change nothing, and the method returns true
		// whatever the id.
		switch (databaseId) {
		case 0:
			blender = new Pds(pdsDataHome, demoPrefix
					+ BLENDER_FILENAME, BlenderKey.class, BlenderData.class);
			break;
		case 2:
			generalMaterial = new Pds(pdsDataHome, demoPrefix
					+ GENERAL_MATERIAL_FILENAME, GeneralMaterialKey.class,
					GeneralMaterialData.class);
			break;
		case 3:
			line = new Pds(pdsDataHome, demoPrefix
					+ LINE_FILENAME, LineKey.class, LineData.class);
			break;
		case 4:
			lineRecipe = new Pds(pdsDataHome, demoPrefix
					+ LINE_RECIPE_FILENAME, LineRecipeKey.class,
					LineRecipeData.class);
			break;
		case 5:
			materialUsage = new Pds(pdsDataHome, demoPrefix
					+ MATERIAL_USAGE_FILENAME, MaterialUsageKey.class,
					MaterialUsageData.class);
			break;
		case 6:
			retrievalTime = new Pds(pdsDataHome, demoPrefix
					+ RETRIEVAL_TIME_FILENAME, RetrievalTimeKey.class,
					RetrievalTimeData.class);
			break;
		case 7:
			setup = new Pds(pdsDataHome, demoPrefix
					+ SETUP_FILENAME, SetupKey.class, SetupData.class);
			break;
		case 8:
			wsbRecipe = new Pds(pdsDataHome, demoPrefix
					+ WSB_RECIPE_FILENAME, WSBRecipeKey.class,
					WSBRecipeData.class);
			break;
		case 9:
			language = new Pds(pdsDataHome, demoPrefix
					+ LANGUAGE_FILENAME, LanguageKey.class, LanguageData.class);
			break;
		case 10:
			security = new Pds(pdsDataHome, demoPrefix
					+ SECURITY_FILENAME, SecurityKey.class, SecurityData.class);
			break;
		case 11:
			aims = new Pds(pdsDataHome, demoPrefix
					+ AIMS_FILENAME, AIMSKey.class, AIMSData.class);
			break;
		case 12:
			supplier = new Pds(pdsDataHome, demoPrefix
					+ SUPPLIER_FILENAME, SupplierKey.class, SupplierData.class);
			break;
		case 13:
			aimsHistory = new Pds(pdsDataHome, demoPrefix
					+ AIMS_HISTORY_FILENAME, AIMSHistoryKey.class,
					AIMSHistoryData.class);
			break;
		case 14:
			activity = new Pds(pdsDataHome, demoPrefix
					+ ACTIVITY_FILENAME, ActivityKey.class, ActivityData.class);
			break;
		case 15:
			filter = new Pds(pdsDataHome, demoPrefix
					+ FILTER_FILENAME, FilterKey.class, FilterData.class);
			break;
		case 16:
			inventory = new Pds(pdsDataHome, demoPrefix
					+ INVENTORY_FILENAME, InventoryKey.class, InventoryData.class);
			break;
		case 17:
			lineHistory = new Pds(pdsDataHome, demoPrefix
					+ LINE_HISTORY_FILENAME, LineHistoryKey.class, LineHistoryData.class);
			break;
		case 18:
			layerHistory = new Pds(pdsDataHome, demoPrefix
					+ LAYER_HISTORY_FILENAME, LayerHistoryKey.class, LayerHistoryData.class);
			break;
		// The scheduled-report file is built under id 21, while tableToDatabase returns this field
		// for id 19.
		case 21:
			schedReports = new Pds(pdsDataHome, demoPrefix
					+ SCHED_REPORT_FILENAME, SchedReportKey.class, SchedReportData.class);
			break;
		}
		return true;
	}

	/**
	 * Report ids 22 to 121 are tried first and opened on first use. Fixed ids return the field
	 * that open set, so a table that was never opened gives null, and so does any id with no case.
	 */
	private Database tableToDatabase(int table) {
		if (table >= 22 && table < 122) {
			Database retVal = reportDB[table - 22];
			// If a report database is missing or cannot be opened, control drops to the switch.
			// Ids 22 to 121 have no case there, so the result is null.
			if (retVal != null && (retVal.isOpen() || retVal.open())) {
				return retVal;
			}
		}
		switch (table) {
		case 0:
			return blender;
		case 2:
			return generalMaterial;
		case 3:
			return line;
		case 4:
			return lineRecipe;
		case 5:
			return materialUsage;
		case 6:
			return retrievalTime;
		case 7:
			return setup;
		case 8:
			return wsbRecipe;
		case 9:
			return language;
		case 10:
			return security;
		case 11:
			return aims;
		case 12:
			return supplier;
		case 13:
			return aimsHistory;
		case 14:
			return activity;
		case 15:
			return filter;
		case 16:
			return inventory;
		case 17:
			return lineHistory;
		case 18:
			return layerHistory;
		case 19:
			return schedReports;
		default:
			return null;
		}
	}

	/**
	 * This method processes the latest request to modify the data set.
	 * 
	 * @see dac.servers.DataSource#processRequestExecute(RemoteClientId, int,
	 *      DatabaseMethod, Key, Data)
	 */
	@Override
	public int processRequestExecute(RemoteClientId clientId, int table,
			DatabaseMethod method, Key key, Data data) {
		// The shadow blender id is turned away with -1 before any lookup, the same code an unknown
		// table gets.
		if (table == Database.SHADOWBLENDER_MYSQL) {
			return -1;
		}
		Database database = tableToDatabase(table);
		if (database == null) {
			return -1;
		}
		// Session calls keep their cursor state in the DataServer, so only the lock and the
		// hand-off happen here, and any result they return is passed back unchanged.
		if (clientId instanceof SessionId) {
			final SessionId sId = (SessionId) clientId;
			// The table is locked as for one-shot calls, so a session's read never meets another
			// thread's open file.
			synchronized (database) {
				return dbServer.processSessionRequest(sId, database, method, key, data);
			}
		} else {
			// One-shot return codes: 0 for success, 1 when FIRST or GET_NEXT finds no record, -2
			// for an unsupported method, -3 for a failed insert, -4 for a missing key on DELETE,
			// GET or UPDATE, -5 for a failed write, and the count itself for GET_RECORD_COUNT.
			try {
				synchronized (database) {
					long recordPosition;
					switch (method) {
					case ADD:
						recordPosition = database.insert(key, data);
						if (recordPosition == -1L) {
							return -3;
						}
						// This is reached only after a successful insert, so the server is never
						// given a position of -1.
						dbServer.insertRecord(recordPosition, table);
						break;
					case DELETE:
						recordPosition = database.delete(key);
						if (recordPosition == -1L) {
							return -4;
						}
						dbServer.deleteRecord(recordPosition, table);
						break;
					case FIRST:
						if (!database.first(key, data)) {
							return 1;
						}
						break;
					case GET:
						if (database.find(key, data, false) == -1L) {
							return -4;
						}
						break;
					case GET_RECORD_COUNT:
						// The long count is cast to int before it is returned.
						return (int) database.getRecordCount();
					case NEXT:
						// NEXT is refused here and works only through a session, which is how
						// processMultiRequest calls it.
						return -2;
					case GET_NEXT:
						if (database.getNext(key, data) == -1L) {
							return 1;
						}
						break;
					case UPDATE:
						// GET and UPDATE differ only in the flag passed to find.
						if (database.find(key, data, true) == -1L) {
							return -4;
						}
						break;
					case WRITE:
						// The count before and after the write shows whether a record was added or
						// replaced. For example, 10 before and 11 after notifies the server as an
						// insert; 10 before and 10 after notifies nothing.
						long oldSize = database.getRecordCount();
						recordPosition = database.write(key, data);
						if (recordPosition == -1L) {
							return -5;
						}
						if (oldSize < database.getRecordCount()) {
							dbServer.insertRecord(recordPosition, table);
						}
						break;
					default:
						return -2;
					}
				}
				// This is reached only after a case breaks; every case that returns early does so
				// inside the lock.
				return 0;
			} catch (final IOException ioe) {
				G2Server.debug.println(
						"(DataServer:processRequest(int,int,Key,Data,boolean)):");
				ioe.printStackTrace(G2Server.debug);
			}
		}
		return -99;
	}

	/**
	 * This method processes the latest request to modify multiple records in
	 * the data set.
	 * 
	 * @see dac.servers.DataSource#processMultiRequest(RemoteClientId, int,
	 *      DatabaseMethod, GenericFilter)
	 */
	@Override
	public <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(
			RemoteClientId clientId, int table, DatabaseMethod method,
			GenericFilter<K, D> filter) {
		final QueryResult retVal = new QueryResult<>(0);
		// The cursor works on copies, so the filter's own key and data are never overwritten by
		// the records read.
		Key key = filter.getKey().copy();
		Data data = filter.getData().copy();
		final int filterSize = filter.getSize();
		int noRecords = 0;
		// The session is closed after the switch on every normal path, including unsupported
		// methods. An exception from processRequest or satisfies would skip the close.
		SessionId sId = dbServer.openSession(clientId, table);
		switch (method) {
		case GET_MULTIPLE_RECORDS:
			// Reading stops at the first nonzero result or once filterSize matches are collected.
			// With filterSize 2 and records A, B and C matching, A and C are kept, then one more
			// NEXT reads D before the loop test ends the walk.
			int result = dbServer.processRequest(sId, table,
					DatabaseMethod.GET_NEXT, key, data, false);
			while (result == 0
          && noRecords < filterSize) {
				if (((GenericFilter) filter).satisfies(key, data)) {
					// Copies are stored because key and data are refilled in place by each NEXT.
					retVal.add(key.copy(), data.copy());
					noRecords++;
				}

				result = dbServer.processRequest(sId, table,
						DatabaseMethod.NEXT, key, data, false);
			}
			break;
		// The whole table is walked and filterSize is ignored, so noRecords is the full match
		// count.
		case GET_RECORD_COUNT:
			result = dbServer.processRequest(sId, table, DatabaseMethod.GET_NEXT,
					key, data, false);
			while (result == 0) {
				if (((GenericFilter) filter).satisfies(key, data)) {
					noRecords++;
				}
				result = dbServer.processRequest(sId, table, DatabaseMethod.NEXT,
						key, data, false);
			}
			break;
		default:
			// Unsupported methods report -2 with no records, but the session is still opened and
			// closed.
			retVal.result = -2;
			break;
		}
		dbServer.closeSession(sId);
		retVal.noRecords = noRecords;
		return retVal;
	}

	/**
	 * This method upgrades the database to a new version if it is at an older
	 * version.
	 * 
	 * @see dac.servers.DataSource#upgradeDatabase(int)
	 */
	@Override
	public void upgradeDatabase(int table) {
		// The name is passed without the demo prefix, so the plain files are upgraded.
		upgradeDatabase(pdsDataHome, table, getDBName(table));
	}

	/**
	 * This method decides whether or not a given database is connected.
	 * 
	 * @see dac.servers.DataSource#databaseConnected(int)
	 */
	@Override
	public boolean databaseConnected(int table) {
		// Ids 1, 22 and 19 count as connected without any file check; every other id checks for
		// its prefixed file.
		return table == 1
				|| table == 22
				|| table == 19
				|| Pds.exists(DataSourcePds.this.pdsDataHome, demoPrefix + getDBName(table));
	}

	/**
	 * This method returns a string appropriate to the database presently being
	 * used.
	 * 
	 * @see dac.servers.DataSource#getDBName(int)
	 */
	@Override
	public String getDBName(int table) {
		// Ids 19 and 20, and any id above 22, get an empty name. Id 1 has a name but no case in
		// open.
		switch (table) {
		case 0:
			return BLENDER_FILENAME;
		case 1:
			return GATEWAY_FILENAME;
		case 2:
			return GENERAL_MATERIAL_FILENAME;
		case 3:
			return LINE_FILENAME;
		case 4:
			return LINE_RECIPE_FILENAME;
		case 5:
			return MATERIAL_USAGE_FILENAME;
		case 6:
			return RETRIEVAL_TIME_FILENAME;
		case 7:
			return SETUP_FILENAME;
		case 8:
			return WSB_RECIPE_FILENAME;
		case 9:
			return LANGUAGE_FILENAME;
		case 10:
			return SECURITY_FILENAME;
		case 11:
			return AIMS_FILENAME;
		case 12:
			return SUPPLIER_FILENAME;
		case 13:
			return AIMS_HISTORY_FILENAME;
		case 14:
			return ACTIVITY_FILENAME;
		case 15:
			return FILTER_FILENAME;
		case 16:
			return INVENTORY_FILENAME;
		case 17:
			return LINE_HISTORY_FILENAME;
		case 18:
			return LAYER_HISTORY_FILENAME;
		case 21:
			return SCHED_REPORT_FILENAME;
		case 22:
			return SHADOW_BLENDER_FILENAME;
		}
		return "";
	}

	/**
	 * Does nothing for the local data source.
	 * 
	 * @see dac.servers.DataSource#shutdown()
	 */
	@Override
	public void shutdown() {
	}

	/**
	 * This function opens the appropriate database(s) based on the version of
	 * the Pds implementation and upgrades them if necessary.
	 * 
	 * @param dataHome
	 *          the data repository directory location
	 * @param table
	 *          the Pds file being tested
	 * @param dbName
	 *          the name of part of the file we will modify
	 */
	private static void upgradeDatabase(String dataHome, int table,
			String dbName) {
		/* if there is nothing to upgrade */
		if (!Pds.exists(dataHome, dbName)) {
			return;
		}
		// Class names are built from the file name, so "Blender" gives dac.data.BlenderKey and
		// dac.data.BlenderData. Id 21's file name, "ScheduledReports", does not match its classes,
		// so they are set by hand.
		String keyClassName = "dac.data." + dbName + "Key";
		String dataClassName = "dac.data." + dbName + "Data";
		if (table == 21) {
			keyClassName = "dac.data.SchedReportKey";
			dataClassName = "dac.data.SchedReportData";
		}
		try {
			/* get the corresponding Key and Data classes for the database */
			Class<? extends Key> keyClass = Class.forName(keyClassName).asSubclass(Key.class);
			Class<? extends Data> dataClass = Class.forName(dataClassName).asSubclass(Data.class);
			// Format conversion runs first so that the header read next is in Pds layout. Its
			// exceptions end the upgrade through the catch below.
			convertDatabase(dataHome, dbName, keyClass, dataClass);
			/* read the upper version numbers from the file */
			final byte[] keyVersionBuffer = new byte[512];
			RandomAccessFile kraf = new RandomAccessFile(dataHome + "/" + dbName + ".key", "r");
			kraf.read(keyVersionBuffer);
			kraf.close();
      /* create the key and data */
			final Key key = keyClass.getDeclaredConstructor().newInstance();
			final Key nkey = keyClass.getDeclaredConstructor().newInstance();
			final Data data = dataClass.getDeclaredConstructor().newInstance();
			final Data ndata = dataClass.getDeclaredConstructor().newInstance();
			// Fresh instances report the current class versions, which are the targets the loop
			// climbs to.
			final int keyVer = key.getVersion();
			final int dataVer = data.getVersion();
			/* save versions in the PdsHeader object */
			final PdsHeader header = PdsHeader.create(keyVersionBuffer);
			/*
			 * This only happens during a fixed conversion
			 */
			if (key instanceof GeneralMaterialKey 
					&& keyVer == 3 && dataVer == 3) {
				// Setting the header to 3 makes both loop tests false, so a file whose classes are
				// at 3 and 3 is left as it is.
				header.setKeyVersion(3);
				header.setDataVersion(3);
			}
			int convCnt = 1;
			/*
			 * signal that records are being converted if version
			 * numbers are different
			 */
			if (header.getKeyVersion() < keyVer
					|| header.getDataVersion() < dataVer) {
				G2Server.out.println("Updating " + dbName
						+ " records from version "
						+ header.getKeyVersion());
			}
			// Each pass raises the stored version by exactly one. For example, a file at 5 with
			// classes at 7 takes two passes: 5 to 6, then 6 to 7.
			while (header.getKeyVersion() < keyVer
					|| header.getDataVersion() < dataVer) {
				File keyFile = new File(dataHome, dbName + ".key");
				File dataFile = new File(dataHome, dbName + ".data");
				final String keyDataFile = dbName + "KDconv";
				if (!keyFile.exists() || !dataFile.exists()) {
					G2Server.err.println(dbName
							+ " record conversion failed!");
					return;
				}
				/* rename the key and data files */
				File convKeyFile = new File(dataHome, keyDataFile + convCnt
						+ ".key");
				File convDataFile = new File(dataHome, keyDataFile + convCnt
						+ ".data");
				// If a target name already exists, it tries the next numbered name.
				while (convKeyFile.exists() || convDataFile.exists()) {
					convCnt++;
					convKeyFile = new File(dataHome, keyDataFile + convCnt
							+ ".key");
					convDataFile = new File(dataHome, keyDataFile + convCnt
							+ ".data");
				}
				// If either rename fails, the key file is moved back and the upgrade stops with
				// the header version unchanged.
				if (!keyFile.renameTo(convKeyFile) || !dataFile.renameTo(convDataFile)) {
					convKeyFile.renameTo(keyFile);
					G2Server.err.println(dbName
							+ " record conversion failed!");
					return;
				}
				// store the integer version of the key
				final int keyver = header.getKeyVersion();
				// convert key file
				final int kvNum = header.getKeyVersion() + 1;
				G2Server.out.println("Converting to version " + kvNum);
				// Both key and data are set to the key version, matching the old Pds, which is
				// also opened with the key version for both.
				key.setVersion(keyver);
				data.setVersion(keyver);
				final Pds old = new Pds(dataHome, keyDataFile + convCnt,
						keyClass, dataClass, keyver, keyver);
				final Pds nue = new Pds(dataHome, dbName, keyClass, dataClass,
						kvNum, kvNum);
				int cnt = 0;
				// Cases fall through: version 2 only rekeys AIMS history and version 4 only fixes
				// blender totals. Every other table, or a file at 3, ends in the plain copy under
				// 5 to 8.
				switch (keyver) {
				case 2:
					if (key instanceof AIMSHistoryKey) {
						// rekey to base on the received date.
						if (old.first(key, data)) {
							do {
								// Writes go through separate objects stamped with the new version,
								// while key and data keep the old version for reading the next old
								// record.
								nkey.copyFrom(key);
								nkey.setVersion(kvNum);
								ndata.copyFrom(data);
								ndata.setVersion(kvNum);
								((AIMSHistoryKey) nkey)
										.setDate(((AIMSHistoryData) ndata)
                               .getReceivedDate());
								nue.insert(nkey, ndata);
								cnt++;
							} while (old.next(key, data, cnt));
						}
						break;
					}
					/* fall through */
				case 3:
				case 4:
					if (key instanceof BlenderKey && keyver == 4) {
						// fix the batch totals in the blender
						if (old.first(key, data)) {
							do {
								nkey.copyFrom(key);
								nkey.setVersion(kvNum);
								ndata.copyFrom(data);
								ndata.setVersion(kvNum);
								// fix the totals
								BlenderData dt = ((BlenderData) ndata);
								for (int tag = 1; tag < 7; tag++) {
									if (!dt.getTagValue(tag).trim().equals("")) {
										// tag is assigned
										// change the total to the original
										for (int mat = 0; mat < 12; mat++) {
											if (dt.hasMatCode(mat)) {
												dt.setChangeTagTotal(
														dt.getLogTagTotal(tag, mat)
																- dt.getChangeTagTotal(
																tag, mat), tag, mat);
											}
										}
									}
								}
								nue.insert(nkey, ndata);
								cnt++;
							} while (old.next(key, data, cnt));
						}
						break;
					}
					/* fall through */
				case 5:
				case 6:
				case 7:
				case 8:
					// copy the records
					if (old.first(key, data)) {
						do {
							nkey.copyFrom(key);
							nkey.setVersion(kvNum);
							ndata.copyFrom(data);
							ndata.setVersion(kvNum);
							// fix some things
							if (key instanceof SecurityKey
									&& data instanceof SecurityData) {
								// The stored user id is trimmed before it is compared, and only
								// the "admin" record's privilege mask is overwritten.
								if (((SecurityKey) key).getUserId().trim()
										.equals("admin")) {
									// re-set the admin
									final SecurityData sData = (SecurityData) ndata;
									sData.setPrivilege(0x01FFFFFFFFFFFFFFl);
								}
							}
							nue.insert(nkey, ndata);
							cnt++;
						} while (old.next(key, data, cnt));
					}
					break;
				default:
					// Nothing is copied for an unknown version, but the loop still goes on and
					// rereads the header from the new file.
					G2Server.err.println("Key and Data versions are invalid.");
					break;
				}
				old.close();
				nue.close();
				// update the version numbers
				kraf = new RandomAccessFile(dataHome + "/" + dbName
						+ ".key", "rw");
				kraf.seek(0);
				kraf.read(keyVersionBuffer);
				header.setBytes(keyVersionBuffer);
				kraf.close();
				// The counter moves on so that the next pass starts its search after the name just
				// used.
				convCnt += 1;
			}
			return;
		} catch (Exception e) {
			// Any exception is logged and ends the upgrade, and files already renamed stay under
			// their new names.
			G2Server.debug.println("(DataServer.upgradeDatabase)");
			e.printStackTrace(G2Server.debug);
      return;
		}
	}

	/**
	 * Convert a database of one type to another
	 * 
	 * @param dbName
	 *          the name of the database to convert
	 */
	private static void convertDatabase(String dataHome, String dbName,
                                      Class<? extends Key> keyClass, Class<? extends Data> dataClass)
			throws ReflectiveOperationException, IOException {
		final byte[] buffer = new byte[512];
		RandomAccessFile kraf = new RandomAccessFile(dataHome + "/" + dbName + ".key", "r");
		kraf.seek(0);
		kraf.read(buffer);
		kraf.close();
		// The first 20 bytes of the key file, trimmed, give the file-format label.
		String fileType = (new String(buffer, 0, 20)).trim();
		int fileNumber = 1;
		String previousData = "";
		if (!fileType.equals("PDS 1.0.0")) {
			G2Server.out.println("Converting " + dbName + " DB,"
					+ fileType + "," + "PDS 1.0.0");
		}
		// Each pass handles one step of conversion, and the loop ends once the key file reports
		// "PDS 1.0.0".
		while (!fileType.equals("PDS 1.0.0")) {
			File keyFile = new File(dataHome, dbName + previousData + ".key");
			File dataFile = new File(dataHome, dbName + previousData + ".data");

			File oldKeyFile = new File(dataHome, dbName + "OLD" + fileNumber
					+ ".key");
			File oldDataFile = new File(dataHome, dbName + "OLD" + fileNumber
					+ ".data");
			// Missing files are logged and end the loop without an exception, so upgradeDatabase
			// still goes on to read the header.
			if (!keyFile.exists() || !dataFile.exists()) {
				// failed
				G2Server.err.println(dbName
						+ " database conversion failed.");
				break;
			}
			// Only "G2 1.0.5" files are copied into a new Pds. Other types are left in place.
			if (!fileType.equals("G2 1.0.5")) {
				throw new IOException(dbName + " database type " + fileType
						+ " cannot be converted.");
			}
			// rename the files
			keyFile.renameTo(oldKeyFile);
			dataFile.renameTo(oldDataFile);
			if (fileType.equals("G2 1.0.5")) {
				// The renamed files are read as a BTree, and its own key and data versions are
				// used for the new Pds. Records are therefore copied without any layout change,
				// and version raising is left to upgradeDatabase.
				BTree btree = new BTree(dataHome+"/"+dbName + "OLD" + fileNumber, 
				    keyClass, dataClass);
				btree.open();
				int keyver = btree.getKeyVersion();
				int dataver = btree.getDataVersion();
				final Pds pds = new Pds(dataHome, dbName, keyClass, dataClass,
						keyver, dataver);
				pds.create(true);
				// fill the key with data
				Key key = keyClass.getDeclaredConstructor().newInstance();
				key.setVersion(keyver);
				Data data = dataClass.getDeclaredConstructor().newInstance();
				data.setVersion(dataver);
				// port the data
				if (btree.first(key, data)) {
					pds.insert(key, data);
					while (btree.next(key, data)) {
						pds.insert(key, data);
					}
				}
				btree.close();
				pds.close();
      }
			// prepare to change if necessary again
			previousData = dbName + Integer.toString(fileNumber);
			fileNumber += 1;
			// The label is read again from the new key file to decide whether another pass is
			// needed.
			kraf = new RandomAccessFile(dataHome + "/" + dbName
					+ ".key", "r");
			kraf.read(buffer);
			kraf.close();
			fileType = (new String(buffer, 0, 20)).trim();
		}
	}
}
