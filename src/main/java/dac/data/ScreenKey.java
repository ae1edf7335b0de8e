/*
 * Keys a screen by a single int id, written as one 4-byte int. The named constants give the ids 1
 * to 46, each derived from the one before. matches compares ids for equality and isLessThan orders
 * them numerically. copy and copyFrom carry both id and version. fromBytes reads only when four
 * bytes remain.
 */
package dac.data;

import java.nio.ByteBuffer;

public class ScreenKey extends AbstractKey
{
  private static final long serialVersionUID = -6273079959360963171L;
  public static final int VERSION = 2;
  public static final int NUM_OF_FIELDS = 1;
  private static final int NB_ID = 4;
  
  /**
   * Equals NB_ID, the 4 bytes of one int.
   */
  public static final int V2_LENGTH = NB_ID;
  
	public static final int MLANCLIENT = 1;
	public static final int BLENDEREDIT = 2;
	public static final int CERTIFICATE = 3;
	/**
	 * 1+3 = 4 continues right after CERTIFICATE, and every later id adds 1 to the one before:
	 * EXPORTDATA is 6, SCHED_REPORT is 44 and CBC_REPORT is 46. Inserting a name mid-chain shifts
	 * every id after it, so keys already written with the old numbers would then match different
	 * names.
	 */
	public static final int DOWNLOADLINE = MLANCLIENT+3;
	public static final int DOWNLOADWSB = DOWNLOADLINE+1;
	public static final int EXPORTDATA = DOWNLOADWSB+1;
	public static final int GATEWAY = EXPORTDATA+1;
	public static final int IMPORTDATA = GATEWAY+1;
	public static final int LINE = IMPORTDATA+1;
	public static final int LINERECIPE = LINE+1;
	public static final int MATERIAL = LINERECIPE+1;
	public static final int PURGEARCHIVE = MATERIAL+1;
	public static final int RECIPE = PURGEARCHIVE+1;
	public static final int REPORT = RECIPE+1;
	public static final int REPORTPAGE = REPORT+1;
	public static final int REPORTVIEWER = REPORTPAGE+1;
	public static final int RETRIEVALTIME = REPORTVIEWER+1;
	public static final int SECURITY = RETRIEVALTIME+1;
	public static final int SETUP = SECURITY+1;
	public static final int VIEWBLENDER = SETUP+1;
	public static final int VIEWLINE = VIEWBLENDER+1;
	public static final int AIMS = VIEWLINE+1;
	public static final int AIMSPOPUP = AIMS+1;
	public static final int LANGUAGE = AIMSPOPUP+1;
	public static final int PLANT = LANGUAGE+1;
	public static final int RECEIVE = PLANT+1;
	public static final int SUPPLIER = RECEIVE+1;
	public static final int CONTROLLINE = SUPPLIER+1;
	public static final int KEYPAD = CONTROLLINE+1;
	public static final int TRENDSCREEN = KEYPAD+1;
	public static final int TPREPORT = TRENDSCREEN+1;
	public static final int INVENTORY = TPREPORT+1;
	public static final int FILTERSCREEN = INVENTORY+1;
	public static final int AIMSHISTORY = FILTERSCREEN+1;
	public static final int DNSCONTROL = AIMSHISTORY+1;
	public static final int BLENDERFRAME = DNSCONTROL+1;
  public static final int AIMSFRAME = BLENDERFRAME+1;
  public static final int THRUPUTFRAME = AIMSFRAME+1;
  public static final int ACTIVITYFRAME = THRUPUTFRAME+1;
  public static final int EVENTMONITOR = ACTIVITYFRAME+1;
  public static final int PALETTE = EVENTMONITOR+1;
  public static final int DNSSCREEN = PALETTE+1;
  public static final int SPECIALREPORT = DNSSCREEN+1;
  public static final int SCHED_REPORT = SPECIALREPORT+1;
  public static final int VIEW_LINE_HISTORY = SCHED_REPORT+1;
  public static final int CBC_REPORT = VIEW_LINE_HISTORY+1;
  
	
	

	private int id;

	public ScreenKey(){
		// The default id 0 is not among the named ids, which start at 1.
		this(0);
	}

	public ScreenKey(int id)
	{
		super(ScreenKey.VERSION);
		this.id = id;
	}

	@Override
  public void copyFrom(Key source) {
		id = ((ScreenKey)source).id;
		// Version comes over too, so a key made by copy() has the source's version rather than the
		// constructor's.
		version = ((ScreenKey)source).version;
	}

	@Override
  public boolean matches(Key other) {
		// Casts without a check, so another key type throws ClassCastException here, while
		// isLessThan returns false for it.
		return id == ((ScreenKey)other).id;
	}

	@Override
  public int length() {
		return ScreenKey.NB_ID;
	}

	@Override
  public ByteBuffer toBytes(ByteBuffer miniBuffer) {
		// Writes the 4 bytes that length() reports.
		return miniBuffer.putInt(id);
	}

	@Override
  public final ScreenKey copy() {
		ScreenKey newObject = new ScreenKey();
		newObject.copyFrom(this);
		return newObject;
	}
	
	
	/** 
	 * @return Returns the id.
	 */
	public final int getId() {
		return id;
	}

	@Override
  public boolean isLessThan(Key other) {
		if (other instanceof ScreenKey)
		{
			return id < ((ScreenKey)other).id;
		}
		return false;
	}


	@Override
	public void fromBytes(ByteBuffer buf){
		// Skips the read unless at least 4 bytes remain. With position 0 and limit 3, the id is
		// left unchanged.
		if((buf.position()+length())>buf.limit()) {
			return;
		}
		setId(buf.getInt());
	}


	/** 
	 * @param id The id to set.
	 */
	public void setId(int id) {
		this.id = id;
	}

 @Override
  public String toString() {

    // Decimal text of the id, for example "44" for SCHED_REPORT.
    return id+"";
  }
}
