package dac.remote;

import java.io.Serializable;

/**
 * An ID used for RMI connections.
 * 
 *
 * @see Serializable
 */
public class RemoteClientId implements Serializable {

	private static final long serialVersionUID = -7009513638282245124L;

	/**
	 * Together with clientKey, this is the whole identity used by equals.
	 */
	public final int id;

	public final long clientKey;

	//Constructor that sets the id and the clientkey of the RemoteClientId.
	public RemoteClientId(int id, long clientKey) {
		this.id = id;
		this.clientKey = clientKey;
	}

	//Constructor that sets the id and clientkey of the RemoteClientId object with the info from the RemoteClientId passed into it.
	public RemoteClientId(RemoteClientId id) {
		// This copy constructor lets SessionId take its id and clientKey from a Session's client
		// id.
		this(id.id, id.clientKey);
	}

	//Returns whether two RemoteClientId's are equal by comparing their ids and clientkeys.
	public boolean equals(Object object) {
		RemoteClientId other = (RemoteClientId) object;
		// Both id and clientKey must match. A null argument gives false.
		return (other != null) && (other.id == this.id) && (other.clientKey == this.clientKey);
	}

	//Returns a hash code built from the id and clientkey, consistent with equals.
	public int hashCode() {
		return 31 * id + (int) (clientKey ^ (clientKey >>> 32));
	}
}
