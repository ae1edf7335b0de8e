/*
 * Callback for UniversalEvent; it has one method, so a lambda can implement it.
 */
package dac.simulator.events;

import java.util.EventListener;

@FunctionalInterface
public interface UniversalEventListener extends EventListener {
	void valueUpdated(UniversalEvent e);
}
