/*
 * Identifies a database configuration by a single int id, written as one 4-byte int; matching and
 * ordering compare only that id.
 */
package dac.servers;

import dac.data.AbstractKey;
import dac.data.Key;
import dac.util.Util;

import java.nio.ByteBuffer;

/**
 * DBConfigurationKey class is use for inserting, updating or removing
 * DBConfigurationData.
 * 
 * 
 */
public class DBConfigurationKey extends AbstractKey {
	private static final long serialVersionUID = 1297138588229776545L;
	public static final int VERSION = 2;
	public static final int MAX_ID = 4;
	/**
	 * One int, so 4 bytes, matching toBytes and fromBytes.
	 */
	public static final int length = MAX_ID;
	public static final int LEN_ID = 5;

	private int id = 0;

	public DBConfigurationKey() {
		this(0);
	}

	public DBConfigurationKey(int id) {
		super(VERSION);
		this.id = id;
	}

	@Override
	public void copyFrom(Key key) {
		// The cast throws ClassCastException when key is another Key type; matches and isLessThan
		// cast the same way.
		id = ((DBConfigurationKey) key).id;
		version = ((DBConfigurationKey) key).version;
	}

	@Override
	public boolean matches(Key key) {
		return id == ((DBConfigurationKey) key).id;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		buffer.putInt(id);
		return buffer;
	}

	@Override
	public final DBConfigurationKey copy() {
		final DBConfigurationKey key = new DBConfigurationKey();
		key.copyFrom(this);
		return key;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean isLessThan(Key key) {
		return id < ((DBConfigurationKey) key).id;
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		setId(buffer.getInt());
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * toString method provides formatted DBConfigurationKey detailed.
	 */
	@Override
	public String toString() {
		// Pads the id text with spaces to LEN_ID, five characters; id 42 gives a five-character
		// string.
		return Util.pad(Integer.toString(id), LEN_ID, ' ', false);
	}

}
