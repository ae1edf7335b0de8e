/*
 * Identifies a filter by its name, which setName pads to 20 characters; it is written and read as
 * a 20-byte block. Both matching and ordering compare these padded names.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class FilterKey extends AbstractKey {
	private String name;

	private static final long serialVersionUID = -9167642310171027605L;
	public static final int MAX_NAME = 20;
	public static final int VERSION = 2;
	private static final int NB_NAME = MAX_NAME;

	private static final int V2_LENGTH = NB_NAME;

	/**
	 * The default key holds the empty name padded to MAX_NAME.
	 */
	public FilterKey() {
		this("");
	}

	public FilterKey(String name) {
		super(FilterKey.VERSION);
		setName(name);
	}

	public void copyFrom(Key rhs) {
		setName(((FilterKey) rhs).getName());
		version = ((FilterKey) rhs).version;
	}

	/**
	 * Both names went through setName, so they are compared in padded form; a Key that is not a
	 * FilterKey throws ClassCastException.
	 */
	public boolean matches(Key rhs) {
		return (name.equals(((FilterKey) rhs).getName()));
	}

	public final FilterKey copy() {
		FilterKey clone = new FilterKey();
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public int length() {
		return V2_LENGTH;
	}

	public ByteBuffer toBytes(ByteBuffer buffer) {
		return buffer.put(Util.padBytes(name, NB_NAME));
	}

	public final String getName() {
		return name;
	}

	/**
	 * Any Key that is not a FilterKey is never ordered before this one; otherwise names are
	 * compared lexicographically.
	 */
	public boolean isLessThan(Key rhs) {
		if (rhs instanceof FilterKey) {
			return this.name.compareTo(((FilterKey)rhs).getName()) < 0;
		} else {
			return false;
		}
	}

	public void fromBytes(ByteBuffer buffer) {
		setName(Key.makeString(buffer, MAX_NAME));
	}

	public void setName(String name) {
		this.name = Util.pad(name, MAX_NAME);
	}

	public void export(int format, StringBuilder sb) {
		Util.exportString(format, sb, getName());
	}

	public String toString() {
		return getName();
	}
}
