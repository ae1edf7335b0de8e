package dac.servers;

import java.util.EventObject;

/**
 * RetrievalTimeEvent is an Event spawned when it is time to get some data.
 *
 * @see RetrievalTimeListener
  */
public class RetrievalTimeEvent extends EventObject {

	private static final long serialVersionUID = -5014686492865831570L;

	private final long retrievalTime;
	/**
	 * Defaults to false and changes only through setFlag.
	 */
	private boolean eodFlag;

	public RetrievalTimeEvent(Object source, long retrievalTime) {
		super(source);
		this.retrievalTime = retrievalTime;
	}

	public long getRetrievalTime() {
		return retrievalTime;
	}

	public void setFlag(boolean b) {
		eodFlag = b;
	}

	public boolean getFlag() {
		return eodFlag;
	}
}
