/*
 * Callback that receives a new total line thruput value.
 */
package dac.screens.yield;

public interface TotalThruputListener {

	void totalThruputChanged(final long totalThruput);

}
