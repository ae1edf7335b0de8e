/*
 * Carries one int result code, SUCCESS or FAILED, as a Data value whose byte form is empty: length
 * is zero, toBytes writes nothing and fromBytes reads nothing, so only copy carries the result
 * over.
 */
package dac.data;

import java.nio.ByteBuffer;

public class ResponseData implements Data {
    private static final long serialVersionUID = 7409776247784657737L;
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    // result code, SUCCESS or FAILED
    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int aVersion) {

    }

    @Override
    public void copyFrom(Data aObject) {

    }

    /**
     * Returns the buffer untouched, in keeping with the zero length reported below.
     */
    @Override
    public ByteBuffer toBytes(ByteBuffer abBuf) {
        return abBuf;
    }

    /**
     * The version is fixed at zero, so result is the only state to copy.
     */
    @Override
    public ResponseData copy() {
        ResponseData newMember = new ResponseData();
        newMember.result = this.result;
        return newMember;
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public void fromBytes(ByteBuffer aBuffer) {

    }

}
