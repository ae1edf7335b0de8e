/*
 * Exposes the server's remote API by forwarding each call to one of five back-end servers: data
 * records and reports, security, AIMS orders, shadow blender devices, and lines. The back ends are
 * captured once in the constructor and then only read, so the class holds no state of its own.
 * Most methods return the back end's answer unchanged. A few do more: they pack a status code and
 * out-values into a result object, pick a database method from a flag, fill in a default argument,
 * or read the local clock, a static flag or the monitor at call time. Client connections opened
 * through the security back end yield the RemoteClientId that most other calls take.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;

import dac.data.AIMSKey;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.DongleInfo;
import dac.data.ECStatus;
import dac.data.Key;
import dac.data.LineHistoryRecord;
import dac.data.RecordSet;
import dac.data.SecurityInfo;
import dac.data.ShadowBlender;
import dac.data.SpecialReportLineRecord;
import dac.data.VersionInfo;
import dac.data.filters.GenericFilter;
import dac.remote.CachedReport;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.SessionId;
import dac.remote.TrimSettings;
import dac.servers.aims.AIMSServer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.List;

public class RemoteServerCode implements RemoteServer {
	/**
	 * The five final collaborators are resolved once at construction; every method below reads one
	 * of them rather than looking it up again.
	 */
	private final DataServer dataServer;
	private final SecurityServer security;
	private final AIMSServer aimsServer;
	private final SBServer sbServer;
	private final DNSServer lineManager;
	
	/**
	 * The data server, blender server and line manager come from static MlanDac accessors, while
	 * security and AIMS come from the given instance, so the latter two reflect that instance's
	 * state when this object is built.
	 */
	RemoteServerCode(MlanDac dac) {
		dataServer = MlanDac.getDataServer();
		security = dac.getSecurityServer();
		aimsServer = dac.getAIMSServer();
		
		sbServer = MlanDac.getSBServer();
		
		lineManager = MlanDac.getLineManager();
	}
	
	public DatabaseAction getNextAction(RemoteClientId id) throws RemoteException {
		// Always passes true as the second argument, so a remote caller cannot request the other
		// behaviour through this entry point.
		return dataServer.getNextAction(id, true);
	}

    public RemoteClientId openRemoteConnection(String userName, 
    										   String password,
    										   boolean changedClient) {	
    	// The credentials and the changedClient flag go to the security server, and the
    	// RemoteClientId it returns is the handle expected by the session, request and command
    	// methods that follow.
    	return security.openConnection(userName, password, changedClient);
	}
    
    public void closeRemoteConnection(RemoteClientId id) {
    	security.closeConnection(id);
    }

	public SessionId openSession(RemoteClientId id, int tableId) {
    	// Sessions are opened against a single table id; the SessionId returned is what
    	// closeSession and reportRequest expect.
    	return dataServer.openSession(id, tableId);
	}
	
	public void closeSession(SessionId sessionId) {
    	dataServer.closeSession(sessionId);
	}
	
	public <K extends Key, D extends Data> RemoteRecord<K, D> reportRequest(SessionId sessionId, CachedReport report, DatabaseMethod method, K key, D data) {
		// The int returned by the data server is the only status reported; the same key and data
		// references given by the caller are placed beside it in the RemoteRecord, so anything the
		// data server stores in them travels back with the code.
		int result = dataServer.specialReportRequest(sessionId, report, method, key, data);
		return new RemoteRecord<K, D>(result, key, data);
	}
	
	public CachedReport wolinewsb(long start, long stop, SpecialReportLineRecord[] lines, boolean showPercent, int startOffset, int stopOffset, boolean useOffsets) {
		return dataServer.wolinewsb(start, stop, lines, showPercent, startOffset, stopOffset, useOffsets);
	}
	
	public RecordSet specialReportLine(RemoteClientId id, int tableId, DatabaseMethod method, long start, long stop, int maxRecords) {
		return dataServer.specialReportLine(id, tableId, method, start, stop, maxRecords);
	}
	
    public <K extends Key, D extends Data> RemoteRecord<K, D> remoteRequest(RemoteClientId id, int tableId, DatabaseMethod method, K key, D data) {
    	// Convenience overload that fixes postAction to true and defers to the six-argument
    	// version.
    	return remoteRequest(id, tableId, method, key, data, true);
    }
		
	/**
	 * Used to perform operations on the data server remotely
	 */
	public <K extends Key, D extends Data> RemoteRecord<K, D> remoteRequest(RemoteClientId id, int tableId, DatabaseMethod method, K key, D data, boolean postAction) {
    	// Same packing as reportRequest: the result code from clientRequest plus the caller's own
    	// key and data objects form the reply.
    	int result = dataServer.clientRequest(id, tableId, method, key, data, postAction);
    	return new RemoteRecord<K, D>(result, key, data);
    }
	
	/**
	 * Used to perform operations on the data server remotely with a filter
	 */
	public <K extends Key, D extends Data> QueryResult<K, D> multiRequest(RemoteClientId id, int tableId, DatabaseMethod method, GenericFilter<K, D> filter) {
		// All filtered queries end here; the two overloads below only choose the DatabaseMethod
		// and call this one.
		return dataServer.multiRequest(id, tableId, method, filter);
	}
	
	public <K extends Key, D extends Data> QueryResult<K, D> multiRequest(RemoteClientId id, int tableId, GenericFilter<K, D> filter, boolean reverse) {
		// reverse selects GET_MULTIPLE_RECORDS_REVERSE, otherwise GET_MULTIPLE_RECORDS is used, so
		// a caller of this overload cannot pass any other method.
		if(reverse) {
			return multiRequest(id, tableId, DatabaseMethod.GET_MULTIPLE_RECORDS_REVERSE, filter);
		} else {
			return multiRequest(id, tableId, DatabaseMethod.GET_MULTIPLE_RECORDS, filter);
		}
	}
	
	public <K extends Key, D extends Data> QueryResult<K, D> multiRequest(RemoteClientId id, int tableId, GenericFilter<K, D> filter) {
		// Defaults to forward order, so the call chain is this overload, then the reverse-flag
		// overload with false, then the filter-and-method overload, then the data server.
		return multiRequest(id, tableId, filter, false);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// SHADOW BLENDER COMMANDS
	// (calculated/current thruput, display, version)
	
	public long getCalculatedThruput(short deviceId) {
		return sbServer.getCalculatedThruput(deviceId);
	}
	
	public boolean remoteSendKeyStroke(RemoteClientId id, short s, char c) {
		return sbServer.sendKeyStroke(id, s, c);
	}
	
	public boolean setRemoteKeypad(RemoteClientId id, short s, int i) {
		return sbServer.setRemoteKeypad(id, s, i);
	}
	
	public String getDisplay(short s) {
		return sbServer.getDisplay(s);
	}
	
	public String[] getDisplayEx(short s) {
		return sbServer.getDisplayEx(s);
	}
	
	public VersionInfo getVersion(short s) {
		return sbServer.getVersion(s);
	}
	
	public boolean remoteSoftStop(RemoteClientId id, short s) {
		return sbServer.remoteSoftStop(id, s);
	}
	
	public boolean remoteSoftStart(RemoteClientId id, short s) {
		return sbServer.remoteSoftStart(id, s);
	}
	
	public int remoteSoftStatus(RemoteClientId id,short s) {
		return sbServer.remoteSoftStatus(id, s);
	}
	
	public boolean isAimsAllowed() {
		// Reads the static allowAIMS flag on the AIMSServer class directly rather than asking the
		// aimsServer instance, so the answer is whatever the flag holds at the moment of the call.
		return AIMSServer.allowAIMS;
	}
	
	public ShadowBlender getShadowBlender(RemoteClientId id, short deviceId) {
		return sbServer.getShadowBlender(deviceId);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// OTHER HARDWARE COMMANDS
	
	public boolean setDownStreamRate(RemoteClientId id, short deviceid, int rate, String cacheTag) {
		return sbServer.setDownStreamRate(id, deviceid, rate, cacheTag);
	}
	
	public boolean setDownStreamVoltage(RemoteClientId id, short deviceid, int volt, String cacheTag) {
		return sbServer.setDownStreamVoltage(id, deviceid, volt, cacheTag);
	}
	
	public boolean setTargetYield(RemoteClientId id, short deviceid, long yield, String downloadId) {
		// The reply is true whenever setYield returns normally; this device-level overload is told
		// apart from the line-level setTargetYield further down only by its short device id and
		// long yield parameters.
		sbServer.setYield(deviceid, yield);
		return true;
	}
	
	public int getPTR(short deviceid) {
		return sbServer.getPTR(deviceid);
	}
	
	public int getCPL(short deviceid) {
		return sbServer.getCPL(deviceid);
	}
	
	public XCMode getXCMode(short deviceid) {
		return sbServer.getXCMode(deviceid);
	}
	
	public long getServerTime() {
		// Milliseconds since the epoch from this process's clock, letting a client compare its own
		// time with the server's.
		return System.currentTimeMillis();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// SHADOW BLENDER COMMANDS
	// (recipe, thruput)
	
	public int getRecipeNumber(short s) {
		return sbServer.getRecipeNumber(s);
	}
	
	public RemoteGetSettings remoteGetSettings(int blenderId) {
		// A fresh RemoteGetSettings is created first so its own types and settings fields can be
		// handed to getSettings; whatever getSettings writes into them returns in the same object,
		// with its status code stored in result.
		RemoteGetSettings rgs = new RemoteGetSettings();
		rgs.result = sbServer.getSettings(blenderId, rgs.types, rgs.settings);
		return rgs;
	}
	
	public boolean sendRecipe(RemoteClientId id, short devId, MaterialType[] types, short[] rates, int recipeNum, String cacheTag) {
		// Basic recipe send; the overload below adds an operator number and a work order number
		// and otherwise passes the same values.
		return sbServer.sendRecipe(id, devId, types, rates, recipeNum, cacheTag);
	}
	
	public boolean sendRecipe(RemoteClientId id, short devId, MaterialType[] types, short[] rates, int recipeNum, int operatorNum, int workOrderNum, String cacheTag) {
		return sbServer.sendRecipe(id, devId, types, rates, recipeNum, operatorNum, workOrderNum, cacheTag);
	}
	
	/**
	 * sendRecipeEX is similar to sendRecipe, but includes the set back and gigue values
	 * @param id Who is sending the recipe
	 * @param devId Which thruput we are sending it to
	 * @param types the order of the raw materials in the 2nd parameter
	 * @param rates The rates for each material. Sent in order specified by types
	 * @param setbackGigue set back and gigue values
	 */
	public boolean sendRecipeEx(RemoteClientId id, short devId, MaterialType[] types, short[] rates, int[] setbackGigue, int recipeNum, String cacheTag) {
		return sbServer.sendRecipeEx(id, devId, types, rates, setbackGigue, recipeNum, cacheTag);
	}
	
	public boolean sendRecipeWithTags(RemoteClientId id, short devid, MaterialType[] types, short[] rates, int[] xtSettings, int recipeNum, int operatorNum, int workOrderNum, String cacheTag) {
		// Like sendRecipeEx, but with xtSettings in place of the setback and gigue values, plus
		// operator and work order numbers.
		return sbServer.sendRecipeWithTags(id, devid, types, rates, xtSettings, recipeNum, operatorNum, workOrderNum, cacheTag);
	}
	
	public RemoteGetTotals remoteGetTotals(short s) {
		RemoteGetTotals rgt = new RemoteGetTotals();
		// Same pattern as remoteGetSettings: the object's totals field is passed to getTotals and
		// the returned code goes into result.
		rgt.result = sbServer.getTotals(s, rgt.totals);
		return rgt;
	}
	
	public boolean hasParameter(short s, String parameter) {
		return sbServer.hasParameter(s, parameter);
	}
	public int getParameter(short s, String parameter) {
		return sbServer.getParameter(s, parameter);
	}
	public boolean sendParameter(RemoteClientId id, short s, String parameter, int value, String cacheTag) {
		return sbServer.sendParameter(id, s, parameter, value, cacheTag);
	}
	
	public RemoteGetThruput remoteGetThruput(short s) {
		// Thruput and EC status come from two separate calls to the blender server and are only
		// combined here into one RemoteGetThruput, so they are not read as a single snapshot.
		long thruput = sbServer.getThruput(s);
		ECStatus status = sbServer.getECStatus(s);
		return new RemoteGetThruput(thruput, status);
	}
	
	public long getSteadyRate(short s) {
		return sbServer.getSteadyRate(s);
	}
	
	public boolean sendThruput(RemoteClientId id, short s, long thruput, String cacheTag) {
		return sbServer.sendThruput(id, s, thruput, cacheTag);
	}
	
	public boolean sendThruputExtended(RemoteClientId id, short s, long thruput, String cacheTag) {
		return sbServer.sendThruputExtended(id, s, thruput, cacheTag);
	}

	public boolean remoteSetTag(RemoteClientId id, short s, short tagNumber, String tagValue, String downloadId) {
		// Tag writes go to the monitor fetched from MlanDac on every call, not to any field of
		// this class.
		return MlanDac.getMonitor().setTag(id, s, tagNumber, tagValue, downloadId);
	}
	
	public void setBlenderData(RemoteClientId id, short blenderId, DeviceType devType, String desc, short daysToSaveLog, boolean disable, String ipAddr, int port, boolean disableKeypad) {
		sbServer.setBlenderData(id, blenderId, devType, desc, daysToSaveLog, disable, ipAddr, port, disableKeypad);
	}
	
	public int[] getXtCache(short s) {
		return sbServer.getXtCache(s);
	}
	
	public boolean clearTotals(RemoteClientId id, short s) {
		return sbServer.clearTotals(id, s);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//    SECURITY SERVER
	////////////////////////////////////////////////////////////////////////////
	
	public int registerCertificate(String cert) {
		return security.registerCertificate(cert);
	} 
    
	public DongleInfo getDongleInfo() {
		return security.getDongleInfo();
	}
    
	public boolean updateUserPassword(RemoteClientId id, String userName, String password) {
		return security.updateUserPassword(id, userName, password);
	}
	
	public boolean updateUserPrivileges(RemoteClientId id, long privs) {
		return security.updateUserPrivileges(id, privs);
	}
	
	public SecurityInfo getSecurityInfo(RemoteClientId id) {
		return security.getSecurityInfo(id);
	}
	
	public boolean isSecurityEnabled() {
		return security.isSecurityEnabled();
	}
	
	public boolean toggleSecurity(RemoteClientId id, String pass, String cert) {
		return security.toggleSecurity(id,pass,cert);
	}
	
    ////////////////////////////////////////////////////////////////////////////
	//    AIMS SERVER
	////////////////////////////////////////////////////////////////////////////
	
	public int AIMSIssued(RemoteClientId id, AIMSKey key, String po, String supplier, String party, String email, String comment, long qtyOrdered, int ackId, String host, int port, String returnAddress, byte[]body) throws IOException {
		// Any IOException thrown by the AIMS server while issuing the order passes straight
		// through to the remote caller, as declared.
		return aimsServer.issued(id, key, po, supplier, party, email, comment, qtyOrdered, ackId,host,port,returnAddress, body);
	}
	
	public boolean AIMSAcknowledge(RemoteClientId id, AIMSKey key, String party, String comment, boolean type, long projected, int ackId) {
		return aimsServer.acknowledge(id, key, party, comment, type, projected, ackId);
	}
	
	public boolean AIMSShipped(RemoteClientId id, AIMSKey key, String party, String comment, String carrier, int trackNo, int shipId) {
		return aimsServer.shipped(id, key, party, comment, carrier, trackNo, shipId);
	}
	
	public boolean AIMSRecieved(RemoteClientId id, AIMSKey key, String party, String comment, long qty) {
		return aimsServer.recieved(id, key, party, comment, qty);
	}
	
	public String getServerIP() throws UnknownHostException {
		// UnknownHostException from the AIMS server's address lookup is likewise left to the
		// caller.
		return aimsServer.getServerIP();
	} 
	
    public int carbonCopy(RemoteClientId id, String host, int port, String from, String to, String comment, byte[] body) throws IOException {
    	// carbonCopy reuses the AIMS server's placeOrder with the same host, port, addresses,
    	// comment and body; IOException is passed on unchanged.
    	return aimsServer.placeOrder(id, host, port, from, to, comment, body);
    }
    
    ////////////////////////////////////////////////////////////////////////////
	//    LINE MANAGER
	////////////////////////////////////////////////////////////////////////////
    
    public boolean setTargetThruput(RemoteClientId id, String lineId, double targetThruput, String downloadId) {
    	// Line-manager calls are keyed by a line id string rather than a device id; the setters
    	// that also take a RemoteClientId and a downloadId return the line manager's boolean
    	// answer.
    	return lineManager.setTargetThruput(id, lineId, targetThruput, downloadId);
    }
    
    public boolean setTargetLineSpeed(RemoteClientId id, String lineId, double lineSpeed, String downloadId) {
    	return lineManager.setTargetLineSpeed(id, lineId, lineSpeed, downloadId);
    }
    
    public boolean setLineYield(RemoteClientId id, String lineId, short layerId, long yield, String downloadId) {
    	// Maps to the line manager's per-layer setYield, so the yield applies to one layer of the
    	// line rather than to a whole device.
    	return lineManager.setYield(id, lineId, layerId, yield, downloadId);
    }
    
    public boolean setTargetYield(RemoteClientId id, String lineId, double targetYield, String downloadId) {
    	return lineManager.setTargetYield(id, lineId, targetYield, downloadId);
    }
    
    public boolean lineLockDevice(RemoteClientId id, String lineId, short layerId, String downloadId) {
    	// Locks the given layer through lockLayer; unlocking below mirrors it with unlockLayer and
    	// the same arguments.
    	return lineManager.lockLayer(id, lineId, layerId, downloadId);
    }
    
    public boolean lineUnlockDevice(RemoteClientId id, String lineId, short layerId, String downloadId) {
    	return lineManager.unlockLayer(id, lineId, layerId, downloadId);
    }
    
    public int getTargetLineSpeed(String lineId) {
    	// The line manager's int answer is returned as is, even though setTargetLineSpeed above
    	// takes a double.
    	return lineManager.getTargetLineSpeed(lineId);
    }
    
    public double getTargetYield(String lineId) {
    	return lineManager.getTargetYield(lineId);
    }
    
    public void setLineGaugeWidth(String lineId, float gaugeWidth) {
    	lineManager.setLineGaugeWidth(lineId, gaugeWidth);
    }
    
    public void setLineSheetWidth(String lineId, float sheetWidth) {
    	lineManager.setLineSheetWidth(lineId, sheetWidth);
    }
    
    public float getLineSheetWeight(String lineId) {
    	return lineManager.getLineSheetWeight(lineId);
    }
    
    public void setLineSheetWeight(String lineId, float sheetWeight) {
    	lineManager.setLineSheetWeight(lineId, sheetWeight);
    }
    
    public void setTargetGauge(String lineId, float targetGauge) {
    	lineManager.setTargetGauge(lineId, targetGauge);
    }
    
    public void setPercent(String lineId, short layer, int percent) {
    	lineManager.setPercent(lineId, layer, percent);
    }
    
    public int[] getSpecGravs(String lineId, short layer) {
    	return lineManager.getSpecGravs(lineId, layer);
    }
    
    public void setSpecGravs(String lineId, short layer, int[] specGravs) {
    	lineManager.setSpecGravs(lineId, layer, specGravs);
    }
    
    public int getLayerSG(String lineId, short layer) {
    	return lineManager.getLayerSG(lineId, layer);
    }
    
    public void setLayerSG(String lineId, short layer, int layerSg) {
    	lineManager.setLayerSG(lineId, layer, layerSg);
    }
    
    public void setTrimValues(String lineId, double trimPercent, int trimPrimaryId) {
    	lineManager.setTrimValues(lineId, trimPercent, trimPrimaryId);
    }
    
    public TrimSettings getTrimValues(String lineId) {
    	// Built from two separate getters, percent then primary id, so it pairs the same two
    	// values that setTrimValues writes together.
    	return new TrimSettings(lineManager.getTrimPercent(lineId), lineManager.getTrimPrimaryId(lineId));
    }
    
    public boolean isLineLocked(String lineId) {
    	return lineManager.isLineLocked(lineId);
    }
    
    public float getLineGaugeWidth(String lineId) {
    	return lineManager.getLineGaugeWidth(lineId);
    }
    
    public float getLineSheetWidth(String lineId) {
    	return lineManager.getLineSheetWidth(lineId);
    }
    
    public float getLineTargetGauge(String lineId) {
    	return lineManager.getLineTargetGauge(lineId);
    }
    
    public void setLayerOffset(String lineId, short layer, int offset) {
    	lineManager.setLayerOffset(lineId, layer, offset);
    }
    
    public int getLayerOffset(String lineId, short layer) {
    	return lineManager.getLayerOffset(lineId, layer);
    }
    
    public int getTargetPercent(String lineId, short layer) {
    	return lineManager.getTargetPercent(lineId, layer);
    }
    
    public LineHistoryRecord getLineHistoryRecord(boolean first) {
    	// The first flag is passed through unchanged; which record it selects is up to the line
    	// manager.
    	return lineManager.getLineHistoryRecord(first);
    }
    
    public List<LineHistoryRecord> queryLineHistory(long startTime, long endTime, int limit) {
    	// Start time, end time and the record limit are handed over untouched, and the list
    	// returned is the line manager's own result.
    	return lineManager.queryLineHistory(startTime, endTime, limit);
    }
    
	public boolean sendLayerOffsets(RemoteClientId id, String lineId, short[] layers, int[] offsets, String[] downloadIds) {
		// The layers, offsets and downloadIds arrays go to the line manager as given; no length or
		// index checks happen here.
		return lineManager.sendLayerOffsets(id, lineId, layers, offsets, downloadIds);
	}

}
