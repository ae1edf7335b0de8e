/*
 * Holds one order record as a fixed-width binary block. It has single fields for the order,
 * acknowledgement, shipment and receipt, plus five slots that each hold a date, a party, a comment
 * and a quantity on hand. Setters pad string fields to fixed widths, and toBytes writes every
 * field in a set order at those widths, so fromBytes can read them back in the same order and
 * length() can report a constant size. copyFrom and copy duplicate a record field by field, and
 * export emits the values through Util in its own order.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AIMSData extends AbstractData {

    private static final long serialVersionUID = -4734496348578214802L;

    /**
     * Passed to AbstractData by the constructor; copyFrom replaces it with the source's version.
     */
    public final static int VERSION = 2;

    //*******************
    //* Time line stuff *
    //*******************

    private static final int MAX_DATE = 8;
    /**
     * MAX_DATE is the byte size of a long. MAX_PARTY and MAX_COMMENT are both the character widths
     * the setters pad to and the byte widths toBytes writes.
     */
    public static final int MAX_PARTY = 20;
    private static final int MAX_COMMENT = 256;

    //************************
    //* Requested order info *
    //************************

    public static final int MAX_PO = 20;
    /**
     * The numeric widths match the primitive written for each field: 8 for a long, 4 for an int,
     * and 1 for the ackType byte.
     */
    private static final int MAX_QTY_ORDERED = 8;
    private static final int MAX_SUPPLIER = 20;
    private static final int MAX_EMAIL = 80;
    private static final int MAX_ACK_TYPE = 1;

    //*********************************
    //* Acknowledgement order detials *
    //*********************************

    private static final int MAX_ACK_ID = 4;
    private static final int MAX_SHIP_DATE = 8;

    //*********************
    //* Shipping inform.. *
    //*********************

    private static final int MAX_CARRIER = 20;
    private static final int MAX_TRACK_NO = 4;

    //*****************************
    //* Receiving order details.. *
    //*****************************

    private static final int MAX_SHIP_ID = 4;
    private static final int MAX_QTY_RECIEVED = 8;

    //****************************
    //* Returning the order to.. *
    //****************************

    private static final int MAX_RETURN_ADD = 80;

    //*************************
    //* Quantity on hand when *
    //*   order was viewed    *
    //*************************
    private static final int MAX_QOH = 8;

    /**
     * The widths sum to 1717 bytes. The single fields take 257 (20 + 8 + 20 + 80 + 80 + 1 + 4 + 8
     * + 20 + 4 + 4 + 8), and the slots take 5 × 292 (8 + 20 + 256 + 8). A field added to toBytes
     * without its width here makes length() disagree with what is written.
     */
    public static final int length = MAX_DATE * 5 +
                                     MAX_PARTY * 5 +
                                     MAX_COMMENT * 5 +
                                     MAX_PO +
                                     MAX_QTY_ORDERED +
                                     MAX_SUPPLIER +
                                     MAX_EMAIL +
                                     MAX_ACK_TYPE +
                                     MAX_ACK_ID +
                                     MAX_SHIP_DATE +
                                     MAX_CARRIER +
                                     MAX_TRACK_NO +
                                     MAX_SHIP_ID +
                                     MAX_QTY_RECIEVED +
                                     MAX_RETURN_ADD +
                                     (MAX_QOH * 5);
    //****************************
    //* LENGTH POSITION CONSTS   *
    //****************************

    public static final int LEN_P0 = 9;
    /**
     * These derive as follows: LEN_QTY_ORDERED, LEN_SHIP_DATE and LEN_QTY_RECIEVED are each 8 + 11
     * = 19, and LEN_QOH is 8 + 10 = 18.
     */
    public static final int LEN_QTY_ORDERED = MAX_QTY_ORDERED + 11;
    public static final int LEN_ACK_ID = 9;
    public static final int LEN_SHIP_DATE = MAX_SHIP_DATE + 11;
    public static final int LEN_TRACK_NO = 9;
    public static final int LEN_SHIP_ID = 9;
    public static final int LEN_QTY_RECIEVED = MAX_QTY_RECIEVED + 11;
    public static final int LEN_QOH = MAX_QTY_ORDERED + 10;

    public final static boolean AUTO = false;
    public final static boolean MANUAL = true;

    /**
     * The five-slot arrays are indexed 0 to 4. The named getters read fixed slots: 0 requested, 1
     * issued, 2 ack, 3 shipped and 4 received. Any offset outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private long[] date = new long[5];
    private String[] party = new String[5];
    private String[] comment = new String[5];
    private long[] qoh = new long[5];

    private long qtyOrdered;
    private String PO;
    private String supplier;
    private String email;
    private String returnAddress;
    private boolean ackType;
    private long projectedShipDate;
    private int ackId;
    private String carrier;
    private int trackNo;
    private int shipId;
    private long qtyRecieved;

    /**
     * Every String field starts as a padded empty string, so toBytes can call getBytes on any
     * field before its setter has run. Dates, quantities and ids keep Java's zero defaults.
     */
    public AIMSData() {
        super(VERSION);
        for (int i = 0; i < 5; i++) {
            setComment("", i);
            setParty("", i);
        }
        setPO("");
        setSupplier("");
        setEmail("");
        setReturnAddress("");
        setCarrier("");
    }

    public void setDate(long date, int offset) {
        this.date[offset] = date;
    }

    public long getDate(int offset) {
        return date[offset];
    }

    public long getRequestedDate() {
        return getDate(0);
    }

    public long getIssuedDate() {
        return getDate(1);
    }

    public long getAckDate() {
        return getDate(2);
    }

    public long getShippedDate() {
        return getDate(3);
    }

    public long getReceivedDate() {
        return getDate(4);
    }

    public void setParty(String party, int offset) {
        // A string already MAX_PARTY long is stored as is, and any other length goes through
        // Util.pad with that width. A null argument throws NullPointerException at length().
        if (party.length() == MAX_PARTY) {
            this.party[offset] = party;
        } else {
            this.party[offset] = Util.pad(party, MAX_PARTY);
        }
    }

    public String getParty(int offset) {
        return party[offset];
    }

    public void setComment(String comment, int offset) {
        // Follows the same rule as setParty, with width MAX_COMMENT (256).
        if (comment.length() == MAX_COMMENT) {
            this.comment[offset] = comment;
        } else {
            this.comment[offset] = Util.pad(comment, MAX_COMMENT);
        }
    }

    public String getComment(int offset) {
        return comment[offset];
    }

    public String getIssuedComment() {
        return getComment(1);
    }

    public String getAckComment() {
        // Unlike the other comment getters, this one trims surrounding whitespace.
        return getComment(2).trim();
    }

    public String getShippedComment() {
        return getComment(3);
    }

    public String getReceivedComment() {
        return getComment(4);
    }

    public void setPO(String po) {
        if (po.length() == MAX_PO) {
            PO = po;
        } else {
            PO = Util.pad(po, MAX_PO);
        }
    }

    public String getPO() {
        return PO;
    }

    public void setQoh(long qoh, int offset) {
        this.qoh[offset] = qoh;
    }

    public long getQoh(int offset) {
        return qoh[offset];
    }

    /**
     * The named quantity getters cover slots 1 to 4 only; slot 0 is reached through getQoh(0).
     */
    public long getIssuedQoH() {
        return getQoh(1);
    }

    public long getAckQoH() {
        return getQoh(2);
    }

    public long getShippedQoH() {
        return getQoh(3);
    }

    public long getReceivedQoH() {
        return getQoh(4);
    }

    public void setQtyOrdered(long qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public long getQtyOrdered() {
        return qtyOrdered;
    }

    public void setSupplier(String supplier) {
        if (supplier.length() == MAX_SUPPLIER) {
            this.supplier = supplier;
        } else {
            this.supplier = Util.pad(supplier, MAX_SUPPLIER);
        }
    }

    public String getSupplier() {
        return supplier;
    }

    public void setEmail(String email) {
        if (email.length() == MAX_EMAIL) {
            this.email = email;
        } else {
            this.email = Util.pad(email, MAX_EMAIL);
        }
    }

    public String getEmail() {
        return email;
    }

    public String getReturnAddress() {
        return returnAddress;
    }

    public void setReturnAddress(String returnAddress) {
        if (returnAddress.length() == MAX_RETURN_ADD) {
            this.returnAddress = returnAddress;
        } else {
            this.returnAddress = Util.pad(returnAddress, MAX_RETURN_ADD);
        }
    }

    public void setAckType(boolean ackType) {
        this.ackType = ackType;
    }

    public boolean getAckType() {
        return ackType;
    }

    public void setAckId(int ackId) {
        this.ackId = ackId;
    }

    public int getAckId() {
        return ackId;
    }

    public void setProjectedShipDate(long projectedShipDate) {
        this.projectedShipDate = projectedShipDate;
    }

    public long getProjectedShipDate() {
        return projectedShipDate;
    }

    public void setCarrier(String carrier) {
        if (carrier.length() == MAX_CARRIER) {
            this.carrier = carrier;
        } else {
            this.carrier = Util.pad(carrier, MAX_CARRIER);
        }
    }

    public String getCarrier() {
        return carrier;
    }

    public void setTrackNo(int trackNo) {
        this.trackNo = trackNo;
    }

    public int getTrackNo() {
        return trackNo;
    }

    public int getShipId() {
        return shipId;
    }

    public void setShipId(int shipId) {
        this.shipId = shipId;
    }

    public long getQtyRecieved() {
        return qtyRecieved;
    }

    public void setQtyRecieved(long qtyRecieved) {
        this.qtyRecieved = qtyRecieved;
    }

    /**
     * Copies another data to this one.
     */
    @Override
    public void copyFrom(Data data) {
        // The cast throws ClassCastException for any other Data type. Strings are copied as
        // references, while the four arrays are copied element by element, so the two records do
        // not share an array.
        AIMSData aims_data = (AIMSData)data;

        PO = aims_data.PO;
        qtyOrdered = aims_data.qtyOrdered;
        supplier = aims_data.supplier;
        email = aims_data.email;
        returnAddress = aims_data.returnAddress;
        ackType = aims_data.ackType;
        ackId = aims_data.ackId;
        projectedShipDate = aims_data.projectedShipDate;
        carrier = aims_data.carrier;
        trackNo = aims_data.trackNo;
        shipId = aims_data.shipId;
        qtyRecieved = aims_data.qtyRecieved;

        for (int i = 0; i < 5; i++) {
            date[i] = aims_data.date[i];
            party[i] = aims_data.party[i];
            comment[i] = aims_data.comment[i];
            qoh[i] = aims_data.qoh[i];
        }

        // The version also comes from the source, replacing the one set by this object's
        // constructor.
        version = aims_data.version;
    }

    /**
     * Write data to a ByteBuffer.
     */
    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        // The order of writes must match fromBytes exactly.
        buf.put(Arrays.copyOf(PO.getBytes(), MAX_PO));
        buf.putLong(qtyOrdered);
        // Arrays.copyOf fixes each string at its byte width, cutting off longer encodings and
        // filling shorter ones with zero bytes. getBytes uses the platform default charset, so
        // non-ASCII text can take more bytes than it has characters.
        buf.put(Arrays.copyOf(supplier.getBytes(), MAX_SUPPLIER));
        buf.put(Arrays.copyOf(email.getBytes(), MAX_EMAIL));
        buf.put(Arrays.copyOf(returnAddress.getBytes(), MAX_RETURN_ADD));
        // ackType becomes one byte, 0 for false and 1 for true; fromBytes reads any non-zero byte
        // as true.
        buf.put(ackType == false ? (byte)0 : (byte)1);
        buf.putInt(ackId);
        buf.putLong(projectedShipDate);
        buf.put(Arrays.copyOf(carrier.getBytes(), MAX_CARRIER));
        buf.putInt(trackNo);
        buf.putInt(shipId);
        buf.putLong(qtyRecieved);

        // The slots are interleaved: all four values of slot 0, then slot 1, and so on, 292 bytes
        // each.
        for (int i = 0; i < 5; i++) {
            buf.putLong(date[i]);
            buf.put(Arrays.copyOf(party[i].getBytes(), MAX_PARTY));
            buf.put(Arrays.copyOf(comment[i].getBytes(), MAX_COMMENT));
            buf.putLong(qoh[i]);
        }

        // Returns the same buffer advanced by 1717 bytes; with less room than that, put throws
        // BufferOverflowException.
        return buf;
    }

    @Override
    public AIMSData copy() {
        // copyFrom overwrites all of the constructor's padded defaults.
        AIMSData copy = new AIMSData();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Return the length of the data in bytes.
     */
    @Override
    public int length() {
        return length;
    }

    /**
     * Read data from a ByteBuffer.
     */
    @Override
    public void fromBytes(ByteBuffer buf) {
        // Reads in the same order and widths as toBytes; going through the setters re-pads any
        // string that is not already at its width.
        setPO(Data.makeString(buf, MAX_PO));
        setQtyOrdered(buf.getLong());
        setSupplier(Data.makeString(buf, MAX_SUPPLIER));
        setEmail(Data.makeString(buf, MAX_EMAIL));
        setReturnAddress(Data.makeString(buf, MAX_RETURN_ADD));
        setAckType((buf.get() == 0) ? false : true);
        setAckId(buf.getInt());
        setProjectedShipDate(buf.getLong());
        setCarrier(Data.makeString(buf, MAX_CARRIER));
        setTrackNo(buf.getInt());
        setShipId(buf.getInt());
        setQtyRecieved(buf.getLong());

        for (int i = 0; i < 5; i++) {
            setDate(buf.getLong(), i);
            setParty(Data.makeString(buf, MAX_PARTY), i);
            setComment(Data.makeString(buf, MAX_COMMENT), i);
            setQoh(buf.getLong(), i);
        }
    }

    @Override
    public void export(int format, StringBuilder b) {

        // The export order differs from the byte layout: the five slots come first, then the
        // single fields, with ackType, projected ship date and ackId in that order.
        for (int i = 0; i < 5; i++) {
            Util.exportLong(format, b, getDate(i));
            Util.exportString(format, b, getParty(i));
            Util.exportString(format, b, getComment(i));
            Util.exportLong(format, b, getQoh(i));
        }

        Util.exportLong(format, b, getQtyOrdered());
        Util.exportString(format, b, getPO());
        Util.exportString(format, b, getSupplier());
        Util.exportString(format, b, getEmail());
        Util.exportString(format, b, getReturnAddress());
        Util.exportBoolean(format, b, getAckType());
        Util.exportLong(format, b, getProjectedShipDate());
        Util.exportInt(format, b, getAckId());
        Util.exportString(format, b, getCarrier());
        Util.exportInt(format, b, getTrackNo());
        Util.exportInt(format, b, getShipId());
        Util.exportLong(format, b, getQtyRecieved());
    }
}
