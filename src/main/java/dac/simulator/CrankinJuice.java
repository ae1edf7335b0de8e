package dac.simulator;

import com.peldalin.gg.common.MaterialType;

import dac.simulator.events.AlarmEvent;
import dac.simulator.events.AlarmEventListener;
import dac.simulator.events.BlenderEvent;
import dac.simulator.events.BlenderEventListener;
import dac.simulator.events.StatusEvent;
import dac.simulator.events.StatusEventListener;
import dac.simulator.events.UniversalEvent;
import dac.simulator.events.UniversalEventListener;
import dac.simulator.mlan.Command;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A model of a simulated blender device. A list of CrankinJuice objects is
 * kept to represent all the different devices supported.
 */
public class CrankinJuice {
	// Maximum unsigned 32-bit value
	private static final long MAX_UINT = 0xFFFFFFFFL;
	private static final int MAX_USHORT = 0xFFFF;
	private static final int OFF = 0;
	private static final int REGRIND = 1;
	private static final int NATURAL = 2;
	private static final int ADDITIVE = 3;
	private static final int COLOR = 4;

	private static final double MAX_LS_M = 1.524;
	private static final double MAX_LS_FT = 5;
	
	// The fastest the simulator can run (in ms) is 10 seconds
	private static final long MIN_RUNTIME = 10000;

	// The slowest the simulator can run (in ms) is 2 minutes
	private static final long MAX_RUNTIME = 120000;
	
	static final int VOLTAGE_MODE = 1;
	static final int THRUPUT_MODE = 2;
	
	public static final int EC_OFF = 0;
	public static final int RATE = 1;
	public static final int EXTRUSION = 2;
	public static final int YIELD_X = 3;
	public static final int YIELD_T = 4;
	public static final int YIELD_D = 5;
	public static final int YIELD_XM = 6;

	static final int LBS = 0;
	static final int OUNCES = 1;
	static final int GRAMS = 2;
	static final int KILOGRAMS = 4;
	
	
	// Queued MLAN commands waiting to be applied to this device
	private final ArrayList<Command> queue = new ArrayList<>();

	private final ArrayList<Runnable> cycleBoundaryListeners = new ArrayList<>();

	public void addCycleBoundaryListener(Runnable r) {
		synchronized (cycleBoundaryListeners) {
			cycleBoundaryListeners.add(r);
		}
	}

	private void fireCycleBoundary() {
		synchronized (cycleBoundaryListeners) {
			for (Runnable r : cycleBoundaryListeners)
				r.run();
		}
	}
	
	// Listeners for events from this device
	private final ArrayList<UniversalEventListener> universalListeners;
	private final ArrayList<BlenderEventListener> eventListeners;
	private final ArrayList<StatusEventListener> statusListeners;
	private final ArrayList<AlarmEventListener> alarmListeners;

	CrankinJuice() {
		universalListeners = new ArrayList<>();
		eventListeners = new ArrayList<>();
		alarmListeners = new ArrayList<>();
		statusListeners = new ArrayList<>();
		for (int i = 0; i < componentNames.length; i++)
			componentNames[i] = "";
	}

	// UniversalEvent support
	void addUniversalEventListener(UniversalEventListener l) {
		synchronized (universalListeners) {
			universalListeners.add(l);
		}
	}

	void removeUniversalEventListener(UniversalEventListener l) {
		synchronized (universalListeners) {
			universalListeners.remove(l);
		}
	}

	private void fireUniversalEvent(UniversalEvent e) {
		List<UniversalEventListener> copy;
		synchronized (universalListeners) {
			copy = new ArrayList<>(universalListeners);
		}
		for (UniversalEventListener l : copy)
			l.valueUpdated(e);
	}
	
	// BlenderEvent support
	void addBlenderEventListener(BlenderEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}

	void removeBlenderEventListener(BlenderEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	private void fireBlenderEvent(BlenderEvent e) {
		for (BlenderEventListener l : eventListeners)
			l.eventChanged(e);
	}

	// Alarm Event support
	void addAlarmEventListener(AlarmEventListener listener) {
		synchronized (alarmListeners) {
			alarmListeners.add(listener);
		}
	}

	void removeAlarmEventListener(AlarmEventListener listener) {
		synchronized (alarmListeners) {
			alarmListeners.remove(listener);
		}
	}

	private void fireAlarmEvent(AlarmEvent e) {
		for (AlarmEventListener l : alarmListeners)
			l.alarm(e);
	}

	// Status Event support
	void addStatusEventListener(StatusEventListener listener) {
		synchronized (statusListeners) {
			statusListeners.add(listener);
		}
	}

	void removeStatusEventListener(StatusEventListener listener) {
		synchronized (statusListeners) {
			statusListeners.remove(listener);
		}
	}

	private void fireStatusEvent(StatusEvent e) {
		for (StatusEventListener l : statusListeners)
			l.statusChanged(e);
	}
	
	// Model info
	private String model;
	private int id, port;
	private boolean modbusEnabled;
	private int modbusPort = 502;
	private int settingResolution = 3;
	private final String[] componentNames = new String[12];
	private String recipeName = "";
	private int lastCycleWeight;
	private int lastCycleCount;
	private final int[] lastTargetPercent = new int[12];
	private final int[] lastActualPercent = new int[12];
	private final int[] lastTargetWeight = new int[12];
	private final int[] lastActualWeight = new int[12];
	private long lastGrandTotal;
	
	// Blender version and model
	private String version = "L0315A";
	private int systemType = 2;	
	private boolean haveNewTotals;
	private int softwareType = 4;

	// BCU parameters
	private int weightUnit = 0;
	private int recipeNumber;
	private int operatorNumber;
	private int workOrderNumber;
	private String serialNum = "000042";
	private String productCode = "WSG2";
	private int batchWeight = 10000;

	private volatile boolean varyTotals;

	// Blender performance parameters
	private int cycles;  // Number of cycles this blender has run
	private long cycleTime; // Time this blender takes to run a cycle
	private int cycleWeight;
	private final MaterialType[] compTypes = new MaterialType[12];
	private final int[] compSettings = new int[12];
	private final long[] compTotals = new long[12];
	private int totalsFlags;
	private ParameterList parameters;

	// Downstream Controller parameters
	private long steadyStateRate;
	private long targetThruput;
	private long thruput;
	private long maxThroughput = 2268000L; // as SIMConfig.load's default; 0 would clamp every rate to 0
	private boolean steady = true;
	private int controlMode = VOLTAGE_MODE;
	
	private int ptr;

	private final long[] last5thruputs = new long[5];
	private int last5thruputsIndex;

	// Blender status
	private int outputStatus;
	private int alarmStatus;
	private int sensorStatus;
	private int ecStatus = 3;

	// For GetInitBlock
	private int seqNumber = 1;
	private ByteBuffer allParamsBuffer = null;
	
	private int accTime;
	private long accError;

	public String getModel() {
		return model;
	}

	public int getDevId() {
		return id;
	}

	int getPort() {
		return port;
	}

	public boolean isModbusEnabled() {
		return modbusEnabled;
	}

	public int getModbusPort() {
		return modbusPort;
	}

	public int getSettingResolution() {
		return settingResolution;
	}

	public String getComponentName(int componentIndex) {
		if (componentIndex < 0 || componentIndex >= componentNames.length)
			return "";
		return componentNames[componentIndex] != null ? componentNames[componentIndex] : "";
	}

	public String getRecipeName() {
		return recipeName != null ? recipeName : "";
	}

	public int getLastCycleWeight() {
		return lastCycleWeight;
	}

	public int getLastCycleCount() {
		return lastCycleCount;
	}

	public int getLastTargetPercent(int componentIndex) {
		return componentIndex >= 0 && componentIndex < 12 ? lastTargetPercent[componentIndex] : 0;
	}

	public int getLastActualPercent(int componentIndex) {
		return componentIndex >= 0 && componentIndex < 12 ? lastActualPercent[componentIndex] : 0;
	}

	public int getLastTargetWeight(int componentIndex) {
		return componentIndex >= 0 && componentIndex < 12 ? lastTargetWeight[componentIndex] : 0;
	}

	public int getLastActualWeight(int componentIndex) {
		return componentIndex >= 0 && componentIndex < 12 ? lastActualWeight[componentIndex] : 0;
	}

	public long getLastGrandTotal() {
		return lastGrandTotal;
	}
	public String getVersion() { return version; }
	
	public String getSerialNum() { return serialNum; }
	
	public String getProductCode() { return productCode; }
	
	public int getSystemType() { return systemType; }
	
	public boolean haveNewTotals() { return haveNewTotals; }
	
	public int getSoftwareType() { return softwareType; }
	
	public int getRecipeNumber() { return recipeNumber; }
	
	public int getOperatorNumber() { return operatorNumber; }
	
	public int getWorkOrderNumber() { return workOrderNumber; }
	
	public int getCycles() { return cycles; }

	public long getCycleTime() { return cycleTime; }

	public long getTotal(int compIndex) { return compTotals[compIndex]; }

	public int getBatchWeight() { return batchWeight; }
	
	public boolean isVaryTotals() {
		return varyTotals;
	}

	public void setVaryTotals(boolean varyTotals) {
		this.varyTotals = varyTotals;
	}

	public int getCycleWeight() { return cycleWeight; }
	
	public int getTotalsFlags() { return totalsFlags; }

	public long getSteadyStateRate() { return steadyStateRate; }

	public long getTargetThruput() {	return targetThruput; }

	long getMaxThroughput() { return maxThroughput; }

	public int getOutputStatus() { return outputStatus; }
	
	public int getAlarmStatus() { return alarmStatus; }
	
	public int getSensorStatus() { return sensorStatus; }
	
	public int getECStatus() { return ecStatus; }
	
	public int getBlenderMode() { return mode; }

	public int getDownStreamRate() { return ptr; }
	
	public int getCPL() { return getParameter("CPL"); }
	
	public int getWeightUnit() { return weightUnit; }
	
	// Get most recent yield value
	public int getYield() {
		return (int)(((double)steadyStateRate/(double)ptr)*
				getCPL()/3600.0);
	}
	
	/**
	 * Returns whether or not the blender is stopped or running.
	 * @return true if the blender is stopped, false if it's running.
	 */
	public boolean getStopped() { return stopped; }

	// Last key sent with MLAN SendKeystroke, 0 for none
	private volatile char lastKey;

	public char getLastKey() { return lastKey; }

	public void setLastKey(char key) { lastKey = key; }
	
	// Write methods start here

	synchronized void setModel(String model) {
		this.model = model;
		fireUniversalEvent(new UniversalEvent(this,
				12, this.model));
	}

	synchronized void setId(int id) {
		this.id = id;
		fireUniversalEvent(new UniversalEvent(this,
				21, this.id));
	}

	synchronized void setPort(int port) {
		this.port = port;
	}

	synchronized void setModbusEnabled(boolean enabled) {
		this.modbusEnabled = enabled;
	}

	synchronized void setModbusPort(int port) {
		this.modbusPort = port;
	}

	public synchronized void setSettingResolution(int decimals) {
		this.settingResolution = decimals;
	}

	public synchronized void setComponentName(int componentIndex, String name) {
		if (componentIndex < 0 || componentIndex >= componentNames.length)
			return;
		componentNames[componentIndex] = name != null ? name : "";
	}

	public synchronized void setRecipeName(String name) {
		recipeName = name != null ? name : "";
	}
	
	synchronized void setBlenderMode(int mode) {
		this.mode = mode;
		fireUniversalEvent(new UniversalEvent(this,
				15, this.mode));
	}
	
	private int mode = EC_OFF;
	
	synchronized void setVersion(String version) {
		this.version = version;
		fireUniversalEvent(new UniversalEvent(this,
				10, this.version));
	}
	
	synchronized void setSystemType(int type) {
		this.systemType = type;
		fireUniversalEvent(new UniversalEvent(this,
				13, this.systemType));
	}
	
	synchronized void setSoftwareType(int type) {
		this.softwareType = type;
		parameters = ParameterList.create(type);
		
		if (softwareType == 4) {
			setHopperType(0,REGRIND);
			setHopperType(1,NATURAL);
			setHopperType(2,ADDITIVE);
			setHopperType(3,ADDITIVE);
			for (int i = 4; i < 12; i++)
				setHopperType(i,OFF);
		} else {
			for (int i = 0; i < 12; i++) {
				if (compTypes[i] == null)
					setHopperType(i,OFF);
			}
		}
		
		fireUniversalEvent(new UniversalEvent(this,
				14, this.softwareType));
	}

	public synchronized void setBatchWeight(int weight) {
		this.batchWeight = weight;
		fireUniversalEvent(new UniversalEvent(this,
				20, this.batchWeight));
	}

	synchronized void setCycleTime(long time) {
		this.cycleTime = time;
		fireUniversalEvent(new UniversalEvent(this,
				2, this.cycleTime));
	}
	
	public synchronized void setCycles(int cycles) {
		this.cycles = cycles;
		fireUniversalEvent(new UniversalEvent(this,
				1, this.cycles));	
	}
	
	public synchronized void setWeightUnit(int unit) {
		this.weightUnit = unit;
		fireUniversalEvent(new UniversalEvent(this,
				19, this.weightUnit));	
	}

	/**
	 * Set the totals flags.
	 * 
	 * @param totalsFlags	an unsigned 32-bit integer where each bit in the integer represents a flag.
	 */
	public synchronized void writeTotalsFlags(int totalsFlags) {
		this.totalsFlags = totalsFlags;
		fireUniversalEvent(new UniversalEvent(this,
				11, this.totalsFlags));
	}
	public synchronized void setTotalsFlagBit(int flagBit)
	{
		writeTotalsFlags(getTotalsFlags()|(1<<flagBit));
	}

	public synchronized void clearTotalsFlags() {
		haveNewTotals=false;
		writeTotalsFlags(0);
	}

	public synchronized void setTotal(int componentIndex, long total) {
		compTotals[componentIndex] = total;
	}

	private synchronized void addTotal(int componentIndex, long total) {
		long result = compTotals[componentIndex] + total;
		if (result > MAX_UINT) { // If overflow
			result -= MAX_UINT + 1; // Rollover
			setTotalsFlagBit(componentIndex + 1);
		}
		compTotals[componentIndex] = result;
	}

	private synchronized void incrementCycleCount() {
		int ncycles = this.cycles + 1;
		if (ncycles > MAX_USHORT) { // If over max cycle count
			ncycles -= MAX_USHORT + 1; // Rollover
			setTotalsFlagBit(0);
		}
		this.cycles = ncycles;
	}

	synchronized void setOutputStatus(int status) {
		if (outputStatus != status)
			fireStatusEvent(new StatusEvent(this, status));
		outputStatus = status;
	}

	public synchronized void setAlarmStatus(int status) {
		if (alarmStatus != status)
			fireAlarmEvent(new AlarmEvent(this, status));
		alarmStatus = status;
	}

	synchronized void setSensorStatus(int status) {
		sensorStatus = status;
		fireUniversalEvent(new UniversalEvent(this,
				18, this.sensorStatus));
	}

	public synchronized void setSteadyStateRate(long rate) {
		steadyStateRate = Math.min(rate, maxThroughput);
		fireUniversalEvent(new UniversalEvent(this,
				6, steadyStateRate));

		double dXCV = ((double) steadyStateRate / (double) maxThroughput) * 1000.0;
		int iXCV = (int) Math.round(dXCV);
		setParameter("XCV", iXCV);
	}
	
	void incAccTime() {
		accTime++;
	}
	
	public int getAccTime() { return accTime; }
	
	void setAccError(long error) {
		if (error+accError > MAX_UINT || accTime >= 10) {
			accError = error;
			accTime = 0;
		} else {
			accError += error;
		}
	}
	public long getAccError() { return accError; }

		
	
	public synchronized void setDownStreamRate(int rate) {
		ptr = rate;
		accError = ptr;
		accTime = 0;
		incAccTime();
		int cpl = getCPL();

		// Small deterministic jitter derived from the clock
		int jitter = (int)StrictMath.sin(System.currentTimeMillis()%90);
		
		if (weightUnit == LBS || weightUnit == OUNCES) {
			setParameter("TCV",(int)(((ptr+jitter)*1000)/(MAX_LS_FT*cpl)));
		} else {
			setParameter("TCV",(int)(((ptr+jitter)*1000)/(MAX_LS_M*cpl)));
		}
		
		fireUniversalEvent(new UniversalEvent(this,
				4, ptr+jitter));
	}
	
	public synchronized void setDownStreamVoltage(int v) {
		setParameter("TCV", v);
		int cpl = getCPL();
		if (weightUnit == LBS || weightUnit == OUNCES)
			ptr = (int)(v*MAX_LS_FT*cpl/1000.0);
		else
			ptr = (int)(v*MAX_LS_M*cpl/1000.0);
		fireUniversalEvent(new UniversalEvent(this,
				"TCV", v));
	}
	
	/**
	 * Sets the max throughput of the downstream equipment. The targetThruput
	 * and the steadyStateRate are then limited by this max value.
	 * 
	 * @param throughput	desired max throughput
	 */
	synchronized void setMaxThroughput(long throughput) {
		this.maxThroughput = throughput;
		setSteadyStateRate(getSteadyStateRate());
		setTargetThruput(getTargetThruput());
	}
	
	public synchronized void setTargetThruput(long value) {
		// Check that targetThroughput is within range
		long newTarget = Math.min(value, maxThroughput);
		
		// If setting the targetThruput to 0, return to mode 1
		if (newTarget == 0 && controlMode == THRUPUT_MODE) {
			controlMode = VOLTAGE_MODE;
			ecStatus &= ~(1 << 2);
		}
		
		// If setting a nonzero targetThruput when steady, enter mode 2
		if (newTarget != 0 && steady) {
			controlMode = THRUPUT_MODE;
			ecStatus |= (1 << 2);
		}
		
		fireUniversalEvent(new UniversalEvent(this,
			16, controlMode));
		
		// If tgtThroughput changed
		if (targetThruput != newTarget) {
			targetThruput = newTarget;
			fireUniversalEvent(new UniversalEvent(this,
				5, targetThruput));
			
			// Scale XCV to the new target, if the parameter exists
			if (!parameters.nameExists("XCV"))
				return;
			double temp;
			if (steadyStateRate > 0)
				temp = (double)(targetThruput * getParameter("XCV")) /
				(double)steadyStateRate;
			else
				temp = 0;
			int newValue = (int)temp;
			
			// Prevent value from being set outside 0-1000
			if (newValue > 1000) newValue = 1000;
			else if (newValue < 0) newValue = 0;
			parameters.write("XCV", newValue);
			fireUniversalEvent(new UniversalEvent(this, "XCV", newValue));
		}
	}
	
	public synchronized void setYield(int value) {
		int cpl = getCPL();
		
		if (cpl == 0)
			return;

		if (mode == YIELD_X) {
			long target = (long)(((double)ptr/cpl)*(double)value*3600);
			setTargetThruput(target);
		} else if (mode == YIELD_T) {
			ptr = (int)(((double)steadyStateRate*cpl)/(double)value/(double)3600);
			targetThruput = steadyStateRate;
			
			if (steady) {
				controlMode = THRUPUT_MODE;
				ecStatus |= (1 << 2);
			}
			
			fireUniversalEvent(new UniversalEvent(this,
					16, controlMode));
		}
	}
	
	// Read methods for loading parameter list
	public synchronized byte[] getAllParamsPacket(int curPktNum) {
		if (curPktNum == 1)
			seqNumber = 1;
		// NAK
		if (seqNumber > 1 && curPktNum == seqNumber-1) {
			seqNumber--;
			allParamsBuffer.position(allParamsBuffer.position()-32);
		}
		
		// Config tool/gateway fouled up and asked for wrong packet
		if (curPktNum != seqNumber) {
			seqNumber = 1;
			return null;
		}
		
		if (seqNumber == 1)
			allParamsBuffer = parameters.asBytes();
		
		byte[] packet = new byte[32];
		int len = Math.min(packet.length, allParamsBuffer.remaining());
		allParamsBuffer.get(packet, 0, len);
		
		seqNumber++;
		if (!allParamsBuffer.hasRemaining())
			seqNumber = 1;
		
		return packet;
	}
	
	List<String> getParameterNames() {
		return parameters.getNames();
	}
	
	public int getControlMode() { return controlMode; }
	
	boolean isSteady() { return steady; }
	
	public boolean hasParameter(String name) {
		return parameters != null && parameters.nameExists(name);
	}

	public int getParameter(String name) {
		return parameters.read(name);
	}

	public synchronized void setParameter(String parameterName, int value) {
		if (parameters.write(parameterName, value)) {
			if ("XCV".equals(parameterName) &&
					(mode == EXTRUSION || mode == YIELD_D || mode == YIELD_XM) &&
					controlMode != VOLTAGE_MODE) {
				controlMode = VOLTAGE_MODE;
				ecStatus &= ~(1 << 2);
			}
			fireUniversalEvent(new UniversalEvent(this,
					parameterName, value));
		}
	}
	
	synchronized void setControlMode(int value) {
		controlMode = value;
		if (controlMode == THRUPUT_MODE) {
			steady = true;
			ecStatus |= (1 << 1);
		}
		fireUniversalEvent(new UniversalEvent(this,
				16, controlMode));
	}
	
	public synchronized void setHopperType(int hopperIndex, int type) {
		MaterialType t = MaterialType.valueOf(type);
		if (compTypes[hopperIndex] != t) {
			compTypes[hopperIndex] = t;
			
			fireBlenderEvent(new BlenderEvent(this,
					compTypes[hopperIndex].getValue(),
					compSettings[hopperIndex],
					compTotals[hopperIndex],
					hopperIndex));
		}
	}
	
	public synchronized void setSetting(int hopperIndex, int value) {
		if (compSettings[hopperIndex] != value) {
			compSettings[hopperIndex] = value;
			
			fireBlenderEvent( new BlenderEvent(this,
					compTypes[hopperIndex].getValue(),
					compSettings[hopperIndex],
					compTotals[hopperIndex],
					hopperIndex));
		}
	}
	
	public synchronized MaterialType getHopperType(int hopperIndex) {
		if (compTypes[hopperIndex] == null)
			compTypes[hopperIndex] = MaterialType.OFF;
		return compTypes[hopperIndex];
	}
	
	public synchronized int getSetting(int hopperIndex) {
		if (softwareType == 4 && hopperIndex > 3)
			return 0;
		return compSettings[hopperIndex];
	}
	
	// Flow rate in grams per second
	synchronized double getFlowRate(int index) {
		char pid = 0;
		if (getSoftwareType() == 4) {
			if (index < 0 || index >= 4)
				return 0;
			pid = "RNCA".charAt(index);
		} else {
			pid = "123456789ABC".charAt(index);
		}
		
		String weightParam = pid + "WT";
		String timeParam   = pid + "TI";
		
		double weight = getParameter(weightParam);
		if (getSystemType() == 2)
			weight /= 10.0;
		double time = getParameter(timeParam);
		time = time/244.0;
		
		return weight / time; // grams per second
	}
	
	public synchronized void setRecipeNumber(int number) {
		recipeNumber = number;
		fireUniversalEvent(new UniversalEvent(this,
				3, recipeNumber));
	}
	
	public synchronized void setOperatorNumber(int number) {
		operatorNumber = number;
		fireUniversalEvent(new UniversalEvent(this,
				8, operatorNumber));
	}	
	
	public synchronized void setWorkOrderNumber(int number) {
		workOrderNumber = number;
		fireUniversalEvent(new UniversalEvent(this,
				7, workOrderNumber));
	}

	private long calculateRunTime(int xcv) {
		if (xcv > 1000)
			return MIN_RUNTIME;
		if (xcv <= 0)
			return MAX_RUNTIME;
		return -110 * xcv + MAX_RUNTIME;
	}

	/**
	 * Applies all queued MLAN commands to this device.
	 */
	private void drainMlanQueue() {
		synchronized (queue) {
			while (queue.size() > 0) {
				queue.remove(0).setWSBValues(this);
			}
		}
	}
	
	/**
	 * Entry point for the simulated blender thread. Runs cycles in a loop.
	 */
	void simTask() {
		Random r = new Random();
	
		long[] totals = new long[12];
		while (!Thread.currentThread().isInterrupted()) {
			try {
				drainMlanQueue();
				
				while (!stopped) {
					// Make sure that we cannot be in an infinite loop without a read
					drainMlanQueue();
					// Check if there is product running thru blender
					int active = 0;
					for (MaterialType mt : this.compTypes)
						if (mt != MaterialType.OFF)
							active++;
					// If all hoppers are OFF, blender is stopped
					if (active == 0) {
						Thread.sleep(1000);
						continue;
					}
						
					// Check for initial delay
					int delay = getParameter("DLY");
					if (delay > 0)
						Thread.sleep(delay);

					// Use transport voltage to calculate runtime, ignoring the parameter STI
					long runtime = calculateRunTime(getParameter("XCV"));
					
					if (mode == EC_OFF || mode == RATE)
						runtime = 15000;

					// Calc all hopper amounts
					calcDispenseAmounts(r,totals);

					// Estimate dispense time in ms
					double est = 0;
					for (int i = 0; i < totals.length; i++) {
						// Rate in g/s, totals in .1 g. Time in ms.
						double rate = getFlowRate(i);
						if (rate > 0)
							est += ((double)totals[i] / 10.0 / rate) * 1000;
					}

					long startTime = System.currentTimeMillis();
					int cycleW = runCycle(Math.round(Math.ceil(est)),totals);
					long dispenseTime = System.currentTimeMillis()-startTime;
					
					// If actual weigh time was less than calculated run time, finish
					if (dispenseTime < runtime) {
						Thread.sleep(runtime - dispenseTime);
					}
					
					long blendTimeMs = System.currentTimeMillis()-startTime;
					
					commitCycleResults(totals,cycleW,blendTimeMs);
					// Small deterministic error derived from the clock
					long now = System.currentTimeMillis();
					long jitter = now%10;
					long sign = now%20<10 ? -1 : 1;
					setAccError(ptr+(jitter*sign));
					incAccTime();
					fireCycleBoundary();
					
					fireStatusEvent(new StatusEvent(this, outputStatus));
					fireAlarmEvent(new AlarmEvent(this, alarmStatus));
					
					updateThruput(cycleWeight, blendTimeMs);
					fireUniversalEvent(new UniversalEvent(this,
							5, thruput));
				}
				fireBlenderEvent(new BlenderEvent(this,5));
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} 
		}
	}
	
	/**
	 * Uses all settings and material types plus the current batch weight to
	 * calculate how much of each ingredient should be dispensed this cycle.
	 * 
	 * @param r Source of the random error applied when totals are varied.
	 * @param amounts Needs to be allocated before call. Will be filled with weights
	 * 		  in tenths of a gram (0.1g or 100mg).
	 */
	private void calcDispenseAmounts(Random r, long[] amounts) {
		Arrays.fill(amounts, 0);
		
		int naturalSum = 0;
		long remaining = batchWeight;
		
		int[] xts = new int[12];
		
		if (getSoftwareType() == 12) {
			for (int i = 0; i < 12; i++)
				xts[i] = getParameter(""+"123456789ABC".charAt(i)+"XT");
		} else {
			xts[0] = 0;
			xts[1] = 0;
			xts[2] = getParameter("CXT");
			xts[3] = getParameter("AXT");
			for (int i = 4; i < 12; i++)
				xts[i] = 0;
		}

		int extra = 0;
		for (int i = 0; i < compTypes.length; i++) {
			MaterialType type = compTypes[i];
			int setting = compSettings[i];
			int divider = xts[i] == 0 ? 1 : xts[i];
			
			if (type == MaterialType.REGRIND) {
				long amount = Math.round((double)(batchWeight*setting) /
					(1000.0*divider));
				amounts[i] = amount;
				
				remaining -= amount;
			} else if (type == MaterialType.ADDITIVE || type == MaterialType.COLOR) {
				int scaledsetting = (int)((double)setting/(double)divider);
				extra += scaledsetting;
			} else if (type == MaterialType.NATURAL) {
				int scaledsetting = (int)((double)setting/(double)divider);
				naturalSum += scaledsetting;
			}
		}
		
		double modifiedBatchWeight = ((double)remaining*1000)/(1000+extra);
		
		for (int i = 0; i < compTypes.length; i++) {
			MaterialType type = compTypes[i];
			int setting = compSettings[i];
			int divider = xts[i] == 0 ? 1 : xts[i];
			
			if (type == MaterialType.NATURAL) {
				if (naturalSum > 0) {
					double scaledsetting = setting / ((double)divider);
					amounts[i] = Math.round(modifiedBatchWeight*scaledsetting/(double)naturalSum);
				}
			} else if (type == MaterialType.ADDITIVE || type == MaterialType.COLOR) {
				amounts[i] = Math.round(remaining*setting/divider/
						(1000.0+extra));
			}
		}
		
		if (varyTotals)
			applyVaryTotalsError(r, amounts);
	}

	private void applyVaryTotalsError(Random r, long[] amounts) {
		for (int i = 0; i < amounts.length; i++) {
			if (compTypes[i] != MaterialType.OFF) {
				if (amounts[i] > 0) {
					int err = r.nextInt(61)-30;
					amounts[i] += err;
					if (amounts[i] < 1) amounts[i] = 1;
				}
			}
		}
	}

	/**
	 * Runs through each material fed into the blender and adds the material
	 * it's charge needs to the running total of weighed product. Fires
	 * BlenderEvents to update lit and possibly door states in PrimeNet.
	 * 
	 * @param cycleRuntime Runtime in ms
	 * @param totals Weight for each material in tenths of a gram.
	 * @return Total product weight in tenths of a gram.
	 * @throws InterruptedException If the thread is interrupted
	 */
	private int runCycle(long cycleRuntime, long[] totals)
			throws InterruptedException {
		long deltaTotalWeighTime = 0; // Mark how much time it takes to weigh all
		int cycleW = 0;
		long weighTime;
		
		int settleTime = Math.max(0,getParameter("STL"));
		
		for (int i = 0; i < this.compTypes.length; i++) { // For each material
			if (this.compTypes[i] == MaterialType.OFF)
				continue;
			
			long weight = totals[i];
			
			// If we actually have anything to weigh...
			if (weight != 0) {
				fireBlenderEvent(new BlenderEvent(this,
						compTypes[i].getValue(), 
						compSettings[i],
						compTotals[i],
						i));
				
				if (batchWeight > 0)
					weighTime = (long)((double)cycleRuntime * weight / batchWeight);
				else 
					weighTime = 0;
				
				if (weighTime > 0)
					Thread.sleep(weighTime);
				
				deltaTotalWeighTime += weighTime;
				
				if (settleTime > 0)
					Thread.sleep(settleTime);
				
				fireBlenderEvent(new BlenderEvent(this,
						compTypes[i].getValue(), 
						compSettings[i],
						compTotals[i],
						i));
				
				cycleW += weight;
			}
		}
		if (deltaTotalWeighTime < cycleRuntime)
			Thread.sleep(cycleRuntime - deltaTotalWeighTime);
		
		return cycleW;
	}

	/**
	 * Add the results of the ran cycle to current totals and the cycle count.
	 * Records cycle time, cycle weight and the last cycle's details.
	 * 
	 * @param cycleWeights	Weight contribution of each material.
	 * @param cycleW Sum of cycleWeights returned by runCycle().
	 * @param blendTimeMs Milliseconds blender took to run cycle including idle time.
	 */
	private synchronized void commitCycleResults(long[] cycleWeights, int cycleW, long blendTimeMs) {
		for (int i = 0; i < 12; i++) {
			if (cycleWeights[i] > 0)
				addTotal(i, cycleWeights[i]);
		}

		// 'Toggle' haveNewTotals if totals actually changed
		if (cycleW > 0)
			haveNewTotals = true;
		
		cycleWeight = cycleW;
		
		recordLastCycle(cycleWeights, cycleW);
		
		cycleTime = Math.round(blendTimeMs * 244.0 / 1000.0);
		
		incrementCycleCount();
		
		for (int i = 0; i < 12; i++) {
			if (cycleWeights[i] > 0)
				fireBlenderEvent(new BlenderEvent(this,
						compTypes[i].getValue(), 
						compSettings[i],
						compTotals[i],
						i));
		}

		fireUniversalEvent(new UniversalEvent(this,
				1, cycles));		
		
		fireUniversalEvent(new UniversalEvent(this,
				2, cycleTime));		
	
	}

	private synchronized void recordLastCycle(long[] cycleWeights, int actualTotal) {
		lastCycleWeight = actualTotal;
		lastCycleCount = cycles + 1;
		lastGrandTotal = actualTotal;
		for (int componentIndex = 0; componentIndex < 12; componentIndex++) {
			int targetWeight = 0;
			if (compTypes[componentIndex] != MaterialType.OFF && batchWeight > 0)
				targetWeight = (int) Math.round(batchWeight * (compSettings[componentIndex] / 1000.0));
			int actualWeight = (int) cycleWeights[componentIndex];
			lastTargetWeight[componentIndex] = targetWeight;
			lastActualWeight[componentIndex] = actualWeight;
			lastTargetPercent[componentIndex] = batchWeight > 0
					? (int) Math.round((targetWeight * 10000.0) / batchWeight)
					: 0;
			lastActualPercent[componentIndex] = actualTotal > 0
					? (int) Math.round((actualWeight * 10000.0) / actualTotal)
					: 0;
		}
	}
	
	/**
	 * Updates this pseudoblender's new thruput measurement and whether the
	 * blender has reached steady state or not.
	 * 
	 * @param cycleW	The weight for the produced this cycle
	 * @param blendTime	Time taken to produce the batch
	 */
	private synchronized void updateThruput(double cycleW, double blendTime) {
		thruput = Math.round((cycleW / blendTime) * 3600000.0);

		last5thruputs[last5thruputsIndex++] = thruput;
		if (last5thruputsIndex >= 5)
			last5thruputsIndex = 0;
		// If all thruput values are within 5% of the first, call it steady state
		if ((double) Math.abs(last5thruputs[0] - last5thruputs[1])
				/ last5thruputs[0] < 0.05
				&& (double) Math.abs(last5thruputs[0] - last5thruputs[2])
						/ last5thruputs[0] < 0.05
				&& (double) Math.abs(last5thruputs[0] - last5thruputs[3])
						/ last5thruputs[0] < 0.05
				&& (double) Math.abs(last5thruputs[0] - last5thruputs[4])
						/ last5thruputs[0] < 0.05) {
			steadyStateRate = thruput;
			steady = true;
			ecStatus |= (1 << 1);
		} else {
			steady = true; // Steady state is always reported
			ecStatus &= ~(1 << 1);
		}
	}
	
	private volatile boolean stopped = true;
	
	/**
	 * Entry point for Mlan clients to queue up communication requests.
	 * 
	 * @param command Mlan request for this pseudoblender.
	 * @return Always true once the command is queued.
	 */
	public boolean addQueueItem(Command command) {
		synchronized (queue) {
			queue.add(command);
		}
		return true;
	}
	
	public void stopCycle() {
		stopped = true;
	}
	
	public void continueCycle() {
		stopped = false;
	}
}
