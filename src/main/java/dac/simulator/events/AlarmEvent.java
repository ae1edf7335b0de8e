/*
 * Carries a new alarm status, stored as given, from its source object to each AlarmEventListener.
 */
package dac.simulator.events;

import java.util.EventObject;

/** The alarm status changed. */
public class AlarmEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int alarm;

	public AlarmEvent(Object src, int alarm) {
		super(src);
		this.alarm = alarm;
	}

	public int getAlarm() { return alarm; }
}
