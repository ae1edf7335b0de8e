package dac.remote;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Creates Server Sockets that are used for remote client access, bound to a single IP interface.
 *
 *
 * @see RMISocketFactory
 * @see Serializable
 */
public class G2SocketFactory extends RMISocketFactory implements Serializable {

	/**
	 * The factory is Serializable, so this UID must stay fixed for compatible copies.
	 */
	private static final long serialVersionUID = 7471419195340359589L;

	/**
	 * Every socket this factory makes uses this one address, on both the listening and connecting
	 * side.
	 */
	private final InetAddress ipInterface;

	//Constructor that sets the listening interface to the one passed in.
	public G2SocketFactory(InetAddress ipInterface) {
		this.ipInterface = ipInterface;
	}

	//Returns the interface's host IP address that is being used.
	public String getHostAddress() {
		return ipInterface.getHostAddress();
	}

	//Creates and returns a ServerSocket to listen for connections.
	public ServerSocket createServerSocket(int port) throws IOException {
		// The backlog is 50 pending connections, and the socket only accepts on ipInterface, not
		// on all interfaces.
		return new ServerSocket(port, 50 , ipInterface);
	}

	//Creates and returns a socket connected to the selected interface's address on the given port; the host is ignored.
	public Socket createSocket(String host, int port) throws IOException {
		// The host argument is ignored, so every outgoing socket goes to ipInterface whatever host
		// RMI asks for.
		return new Socket(ipInterface, port);
	}

	//Returns whether two G2SocketFactory's are equal by determining if their IP addresses are the same.
	public boolean equals(Object object) {
		// RMI can share a listening port among objects exported with equal factories, so equality
		// depends only on the address.
		if(object instanceof G2SocketFactory) {
			G2SocketFactory sf = (G2SocketFactory) object;
			return this.ipInterface.equals(sf.ipInterface);
		}
		return false;
	}

	//Returns an integer whose value is the socket's InetAddress's hashCode value.
	public int hashCode() {
		// Matches equals: two factories with the same address give the same hash.
		return ipInterface.hashCode();
	}
}
