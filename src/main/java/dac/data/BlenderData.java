/*
 * Holds one blender's settings and run data and converts it to and from a versioned fixed-width
 * byte layout, an export record and copies. The data is a description, twelve hopper material
 * codes, types and settings, ten tag texts each with change and log timestamps and per-material
 * totals, the device state, and network settings. The version field picks the layout in toBytes,
 * fromBytes and length, which must agree byte for byte. Tag 0 holds the device name, and each
 * write to it reparses deviceType. Tag 9 holds association entries of two hex digits, a slash, a
 * decimal device type value and a colon, edited by the LIW and MGF link methods. Getters clamp
 * out-of-range indexes to the nearest end; the material setters clamp, the tag time and total
 * setters ignore them, and setTagValue does no check.
 */
package dac.data;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;

import dac.util.Util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlenderData extends AbstractData {

	private static final long serialVersionUID = -4837293606736742534L;

	public static final int VERSION7 = 7; // version 2 layout plus cycle log day,
											// software type, 250 parameters,
											// ethernet and disable keypad

	public static final int VERSION6 = 6; // just like version 5 but with
											// disable keypad added

	private static final int VERSION5 = 5; // just like version 4 but with
											// ethernet

	private static final int VERSION4 = 4; // just like version 3 but with
											// software type and parameters

	private static final int VERSION3 = 3; // just like version 2 but with
											// cycle log day

	private static final int VERSION2 = 2; // includes the device state

	/**
	 * New objects are written and read in the version 7 layout unless version is changed; copyFrom
	 * also copies the source's version.
	 */
	private static final int VERSION = VERSION7;

	/**
	 * Twelve hoppers; every per-material array and each DeviceTag's totals use this length.
	 */
	public static final int NUM_OF_MAT = 12;

	public static final int NUM_OF_CHANGE_TAGS = 10;

	public static final int NUM_OF_LOG_TAGS = 10;

	/**
	 * Parameter entries are not held in this object: version 7 writes 250 placeholder entries of
	 * five bytes each (3-byte name plus 2-byte value), versions 4 to 6 write 210, and fromBytes
	 * skips the same span.
	 */
	public static final int PARAMETER_SIZE = 250;

	public static final int PARAMETER_SIZE_V6 = 210;

	public static final long TURNOVER = 0xFFFFFFFFL;

	public static final String COMPORT = "comport";

	public static final short DEVICE_TAG = 0;

	public static final short RECIPE_TAG = 1;

	public static final short OPERATOR_TAG = 2;

	public static final short WORKORDER_TAG = 3;

	public static final short LINERECIPE_TAG = 4;

	public static final short LINE_TAG = 5;

	public static final short RETRIEVALTIME_TAG = 6;

	public static final short DAILY_TAG = 7;

	public static final short ASSOCIATIONS_TAG = 9;

	/**
	 * Log tags 1 to 5 (recipe through line) are the ones setAllLogTagsTime and setAllLogTagsTotal
	 * touch.
	 */
	public static final short MIN_LOG_TAG = 1;

	public static final short MAX_LOG_TAG = 5;

	/**
	 * Change tags 1 to 7 (recipe through daily) are the ones setAllChangeTagsTime touches; device
	 * tag 0 and the associations tag 9 keep their own times.
	 */
	public static final short MIN_CHANGE_TAG = 1;

	public static final short MAX_CHANGE_TAG = 7;

	// tag strings
	private static final String DEV_NAME_WSB12_4 = "WSB-4";
	private static final String DEV_NAME_WSB12_12 = "WSB-12";
	private static final String DEV_NAME_LIW12 = "LIW-12";
	private static final String DEV_NAME_MGF = "MGF-12";
	private static final String DEV_NAME_WSB88_4 = "WSB88-4";
	private static final String DEV_NAME_WSB88_12 = "WSB88-12";
	private static final String DEV_NAME_WSB88_TS = "WSB88-TS";
	private static final String DEV_NAME_LIW88 = "LIW88";
	private static final String DEV_NAME_LIW88_TS = "LIW88-TS";
	private static final String DEV_NAME_MGF_PLUS = "MGF+";

	/**
	 * The constructor defaults to SOFTWARE_TYPE4, but setSoftwareType and fromBytes store any byte
	 * without checking it against these two values.
	 */
	public static final byte SOFTWARE_TYPE4 = 0x04;
	public static final byte SOFTWARE_TYPE12 = 0x0C;

	// possible alarms
	public static final int ALARM_NONE = 0x00;
	public static final int ALARM_COMP_1 = 0x01;
	public static final int ALARM_COMP_C = 0x0C;
	public static final int ALARM_BATCH = 0x0D;
	public static final int ALARM_BAILOUT = 0x0E;
	public static final int ALARM_DUMP = 0x0F;
	public static final int ALARM_NOPULSE = 0x10;
	public static final int ALARM_XUL_LIMIT = 0x11;
	public static final int ALARM_MAX_XCV = 0x12;
	public static final int ALARM_MAX_TCV = 0x13;
	public static final int ALARM_MOVERWEIGHT = 0x14;
	public static final int ALARM_WAIT_FOR_RECIPE = 0x15;
	public static final int ALARM_WEIGHT_DROP = 0x16;
	public static final int ALARM_MCT_PARAM = 0x17;
	public static final int ALARM_ALT_COLOR = 0x18;
	public static final int ALARM_MIXER_OFF = 0x19;
	public static final int ALARM_G2F = 0x1A;
	public static final int ALARM_NO_RATE = 0x1B;
	public static final int ALARM_NO_FILL = 0x1C;
	public static final int ALARM_SCR5 = 0x1D;
	public static final int ALARM_USB_RECIPE = 0x1E;
	public static final int ALARM_MGF_NO_METERING = 0x30;
	public static final int ALARM_MGF_SLOW_LOAD = 0x31;
	public static final int ALARM_MGF_PRIME_TIMEOUT = 0x32;
	public static final int ALARM_MGF_LOW_WEIGHT = 0x33;
	public static final int ALARM_MGF_OVERLOADED = 0x34;
	public static final int ALARM_MGF_MAX_CAPACITY = 0x35;
	public static final int ALARM_MGF_NO_HOPPER = 0x36;
	public static final int ALARM_MGF_MAX_ADJ_RATE = 0x37;
	public static final int ALARM_MGF_MIN_ADJ_RATE = 0x38;
	public static final int ALARM_MGF_LIW_COMM = 0x39;
	public static final int ALARM_MGF_LOADCELL_FAIL = 0x3A;
	public static final int ALARM_FLEXBUS_64 = 0x40;
	public static final int ALARM_FLEXBUS_65 = 0x41;
	public static final int ALARM_FLEXBUS_66 = 0x42;
	public static final int ALARM_FLEXBUS_67 = 0x43;

	/**
	 * One timestamp plus twelve per-material totals; change and log tags each keep ten of these,
	 * created in the constructor and updated in place by copyFrom, so the array elements are never
	 * null.
	 */
	private static final class DeviceTag implements Serializable {
		// tag retrieved timestamp
		long tagTime;

		// tag totals per material
		long[] tagTotals = new long[NUM_OF_MAT];
	}

	/**
	 * Byte widths of the binary layout; writeVersion2, readVersion2 and length() must use the same
	 * values or later fields shift out of step.
	 */
	private static final int DESC_LEN = 80;

	private static final int MAT_CODE_LEN = 20;

	private static final int MAT_TYPE_LEN = 1;

	private static final int MAT_SETTING_LEN = 2;

	private static final int TAG_TIME_LEN = 8;

	private static final int TAG_TOTAL_LEN = 8;

	/**
	 * Tag texts are cut to 20 characters, equal to the 20-byte width each tag gets in the byte
	 * layout.
	 */
	public static final int MAX_TAG_VALUE = 20;

	private static final int STATE_LEN = 2;

	private static final int STATE_TIME_LEN = 8;

	private static final int CYCLELOGDAY_LEN = 2;

	private static final int PARAM_NAME_LEN = 3;

	private static final int PARAM_VALUE_LEN = 2;

	private static final int TYPE_LEN = 1;

	private static final int IADDRESS_LEN = 80;

	private static final int PORT_LEN = 2;

	/**
	 * Derived from the text of tag 0 by parseDeviceType on every write to that tag; copyFrom
	 * copies it directly.
	 */
	private DeviceType deviceType = DeviceType.WSB12_4;

	private String desc;

	private String[] matCode;

	private MaterialType[] matType;

	/**
	 * Never negative: setMatSetting stores values at or below zero as 0.
	 */
	private short[] matSetting;

	/**
	 * Indexed by the *_TAG constants; index 0 is the device name and index 9 the association list.
	 */
	private String[] tagValue;

	private DeviceTag[] changeTags;

	private DeviceTag[] logTags;

	private DeviceState state;

	/**
	 * Milliseconds from System.currentTimeMillis, replaced by setState only when the state
	 * actually changes, or by the stored value in fromBytes.
	 */
	private long stateTime;

	// cycle log day
	private short cycleLogDay;

	// software type (SOFTWARE_TYPE4 or SOFTWARE_TYPE12)
	private byte softwareType;

	// ethernet address
	private String iAddress;

	// ethernet port
	private int port;

	// indicates the keypad should be disabled
	private boolean disableKeypad;

	/**
	 * Builds a complete version 7 record with every array slot filled. Tag 1 is named Recipe and
	 * its change and log times are set to the creation time. Tag 0 is set to WSB-4 last, after the
	 * tag arrays exist, so parseDeviceType runs on it and stamps change tag 0 with the current
	 * time.
	 */
	public BlenderData() {
		super(VERSION);
		desc = "";
		state = DeviceState.NOT_INIT;
		stateTime = System.currentTimeMillis();
		cycleLogDay = 0;
		softwareType = SOFTWARE_TYPE4;

		// ethernet settings, default to the com port
		iAddress = COMPORT;
		port = 0;
		disableKeypad = false;

		// change tags
		changeTags = new DeviceTag[NUM_OF_CHANGE_TAGS];

		// log tags
		logTags = new DeviceTag[NUM_OF_LOG_TAGS];

		// material codes
		matCode = new String[NUM_OF_MAT];
		// Default codes are Hopper 1 to Hopper 12, which hasMatCode treats as present.
		for (int i = 0; i < matCode.length; i++) {
			matCode[i] = "Hopper " + (i + 1);
		}

		// material types
		matType = new MaterialType[NUM_OF_MAT];
		Arrays.fill(matType, MaterialType.OFF);

		// material settings
		matSetting = new short[NUM_OF_MAT];
		Arrays.fill(matSetting, (short) 0);

		// tag values
		tagValue = new String[NUM_OF_CHANGE_TAGS];
		Arrays.fill(tagValue, "");

		for (int i = 0; i < changeTags.length; i++) {
			changeTags[i] = new DeviceTag();
		}

		for (int i = 0; i < logTags.length; i++) {
			logTags[i] = new DeviceTag();
		}

		// default recipe tag
		setTagValue("Recipe", RECIPE_TAG);
		setLogTagTime(stateTime, RECIPE_TAG);
		setChangeTagTime(stateTime, RECIPE_TAG);

		// default to the WSB12-4
		setChangeTag(DEVICE_TAG, DEV_NAME_WSB12_4);
	}

	@Override
	public void copyFrom(Data data) {
		// Any other Data subtype throws ClassCastException. Arrays and DeviceTag fields are copied
		// element by element into this object's existing arrays, so the two objects share no
		// mutable tag state.
		BlenderData dc = (BlenderData) data;

		// desc
		desc = dc.desc;

		// hopper settings
		System.arraycopy(dc.matCode, 0, matCode, 0, dc.matCode.length);
		System.arraycopy(dc.matType, 0, matType, 0, dc.matType.length);
		System.arraycopy(dc.matSetting, 0, matSetting, 0, dc.matSetting.length);

		// tag values
		System.arraycopy(dc.tagValue, 0, tagValue, 0, dc.tagValue.length);

		// change tags
		for (int i = 0; i < changeTags.length; i++) {
			changeTags[i].tagTime = dc.changeTags[i].tagTime;
			System.arraycopy(dc.changeTags[i].tagTotals, 0, changeTags[i].tagTotals, 0,
					dc.changeTags[i].tagTotals.length);
		}

		// log tags
		for (int i = 0; i < logTags.length; i++) {
			logTags[i].tagTime = dc.logTags[i].tagTime;
			System.arraycopy(dc.logTags[i].tagTotals, 0, logTags[i].tagTotals, 0,
					dc.logTags[i].tagTotals.length);
		}

		// device state
		state = dc.state;
		stateTime = dc.stateTime;

		cycleLogDay = dc.cycleLogDay;
		softwareType = dc.softwareType;

		// version
		version = dc.version;

		iAddress = dc.iAddress;
		port = dc.port;
		disableKeypad = dc.disableKeypad;

		// deviceType is copied rather than reparsed; it matches because tag 0 was copied above.
		deviceType = dc.deviceType;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		// Writes the layout of the current version, the same byte count length() gives, e.g.
		// version 7 is 2646 base bytes + 2 + 1 + 250×5 + 80 + 2 + 1 = 3982 when each padded string
		// encodes one byte per character. An unknown version writes nothing. A buffer with fewer
		// bytes remaining throws BufferOverflowException.
		switch (version) {
		// Version 7 writes the version 4 fields inline because it needs 250 parameter entries
		// instead of writeVersion4's 210.
		case VERSION7:
			writeVersion2(buffer);
			buffer.putShort(cycleLogDay);
			buffer.put(softwareType);

			for (int i = 0; i < PARAMETER_SIZE; i++) {
				buffer.put("???".getBytes());
				buffer.putShort((short) 0);
			}

			buffer.put(Util.pad(iAddress, IADDRESS_LEN).getBytes());
			// The cast keeps the low 16 bits, so ports above 32767 are written as negative shorts,
			// e.g. 65535 as -1, and the & 0xFFFF mask in fromBytes restores them.
			buffer.putShort((short) port);
			buffer.put((byte) (disableKeypad ? 1 : 0));
			break;
		case VERSION6:
			writeVersion4(buffer);
			buffer.put(Util.pad(iAddress, IADDRESS_LEN).getBytes());
			buffer.putShort((short) port);
			buffer.put((byte) (disableKeypad ? 1 : 0));
			break;
		case VERSION5:
			writeVersion4(buffer);
			buffer.put(Util.pad(iAddress, IADDRESS_LEN).getBytes());
			buffer.putShort((short) port);
			break;
		case VERSION4:
			writeVersion4(buffer);
			break;
		case VERSION3:
			writeVersion2(buffer);
			buffer.putShort(cycleLogDay);
			break;
		case VERSION2:
			writeVersion2(buffer);
			break;
		}
		return buffer;
	}

	/**
	 * Writes the 2646-byte base record: 80-byte description, 12 hoppers of code, type byte and
	 * setting, 10 tag blocks of name, change time and 12 totals, 10 log blocks of time and 12
	 * totals, then state and state time. Both tag loops use tagValue.length, which works because
	 * all three tag arrays have 10 slots.
	 */
	private void writeVersion2(ByteBuffer buffer) {
		buffer.put(Util.padBytes(desc, DESC_LEN));

		for (int i = 0; i < NUM_OF_MAT; i++) {
			buffer.put(Util.padBytes(matCode[i], MAT_CODE_LEN));
			buffer.put((byte) matType[i].getValue());
			buffer.putShort(matSetting[i]);
		}
		for (int i = 0; i < tagValue.length; i++) {
			buffer.put(Util.padBytes(tagValue[i], MAT_CODE_LEN));
			buffer.putLong(changeTags[i].tagTime);
			for (int j = 0; j < NUM_OF_MAT; j++) {
				buffer.putLong(changeTags[i].tagTotals[j]);
			}
		}

		for (int i = 0; i < tagValue.length; i++) {
			buffer.putLong(logTags[i].tagTime);
			for (int j = 0; j < NUM_OF_MAT; j++) {
				buffer.putLong(logTags[i].tagTotals[j]);
			}
		}

		// version 2 required this information
		buffer.putShort((short) state.getValue());
		buffer.putLong(stateTime);
	}

	/**
	 * Adds cycle log day, software type and 210 placeholder parameter entries, 1053 bytes after
	 * the base, shared by versions 4, 5 and 6.
	 */
	private void writeVersion4(ByteBuffer buffer) {
		writeVersion2(buffer);

		buffer.putShort(cycleLogDay);
		buffer.put(softwareType);

		// write out fake params
		for (int i = 0; i < PARAMETER_SIZE_V6; i++) {
			buffer.put("???".getBytes());
			buffer.putShort((short) 0);
		}
	}

	@Override
	public final BlenderData copy() {
		BlenderData bd = new BlenderData();
		bd.copyFrom(this);
		return bd;
	}

	/**
	 * Indexes are clamped, not rejected: 15 reads tag 9 and -2 reads tag 0. The other indexed
	 * getters clamp the same way.
	 */
	public final long getChangeTagTime(int index) {
		// ensure range
		int i = index;
		if (i >= changeTags.length) {
			i = changeTags.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		return changeTags[i].tagTime;
	}

	public final long getChangeTagTotal(int tagIndex, int materialIndex) {
		// ensure range
		int i = tagIndex;
		if (i >= changeTags.length) {
			i = changeTags.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		int j = materialIndex;
		if (j >= changeTags[i].tagTotals.length) {
			j = changeTags[i].tagTotals.length - 1;
		}
		if (j < 0) {
			j = 0;
		}

		return changeTags[i].tagTotals[j];
	}

	/**
	 * Returns the description through Util.pad at the 80-character width the byte layout uses.
	 */
	public final String getDesc() {
		return Util.pad(desc, DESC_LEN);
	}

	public final boolean getDisableKeypad() {
		return disableKeypad;
	}

	// start logs
	public final long getLogTagTime(int index) {
		// ensure range
		int i = index;
		if (i >= logTags.length) {
			i = logTags.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		return logTags[i].tagTime;
	}

	public final long getLogTagTotal(int tagIndex, int materialIndex) {
		// ensure range
		int i = tagIndex;
		if (i >= logTags.length) {
			i = logTags.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		int j = materialIndex;
		if (j >= logTags[i].tagTotals.length) {
			j = logTags[i].tagTotals.length - 1;
		}
		if (j < 0) {
			j = 0;
		}

		return logTags[i].tagTotals[j];
	}

	public final String getMatCode(int index) {
		// ensure range
		int i = index;
		if (i >= matCode.length) {
			i = matCode.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		return Util.pad(matCode[i], MAT_CODE_LEN);
	}

	/**
	 * Unlike the getters, the index is not clamped, so anything outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException. A code of only spaces counts as absent.
	 */
	public final boolean hasMatCode(int index) {
		return matCode[index] != null && matCode[index].trim().length() != 0;
	}

	public final short getMatSetting(int index) {
		int i = index;

		// ensure range
		if (i >= matSetting.length) {
			i = matSetting.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		return matSetting[i];
	}

	public final MaterialType getMatType(int index) {
		// ensure range
		int i = index;
		if (i >= matType.length) {
			i = matType.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		return matType[i];
	}

	public final String getIAddress() {
		return iAddress;
	}

	public final int getPort() {
		// setPort accepts only 0 to 65535, so the mask leaves stored values unchanged.
		return port & 0xFFFF;
	}

	public final DeviceState getState() {
		return state;
	}

	public final short getCycleLogDay() {
		return cycleLogDay;
	}

	public final long getStateTime() {
		return stateTime;
	}

	public final String getTagValue(int index) {
		// ensure range
		int i = index;
		if (i >= tagValue.length) {
			i = tagValue.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		// Padded to 20 characters; callers that parse the value trim it first, as the association
		// methods do.
		return Util.pad(tagValue[i], MAT_CODE_LEN);
	}

	public final byte getSoftwareType() {
		return softwareType;
	}

	public final DeviceType getDeviceType() {
		return deviceType;
	}

	public final boolean isWSB() {
		return getDeviceType().isWSB();
	}

	public final boolean isLIW() {
		return getDeviceType().isLIW();
	}

	/**
	 * Reads tag 9 as colon-separated id/type entries and returns the hex id of the first entry
	 * whose decimal type maps to a WSB device, e.g. 1A/n: with a WSB type n gives 26. A non-LIW
	 * device, an empty tag or no WSB entry gives 0. Entries that do not split into exactly two
	 * parts are skipped, and a non-numeric part throws NumberFormatException.
	 */
	public final short getLiwAlternate() {
		if (!isLIW()) {
			return 0;
		}
		String val = getTagValue(ASSOCIATIONS_TAG).trim();
		if (val.length() == 0) {
			return 0;
		} else {
			// tricky - parse the val
			String[] sets = val.split(":");
			short result = 0;
			for (String set : sets) {
				String[] data = set.split("/");
				if (data.length == 2
						&& DeviceType.valueOf(Integer.parseInt(data[1], 10)).isWSB()) {
					result = Short.parseShort(data[0], 16);
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Returns the hex ids of all MGF entries in tag 9 in the order they appear, e.g. 0A/m:1F/m:
	 * with m the MGF value gives [10, 31]; the mgfLinkCount check skips parsing when no entry
	 * matches the MGF pattern.
	 */
	public final List<Short> getMgfIds() {
		List<Short> ids = new ArrayList<>();
		if (mgfLinkCount() == 0) {
			return ids;
		}
		// parse for MGF id's
		String[] sets = getTagValue(ASSOCIATIONS_TAG).trim().split(":");
		for (String set : sets) {
			String[] data = set.split("/");
			if (data.length == 2
					&& DeviceType.valueOf(Integer.parseInt(data[1], 10)) == DeviceType.MGF) {
				ids.add(Short.parseShort(data[0], 16));
			}
		}
		return ids;
	}

	@Override
	public int length() {
		int length = 0;

		switch (version) {
		case VERSION7:
			length += 200;
		case VERSION6:
			length++;
		case VERSION5:
			length += (IADDRESS_LEN + PORT_LEN);
		case VERSION4:
			length += ((PARAMETER_SIZE_V6 * (PARAM_NAME_LEN + PARAM_VALUE_LEN)) + TYPE_LEN);
		case VERSION3:
			length += (CYCLELOGDAY_LEN);
		case VERSION2:
			length += (DESC_LEN
					+ (NUM_OF_MAT * (MAT_CODE_LEN + MAT_TYPE_LEN + MAT_SETTING_LEN))
					+ (NUM_OF_CHANGE_TAGS * ((MAT_CODE_LEN + TAG_TIME_LEN) + (NUM_OF_MAT * TAG_TOTAL_LEN)))
					+ (NUM_OF_LOG_TAGS * (TAG_TIME_LEN + (NUM_OF_MAT * TAG_TOTAL_LEN))) + STATE_LEN + STATE_TIME_LEN);
		}

		return length;
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		switch (version) {
		case VERSION7:
			readVersion2(buffer);
			setCycleLogDay(buffer.getShort());
			setSoftwareType(buffer.get());
			buffer.position(buffer.position()
					+ (PARAMETER_SIZE * (PARAM_NAME_LEN + PARAM_VALUE_LEN)));
			// parameter size * (name + value size)
			setIAddress(Data.makeString(buffer, IADDRESS_LEN));
			setPort(buffer.getShort() & 0xFFFF);
			setDisableKeypad(buffer.get() != 0);
			break;
		case VERSION6:
			readVersion4(buffer);
			setIAddress(Data.makeString(buffer, IADDRESS_LEN));
			setPort(buffer.getShort() & 0xFFFF);
			setDisableKeypad(buffer.get() != 0);
			break;
		case VERSION5:
			readVersion4(buffer);
			setIAddress(Data.makeString(buffer, IADDRESS_LEN));
			setPort(buffer.getShort() & 0xFFFF);
			break;
		case VERSION4:
			readVersion4(buffer);
			break;
		case VERSION3:
			readVersion2(buffer);
			setCycleLogDay(buffer.getShort());
			break;
		case VERSION2:
			readVersion2(buffer);
			break;
		}
	}

	/**
	 * Matches the trimmed, upper-cased text of tag 0, so wsb-4 and WSB-4 both give WSB12_4. Any
	 * other text, including an empty tag, falls to the default, which rewrites tag 0 as WSB-4 with
	 * the current time. That write calls back into this method once, matches WSB-4 and stops.
	 */
	private void parseDeviceType() {
		String name = getTagValue(DEVICE_TAG).trim().toUpperCase();
		DeviceType type;
		switch (name) {
		case DEV_NAME_WSB12_4:
			type = DeviceType.WSB12_4;
			break;
		case DEV_NAME_WSB12_12:
			type = DeviceType.WSB12_12;
			break;
		case DEV_NAME_LIW12:
			type = DeviceType.LIW12;
			break;
		case DEV_NAME_MGF:
			type = DeviceType.MGF;
			break;
		case DEV_NAME_WSB88_4:
			type = DeviceType.WSB88_4;
			break;
		case DEV_NAME_WSB88_12:
			type = DeviceType.WSB88_12;
			break;
		case DEV_NAME_WSB88_TS:
			type = DeviceType.WSB88_TS;
			break;
		case DEV_NAME_LIW88:
			type = DeviceType.LIW88;
			break;
		case DEV_NAME_LIW88_TS:
			type = DeviceType.LIW88_TS;
			break;
		case DEV_NAME_MGF_PLUS:
			type = DeviceType.MGF_PLUS;
			break;
		default:
			type = DeviceType.WSB12_4;
			setChangeTag(DEVICE_TAG, DEV_NAME_WSB12_4);
			break;
		}
		this.deviceType = type;
	}

	private void readVersion2(ByteBuffer buffer) {
		setDesc(Data.makeString(buffer, DESC_LEN));

		for (int i = 0; i < NUM_OF_MAT; i++) {
			setMatCode(Data.makeString(buffer, MAT_CODE_LEN), i);
			setMatType(MaterialType.valueOf(buffer.get()), i);
			setMatSetting(buffer.getShort(), i);
		}
		for (int i = 0; i < tagValue.length; i++) {
			String tag = Data.makeString(buffer, MAT_CODE_LEN);
			setTagValue(tag, i);
			setChangeTagTime(buffer.getLong(), i);
			for (int j = 0; j < NUM_OF_MAT; j++) {
				setChangeTagTotal(buffer.getLong(), i, j);
			}
		}

		for (int i = 0; i < tagValue.length; i++) {
			setLogTagTime(buffer.getLong(), i);
			for (int j = 0; j < NUM_OF_MAT; j++) {
				setLogTagTotal(buffer.getLong(), i, j);
			}
		}

		// version 2 requires this information
		state = DeviceState.fromInt(buffer.getShort());
		stateTime = buffer.getLong();
	}

	private void readVersion4(ByteBuffer buffer) {
		readVersion2(buffer);

		setCycleLogDay(buffer.getShort());
		setSoftwareType(buffer.get());
		buffer.position(buffer.position()
				+ (PARAMETER_SIZE_V6 * (PARAM_NAME_LEN + PARAM_VALUE_LEN)));
	}

	public void setChangeTagTime(long time, int index) {
		// ensure range
		int i = index;
		if (i < 0 || i >= changeTags.length) {
			return;
		}

		// Out-of-range indexes are ignored, not clamped, and a negative time is stored as 0.
		changeTags[i].tagTime = time < 0 ? 0 : time;
	}

	/**
	 * Sets tags 1 to 7 only, so device tag 0 and tags 8 and 9 keep their times; a negative time
	 * becomes 0.
	 */
	public void setAllChangeTagsTime(long time) {
		long val = time < 0 ? 0 : time;
		changeTags[DAILY_TAG].tagTime = val;
		changeTags[RETRIEVALTIME_TAG].tagTime = val;
		changeTags[LINE_TAG].tagTime = val;
		changeTags[LINERECIPE_TAG].tagTime = val;
		changeTags[WORKORDER_TAG].tagTime = val;
		changeTags[OPERATOR_TAG].tagTime = val;
		changeTags[RECIPE_TAG].tagTime = val;
	}

	/**
	 * An out-of-range tag or material index leaves everything unchanged; totals are stored as
	 * given, negative values included.
	 */
	public void setChangeTagTotal(long total, int tagIndex, int materialIndex) {
		// ensure range
		int j = materialIndex;
		if (j < 0 || j >= NUM_OF_MAT) {
			return;
		}

		int i = tagIndex;
		if (i < 0 || i >= changeTags.length) {
			return;
		}

		changeTags[i].tagTotals[j] = total;
	}

	public void setDesc(String d) {
		// Cut to 80 characters, the width of the description field in the byte layout.
		if (d.length() <= DESC_LEN) {
			desc = d;
		} else {
			desc = d.substring(0, DESC_LEN);
		}
	}

	public void setDisableKeypad(boolean disable) {
		disableKeypad = disable;
	}

	public void setIAddress(String address) {
		if (address.length() <= IADDRESS_LEN) {
			iAddress = address;
		} else {
			iAddress = address.substring(0, IADDRESS_LEN);
		}
	}

	public void setLogTagTime(long time, int index) {
		int i = index;
		if (i < 0 || i >= logTags.length) {
			return;
		}

		logTags[i].tagTime = time < 0 ? 0 : time;
	}

	public void setAllLogTagsTime(long time) {
		// log tags 1 through 5 only
		long val = (time < 0 ? 0 : time);
		logTags[LINE_TAG].tagTime = val;
		logTags[LINERECIPE_TAG].tagTime = val;
		logTags[WORKORDER_TAG].tagTime = val;
		logTags[OPERATOR_TAG].tagTime = val;
		logTags[RECIPE_TAG].tagTime = val;
	}

	public void setLogTagTotal(long total, int tagIndex, int materialIndex) {
		int i = tagIndex;
		if (i < 0 || i >= logTags.length) {
			return;
		}
		int j = materialIndex;
		if (j < 0 || j >= NUM_OF_MAT) {
			return;
		}
		logTags[i].tagTotals[j] = total;
	}

	/**
	 * total must have at least 12 elements or ArrayIndexOutOfBoundsException is thrown; an invalid
	 * tagIndex makes every inner call a no-op.
	 */
	public void setLogTagTotals(long total[], int tagIndex) {
		for (int i = 0; i < NUM_OF_MAT; i++) {
			setLogTagTotal(total[i], tagIndex, i);
		}
	}

	public void setAllLogTagsTotal(long total, int materialIndex) {
		int j = materialIndex;
		if (j < 0 || j >= NUM_OF_MAT) {
			return;
		}

		// log tags 1 through 5 only
		logTags[LINE_TAG].tagTotals[j] = total;
		logTags[LINERECIPE_TAG].tagTotals[j] = total;
		logTags[WORKORDER_TAG].tagTotals[j] = total;
		logTags[OPERATOR_TAG].tagTotals[j] = total;
		logTags[RECIPE_TAG].tagTotals[j] = total;
	}

	/**
	 * The index is clamped like the getters, so index 20 overwrites hopper 12; codes longer than
	 * 20 characters are cut.
	 */
	public void setMatCode(String matCode, int index) {
		// ensure range
		int i = index;
		if (i >= this.matCode.length) {
			i = this.matCode.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		if (matCode.length() <= MAT_CODE_LEN) {
			this.matCode[i] = matCode;
		} else {
			this.matCode[i] = matCode.substring(0, MAT_CODE_LEN);
		}
	}

	public void  setMatSetting(short setting, int index) {

		int i = index;
		// ensure range
		if (i >= matSetting.length) {
			i = matSetting.length - 1;
		}
		if (i < 0) {
			i = 0;
		}

		// negative settings are stored as zero
		if (setting > 0) {
			matSetting[i] = setting;
		} else {
			matSetting[i] = 0;
		}
	}

	public void setMatType(MaterialType type, int index) {
		// ensure range
		int i = index;
		if (i >= matType.length) {
			i = matType.length - 1;
		}
		if (i < 0) {
			i = 0;
		}
		matType[i] = type;
	}

	/**
	 * Values outside 0 to 65535 are ignored, and the old port is kept.
	 */
	public void setPort(int port) {
		if (port >= 0 && port < 65536) {
			this.port = port;
		}
	}

	/**
	 * Repeated calls with the same state keep the time the state was first entered.
	 */
	public void setState(DeviceState devState) {
		if (state != devState) {
			state = devState;
			stateTime = System.currentTimeMillis();
		}
	}

	public void setCycleLogDay(short cycleLogDay) {
		this.cycleLogDay = cycleLogDay;
	}

	public void setSoftwareType(byte softwareType) {
		this.softwareType = softwareType;
	}

	/**
	 * No index check, so indexes outside 0 to 9 throw ArrayIndexOutOfBoundsException. Values are
	 * cut to 20 characters, and the change time is not touched here. A write to tag 0 reparses
	 * deviceType, which can replace an unknown name with WSB-4.
	 */
	public void setTagValue(String value, int index) {
		String val = value.length() <= MAX_TAG_VALUE ? value : value.substring(0, MAX_TAG_VALUE);
		tagValue[index] = val;
		if (index == DEVICE_TAG) {
			parseDeviceType();
		}
	}

	/**
	 * setTagValue runs first, so the text, and deviceType for tag 0, change before the time is
	 * stamped; a negative timestamp is stored as 0.
	 */
	public void setChangeTag(int index, String value, long timestamp) {
		setTagValue(value, index);
		setChangeTagTime(timestamp, index);
	}

	private void setChangeTag(int index, String value) {
		setChangeTag(index, value, System.currentTimeMillis());
	}

	/**
	 * deviceType is not assigned here; writing the name to tag 0 makes parseDeviceType set it.
	 * NONE writes an empty name, which parseDeviceType maps to WSB12_4 and rewrites as WSB-4.
	 */
	public void setDeviceType(DeviceType type) {
		switch (type) {
		case LIW12:
			setChangeTag(DEVICE_TAG, DEV_NAME_LIW12);
			break;
		case MGF:
			setChangeTag(DEVICE_TAG, DEV_NAME_MGF);
			break;
		case WSB12_4:
			setChangeTag(DEVICE_TAG, DEV_NAME_WSB12_4);
			break;
		case WSB12_12:
			setChangeTag(DEVICE_TAG, DEV_NAME_WSB12_12);
			break;
		case WSB88_4:
			setChangeTag(DEVICE_TAG, DEV_NAME_WSB88_4);
			break;
		case WSB88_12:
			setChangeTag(DEVICE_TAG, DEV_NAME_WSB88_12);
			break;
		case WSB88_TS:
			setChangeTag(DEVICE_TAG, DEV_NAME_WSB88_TS);
			break;
		case LIW88:
			setChangeTag(DEVICE_TAG, DEV_NAME_LIW88);
			break;
		case LIW88_TS:
			setChangeTag(DEVICE_TAG, DEV_NAME_LIW88_TS);
			break;
		case MGF_PLUS:
			setChangeTag(DEVICE_TAG, DEV_NAME_MGF_PLUS);
			break;
		case NONE:
			setChangeTag(DEVICE_TAG, "");
			break;
		}

	}

	/**
	 * The formatted entry, e.g. id 10 with type value t gives 0A/t:, has no regex metacharacters,
	 * so replaceAll matches it literally and removes every copy.
	 */
	private String removeAssociation(String association, int id, DeviceType type) {
		return association.replaceAll(String.format("%02X/%d:", id, type.getValue()), "");
	}

	private boolean hasAssociation(String association, int id, DeviceType type) {
		return association.contains(String.format("%02X/%d:", id, type.getValue()));
	}

	/**
	 * Accepts only ids 1 to 254 and WSB types, returning false without changes otherwise. Clearing
	 * first keeps at most one WSB entry in tag 9, and the new entry is appended; the result still
	 * passes through the 20-character limit of setTagValue.
	 */
	public boolean setLiwAlternate(int idHex, DeviceType type) {
		// test byte range and check type
		if (idHex <= 0 || idHex >= 255 || !type.isWSB()) {
			return false;
		}
		// erase the old association
		clearLiwAlternate();
		// add a new one to the end of the association string
		String tags = getTagValue(ASSOCIATIONS_TAG).trim();
		setChangeTag(ASSOCIATIONS_TAG,
				tags + String.format("%02X/%d:", idHex, type.getValue()));
		return true;
	}

	/**
	 * Removes each entry of two hex digits, a slash and one of the five WSB type values followed
	 * by a colon. Tag 9 is written back only if the text changed, so its change time moves only
	 * when something was removed. Returns whether anything was removed.
	 */
	public boolean clearLiwAlternate() {
		// clear all WSB associations
		String removeRegex = "\\p{XDigit}\\p{XDigit}/("
				+ DeviceType.WSB12_4.getValue() + "|"
				+ DeviceType.WSB12_12.getValue() + "|"
				+ DeviceType.WSB88_4.getValue() + "|"
				+ DeviceType.WSB88_12.getValue() + "|"
				+ DeviceType.WSB88_TS.getValue() + "):";
		String val = getTagValue(ASSOCIATIONS_TAG).trim();
		String result = val.replaceAll(removeRegex, "");
		if (!result.equals(val)) {
			setChangeTag(ASSOCIATIONS_TAG, result);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes an existing entry for this id before appending, so relinking moves the entry to the
	 * end instead of duplicating it; returns true for every id from 1 to 254 and stamps tag 9 each
	 * time.
	 */
	public boolean mgfLink(int idHex) {
		// test byte range
		if (idHex <= 0 || idHex >= 255) {
			return false;
		}
		// first unlink the mgf if it already exists
		String ret = getTagValue(ASSOCIATIONS_TAG);
		String tags = ret;
		if (hasAssociation(ret, idHex, DeviceType.MGF)) {
			tags = removeAssociation(ret, idHex, DeviceType.MGF);
		}
		tags = tags.trim();
		setChangeTag(ASSOCIATIONS_TAG, tags + String.format("%02X/%d:", idHex, DeviceType.MGF.getValue()));
		return true;
	}

	/**
	 * Returns true, and rewrites tag 9, only when an entry for this id was present.
	 */
	public boolean mgfUnlink(int idHex) {
		// test byte range
		if (idHex <= 0 || idHex >= 255) {
			return false;
		}

		String val = getTagValue(ASSOCIATIONS_TAG).trim();
		String result = removeAssociation(val, idHex, DeviceType.MGF);
		if (!result.equals(val)) {
			setChangeTag(ASSOCIATIONS_TAG, result);
			return true;
		} else {
			return false;
		}
	}

	public void mgfUnlinkAll() {
		// clear all MGF associations
		String removeRegex = "\\p{XDigit}\\p{XDigit}/"
				+ DeviceType.MGF.getValue() + ":";
		String val = getTagValue(ASSOCIATIONS_TAG).trim();
		String result = val.replaceAll(removeRegex, "");
		if (!result.equals(val)) {
			setChangeTag(ASSOCIATIONS_TAG, result);
		}
	}

	public int mgfLinkCount() {
		// count the number of matches of this regex in the mgf link string
		Pattern p = Pattern.compile("\\p{XDigit}\\p{XDigit}/"
				+ DeviceType.MGF.getValue() + ":");
		Matcher m = p.matcher(getTagValue(ASSOCIATIONS_TAG).trim());
		int count = 0;
		while (m.find()) {
			count++;
		}
		return count;
	}

	@Override
	public void export(int format, StringBuilder sb) {
		Util.exportString(format, sb, getDesc());
		Util.exportShort(format, sb, getState().getValue());
		Util.exportLong(format, sb, getStateTime());
		for (int i = 0; i < NUM_OF_MAT; i++) {
			Util.exportString(format, sb, getMatCode(i));
			Util.exportByte(format, sb, getMatType(i).getValue());
			Util.exportShort(format, sb, getMatSetting(i));
		}
		for (int i = 0; i < NUM_OF_CHANGE_TAGS; i++) {
			Util.exportString(format, sb, getTagValue(i));
			Util.exportLong(format, sb, getChangeTagTime(i));
			for (int j = 0; j < NUM_OF_MAT; j++) {
				Util.exportLong(format, sb, getChangeTagTotal(i, j));
			}
		}
		for (int i = 0; i < NUM_OF_LOG_TAGS; i++) {
			Util.exportLong(format, sb, getLogTagTime(i));
			for (int j = 0; j < NUM_OF_MAT; j++) {
				Util.exportLong(format, sb, getLogTagTotal(i, j));
			}
		}
		Util.exportByte(format, sb, getSoftwareType());
		Util.exportShort(format, sb, getCycleLogDay());
		Util.exportString(format, sb, getIAddress());
		Util.exportInt(format, sb, getPort());
		Util.exportBoolean(format, sb, getDisableKeypad());
	}
}
