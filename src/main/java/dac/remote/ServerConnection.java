package dac.remote;

import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.DongleInfo;
import dac.data.Key;
import dac.data.SecurityInfo;
import dac.data.filters.GenericFilter;

import java.rmi.RemoteException;

/**
 * The main class for logging into and querying the server.
 *
 * @see Session#sessionKey
 */
public class ServerConnection {

	// this is a null connection
	public static final ServerConnection nullConnection = new ServerConnection(null, null);
	/**
	 * This can be null, as in nullConnection. Every delegating method then throws
	 * NullPointerException, so check isValid first.
	 */
	public final RemoteServer server;
	public final RemoteClientId clientId;

	//Constructor that sets the server and the unique client ID.
	public ServerConnection(RemoteServer server, RemoteClientId clientId) {
		this.server = server;
		this.clientId = clientId;
	}

	//Returns whether the server connection is connected or not.
	public boolean isValid() {
		// This is false for nullConnection and for any connection built with either argument null.
		return (server != null) && (clientId != null);
	}

	//Returns the dongle information using the server connection.
	public DongleInfo getDongleInfo() throws RemoteException {
		return server.getDongleInfo();
	}

	//Returns the information about the security from the server.
	public SecurityInfo getSecurityInfo() throws RemoteException {
	    // The stored clientId is sent, so the server answers for this connection's client.
	    return server.getSecurityInfo(clientId);
	}

	/**
	 *  Given a method type, key, and a data object, it returns a RemoteRecord record.
	 *
	 *
	 * @param tableId int representing the ID of the database
	 * @param method the DatabaseMethod. ie, GET, WRITE, DELETE, etc
	 * @param key the key for the record to search for
	 * @param data the data within the record
	 * @param postAction a flag passed on to the server with the request
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a RemoteRecord
	 * @see Key
	 * @see Data
	 */
	public <K extends Key, D extends Data> RemoteRecord<K,D> remoteRequest(int tableId, DatabaseMethod method, K key, D data, boolean postAction) throws RemoteException {
		// The clientId is always taken from this connection, never from the caller.
		return server.remoteRequest(clientId, tableId, method, key, data, postAction);
	}

	/**
	 * Overloaded method of <ServerConnection>. Return statement is equivalent to remoteRequest(tableId, method, key, data, true).
	 *
	 * Given a method type, key, and a data object, it returns a RemoteRecord object
	 * @param tableId int representing the ID of the database
	 * @param method the DatabaseMethod. ie, GET, WRITE, DELETE, etc
	 * @param key the key for the record to search for
	 * @param data the data within the record
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a RemoteRecord with the given attributes
	 * @see Key
	 * @see Data
	 */
	public <K extends Key, D extends Data> RemoteRecord<K,D> remoteRequest(int tableId, DatabaseMethod method, K key, D data) throws RemoteException {
		// Here postAction is always true; use the five-argument form to send false.
		return remoteRequest(tableId, method, key, data, true);
	}

	/**
	 * Calls the <ServerConnection> remoteRequest method with a table ID, GET, key, and data.
	 *
	 * @param tableId int representing the ID of the database
	 * @param key the key for the record to search for
	 * @param data the data within the record
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a RemoteRecord
	 * @see Key
	 * @see Data
	 * @see RemoteRecord
	 */
	public <K extends Key, D extends Data> RemoteRecord<K,D> readRecord(int tableId, K key, D data) throws RemoteException {
		// readRecord, writeRecord and deleteRecord differ only in the DatabaseMethod, and they
		// always send postAction true.
		return remoteRequest(tableId, DatabaseMethod.GET, key, data, true);
	}

	/**
	 * Calls the <ServerConnection> remoteRequest method with a table ID, WRITE, key, and data.
	 *
	 * @param tableId int representing the ID of the database
	 * @param key the key for the record to search for
	 * @param data the data within the record
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a RemoteRecord
	 * @see Key
	 * @see Data
	 * @see RemoteRecord
	 */
	public <K extends Key, D extends Data> RemoteRecord<K,D> writeRecord(int tableId, K key, D data) throws RemoteException {
		return remoteRequest(tableId, DatabaseMethod.WRITE, key, data, true);
	}

	/**
	 * Calls the <ServerConnection> remoteRequest method with a table ID, DELETE, key, and data.
	 *
	 * @param tableId int representing the ID of the database
	 * @param key the key for the record to search for
	 * @param data the data within the record
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a RemoteRecord
	 * @see Key
	 * @see Data
	 * @see RemoteRecord
	 */
	public <K extends Key, D extends Data> RemoteRecord<K,D> deleteRecord(int tableId, K key, D data) throws RemoteException {
		return remoteRequest(tableId, DatabaseMethod.DELETE, key, data, true);
	}

	//Returns the next database action object.
	public DatabaseAction getNextAction() throws RemoteException {
		return server.getNextAction(clientId);
	}

	// multiRequest - tableId indicates which table is queried
	/*
	 * For the following multiRequest methods, generics are used to obtain records of different types of data
	 * filtered through a GenericFilter.
	 */

	/**
	 * Returns the result of a made query with a specific method format. The filter used for
	 * sorting the data is a generic form of filter called using the GenericFilter superclass
	 *
	 * @param tableId int representing the ID of the database
	 * @param method the DatabaseMethod to use
	 * @param filter the filter through which the data is to be sorted through
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a QueryResult (of key type K and D, respectively)
	 * @see Key
	 * @see Data
	 * @see GenericFilter
	 * @see QueryResult
	 */
	public <K extends Key, D extends Data> QueryResult<K,D> multiRequest(int tableId, DatabaseMethod method, GenericFilter<K,D> filter) throws RemoteException {
		// This forwards the caller's DatabaseMethod to the server unchanged.
		return server.multiRequest(clientId, tableId, method, filter);
	}

	/**
	 * Returns the result of a made query with a specific method format. The filter used for
	 * sorting the data is a generic form of filter called using the GenericFilter superclass
	 *
	 * @param tableId int representing the ID of the database
	 * @param filter the filter through which the data is to be sorted through
	 * @param reverse true to read the records in reverse order (GET_MULTIPLE_RECORDS_REVERSE)
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a QueryResult (of key type K and D, respectively)
	 * @see Key
	 * @see Data
	 * @see GenericFilter
	 * @see QueryResult
	 */
	public <K extends Key, D extends Data> QueryResult<K,D> multiRequest(int tableId, GenericFilter<K,D> filter, boolean reverse) throws RemoteException {
		return server.multiRequest(clientId, tableId, filter, reverse);
	}

	/**
	 * Overloaded method of <ServerConnection>. Returns multiRequest(int tableId, GenericFilter<K,D> filter,
	 * false). Returns the result of a made query with a specific method format. The filter used for
	 * sorting the data is a generic form of filter called using the GenericFilter superclass
	 *
	 * @param tableId int representing the ID of the database
	 * @param filter the filter through which the data is to be sorted through
	 * @param <K> the key for the data item
	 * @param <D> the data for the record in question
	 * @return a QueryResult (of key type K and D, respectively)
	 * @see Key
	 * @see Data
	 * @see GenericFilter
	 * @see QueryResult
	 */
	public <K extends Key, D extends Data> QueryResult<K,D> multiRequest(int tableId, GenericFilter<K,D> filter) throws RemoteException {
		// Here reverse defaults to false.
		return multiRequest(tableId, filter, false);
	}


	//Session ID methods

	//Opens a session on the table with the given table Id.
	public SessionId openSession(int tableId) throws RemoteException {
		// The returned SessionId carries the table id, and sessionRequest reads that table id back
		// out of it.
		return server.openSession(clientId, tableId);
	}

	//Sends a RemoteRecord to the server given the SessionID (that can be found via the openSession command) and
	//the DataBase Method (write, delete, get etc), key of file and data.
	public <K extends Key, D extends Data> RemoteRecord<K,D> sessionRequest(SessionId sessionId, DatabaseMethod method, K key, D data) throws RemoteException {
		// The SessionId is passed as the client id, since it extends RemoteClientId. Its db is the
		// table id, and postAction is always true.
		return server.remoteRequest(sessionId, sessionId.db, method, key, data, true);
	}

	//Closes a session based off a session ID.
	public void closeSession(SessionId sessionId) throws RemoteException {
		// Only the SessionId is sent, not this connection's clientId.
		server.closeSession(sessionId);
	}
}
