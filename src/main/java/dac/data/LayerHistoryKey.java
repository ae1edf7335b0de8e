/*
 * Identifies a layer history entry by a line record number and a count, serialized as a long
 * followed by an int. matches and isLessThan both compare this pair, ordering first by lineRecord
 * and then by count. Both return false when the argument is not a LayerHistoryKey.
 */
package dac.data;

import java.nio.ByteBuffer;

public class LayerHistoryKey extends AbstractKey {
	private static final long serialVersionUID = 8532315551890077349L;
	public static final int VERSION2 = 2;
	public static final int VERSION = VERSION2;

	private static final int NB_RECORD = 8;
	private static final int NB_COUNT = 4;

	/**
	 * 8 + 4 = 12 bytes, the size of one long and one int.
	 */
	public static final int V2_LENGTH = NB_RECORD + NB_COUNT;

	public long lineRecord;
	public int count;

	public LayerHistoryKey() {
		// The default key is (0, 0).
		this(0, 0);
	}

	public LayerHistoryKey(long lineRecord, int count) {
		super(VERSION);
		this.lineRecord = lineRecord;
		this.count = count;
	}

	@Override
	public void copyFrom(Key key) {
		LayerHistoryKey that = (LayerHistoryKey) key;
		version = that.version;
		lineRecord = that.lineRecord;
		count = that.count;
	}

	@Override
	public LayerHistoryKey copy() {
		LayerHistoryKey key = new LayerHistoryKey();
		key.copyFrom(this);
		return key;
	}

	@Override
	public boolean matches(Key key) {
		if (!(key instanceof LayerHistoryKey)) {
			return false;
		}
		LayerHistoryKey that = (LayerHistoryKey) key;
		return lineRecord == that.lineRecord && count == that.count;
	}

	@Override
	public boolean isLessThan(Key key) {
		if (!(key instanceof LayerHistoryKey)) {
			return false;
		}
		LayerHistoryKey that = (LayerHistoryKey) key;
		// Example: (5, 9) is less than (6, 0) because lineRecord decides first, and (5, 2) is less
		// than (5, 3) because the tie falls to count.
		return lineRecord < that.lineRecord
				|| (lineRecord == that.lineRecord && count < that.count);
	}

	@Override
	public int length() {
		return V2_LENGTH;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buff) {
		// Below version 2 nothing is written, although length still reports 12 bytes.
		if (version >= VERSION2) {
			buff.putLong(lineRecord).putInt(count);
		}
		return buff;
	}

	@Override
	public void fromBytes(ByteBuffer buff) {
		// Returns without reading when the remaining space is smaller than the key
		// length. The fields then keep their earlier values.
		if (buff.position() + length() > buff.limit()) {
			return;
		}
		if (version >= VERSION2) {
			lineRecord = buff.getLong();
			count = buff.getInt();
		}
	}

}
