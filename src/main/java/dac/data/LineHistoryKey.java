/*
 * Keys a line history entry by a record number, a start timestamp and a count, serialized as two
 * longs and an int. Equality and ordering use only timestamp and count; number is stored, copied
 * and serialized but never compared. The constructors chain down to the private three-argument
 * one. The public constructors set number to -1 and count to 0.
 */
package dac.data;

import java.nio.ByteBuffer;

public class LineHistoryKey extends AbstractKey {
	private static final long serialVersionUID = 8846255274215872469L;
	public static final int VERSION2 = 2;
	public static final int VERSION = VERSION2;

	private static final int NB_NUMBER = 8;
	private static final int NB_TIMESTAMP = 8;
	private static final int NB_COUNT = 4;

	/**
	 * 8 + 8 + 4 = 20 bytes.
	 */
	public static final int V2_LENGTH = NB_NUMBER + NB_TIMESTAMP + NB_COUNT;

	public long number;
	public long timestamp;
	public int count;

	public LineHistoryKey() {
		// The no-argument key is number -1, timestamp 0, count 0.
		this(0);
	}

	public LineHistoryKey(long started) {
		this(-1, started);
	}

	LineHistoryKey(long recordNumber, long started) {
		this(recordNumber, started, 0);
	}

	private LineHistoryKey(long recordNumber, long started, int count) {
		super(VERSION);
		this.number = recordNumber;
		this.timestamp = started;
		this.count = count;
	}

	@Override
	public void copyFrom(Key key) {
		LineHistoryKey that = (LineHistoryKey) key;
		version = that.version;
		number = that.number;
		timestamp = that.timestamp;
		count = that.count;
	}

	@Override
	public LineHistoryKey copy() {
		LineHistoryKey key = new LineHistoryKey();
		key.copyFrom(this);
		return key;
	}

	@Override
	public boolean matches(Key key) {
		// The cast has no instanceof check, so any other Key type throws ClassCastException here,
		// while isLessThan returns false for it.
		LineHistoryKey that = (LineHistoryKey) key;
		// assume that time stamp and count are unique.
		return timestamp == that.timestamp && count == that.count;
	}

	@Override
	public boolean isLessThan(Key key) {
		if (key instanceof LineHistoryKey) {
			LineHistoryKey that = (LineHistoryKey) key;
			// Example: timestamp 100 with count 2 is less than timestamp 100 with count 3, and
			// also less than timestamp 101 with count 0.
			return timestamp < that.timestamp
					|| (timestamp == that.timestamp && count < that.count);
		}
		return false;
	}

	@Override
	public int length() {
		return V2_LENGTH;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buff) {
		if (version >= VERSION2) {
			// The write order (number, timestamp, count) must match the read order in fromBytes.
			buff.putLong(number).putLong(timestamp).putInt(count);
		}
		return buff;
	}

	@Override
	public void fromBytes(ByteBuffer buff) {
		// Returns without reading when the remaining space is less than 20 bytes.
		// Unlike toBytes, there is no version check here.
		if (buff.position() + length() > buff.limit()) {
			return;
		}
		number = buff.getLong();
		timestamp = buff.getLong();
		count = buff.getInt();
	}

}
