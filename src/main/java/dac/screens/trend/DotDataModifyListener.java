/*
 * Notified when the dot editor's Save button is released.
 */
package dac.screens.trend;

public interface DotDataModifyListener {
	public void modifyButton_Clicked();
}
