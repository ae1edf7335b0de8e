/*
 * Callback that receives a new raw thruput value for one device id.
 */
package dac.screens.yield;

public interface ThruputListener {
	void thruputChanged(int id, final long value);
}
