/*
 * Identifies a history record by a material code padded to 20 characters and a long date, written
 * as 28 bytes in both version 2 and version 3. Two keys match when both fields are equal, and keys
 * sort by date first, then by code.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class AIMSHistoryKey extends AbstractKey {

    private static final long serialVersionUID = 491446999941351738L;

    public static final int VERSION3 = 3;
    public static final int VERSION2 = 2;
    public static final int VERSION = VERSION3;

    private static final int NB_MAT_CODE = 20;
    private static final int NB_DATE = 8;

    // length of V2 data
    private static final int V2_LENGTH = (NB_MAT_CODE + NB_DATE);
    // length of V3 data
    private static final int V3_LENGTH = (NB_MAT_CODE + NB_DATE);

    private String matCode;
    private long date;
    public static final int STATES = 5;

    /**
     * Starts at version 3 with a padded empty code and date 0.
     */
    public AIMSHistoryKey() {
        super(VERSION);
        setMatCode("");
        date = 0;
    }

    public String getMatCode() {
        return matCode;
    }

    public void setMatCode(String matCode) {
        if (matCode.length() == NB_MAT_CODE) {
            this.matCode = matCode;
        } else {
            this.matCode = Util.pad(matCode, NB_MAT_CODE);
        }
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public void copyFrom(Key key) {
        // setMatCode re-pads the source's code, and the version is taken from the source. A
        // non-AIMSHistoryKey argument throws ClassCastException.
        setMatCode(((AIMSHistoryKey)key).matCode);
        date = ((AIMSHistoryKey)key).date;
        version = key.getVersion();
    }

    @Override
    public boolean matches(Key key) {
        return (date == ((AIMSHistoryKey)key).date &&
                matCode.equals(((AIMSHistoryKey)key).matCode));
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        // Versions 2 and 3 share one layout: 20 code bytes, then an 8-byte date. Any other version
        // writes nothing.
        switch (version) {
        case VERSION3:
        case VERSION2:
            buf.put(Util.padBytes(matCode, NB_MAT_CODE));
            buf.putLong(date);
            break;
        }
        return buf;
    }

    @Override
    public AIMSHistoryKey copy() {
        AIMSHistoryKey key = new AIMSHistoryKey();
        key.copyFrom(this);
        return key;
    }

    @Override
    public boolean isLessThan(Key key) {
        // Any other key type counts as not smaller. Example: dates 100 and 200 order by date
        // alone; on equal dates, the padded codes decide by string comparison.
        if (!(key instanceof AIMSHistoryKey)) {
            return false;
        }

        if (date < ((AIMSHistoryKey)key).date) {
            return true;
        } else if (date > ((AIMSHistoryKey)key).date) {
            return false;
        }

        return matCode.compareTo(((AIMSHistoryKey)key).matCode) < 0;
    }

    @Override
    public int length() {
        // Both versions report 28 bytes, and an unknown version falls to the default and also
        // reports 28.
        switch (version) {
        case VERSION2:
            return V2_LENGTH;
        case VERSION:
        default:
            return V3_LENGTH;
        }
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        // Reads nothing unless at least length() bytes remain.
        if (length() > buf.remaining() ) {
            return;
        }

        // An unknown version reads nothing, even when enough bytes remain.
        switch (version) {
        case VERSION:
        case VERSION2:
            setMatCode(Key.makeString(buf, NB_MAT_CODE));
            setDate(buf.getLong());
            break;
        }
    }

    @Override
    public void export(int format, StringBuilder b) {
        Util.exportString(format, b, getMatCode());
        Util.exportLong(format, b, getDate());
    }

    @Override
    public String toString()
    {
      // Returns the code with its padding and leaves out the date.
      return matCode;
    }
}
