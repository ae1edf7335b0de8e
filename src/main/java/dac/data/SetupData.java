/*
 * Stores one setup setting as a generic record of a string, a double, a long and a boolean,
 * serialized in that order as a fixed 97-byte block. Callers choose which slot carries the value,
 * and getInt and getShort read the long slot narrowed. The public constants hold codes and
 * defaults for date and time formats, currencies, AIMS alert and graphics options, mail and
 * network settings, and per-screen colors. The constructor sets VERSION and clears every slot
 * through init before any setter or fromBytes runs.
 */
package dac.data;

import dac.util.Util;

import java.awt.Color;
import java.nio.ByteBuffer;

public class SetupData extends AbstractData {
    private static final long serialVersionUID = -3222568056248831832L;

    /**
     * Unlike SecurityData, the byte layout here does not branch on version; the value is only
     * stored and copied.
     */
    private static final int VERSION = 2;
    public static final long DAY_MILLIS = dac.G2Constants.ONE_DAY;

    /**
     * Byte widths of the serialized slots: 80 for the string, 8 each for the double and long, 1
     * for the flag, so length is 97.
     */
    private static final int MAX_S = 80;
    private static final int MAX_D = 8;
    private static final int MAX_L = 8;
    private static final int MAX_B = 1;
    private static final int length = MAX_S + MAX_D + MAX_L + MAX_B;

    // Date & Time formats
    public static final int DATE_MMDDYY     = 0;
    public static final int DATE_DDMMYY     = 1;
    public static final int DATE_YYMMDD     = 2;
    /**
     * Time codes restart at 0, so a date code and a time code are only meaningful within their own
     * setting.
     */
    public static final int TIME_TWELVE     = 0;
    public static final int TIME_TWENTYFOUR = 1;
    // Colors
    public static final int MAX_COLORS      = 80;
    // Currency Symbols
    public static final int MAX_CURRENCY = 13;
    // Max number of screens
    public static final int MAX_SCREENS  = 9;
    // PrinterFormat
    public static final int PFORMAT_LETTER = 0;
    public static final int PFORMAT_A4     = 1;
    // AIMS Alert Log Long Values
    public static final int SMALL          = 0;
    public static final int MEDIUM         = 1;
    public static final int LARGE          = 2;
    /**
     * FOREVER is a negative marker kept apart from the size codes 0 to 2.
     */
    public static final int FOREVER        = -1;
    public static final int LOGDAY         = 30;
    // Graphics for AIMS
    public static final int FONT14    = 0;
    public static final int FONT12    = 1;
    public static final int FONT10    = 2;
    public static final int ONEINCH   = 0;
    public static final int THREEQUATERINCH = 1;
    public static final int HALFINCH  = 2;
    public static final int QUATERINCH= 3;
    public static final int PORTRAIT  = 0;
    public static final int LANDSCAPE = 1;
    public static final int COURIER = 0;
    public static final int TIMESROMAN = 1;
    public static final int SANSERIF = 2;
    public static final int SERIF = 3;
    public static final int MONOSPACED = 4;
    public static final int HELVETICA = 5;

    // Currency Symbols
    public static final String AMERICAN     = "USD";
    /**
     * Currency codes are three-letter strings, and MAX_CURRENCY matches the 13 listed here.
     */
    public static final String DANISH       = "DKK";
    public static final String DUTCH        = "NLG";
    public static final String ENGLISH      = "GBP";
    public static final String EUROPEAN     = "EUR";
    public static final String FINNISH      = "FIM";
    public static final String FRENCH       = "FRF";
    public static final String GERMAN       = "DEM";
    public static final String ITALIAN      = "ITL";
    public static final String PROTUGUESE   = "PTE";
    public static final String SPANISHPESTA = "ESP";
    public static final String SWEDISH      = "ESK";
    public static final String TURKISH      = "TRL";

    // AIMS Ethernet
    public static final int    AIMS_PORT      = 5003;
    public static final int    ADVANCE_NOTICE = 0;
    public static final String CUSTOMER_ID    = "";
    /**
     * 25 is the standard SMTP port, and both SMTP and HOSTNAME default to the local machine.
     */
    public static final int    SMTP_SOCKET    = 25;
    public static final String SMTP           = "localhost";
    public static final String HOSTNAME       = "localhost";
    public static final String MICRONS        = "microns";
    public static final String MILLIMETERS    = "mm";

    // Background Colors
    private static final int defaultBg = 0xffc0d5ee;
    private static final int oldBg = 0x96c6c6;

    /**
     * Most screens share defaultBg, so changing it recolors all of them at once. Screens given
     * their own literal, such as the report page, report viewer and trend views, keep that value.
     */
    public static final int AIMS_BG = defaultBg;
    public static final int AIMSPOPUP_BG = 0x64aa64;
    public static final int BLENDEREDIT_BG = defaultBg;
    public static final int CERTIFICATE_BG = defaultBg;
    public static final int DOWNLOADLINE_BG = defaultBg;
    public static final int DOWNLOADWSB_BG = defaultBg;
    public static final int EXPORTDATA_BG = defaultBg;
    public static final int GATEWAY_BG = defaultBg;
    public static final int IMPORTDATA_BG = defaultBg;
    public static final int LANGUAGE_BG = defaultBg;
    public static final int LINE_BG = defaultBg;
    public static final int LINERECIPE_BG = defaultBg;
    public static final int MATERIAL_BG = defaultBg;
    public static final int PLANT_BG = defaultBg;
    public static final int PURGEARCHIVE_BG = defaultBg;
    public static final int RECEIVE_BG = defaultBg;
    public static final int RECIPE_BG = defaultBg;
    public static final int REPORT_BG = defaultBg;
    public static final int REPORTPAGE_BG = 0xffffff;
    public static final int REPORTVIEWER_BG = 0xc0c0c0;
    public static final int RETRIEVALTIME_BG = defaultBg;
    public static final int SECURITY_BG = defaultBg;
    public static final int SETUP_BG = defaultBg;
    public static final int SUPPLIER_BG = defaultBg;
    public static final int VIEWBLENDER_BG = defaultBg;
    public static final int VIEWLINE_BG = defaultBg;
    public static final int CONTROLLINE_BG = defaultBg;
    public static final int KEYPAD_BG = defaultBg;
    public static final int TRENDSCREEN_BG = defaultBg;
    public static final int TREND_BG = 0xffffff;
    public static final int FILTERSCREEN_BG = defaultBg;
    public static final int AIMSHISTORY_BG = defaultBg;
    public static final int DNSCONTROL_BG = defaultBg;
    public static final int TPREPORT_BG = defaultBg;
    public static final int INVENTORY_BG = defaultBg;
    public static final int ACTIVITY_BG = defaultBg;
    public static final int DNSSCREEN_BG = defaultBg;
    public static final int DNSBLENDER_BG = defaultBg;
    public static final int SPECIALREPORT_BG = defaultBg;
    public static final int EVENTMONITOR_BG = defaultBg;

    // Foreground (text) Colors
    private static final int defaultFg = Color.BLACK.getRGB();

    /**
     * Every foreground constant equals defaultFg, taken from Color.BLACK.getRGB(), which packs
     * alpha with the RGB bits into one int.
     */
    public static final int AIMS_FG = defaultFg;
    public static final int AIMSPOPUP_FG = defaultFg;
    public static final int BLENDEREDIT_FG = defaultFg;
    public static final int CERTIFICATE_FG = defaultFg;
    public static final int DOWNLOADLINE_FG = defaultFg;
    public static final int DOWNLOADWSB_FG = defaultFg;
    public static final int EXPORTDATA_FG = defaultFg;
    public static final int GATEWAY_FG = defaultFg;
    public static final int IMPORTDATA_FG = defaultFg;
    public static final int LANGUAGE_FG = defaultFg;
    public static final int LINE_FG = defaultFg;
    public static final int LINERECIPE_FG = defaultFg;
    public static final int MATERIAL_FG = defaultFg;
    public static final int PLANT_FG = defaultFg;
    public static final int PURGEARCHIVE_FG = defaultFg;
    public static final int RECEIVE_FG = defaultFg;
    public static final int RECIPE_FG = defaultFg;
    public static final int REPORT_FG = defaultFg;
    public static final int REPORTPAGE_FG = defaultFg;
    public static final int REPORTVIEWER_FG = defaultFg;
    public static final int RETRIEVALTIME_FG = defaultFg;
    public static final int SECURITY_FG = defaultFg;
    public static final int SETUP_FG = defaultFg;
    public static final int SUPPLIER_FG = defaultFg;
    public static final int VIEWBLENDER_FG = defaultFg;
    public static final int VIEWLINE_FG = defaultFg;
    public static final int CONTROLLINE_FG = defaultFg;
    public static final int KEYPAD_FG = defaultFg;
    public static final int TRENDSCREEN_FG = defaultFg;
    public static final int FILTERSCREEN_FG = defaultFg;
    public static final int AIMSHISTORY_FG = defaultFg;
    public static final int DNSCONTROL_FG = defaultFg;
    public static final int TPREPORT_FG = defaultFg;
    public static final int INVENTORY_FG = defaultFg;
    public static final int ACTIVITY_FG = defaultFg;
    public static final int DNSSCREEN_FG = defaultFg;
    public static final int DNSBLENDER_FG = defaultFg;
    public static final int SPECIALREPORT_FG = defaultFg;
    public static final int EVENTMONITOR_FG = defaultFg;

    public static final int GATEWAY_STATUS = 0;
    public static final int IMPORT_STATUS = 0;
    
    public static final int LOCKEDCELL_COLOR = 0xffff00;

    // Internal fields
    private String s;
    /**
     * These four slots carry the setting's value. Which ones matter depends on the setting, but
     * all four are always serialized.
     */
    private double d;
    private long l;
    private boolean b;

    public SetupData() {
        super(VERSION);
        init();
    }

    public void copyFrom(Data source) {
        setS(((SetupData) source).getS());
        setD(((SetupData) source).getD());
        setL(((SetupData) source).getL());
        setB(((SetupData) source).getB());
        // The version is copied too, so a copy matches its source.
        this.version = ((SetupData) source).version;
    }

    public ByteBuffer toBytes(ByteBuffer buf) {
        // The string goes through Util.padBytes with width MAX_S, which length counts as 80 bytes.
        // That puts the double at offset 80, the long at 88 and the flag at 96.
        buf.put(Util.padBytes(getS(), MAX_S));
        buf.putDouble(getD());
        buf.putLong(getL());
        // The flag is stored as 1 or 0, and fromBytes treats any nonzero byte as true.
        buf.put((byte) (getB() ? 1 : 0));

        return buf;
    }

    public final SetupData copy() {
        SetupData info = new SetupData();
        info.copyFrom(this);

        return info;
    }

    public final boolean getB() { return b; }

    public final double getD() { return d; }

    public final long getL() { return l; }

    /**
     * The narrowing cast keeps the low 32 bits; for example, l = 4294967297 gives 1.
     */
    public final int getInt() { return (int) l;}

    /**
     * Keeps the low 16 bits, so l = 70000 gives 4464 (70000 - 65536).
     */
    public final short getShort() { return (short) l; }

    public final String getS() { return s; }

    /**
     * Called by the constructor; it also resets an existing record to an empty string, zero and
     * false.
     */
    public void init() {
        s = "";
        d = 0.0;
        l = 0L;
        b = false;
    }

    public int length() {
        return length;
    }

    public void fromBytes(ByteBuffer buf) {
        // Reads in toBytes order. trim drops the padding but also any leading or trailing
        // whitespace of the stored string.
        setS(Data.makeString(buf, MAX_S).trim());
        setD(buf.getDouble());
        setL(buf.getLong());
        setB((buf.get() != 0));
    }

    public void setB(boolean b) { this.b = b; }

    public void setD(double d) { this.d = d; }

    public void setL(long l) { this.l = l; }

    /**
     * Widens the int into the long slot, so getInt returns it unchanged; for example, -5 stays -5.
     */
    public void setInt(int value) { this.l = value; }

    public void setS(String s) {
        // Strings longer than 80 characters keep their first 80, so a 100-character string loses
        // its last 20. A null string throws NullPointerException here.
        if (s.length() <= MAX_S)
            this.s = s;
        else
            this.s = s.substring(0, MAX_S);
    }
}
