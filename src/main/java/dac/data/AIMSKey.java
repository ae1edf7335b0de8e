/*
 * Holds a record key made of a state byte, a material code and a sequence byte. toBytes writes it
 * as 22 bytes: the state, 20 bytes of code from Util.padBytes, then the sequence. fromBytes reads
 * the same layout back, matching length(). isLessThan orders keys by state descending, then by
 * code and sequence ascending. copy builds a fresh key and fills it through copyFrom.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class AIMSKey extends AbstractKey {

    private static final long serialVersionUID = -2973474296267826676L;
    public static final int VERSION = 2;
    private static final int NB_STATE = 1, NB_MAT_CODE = 20, NB_SEQ_NO = 1;
    private static final int V2_LENGTH = NB_STATE + NB_MAT_CODE + NB_SEQ_NO;
    public static final int LEN_STATE = 3;
    public static final int LEN_SEQ_NO = 3;
    /* workflow */
    public static final int STATES = 5;
    public static final byte REQUEST = 0, ISSUED = 1, ACK = 2, SHIPPED = 3,
	    RECIEVED = 4;

    private byte state = 0;
    private String matCode;
    private byte seqNo = 0;

    public AIMSKey() {
	super(VERSION);
	setMatCode("");
    }

    public byte getState() {
	return state;
    }

    public void setState(byte state) {
	this.state = state;
    }

    public String getMatCode() {
	return matCode;
    }

    public void setMatCode(String matCode) {
	// A code of exactly 20 characters is stored as given; any other length is passed to Util.pad
	// with width 20.
	if (matCode.length() == NB_MAT_CODE)
	    this.matCode = matCode;
	else
	    this.matCode = Util.pad(matCode, NB_MAT_CODE);
    }

    public byte getSeqNo() {
	return seqNo;
    }

    public void setSeqNo(byte seqNo) {
	this.seqNo = seqNo;
    }

    @Override
    public void copyFrom(Key key) {
	state = ((AIMSKey) key).state;
	setMatCode(((AIMSKey) key).matCode);
	seqNo = ((AIMSKey) key).seqNo;
	version = key.getVersion();
    }

    @Override
    public boolean matches(Key key) {
	// Version is not compared, so keys with equal fields match across versions.
	return state == ((AIMSKey) key).state
		&& matCode.equals(((AIMSKey) key).matCode)
		&& seqNo == ((AIMSKey) key).seqNo;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
	    buf.put(state);
	    buf.put(Util.padBytes(matCode, NB_MAT_CODE));
	    buf.put(seqNo);
	return buf;
    }

    @Override
    public AIMSKey copy() {

	AIMSKey key = new AIMSKey();
	key.copyFrom(this);
	return key;
    }

    @Override
    public boolean isLessThan(Key key) {
	// A key of any other type never sorts before this one.
	if (!(key instanceof AIMSKey))
	    return false;

	// A higher state counts as less, so later states sort first: state 3 against 1 returns true.
	// Bytes compare as signed values.
	if (state > ((AIMSKey) key).state)
	    return true;
	if (state < ((AIMSKey) key).state)
	    return false;

	if (matCode.compareTo(((AIMSKey) key).matCode) < 0)
	    return true;
	if (matCode.compareTo(((AIMSKey) key).matCode) > 0)
	    return false;

	return (seqNo < ((AIMSKey) key).seqNo);
    }

    public int length() {
	return V2_LENGTH;
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
	// With too few bytes before the limit, returns without reading, leaving the fields and the
	// buffer position unchanged.
	if (buf.position() + length() > buf.limit())
	    return;

	setState(buf.get());
	setMatCode(Key.makeString(buf, NB_MAT_CODE));
	setSeqNo(buf.get());
    }

    public String toString() {
	return matCode;
    }

    @Override
    public void export(int format, StringBuilder buf) {
	Util.exportByte(format, buf, getState());
	Util.exportString(format, buf, getMatCode());
	Util.exportByte(format, buf, getSeqNo());
    }



}
