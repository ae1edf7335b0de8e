package dac.simulator.events;

import java.util.EventObject;

/** The output status word changed. */
public class StatusEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int status;

	public StatusEvent(Object src, int status) {
		super(src);
		this.status = status;
	}

	/** Bit {@code bit} (0-15) of the status as 0 or 1. */
	public int getState(int bit) {
		return (status >>> bit) & 1;
	}
}
