package dac.simulator.events;

import java.util.EventObject;

/**
 * A device value changed. Types: 1 cycles, 2 cycle time (ticks), 3 recipe, 4 PTR, 5 thruput,
 * 6 steady rate, 7 work order, 8 operator, 10 version, 11 totals flags, 12 model, 13 system type,
 * 14 software type, 15 blender mode, 16 control mode, 17 parameter, 18 sensors, 19 weight unit,
 * 20 batch weight, 21 device id.
 */
public class UniversalEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public static final int PARAMETER = 17;

	private final int type;
	private final long value;
	private final String stringValue;
	private final String pName;

	public UniversalEvent(Object src, int type, int value) {
		this(src, type, (long) value);
	}

	public UniversalEvent(Object src, int type, long value) {
		super(src);
		this.type = type;
		this.value = value;
		this.stringValue = String.valueOf(value);
		this.pName = null;
	}

	public UniversalEvent(Object src, int type, String value) {
		super(src);
		this.type = type;
		this.stringValue = value;
		long v = 0;
		try {
			v = Long.parseLong(value.trim());
		} catch (RuntimeException e) {
		}
		this.value = v;
		this.pName = null;
	}

	/** A parameter changed: type 17. */
	public UniversalEvent(Object src, String pName, int pValue) {
		super(src);
		this.type = PARAMETER;
		this.value = pValue;
		this.stringValue = String.valueOf(pValue);
		this.pName = pName;
	}

	public int getType() { return type; }

	public int getIntValue() { return (int) value; }

	public long getLongValue() { return value; }

	public String getStringValue() { return stringValue; }

	public String getPName() { return pName; }

	public Integer getPValue() { return Integer.valueOf((int) value); }
}
