/*
 * Holds one limit value and a fixed table of ten records, each a short field code, an int logical
 * code, a value string and a short connector code. It moves this table to and from a fixed-width
 * byte layout, a text export and a readable string. toBytes, fromBytes and export all walk the
 * same order: limitBy first, then for each record field, logical, value, connector. The size from
 * length() has to agree with that order, so a change to one of them needs the same change in all
 * of them.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class FilterData extends AbstractData {
	private  int limitBy;
	private final  short[] field = new short[NUM_OF_RECORDS];
	private final  int[] logical = new int[NUM_OF_RECORDS];
	private final  String[] value = new String[NUM_OF_RECORDS];
	private final  short[] connector = new short[NUM_OF_RECORDS];

	private static final long serialVersionUID = 5444513816182755830L;
	public static final int VERSION = 2;
	public static final int NUM_OF_FIELDS = 3;
	public static final int NUM_OF_RECORDS = 10;
	private static final int MAX_LIMIT_BY = 4;
	private static final int MAX_FIELD = 2;
	private static final int MAX_LOGICAL = 4;
	private static final int MAX_VALUE = 64;
	private static final int MAX_CONNECTOR = 2;

	public static final short END = 0;
	public static final short AND = 1;
	public static final short OR = 2;

	public static final short ID = 0;
	public static final short LINE = 1;
	public static final short RECIPE = 2;
	public static final short LRECIPE = 3;
	public static final short WORDER = 4;
	public static final short OPERATOR = 5;
	public static final short RTIME = 6;
	/**
	 * 4 bytes for limitBy plus 72 per record (2 + 4 + 64 + 2), so 4 + 10 * 72 = 724 bytes.
	 */
	private static final int length = MAX_LIMIT_BY + NUM_OF_RECORDS
			* (MAX_FIELD + MAX_LOGICAL + MAX_VALUE + MAX_CONNECTOR);

	/**
	 * Each value entry starts out through setValue(""), so it holds a padded 64-character string
	 * rather than null, and getValue and toBytes work on a fresh instance; limitBy starts at 0.
	 */
	public FilterData() {
		super(VERSION);

		for (int i = 0; i < NUM_OF_RECORDS; i++) {
			field[i] = 0;
			logical[i] = 0;
			setValue("", i);
			connector[i] = 0;
		}
	}

	/**
	 * Casts rhs to FilterData, so any other Data type throws ClassCastException; entries are
	 * copied one by one because the arrays are final and can't be swapped for the source's arrays.
	 */
	public void copyFrom(Data rhs) {
		this.limitBy = ((FilterData) rhs).limitBy;
		for (int seq = 0; seq < NUM_OF_RECORDS; ++seq) {
			field[seq] = ((FilterData) rhs).field[seq];
			logical[seq] = ((FilterData) rhs).logical[seq];
			value[seq] = ((FilterData) rhs).getValue(seq);
			connector[seq] = ((FilterData) rhs).connector[seq];
		}
		version = ((FilterData) rhs).version;
	}

	public ByteBuffer toBytes(ByteBuffer buffer) {
		buffer.putInt(limitBy);
		for (int i = 0; i < NUM_OF_RECORDS; i++) {
			buffer.putShort(field[i]);
			buffer.putInt(logical[i]);
			buffer.put(Util.padBytes(getValue(i), MAX_VALUE));
			buffer.putShort(connector[i]);
		}
		return buffer;
	}

	public int getLimitBy() {
		return limitBy;
	}

	/**
	 * The seq index for this and the other per-record accessors must be 0 to 9, otherwise
	 * ArrayIndexOutOfBoundsException.
	 */
	public short getField(int seq) {
		return field[seq];
	}

	public int getLogical(int seq) {
		return logical[seq];
	}

	public String getValue(int seq) {
		return value[seq];
	}

	public short getConnector(int seq) {
		return connector[seq];
	}

	public FilterData copy() {
		FilterData clone = new FilterData();
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		// Reads in exactly the order toBytes writes, and goes through the setters so each value is
		// brought to MAX_VALUE characters again.
		setLimitBy(buffer.getInt());
		for (int i = 0; i < NUM_OF_RECORDS; i++) {
			setField(buffer.getShort(), i);
			setLogical(buffer.getInt(), i);
			setValue(Data.makeString(buffer, MAX_VALUE), i);
			setConnector(buffer.getShort(), i);
		}

	}

	public void setLimitBy(int limitBy) {
		this.limitBy = limitBy;
	}

	public void setField(short field, int seq) {
		this.field[seq] = field;
	}

	public void setLogical(int logical, int seq) {
		this.logical[seq] = logical;
	}

	/**
	 * Keeps every stored value at MAX_VALUE characters: a string of exactly 64 is kept, a shorter
	 * one is padded by Util.pad, and a 70-character one keeps its first 64; null throws
	 * NullPointerException.
	 */
	public void setValue(String value, int seq) {
		if (value.length() == MAX_VALUE) {
			this.value[seq] = value;
		} else if (value.length() < MAX_VALUE) {
			this.value[seq] = Util.pad(value, MAX_VALUE);
		} else {
			this.value[seq] = value.substring(0, MAX_VALUE);
		}
	}

	public void setConnector(short connector, int seq) {
		this.connector[seq] = connector;
	}

	/**
	 * Exports in the same order as the byte layout.
	 */
	@Override
	public void export(int format, StringBuilder stringBuilder) {
		Util.exportInt(format, stringBuilder, getLimitBy());
		for (int i = 0; i < NUM_OF_RECORDS; i++) {
			Util.exportShort(format, stringBuilder, getField(i));
			Util.exportInt(format, stringBuilder, getLogical(i));
			Util.exportString(format, stringBuilder, getValue(i));
			Util.exportShort(format, stringBuilder, getConnector(i));
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("limitBy: " + getLimitBy());
		for (int seq = 0; seq < NUM_OF_RECORDS; ++seq) {
			sb.append(" field: ").append(getField(seq));
			sb.append(" logical:").append(getLogical(seq));
			sb.append(" value:").append(getValue(seq));
			sb.append(" connector:").append(getConnector(seq)).append('\n');
		}
		return sb.toString();
	}
}
