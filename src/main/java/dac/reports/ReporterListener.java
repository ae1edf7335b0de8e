package dac.reports;

/**
 * Callbacks are made on the reporter's own worker thread, not the Swing event thread.
 */
public interface ReporterListener 
{
	/**
	 * Notification that it is OK to enable the "Next" button
	 */
	void enableNextButton();
	
	/**
	 * Notification that it is OK to enable the "Previous" button
	 */
	void enablePreviousButton();
}
