/*
 * Holds a client id, a cycle count and a stop time, and serializes them as a fixed 20-byte record
 * that begins with its own version number.
 */
package dac.data;

import java.nio.ByteBuffer;

public class GenericData extends AbstractData {

	private static final long serialVersionUID = -8871719937616721187L;

	public static final int VERSION = 2;

	public static final int length = 0;

	////// INSTANCE VARIABLES /////////
	private int id;
	private int numberOfCycles;
	private long stopTime;
	///////////////////////////////////

	public GenericData() {
		this(0);
	}
	
	public GenericData(long stopTime) {
		super(VERSION);
		id = 0;
		numberOfCycles = 0;
		this.stopTime = stopTime;

	}


	public final int getClientId() {
		return id;
	}

	public final long getStopTime() {
		return stopTime;
	}

	@Override
	public void copyFrom(Data d) {
		version = ((GenericData)d).version;
		id = ((GenericData)d).id;
		numberOfCycles = ((GenericData)d).numberOfCycles;
		stopTime = ((GenericData)d).stopTime;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer bb) {
		// 4 bytes each for version, id and numberOfCycles plus 8 for stopTime give the 20 that
		// length() returns.
		bb.putInt(version);
		bb.putInt(id);
		bb.putInt(numberOfCycles);
		bb.putLong(stopTime);
		return bb;
	}

	@Override
	public GenericData copy() {
		GenericData dpData = new GenericData();
		dpData.copyFrom(this);
		return dpData;
	}

	@Override
	public int length() {
		return 20;
	}

	@Override
	public void fromBytes(ByteBuffer bb) {
		// The version comes from the buffer and overwrites the one the constructor set, unlike the
		// two material classes above.
		version = bb.getInt();
		id = bb.getInt();
		numberOfCycles = bb.getInt();
		stopTime = bb.getLong();
	}

	///////////////////////////////////////////////
	// Setters
	///////////////////////////////////////////////

	public void setClientId(int clientId) {
		id = clientId;
	}

	public void setStopTime(long time) {
		this.stopTime = time;
	}


}
