/*
 * Serializable reply of remoteGetTotals: a result flag and twelve totals, zero until set.
 */
package dac.remote;

import java.io.Serializable;

public class RemoteGetTotals  implements Serializable {
	
	private static final long serialVersionUID = -8961636614088172166L;
	
	public boolean result;
	public long[] totals = new long[12];
}
