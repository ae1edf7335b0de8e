/*
 * Holds a key whose only value is a short id, and supports copying alone. matches and isLessThan
 * always return false, so no two keys match or order, and both byte conversions throw
 * UnsupportedOperationException.
 */
package dac.data;

import java.nio.ByteBuffer;

public class ActionKey extends AbstractKey {
    private static final long serialVersionUID = -8648684191337546855L;
    public static final int VERSION = 2;
    /**
     * Two bytes, the size of the short id.
     */
    private static final int length = 2;

    public short id;

    public ActionKey() {
	super(VERSION);
	id = 0;
    }

    @Override
    public void copyFrom(Key key) {
	this.version = ((ActionKey) key).version;
	this.id = ((ActionKey) key).id;
    }

    @Override
    public boolean matches(Key key) {
	return false;
    }

    @Override
    public boolean isLessThan(Key key) {
	return false;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
	throw new UnsupportedOperationException();
    }

    @Override
    public final ActionKey copy() {
	ActionKey key = new ActionKey();
	key.copyFrom(this);
	return key;
    }

    public int length() {
	return length;
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
	throw new UnsupportedOperationException();
    }

}
