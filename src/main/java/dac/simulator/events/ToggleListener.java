/*
 * Callback for ToggleEvent; it has one method, so a lambda can implement it.
 */
package dac.simulator.events;

import java.util.EventListener;

@FunctionalInterface
public interface ToggleListener extends EventListener {
	void toggle(ToggleEvent e);
}
