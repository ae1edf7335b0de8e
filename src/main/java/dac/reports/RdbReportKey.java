package dac.reports;

import dac.data.AbstractKey;
import dac.data.Key;
import dac.util.Util;

import java.nio.ByteBuffer;

/**
 * RdbReportKey is a key type used by the Rdb.
 * It's intended as the key to a DataSet, a hierarchy of agencies, order types and orgs.
 * You can store 3 levels of subtotals and the associated percentages of the grand total.
 *
 */
public class RdbReportKey extends AbstractKey {
    private static final long serialVersionUID = 5289488949312464099L;

    public static final int VERSION = 2;
    public static final int MAX_NAME = 80;
    static final int MAX_SUBTOTALS = 8;
    static final int MAX_USAGE = 8;
    private static final int MAX_PERCENT = 2;

    /**
     * 80 name bytes + 8 usage + 3 * 8 subtotals + 4 * 2 percents = 120 bytes.
     */
    private static final int length =
        MAX_NAME +
        MAX_USAGE +
        (3 * MAX_SUBTOTALS) +
        (4 * MAX_PERCENT);

    protected String name;
    private long materialUsage = 0;

    private long[] subtotals;
    private short[] percents;

    /**
     * C'tor for the RdbReportKey
     *
     */
    public RdbReportKey() {
        super(VERSION);
        setKey("");

        subtotals = new long[3];
        percents = new short[4]; // More percents than subtotals recorded because of material usage
    }

    /**
     * Compares keys and returns whether they are equal.
     */
    public boolean matches(Key keyIn) {
        // Compares names only. setKey runs every name through Util.pad, so both sides are in
        // stored form.
        return name.equals(((RdbReportKey) keyIn).name);
    }

    /**
     * Copy all the attributes from the target Key
     *
     * @param keyIn RdbReportKey to copy from
     */
    public void copyFrom(Key keyIn) {
        // keyIn must be an RdbReportKey. The arrays are copied element by element, so the two keys
        // share no array.
        name = ((RdbReportKey)keyIn).name;
        materialUsage = ((RdbReportKey)keyIn).materialUsage;

        System.arraycopy(((RdbReportKey)keyIn).subtotals, 0, subtotals, 0, subtotals.length);
        System.arraycopy(((RdbReportKey)keyIn).percents, 0, percents, 0, percents.length);
    }

    /**
     * Requests number of bytes required to contain the key when writing it
     * ti the persistent storage.
     *
     * @return the length of this RdbReportKey
     */
    public int length() {
        return length;
    }

    // Data set accessor methods
    /**
     * Converts the fields of the instance into a ByteBuffer for the
     * purpose of writing into a sequential access file.
     *
     * @return the buffer that is written to the file
     */
    public ByteBuffer toBytes(ByteBuffer byteBufferOut) {
        // This field order is the file layout that Rdb reads: name, usage, three subtotals, four
        // percents. The name bytes must total MAX_NAME so that usage starts at byte 80.
        byteBufferOut.put(Util.padBytes(name, MAX_NAME));

        byteBufferOut.putLong(materialUsage);

        for (long subtotal : subtotals) {
            byteBufferOut.putLong(subtotal);
        }

        for (short percent : percents) {
            byteBufferOut.putShort(percent);
        }

        return byteBufferOut;
    }

    /**
     * Passes in a file buffer to be, sequentially, translated to a Key such as this one
     *
     * @param byteBuffer buffer containing the file information.
     */
    public void fromBytes(ByteBuffer byteBuffer) {
        // Reads nothing unless at least 120 bytes remain after the position, leaving the key
        // unchanged.
        if (byteBuffer.position() + length > byteBuffer.limit()) return;

        setKey(Key.makeString(byteBuffer, MAX_NAME));
        setMaterialUsage(byteBuffer.getLong());

        for (int i = 0; i < subtotals.length; i++) {
            setSubTotal(i, byteBuffer.getLong());
        }
        for (int i = 0; i < percents.length; i++) {
            setPercent(i, byteBuffer.getShort());
        }
    }

    // more accessors
    /**
     * @return a deep copy of this object
     */
    public RdbReportKey copy() {
        RdbReportKey newClone = new RdbReportKey();
        newClone.copyFrom(this);

        return newClone;
    }

    /////////////////
    //GET functions//
    /////////////////
    /**
     * @return the name of this key
     */
    public final String getKey() {
        return name;
    }

    /**
     * @return the material usage recorded in this key
     */
    public final long getMaterialUsage() {
        return materialUsage;
    }

    /**
     * @param level what level of the subtotal tree is used to get the subtotal for
     *
     * @return the subtotal stored at that level
     */
    final long getSubTotal(int level) {
        // level must be 0 to 2, or an ArrayIndexOutOfBoundsException is thrown.
        return subtotals[level];
    }

    final short getPercent(int level) {
        // Levels 0 to 3. Level 3 holds material usage, in the thousandths written by
        // Rdb.percentPass.
        return percents[level];
    }

    /**
     * Determines if another key is bigger than this Key, of course, a key is less than
     * this key if the two are compatible.
     * If the two can't be compared because of incompatible key types, return false.
     * This method currently doesn't compare subtotal info, that's for the client to discover.
     *
     * @param keyIn RdbReportKey to compared to
     *
     * @return true if this key is less than keyIn
     */
    public boolean isLessThan(Key keyIn) {
        // Returns false for any other key type. Order follows String.compareTo on the stored
        // names.
        return keyIn instanceof RdbReportKey && name.compareTo(((RdbReportKey)keyIn).name) < 0;
    }

    /////////////////
    //SET functions//
    /////////////////
    /**
     * Set the name of this key
     *
     * @param nameOfKey name we wish to set
     */
    public void setKey(String nameOfKey) {
        name = Util.pad(nameOfKey, MAX_NAME);
    }

    /**
     * Sets the materials used for this data set.
     *
     * @param usage quantity of materials to set
     */
    public void setMaterialUsage(long usage) {
        materialUsage = usage;
    }

    /**
     * Sets the subtotal at the given level.
     *
     * @param level the level in the heriarchy on which you wish to set subtotals
     * @param value the value you want to set at that level
     */
    void setSubTotal(int level, long value) {
        subtotals[level] = value;
    }

    /**
     * Sets the percent at the given level.
     *
     * @param level percent you wish to set
     * @param percent percentage of the grand total
     */
    void setPercent(int level, short percent) {
        percents[level] = percent;
    }
}
