package dac.simulator.events;

import java.util.EventObject;

/** The blender was started (true) or stopped (false). */
public class ToggleEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final boolean running;

	public ToggleEvent(Object src, boolean running) {
		super(src);
		this.running = running;
	}

	public boolean getState() { return running; }
}
