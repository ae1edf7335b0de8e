/*
 * Holds a snapshot of a whole line and converts it to and from a fixed 92-byte record. The
 * snapshot covers the name, mode, state, layer count, takeoff voltage, target and current rate,
 * speed, yield, gauge and specific gravity, and the width, width type and trim values. When
 * version is at least 2, toBytes and fromBytes handle a 20-byte name slot followed by eighteen
 * four-byte ints and floats, in identical order. copy goes through copyFrom, which copies every
 * field including version.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LineHistoryData extends AbstractData {
	private static final long serialVersionUID = -8636526674080399961L;
	public static final int VERSION = 2;
	private static final int NUM_FIELDS = 18;
	private static final int LEN_NAME = 20;
	
	public String name = "";
	public int mode, state, numLayers;
	public float takeoffVoltage;
	public float targetRate, currentRate;
	public float targetSpeed, currentSpeed;
	public float targetYield, currentYield;
	public int targetGauge, currentGauge;
	public float targetSG, currentSG;
	public int width, widthType;
	public float trimPercent;
	public int trimId;
	
	public LineHistoryData() {
		super(VERSION);
	}

	@Override
	public void copyFrom(Data that) {
		LineHistoryData thatData = (LineHistoryData) that;
		version = thatData.version;
		name = thatData.name;
		mode = thatData.mode;
		state = thatData.state;
		numLayers = thatData.numLayers;
		takeoffVoltage = thatData.takeoffVoltage;
		targetRate = thatData.targetRate;
		currentRate = thatData.currentRate;
		targetSpeed = thatData.targetSpeed;
		currentSpeed = thatData.currentSpeed;
		targetYield = thatData.targetYield;
		currentYield = thatData.currentYield;
		targetGauge = thatData.targetGauge;
		currentGauge = thatData.currentGauge;
		targetSG = thatData.targetSG;
		currentSG = thatData.currentSG;
		width = thatData.width;
		widthType = thatData.widthType;
		trimPercent = thatData.trimPercent;
		trimId = thatData.trimId;
	}

	@Override
	public LineHistoryData copy() {
		LineHistoryData data = new LineHistoryData();
		data.copyFrom(this);
		return data;
	}

	@Override
	public int length() {
		// 20 + 18 * 32 / 8 = 20 + 72 = 92 bytes.
		return LEN_NAME + (NUM_FIELDS * Integer.SIZE / Byte.SIZE);
	}

	@Override
	public ByteBuffer toBytes(ByteBuffer buffer) {
		if (version >= VERSION) {
			// The name slot is LEN_NAME bytes, and the padded bytes must fill exactly that many
			// for the following values to land at the offsets fromBytes expects.
			buffer.put(Util.padBytes(name, LEN_NAME));
			buffer.putInt(mode);
			buffer.putInt(state);
			buffer.putInt(numLayers);
			buffer.putFloat(takeoffVoltage);
			buffer.putFloat(targetRate);
			buffer.putFloat(currentRate);
			buffer.putFloat(targetSpeed);
			buffer.putFloat(currentSpeed);
			buffer.putFloat(targetYield);
			buffer.putFloat(currentYield);
			// Ints and floats interleave from here on: gauges, width, widthType and trimId are
			// ints. fromBytes must use getInt and getFloat at the same positions.
			buffer.putInt(targetGauge);
			buffer.putInt(currentGauge);
			buffer.putFloat(targetSG);
			buffer.putFloat(currentSG);
			buffer.putInt(width);
			buffer.putInt(widthType);
			buffer.putFloat(trimPercent);
			buffer.putInt(trimId);
		}
		return buffer;
	}

	@Override
	public void fromBytes(ByteBuffer buffer) {
		if (version >= VERSION) {
			// trim drops leading and trailing whitespace from the fixed-width slot, so the name is
			// kept unpadded in memory.
			name = Data.makeString(buffer, LEN_NAME).trim();
			mode = buffer.getInt();
			state = buffer.getInt();
			numLayers = buffer.getInt();
			takeoffVoltage = buffer.getFloat();
			targetRate = buffer.getFloat();
			currentRate = buffer.getFloat();
			targetSpeed = buffer.getFloat();
			currentSpeed = buffer.getFloat();
			targetYield = buffer.getFloat();
			currentYield = buffer.getFloat();
			targetGauge = buffer.getInt();
			currentGauge = buffer.getInt();
			targetSG = buffer.getFloat();
			currentSG = buffer.getFloat();
			width = buffer.getInt();
			widthType = buffer.getInt();
			trimPercent = buffer.getFloat();
			trimId = buffer.getInt();
		}
	}

}
