/*
 * Callbacks for a throughput value and a line speed changing.
 */
package dac.screens.yield;

public interface YieldListener {

	void tpChanged(long value);

	void lsChanged(double value);
}
