package dac.data;

import java.io.IOException;

/**
 * Interface for a Database containing Data records indexed by 
 * Key's. Each Data record represents a database node which is 
 * stored in the chosen implementation of Database at a location
 * described by its Key.
 *
 */
public interface Database {
	/** add command */
	public final int ADD = 1;
	
	/** delete command */
	public final int DELETE = 2;
	
	/** get command */
	public final int GET = 3;
	
	/** update command */
	public final int UPDATE = 4;
	
	/** write command */
	public final int WRITE = 5;
	
	/** get next command */
	public final int GET_NEXT = 6;
	
	/**
	 * Negative, so it cannot collide with the command codes 1 to 6.
	 */
	public final int ERROR = -1;
	
	
	/** blender database */
	public final int BLENDER = 0;
	
	/** general material database */
	public final int GENERAL_MATERIAL = 2;
	
	/** line database number */
	public final int LINE = 3;
	
	/** line-recipe database number.
	 *  This database is a sub-database of other databases which is
	 *  used to temporarily save a particular recipe. */
	public final int LINE_RECIPE = 4;
	
	/** blender database (special) */
	public final int MATERIAL_USAGE = 5;
	
	/** blender database (special) */
	public final int RETRIEVAL_TIME = 6;
	
	/** setup database */
	public final int SETUP = 7;
	
	/** direct control wsb server database */
	public final int WSB_RECIPE = 8;
	
	/** language database */
	public final int LANGUAGE = 9;
	
	/** security  database */
	public final int SECURITY = 10;
	
	/** AIMS database */
	public final int AIMS = 11;
	
	/** Supplier database */
	public final int SUPPLIER = 12;
	
	/** AIMS history database */
	public final int AIMSHISTORY = 13;
	
	/** Real Time Activity Database */
	public final int ACTIVITY = 14;

	/** Filter Database */
	public final int FILTER = 15;
	
	/** Inventory Database */
	public final int INVENTORY = 16;
	
	/** line history database */
	public final int LINE_HISTORY = 17;
	
	/** layer history database */
	public final int LAYER_HISTORY = 18;
	
	/** Schedulable report database */
	public final int SCHED_REPORT = 19;
	
	/** line report database */
	public final int REPORT = 22;
	
	/** a maximum number of reports */
	public final int MAX_REPORTS = 100;
	
	/** a maximum number of cycle by cycle databases */
	public final int MAX_CYCLEBYCYCLE = 255;
	
	/**
	 * Same value as SCHED_REPORT. REPORT, at 22, lies above it.
	 */
	public static final int MAX_NORMAL_DB		= 19;
	
	public static final int MIN_DB = 0;
	/**
	 * Database codes run from MIN_DB to MAX_DB, 0 to 122. SHADOWBLENDER and CYCLEBYCYCLE sit just
	 * past that range at 123 and 124.
	 */
	public static final int MAX_DB = 122;
	public static final int SHADOWBLENDER = 123;
	public static final int CYCLEBYCYCLE = 124;
	/**
	 * Interface fields are implicitly public, static and final, so every code here is a constant
	 * whether or not the modifiers are written.
	 */
	public static final int RESPONSE = 380;
	public static final int SHADOWBLENDER_MYSQL = 381;
	
	/** line event */
	public final int LINE_EVENT = 99999;
	
	/**
	 * The CS_ codes start at 10000, clear of the database codes up to 381.
	 */
	public final int CS_GATEWAY = 10000;
	
	public final int CS_SETUP = 10001;
	
	public final int CS_LANGUAGE = 10002;
	
	public final int CS_SCREEN = 10003;

	/**
	 * create this database if it doesn't yet exist. This method is called before 
	 * open() is called and after close() is called. The result of calling this 
	 * method is non-defined unless this database is closed. If the database 
	 * already exists, the result is non-defined (one valid result is to 
	 * return false if overwrite == false).
	 * @param overwrite a flag which means to reinitialize (overwrite) this 
	 * database if it already exists.
	 * @return true if the database was created successfully; false otherwise
	 */
	boolean create(boolean overwrite);
	
	/**
	 * close the database and release resources
	 * @throws IOException if there was an error closing the database
	 */
	void close() throws IOException;
	
	/**
	 * open the database for normal operation
	 * @return true if the database open operation succeeded
	 *         false if the database open operation failed
	 */
	boolean open();
	
	/**
	 * delete the node with the given key from this database.
	 * @param key the key of the database node to delete
	 * @return the file position if the delete succeeded;
	 *         &lt;0 if the delete operation failed
	 * @throws IOException if an I/O error occurs
	 */
	long delete(Key key) throws IOException;
	
	/**
	 * find the given key in this database and return its position and
	 * its current node data. This is only valid for systems that keep
	 * 1 node data and key for each key, which is probably all.
	 * @param key the key to find
	 * @param write if true, data overwrites the found record's data, else the record's data is read into data
	 * @return the file position if a matching key was found;
	 *         -1 if no such key exists; 
	 *         &lt;0 if an error occurs
	 */
	long find(Key key, Data data, boolean write);
	
	/**
	 * get the first record from the database. This is the record with 
	 * the key that compares less than of all the keys in the database.
	 * @param key the key to use for the search parameters
	 * @param data the Data object used to return data
	 * @return true if a record was obtained
	 *         false if a record wasn't obtained
	 */
	boolean first(Key key, Data data);
	
	/**
	 * find the given key in this database and add it if no such key exists.
	 * This is similar to DBMap.put except it never replaces an existing value.
	 * @param key the key to add
	 * @param data the Data object to add
	 * @return the file position if the given key and data is added
	 *         &lt;0 if such a key already exists or if an error occurs
	 */
	long insert(Key key, Data data);
	
	/**
	 * get the contents of a record with the next key if it exists
	 * @param key the key to find
	 * @param data the Data object used to return data
	 * @return the file position if a matching key was found;
	 *         0 if no such next key exists; 
	 *         &lt;0 if an error occurs
	 */
	long getNext(Key key, Data data);
	
	/**
	 * get the contents of a record with the next key if it exists
	 * @param key the key to find
	 * @param data the Data object used to return data
	 * @return the file position if a matching key was found;
	 *         0 if no such next key exists; 
	 *         &lt;0 if an error occurs
	 */
	long next(Key key, Data data);
	
	/**
	 * Unlike the other next methods, this form takes a start position and reports its result as a
	 * boolean rather than a file position.
	 */
	boolean next(Key key, Data data, long startPos);
	
	/**
	 * put the given key and data in this database.
	 * This is similar to DBMap.put().
	 * @param key the key to add
	 * @param data the Data object to add
	 * @return the file position if the given key and data were written
	 *         &lt;0 if an error occurs
	 */
	long write(Key key, Data data);
	
	/**
	 * return true if this database exists
	 * @return true this database exists; false otherwise
	 */
	boolean exists();
	
	/**
	 * return true if this database was opened and is ready for use
	 * @return true if this database was opened and is ready for use; 
	 *         false otherwise
	 */
	boolean isOpen();
	
	
	/**
	 * Returns a String, unlike Data.getVersion, which returns an int.
	 */
	public String getVersion();
	
	
	public long getRecordCount();
}
