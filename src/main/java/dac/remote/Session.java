package dac.remote;

import java.security.SecureRandom;

/**
 * Session objects store the session key and the last access.
 * 
 *
 * @see #sessionKey
 */
public class Session {
	
	/**
	 * One generator is shared by all sessions, so session keys are drawn from a single
	 * SecureRandom stream.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	public final RemoteClientId clientId;//to serve requests
	public final long sessionKey;
	public final int db;
	public long ptr;
	public long timeStamp;
	
	//Constructor that sets the current session's Client ID and the table ID for the database.
	public Session(RemoteClientId clientId, int db) {
		this.clientId = clientId;
		// This random 64-bit key is what SessionId carries to identify the session.
		this.sessionKey = random.nextLong();
		this.db = db;
		// The position ptr starts at 0, and timeStamp records the creation time in epoch
		// milliseconds.
		this.ptr = 0;
		this.timeStamp = System.currentTimeMillis();
	}
	
	//Returns whether the session's information equals the information of another session.
	public boolean equals(Object object) {
		Session session = (Session) object;
		// Only clientKey, sessionKey and db are compared; the client's id field is not.
		if((clientId.clientKey == session.clientId.clientKey) &&
		   (sessionKey         == session.sessionKey) &&
		   (db                 == session.db)) {
			return true;
		}
		return false;
	}
}
