/*
 * Key that identifies one setup setting by an integer id, drawn from the constants below: small
 * numbers for general settings, fonts and report sizes, and COLOR_OFFSET-based numbers for screen
 * colors. The key is written by toBytes as an 8-byte long and read back by fromBytes, which
 * narrows it to int. Equality (matches) and ordering (isLessThan) use the id alone. The version
 * passed to AbstractKey is used only when building a key, and copyFrom carries it to copies.
 */
package dac.data;

import java.nio.ByteBuffer;

public class SetupKey extends AbstractKey {
	
	/**
	 * Fixes the Java serialization identity, so changing it makes previously serialized SetupKey
	 * objects unreadable.
	 */
	private static final long serialVersionUID = 6653567482741851631L;

	/**
	 * Passed to the AbstractKey constructor by every SetupKey constructor.
	 */
	private final static int VERSION = 2;
	/**
	 * Byte count of one serialized key, equal to the single long that toBytes writes; fromBytes
	 * uses it to check that enough bytes remain.
	 */
	private final static int V2_LENGTH = 8;

	
	/**
	 * General setting ids run from 1 to 58, and no constant takes 43 to 45; each id must stay
	 * unique because matches compares nothing else.
	 */
	public final static int DATE_FORMAT      = 1;
	public final static int LANGUAGE         = 2;	
	public final static int TIME_FORMAT      = 3;	
	public final static int WEIGHT_UNIT      = 4;
	public final static int END_OF_DAY       = 5;	
	public final static int ALARM_POPUP      = 6;
	public final static int SECURITY         = 7;	
	public final static int AIMS_PORT        = 8;
	public final static int PRINT_FORMAT     = 9;	
	public final static int CUSTOMER         = 10;	
	public final static int ADVANCE_NOTICE   = 11;	
	public final static int EXTR_CTRL        = 12;	
	public final static int SMTP             = 13;	 
	public final static int SMTP_SOCKET      = 14;	 
	public final static int AIMS             = 15;	
	public final static int LINE             = 16;
	public final static int FONT             = 17;
	public final static int CURRENCY         = 18;
	public final static int CYCLEBYCYCLE     = 19;
	public final static int GATEWAY          = 20;
	public final static int ACTIVITYLOG      = 21;
	
	public final static int AIMSFONT         = 22;
	public final static int CYCLEFONT        = 23;
	public final static int RECIPEFONT       = 24;
	public final static int MATFONT          = 25;
	public final static int THRPUTFONT       = 26;
	public final static int INVENTORYFONT    = 27;
	
	public final static int AIMSSIZE         = 28;
	public final static int CYCLESIZE        = 29;
	public final static int RECIPESIZE       = 30;
	public final static int MATSIZE          = 31;
	public final static int THRPUTSIZE       = 32;
	public final static int INVENTORYSIZE    = 33;
	
	public final static int NOSETTINGS       = 34; 
	public final static int ACTIVITYFONT     = 35;
	public final static int ACTIVITYSIZE     = 36;
	
	//New Report ************************************************
	public final static int MATUSAGEFONT     = 37;
	public final static int MATUSAGESIZE     = 38;
	public final static int ORIENTATION      = 39;
	public final static int MARGIN		     = 40;
	//***********************************************************
	public final static int SPECIALREPORTFONT = 41;
	public final static int SPECIALREPORTSIZE = 42;
	
	
	public final static int XC_GAUGE_CONTROL = 46;
	public final static int THICKNESS_UNIT = 47;
    public static final int TRIM_CONTROL = 48;
    public static final int LINE_RULES = 49;
    public static final int LAYER_OFFSET = 50;
    public static final int LINE_HISTORY = 51;
    public static final int XC_SHEET_CONTROL = 52;
    public static final int SILENCE_ALARM = 53;
    
    public static final int DISPLAY_GATEWAY_NAV = 54;
	public static final int DISPLAY_MACHINE_EDIT_NAV = 55;
	public static final int DISPLAY_CYCLE_REPORTS_NAV = 56;
	public static final int DISPLAY_MATERIAL_EDIT_NAV = 57;
	public static final int DISPLAY_OSK_NAV = 58;
    
	/**
	 * Base of 1,000,000, kept apart from the small setting ids and from the 2,000,000 color range.
	 */
	public final static int WSBID_OFFSET = 1000000;

	/**
	 * Color ids are 2,000,000 plus an index, e.g. SETUP_BG = 2,000,017, so they never collide with
	 * the small setting ids.
	 */
	public final static int COLOR_OFFSET = 2000000;
	public final static int BLENDEREDIT_BG     = COLOR_OFFSET + 0;
	public final static int CERTIFICATE_BG     = COLOR_OFFSET + 1;
	public final static int DOWNLOADLINE_BG    = COLOR_OFFSET + 2;
	public final static int DOWNLOADWSB_BG     = COLOR_OFFSET + 3;
	public final static int EXPORTDATA_BG      = COLOR_OFFSET + 4;
	public final static int GATEWAY_BG         = COLOR_OFFSET + 5;
	public final static int IMPORTDATA_BG      = COLOR_OFFSET + 6;
	public final static int LINE_BG            = COLOR_OFFSET + 7;
	public final static int LINERECIPE_BG      = COLOR_OFFSET + 8;
	public final static int MATERIAL_BG        = COLOR_OFFSET + 9;
	public final static int PURGEARCHIVE_BG    = COLOR_OFFSET + 10;
	public final static int RECIPE_BG          = COLOR_OFFSET + 11;
	public final static int REPORT_BG          = COLOR_OFFSET + 12;
	public final static int REPORTPAGE_BG      = COLOR_OFFSET + 13;
	public final static int REPORTVIEWER_BG    = COLOR_OFFSET + 14;
	public final static int RETRIEVALTIME_BG   = COLOR_OFFSET + 15;
	public final static int SECURITY_BG        = COLOR_OFFSET + 16;
	public final static int SETUP_BG           = COLOR_OFFSET + 17;
	public final static int VIEWBLENDER_BG     = COLOR_OFFSET + 18;
	public final static int VIEWLINE_BG        = COLOR_OFFSET + 19;
	
	/**
	 * For the first twenty screens, each foreground id is its background id plus 20, e.g. LINE_BG
	 * 2,000,007 and LINE_FG 2,000,027.
	 */
	public final static int BLENDEREDIT_FG     = COLOR_OFFSET + 20;
	public final static int CERTIFICATE_FG     = COLOR_OFFSET + 21;
	public final static int DOWNLOADLINE_FG    = COLOR_OFFSET + 22;
	public final static int DOWNLOADWSB_FG     = COLOR_OFFSET + 23;
	public final static int EXPORTDATA_FG      = COLOR_OFFSET + 24;
	public final static int GATEWAY_FG         = COLOR_OFFSET + 25;
	public final static int IMPORTDATA_FG      = COLOR_OFFSET + 26;
	public final static int LINE_FG            = COLOR_OFFSET + 27;
	public final static int LINERECIPE_FG      = COLOR_OFFSET + 28;
	public final static int MATERIAL_FG        = COLOR_OFFSET + 29;
	public final static int PURGEARCHIVE_FG    = COLOR_OFFSET + 30;
	public final static int RECIPE_FG          = COLOR_OFFSET + 31;
	public final static int REPORT_FG          = COLOR_OFFSET + 32;
	public final static int REPORTPAGE_FG      = COLOR_OFFSET + 33;
	public final static int REPORTVIEWER_FG    = COLOR_OFFSET + 34;
	public final static int RETRIEVALTIME_FG   = COLOR_OFFSET + 35;
	public final static int SECURITY_FG        = COLOR_OFFSET + 36;
	public final static int SETUP_FG           = COLOR_OFFSET + 37;
	public final static int VIEWBLENDER_FG     = COLOR_OFFSET + 38;
	public final static int VIEWLINE_FG        = COLOR_OFFSET + 39;

	/**
	 * Indexes 40 to 42 are single colors with no background/foreground pair.
	 */
	public final static int GATEWAY_STATUS     = COLOR_OFFSET + 40;
	public final static int IMPORT_STATUS      = COLOR_OFFSET + 41;
	public final static int LOCKEDCELL_COLOR   = COLOR_OFFSET + 42;
	
	//***********************************************************
	//Colors for new page
	public final static int AIMS_BG          = COLOR_OFFSET + 43;
	public final static int AIMSPOPUP_BG     = COLOR_OFFSET + 44;
	public final static int LANGUAGE_BG      = COLOR_OFFSET + 45;
	public final static int PLANT_BG         = COLOR_OFFSET + 46;
	public final static int RECEIVE_BG       = COLOR_OFFSET + 47;
	public final static int SUPPLIER_BG      = COLOR_OFFSET + 48;
	public final static int CONTROLLINE_BG   = COLOR_OFFSET + 49;
	
	/**
	 * In this block each foreground is seven above its background, e.g. AIMS_BG 2,000,043 and
	 * AIMS_FG 2,000,050.
	 */
	public final static int AIMS_FG          = COLOR_OFFSET + 50;
	public final static int AIMSPOPUP_FG     = COLOR_OFFSET + 51;
	public final static int LANGUAGE_FG      = COLOR_OFFSET + 52;
	public final static int PLANT_FG         = COLOR_OFFSET + 53;
	public final static int RECEIVE_FG       = COLOR_OFFSET + 54;
	public final static int SUPPLIER_FG      = COLOR_OFFSET + 55;
	public final static int CONTROLLINE_FG   = COLOR_OFFSET + 56;
	
	//Colors for Keypad
	public final static int KEYPAD_BG        = COLOR_OFFSET + 57;
	//Colors for TrendScreen
	public final static int TRENDSCREEN_BG   = COLOR_OFFSET + 58;
	public final static int TREND_BG         = COLOR_OFFSET + 59;
	
	/**
	 * From here the pairing is irregular: KEYPAD_BG is index 57 while KEYPAD_FG is 60, so look
	 * each pair up by name, not by offset.
	 */
	public final static int KEYPAD_FG        = COLOR_OFFSET + 60;
	public final static int TRENDSCREEN_FG   = COLOR_OFFSET + 61;
	
	//Colors for FilterScreen
	public final static int FILTERSCREEN_BG  = COLOR_OFFSET + 62;
	//Colors for AIMSHistoryScreen
	public final static int AIMSHISTORY_BG   = COLOR_OFFSET + 63;
	//Colors for DNS Control
	public final static int DNSCONTROL_BG    = COLOR_OFFSET + 64;
	
	public final static int FILTERSCREEN_FG  = COLOR_OFFSET + 65;
	public final static int AIMSHISTORY_FG   = COLOR_OFFSET + 66;
	public final static int DNSCONTROL_FG    = COLOR_OFFSET + 67;
	
	//Colors for Throughput report and Inventory Report
	public final static int TPREPORT_BG  = COLOR_OFFSET + 68;
	public final static int INVENTORY_BG = COLOR_OFFSET + 69;
	
	public final static int TPREPORT_FG  = COLOR_OFFSET + 70;
	public final static int INVENTORY_FG = COLOR_OFFSET + 71;
	
	public final static int ACTIVITY_BG = COLOR_OFFSET + 72;
	public final static int ACTIVITY_FG = COLOR_OFFSET + 73;
	
	public final static int DNSSCREEN_BG  = COLOR_OFFSET + 74;
	public final static int DNSBLENDER_BG = COLOR_OFFSET + 75;
	
	public final static int DNSSCREEN_FG  = COLOR_OFFSET + 76;
	public final static int DNSBLENDER_FG = COLOR_OFFSET + 77;
	
	public final static int SPECIALREPORT_BG = COLOR_OFFSET + 78;
	public final static int SPECIALREPORT_FG = COLOR_OFFSET + 79;
	//************************************************************
	
	private int id;

	/**
	 * Id 0 matches no named constant, since those start at 1; copy() builds its key this way and
	 * then overwrites it through copyFrom.
	 */
	public SetupKey() {
		this(0);
	}

	public SetupKey(int id) {
		super(VERSION);
		this.id = id;
	}

	/**
	 * Casts without checking, so passing a key of another class throws ClassCastException; the
	 * version field inherited from AbstractKey is copied along with the id.
	 */
	public void copyFrom(Key key) {
		this.id = ((SetupKey) key).id;
		this.version = ((SetupKey) key).version;
	}

	/**
	 * Only the id is compared, so keys with different versions but the same id match.
	 */
	public boolean matches(Key key) {
		return this.id == ((SetupKey) key).id;
	}

	public int length() {
		return V2_LENGTH;
	}

	/**
	 * Widens the int id to a long, so exactly V2_LENGTH bytes go out in the buffer's byte order;
	 * in big-endian order, id 17 becomes seven zero bytes followed by 0x11.
	 */
	public ByteBuffer toBytes(ByteBuffer buffer) {
		buffer.putLong(this.id);
		return buffer;
	}

	/**
	 * A fresh key followed by copyFrom, so the copy gets both the id and the version.
	 */
	public final SetupKey copy() {
		SetupKey key = new SetupKey();
		key.copyFrom(this);
		return key;
	}

	final public int getId() {
		return this.id;
	}

	/**
	 * Unlike matches, a key of another class gives false here instead of a cast failure.
	 */
	public boolean isLessThan(Key key) {
		if (key instanceof SetupKey)
			return this.id < ((SetupKey) key).id;
		else
			return false;
	}

	/**
	 * With fewer than 8 bytes left before the limit, it returns without reading, leaving the id
	 * and the buffer position unchanged.
	 */
	public void fromBytes(ByteBuffer buffer) {
		if (buffer.position() + length() > buffer.limit())
			return;
		// The long is cast to int, so only its low 32 bits survive; any id written by toBytes
		// round-trips exactly.
		setId((int) buffer.getLong());

	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Decimal text of the id, e.g. "2000017" for SETUP_BG.
	 */
	public String toString() {
		return "" + this.id;
	}
}
