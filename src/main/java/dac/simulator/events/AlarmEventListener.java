/*
 * Callback for AlarmEvent; it has one method, so a lambda can implement it.
 */
package dac.simulator.events;

import java.util.EventListener;

@FunctionalInterface
public interface AlarmEventListener extends EventListener {
	void alarm(AlarmEvent e);
}
