package dac.remote;

import dac.data.Data;
import dac.data.G2Record;
import dac.data.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class holds the query results returned from a request for data.
 * The record objects returned by the query are stored in a field in this object.
 *
 *
 * @param <K> the key for the database record
 * @param <D> the data for the database record
 * @see Iterable
 * @see Serializable
 */
public class QueryResult<K extends Key,D extends Data>   implements Iterable<G2Record<K,D>>,  Serializable {

	private static final long serialVersionUID = 5622207736655088120L;

	/**
	 * This is a public mutable field, set by the constructor and open to later changes.
	 */
	public int result;

	/**
	 * This is separate from records and is never set here, so it need not equal size().
	 */
	public int noRecords;

	// a field that will be instantiated to be a place to store records returned by the query object.
	public final List<G2Record<K,D>> records = new ArrayList<G2Record<K,D>>();

	//Constructor that sets the query result.
	public QueryResult(int result) {
		this.result = result;
	}

	//Overloaded method. Adds the record object to the ArrayList records while holding its lock.
	public void add(G2Record<K,D> record) {
		// Only the two add methods take this lock; isEmpty, size and iterator read the list
		// without it.
		synchronized(records) {
			records.add(record);
		}
	}

	//Overloaded method. Adds a new record object with key and data passed into the ArrayList records
	//while holding its lock.
	public void add(K key, D data) {
		synchronized(records) {
			records.add(new G2Record<K,D>(key, data));
		}
	}

	//Returns if the records ArrayList is empty (true) or not (false).
	public boolean isEmpty() {
		return records.isEmpty();
	}

	//Returns the number of records in the records ArrayList.
	public int size() {
		return records.size();
	}

	//Returns an iterator for the data records in the records ArrayList.
	public Iterator<G2Record<K,D>> iterator() {
		return records.iterator();
	}
}
