package dac.servers;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.Key;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

/**
 * This class acts as the interface between DeviceManager and G2Blender. A lot
 * of the methods basically just call a corresponding method in G2Blender.
 * It also loads the blenders from the database and starts the ThruputTracker.
 */
public class SBServer implements Runnable {

	/**
	 * G2Blender for each blender.
	 */
	private final G2Blender[] g2Blender = new G2Blender[256];
	
	/**
	 * Thread for each blender.
	 */
	private final Thread[] g2Thread = new Thread[256];
	
	/**
	 * ThruputTracker, which is the data block aggregator.
	 */
	private ThruputTracker tracker;
	
	/**
	 * Thread for the ThruputTracker.
	 */
	private Thread trackerThread;
	
	/**
	 * Flag to tell other threads to shutdown.
	 */
	private volatile boolean shutdown = false;
	
	/**
	 * Reference to SecuriyServer.
	 */
	private final SecurityServer securityServer;
	
	/**
	 * Reference to Dongle.
	 */
	private final Dongle dongle;
	
	/**
	 * Error value, returned when a query to find the blender
	 * return a NULL (blender not in registry).
	 */
	private static final int ERROR = -1;

	/**
	 * Creates the server with its security server and dongle.
	 */
	SBServer(SecurityServer securityServer, Dongle dongle) {
		this.securityServer = securityServer;
		this.dongle = dongle;
	}

	/**
	 * Returns the G2Blender with this Id. If it does not exist create one.
	 * 
	 * @param i
	 *            The index (blenderId) in the database
	 * @param bk
	 *            The BlenderKey associated with this blender
	 * @param bd
	 *            The BlenderData associated with this blender
	 * 
	 * @return g2Blender
	 */
	private G2Blender createG2Blender(int i, BlenderKey bk, BlenderData bd) {
		if (g2Blender[i] == null) {
			DeviceManager dm = MlanDac.getDeviceManager();
			DataServer d = MlanDac.getDataServer();
			RemoteClientId serverId = MlanDac.get().getServerClient();
			return new G2Blender(d, dm, bk, bd, serverId, dongle);
		}
		return g2Blender[i];
	}

	/**
	 * Creates a blenders thread, or returns the existing one.
	 * 
	 * @param i
	 *            The blender id (index in the database).
	 *            
	 * @return g2Thread[i] The reference to the blender's thread
	 */
	private Thread createG2Thread(int i) {
		if (g2Thread[i] == null || !g2Thread[i].isAlive()) {
			return new Thread(g2Blender[i], "G2Thread-" + i);
		}
		return g2Thread[i];
	}

	/**
	 * Loads the blenders from the database.
	 */
	private void loadBlenders() {
		DataServer d = MlanDac.getDataServer();
		SessionId id = d.openSession(MlanDac.get().getServerClient(), 0);
		BlenderKey bk = new BlenderKey();
		BlenderData bd = new BlenderData();
		int rv = d.processRequest(id, 0, DatabaseMethod.FIRST, bk, bd, false);
		while (!shutdown && rv == 0) {
			short blenderId = bk.getId();
			BlenderKey k = new BlenderKey(blenderId);
			BlenderData data = new BlenderData();
			k.copyFrom(bk);
			data.copyFrom(bd);
			g2Blender[blenderId] = createG2Blender(blenderId, k, data);
			DeviceState state = getState(blenderId);
			if (state == DeviceState.ON_LINE || state == DeviceState.OFF_LINE 
					|| state == DeviceState.NOT_INIT) {
				g2Thread[blenderId] = createG2Thread(blenderId);
				if (!g2Thread[blenderId].isAlive()) {
					g2Thread[blenderId].start();
				}
			}
			rv = d.processRequest(id, 0, DatabaseMethod.NEXT, bk, bd, false);
		}
		d.closeSession(id);
	}

	/**
	 * Loads the blenders and starts the thruput tracker. 
	 */
	public void run() {
		ThreadMonitor threadMonitor = MlanDac.getThreadMonitor();
		threadMonitor.addThread(new ThreadInfo(1003));
		G2Server.debug.println("["+Thread.currentThread().getName()+"] "
				+ "Thread Start.");
		loadBlenders();
		tracker = new ThruputTracker(this);
		trackerThread = new Thread(tracker, "ThruputTracker");
		trackerThread.start();
		threadMonitor.remThread();
		G2Server.debug.println("["+Thread.currentThread().getName()+"] "
				+ "Thread Stop.");
	}

	private boolean hasPrivilige(RemoteClientId remote, long priv) {
		return securityServer.hasPrivilege(remote, priv);
	}

	/**
	 * This method gets the calculated thruput.
	 * 
	 * @param blenderid
	 * @return Calculated Thruput
	 */
	long getCalculatedThruput(short blenderId) {
		if (g2Blender[blenderId] == null) {
			return 0;
		}
		return g2Blender[blenderId].getCalculatedThruput();
	}

	/**
	 * This method sets the blenders down stream rate.
	 * 
	 * @param remote
	 * @param blenderId
	 * @param rate
	 * @param cacheTag
	 * @return true if the rate was set
	 */
	boolean setDownStreamRate(RemoteClientId remote, short blenderId, int rate, 
			String cacheTag) {
		boolean result = false;
		if (g2Blender[blenderId] != null && hasPrivilige(remote, 
				11L)) {
			result = g2Blender[blenderId].setDownStreamRate(rate, cacheTag);
		}
		return result;
	}

	/**
	 * This method sets the blender's down stream voltage.
	 * 
	 * @param remote
	 * @param blenderId
	 * @param voltage
	 * @param cacheTag
	 * @return true if the voltage was set
	 */
	boolean setDownStreamVoltage(RemoteClientId remote, short blenderId, int voltage, 
			String cacheTag) {
		boolean result = false;
		if (g2Blender[blenderId] != null && hasPrivilige(remote, 11L)) {
			result = g2Blender[blenderId].setDownStreamVoltage(voltage, cacheTag);
		}
		return result;
	}
	
	/**
	 * Sets the yield of the blender without a privilege check.
	 * 
	 * @param blenderId
	 * @param yield
	 */
	void setYield(short blenderId, double yield) {
		if (g2Blender[blenderId] != null) {
			g2Blender[blenderId].setYield(yield);
		}
	}

	/**
	 * This method sets the remotes yield.
	 * 
	 * @param remote
	 * @param blenderId
	 * @param yield
	 * @param cacheTag
	 * @return true if the yield was set
	 */
	public boolean setYield(RemoteClientId remote, short blenderId, long yield, 
			String cacheTag) {
		boolean result = false;
		if (g2Blender[blenderId] != null && hasPrivilige(remote, 11L)) {
			result = g2Blender[blenderId].setYield(yield, cacheTag);
		}
		return result;
	}

	/**
	 * This method sets the extended yield.
	 * 
	 * @param remote
	 * @param blenderId
	 * @param yield
	 * @param cacheTag
	 * @return true if the extended yield was set
	 */
	public boolean setYieldExtended(RemoteClientId remote, short blenderId, 
			double yield, String cacheTag) {
		boolean result = false;
		if (g2Blender[blenderId] != null && hasPrivilige(remote, 11L)) {
			result = g2Blender[blenderId].setYieldExtended(yield);
		}
		return result;
	}

	/**
	 * This method gets the PTR.
	 * 
	 * @param blenderId
	 * @return the PTR.
	 */
	public int getPTR(int blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getPTR();
		}
		return ERROR;
	}
	
	/**
	 * This method gets the average PTR.
	 * 
	 * @param blenderId
	 * @return the average PTR
	 */
	public int getAvgPTR(int blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getAvgPTR();
		}
		return ERROR;
	}
	
	/**
	 * This method gets the target PTR.
	 * 
	 * @param blenderId
	 * @return the target PTR
	 */
	public int getTargetPTR(int blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getTargetPTR();
		}
		return ERROR;
	}

	/**
	 * This method returns the current CPL.
	 * 
	 * @param blenderId
	 * @return the current CPL
	 */
	public int getCPL(int blenderId) {
		if (g2Blender[blenderId] != null)
			return g2Blender[blenderId].getCPL();
		else
			return ERROR;
	}

	/**
	 * This method returns a blender when given a blenderId.
	 * 
	 * @param i
	 * @return the blender
	 */
	public G2Blender getBlender(int i) {
		return g2Blender[i];
	}

	/**
	 * This method returns the X-Check mode.
	 * 
	 * @param blenderId
	 * @return the X-Check mode
	 */
	XCMode getXCMode(int blenderId) {
		if (g2Blender[blenderId] != null)
			return g2Blender[blenderId].getXCMode();
		else
			return XCMode.OFF;
	}
	
	/**
	 * This method returns the system type.
	 * 
	 * @param blenderId
	 * @return the system type
	 */
	public int getSysType(int blenderId) {
		if (g2Blender[blenderId] != null)
			return g2Blender[blenderId].getSysType();
		else
			return ERROR;
	}
	
	/**
	 * This method returns the software type.
	 * 
	 * @param blenderId
	 * @return the software type, 0 if the blender doesn't exist
	 */
	public int getSoftwareType(int blenderId) {
		if (g2Blender[blenderId] != null)
			return g2Blender[blenderId].getSoftwareType();
		else
			return 0;
	}

	/**
	 * This method returns the display message of the blender.
	 * 
	 * @param blenderId
	 * @return the display message
	 */
	String getDisplay(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getDisplay();
		}
		return null;
	}

	/**
	 * This method returns the display lines of the blender.
	 * 
	 * @param blenderId
	 */
	String[] getDisplayEx(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getDisplayEx();
		}
		return null;
	}
	
	/**
	 * This method will return the cached XT values for the blender.
	 * 
	 * @param blenderId
	 */
	int[] getXtCache(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getXtCache();
		}
		return null;
	}

	/**
	 * This method returns the blenders current thruput.
	 * 
	 * @param blenderId
	 */
	public long getThruput(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getThruput();
		}
		return -1;
	}
	
	/**
	 * This method gets the EC status
	 * 
	 * @param blenderId
	 * @return EC Status
	 */
	public ECStatus getECStatus(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getECStatus();
		}
		return new ECStatus((byte)0);
	}

	/**
	 * Get the current Requested recipe number of the blender.
	 * 
	 * @param blenderId
	 */
	public int getRequestedRecipeNumber(short blenderId) {
		if (g2Blender[blenderId] == null) {
			return ERROR;
		}
		return g2Blender[blenderId].getRequestedRecipeNumber();
	}

	int getRecipeNumber(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getRecipeNum();
		}
		return -1;
	}

	/**
	 * Returns false if the blender doesn't exist. Used to get the current hopper
	 * settings for the blender.
	 * 
	 * @param blenderId
	 *            The blenders id (index)
	 * @param types
	 *            The hopper types
	 * @param settings
	 *            The hopper settings
	 */
	boolean getSettings(int blenderId, MaterialType[] types, short[] settings) {
		if (g2Blender[blenderId] == null) {
			return false;
		}

		for (int i = 0; i < 12; i++) {
			types[i] = g2Blender[blenderId].getHopperType(i);
			settings[i] = g2Blender[blenderId].getHopperSetting(i);
		}
		return true;
	}

	public boolean getSettings(int blenderId, MaterialType[] types,
			int[] settings) {
		if (g2Blender[blenderId] == null) {
			return false;
		}

		for (int i = 0; i < 12; i++) {
			types[i] = g2Blender[blenderId].getHopperType(i);
			settings[i] = g2Blender[blenderId].getHopperSetting(i);
		}
		return true;
	}
	
	/**
	 * gets the totals.
	 * 
	 * @param blenderId
	 * @param totals
	 * @return totals
	 */
	public boolean getTotals(short blenderId, long[] totals) {
		if (g2Blender[blenderId] == null) {
			return false;
		}
		return g2Blender[blenderId].getTotals(totals);
	}

	/**
	 * Checks to see if it contains the parameter.
	 * 
	 * @param i
	 * @param parm
	 * @return
	 */
	boolean hasParameter(int i, String parm) {
		if (g2Blender[i] == null) {
			return false;
		}
		return g2Blender[i].hasParameter(parm);
	}

	/**
	 * Returns the pvalue with this key for this blender.
	 * 
	 * @param i
	 *            (db id)
	 * @param key
	 *            (key of pvalue)
	 * 
	 * @return
	 */
	public int getParameter(int i, String key) {
		if (g2Blender[i] == null) {
			return -1;
		}

		return g2Blender[i].getPValue(key);
	}

	/**
	 * Returns the steady rate for the blender.
	 * 
	 * @param blenderId
	 * @return the steady rate
	 */
	public long getSteadyRate(short blenderId) {
		if (g2Blender[blenderId] == null) {
			return -1;
		}
		return g2Blender[blenderId].getSteadyRate();
	}

	/**
	 * Send recipe to a blender.
	 * 
	 * @param remote The client
	 * @param blenderId The blenderId
	 * @param types The new Hopper types
	 * @param settings The new Hopper settings
	 * @param recipeNum The recipe number
	 * 
	 * @return TRUE if the recipe was sent
	 */
	boolean sendRecipe(RemoteClientId remote, short blenderId, MaterialType[] types,
			short[] settings, int recipeNum, String cacheTag) {
		return sendRecipe(remote, blenderId, types, settings, recipeNum, -1, 
				-1, cacheTag);
	}

	/**
	 * Send recipe to a blender.
	 * 
	 * @param remote The client
	 * @param blenderId The blenderId
	 * @param types The new Hopper types
	 * @param settings The new Hopper settings
	 * @param recipeNum The recipe number
	 * @param operatorNum The operator number
	 * @param workOrderNum The work order number
	 * 
	 * @return TRUE if the recipe was sent
	 */
	boolean sendRecipe(RemoteClientId remote, short blenderId, MaterialType[] types,
			short[] settings, int recipeNum, int operatorNum, int workOrderNum, 
			String cacheTag) {
		G2Blender blender = g2Blender[blenderId];
		if (blender == null || 
				!hasPrivilige(remote, 8L)) {
			return false;
		}

		// Sends the recipe to the blender
		G2Setting result = blender.sendRecipe(types, settings, recipeNum, 
				operatorNum, workOrderNum, cacheTag);

		// Log the changes (if it was succesful)
		if (result.isValid()) {
			ActivityLogger activity = 
				MlanDac.getActivityLogger();
			for (int i = 0; i < 12; i++) { 
				try {
					if (result.hasTypeChanged(i)) {
						Thread.sleep(1);
						activity.log(remote,
								2000 + 
								i, blenderId, types[i].getValue());
					}
					if (result.hasSettingChanged(i)) {
						Thread.sleep(1);
						activity.log(remote, 
								1000 + 
								i, blenderId, settings[i]);
					}
				} catch (InterruptedException e) {}
			}
		}
		return result.isValid();
	}
	
	boolean sendRecipeEx(RemoteClientId rcId, short blId, 
			MaterialType[] matTypes, short[] matSettings,
			int[] xtSettings, int recipeNum, String cacheTag) {

		G2Blender blender = g2Blender[blId];
		if (blender == null
				|| !hasPrivilige(rcId, 8L)) {
			return false;
		}
		// Describe each XT that is set
		String[] descArr = new String[xtSettings.length];
		for(int i = 0; i < xtSettings.length; i++) {
			descArr[i] = "";
			if(xtSettings[i] != -1) {
				if(blender.getSoftwareType() == 12) {
					descArr[i] = (Integer.toHexString(i + 1)).toUpperCase() + "XT";
				} else if(i == 2) {
					descArr[i] = "CXT";
				} else if (i == 3) {
					descArr[i] = "AXT";
				}
			}
		}
		
		// Sends the recipe to the blender
		G2Setting result = blender.sendRecipeEx(matTypes, matSettings, 
				descArr, xtSettings ,recipeNum, cacheTag);
		
		// Log the changes if successful
		if(result.isValid()) {
			ActivityLogger activity = MlanDac.getActivityLogger();
			for(int i = 0; i < 12; i++) {
				try {
					if(result.hasTypeChanged(i)) {
						Thread.sleep(1);
						activity.log(rcId, 2000 + i,
								blId, matTypes[i].getValue());
					}
					if(result.hasSettingChanged(i)) {
						Thread.sleep(1);
						activity.log(rcId, 1000 + i,
								blId, matSettings[i]);
					}
					if(result.hasXtChanged(i)) {
						activity.logParameterChange(rcId, blId,
								descArr[i], xtSettings[i]);
					}
				} catch (InterruptedException e){}
			}
		}
		return result.isValid();
	}

	/**
	 * Sends the recipe, but allows the updating of tags for the blender.
	 * 
	 * @param remote
	 * @param blenderid
	 * @param types
	 * @param settings
	 * @param ext
	 * @param recipeNum
	 * @param operatorNum
	 * @param workOrderNum
	 * @return
	 */
	boolean sendRecipeWithTags(RemoteClientId remote, short blenderId, 
			MaterialType[] types, short[] settings, int[] ext, int recipeNum, 
			int operatorNum, int workOrderNum, String cacheTag) {
		G2Blender blender = g2Blender[blenderId];
		if (blender == null || !hasPrivilige(remote, 8L)) {
			return false;
		}

		// Describe each XT that is set
		String[] descArr = new String[ext.length];
		for (int i = 0; i < ext.length; i++) {
			descArr[i] = "";
			if (ext[i] != -1) {
				if (blender.getSoftwareType() == 12) {
					descArr[i] = (Integer.toHexString(i + 1)).toUpperCase()
							+ "XT";
				} else if (i == 2) {
					descArr[i] = "CXT";
				} else if (i == 3) {
					descArr[i] = "AXT";
				}
			}
		}
		
		// Sends the recipe to the blender.
		G2Setting result = blender.sendRecipeWithTags(types, settings, 
				descArr, ext, recipeNum, operatorNum, workOrderNum, cacheTag);

		// Log the changes (if it was successful).
		if (result.isValid()) {
			ActivityLogger activity = MlanDac.getActivityLogger();
			for (int i = 0; i < 12; i++) {
				try {
					if (result.hasTypeChanged(i)) {
						Thread.sleep(1);
						activity.log(remote, 2000 + i,
								blenderId, types[i].getValue());
					}
					if (result.hasSettingChanged(i)) {
						Thread.sleep(1);
						activity.log(remote, 1000 + i,
								blenderId, settings[i]);
					}
					if (result.hasXtChanged(i)) {
						activity.logParameterChange(remote, blenderId, 
								descArr[i], ext[i]);
					}
				} catch (InterruptedException e) {}
			}
		}
		return result.isValid();
	}

	/**
	 * Used to get the current shadow blender for the blender.
	 * 
	 * @param blenderId
	 *            The blenders id (index)
	 * @return The ShadowBlender, null if the blender doesn't exist.
	 */
	ShadowBlender getShadowBlender(short blenderId) {
		if (g2Blender[blenderId] != null) {
			return g2Blender[blenderId].getShadowBlender();
		}
		return null;
	}

	/**
	 * Returns the version number of this blender.
	 */
	public VersionInfo getVersion(short blenderId) {
		VersionInfo v = new VersionInfo();
		v.state = DeviceState.NOT_INIT;
		if (blenderId < 0 || blenderId > 255) { // if the blender id isn't 0 - 255 //
			v.threadState = 1002;
			return v;
		}

		if (g2Blender[blenderId] == null) { //If the blender isn't in the registry
			v.threadState = 1000;
			return v;
		}

		if (g2Thread[blenderId] == null) { // If the blender thread isn't running
			v.threadState = 1001;
		} else {
			v.version = g2Blender[blenderId].getVersion();
			v.state = g2Blender[blenderId].getState();
		}
		return v;
	}

	/**
	 * Returns false if the blender doesn't exist. Set's one of this blenders'
	 * PValues and logs the change.
	 * 
	 * @param blenderId
	 * @param key
	 * @param val
	 * 
	 * @return TRUE if sent
	 */
	boolean sendParameter(RemoteClientId remote, short blenderId, String key, 
			int val, String cacheTag) {
		if (g2Blender[blenderId] == null
				|| !hasPrivilige(remote, 9L)) {
			return false;
		}
		
		if (g2Blender[blenderId].sendParameter(key, val, cacheTag)) {
			MlanDac.getActivityLogger().logParameterChange(remote, blenderId, key, val);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tells the blender the throughput.
	 * 
	 * @param remote
	 * @param blenderId
	 * @param value
	 * @param cacheTag
	 * @return
	 */
	public boolean sendThruput(RemoteClientId remote, short blenderId, 
			long value, String cacheTag) {
		if (g2Blender[blenderId] == null
				|| !hasPrivilige(remote, 11L)) {
			return false;
		}
		if (g2Blender[blenderId].sendThruput(value, cacheTag)) {
			MlanDac.getActivityLogger().log(remote, 7000, blenderId, value);
			return true;
		}
		return false;
	}
	
	public boolean sendThruputExtended(RemoteClientId remote, short blenderId, 
			double value, String cacheTag) {
		if (g2Blender[blenderId] == null
				|| !hasPrivilige(remote, 11L)) {
			return false;
		}
		long extVal = (long)value;
		if (g2Blender[blenderId].sendThruputExtended(extVal, cacheTag)) {
			MlanDac.getActivityLogger().log(remote, 7000, blenderId, extVal);
			return true;
		}
		return false;
	}
	
	public boolean sendOffset(RemoteClientId remote, short blenderId, 
			int offset, String cacheTag) {
		if(!hasPrivilige(remote, 11L))
			return false;
		if(g2Blender[blenderId] == null)
			return false;
		else
			return g2Blender[blenderId].sendOffset(offset, cacheTag);
	}

	/**
	 * Returns the blender's Target Thruput.
	 * 
	 * @param blenderId
	 *            The blender id
	 * 
	 * @return The Target Thruput
	 */
	public long getTargetThruput(short blenderId) {
		if (g2Blender[blenderId] == null) {
			return 0;
		}
		return g2Blender[blenderId].getTargetThruput();
	}

	/**
	 * Clears the totals (hardware and database).
	 * 
	 * @param remote
	 * @param blenderId
	 * @return TRUE for success
	 */
	boolean clearTotals(RemoteClientId remote, short blenderId) {
		// The same add and delete privileges the client's Machines screen asks before it offers
		// Clear Totals.
		if (g2Blender[blenderId] == null || !hasPrivilige(remote, 0L) || !hasPrivilige(remote, 1L)) {
			return false;
		}
		return g2Blender[blenderId].clearTotals();
	}

	/**
	 * Sends the keystrokes to the g2blender object.
	 * 
	 * @param remote
	 * @param blenderId
	 * @param key
	 * @return
	 */
	boolean sendKeyStroke(RemoteClientId remote, short blenderId, char key) {
		if (g2Blender[blenderId] != null
				&& hasPrivilige(remote, 10L)) {
			return g2Blender[blenderId].sendKeyStroke(key);
		}
		return false;
	}

	/**
	 * Used to soft stop the blender.
	 * 
	 * @param remote The client
	 * @param blenderId The blenderId
	 */
	boolean remoteSoftStop(RemoteClientId remote, short blenderId) {
		if (g2Blender[blenderId] != null
				&& hasPrivilige(remote, 10L)) {
			return g2Blender[blenderId].softStop();
		}
		return false;
	}

	/**
	 * Used to soft start a blender.
	 * 
	 * @param remote The client
	 * @param blenderId The blenderId
	 */
	boolean remoteSoftStart(RemoteClientId remote, short blenderId) {
		if (g2Blender[blenderId] != null
				&& hasPrivilige(remote, 10L)) {
			return g2Blender[blenderId].softStart();
		}
		return false;
	}

	/**
	 * Used to remotely get the soft status of a blender.
	 * 
	 * @param remote The client
	 * @param blenderId The blenderId
	 * 
	 * @return The soft status of a blender
	 */
	int remoteSoftStatus(RemoteClientId remote, short blenderId) {
		if (g2Blender[blenderId] != null && hasPrivilige(remote, 10L)) {
			return g2Blender[blenderId].softStatus();
		}
		return -1;
	}

	/**
	 * Used to lock/unlock the remote keypad for a blender.
	 * 
	 * @param remote The client
	 * @param blenderId The blenderId
	 * @param lockMode The keypad lock mode
	 * 
	 * @return true on success
	 */
	boolean setRemoteKeypad(RemoteClientId remote, short blenderId, int lockMode) {
		if (g2Blender[blenderId] != null && hasPrivilige(remote, 10L)) {
			return g2Blender[blenderId].setRemoteKeypad(lockMode);
		}
		return false;
	}

	/**
	 * This is where the real work gets done. This adds or updates blenders.
	 * @param remote 
	 * 
	 * @param id
	 *            It's blenders id
	 * @param desc
	 *            The name of this blender
	 * @param daysToSaveLog
	 *            The days of cycle by cycle log to keep
	 * @param ipAddr
	 *            The blender's ip address
	 * @param port
	 *            It's port number
	 * @param disable
	 *            FLAG if this blender is disabled
	 */
	final void setBlenderData(RemoteClientId remote, short id, DeviceType type, String desc, short daysToSaveLog, boolean disable, String ipAddr, int port, boolean disableKeypad) {
		//Quick Exit if shutting down
		if (shutdown)
			return;

		boolean changed = false;
		BlenderKey k = new BlenderKey(id);
		BlenderData data = new BlenderData();

		//If it's a disabled blender create a new blender data instance for the
		// data base
		if (disable) {
			if (g2Blender[id] == null) {
				g2Blender[id] = createG2Blender(id, k, data);
			}
		} else { //Update data on this blender
			//Grab device for this blender
			DeviceManager dm = MlanDac.getDeviceManager();
			Device device = dm.getDevice(DeviceManager.MLANSERVER);

			if (g2Blender[id] == null) { //If the blender's data is null
				G2Socket s = new G2Socket(ipAddr, port);
				if (dongle.ping(id, s)) { //If we successfully connect to the blender
					GetSettings gs = device.getSettings(id, s); //Get the hopper's settings
					data.setState(DeviceState.ON_LINE);
					
					//Look through all of the hoppers and get ther type and settings
					for (int i = 0; i < 12; i++) {
						data.setMatType(gs.types[i], i);
						data.setMatSetting(gs.settings[i], i);
					}
					
					//Update the ip address and set the port number
					data.setIAddress(ipAddr);
					data.setPort(port);
					
					//Get's the blenders totals
					BlenderTotals t = new BlenderTotals();
					if (device.getTotals(id, new G2Socket(ipAddr, port), t)) {
						data.setLogTagTotals(t.totals, 1);
						data.setLogTagTime(System.currentTimeMillis(), 1);
					}
					
					//creates the blender
					g2Blender[id] = createG2Blender(id, k, data);
					g2Blender[id].stateChange();
					
					//creates the blender threads
					g2Thread[id] = createG2Thread(id);
					changed = true;
				} else { //Otherwise create the blender with empty data
					g2Blender[id] = createG2Blender(id, k, data);
					g2Blender[id].stateChange();
					g2Thread[id] = createG2Thread(id);
					changed = true;
				}
			} //If we're not on line, go find the blender
			else if (getState(id) != DeviceState.ON_LINE) {
				DeviceState prevState = getState(id);
				if (g2Thread[id] == null //If the thread isn't running and the blender answers
						&& g2Blender[id].ping(ipAddr, port)) {
					
					if (prevState == DeviceState.NOT_INIT) {
						// Retrieve the database info for this blender
						BlenderKey tmpKey = new BlenderKey(id);
						BlenderData tmpData = new BlenderData();
						int err = g2Blender[id].processRequest(remote, DatabaseMethod.GET, 
								tmpKey, tmpData, false);
						
						// if retrieve successful, update database.
						if (err == 0) {
							// Get totals from blender and set log tags.
							BlenderTotals t = new BlenderTotals();
							if (device.getTotals(id, new G2Socket(ipAddr, port), t)) {
								tmpData.setLogTagTotals(t.totals, 1);
								tmpData.setLogTagTime(System.currentTimeMillis(), 1);
							}
							// Update database
							g2Blender[id].processRequest(remote, DatabaseMethod.WRITE, 
									tmpKey, tmpData, true);
						}
					}
					//creates new blender thread
					g2Thread[id] = createG2Thread(id);
					changed = true;
				} else if (g2Thread[id] != null && g2Thread[id].isAlive() == false) { // Restart 
					// a thread that has stopped
					if (g2Blender[id].ping(ipAddr, port)) {
						g2Thread[id] = createG2Thread(id);
						changed = true;
						if (prevState == DeviceState.NOT_INIT)
							g2Blender[id].initializeTags();
					} else {
						g2Thread[id] = null;
					}
				}
			}
		}

		// Send this new information to the blender
		g2Blender[id].setBlenderData(type, desc, disable, daysToSaveLog, ipAddr, port, disableKeypad);

		// Make sure that if the thread was created that we start it
		if (changed && !g2Thread[id].isAlive()) { 
			g2Thread[id].start();
		}
	}

	private void killG2Thread(int i) throws InterruptedException {
		if (g2Thread[i] != null && g2Thread[i].isAlive()) {
			g2Thread[i].interrupt();
			g2Thread[i].join(3000);
			g2Thread[i] = null;
		}
	}

	private void stopG2Thread(int i) {
		try {
			killG2Thread(i);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	private void killG2Blender(int i) throws InterruptedException {
		if (g2Blender[i] != null) {
			killG2Thread(i);
			g2Blender[i] = null;
		}
	}

	private void stopG2Blender(int i) {
		try {
			killG2Blender(i);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	void shutdown() {
		try {
			shutdown = true;
			G2Server.out.println("Stopping Tracker");
			if (tracker != null) {
				trackerThread.interrupt();
				trackerThread.join();
			}
			for (int i = 0; i < g2Blender.length; i++)
				killG2Blender(i);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		G2Server.out.println("Done with SBServer Shutdown");
	}

	public int processRequest(RemoteClientId remote, int database, 
			DatabaseMethod method, Key key, Data data, boolean postAction) {
		DataServer d = MlanDac.getDataServer();

		if (database == 7) {
			if ((((SetupKey) key).getId() == 12)
					&& !(securityServer.getDongleInfo().extCtrl)) {
				return -7;
			}
			return d.processRequest(remote, database, method, key, data, postAction);
		} else {
			if (database == 0) {
				short id = ((BlenderKey) key).getId();
				if (method == DatabaseMethod.ADD
						|| method == DatabaseMethod.DELETE
						|| method == DatabaseMethod.UPDATE
						|| method == DatabaseMethod.WRITE) {
					if (method == DatabaseMethod.DELETE) {
						if (g2Blender[id] != null) {
							synchronized (g2Blender[id]) {
								int dret = d.processRequest(remote,
										0,
										DatabaseMethod.DELETE, key, data,
										postAction);
								if (dret == 0) {
									stopG2Blender(id);
								}
								return dret;
							}
						}
					} else if ((method == DatabaseMethod.ADD 
							&& g2Blender[id] != null)) {
						return -3;
					} else if ((method == DatabaseMethod.ADD || method == DatabaseMethod.WRITE)) {
						BlenderKey bK = (BlenderKey) key;
						BlenderData bD = (BlenderData) data;
						int ret = -5;
						if (shutdown) {
							return ret;
						}
						G2Blender created = null;
						synchronized (g2Blender) {
							if (g2Blender[id] == null) {
								g2Blender[id] = created = createG2Blender(id, bK, bD);
							}
						}
						if (created != null) {
							ret = created.processRequest(remote, method, key,
									data, postAction);
						} else {
							DeviceState dS = bD.getState();
							synchronized (g2Blender[id]) {
								DeviceState s = getState(id);
								if (g2Thread[id] == null) { // Blender can be Updated without interrupting its thread
									ret = g2Blender[id].processRequest(remote,
											method, key, data, postAction);
									if (ret == 0) {
										if (s != dS)
											g2Blender[id].stateChange();
									}
								} else if (dS == DeviceState.ON_LINE
										|| dS == DeviceState.OFF_LINE) {
									ret = g2Blender[id].processRequest(remote, 
											method, key, data, postAction);
								} else {
									stopG2Thread(id); // stop its thread before the update
									ret = g2Blender[id].processRequest(remote, 
											method, key, data, postAction);
								}
							}
						}
						return ret;
					}
				} else if (method == DatabaseMethod.GET) {
					if (g2Blender[id] != null) {
						return g2Blender[id].processRequest(remote, method, 
								key, data, postAction);
					} else {
						return -4;
					}
				} else {
					return d.processRequest(remote, database, method, key, 
							data, postAction);
				}
			}
		}
		return -99;
	}

	public DeviceState getState(int i) {
		if (g2Blender[i] == null)
			return DeviceState.NOT_INIT;
		else
			return g2Blender[i].getState();
	}

	short getWeightUnits(short blenderId) {
		if (g2Blender[blenderId] == null) {
			return -1;
		} else {
			return g2Blender[blenderId].getWeightUnits();
		}
	}
}
