package dac.servers;

/**
 * RetrievalTimeListener is an interface for all classes that want to be notified when the
 * RetrievalTimeEvent is spawned.
 *
 * @see RetrievalTimeEvent
  */
public interface RetrievalTimeListener {

	/**
	 * This method is invoked whenever it is time to retrieve some data.
	 */
	void retrieved(RetrievalTimeEvent e);
}
