package dac.remote;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;

import dac.data.AIMSKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.DongleInfo;
import dac.data.Key;
import dac.data.LineHistoryRecord;
import dac.data.RecordSet;
import dac.data.SecurityInfo;
import dac.data.ShadowBlender;
import dac.data.SpecialReportLineRecord;
import dac.data.VersionInfo;
import dac.data.filters.GenericFilter;
import dac.exceptions.OpenDataBaseException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Used to communicate with the server for data updates or when querying the server for data.
 * This interface extends the Remote interface.
 * This also includes the name of the server as NAME.
 *
 *
 * @see Remote
 */
public interface RemoteServer extends Remote {
	/** Default server name. */
	public static final String NAME = "RemoteServer";

	// Recipe Requests
	//Sends a recipe for each layer of material to the server.
	public boolean sendRecipe(RemoteClientId clientId, short blenderId, MaterialType[] types, short[] settings, int recipeNo, String downloadId) throws RemoteException;

	//Sends a recipe for each layer of material to the server.
	public boolean sendRecipe(RemoteClientId clientId, short blenderId, MaterialType[] types, short[] settings, int recipeNo,
			int operatorNum, int workOrderNum, String downloadId) throws RemoteException;

	//Sends an extended recipe object for each layer of material to the server.
	public boolean sendRecipeEx(RemoteClientId clientId, short blenderId, MaterialType[] types, short[] settings, int[] xtSettings, int recipeNo, String downloadId) throws RemoteException;

	//Sends an extended recipe object for each layer of material with additional tag information to the server.
	public boolean sendRecipeWithTags(RemoteClientId clientId, short blenderId, MaterialType[] types, short[] settings, int[] xtSettings, int recipeNo, int operatorNum, int workOrderNum, String downloadId) throws RemoteException;


	//Sets a remote tag and returns a bool if it is successfully sent to the server.
	public boolean remoteSetTag(RemoteClientId clientId, short blenderId, short tag, String value, String downloadId) throws RemoteException;

	//Sends a thruput value to the server.
	public boolean sendThruput(RemoteClientId clientId, short blenderId, long ttp, String downloadId) throws RemoteException;

	//Sends the total thruput and returns a bool if the value was successfully set to the server.
	public boolean sendThruputExtended(RemoteClientId clientId, short blenderId, long ttp, String downloadId) throws RemoteException;

	//Sets a parameter (tag number) and value in the server.
	public boolean sendParameter(RemoteClientId clientId, short blenderId, String parameter, int value, String downloadId) throws RemoteException;

	//Returns the value of a parameter.
	public int getParameter(short blenderId, String parameter) throws RemoteException;

	//Returns true if a specific parameter is found at the blenderId and parameter passed in.
	public boolean hasParameter(short blenderId, String parameter) throws RemoteException;

	//Returns a RemoteGetTotals object if the totals are successfully retrieved.
	public RemoteGetTotals remoteGetTotals(short blenderId) throws RemoteException;

	//Returns the shadow blender.
	public ShadowBlender getShadowBlender(RemoteClientId clientId, short blenderId) throws RemoteException;

	//Sends a downstream rate to the server.
	public boolean setDownStreamRate(RemoteClientId clientId, short blenderId, int dsrValue, String downloadId) throws RemoteException;

	//Sends a downstream voltage to the server.
	public boolean setDownStreamVoltage(RemoteClientId clientId, short blenderId, int dsvValue, String downloadId) throws RemoteException;

	//Returns the PTR value.
	public int getPTR(short blenderId) throws RemoteException;

	//Returns the CPL value.
	public int getCPL(short blenderId) throws RemoteException;

	//Returns the XCMode value.
	public XCMode getXCMode(short blenderId) throws RemoteException;

	//Returns the material types and settings.
	public RemoteGetSettings remoteGetSettings(int blenderId) throws RemoteException;

	//Sends updated blender data to the server.
	public void setBlenderData(RemoteClientId clientId, short blenderId, DeviceType devType, String desc, short daysToSaveLog, boolean disable, String ipAddress, int port, boolean disableKeypad) throws RemoteException;

	//Sets the line yield.
	public boolean setLineYield(RemoteClientId clientId, String lineName, short layerId, long target, String downloadId) throws RemoteException;

	//Sets the target yield.
	public boolean setTargetYield(RemoteClientId clientId, short blenderId, long target, String downloadId) throws RemoteException;

	//Returns the steady rate.
	public long getSteadyRate(short blenderId) throws RemoteException;

	//Returns the calculated thruput.
	public long getCalculatedThruput(short blenderId) throws RemoteException;

	//Returns the thruput together with the ECStatus.
	public RemoteGetThruput remoteGetThruput(short blenderId) throws RemoteException;

	//Clears the totals.
	public boolean clearTotals(RemoteClientId clientId, short blenderId) throws RemoteException;

	//Returns the display text.
	public String getDisplay(short blenderId) throws RemoteException;

	//Returns the extended display text.
	public String[] getDisplayEx(short blenderId) throws RemoteException;

	//Returns the server's time.
	public long getServerTime() throws RemoteException;

	//Registers a certificate and returns the registration result.
	public int registerCertificate(String certificate) throws RemoteException ;

	//Returns the dongle information.
	public DongleInfo getDongleInfo() throws RemoteException;

	//Returns the recipe number.
	public int getRecipeNumber(short blenderId) throws RemoteException;

	//Returns the xtended data cache.
	public int[] getXtCache(short blenderId) throws RemoteException;

	//Returns the version information.
	public VersionInfo getVersion(short blenderId) throws RemoteException;

	//Returns the security information.
	public SecurityInfo getSecurityInfo(RemoteClientId clientId) throws RemoteException;

	//Returns whether the security is enabled.
	public boolean isSecurityEnabled() throws RemoteException;

	//Updates a user's password.
	public boolean updateUserPassword(RemoteClientId clientId, String name, String password) throws RemoteException;

	//Updates the user privileges.
	public boolean updateUserPrivileges(RemoteClientId clientId, long privileges) throws RemoteException;

	//Toggles the security feature from enabled to disabled and vice versa.
	public boolean toggleSecurity(RemoteClientId clientId, String name, String enabled) throws RemoteException;

	//Returns the soft start/stop status.
	public int remoteSoftStatus(RemoteClientId clientId, short blenderId) throws RemoteException;

	//Stops the device remotely.
	public boolean remoteSoftStop(RemoteClientId clientId, short blenderId) throws RemoteException;

	//Starts the device remotely.
	public boolean remoteSoftStart(RemoteClientId clientId, short blenderId) throws RemoteException;

	//Sends a key stroke.
	public boolean remoteSendKeyStroke(RemoteClientId clientId, short blenderId, char key) throws RemoteException;

	//Sets the remote keypad.
	public boolean setRemoteKeypad(RemoteClientId clientId, short blenderId, int lockMode) throws RemoteException;

	//Returns whether the AIMS feature is allowed.
	public boolean isAimsAllowed() throws RemoteException;

	//AIMS issue request.
	public int AIMSIssued(RemoteClientId clientId, AIMSKey key, String po, String supplier, String party, String email, String comment, long qtyOrdered, int ackId, String host, int port, String returnAddress, byte[] body) throws IOException;

	//AIMS acknowledge request.
	public boolean AIMSAcknowledge(RemoteClientId clientId, AIMSKey key, String party, String comment, boolean type, long projected, int ackId) throws RemoteException;

	//AIMS shipped request.
	public boolean AIMSShipped(RemoteClientId clientId, AIMSKey key, String party, String comment, String carrier, int trackNo, int shipId) throws RemoteException;

	//AIMS received request.
	public boolean AIMSRecieved(RemoteClientId clientId, AIMSKey key, String party, String comment, long qty) throws RemoteException;

	//Returns the server's IP address.
	public String getServerIP() throws UnknownHostException, RemoteException;

	//Carbon copy request.
	public int carbonCopy(RemoteClientId clientId, String host, int port, String from, String to, String comment, byte[] body) throws IOException;

	//Sets a remote target thruput and returns true if the command was received.
	public boolean setTargetThruput(RemoteClientId clientId, String lineName, double suggestedThruput, String downloadId) throws RemoteException;

	//Sets a remote target line speed and returns true if the command was received.
	public boolean setTargetLineSpeed(RemoteClientId clientId, String lineName, double suggestedSpeed, String downloadId) throws RemoteException;

	//Sets a remote target yield and returns true if the command was received.
	public boolean setTargetYield(RemoteClientId clientId, String lineName, double suggestedYield, String downloadId) throws RemoteException;

	//Sets lock line and device and returns true if the command was received.
	public boolean lineLockDevice(RemoteClientId clientId, String lineName, short layerId, String downloadId) throws RemoteException;

	//Sets unlocks line and device and returns true if the command was received.
	public boolean lineUnlockDevice(RemoteClientId clientId, String lineName, short layerId, String downloadId) throws RemoteException;

	//Gets the target line speed and returns the value.
	public int getTargetLineSpeed(String name) throws RemoteException;

	//Gets the target yield and returns the value.
	public double getTargetYield(String name) throws RemoteException;

	//Sets the line gauge width.
	public void setLineGaugeWidth(String name, float width) throws RemoteException;

	//Sets the line sheet width.
	public void setLineSheetWidth(String name, float width) throws RemoteException;

	//Gets the line gauge width and returns the value.
	public float getLineGaugeWidth(String name) throws RemoteException;

	//Gets the line sheet width and returns the value.
	public float getLineSheetWidth(String name) throws RemoteException;

	//Gets the line target gauge and returns the value.
	public float getLineTargetGauge(String name) throws RemoteException;

	//Gets the line sheet weight and returns the value.
	public float getLineSheetWeight(String name) throws RemoteException;

	//Sets the line sheet weight.
	public void setLineSheetWeight(String name, float weight) throws RemoteException;

	//Sets the target gauge.
	public void setTargetGauge(String name, float gauge) throws RemoteException;

	//Sets the percent.
	public void setPercent(String name, short layerId, int value) throws RemoteException;

	//Gets the specific gravities for a line and a specific extruder control.
	public int[] getSpecGravs(String name, short layerId) throws RemoteException;
	
	//Sets the specific gravities for a line and specific extruder control.
	public void setSpecGravs(String name, short layerId, int[] specGrav) throws RemoteException;
	
	//Gets the layer specific gravity.
	public int getLayerSG(String name, short layerId) throws RemoteException;
	
	//Sets the layer specific gravity.
	public void setLayerSG(String name, short layerId, int val) throws RemoteException;

	//Sets the trim value.
	public void setTrimValues(String name, double trimPercent, int primaryId) throws RemoteException;

	//Gets the trim values
	public TrimSettings getTrimValues(String name) throws RemoteException;

	//Returns if the line is locked.
	public boolean isLineLocked(String name) throws RemoteException;

	//Sets the layer offset.
	public void setLayerOffset(String name, short layerId, int value) throws RemoteException;

	//Gets the layer offset.
	public int getLayerOffset(String name, short layerId) throws RemoteException;

	//Returns percent target.
	public int getTargetPercent(String name, short layerId) throws RemoteException;
	/**
	 * The flag first is passed through as given; the return type must be Serializable for RMI.
	 */
	public LineHistoryRecord getLineHistoryRecord(boolean first) throws RemoteException;

	//sends layer offsets to server
	public boolean sendLayerOffsets(RemoteClientId clientId, String name, short[] layerIds, int[] offsets, String[] downloadIds) throws RemoteException;
	
	//Query methods

	//Given a method type, key, and a data object, it returns a RemoteRecord object.
	public <K extends Key, D extends Data> RemoteRecord<K,D> reportRequest(SessionId sessionId, CachedReport report, DatabaseMethod method, K recordId, D record) throws RemoteException;

	//Given a method type, key, and a data object, it returns a RemoteRecord object.
	public <K extends Key, D extends Data> RemoteRecord<K,D> remoteRequest(RemoteClientId clientId, int tableId, DatabaseMethod method, K recordId, D record) throws RemoteException;

	//Given a method type, key, and a data object, it returns a RemoteRecord object.
	public <K extends Key, D extends Data> RemoteRecord<K,D> remoteRequest(RemoteClientId clientId, int tableId, DatabaseMethod method, K recordId, D record, boolean postAction) throws RemoteException;

	//Given a filter, it returns the QueryResult object.
	public <K extends Key, D extends Data> QueryResult<K,D> multiRequest(RemoteClientId clientId, int tableId, DatabaseMethod method, GenericFilter<K,D> filter) throws RemoteException;
	/**
	 * This overload takes no DatabaseMethod. The reverse flag picks GET_MULTIPLE_RECORDS_REVERSE
	 * in place of GET_MULTIPLE_RECORDS.
	 */
	public <K extends Key, D extends Data> QueryResult<K,D> multiRequest(RemoteClientId clientId, int tableId, GenericFilter<K,D> filter, boolean reverse) throws RemoteException;
	/**
	 * This overload has no flag. ServerConnection's two-argument multiRequest does not call it; it
	 * calls the overload above with false.
	 */
	public <K extends Key, D extends Data> QueryResult<K,D> multiRequest(RemoteClientId clientId, int tableId, GenericFilter<K,D> filter) throws RemoteException;
	/**
	 * This can also fail with OpenDataBaseException. The returned CachedReport gives the report's
	 * directory, file name and key type, and reportRequest takes that object back later.
	 */
	public CachedReport wolinewsb(long start, long stop, SpecialReportLineRecord[] lines, boolean showPercent, int startOffset, int stopOffset, boolean useOffsets) throws OpenDataBaseException, RemoteException;
	public List<LineHistoryRecord> queryLineHistory(long startTime, long endTime, int limit) throws RemoteException;

	//Returns the next database action object for the client.
	public DatabaseAction getNextAction(RemoteClientId clientId) throws RemoteException;

	//Opens a remote connection and returns the client's RemoteClientId.
	public RemoteClientId openRemoteConnection(String host, String user, boolean userClient) throws RemoteException;

	//Closes the connection of the given client.
	public void closeRemoteConnection(RemoteClientId clientId) throws RemoteException;

	//Given a table ID, it opens a session and returns its SessionId.
	public SessionId openSession(RemoteClientId clientId, int tableId) throws RemoteException;

	//Closes the session with the given session ID.
	public void closeSession(SessionId sessionId) throws RemoteException;
	
	/**
	 * The RecordSet is returned by value over RMI. Reading stops once more than maxRecords
	 * logged line records are held.
	 */
	public RecordSet specialReportLine(RemoteClientId clientId, int tableId, DatabaseMethod method, long start, long stop, int maxRecords) throws RemoteException;
}
