package dac.remote;

import dac.data.Data;
import dac.data.G2Record;
import dac.data.Key;

/**
 * A G2Record that is returned or sent to a remote client. The result holds the result code
 * from the remote request.
 * 
 * Extends G2Record and is identical in its attributes but also holds the result as an integer.
 *
 *
 * @param <K> the key for the database record
 * @param <D> the data for the database record
 * @see G2Record
 */
public class RemoteRecord<K extends Key,D extends Data> extends G2Record<K,D> {

	/**
	 * RemoteRecord is returned over RMI, so this UID must match on client and server.
	 */
	private static final long serialVersionUID = -5247597035432931783L;
	
	/**
	 * This result code is separate from the key and data, and it is fixed at construction.
	 */
	public final int result;
	//Calls the G2Record's constructor and sets the G2Record's attributes to those passed in.
	//The RemoteRecord class uses those same attributes and initializes the result int.
	public RemoteRecord(int result, K key, D data) {
		super(key, data);
		this.result = result;
	}
}
