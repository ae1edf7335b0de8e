/*
 * Records one activity entry as three short codes (party, attribute, activity), a long new value
 * and a 20-character user name, and declares numeric codes in several groups. toBytes and
 * fromBytes move an entry through a ByteBuffer as a fixed 34-byte record. fromBytes stores values
 * through the same setters callers use, so negative numbers read from a buffer are stored as 0.
 * isAlarmCode and getAlarmAttr relate alarm numbers to the alarm attribute codes declared here.
 * export and toString render the same fields as text, export in a different order from the byte
 * layout.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class ActivityData extends AbstractData {
    private static final long serialVersionUID = 4561303670318009758L;
    private static final int VERSION = 2;
    /**
     * Byte widths of the serialized fields: 2 each for the three shorts, 8 for the long newValue
     * and 20 for the user name.
     */
    private static final int MAX_PARTY = 2;
    private static final int MAX_ATTRIBUTE = 2;
    private static final int MAX_ACTIVITY = 2;
    private static final int MAX_NEWVALUE = 8;
    public static final int MAX_USER = 20;
    /**
     * Sums to 2 + 2 + 2 + 8 + 20 = 34 bytes; fromBytes uses it to decide whether enough input
     * remains, so it must match what toBytes writes.
     */
    private static final int length = MAX_PARTY + MAX_ATTRIBUTE + MAX_ACTIVITY + MAX_NEWVALUE + MAX_USER;

    /**
     * Codes in different groups reuse numbers: BLENDERID and AIMS share 0 and 1 with EC_STATUS and
     * HOPPER_SETTING, so a number alone does not tell which group it belongs to.
     */
    public static final short BLENDERID = 0;
    public static final short AIMS = 1;
    public static final short EC_STATUS = 0;
    public static final short HOPPER_SETTING = 1;
    public static final short HOPPER_TYPE = 2;
    public static final short BLENDER_ID = 3;
    public static final short PARAMTER_VAL = 4;
    public static final short SOFTW_TYPE = 5;
    public static final short STATUS = 6;
    public static final short STEADY_RATE = 7;
    public static final short SYSTEM_TYPE = 8;
    public static final short THRUPUT = 9;
    public static final short TOTAL = 10;
    public static final short VOLTAGE = 11;
    public static final short WEIGHTUNIT = 12;
    public static final short XT_SETTING = 13;
    public static final short PARAMETER = 14;
    /**
     * A single alarm attribute; isAlarmCode accepts it besides the ALC_ ranges.
     */
    public static final short ALARM = 15;

    /**
     * Per-hopper settings are consecutive, hopper n (A, B, C standing for 10 to 12) at 15 + n, so
     * HOPPER_SETT_A is 25. The HOPPER_TYPE codes follow at 27 + n, so HOPPER_TYPE_C is 39.
     */
    public static final short HOPPER_SETT_1 = 16;
    public static final short HOPPER_SETT_2 = 17;
    public static final short HOPPER_SETT_3 = 18;
    public static final short HOPPER_SETT_4 = 19;
    public static final short HOPPER_SETT_5 = 20;
    public static final short HOPPER_SETT_6 = 21;
    public static final short HOPPER_SETT_7 = 22;
    public static final short HOPPER_SETT_8 = 23;
    public static final short HOPPER_SETT_9 = 24;
    public static final short HOPPER_SETT_A = 25;
    public static final short HOPPER_SETT_B = 26;
    public static final short HOPPER_SETT_C = 27;
    public static final short HOPPER_TYPE_1 = 28;
    public static final short HOPPER_TYPE_2 = 29;
    public static final short HOPPER_TYPE_3 = 30;
    public static final short HOPPER_TYPE_4 = 31;
    public static final short HOPPER_TYPE_5 = 32;
    public static final short HOPPER_TYPE_6 = 33;
    public static final short HOPPER_TYPE_7 = 34;
    public static final short HOPPER_TYPE_8 = 35;
    public static final short HOPPER_TYPE_9 = 36;
    public static final short HOPPER_TYPE_A = 37;
    public static final short HOPPER_TYPE_B = 38;
    public static final short HOPPER_TYPE_C = 39;
    public static final short COMPONENT = 44;
    /**
     * ALC_BATCH to ALC_DUMP form one range in isAlarmCode; codes 48 to 53 fall outside every alarm
     * range.
     */
    public static final short ALC_BATCH = 45;
    public static final short ALC_BAILOUT = 46;
    public static final short ALC_DUMP = 47;

    /**
     * Component alarms sit at 53 + n for component n, so ALC_COMP_C (n = 12) is 65. The list
     * continues without gaps to ALC_USB_RECIPE at 80, and isAlarmCode treats 54 to 80 as one
     * range.
     */
    public static final short ALC_COMP_1 = 54;
    public static final short ALC_COMP_2 = 55;
    public static final short ALC_COMP_3 = 56;
    public static final short ALC_COMP_4 = 57;
    public static final short ALC_COMP_5 = 58;
    public static final short ALC_COMP_6 = 59;
    public static final short ALC_COMP_7 = 60;
    public static final short ALC_COMP_8 = 61;
    public static final short ALC_COMP_9 = 62;
    public static final short ALC_COMP_A = 63;
    public static final short ALC_COMP_B = 64;
    public static final short ALC_COMP_C = 65;
    public static final short ALC_NOPULSE = 66;
    public static final short ALC_XUL_LIMIT = 67;
    public static final short ALC_MAX_XCV = 68;
    public static final short ALC_MAX_TCV = 69;
    public static final short ALC_MOVERWEIGHT = 70;
    public static final short ALC_WAIT_FOR_RECIPE = 71;
    public static final short ALC_WEIGHT_DROP = 72;
    public static final short ALC_MCT_PARAM = 73;
    public static final short ALC_ALT_COLOR = 74;
    public static final short ALC_MIXER_OFF = 75;
    public static final short ALC_G2F = 76;
    public static final short ALC_NO_RATE = 77;
    public static final short ALC_NO_FILL = 78;
    public static final short ALC_SCR5 = 79;
    public static final short ALC_USB_RECIPE = 80;

    /**
     * Codes 900 to 910 and 916 to 919 are two separate ranges in isAlarmCode, so 911 to 915 are
     * not alarm codes.
     */
    public static final short ALC_MGF_NO_METERING = 900;
    public static final short ALC_MGF_SLOW_LOAD = 901;
    public static final short ALC_MGF_PRIME_TIMEOUT = 902;
    public static final short ALC_MGF_LOW_WEIGHT = 903;
    public static final short ALC_MGF_OVERLOADED = 904;
    public static final short ALC_MGF_MAX_CAPACITY = 905;
    public static final short ALC_MGF_NO_HOPPER = 906;
    public static final short ALC_MGF_MAX_ADJ_RATE = 907;
    public static final short ALC_MGF_MIN_ADJ_RATE = 908;
    public static final short ALC_MGF_LIW_COMM = 909;
    public static final short ALC_MGF_LOADCELL_FAIL = 910;
    public static final short ALC_FLEXBUS_64 = 916;
    public static final short ALC_FLEXBUS_65 = 917;
    public static final short ALC_FLEXBUS_66 = 918;
    public static final short ALC_FLEXBUS_67 = 919;

    /**
     * Checks a code against the inclusive ranges above. Example: 46 (ALC_BAILOUT) and 905 give
     * true, while 0 (EC_STATUS), 50 (LOCK) and 913 give false, even though getAlarmAttr(0) returns
     * EC_STATUS.
     */
    public static boolean isAlarmCode(short jobType) {
        return jobType == ALARM || ((jobType >= ALC_BATCH) && (jobType <= ALC_DUMP))
                || ((jobType >= ALC_COMP_1) && (jobType <= ALC_USB_RECIPE))
                || ((jobType >= ALC_MGF_NO_METERING) && (jobType <= ALC_MGF_LOADCELL_FAIL))
                || ((jobType >= ALC_FLEXBUS_64) && (jobType <= ALC_FLEXBUS_67));
    }

    /**
     * Group codes spaced by 1000 up to WORKORDNUM at 6000; THROUGHPUT follows at 7000 and
     * PARAMETERS at 8000. All stay below the short maximum of 32767, though PARAMETERS is declared
     * int.
     */
    public static final short RECIPE_SETT = 1000;
    public static final short RECIPE_TYPE = 2000;
    public static final short LINE = 3000;
    public static final short RECIPE = 4000;
    public static final short OPERATORNUM = 5000;
    public static final short WORKORDNUM = 6000;

    /**
     * These sit at 50 to 52, between ALC_DUMP and ALC_COMP_1, so isAlarmCode returns false for
     * them.
     */
    public static final short LOCK = 50;
    public static final short COMP_TYPE = 51;
    public static final short COMP_SETT = 52;

    /**
     * DECREASE to ABS reuse 1 to 4, and COL_BLACK to TURN continue at 5 to 19, numbers also taken
     * by the attribute codes above.
     */
    public static final short DECREASE = 1;
    public static final short INCREASE = 2;
    public static final short CHANGE = 3;
    public static final short ABS = 4;

    public static final short COL_BLACK = 5;
    public static final short COL_GRAY = 6;
    public static final short COL_GREEN = 7;
    public static final short COL_RED = 8;
    public static final short COL_YELLOW = 9;
    public static final short IM = 10;
    public static final short LDPE = 11;
    public static final short LLDPE = 12;
    public static final short PP_1 = 13;
    public static final short RG_1 = 14;
    public static final short RG_LDPE = 15;
    public static final short RG_PP = 16;
    public static final short UVR = 17;
    public static final short SWITCH = 18;
    public static final short TURN = 19;

    public static final short THROUGHPUT = 7000;
    public static final int PARAMETERS = 8000;
    /**
     * FIRST_PARAMETER and LAST_PARAMETER bound the parameter codes 101 to 334. FLG equals the
     * lower bound and XOD the upper one, so an inclusive check on both ends covers every parameter
     * code listed.
     */
    public static final short FIRST_PARAMETER = 101;
    public static final short FLG = 101;
    public static final short MIX = 102;
    public static final short FCV = 103;
    public static final short DTI = 104;
    public static final short KDF = 105;
    public static final short WDF = 106;
    public static final short BER = 107;
    public static final short ROC = 108;
    public static final short ROV = 109;
    public static final short RHL = 110;
    public static final short FUL = 111;
    public static final short MAX = 112;
    public static final short TH = 113;
    public static final short TL = 114;
    public static final short PRT = 115;
    public static final short DLY = 116;
    public static final short PRC = 117;
    public static final short STL = 118;
    public static final short LCL = 119;
    public static final short LCH = 120;
    public static final short LCF = 121;
    public static final short LCZ = 122;
    public static final short DS1 = 123;
    public static final short DS2 = 124;

    public static final short XCV = 125;
    public static final short XRC = 126;

    public static final short TCV = 127;
    public static final short TRC = 128;
    public static final short XTP = 129;
    public static final short MPO = 130;
    public static final short SCR = 131;
    public static final short XAL = 132;
    /**
     * Each numbered component has a block of 14 consecutive codes from TY to PO, starting at 133 +
     * 14 × (n − 1). Offsets within a block are TY 0, CS 1, AL 2, XT 3, SE 4, WT 5, TI 6, MI 7, NC
     * 8, PT 9, RP 10, RD 11, LA 12, PO 13. So WT3 = 133 + 28 + 5 = 166.
     */
    public static final short TY1 = 133;
    public static final short CS1 = 134;
    public static final short AL1 = 135;
    public static final short XT1 = 136;
    public static final short SE1 = 137;
    public static final short WT1 = 138;
    public static final short TI1 = 139;
    public static final short MI1 = 140;
    public static final short NC1 = 141;
    public static final short PT1 = 142;
    public static final short RP1 = 143;
    public static final short RD1 = 144;
    public static final short LA1 = 145;
    public static final short PO1 = 146;
    public static final short TY2 = 147;
    public static final short CS2 = 148;
    public static final short AL2 = 149;
    public static final short XT2 = 150;
    public static final short SE2 = 151;
    public static final short WT2 = 152;
    public static final short TI2 = 153;
    public static final short MI2 = 154;
    public static final short NC2 = 155;
    public static final short PT2 = 156;
    public static final short RP2 = 157;
    public static final short RD2 = 158;
    public static final short LA2 = 159;
    public static final short PO2 = 160;
    public static final short TY3 = 161;
    public static final short CS3 = 162;
    public static final short AL3 = 163;
    public static final short XT3 = 164;
    public static final short SE3 = 165;
    public static final short WT3 = 166;
    public static final short TI3 = 167;
    public static final short MI3 = 168;
    public static final short NC3 = 169;
    public static final short PT3 = 170;
    public static final short RP3 = 171;
    public static final short RD3 = 172;
    public static final short LA3 = 173;
    public static final short PO3 = 174;
    public static final short TY4 = 175;
    public static final short CS4 = 176;
    public static final short AL4 = 177;
    public static final short XT4 = 178;
    public static final short SE4 = 179;
    public static final short WT4 = 180;
    public static final short TI4 = 181;
    public static final short MI4 = 182;
    public static final short NC4 = 183;
    public static final short PT4 = 184;
    public static final short RP4 = 185;
    public static final short RD4 = 186;
    public static final short LA4 = 187;
    public static final short PO4 = 188;
    public static final short TY5 = 189;
    public static final short CS5 = 190;
    public static final short AL5 = 191;
    public static final short XT5 = 192;
    public static final short SE5 = 193;
    public static final short WT5 = 194;
    public static final short TI5 = 195;
    public static final short MI5 = 196;
    public static final short NC5 = 197;
    public static final short PT5 = 198;
    public static final short RP5 = 199;
    public static final short RD5 = 200;
    public static final short LA5 = 201;
    public static final short PO5 = 202;
    public static final short TY6 = 203;
    public static final short CS6 = 204;
    public static final short AL6 = 205;
    public static final short XT6 = 206;
    public static final short SE6 = 207;
    public static final short WT6 = 208;
    public static final short TI6 = 209;
    public static final short MI6 = 210;
    public static final short NC6 = 211;
    public static final short PT6 = 212;
    public static final short RP6 = 213;
    public static final short RD6 = 214;
    public static final short LA6 = 215;
    public static final short PO6 = 216;
    public static final short TY7 = 217;
    public static final short CS7 = 218;
    public static final short AL7 = 219;
    public static final short XT7 = 220;
    public static final short SE7 = 221;
    public static final short WT7 = 222;
    public static final short TI7 = 223;
    public static final short MI7 = 224;
    public static final short NC7 = 225;
    public static final short PT7 = 226;
    public static final short RP7 = 227;
    public static final short RD7 = 228;
    public static final short LA7 = 229;
    public static final short PO7 = 230;
    public static final short TY8 = 231;
    public static final short CS8 = 232;
    public static final short AL8 = 233;
    public static final short XT8 = 234;
    public static final short SE8 = 235;
    public static final short WT8 = 236;
    public static final short TI8 = 237;
    public static final short MI8 = 238;
    public static final short NC8 = 239;
    public static final short PT8 = 240;
    public static final short RP8 = 241;
    public static final short RD8 = 242;
    public static final short LA8 = 243;
    public static final short PO8 = 244;
    public static final short TY9 = 245;
    public static final short CS9 = 246;
    public static final short AL9 = 247;
    public static final short XT9 = 248;
    public static final short SE9 = 249;
    public static final short WT9 = 250;
    public static final short TI9 = 251;
    public static final short MI9 = 252;
    public static final short NC9 = 253;
    public static final short PT9 = 254;
    public static final short RP9 = 255;
    public static final short RD9 = 256;
    public static final short LA9 = 257;
    public static final short PO9 = 258;

    /**
     * The A, B and C blocks keep the 14-code stride after block 9: ATY = 133 + 14 × 9 = 259, BTY =
     * 273, CTY = 287.
     */
    public static final short ATY = 259;
    public static final short ACS = 260;
    public static final short AAL = 261;
    public static final short AXT = 262;
    public static final short ASE = 263;
    public static final short AWT = 264;
    public static final short ATI = 265;
    public static final short AMI = 266;
    public static final short ANC = 267;
    public static final short APT = 268;
    public static final short ARP = 269;
    public static final short ARD = 270;
    public static final short ALA = 271;
    public static final short APO = 272;

    public static final short BTY = 273;
    public static final short BCS = 274;
    public static final short BAL = 275;
    public static final short BXT = 276;
    public static final short BSE = 277;
    public static final short BWT = 278;
    public static final short BTI = 279;
    public static final short BMI = 280;
    public static final short BNC = 281;
    public static final short BPT = 282;
    public static final short BRP = 283;
    public static final short BRD = 284;
    public static final short BLA = 285;
    public static final short BPO = 286;

    public static final short CTY = 287;
    public static final short CCS = 288;
    public static final short CAL = 289;
    public static final short CXT = 290;
    public static final short CSE = 291;
    public static final short CWT = 292;
    public static final short CTI = 293;
    public static final short CMI = 294;
    public static final short CNC = 295;
    public static final short CPT = 296;
    public static final short CRP = 297;
    public static final short CRD = 298;
    public static final short CLA = 299;
    public static final short CPO = 300;

    /**
     * Single codes from 301 to 334 with no per-block pattern, filling the parameter range up to
     * LAST_PARAMETER.
     */
    public static final short RPO = 301;
    public static final short NPO = 302;
    public static final short RAL = 303;
    public static final short NAL = 304;
    public static final short RSE = 305;
    public static final short RLO = 306;
    public static final short LT1 = 307;
    public static final short LT2 = 308;
    public static final short RPT = 309;
    public static final short NPT = 310;
    public static final short RWT = 311;
    public static final short RTI = 312;
    public static final short NWT = 313;
    public static final short NTI = 314;
    public static final short RMI = 315;
    public static final short NMI = 316;
    public static final short RNC = 317;
    public static final short NNC = 318;
    public static final short RRP = 319;
    public static final short NRP = 320;
    public static final short RRD = 321;
    public static final short NRD = 322;
    public static final short RLA = 323;
    public static final short NLA = 324;
    public static final short XUL = 325;
    public static final short BCR = 326;
    public static final short JOG = 327;
    public static final short CPL = 328;
    public static final short PTD = 329;
    public static final short MCT = 330;
    public static final short DS3 = 331;
    public static final short LIQ = 332;

    public static final short XOF = 333;
    public static final short XOD = 334;

    public static final short LAST_PARAMETER = 334;

    /**
     * Value codes from 10000 upward, declared long like newValue and above every short code here.
     */
    public static final long POUND = 10000;
    public static final long OUNCE = 10001;
    public static final long GRAM = 10002;
    public static final long KILOGRAM = 10003;

    public static final long ADD = 10004;
    public static final long DELETE = 10005;
    public static final long UPDATE = 10006;
    public static final long ON = 10007;
    public static final long REGRIND = 10008;
    public static final long NATURAL = 10009;
    public static final long ADDITIVE = 10010;
    public static final long COLOR = 10011;
    public static final long SILENCED = 10012;
    public static final long NO_ALARM = 10013;
    public static final long NO_TYPE = 10014;
    public static final long NO_SETTING = 10015;

    public static final short OPERATOR = 1;
    public static final short USER = 2;
    public static final short BLENDER = 3;

    /**
     * party, attribute, activity and newValue start at 0 in the constructor, and their setters
     * keep them at 0 or above.
     */
    private short party;

    private short attribute;

    private short activity;

    private long newValue;

    /**
     * setUser always pads this on the right to at least 20 characters, including the empty name
     * set by the constructor.
     */
    private String user;

    /**
     * Selects the layout in toBytes and fromBytes. Both switches have only a default branch, so
     * every version uses the same layout. copyFrom carries it over.
     */
    private int version = VERSION;

    /**
     * Maps an alarm number (the index) to its attribute code. Indices 1 to 12 give ALC_COMP_1 to
     * ALC_COMP_C. Indices 13 to 30 give ALC_BATCH through ALC_USB_RECIPE, 48 to 58 the ALC_MGF_
     * codes and 64 to 67 the ALC_FLEXBUS_ codes. Index 0 and the gaps at 31 to 47 and 59 to 63
     * hold 0, for 68 entries in all.
     */
    private static final short[] alarmMap = { EC_STATUS, ALC_COMP_1, ALC_COMP_2,
	    ALC_COMP_3, ALC_COMP_4, ALC_COMP_5, ALC_COMP_6, ALC_COMP_7,
	    ALC_COMP_8, ALC_COMP_9, ALC_COMP_A, ALC_COMP_B, ALC_COMP_C,
	    ALC_BATCH, ALC_BAILOUT, ALC_DUMP, ALC_NOPULSE, ALC_XUL_LIMIT,
	    ALC_MAX_XCV, ALC_MAX_TCV, ALC_MOVERWEIGHT, ALC_WAIT_FOR_RECIPE,
	    ALC_WEIGHT_DROP, ALC_MCT_PARAM, ALC_ALT_COLOR, ALC_MIXER_OFF,
	    ALC_G2F, ALC_NO_RATE, ALC_NO_FILL, ALC_SCR5, ALC_USB_RECIPE, 0, 0,
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ALC_MGF_NO_METERING,
	    ALC_MGF_SLOW_LOAD, ALC_MGF_PRIME_TIMEOUT, ALC_MGF_LOW_WEIGHT,
	    ALC_MGF_OVERLOADED, ALC_MGF_MAX_CAPACITY, ALC_MGF_NO_HOPPER,
	    ALC_MGF_MAX_ADJ_RATE, ALC_MGF_MIN_ADJ_RATE, ALC_MGF_LIW_COMM,
	    ALC_MGF_LOADCELL_FAIL, 0, 0, 0, 0, 0, ALC_FLEXBUS_64,
	    ALC_FLEXBUS_65, ALC_FLEXBUS_66, ALC_FLEXBUS_67
    };

    public ActivityData() {
	super(VERSION);
	setUser("");
	party = 0;
	attribute = 0;
	activity = 0;
	newValue = 0;
    }

    @Override
    public void copyFrom(Data entry) {

	// Casts the argument, so another Data type throws ClassCastException. Fields are assigned
	// directly rather than through the setters, so values are taken as the source holds them.
	user = ((ActivityData) entry).user;
	party = ((ActivityData) entry).party;
	attribute = ((ActivityData) entry).attribute;
	activity = ((ActivityData) entry).activity;
	newValue = ((ActivityData) entry).newValue;
	version = ((ActivityData) entry).version;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {

	switch (version) {
	default:
	    // User goes first in the buffer although the length sum lists it last. The total is the
	    // same, but fromBytes must read in this order.
	    buf.put(Util.padBytes(getUser(), MAX_USER));
	    buf.putShort(party);
	    buf.putShort(attribute);
	    buf.putShort(activity);
	    buf.putLong(newValue);
	    break;
	}
	return buf;
    }

    @Override
    public final ActivityData copy() {
	// The new entry starts from constructor defaults, then copyFrom overwrites every field,
	// version included.
	ActivityData entry = new ActivityData();
	entry.copyFrom(this);
	return entry;
    }

    public final String getUser() {
	return user;
    }

    public final short getParty() {
	return party;
    }

    public final short getAttribute() {
	return attribute;
    }

    public final short getActivity() {
	return activity;
    }

    public final long getNewValue() {
	return newValue;
    }

    @Override
    public int length() {
	return length;
    }

    public void setActivity(short aActivity) {
	// Negative input becomes 0: setActivity((short) -3) stores 0. setAttribute, setParty and
	// setNewValue apply the same clamp.
	activity = (short) Math.max(0, aActivity);
    }

    public void setAttribute(short aAttribute) {
	attribute = (short) Math.max(0, aAttribute);
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
	// With fewer than 34 bytes remaining, returns without reading, leaving both the fields and the
	// buffer position unchanged.
	if (buf.remaining() < length())
	    return;

	switch (version) {
	default:
	    // Reads in the order toBytes writes: 20 user bytes, three shorts, then the long. Each
	    // value goes through its setter, so a negative number in the buffer is stored as 0.
	    setUser(Data.makeString(buf, MAX_USER));
	    setParty(buf.getShort());
	    setAttribute(buf.getShort());
	    setActivity(buf.getShort());
	    setNewValue(buf.getLong());
	    break;
	}
    }

    public void setNewValue(long aNewValue) {
	newValue = Math.max(0, aNewValue);
    }

    public void setParty(short aParty) {
	party = (short) Math.max(0, aParty);
    }

    public void setUser(String aName) {
	// Left-justifies in a 20-character field, so "ab" gains 18 trailing spaces. Longer names are
	// kept whole, not cut, and null becomes the text "null" padded to 20.
	user = String.format("%-20s", aName);
    }

    public static short getAlarmAttr(int alarmCode) {
	// Numbers outside 0 to 67 give -1, while gaps inside give 0, the same value index 0 returns.
	// Example: 14 gives ALC_BAILOUT (46), 40 gives 0 and 68 gives -1.
	if (alarmCode < 0 || alarmCode >= alarmMap.length)
	    return -1;
	return alarmMap[alarmCode];
    }

    @Override
    public void export(int format, StringBuilder buf) {
	// Writes party, attribute, activity, newValue and then user, whereas toBytes puts user first.
	Util.exportShort(format, buf, getParty());
	Util.exportShort(format, buf, getAttribute());
	Util.exportShort(format, buf, getActivity());
	Util.exportLong(format, buf, getNewValue());
	Util.exportString(format, buf, getUser());
    }

    public String toString() {
	// Fixed-width columns: each short is right-aligned in 4 characters and newValue in 19, then
	// the padded user follows. For party 1, attribute 7, activity 3 and newValue 250 the numbers
	// fill 31 characters before the name. A long of 0 or more has at most 19 digits, so newValue
	// fits its column; shorts of 10000 or more widen theirs.
	return String.format("%4d%4d%4d%19d%s", getParty(), getAttribute(),
		getActivity(), getNewValue(), user);
    }

}
