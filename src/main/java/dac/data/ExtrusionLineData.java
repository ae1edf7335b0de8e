/*
 * Adapts an in-memory ExtrusionLineState to the Data interface. Copies share the same state
 * object, and byte conversion throws, so length() reports 0.
 */
package dac.data;

import java.nio.ByteBuffer;

public class ExtrusionLineData implements Data {

	private ExtrusionLineState state;

	public ExtrusionLineData(ExtrusionLineState state) {
		this.state = state;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public void setVersion(int version) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyFrom(Data data) {
		// Casts without a check, so any other Data type throws ClassCastException; the state
		// reference is shared, not copied.
		state = ((ExtrusionLineData)data).state;
	}

	public ExtrusionLineState getState() {
		return state;
	}

	@Override
	public Data copy() {
		return new ExtrusionLineData(state);
	}

	@Override
	public int length() {
		return 0;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void fromBytes(ByteBuffer data) {
		throw new UnsupportedOperationException();
	}

}
