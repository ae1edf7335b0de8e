/*
 * Callback for BlenderEvent; it has one method, so a lambda can implement it.
 */
package dac.simulator.events;

import java.util.EventListener;

@FunctionalInterface
public interface BlenderEventListener extends EventListener {
	void eventChanged(BlenderEvent e);
}
