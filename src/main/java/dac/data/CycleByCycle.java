package dac.data;

import com.peldalin.gg.common.MaterialType;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/**
 * a snapshot of all blender data intended to be written to the 
 * cycle by cycle database.
 * 
 *
 */
public class CycleByCycle extends AbstractKey {
	/**
	 * Keep this unchanged so serialized CycleByCycle objects stay readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 8603486594852950655L;
	
	/** original version; material settings are stored as shorts */
	public static final int VERSION0 = 0;
	
	/** current version */
	private static final int VERSION1 = 1;
	
	/** current version */
	public static final int VERSION = VERSION1;
	
	/** maximum length of material code */
	private static final int 	MAX_MAT_CODE 		= 20;
	
	/** maximum length of recipe product name */
	private static final int 	MAX_TAG_VALUE 		= 20;
	
	/** the number of tags stored in cycle by cycle */
	public static final int 	NUM_OF_CHANGE_TAGS 	= 4;
	
	 /** number of bytes needed to store material code */
	private final static int 	NB_MAT_CODE 		= MAX_MAT_CODE; 
	
	/** number of bytes needed to store MaterialType.num */
	private final static int 	NB_MAT_TYPE 		= Byte.BYTES;
	 
	/** number of bytes needed to store material setting */
	private final static int 	NB_MAT_SETTING_I 	= Integer.BYTES;
	 
	/** number of bytes needed to store material setting */
	private final static int 	NB_MAT_SETTING_S 	= Short.BYTES;
	 
	/** number of bytes needed to store tag value */
	private final static int 	NB_TAG_VALUE 		= MAX_TAG_VALUE; 
	 
	/** number of bytes needed to store time */
	private final static int 	NB_TIME 			= Long.BYTES;
	 
	/** number of bytes needed to store cycle time */
	private final static int 	NB_CYCLE_TIME 		= Long.BYTES;
	 
	/** number of bytes needed to store cycles */
	private final static int 	NB_CYCLES 			= Integer.BYTES;
	
	 /** number of bytes needed to store all totals */
	private final static int 	NB_TOTALS 			= 12 * Long.BYTES;
	
	 /** length of record for version 0 */
	private static final int 	V0_LENGTH			= (NB_MAT_CODE			//			20
													+ NB_MAT_TYPE			// +        1
													+ NB_MAT_SETTING_S)		// +        2
													* 12					// *       12
													+ NB_TAG_VALUE 			// +       20
													* NUM_OF_CHANGE_TAGS	// *        4
													+ NB_TIME 				// +        8
													+ NB_CYCLES				// +        4
													+ NB_CYCLE_TIME			// +        8
													+ NB_TOTALS;			// +       96
	
	 /** length of record for version 1 */
	private static final int 	V1_LENGTH			= V0_LENGTH
													+ (NB_MAT_SETTING_I - NB_MAT_SETTING_S)	// +        2
													* 12;									// *       12
	
	/** hopper material codes */
	private final String 		matCodes[]			= new String[12];
	
	/** material types */
	private final MaterialType	matTypes[]			= new MaterialType[12];
	
	/** material settings */
	private final int[]			matSettings			= new int[12];
	
	/** tag values */
	private final String 		tagValues[]			= new String[4];
	
	/** timestamp to uniquely identify cycle by cycle record */
	private long 				timestamp=0;
	
	/** cycle time */
	private long				cycleTime = 0;
	
	/** number of cycles */
	private int 				cycleNumber = 0;
	
	/**
	 * Twelve running totals, one per index, written as 96 bytes after the cycle time.
	 */
	private final long 			totals[] = new long[12];

	
	/**
	 * constructor. Uses 0 as the timestamp.
	 */
	public CycleByCycle() {
		this(0);
	}

	/**
	 * constructor
	 * @param timestamp
	 */
	public CycleByCycle(long timestamp) {
		// New records take the current VERSION. copyFrom later replaces it with the source's
		// version, and that version drives the byte layout and length.
		super(VERSION);
		this.timestamp = timestamp;
		
		// initialize material codes with default values
		for (int i=0; i<matCodes.length; i++) {
			// Defaults are "Hopper 1" through "Hopper 12", stored at the fixed width of 20 by
			// setMatCode.
			setMatCode("Hopper " + (i + 1), i);
		}
		
		// set everything to regrind
		Arrays.fill(matTypes, MaterialType.REGRIND);
		Arrays.fill(matSettings, 0);	
		
		// initialize tag values to blank names
		Arrays.fill(tagValues, "");
		
		// initialize totals to 0
		Arrays.fill(totals, 0);
	}
	
	/**
	 * return the material code for hopper i
	 * @param i hopper code
	 * @return material code
	 */
	public final String getMatCode(int i) {
		return matCodes[i];
	}
	
	/**
	 * return the material setting for hopper i
	 * @param i hopper code
	 * @return material setting
	 */
	public final int getMatSetting(int i) {
		return matSettings[i];
	}
	
	/**
	 * return the material type for hopper i
	 * @param i hopper code
	 * @return material type
	 */
	public final MaterialType getMatType(int i) {
		return matTypes[i];
	}
	
	public final String getTagValue(int i) {
		return tagValues[i];
	}
	
	public int getCycles() {
		return cycleNumber;
	}

	public long getCycleTime() {
		return cycleTime;
	}

	public double getCycleTimeSeconds() {
		// cycleTime counts ticks of 4096 microseconds. For example, 250 ticks is 1,024,000
		// microseconds, or 1.024 seconds.
		return (cycleTime * 4096) / 1000000.0;
	}
	
	public long getCycleTimeMillis() {
		// Uses the same tick scale, rounded to milliseconds. 250 ticks gives 1024 ms; 3 ticks
		// gives 12.288, rounded to 12.
		return Math.round((cycleTime * 4096) / 1000.0);
	}
	
	public long getTime() {
		return timestamp;
	}

	public long getTotal(int i) {
		return totals[i];
	}

	/**
	 * return recipe name. This is the first tag.
	 * @return the recipe name
	 */
	public String getRecipeName() {
		// Tag values are held at a fixed width of 20, so trim removes surrounding whitespace
		// before the name is returned.
		return getTagValue(0).trim();
	}
	
	/**
	 * make this a copy of cycle
	 * @param k the CycleByCycle object to copy
	 */
	public void copyFrom(Key k) {
		// Throws ClassCastException unless k is a CycleByCycle. The version is copied too, so the
		// copy serializes with the source's layout and length.
		CycleByCycle cycle = (CycleByCycle) k;
		System.arraycopy(cycle.matCodes, 		0, this.matCodes, 		0, this.matCodes.length);
		System.arraycopy(cycle.matTypes, 		0, this.matTypes, 		0, this.matTypes.length);
		System.arraycopy(cycle.matSettings, 	0, this.matSettings, 	0, this.matSettings.length);
		System.arraycopy(cycle.tagValues, 		0, this.tagValues, 		0, this.tagValues.length);
		this.timestamp = cycle.timestamp;
		this.cycleNumber = cycle.cycleNumber;
		this.cycleTime = cycle.cycleTime;
		System.arraycopy(cycle.totals, 0, this.totals, 0, this.totals.length);
		this.version = cycle.version;
	}
	
	/**
	 * compare this to the given cycle
	 * @param other second CycleByCycle object to compare
	 * @return true if two objects are equal; false otherwise
	 */
	private boolean compare(CycleByCycle other) {
		// Version is not compared, so a version 0 record and a version 1 record with the same
		// values are equal.
		if (this.timestamp == other.timestamp
		&&  this.cycleTime == other.cycleTime
		&&  this.cycleNumber == other.cycleNumber) {
			// compare material info
			for (int i=0; i<12; i++) {
				if (!this.matCodes[i].equals(other.matCodes[i])) {
					return false;
				}
				if (this.matTypes[i] != other.matTypes[i]
				||  this.matSettings[i] != other.matSettings[i]) {
					return false;
				}
				if (this.totals[i] != other.totals[i]) {
					return false;
				}
			}
			
			// compare tag values
			for (int i=0; i<4; i++) {
				if (!this.tagValues[i].equals(other.tagValues[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean matches(Key key) {
		// Throws ClassCastException for a key of any other type.
		return compare((CycleByCycle) key);
	}
	
	/**
	 * compare this cycle to the given object
	 * @param o the object
	 * @return true if equal; false otherwise
	 */
	public boolean equals(Object o) {
		if (!(o instanceof CycleByCycle)) {
			return false;
		}
		return compare((CycleByCycle) o);
	}
	
	public ByteBuffer toBytes(ByteBuffer buffer) {
		for (int i=0; i<12; i++) {
			// Each code must encode to exactly 20 bytes, because DataNode.getBytes rejects a
			// record whose written size differs from length().
			buffer.put(Util.padBytes(matCodes[i], MAX_MAT_CODE));
			buffer.put((byte)matTypes[i].getValue());
			// Version 0 stores settings as shorts, so values above 32767 do not survive a round
			// trip in that layout.
			switch (version) {
			case VERSION0:
				buffer.putShort((short) matSettings[i]);
				break;
			case VERSION1:
				buffer.putInt(matSettings[i]);
				break;
			}
		}
		for (int i=0; i<NUM_OF_CHANGE_TAGS; i++) {
			buffer.put(Util.padBytes(tagValues[i], MAX_TAG_VALUE));
		}
		// Field order here must match fromBytes exactly: timestamp, cycle count, cycle time, then
		// the twelve totals.
		buffer.putLong(timestamp).putInt(cycleNumber).putLong(cycleTime);
		for (long total : totals) {
			buffer.putLong(total);
		}
		
		return buffer;
	}

	public CycleByCycle copy() {
		// copyFrom overwrites every default set by this constructor, including the version.
		CycleByCycle copy = new CycleByCycle();
		copy.copyFrom(this);
		
		return copy;
	}

	/**
	 * Ordering is by timestamp alone. A key of another type is never less than this one.
	 */
	public boolean isLessThan(Key key) {
		if (key instanceof CycleByCycle) {
			return this.timestamp < ((CycleByCycle)key).timestamp;
		}
		return false;
	}

	/**
	 * Version 0 is (20+1+2)*12 + 20*4 + 8 + 4 + 8 + 96 = 472 bytes. Version 1 widens each setting
	 * by 2 bytes, giving 472 + 24 = 496. Any other version reports the version 1 size.
	 */
	public int length() {
		switch (version) {
		case VERSION0:
			return V0_LENGTH;
		case VERSION1:
		default:
			return V1_LENGTH;
		}
	}

	public void fromBytes(ByteBuffer buffer) {
		// Reads nothing unless at least length() bytes remain between position and limit. In that
		// case this record and the buffer position stay unchanged.
		if (buffer.position() + length() > buffer.limit()) {
			return;
		}
		for (int i=0; i<12; i++) {
			// Codes are read as 20 raw bytes each, in the same hopper order toBytes wrote them.
			setMatCode(Key.makeString(buffer, MAX_MAT_CODE), i);
			setMatType(MaterialType.valueOf(buffer.get()), i);
			switch (version) {
			case VERSION0:
				// Shorts are sign-extended, so a stored negative setting becomes 0 through
				// setMatSetting.
				setMatSetting(buffer.getShort(), i);
				break;
			case VERSION1:
				setMatSetting(buffer.getInt(), i);
				break;
			}
		}
		for (int i=0; i<NUM_OF_CHANGE_TAGS; i++) {
			setTagValue(Key.makeString(buffer, MAX_TAG_VALUE), i);
		}
		setTime(buffer.getLong());
		setCycles(buffer.getInt());
		setCycleTime(buffer.getLong());
		for (int i=0; i<totals.length; i++) {
			setTotal(i, buffer.getLong());
		}
	}

	public void setCycles(int cycles) {
		this.cycleNumber = cycles;
	}

	public void setCycleTime(long cycleTime) {
		this.cycleTime = cycleTime;
	}

	/**
	 * The source must hold at least 12 values; only the first 12 are copied.
	 */
	public void setTotal(long[] totals) {
		System.arraycopy(totals, 0, this.totals, 0, 12);
	}
	
	public void setTotal(int i, long total) {
		this.totals[i] = total;
	}

	public void setTime(long time) {
		this.timestamp = time;
	}
	
	public void setMatCode(String matCode, int index) {
		String str;
		// Codes of 20 characters or more are cut to 20, and shorter ones are padded to 20, so the
		// field width stays fixed. A null code throws NullPointerException.
		if (matCode.length() >= MAX_MAT_CODE) {
			str = matCode.substring(0, MAX_MAT_CODE);
		}
		else {
			str = Util.pad(matCode, MAX_MAT_CODE);
		}
		this.matCodes[index] = str;
	}

	public void setMatSetting(int matSetting, int index) {
		// Zero and negative settings are both stored as 0.
		if (matSetting > 0) {
			this.matSettings[index] = matSetting;
		}
		else {
			this.matSettings[index] = 0;
		}
	}
	
	public void setMatType(MaterialType type, int i) {
		this.matTypes[i] = type;
	}
	
	public void setTagValue(String value, int index) {
		String str;
		// Uses the same fixed width of 20 as the material codes.
		if (value.length() >= MAX_TAG_VALUE) {
			str = value.substring(0, MAX_TAG_VALUE);
		}
		else {
			str = Util.pad(value, MAX_TAG_VALUE);
		}
		this.tagValues[index] = str;
	}
	
	/**
	 * Export order differs from the binary layout. Time, cycles and cycle time come first, then
	 * for each hopper its code, setting, type value and total, then the four tags.
	 */
	public void export(int format, StringBuilder sb) {
		Util.exportLong(format, sb, getTime());
		Util.exportInt(format, sb, getCycles());
		Util.exportLong(format, sb, getCycleTime());
		
		for (int i = 0; i < 12; i++) {
			Util.exportString(format, sb, getMatCode(i));
			Util.exportInt(format, sb, getMatSetting(i));
			Util.exportByte(format, sb, getMatType(i).getValue());
			Util.exportLong(format, sb, getTotal(i));
		}

		for (int i = 0; i < 4; i++) {
			Util.exportString(format, sb, getTagValue(i));
		}
	}

	/**
	 * return a human-readable representation of this object.
	 * @return a String representing this object
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		
		for (int i=0; i<12; i++) {
			sb.append(getMatCode(i));
			sb.append(' ').append(getMatType(i));
			sb.append(' ').append(getMatSetting(i));
			sb.append('\n');
		}

		for (int i=0; i<NUM_OF_CHANGE_TAGS; i++) {
			sb.append(getTagValue(i)).append(' ');
		}
		sb.append('\n');
		// The timestamp is shown as milliseconds since the epoch.
		sb.append("time       = ").append(new Date(getTime())).append('\n');
		sb.append("cycles     = ").append(getCycles()).append('\n');
		sb.append("cycle time = ").append(getCycleTime()).append('\n');

		for (int i=0; i<12; i++) {
			sb.append(String.format("total[%02d] = ", i)).append(totals[i]).append('\n');
		}

		return sb.toString();
	}

}
