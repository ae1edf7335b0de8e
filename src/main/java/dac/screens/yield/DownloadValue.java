/*
 * Immutable pairing of a number with a short id; the offset editor builds lists of these for its
 * listener.
 */
package dac.screens.yield;

public class DownloadValue {
	private final Number value;
	private final short id;
	
	public DownloadValue(Number value, short id) {
		super();
		
		this.id = id;
		this.value = value;
	}

	public short getId() {
		return id;
	}

	public Number getValue() {
		return value;
	}
}
