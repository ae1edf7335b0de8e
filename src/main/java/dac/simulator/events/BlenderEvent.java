package dac.simulator.events;

import java.util.EventObject;

/**
 * Hopper or blender state. The state is a MaterialType value; the two-argument form (state 5,
 * "blender stopped") names no hopper and carries index 17.
 */
public class BlenderEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public static final int NO_COMPONENT = 17;

	private final int state;
	private final int setting;
	private final long total;
	private final int index;

	public BlenderEvent(Object src, int state, int setting, long total, int index) {
		super(src);
		this.state = state;
		this.setting = setting;
		this.total = total;
		this.index = index;
	}

	public BlenderEvent(Object src, int state) {
		this(src, state, 0, 0L, NO_COMPONENT);
	}

	public int getState() { return state; }

	public int getSetting() { return setting; }

	public long getTotal() { return total; }

	public int getIndex() { return index; }
}
