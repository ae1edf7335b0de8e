/*
 * Holds one line machine's live readings (throughput, voltage, PTR/CPL, state) and its
 * per-material recipe data in twelve slots, and pushes throughput and line-speed changes to
 * registered listeners. Once an LIW device is given an alternate device, its material names,
 * types, settings and SGs and its recipe name are read from that alternate, and SG and recipe
 * writes reach it as well. getComponentPercents turns the material settings into mass fractions,
 * and calculateSG combines those with each material's SG to get the mix SG. A device can also link
 * other devices as MGF entries whose layer offsets are summed, and its own offset scales the
 * reported throughput when XOF is not supported.
 */
package dac.screens.yield;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LineDevice {
	
	/**
	 * Size of every per-material array, so material indexes run from 0 to 11.
	 */
	public static final int NUM_OF_MAT = 12;
	
	
	final static int VOLTAGE_MODE = 0;
	final static int THRUPUT_MODE = 1;
	final static int OFFLINE_MODE = 2;
	public final static int DISABLE_MODE = 3;
	
	public static final int WHITE = 0;
	public static final int GREEN = 1;
	public static final int YELLOW = 2;
	public static final int GRAY =  3;
	
	private int xcState = 0; 
	private long rawThroughput = 0;
	private int voltage = 0;
	private int ptr = 0, cpl = 0;
	private int color = 0;
	private final short id;
	private int alarmCode = 0;
	private XCMode xcMode = XCMode.OFF;
	private final ArrayList<ThruputListener> tpListeners;
	private final ArrayList<LineSpeedListener> lsListeners;
	private String desc = "";
	/**
	 * Parallel arrays indexed by material slot; names start empty and types start OFF, and a blank
	 * name marks a slot that calculateSG and the editor table skip.
	 */
	private final MaterialType[] matTypes;
	private final short[] settings;
	private final String[] matNames;
	private final int[] matSG;
	private int batchWeight = 0;
	private byte weightUnit = 1;
	private String recipeName;
	private double machineSG;
	private DeviceType machineType;
	/**
	 * When set, the material and recipe accessors use this device instead of the local arrays;
	 * only setLiwAlternate assigns it.
	 */
	private LineDevice liwAlternate = null;
	/**
	 * Linked devices, unique by id; while non-empty, getLayerOffset reports their summed offsets
	 * instead of this device's own.
	 */
	private ArrayList<LineDevice> mgfList;
	private int targetPct;
	private int offsetPct;
	private boolean supportsXOF = false;
	private DeviceState devState;
	
	public LineDevice(short id) {
		super();
		this.id = id;
		matNames = new String[NUM_OF_MAT];
		matTypes = new MaterialType[NUM_OF_MAT];
		settings = new short[NUM_OF_MAT];
		matSG    = new int[NUM_OF_MAT];
		Arrays.fill(matNames, "");
		Arrays.fill(matTypes, MaterialType.OFF);
		mgfList = new ArrayList<LineDevice>();
		tpListeners = new ArrayList<ThruputListener>();
		lsListeners = new ArrayList<LineSpeedListener>();
	}

	/**
	 * Builds a new device with the same id and copies the readings, material arrays and listener
	 * lists. The arrays are copied element by element, so edits to the copy's materials leave this
	 * device untouched. Fields not assigned here, such as the recipe name, machine type, alternate
	 * and MGF links, keep the constructor's defaults, so the copy's material getters read its own
	 * arrays.
	 */
	public LineDevice getCopyOf() {
		LineDevice dev = new LineDevice(id);
		dev.xcState = xcState;
		dev.rawThroughput = rawThroughput;
		dev.voltage = voltage;
		dev.ptr = ptr;
		dev.cpl  = cpl;
		dev.alarmCode = alarmCode;
		dev.color = color;
		dev.desc = desc;
		dev.xcMode = xcMode;
		dev.batchWeight = batchWeight;
		dev.weightUnit = weightUnit;
		dev.devState = devState;
		System.arraycopy(matNames, 0, dev.matNames, 0, matNames.length);
		System.arraycopy(settings, 0, dev.settings, 0, settings.length);
		System.arraycopy(matTypes, 0, dev.matTypes, 0, matTypes.length);
		System.arraycopy(matSG, 0, dev.matSG, 0, matSG.length);		
		// The copy holds the same listener objects, so throughput or line-speed changes on it
		// notify the same listeners.
		dev.tpListeners.addAll(tpListeners);
		dev.lsListeners.addAll(lsListeners);
		dev.machineSG = machineSG;
		dev.targetPct = targetPct;
		dev.offsetPct = offsetPct;
		dev.supportsXOF = supportsXOF;
		return dev;
	}
	
	public DeviceType getMachineType() {
		return machineType;
	}
	
	public void setMachineType(DeviceType type) {
		machineType = type;
	}
	

	/**
	 * Ignored unless the machine type reports LIW; the machine type must be set first because its
	 * result is dereferenced.
	 */
	void setLiwAlternate(LineDevice dev) {
		if( getMachineType().isLIW())
			liwAlternate = dev;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public int getColor() {
		return color;
	}
	
	public int getPTR() {
		return ptr;
	}
	
	public short getId() {
		return id;
	}
	
	public void setBatchWeight(int weight) {
		this.batchWeight = weight;
	}
	
	/**
	 * Scales the stored weight by the unit multiplier: weight 25 with unit 4 gives 100. The unit
	 * defaults to 1.
	 */
	int getBatchWeight() {
		return batchWeight * weightUnit;
	}
	
	void setWeightUnit(byte wu) {
		weightUnit = wu;
	}
	
	public void setDescription(String desc) {
		this.desc = desc;
	}
	
	public String getDescription() {
		return desc;
	}
	
	public String getRecipeName() {
		return (liwAlternate != null)?liwAlternate.getRecipeName():recipeName;
	}
	
	/**
	 * Keeps the name locally and also forwards it, so the alternate, which getRecipeName reads
	 * from, holds the same name.
	 */
	public void setRecipeName(String name) {
		this.recipeName = name;
		if( liwAlternate != null) {
			liwAlternate.setRecipeName(this.recipeName);
		}
	}
	
	public void setPTRCPL( int ptr, int cpl) {
		this.ptr = ptr;
		this.cpl = cpl;
		List<LineSpeedListener> ls;
		// Listeners are copied under the lock and called outside it, so a callback that adds or
		// removes a listener neither disturbs the loop nor blocks other registrations.
		synchronized( lsListeners ) {
			ls = new ArrayList<LineSpeedListener>(lsListeners);
		}
		// Arguments go in the interface's (cpl, ptr) order, not the setter's (ptr, cpl) order.
		for(LineSpeedListener lsl : ls)
			lsl.lineSpeedChanged(this.cpl, this.ptr);
	}
	
	public int getCPL() {
		return cpl;
	}
	
	public void setState( DeviceState s) {
		devState = s;
	}
	
	public DeviceState getState() {
		return devState;
	}
	
	public void setMode( XCMode mode) {
		xcMode = mode;
	}
	
	public XCMode getMode() {
		return xcMode;
	}
	

	public void setThruput(long value) {
		rawThroughput = value;
		// Listeners receive the offset-adjusted value from getThruput, not the raw value just
		// stored.
		fireThruputChange();
	}
	
	private void fireThruputChange() {
		long tp = getThruput();
		List<ThruputListener> tls;
		synchronized( tpListeners ) {
			tls = new ArrayList<ThruputListener>(tpListeners);
		}
		for( ThruputListener tl : tls) {
			tl.thruputChanged(id, tp);
		}
	}
	public void setMatName(int idx, String name) {
		matNames[idx] = name;
	}
	
	public void setMatType(int idx, MaterialType type) {
		matTypes[idx] = type;
	}
	
	public void setMatSetting(int idx, short setting) {
		settings[idx] = setting;
	}
	
	/**
	 * With an alternate, the SG lands only in the alternate's array, which is the same place
	 * getMatSG reads from.
	 */
	public void setMatSG(int idx, int sg) {
		if( liwAlternate != null )
			liwAlternate.setMatSG(idx, sg);
		else
			matSG[idx] = sg;
	}
	
	public void setSG(double sg) {
		machineSG = sg;
	}
	
	double getSG() {
		return machineSG;
	}
	
	public String getMatName(int idx) {
		return (liwAlternate != null)?liwAlternate.getMatName(idx):matNames[idx];
	}
	
	public MaterialType getMatType(int idx) {
		return (liwAlternate != null)?liwAlternate.getMatType(idx):matTypes[idx];
	}
	
	private short getSetting(int idx) {
		return (liwAlternate != null)?liwAlternate.getSetting(idx):settings[idx];
	}
	
	/**
	 * Calculates the specific gravity for the machine.
	 */
	double calculateSG() {	
		double[] comps = getComponentPercents();
		double totalVolume=0;
		for(int i=0; i<NUM_OF_MAT; ++i) {		
			if( getMatName(i).trim().length() == 0)
				continue;
			
			// SG values are stored as thousandths; zero means unset and is treated as 1.0.
			double sg = 1;
			if( getMatSG(i) != 0) {
				sg = getMatSG(i)/1000d;
			}
			// Accumulates volume as mass over density. Example: batch weight 1000 and two
			// materials at 0.5 each, with stored SGs 1000 and 2000, give 500 + 250 = 750.
			totalVolume += (comps[i] * batchWeight)/sg;
		}
		double machineSG = 0d;
		if( totalVolume != 0)
			machineSG = Math.round((batchWeight/totalVolume) * 1000d)/(1000d);
		return machineSG;
	}
	
	public int getMatSG(int idx) {
		return (liwAlternate != null)?liwAlternate.getMatSG(idx):matSG[idx];
	}
	
	public long getThruput() {
		long tp = rawThroughput;
		// Without XOF support the raw value is scaled up by the layer offset. Offset 500 means
		// 500/10000 = 5%, so raw 1000 becomes round(1000/0.95) = 1053. Zero or negative offsets
		// leave the value unchanged.
		if( needsOffsetAdjustment() && offsetPct > 0)
			tp = Math.round(tp/(1-(offsetPct/10000d)));
		return tp;
	}
	
	public void setVoltage(int voltage) {
		this.voltage= voltage;
	}

	public int getVoltage() {
		return voltage;
	}
	
	void setXCState(int state) {
		xcState = state;
	}
	
	int getXCState() {
		return xcState;
	}
	
	void setAlarmCode(int code) {
		alarmCode = code;
	}

	int getAlarmCode() {
		return alarmCode;
	}
	
	public void setTargetPercent(int pct) {
		targetPct = pct;
	}
	
	int getTargetPercent() {
		return targetPct;
	}
	
	public void setXOFSupport(boolean hasXOF) {
		supportsXOF = hasXOF;
	}
	
	boolean needsOffsetAdjustment() {
		return !canSendOffset();
	}
	
	boolean canSendOffset() {
		return supportsXOF;
	}
	
	LineDevice findMGF(short id) {
		for( LineDevice ld : mgfList) {
			if( ld.getId() == id)
				return ld;
		}
		return null;
	}

	public void setLayerOffset(int pct) {
		offsetPct = pct;
	}
	
	void setLayerOffset(short id, int pct) {
		// Ignored when no linked device has that id.
		LineDevice ld = findMGF(id);
		if( ld != null)
			ld.setLayerOffset(pct);
	}
	
	int getLayerOffset() {
		// A device with no links reports its own offset.
		if( mgfList.isEmpty() )
			return offsetPct;
		short os=0;
		// Each linked device's own getLayerOffset is called, so any links it has are summed too.
		for( LineDevice dev : mgfList) {
			os += dev.getLayerOffset();
		}
		return os;
	}
	
	boolean hasMGF() {
		return !mgfList.isEmpty();
	}
	
	void linkMGF(LineDevice ld) {
		// An id that is already linked is ignored, so relinking the same device keeps a single
		// entry.
		for( LineDevice dev : mgfList) {
			if( dev.getId() == ld.getId() )
				return;
		}
		mgfList.add(ld);
	}
	
	void unlinkMGF(short id) {
		// Removes only the first entry with the id; the iterator's remove allows removal while
		// walking the list.
		for( Iterator<LineDevice> ila = mgfList.iterator(); ila.hasNext();) {
			if( ila.next().getId() == id) {
				ila.remove();
				break;
			}
		}
	}
	
	List<LineDevice> getMGFList() {
		// Returns the live list, so changes made by callers alter this device's links.
		return mgfList;
	}
	
	void addThruputListener(ThruputListener listener) {
		synchronized( tpListeners ) {
			// Duplicates are dropped, so a listener registered twice is notified once.
			if( !tpListeners.contains(listener) )
				tpListeners.add(listener);
		}
	}
	
	void removeThruputListener(ThruputListener listener) {
		synchronized( tpListeners ) {
			tpListeners.remove(listener);
		}
	}
	
	void addLineSpeedListener(LineSpeedListener listener) {
		synchronized( lsListeners ) {
			if( !lsListeners.contains(listener) )
				lsListeners.add(listener);
		}
	}
	
	void removeLineSpeedListener(LineSpeedListener listener) {
		synchronized( lsListeners ) {
			lsListeners.remove(listener);
		}
	}
	
	/**
	 * Gets the component percent of this mix. Example return values are 
	 * [0.45, 0.45, 0.01, 0.09] where each column corresponds directly to a material on the machine
	 * and the total of the columns sums to 1.0.
	 */
	public final double[] getComponentPercents() {
		// Result slots follow the settings array, so there are always NUM_OF_MAT entries, with 0
		// for OFF and any type not handled below.
		double[] percents   = new double[settings.length];
		double regrindTotal = 0;
		double naturalTotal = 0;
		double addTotal     = 0;
		
		// The first pass totals settings per group: regrind, additive and color settings are in
		// thousandths and natural ones in hundredths, and additive and color share one total.
		for(int i=0; i<settings.length; ++i) {
			MaterialType mt = getMatType(i);
			switch(mt) {
			case REGRIND:
				regrindTotal += getSetting(i)/1000d;
				break;
			case NATURAL:
				naturalTotal += getSetting(i)/100d;
				break;
			case ADDITIVE:
				addTotal += getSetting(i)/1000d;
				break;
			case COLOR:
				addTotal += getSetting(i)/1000d;
				break;
			default:
				break;
			}
		}
		
		// Naturals share what regrind leaves, with additives counted on top of the natural base.
		// Regrind 100 (0.1) and additive 50 (0.05) give (1-0.1)/(1+0.05) = 0.857.
		double adjustRatio = (1-regrindTotal)/(1+addTotal);		
		
		for(int i=0; i<settings.length; ++i) {
			double setting = getSetting(i);
			MaterialType type = getMatType(i);
			switch(type) {
			case NATURAL:
				// A lone natural equals the whole natural total, so it takes the full adjusted
				// share. In the example, natural 100 gets 0.857, additive gets 0.05*0.857 = 0.043
				// and regrind gets 0.1, summing to 1.0. Several naturals split that share in the
				// ratio of their settings.
				if(naturalTotal==setting/100.0)
					percents[i]=(1.0-regrindTotal)/(1.0+addTotal);
				else
					percents[i]=((setting/100.0)/naturalTotal)*adjustRatio;
				break;
			case REGRIND:
				percents[i]=setting/1000.0;
				break;
			case ADDITIVE:
				percents[i]=(setting/1000.0)*adjustRatio;
				break;
			case COLOR:
				percents[i]=(setting/1000.0)*adjustRatio;
				break;
			default:
				break;
			}
		}
		
		return percents;
	}

}
