/*
 * Immutable serializable reply of remoteGetThruput that returns a thruput value and its ECStatus
 * together in one RMI call.
 */
package dac.remote;

import dac.data.ECStatus;

import java.io.Serializable;

public class RemoteGetThruput  implements Serializable {

	private static final long serialVersionUID = 1008311604542115905L;

	public final long thruput;
	public final ECStatus ecStatus;

	public RemoteGetThruput(long thruput, ECStatus ecStatus) {
		this.thruput = thruput;
		this.ecStatus = ecStatus;
	}
}
