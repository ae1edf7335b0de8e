package dac.data;

import dac.remote.RemoteClientId;

import java.io.Serializable;

/**
 * The request format for the List of databases on the DatabaseServer.
 * This class is used by DatabaseBean to request data from the database 
 * server.
 *
 */
public class DatabaseAction implements Serializable {
	private static final long serialVersionUID = 5401877156920280142L;
	
	/** a read was successful but an end of file was reached */
	public static final int EOF                    		=  1;
	
	/** the action was successful */
	public static final int SUCCESS                		=  0;
	
	/** an undefined database */
	public static final int UNDEFINED_DATABASE     		= -1;
	
	/** an undefined action */
	public static final int UNDEFINED_ACTION       		= -2;
	
	/** add record already exists */
	public static final int RECORD_ALREADY_EXISTS  		= -3;
	
	/** get did not find */
	public static final int RECORD_NOT_FOUND       		= -4;
	
	/** update failed */
	public static final int WRITE_ERROR            		= -5;
	
	/** an undefined client */
	public static final int UNDEFINED_CLIENT       		= -6;
	
	/** unauthorized access by client */
	public static final int UNAUTHORIZED_ACCESS    		= -7;
	
	/** one actionFuture that was part of a group failed */
	public static final int FAILED                 		= -8;
	
	/** session doesn't have an open database or action future */
	public static final int NO_SESSION_ERROR       		= -9;
	
	/** that option is not applicable to session goal */
	public static final int INVALID_SESSIONID_CMD  		= -10;
	
	/** an undefined error */
	public static final int UNDEFINED_ERROR        		= -99;

	/** client ID representing nobody */
	private final static RemoteClientId nobody			= new RemoteClientId(-1, -1L);
	
	/** timestamp to uniquely identify this action */
	private final long timeStamp						= System.currentTimeMillis();
	
	/** database code */
	private final int databaseCode;
	
	/** the database action (ADD, DELETE, GET, UPDATE, or WRITE) */
	private final DatabaseMethod databaseAction;
	
	/** the key */
	private Key key;
	
	/** the Data object to add, write, or return */
	private Data data;
	
	/** client who owns this action */
	private final RemoteClientId clientId;
	
	/**
	 * constructor
	 * @param db database to use for action
	 * @param action action to take: ADD, DELETE, GET, UPDATE, or WRITE
	 * @param k Key to delete, add, update, write, or get
	 * @param d Data to add, update, write, or get
	 */
	public DatabaseAction(int db, DatabaseMethod action, Key k, Data d) {
		// Actions built without a client belong to the shared nobody id (-1, -1L).
		this(db, action, k, d, nobody);
	}
	
	/**
	 * constructor
	 * @param db database to use for action
	 * @param action action to take: ADD, DELETE, GET, UPDATE, or WRITE
	 * @param k Key to delete, add, update, write, or get
	 * @param d Data to add, update, write, or get
	 * @param id id of client that owns this action
	 */
	public DatabaseAction(int db, DatabaseMethod action, Key k, Data d, RemoteClientId id) {
		// timeStamp is set by its field initializer before this body runs, so it records when the
		// action was built, not when it executes.
		this.databaseCode = db;
		this.databaseAction = action;
		this.clientId = id;
		// Key and data are held as the results of copy(), so a null key or data throws
		// NullPointerException here.
		this.key = k.copy();
		this.data = d.copy();
	}
	
	public int getDatabaseCode() { 
		return databaseCode;
	}
	
	public DatabaseMethod getMethod() { 
		return databaseAction; 
	}
	
	public Key getKey() { 
		// Returns the held key itself, so changes made through it alter this action; getData
		// behaves the same way.
		return key; 
	}
	
	public Data getData() { 
		return data; 
	}
	
	public long getTimeStamp() { 
		return timeStamp; 
	}
	
	public RemoteClientId getClientId() { 
		return clientId; 
	}

}
