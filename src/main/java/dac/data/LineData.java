/*
 * Holds a line's setup: a description, twelve machine ids, three rule values, a specific-gravity
 * mode byte, a width type byte and an update rate. The binary form grows with version, each step
 * from 2 to 6 adding one block. length, toBytes and fromBytes test the same thresholds in the same
 * order, so a record is read back with the layout of the version it was written at. copy creates a
 * new instance and copies every field, version included, through copyFrom.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LineData extends AbstractData {
	private static final long serialVersionUID = 6480866480177319073L;
	public static final int VERSION = 6;
	public static final int VERSION5 = 5;
	public static final int VERSION4 = 4;
	public static final int VERSION3 = 3;
	public static final int VERSION2 = 2;
	public static final int NUM_OF_MACHINES = 12;
	public static final int NUM_RULES = 3;
	public static final int MAX_DESC = 80;
	private static final int MAX_ID = 2;
	private static final int MAX_RULE = 4;
	private static final int MAX_SPECIFICGRAVITY = 1;
	private static final int MAX_WIDTHTYPE = 1;
	private static final int MAX_UPDATERATE = 4;

	/**
	 * Values held in specificGravity.
	 */
	public static final byte AUTO_SG = 0;
	public static final byte MANUAL = 1;

	/**
	 * Index constants for the three slots of rules.
	 */
	public static final int TP = 0;
	public static final int LS = 1;
	public static final int YLD = 2;

	/**
	 * Values held in widthType.
	 */
	public static final byte NORMAL = 0;
	public static final byte LAYFLAT = 1;

	private String desc = "";
	private short[] machineIds = new short[NUM_OF_MACHINES];
	/**
	 * Default rule values: slots 0 and 2 start at 1, slot 1 at 0.
	 */
	private int[] rules = { 1, 0, 1 };
	private byte specificGravity = AUTO_SG;
	private byte widthType = NORMAL;
	private int updateRate = 0;

	public LineData() {
		super(VERSION);
	}

	@Override
	public int length() {
		// Example for version 6: 80 + 12 * 2 = 104, then + 3 * 4 = 116, + 1 = 117, + 1 = 118, + 4
		// = 122 bytes. Version 2 alone gives 104.
		int ret = 0;
		if (version >= VERSION2) {
			ret += MAX_DESC + (NUM_OF_MACHINES * MAX_ID);
		}
		if (version >= VERSION3) {
			ret += (NUM_RULES * MAX_RULE);
		}
		if (version >= VERSION4) {
			ret += MAX_SPECIFICGRAVITY;
		}
		if (version >= VERSION5) {
			ret += MAX_WIDTHTYPE;
		}
		if (version >= VERSION) {
			ret += MAX_UPDATERATE;
		}
		return ret;
	}

	@Override
	public void copyFrom(Data that) {
		desc = ((LineData) that).desc;
		// Copies array elements into this object's own arrays rather than sharing the source
		// arrays, so later edits to one do not show in the other.
		for (int i = 0; i < NUM_OF_MACHINES; i++) {
			machineIds[i] = ((LineData) that).machineIds[i];
		}
		for (int i = 0; i < NUM_RULES; i++) {
			rules[i] = ((LineData) that).rules[i];
		}
		specificGravity = ((LineData) that).specificGravity;
		widthType = ((LineData) that).widthType;
		updateRate = ((LineData) that).updateRate;
		version = ((LineData) that).version;
	}

	public final LineData copy() {
		LineData data = new LineData();
		data.copyFrom(this);
		return data;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buff) {
		if (version >= VERSION2) {
			// length reserves MAX_DESC bytes for the description, so the padded bytes must fill
			// exactly that many for the machine ids and later blocks to line up.
			buff.put(Util.padBytes(desc, MAX_DESC));
			for (int i = 0; i < machineIds.length; i++) {
				buff.putShort(machineIds[i]);
			}
		}
		if (version >= VERSION3) {
			for (int i = 0; i < rules.length; i++) {
				buff.putInt(rules[i]);
			}
		}
		if (version >= VERSION4) {
			buff.put(specificGravity);
		}
		if (version >= VERSION5) {
			buff.put(widthType);
		}
	    if (version >= VERSION){
	        buff.putInt(updateRate);
	    }
		return buff;
	}

	@Override
	public void fromBytes(ByteBuffer buff) {
		if (version >= VERSION2) {
			// Values go through the setters, so a negative id read from the buffer leaves that
			// slot's earlier value in place, and a description over 80 characters is cut.
			setDesc(Data.makeString(buff, MAX_DESC));
			for (int i = 0; i < NUM_OF_MACHINES; i++) {
				setId(buff.getShort(), i);
			}
		}
		if (version >= VERSION3) {
			for (int i = 0; i < NUM_RULES; i++) {
				setRule(buff.getInt(), i);
			}
		}
		if (version >= VERSION4) {
			setSpecificGravity(buff.get());
		}
		if (version >= VERSION5) {
			setWidthType(buff.get());
		}
	    if (version >= VERSION){
	        setUpdateRate(buff.getInt());
	    }
	}

	@Override
	public void export(final int format, final StringBuilder bldr) {
		// Exports the same fields as the binary form except updateRate, in the same order.
		Util.exportString(format, bldr, getDesc());
		for (int i = 0; i < LineData.NUM_OF_MACHINES; i++) {
			Util.exportShort(format, bldr, getId(i));
		}
		for (int i = 0; i < LineData.NUM_RULES; i++) {
			Util.exportInt(format, bldr, getRule(i));
		}
		Util.exportByte(format, bldr, getSpecificGravity());
		Util.exportByte(format, bldr, getWidthType());
	}

	public final String getDesc() {
		return desc;
	}

	public final short getId(final int index) {
		return machineIds[index];
	}

	public final int getRule(final int index) {
		return rules[index];
	}

	public byte getSpecificGravity() {
		return specificGravity;
	}

	public final byte getWidthType() {
		return widthType;
	}

    public final int getUpdateRate(){
        return updateRate;
    }
	
	public void setDesc(String desc) {
		// Longer descriptions keep only their first 80 characters; shorter ones are stored as
		// given, unpadded.
		if (desc.length() > MAX_DESC) {
			desc = desc.substring(0, MAX_DESC);
		}
		this.desc = desc;
	}

	public void setId(short id, int index) {
		// A negative id is ignored and the slot keeps its previous value; zero is accepted.
		if (id >= 0) {
			machineIds[index] = id;
		}
	}

	public void removeId(short removeId) {
		// Zero and negative ids return at once, so the shifting loop never targets the zero slots
		// it creates itself.
		if (removeId <= 0) {
			return;
		}

		int length = NUM_OF_MACHINES; // Number of elements in the array
		int index = 0;

		// Shift the following ids down over each match and zero the last slot
		while (index < length) {
			if (machineIds[index] != removeId) {
				index++;
				continue;
			}
			// index is not advanced after a shift, so the id moved into this slot is checked
			// again. Example: removing 3 from [3, 3, 5, 0, ...] gives [3, 5, 0, ...] and then [5,
			// 0, ...]. Each pass drops one match and appends a 0, so the loop ends.
			for (int moveIdx = index; moveIdx < length - 1; ++moveIdx) {
				machineIds[moveIdx] = machineIds[moveIdx + 1];
			}

			machineIds[length - 1] = 0;
		}
	}

	public void setRule(int num, int index) {
		// There is no range check; an index outside 0..2 throws ArrayIndexOutOfBoundsException.
		rules[index] = num;
	}

	public void setSpecificGravity(byte value) {
		specificGravity = value;
	}

	public void setWidthType(byte value) {
		widthType = value;
	}

    public void setUpdateRate(int value){
        updateRate = value;
    }
}
