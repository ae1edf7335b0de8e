/*
 * Pairs a key with its data; copyFrom overwrites the existing key and data objects in place rather
 * than replacing them, and returns this so calls can be chained.
 */
package dac.data;

import java.io.Serializable;

public class G2Record<K extends Key, D extends Data> implements Serializable {

	private static final long serialVersionUID = -1028181265048454058L;
	public final K key;
	public final D data;

	public G2Record(K key, D data) {
		this.key = key;
		this.data = data;
	}

	public G2Record<K, D> copyFrom(G2Record<K, D> rhs) {
		this.key.copyFrom(rhs.key);
		// A record whose data is null takes only the key from rhs.
		if (this.data != null) {
			this.data.copyFrom(rhs.data);
		}
		return this;
	}
}
