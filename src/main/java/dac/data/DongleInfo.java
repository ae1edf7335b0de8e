package dac.data;

import java.io.Serializable;

/**
 * Simple Serializable class to represent the license dongle
 */
public class DongleInfo implements Serializable {

	/**
	 * Keep this unchanged so serialized DongleInfo objects stay readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = -5897083896407145609L;

	/** serial number of hardware dongle */
	public long serial;

	/** enable end of line control */
	public boolean extCtrl;

	/** enable advanced inventory management system */
	public boolean AIMS;

	/** encryption key */
	public int key;

	/** maximum number of blenders supported */
	public int blenders;

	/** enable DNS control */
	public boolean dnsCtrl;

}
