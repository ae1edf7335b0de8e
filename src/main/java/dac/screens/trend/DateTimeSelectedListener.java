/*
 * Callback pair: a date and time was chosen, or the selection was left.
 */
package dac.screens.trend;

public interface DateTimeSelectedListener {
	public void dateTimeSelected();
	public void dateTimeExited();
}
