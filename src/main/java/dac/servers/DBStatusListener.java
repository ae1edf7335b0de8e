/*
 * Receives each DBStatusEvent that DBStatus produces after a database check.
 */
package dac.servers;

public interface DBStatusListener {

	public void changeLED(DBStatusEvent event);
}
