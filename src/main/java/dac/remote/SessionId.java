package dac.remote;

/**
 * Passed on the network by a transmitting RMI server device.
 * Is sent as a parameter in order to tell the receiver device which session this is associated with.
 * 
 *
 * @see RemoteClientId
 */

public class SessionId extends RemoteClientId {

	/**
	 * SessionId travels over RMI, so this UID must match on both ends.
	 */
	private static final long serialVersionUID = -4219984644448803698L;
	
	/** 
	 * The unique id for the session 
	 * 
	 * @see Session#sessionKey */
	public final long sessionKey;
	/** The index of the database for the destination of this request. */
	public final int db;
	
	//Sets the SessionId object's session key and the ID of the database.
	public SessionId(Session session) {
		// The id and clientKey are copied from the session's client, so a SessionId can be used
		// wherever a RemoteClientId is expected.
		super(session.clientId);
		this.sessionKey = session.sessionKey;
		this.db = session.db;
	}

	//Returns whether the current sessionID is equivalent to another sessionID by comparing the client ids, session keys and databases.
	public boolean equals(Object object) {
		if (!(object instanceof SessionId)) {
			return false;
		}
		SessionId session = (SessionId) object;
		// This requires the RemoteClientId fields to match, then sessionKey and db as well.
		return super.equals(object) && 
		       (sessionKey == session.sessionKey) &&
		       (db         == session.db);
	}
}
