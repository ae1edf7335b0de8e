/*
 * Holds one layer's snapshot (id, mode, state, voltage, rates, percents, specific gravity and
 * offset) and converts it to and from a fixed-size binary record. toBytes and fromBytes write and
 * read the ten values in the same order, three ints then seven floats, and only when version is at
 * least 2. length reports the matching 40 bytes. copy builds a fresh instance and fills it through
 * copyFrom, so version is copied along with the values.
 */
package dac.data;

import java.nio.ByteBuffer;

public class LayerHistoryData extends AbstractData {
	private static final long serialVersionUID = -2708791719671028213L;
	public static final int VERSION = 2;
	private static final int NUM_FIELDS = 10;
	
	public int layer_id;
	public int mode, state;
	public float voltage;
	public float targetRate, currentRate, targetPercent, currentPercent;
	public float layerSG;
	public float layerOffset;
	
	public LayerHistoryData() {
		super(VERSION);
	}

	@Override
	public void copyFrom(Data that) {
		LayerHistoryData thatData = (LayerHistoryData) that;
		version = thatData.version;
		layer_id = thatData.layer_id;
		mode = thatData.mode;
		state = thatData.state;
		voltage = thatData.voltage;
		targetRate = thatData.targetRate;
		currentRate = thatData.currentRate;
		targetPercent = thatData.targetPercent;
		currentPercent = thatData.currentPercent;
		layerSG = thatData.layerSG;
		layerOffset = thatData.layerOffset;
	}

	@Override
	public LayerHistoryData copy() {
		LayerHistoryData data = new LayerHistoryData();
		data.copyFrom(this);
		return data;
	}

	@Override
	public int length() {
		// Every field is four bytes, whether int or float, so this is 10 * 32 / 8 = 40 bytes
		// whatever the version.
		return NUM_FIELDS * Integer.SIZE / Byte.SIZE;
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		// Below version 2 nothing is written and the buffer comes back unchanged, yet length still
		// reports 40.
		if (version >= VERSION) {
			buffer.putInt(layer_id);
			buffer.putInt(mode);
			buffer.putInt(state);
			buffer.putFloat(voltage);
			buffer.putFloat(targetRate);
			buffer.putFloat(currentRate);
			buffer.putFloat(targetPercent);
			buffer.putFloat(currentPercent);
			buffer.putFloat(layerSG);
			buffer.putFloat(layerOffset);
		}
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		// The reads must follow exactly the order toBytes writes; swapping two lines would
		// silently reinterpret int bits as float bits or pair values with the wrong fields.
		if (version >= VERSION) {
			layer_id = buffer.getInt();
			mode = buffer.getInt();
			state = buffer.getInt();
			voltage = buffer.getFloat();
			targetRate = buffer.getFloat();
			currentRate = buffer.getFloat();
			targetPercent = buffer.getFloat();
			currentPercent = buffer.getFloat();
			layerSG = buffer.getFloat();
			layerOffset = buffer.getFloat();
		}
	}

}
