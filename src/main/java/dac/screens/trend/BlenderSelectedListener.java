/*
 * Declares two no-argument callbacks, one for a selection and one for a return to the main page.
 */
package dac.screens.trend;

public interface BlenderSelectedListener {
	/**
	 * Something was selected
	 */
	void blenderSelected();

	/**
	 * Called to return to the main page
	 */
	void blenderExit();
}
