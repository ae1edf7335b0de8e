package dac.remote;

import java.io.Serializable;

/**
 * Object for transporting the groups of line trim settings for remote clients
 * 
 *
 * @see Serializable
 */

public class TrimSettings implements Serializable
{
	private static final long serialVersionUID = 6734949054946368937L;
	/**
	 * There are no setters, so both values are fixed once the object is constructed.
	 */
	private double trimPct;
	private int primaryId;
	
	//Constructor that sets the specified trim percent and primary ID for the TrimSettings object.
	public TrimSettings(double trimPct, int primaryId)
	{
		// The values are stored exactly as given; the percent is not checked against any range.
		this.trimPct = trimPct;
		this.primaryId = primaryId;
	}
	
	//Returns the trim percent.
	public double getTrimPercent()
	{
		return this.trimPct;
	}
	
	//Returns the primary ID for the trim settings.
	public int getPrimaryId()
	{
		return this.primaryId;
	}
}
