/*
 * Serializable holder of two int times and a reference to the caller's array of long totals; the
 * array is stored, not copied.
 */
package dac.data;

import java.io.Serializable;

public class ThruputValues implements Serializable {
	
	private static final long serialVersionUID = -2987054105614686327L;
	
	public int time1;
	public int time2;
	public long[] total;
	
	public ThruputValues( int t1, int t2, long[] total) {
		this.time1 = t1;
		this.time2 = t2;
		this.total = total;
	}
}
