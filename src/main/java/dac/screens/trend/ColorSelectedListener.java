/*
 * Callback pair: one for a colour being chosen, one for exit being clicked.
 */
package dac.screens.trend;

public interface ColorSelectedListener {
	public void colorSelected();
	public void exitClicked();
}
