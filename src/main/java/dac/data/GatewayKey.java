/*
 * Identifies a gateway by its address, which setAddress pads to 40 characters; it is written and
 * read as a 40-byte block. Matching trims surrounding whitespace, while ordering compares the raw
 * padded strings.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class GatewayKey extends AbstractKey {
	private static final long serialVersionUID = -528527572690040739L;
	public static final int MAX_ADDRESS = 40;
	public static final int VERSION2 = 2;
	public static final int VERSION = VERSION2;

	private static final int NB_ADDRESS = MAX_ADDRESS;
	private static final int V2_LENGTH = NB_ADDRESS;

	private String address;

	public GatewayKey() {
		this("");
	}

	public GatewayKey(String address) {
		super(VERSION);
		setAddress(address);
	}

	@Override
	public void copyFrom(Key rhs) {
		// Takes the field directly rather than calling setAddress, since the source address was
		// already padded.
		address = ((GatewayKey) rhs).address;
		version = ((GatewayKey) rhs).version;
	}

	@Override
	public boolean matches(Key rhs) {
		GatewayKey other = (GatewayKey) rhs;
		// Trims both addresses, so surrounding whitespace does not count for matching, unlike
		// isLessThan; a Key that is not a GatewayKey throws ClassCastException.
		return address.trim().equals(other.address.trim());
	}

	@Override
	public int length() {
		return V2_LENGTH;
	}

	public final String getAddress() {
		return address;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		return buffer.put(Util.padBytes(address, NB_ADDRESS));
	}

	public final GatewayKey copy() {
		GatewayKey clone = new GatewayKey();
		clone.copyFrom(this);
		return clone;
	}

	/**
	 * Returns the version set by the constructor or by the last copyFrom.
	 */
	public final int getVersion() {
		return version;
	}

	/**
	 * Any Key that is not a GatewayKey is never ordered before this one.
	 */
	@Override
	public boolean isLessThan(Key rhs) {
		if (rhs instanceof GatewayKey) {
			return this.address.compareTo(((GatewayKey) rhs).address) < 0;
		} else {
			return false;
		}
	}

	public void setAddress(String address) {
		this.address = Util.pad(address, MAX_ADDRESS);
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		setAddress(Key.makeString(buffer, MAX_ADDRESS));
	}
	
	@Override
	public String toString() {
		return address;
	}
}
