/*
 * Callback for StatusEvent; it has one method, so a lambda can implement it.
 */
package dac.simulator.events;

import java.util.EventListener;

@FunctionalInterface
public interface StatusEventListener extends EventListener {
	void statusChanged(StatusEvent e);
}
