package dac.screens;

import dac.data.DatabaseAction;
import dac.remote.ServerConnection;

/**
 * Callbacks for receiving the server connection and each database change notification.
 */
public interface DatabaseListener {
	void setRemoteServer(ServerConnection serverConnection);
	void databaseActionPerformed(DatabaseAction action);
}
