package dac.servers;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;
import com.peldalin.mlan.Mlan;

import dac.data.ActionKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ExtrusionLineState;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteClientId;
import dac.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class contains all related information for a line of blenders.
 */

public class ExtrusionLine {
	
	private static final int NO_CHANGE = -1;
	static final int CHANGE = 0;

	private String name;
	private long targetTrhuput;
	private int targetPTR;
	private double targetYield;
	private float targetGauge;
	private float gaugeWidth;
	private int widthType = 0;
	private byte specGravControl;
	private double trimPct;
	private int primaryId = NO_CHANGE;
	private int updateRate;
	private float sheetWidth;
	private float sheetWeight;
	
	private int[] adjustRules;
	
	private final List<ExtrusionBlender> blenders = new Vector<>();
	
	private DNSServer lineManager;
	private SBServer sbServer;
	private DataServer dataServer;
	
	private boolean locked;
	
	/**
	 * Constructs an extrusion line.
	 * @param lineManager parent DNS server
	 * @param sbServer parent SB server
	 * @param name line name
	 */
	ExtrusionLine(DNSServer lineManager, SBServer sbServer, String name) {
		
		this.lineManager = lineManager;
		this.sbServer = sbServer;
		dataServer = lineManager.getDataServer();
		this.name = name;
		
		// Three adjustment rules. Rule 2 defaults to 1, so lockLine sends the gauge yield to the
		// line manager before the blender throughputs.
		adjustRules = new int[3];
		adjustRules[0] = 1;
		adjustRules[1] = 0;
		adjustRules[2] = 1;
	}
	
	/**
	 * Constructor used for snapshots.
	 * @param name line name
	 */
	private ExtrusionLine(String name) {
		
		this.name = name;
	}
	
	/**
	 * Gets the state for this line.
	 * @return the state
	 */
	synchronized ExtrusionLineState getState() {
	
		List extrusionDeviceStates = new ArrayList<>();
		synchronized (blenders) {
			for (ExtrusionBlender blender : blenders)
				extrusionDeviceStates.add(blender.getState());
		}
		
		ExtrusionLineState state = ExtrusionLineState.getBuilder()
				.withName(name)
				.withTargetThruput(targetTrhuput)
				.withTargetPTR(targetPTR)
				.withTargetYield(targetYield)
				.withTargetGauge(targetGauge)
				.withGaugeWidth(gaugeWidth)
				.withWidthType(widthType)
				.withSpecGravControl(specGravControl)
				.withTrimPct(trimPct)
				.withPrimaryId(primaryId)
				.withUpdateRate(updateRate)
				.withSheetWeight(sheetWeight)
				.withSheetWidth(sheetWidth)
				.withAdjustRules(adjustRules)
				.withExtrusionDeviceStates(extrusionDeviceStates)
				.build();
		
		return state;
	}

	/**
	 * Gets the update rate.
	 * @return the update rate
	 */
	long getUpdateRate() {
		return updateRate;
	}
	
	/**
	 * Sets the update rate.
	 * @param updateRate the update rate
	 */
	void setUpdateRate(int updateRate) {
		this.updateRate = updateRate;
	}
	
	/**
	 * Gets all the blenders on this line.
	 * @return a list of extrusion blenders
	 */
	List<ExtrusionBlender> getLayers() {
		return blenders;
	}
	
	/**
	 * Gets the line name.
	 * @return the line name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Copies the line to a target line.
	 * @param line the target line
	 */
	private void copyFrom(ExtrusionLine line) {
		
		// Copies this line's values into the argument, giving each blender there a new
		// ExtrusionBlender built from this one.
		synchronized (blenders) {
			for (ExtrusionBlender blender : blenders)
				line.addBlender(new ExtrusionBlender(blender));
		}
		line.targetTrhuput = targetTrhuput;
		line.targetPTR = targetPTR;
		line.targetYield = targetYield;
		line.targetGauge = targetGauge;
		line.gaugeWidth = gaugeWidth;
		line.sheetWidth = sheetWidth;
		line.widthType = widthType;
		line.specGravControl = specGravControl;
		line.trimPct = trimPct;
		line.primaryId = primaryId;
		line.updateRate = updateRate;
		line.sheetWeight = sheetWeight;
		line.adjustRules = Arrays.copyOf(adjustRules, adjustRules.length);		
	}

	/**
	 * Gets a copy of this line.
	 * @return a line with the characteristics of this line
	 */
	synchronized ExtrusionLine snapshot() {

		// Blenders and rules are copied while the servers are shared. The latch state carries over
		// so the snapshot acts like the live line.
		ExtrusionLine line = new ExtrusionLine(name);
		copyFrom(line);
		// just link to real objects
		line.dataServer = dataServer;
		line.lineManager = lineManager;
		line.sbServer = sbServer;
		line.locked = locked;
		return line;
	}
	
	/**
	 * Sets the adjustment rule.
	 * @param rule the rule
	 * @param value the rule value
	 */
	void setRule(int rule, int value) {
		adjustRules[rule] = value;
	}
	
	/**
	 * Gets the value for an adjustment rule.
	 * @param rule the rule
	 * @return the value
	 */
	int getRule(int rule) {
		return adjustRules[rule];
	}

	/**
	 * Gets the blender device ids.
	 * @return the device ids as a list
	 */
	List<Short> getDeviceIds() {
	
		List<Short> list = new ArrayList<>();
		for (ExtrusionBlender blender : blenders)
			list.add(blender.getId());
		return list;
	}
	
	/**
	 * Gets the specific gravity for materials for a blender with
	 * an id.
	 * @param id device id
	 * @return an array of specific gravities in thousandths
	 */
	int[] getSpecGravs(short id) {

		// Twelve material slots in thousandths, all 0 when the id is not in the line.
		int[] specGravs = new int[12];
		ExtrusionBlender blender = getBlender(id);
		if (blender != null)
			for (int i = 0; i < specGravs.length; ++i)
				specGravs[i] = blender.getMaterialSG(i);
		return specGravs;
	}
	
	/**
	 * Sets the specific gravities for materials for a blender.
	 * @param id device id
	 * @param specGravs an array of specific gravities in thousandths
	 */
	void setSpecGravs(short id, int[] specGravs) {

		ExtrusionBlender blender = getBlender(id);
		if (blender != null)
			blender.setSpecGravs(specGravs);
	}

	/**
	 * Sets the spec grav control.
	 * @param specGravControl the spec grav control (calculated or set)
	 */
	void setSpecGravControl(byte specGravControl) {
		this.specGravControl = specGravControl;
	}
	
	/**
	 * Gets the spec grav control.
	 * @return the spec grav control (calculated or set)
	 */
	byte getSpecGravControl() {
		return specGravControl;
	}

	/**
	 * Gets the target throughput of the line.
	 * @return the target throughput of the line
	 */
	long getTargetTrhuput() {
		return targetTrhuput;
	}

	/**
	 * Sets the target throughput of the line.
	 * @param targetTrhuput the target throughput of the line
	 */
	public void setTargetThruput(long targetTrhuput) {
		this.targetTrhuput = targetTrhuput;
	}

	/**
	 * Gets the target line speed of the line.
	 * @return the line speed of the line
	 */
	int getTargetLineSpeed() {
		return targetPTR;
	}

	/**
	 * Sets the target line speed of the line.
	 * @param targetPTR the line speed of the line
	 */
	void setTargetLineSpeed(int targetPTR) {
		this.targetPTR = targetPTR;
	}

	/**
	 * Gets the target yield of the line.
	 * @return the target yield of the line
	 */
	double getTargetYield() {
		return targetYield;
	}

	/**
	 * Sets the target yield of the line.
	 * @param targetYield the target yield of the line
	 */
	void setTargetYield(double targetYield) {
		this.targetYield = targetYield;
	}
	
	/**
	 * Gets the target gauge of the line.
	 * @return the target gauge of the line
	 */

	float getTargetGauge() {
		return targetGauge;
	}

	/**
	 * Sets the target gauge of the line and if gauge control is set and
	 * the line has a gauge width, a target gauge and a spec grav,
	 * a yield will be calculated and set.
	 * @param targetGauge the target gauge of the line
	 */
	void setTargetGauge(float targetGauge) {

		this.targetGauge = targetGauge;
		// Acts only once every blender is locked. YIELD_D sends the yield to the line manager;
		// YIELD_X and YIELD_T send it straight to the controlling device.
		if (lineManager.getGaugeControl() && isLocked()) {
			
			double specGrav = getLineSpecificGravity();
			
			if (gaugeWidth > 0 && targetGauge > 0 && specGrav > 0) {
				
				short controllingId = getControllingId();
				long yield = calculateGaugeYield(controllingId);
				
				if (yield > 0) {
					XCMode mode = getLineMode();
					if (mode == XCMode.YIELD_D)
						lineManager.setTargetYield(lineManager.getClientId(), name, yield, "");
					else if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T)
						sbServer.setYield(lineManager.getClientId(), controllingId, yield, "");
				}
			}
		}
	}

	/**
	 * Gets the sheet weight of the line.
	 * @return the sheet weight of the line
	 */
	float getSheetWeight() {
		return sheetWeight;
	}

	/**
	 * Sets the sheet weight of the line and if sheet control is set and the
	 * line is locked, the yield of the line is updated.
	 * @param sheetWeight the sheet weight of the line
	 */
	void setSheetWeight(float sheetWeight) {

		this.sheetWeight = sheetWeight;
		// Needs a controlling device; the yield is recomputed from that device's shadow only while
		// the line is locked.
		if (lineManager.getSheetControl() && getControllingId() > 0) {
			if (isLocked()) {
				G2Blender blender = sbServer.getBlender(getControllingId());
				if (blender != null)
					updateYieldLine(blender.getShadowBlender(), getLineMode());
			}
		}
	}

	/**
	 * Gets the gauge width of the line.
	 * @return the gauge width of the line
	 */
	float getGaugeWidth() {
		return gaugeWidth;
	}

	/**
	 * Sets the gauge width of the line.
	 * @param gaugeWidth the gauge width of the line
	 */
	void setGaugeWidth(float gaugeWidth) {
		this.gaugeWidth = gaugeWidth;
	}
	
	float getSheetWidth() {
		return sheetWidth;
	}
	
	void setSheetWidth(float sheetWidth) {
		this.sheetWidth = sheetWidth;
	}
	
	
	/**
	 * Gets the width type of the line.
	 * @return the width type of the line
	 */
	int getWidthType() {
		return widthType;
	}

	/**
	 * Sets the width type of the line.
	 * @param widthType the width type of the line
	 */
	void setWidthType(int widthType) {
		this.widthType = widthType;
	}

	/**
	 * Trims the target throughput.
	 * @param throughput target blender throughput
	 * @param primaryThroughput throughput used for the primary device adjustment
	 * @param id device id to trim
	 * @return the trimmed throughput
	 */
	double trimThroughput(double throughput, double primaryThroughput, int id) {
		
		// The trim scales a target up by 1 / (1 - trimPct / 100); for the primary device the extra
		// that the whole primaryThroughput would receive is then taken back off. With trimPct 5,
		// 95 becomes 100. If this is the primary and primaryThroughput is 950, a further 50 is
		// subtracted, giving 50.
		double pct = 1.0 - trimPct / 100.0;
		double thruput = throughput / pct;
		if (id == primaryId) 
			thruput -= primaryThroughput / pct - primaryThroughput;
		
		return thruput;
	}
	
	/**
	 * Untrims the target throughput.
	 * @param throughput target blender throughput
	 * @param primaryThroughput throughput used for the primary device adjustment
	 * @param id device id to untrim
	 * @return the untrimmed throughput
	 */
	public double untrimThroughput(double throughput, double primaryThroughput, int id) {
		
		// Exact inverse of trimThroughput for the same trimPct, primaryId and primaryThroughput.
		// The primary adjustment is added back before scaling down. With trimPct 5 and
		// primaryThroughput 950, 50 becomes 100, then 95.
		double pct = 1.0 - trimPct / 100.0;
		if (id == primaryId)
			throughput += primaryThroughput / pct - primaryThroughput;
		
		return throughput * pct;
	}

	/**
	 * Sets trim information.
	 * @param pct trim percent
	 * @param primaryId primary device id - if primary device, the adjustment is
	 * for the trim primary device
	 */
	void setTrimValues(double pct, int primaryId) {
		
		trimPct = pct;
		this.primaryId = primaryId;
		// Clearing the latch makes the next update treat the line as newly locked and resend
		// throughputs with the new trim.
		locked = false;
	}
	
	/**
	 * Gets the trim percent for a line.
	 * @return the trim percent
	 */
	double getTrimPercent() {
		return trimPct;
	}
	
	/**
	 * Gets the trim primary id for a line.
	 * @return the trim primary id
	 */
	int getTrimPrimaryId() {
		return primaryId;
	}
	
	/**
	 * Processes database actions.
	 * @param action database action
	 * @return 0 if successful, -1 otherwise
	 */
	public int databaseActionPerformed(DatabaseAction action) {
		
		int code = action.getDatabaseCode();
		// Code 3 carries a line record, 0 a blender record and 123 a ShadowBlender; any other code
		// is ignored.
		if (code != Database.SHADOWBLENDER && code != 0 && code != 3)
			return -1;
		
		int result = -1;
		if (code == 3) {
						
			result = doLineAction(action);
		}
		else {
			
			if (code != Database.SHADOWBLENDER) 
				result = doBlenderAction(action);
			else {
				ShadowBlender sb = (ShadowBlender)action.getData();
				
				// fix offsets for mgfs...
				if (sb.getDeviceType() == DeviceType.MGF) {
					// MGFs are attached inside layers and are not line members themselves. Their
					// offsets must therefore be refreshed before the contains() check below, which
					// returns early for them.
					for (ExtrusionBlender layer : blenders) {
						if (layer.hasMGF(sb.getId())) {
							short offset = sb.getHopperSetting(11);
							layer.setLayerOffset(sb.getId(), offset);
						}
					}
				}
								
				if (!contains(sb.getId()))
					return -1;
			
				for (ExtrusionBlender blender : blenders) {
					if (blender.getId() != sb.getId())
						continue;
				
					if (blender.databaseActionPerformed(action) == ExtrusionLine.CHANGE)
						result = 0;
					
					// A lock queued by lockDevice while the blender was unsteady completes here
					// once it is steady. The steady rate is sent only if the device does not
					// already report itself locked; the request is cleared in both cases.
					if (blender.isLockPending() && blender.isSteady()) {
						if (!sb.getECStatus().isLocked()) {
							sendThruput(blender, sb.getSteadyRate(), blender.getDownloadId());
							result = 0;
						}
						blender.resetLockRequest();
					}
					break;
				}
				
				// update as blender database has changed...
				XCMode mode = getLineMode();
				if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T
						|| mode == XCMode.YIELD_D) 
					updateYieldLine(sb, mode);
				else
					updateExtrusionLine();
			}
		}
		
		return result;
	}

	/**
	 * Updates an extrusion line.
	 */
	private void updateExtrusionLine() {
		
		// all blenders are in extruder
		if (isLocked() && !locked) {
			
			// isLocked() is computed from the blenders, while the field locked latches the line's
			// own view. Only the transition into all-locked redistributes throughput; the
			// transition out just clears the latch.
			locked = true;
							
			// move blenders to target percent
			boolean allGood = true;
			// Target percents are thousandths of the line throughput: with tt 1000 and percents
			// 600 and 400, the blenders get 600 and 400 before trimming. If any percent is unset
			// nothing is sent, but the line still stays latched.
			double[] targetFigs = new double[blenders.size()];
			double tt = getLineThroughput();
			for (int i = 0; i < blenders.size(); ++i) {
				double ttt = blenders.get(i).getTargetPercent() / 1000.0;
				targetFigs[i] = ttt * tt;
				if (ttt <= 0) {
					allGood = false;
				}
			}
			
			// don't bother if 0% not set up correctly...
			if (allGood) {
				for (int i = 0; i < blenders.size(); ++i) {
					ExtrusionBlender blender = blenders.get(i);
					long d = Math.round(trimThroughput(targetFigs[i], tt, blender.getId()));
					
					sendThruput(blender, d, "");
				}
			}
		}
		else if (!isLocked() && locked) {
			
			locked = false;
		}			
	}
	
	/**
	 * Updates an extrusion line that is updating yield.
	 * @param blender the shadow blender that changed
	 * @param mode the line mode
	 */
	private void updateYieldLine(ShadowBlender blender, XCMode mode) {
		
		// update extrusion speed - even if blender is steady...
		short controllingId = getControllingId();
		String version = null;
		boolean implemented = false;
		if (sbServer != null) {
			version = sbServer.getVersion(controllingId).version;
			implemented = ChipVersion.isCommandImplemented(Mlan.GET_PTR_TARGET, version);
		}
		
		// use the target PTR if the controlling device implements command 61,
		// otherwise the PTR...
		
		if (isLocked() && controllingId > 0 && controllingId < 255
				&& controllingId == blender.getId()) {
			// Target line speed follows only updates from the controlling device itself; ids 0 and
			// 255 or above are ignored. In YIELD_T or YIELD_D with command 61 the device's target
			// PTR is used, otherwise its measured PTR. Nothing is set when the version is unknown.
			if ((mode == XCMode.YIELD_T || mode == XCMode.YIELD_D) && version != null && implemented)
				setTargetLineSpeed(blender.getTargetPTR());
			else if (version != null)
				setTargetLineSpeed(blender.getPTR());
		}
		
		// lockLine is repeated on later updates while the target yield is still 0, for example
		// when PTR was not yet available. Leaving lock clears target speed and yield so the next
		// lock derives them again.
		if (isLocked() && (!locked || getTargetYield() == 0)) {
			locked = true;
			lockLine(controllingId, version, implemented);
		}
		else if (!isLocked() && locked) {
			
			locked = false;
			setTargetLineSpeed(0);
			setTargetYield(0);
		}
		else if (isLocked())
			updateLine(controllingId, version, implemented);
	}

	/**
	 * Calculates a target gauge yield for a controlling device.
	 * @param controllingId controlling device id
	 * @return the target yield
	 */
	private long calculateGaugeYield(short controllingId) {
		
		// A width type other than 0 doubles the width. gaugeWidth 1000, targetGauge 10 and line SG
		// 0.9 give 90. For weight units 0 or 2 this becomes 27.43 and rounds to 27.
		double xaxis = widthType == 0 ? (double)gaugeWidth : (double)gaugeWidth * 2;
		double specGrav = getLineSpecificGravity();
		double yield = xaxis * targetGauge * specGrav / 100.0;
		short units = sbServer.getWeightUnits(controllingId);
		if (units == 0 || units == 2)
			yield /= 3.28084;	// per foot to per meter
		return Math.round(yield);
	}
	
	/**
	 * Calculates a target sheet weight yield for a controlling device.
	 * @param controllingId controlling device id
	 * @return the target yield
	 */
	private long calculateSheetYield(short controllingId) {
		
		// Sheet width is divided by 1000 and the result is scaled by 10 before rounding. Width
		// 1500 and weight 20 give 300, or 91 for weight units 0 or 2 (30 / 3.28084 = 9.144).
		double xaxis = (double)getSheetWidth() / 1000.0;
		double yield = xaxis * getSheetWeight();
		short units = sbServer.getWeightUnits(controllingId);
		if (units == 0 || units == 2)
			yield /= 3.28084;	// per foot to per meter
		return Math.round(yield * 10.0);
	}
	
	/**
	 * Locks an extrusion line with a controlling device.
	 * @param controllingId controlling device id
	 * @param version the controlling device version
	 * @param implemented if the controlling device implemented command 61
	 */
	private void lockLine(short controllingId, String version, boolean implemented) {
		
		XCMode mode = getLineMode();
		// With gauge control in YIELD_D, rule 2 decides whether the line manager gets the yield
		// before (1, the default) or after (0) the per-blender throughputs.
		if (lineManager.getGaugeControl() && mode == XCMode.YIELD_D) {
	
			long yield = calculateGaugeYield(controllingId);
			if (yield > 0) {
				// send to controlling device first if so configured
				if (getRule(2) == 1)
					lineManager.setTargetYield(lineManager.getClientId(), name, yield, "");
				setTargetYield(yield);
			}
			double volume = getTotalVolume();
			double lineTT = getLineThroughput();
			for (ExtrusionBlender blender : blenders) {
				
				double sg = getMachineSG(blender);			
				
				double initP = blender.getTargetPercent() / 1000.0;
				// An unset percent is derived from the blender's share of the volumetric
				// throughput and stored in thousandths, rounded half up. 300 by mass at SG 1.5 in
				// a total volume of 500 gives 0.4, stored as 400. Multiplying back by volume and
				// SG below returns about the blender's current mass throughput.
				if (initP <= 0) {
					initP = getBlenderThroughput(blender) / sg;
					initP /= volume;
									
					blender.setTargetPercent((int)(initP * 1000.0 + 0.5));
				}

				// share out the solids...
				long att = Math.round(trimThroughput(initP * volume * sg, lineTT, blender.getId()));
				sendThruput(blender, att, "");
			}

			if (yield > 0 && getRule(2) == 0) 
				lineManager.setTargetYield(lineManager.getClientId(), name, yield, "");
			return;
		}		
		
		if (lineManager.getSheetControl()) {
			long yield = calculateSheetYield(controllingId);		
			if (yield > 0)
				setTargetYield(yield);
		}
		
		XCMode xc = getBlender(controllingId).getXCMode();
		if (xc == XCMode.YIELD_D ||  xc == XCMode.YIELD_X
				|| xc == XCMode.YIELD_T) {

			// get PTR from the controlling device...
			if (getTargetLineSpeed() == 0) {
				if ((xc == XCMode.YIELD_T || xc == XCMode.YIELD_D) && version != null && implemented)
					setTargetLineSpeed(sbServer.getTargetPTR(controllingId));
				else if (version != null)
					setTargetLineSpeed(sbServer.getPTR(controllingId));
			}

			// fails if PTR not available...
			if (getTargetLineSpeed() > 0) {

				double initialTT = getLineThroughput();
				
				// calculate initial target yield from line's achieved throughput...
				double tt = initialTT;

				// set target yield if not initially set - assume extruding
				// at steady...								
				double ptr;
				if (xc == XCMode.YIELD_X)
					ptr = sbServer.getAvgPTR(controllingId);
				else
					ptr = getTargetLineSpeed();
				// This formula and the one below are inverses. With tt 7200, CPL 10 and PTR 20 the
				// yield is 0.1, and a yield of 0.1 gives back 7200. YIELD_X uses the average PTR,
				// the other modes the target line speed.
				if (getTargetYield() == 0)
					setTargetYield(tt / 36000.0 * sbServer.getCPL(controllingId) / ptr);
				else {

					// In YIELD_D an existing yield is re-sent to the line manager before
					// throughputs are derived from it.
					if (xc == XCMode.YIELD_D) {
						lineManager.setTargetYield(lineManager.getClientId(), name, getTargetYield(), "");
						ptr = getTargetLineSpeed();
					}
					tt = (ptr / sbServer.getCPL(controllingId)) * getTargetYield() * 36000.0;
				}
								
				for (ExtrusionBlender blender : blenders) {
					
					// fix up percent
					double pct = blender.getTargetPercent() / 1000.0;
					// Unset percents, such as those doLineAction clears, are filled from the
					// blender's share of the measured line throughput before the new total is
					// shared out.
					if (pct <= 0) {
						pct = getBlenderThroughput(blender) / initialTT;
						blender.setTargetPercent((int)(pct * 1000.0 + 0.5));
					}
					double att = trimThroughput(pct * tt, tt, blender.getId());	
					
					// MGF_PLUS blenders get only the extended command, and only when their shadow
					// reports an extended yield; otherwise nothing is sent to them.
					if (blender.getDeviceType() == DeviceType.MGF_PLUS) {
						
						ShadowBlender sb = sbServer.getBlender(blender.getId()).getShadowBlender();
						if (sb.getYieldExtended() != 0) {
							sendThruputExtended(blender, att, "");
						}
					}
					else
						sendThruput(blender, Math.round(att), "");
				}			
			}
		}
	}
	
	/**
	 * Updates an extrusion line based on a controlling device.
	 * @param controllingId controlling device id
	 * @param version the controlling device version
	 * @param implemented if the controlling device implemented command 61
	 */
	private void updateLine(short controllingId, String version, boolean implemented) {
		
		XCMode mode = getBlender(controllingId).getXCMode();
		if (lineManager.getGaugeControl() && mode == XCMode.YIELD_D) {
			long yield = calculateGaugeYield(controllingId);	
			// Blenders are re-commanded only when the gauge yield actually differs from the stored
			// target.
			if (yield > 0 && yield != getTargetYield()) {
				
				// move blenders to target percent
				boolean allGood = true;
				double volume = getTotalVolume();
				double[] targetFigs = new double[blenders.size()];
				double[] sgs = new double[blenders.size()];
				for (int i = 0; i < blenders.size(); ++i) {
					
					ExtrusionBlender blender = blenders.get(i);					
					sgs[i] = getMachineSG(blender);
					
					double ttt;
					if (blender.getTargetPercent() == 0)
						ttt = (getBlenderThroughput(blender) / sgs[i]) / volume;
					else
						ttt = blender.getTargetPercent() / 1000.0;
					targetFigs[i] = ttt;
					if (ttt <= 0) 
						allGood = false;
				}
				
				// don't bother if 0% not set up correctly...
				if (allGood) {
					double specGrav = getLineSpecificGravity();
					// Line throughput here is (target speed / CPL) × 3600 × yield. It is turned
					// into volume with the line SG, shared by each blender's volumetric fraction,
					// then converted back to mass with that blender's own SG.
					double ptr20sec = ((double)getTargetLineSpeed() / sbServer.getCPL(controllingId)) * 60.0;
					double tt = ptr20sec * 60.0;
					tt *= yield;
					double volumetricTT = tt / specGrav;
					for (int i = 0; i < blenders.size(); ++i) {
						ExtrusionBlender blender = blenders.get(i);
						double value = targetFigs[i] * volumetricTT;
						value *= sgs[i];
						// act as if blender is locked...
						long att = Math.round(trimThroughput(value, tt, blender.getId()));
						sendThruput(blender, att, "");
					}
				}
				
				setTargetYield(yield);
			}
			return;
		}
		
		if (lineManager.getSheetControl()) {
			long yield = calculateSheetYield(controllingId);				
			if (yield > 0 && yield != getTargetYield())
				setTargetYield(yield);
		}		
		
		// get PTR from the controlling device...
		if (getTargetLineSpeed() == 0) {

			if ((mode == XCMode.YIELD_D || mode == XCMode.YIELD_T) && version != null && implemented)
				setTargetLineSpeed(sbServer.getTargetPTR(controllingId));
			else if (version != null)
					setTargetLineSpeed(sbServer.getPTR(controllingId));
		}
		
		// same as in lockLine, only if PTR is available
		if (getTargetLineSpeed() > 0 && getTargetYield() == 0) {
				
			int ptr;
			if (mode == XCMode.YIELD_X)
				ptr = sbServer.getAvgPTR(controllingId);
			else
				ptr = getTargetLineSpeed();
			double tt = getLineThroughput();
			setTargetYield(tt / 36000.0 * sbServer.getCPL(controllingId) / ptr);
		}
		
		// for pumped blenders see if throughput has changed and if so,
		// adjust the targets accordingly
		if (mode == XCMode.YIELD_X && blenders.size() > 1) {
			
			// For pumped lines with more than one blender, the target throughput is recomputed
			// from the average PTR on each update. It is resent only when it differs from the
			// measured line throughput.
			long tt = getLineThroughput();
			int cpl = sbServer.getCPL(controllingId);
			int ptr = sbServer.getAvgPTR(controllingId);				
			long targetThroughput = Math.round(getTargetYield() * ptr * 36000 / cpl);
			if (targetThroughput > 0 && tt != targetThroughput) {
				for (ExtrusionBlender layer : blenders) {
					
					double pct = layer.getTargetPercent() / 1000.0;
					long att = Math.round(trimThroughput(pct * targetThroughput, targetThroughput, layer.getId()));
					sendThruput(layer, att, "");
				}
			}
		}
	}

	/**
	 * Processes an extrusion line action.
	 * @param action an extrusion line action.
	 * @return 0 if successful, -1 otherwise
	 */
	private int doLineAction(DatabaseAction action) {
		
		if (action.getMethod() != DatabaseMethod.WRITE
				&& action.getMethod() != DatabaseMethod.UPDATE)
			return -1;
		
		LineKey key = (LineKey)action.getKey();
		if (!key.getName().equals(name))
			return -1;
		
		int result = -1;
		LineData data = (LineData)action.getData();
					
		// first see if we have blenders to add...
		for (int i = 0; i < 12; ++i) {
			
			// Slot ids outside 0 to 254 are skipped. A blender already in the line makes addDevice
			// return false, which does not count as a change.
			if (data.getId(i) < 0 || data.getId(i) > 254)
				continue;
				
			// add blender, if failed, blender already exists...
			if (addDevice(data.getId(i)))
				result = ExtrusionLine.CHANGE;
		}
		
		// now see if we have to remove any blenders...
		synchronized (blenders) {
			// Vector locks single calls but not iteration, so removal holds the list's monitor for
			// the whole pass. A blender is kept if its id appears in any of the 12 slots.
			for (Iterator<ExtrusionBlender> iter = blenders.iterator(); iter.hasNext();) {
				ExtrusionBlender blender = iter.next();
				boolean found = false;
				for (int j = 0; j < 12; ++j) {
					if (blender.getId() == data.getId(j)) {
						found = true;
						break;
					}
				}
			
				// remove blender from line
				if (!found) {
					System.out.println("Removing ID#" + blender.getId());
					iter.remove();
					result = ExtrusionLine.CHANGE;
				}
			}
		}
		
		setSpecGravControl(data.getSpecificGravity());
		setWidthType(data.getWidthType());	
		setRule(0, data.getRule(0));
		setRule(1, data.getRule(1));
		setRule(2, data.getRule(2));
		
		if (updateRate != data.getUpdateRate())
			updateRate = data.getUpdateRate();
		
		// All target percents are cleared so lockLine and updateLine rebuild them from measured
		// throughputs for the new line layout.
		for (ExtrusionBlender ob : blenders)
			ob.setTargetPercent(0);
		
		return result;
	}
	
	/**
	 * Processes a blender action.  Handles adding a new blender to the line.
	 * Spec Gravs are checked for blenders added to the line.
	 * @param dba a blender action
	 * @return 0 if a change occurred, -1 otherwise. 
	 */
	private int doBlenderAction(DatabaseAction dba) {

		if (dba.getMethod() != DatabaseMethod.WRITE
				&& dba.getMethod() != DatabaseMethod.UPDATE)
			return -1;

		int result = -1;
		BlenderKey key = (BlenderKey)dba.getKey();
		BlenderData data = (BlenderData)dba.getData();
		ExtrusionBlender blender = getBlender(key.getId());
		if (blender != null) {
			
			// need to check if we have to remove...
			if (data.getState() == DeviceState.DISABLED) {

				System.out.println("Removing ID#" + key.getId());
				removeBlender(key.getId());	
				result = ExtrusionLine.CHANGE;
			}
			else {
							
				int[] specGravs = new int[12];
				
				// fixup spec grav
				for (int i = 0; i < specGravs.length; ++i) {
					// Empty and HOPPER entries always end with SG 0; a failed material lookup also
					// leaves 0.
					String s = data.getMatCode(i).trim();
					// empty and hopper entries get a spec grav of 0
					boolean isStatic = (s.isEmpty() || s.toUpperCase().startsWith("HOPPER")); 
					
					if (blender.getMaterialSG(i) > 0 && isStatic) 
						specGravs[i] = 0;							
					else if (!isStatic) {
						GeneralMaterialKey gmk =  new GeneralMaterialKey(s);
						GeneralMaterialData gmd = new GeneralMaterialData();
						if (dataServer.processRequest(lineManager.getClientId(), 2, 
								DatabaseMethod.GET, gmk, gmd, false) == 0)
							specGravs[i] = gmd.getSpecificGravity();
					}
					else
						specGravs[i] = 0;
				}
				
				blender.setSpecGravs(specGravs);
			}
		}
		// new blender
		else if (data.getState() != DeviceState.DISABLED){
			// A blender not yet in this line is added only if the stored line record lists it. A
			// repeated id in the record is harmless because addDevice rejects duplicates.
			LineKey lk = new LineKey(name);
			LineData ld = new LineData();
			if (dataServer.processRequest(lineManager.getClientId(), 
					3, DatabaseMethod.GET, lk, ld, false) == 0) {
				// only add if the line contains the device
				for (int i = 0; i < 12; ++i) {
					
					if (ld.getId(i) == key.getId()) {
						addDevice(key.getId());
						result = ExtrusionLine.CHANGE;
					}
				}
			}
		}
			
		return result;
	}
	
	/**
	 * Sends an extended thruput command to a blender.
	 * @param blender blender to send command to
	 * @param thruput target throughput in desired units
	 * @param id download id for broadcast
	 */
	private void sendThruputExtended(ExtrusionBlender blender, double thruput, String id) {
		
		// Same offset scaling as sendThruput, applied to the extended command.
		int offset = blender.getLayerOffset();
		// need to account for pumped layers...
		if (blender.needsOffsetAdjustment() && offset > 0)
			thruput = Math.round(thruput * (1.0 - ((double)offset / 10000.0)));
		
		sbServer.sendThruputExtended(lineManager.getClientId(), blender.getId(), thruput, id);
	}
	
	/**
	 * Sends a force thruput command to a blender.
	 * @param blender blender to send command to
	 * @param thruput target throughput in desired units
	 * @param id download id for broadcast
	 */
	private void sendThruput(ExtrusionBlender blender, long thruput, String id) {
					
		// The offset is in hundredths of a percent: 500 scales by 0.95, so 1000 becomes 950.
		// getBlenderThroughput and getLayerTargetThroughput divide by the same factor to undo
		// this.
		int offset = blender.getLayerOffset();
		// need to account for pumped layers...
		if (blender.needsOffsetAdjustment() && offset > 0)
			thruput = Math.round(thruput * (1.0 - ((double)offset / 10000.0)));
		
		sbServer.sendThruput(lineManager.getClientId(), blender.getId(), thruput, id);					
	}
	
	/**
	 * Locks a blender. 
	 * @param id the id of the blender to lock
	 * @param downloadId download id
	 */	
	void lockDevice(short id, String downloadId) {
			
		ExtrusionBlender blender = getBlender(id);
		if (blender != null && !blender.isLocked() && !blender.isLockPending()) {

			// A steady blender gets its steady rate at once; otherwise the request waits until
			// databaseActionPerformed sees it steady. Blenders already locked or pending are left
			// alone.
			if (blender.isSteady())
				sendThruput(blender, sbServer.getSteadyRate(id), downloadId);
			else
				blender.queueLockRequest(downloadId);
		}
	}
	
	/**
	 * Unlocks a blender.  A thruput of 0 is always sent.
	 * @param id the id of the blender to unlock
	 * @param downloadId download id
	 */	
	void unlockDevice(short id, String downloadId) {
		
		ExtrusionBlender blender = getBlender(id);
		if (blender != null && blender.isLocked()) {
			blender.queueUnlockRequest();
			// send a thruput of 0...
			sendThruput(blender, 0, downloadId);
		}
	}

	/**
	 * Gets the target percent for a blender.
	 * @param id blender id
	 * @return the target percent for a blender
	 */
	public int getTargetPercent(short id) {
		
		ExtrusionBlender blender = getBlender(id);
		if (blender != null)
			return blender.getTargetPercent();
		return 0;
	}

	/**
	 * Sets the target percent for a blender.
	 * @param id blender id
	 * @param targetPercent the target percent for a blender
	 */
	void setTargetPercent(short id, int targetPercent) {
		
		ExtrusionBlender blender = getBlender(id);
		if (blender != null)
			blender.setTargetPercent(targetPercent);
	}

	/**
	 * Sets the offset for a blender.
	 * @param id blender id
	 * @param layerOffset the offset for a blender
	 */
	void setLayerOffset(short id, int layerOffset) {
		
		ExtrusionBlender blender = getBlender(id);
		if (blender != null)
			blender.setLayerOffset(layerOffset);
	}
	
	/**
	 * Gets the offset for a blender.
	 * @param id blender id
	 * @return the offset for a blender
	 */
	public int getLayerOffset(short id) {
		
		ExtrusionBlender blender = getBlender(id);
		if (blender != null)
			return blender.getLayerOffset();
		return 0;
	}
	
	/**
	 * Finds an MGF device in the line.
	 * @param id the MGF device id
	 * @return the MGF ExtrusionBlender if so contained in the line, null otherwise
	 */
	private ExtrusionBlender findMGF(short id) {
		
		for (ExtrusionBlender layer : blenders) {
			
			ExtrusionBlender mgf = layer.findMGF(id);
			if (mgf != null)
				return mgf;
		}
		return null;
	}
	
	/**
	 * Adjusts the layer offsets.
	 * @param dnsId the remote client id associated with this server
	 * @param ids layer ids
	 * @param layerOffsets layer offsets in 100ths of a percent
	 * @param downloadIds download ids
	 * @return false if a device is not in the line or an offset could not be
	 * sent, true otherwise 
	 */
	boolean sendLayerOffsets(RemoteClientId dnsId, short[] ids, int[] layerOffsets, String[] downloadIds) {
		
		// ids, layerOffsets and downloadIds are parallel and must be at least ids.length long. The
		// loop stops at the first failure; offsets sent before it stay applied. Ids not found as
		// layers are looked up among attached MGFs.
		for (int i = 0; i < ids.length; ++i) {
			
			short id = ids[i];
			int offset = layerOffsets[i];
			String downloadId = downloadIds[i];
			
			ExtrusionBlender blender = getBlender(id);
			if (blender == null)
				blender = findMGF(id);
			if (blender != null) {
				
				// send command to update offset...
				if (!sbServer.sendOffset(dnsId, id, offset, downloadId))
					return false;
				// The local offset changes only after the device accepted it.
				blender.setLayerOffset(offset);
				continue;
			}	
			G2Server.err.println("ID #" + id + " is not in Line!");
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the machine spec grav for a layer.
	 * @param id unique device id
	 * @return the machine spec grav for a layer
	 */
	int getLayerSG(short id) {
					
		ExtrusionBlender layer = getBlender(id);
		if (layer != null)
			return layer.getMachineSG();
		return 0;
	}

	/**
	 * Sets the machine spec grav for a layer.
	 * @param id unique device id
	 * @param sg the machine spec grav for a layer
	 */
	void setLayerSG(short id, int sg) {
		
		ExtrusionBlender layer = getBlender(id);
		if (layer != null)
			layer.setMachineSG(sg);
	}
	
	/**
	 * Gets the controlling id for a line.
	 * @return the controlling id
	 */
	short getControllingId() {
		
		// 0 means no controlling device; otherwise the first blender in a yield mode controls the
		// line.
		XCMode mode = getLineMode();
		if (mode == XCMode.MULTIPLICITY || mode == XCMode.OFF
				|| mode == XCMode.RATE)
			return 0;
	
		for (ExtrusionBlender blender : blenders)
			if (blender.getXCMode() == XCMode.YIELD_D || blender.getXCMode() == XCMode.YIELD_X
					|| blender.getXCMode() == XCMode.YIELD_T)
				return blender.getId();
		
		return 0;
	}
	
	/**
	 * Gets the lock state of the line.  The line is locked if
	 * all components are locked.
	 * @return true if locked, false otherwise
	 */
	public boolean isLocked() {
			
		// if one is not locked, line is not locked
		for (ExtrusionBlender blender : blenders) {
			
			// An empty line counts as locked.
			if (!blender.isLocked()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the thruput for a blender that may be in pumped control.
	 * @param blender ExtrusionBlender
	 * @return the thruput for a blender taking into account if in pumped control
	 */
	private long getBlenderThroughput(ExtrusionBlender blender) {
		
		long thruput = 0;
		// Control mode 1 reads the current throughput; any other mode reads the steady rate.
		if (blender.getControlMode() == 1)
			thruput = sbServer.getThruput(blender.getId());
		else 
			thruput = sbServer.getSteadyRate(blender.getId());
		
		// need to account for pumped layers...
		int offset = blender.getLayerOffset();
		// Undoes the offset reduction applied when sending: with offset 500, 950 reads back as
		// 1000.
		if (blender.needsOffsetAdjustment() && offset > 0)
			thruput = Math.round(thruput / (1.0 - ((double)offset / 10000.0)));
		
		return thruput;
	}
	
	/**
	 * Gets the actual layer throughput.
	 * @param id layer id
	 * @return the actual throughput
	 */
	long getLayerThroughput(short id) {
				
		ExtrusionBlender layer = getBlender(id);
		if (layer != null) 
			return getBlenderThroughput(layer);
		
		return 0;
	}
	
	/**
	 * Gets the target layer throughput.
	 * @param id layer id
	 * @return the target throughput
	 */
	long getLayerTargetThroughput(short id) {
		
		long tt = sbServer.getTargetThruput(id);
		
		// need to account for pumped layers...
		int offset = getLayerOffset(id);
		if (offset > 0 && layerNeedsOffsetAdjustment(id)) 
			tt = Math.round(tt / (1.0 - ((double)offset / 10000.0)));
			
		return tt;
	}
	
	/**
	 * Gets whether a layer needs an offset adjustment.
	 * @param id layer id
	 * @return true if a layer requires its offset, false otherwise
	 */
	boolean layerNeedsOffsetAdjustment(short id) {
			
		ExtrusionBlender layer = getBlender(id);
		return layer != null && layer.needsOffsetAdjustment();
	}
	
	/**
	 * Gets the overall spec grav of the line.
	 * @return the overall spec grav of the line taking account the
	 * throughput of the blenders (and layer offsets if pumped)
	 */
	double getLineSpecificGravity() {
		
		double solution = 0.0;
		
		MaterialType[] types = new MaterialType[12];
		int[] settings = new int[types.length];
		double[] percentages = new double[types.length];
		double[] sgs = new double[blenders.size()];
		
		double totalTT = 0;
		double[] lbpf = new double[blenders.size()];
		Arrays.fill(lbpf, 0);

		// get throughputs and spec grav info, taking into account pumped blenders...
		for (int i = 0; i < blenders.size(); ++i) {
			
			ExtrusionBlender blender = blenders.get(i);
			// A negative FUL skips the blender: its sgs and lbpf entries stay 0, so it adds
			// nothing to the line SG.
			int ful = sbServer.getParameter(blender.getId(), "FUL");
			if (ful < 0) 
				continue;					
			
			BlenderKey bc = new BlenderKey(blender.getId());
			BlenderData bd = new BlenderData();
			if (dataServer.processRequest(lineManager.getClientId(), 
					0, DatabaseMethod.GET, bc, bd, false) == 0) {
						
				// if line is not controlling spec grav, it's calculated from the blender
				if (specGravControl == 0) {
					// get result...
					sbServer.getSettings(blender.getId(), types, settings);
					// copy into percentages array and get percentages...
					Arrays.fill(percentages, 0);
					Util.getPercentOfComponent(settings, types, percentages);
					
					// calculate...
					double divisor = 0;
					// FUL appears in every term of the divisor and again in the numerator below,
					// so it cancels. The blender SG is 1 / Σ(percentages[j] / sg). A material with
					// no recorded SG counts as 1.0. Two materials at 0.5 each, with SGs 1.0 and
					// 2.0, give 1 / (0.5 + 0.25) ≈ 1.333.
					for (int j = 0; j < 12; ++j) {
						
						if (bd.hasMatCode(j)) { 
							double sg = 1;
							if (blender.getMaterialSG(j) != 0)
								sg = (double)blender.getMaterialSG(j) / 1000.0;
							// rule of mixtures: sum of percent over spec grav,
							// scaled by FUL
							divisor += percentages[j] * (double)ful / sg / 10.0;
						}
					}
					
					// see note above...
					if (divisor != 0)
						sgs[i] = (double)ful / divisor / 10.0;
				}
				else {
					
					sgs[i] = (double)blender.getMachineSG() / 1000.0;
				}
				
				
				// take care of machine throughput
				if (sgs[i] != 0) {
					
					lbpf[i] = getBlenderThroughput(blender) / sgs[i];
					totalTT += lbpf[i];
				}				
			}
		}
		
		// Each blender's SG is weighted by its target percent (thousandths, 1000 being the whole
		// line). When the percent is unset, its share of the total volumetric throughput is used
		// instead. If no blender gave a usable SG, totalTT is 0 and the result is 0.
		for (int i = 0; i < blenders.size(); ++i) {
			
			ExtrusionBlender blender = blenders.get(i);
			double ttt = 0;
			if (totalTT != 0) {
				if (blender.getTargetPercent() > 0)
					ttt = blender.getTargetPercent() / 1000.0;
				else
					ttt = lbpf[i] / totalTT;
			}
			solution += ttt * sgs[i];
		}
				
		// Rounded to three decimals with Math.rint, so exact halves go to the even value.
		return Math.rint(solution * 1000.0) / 1000.0;
	}
	
	/**
	 * Calculates the machine spec grav for a blender.  This is independent of how
	 * the line's spec grav is calculated.
	 * @param blender extrusion blender
	 * @return the machine spec grav for a blender
	 */
	double calcMachineSG(ExtrusionBlender blender) {
		
		BlenderKey bc = new BlenderKey(blender.getId());
		BlenderData bd = new BlenderData();
		if (dataServer.processRequest(lineManager.getClientId(), 0,
				DatabaseMethod.GET, bc, bd, false) == 0) {
			
			int sum = sbServer.getParameter(blender.getId(), "FUL");
			// Returns 0 if FUL is unavailable or no material has a code. Unlike the line SG, the
			// materials come from the stored blender record rather than from live device settings.
			if (sum == -1) return 0;
			
			MaterialType[] types = new MaterialType[12];
			int[] settings = new int[types.length];
			for (int i = 0; i < types.length; ++i) {
				types[i] = bd.getMatType(i);
				settings[i] = bd.getMatSetting(i);
			}
			
			// get percentages...
			double[] percentages = new double[types.length];
			Arrays.fill(percentages, 0);
			Util.getPercentOfComponent(settings, types, percentages);
			
			// calculate...
			double divisor = 0;
			for (int j = 0; j < 12; ++j) {

				if (bd.hasMatCode(j)) { 
					double sg = 1;
					if (blender.getMaterialSG(j) != 0)
						sg = (double)blender.getMaterialSG(j) / 1000.0;

					divisor += percentages[j] * (double)sum / sg / 10.0;
				}
			}
			
			if (divisor != 0)
				return (double)sum / divisor / 10.0;
		}
		return 0;
	}
	
	private double getMachineSG(ExtrusionBlender blender) {
		
		if (specGravControl == 0)
			return calcMachineSG(blender);
		// machine SG entered directly...
		return (double)blender.getMachineSG() / 1000.0;
	}
	
	/**
	 * Gets the machine spec grav for a layer.
	 * @param id device id
	 * @return the machine spec grav 
	 */
	double getMachineSG(short id) {
		
		ExtrusionBlender layer = getBlender(id);
		if (layer != null)
			return getMachineSG(layer);
		// Ids not in the line give 1, a neutral divisor.
		return 1;
	}
	
	/**
	 * Gets the total volumetric throughput for a line.
	 * @return the total volumetric throughput taking into account the
	 * throughputs of pumped blenders
	 */
	long getTotalVolume() {
				
		long totalVol = 0;
		for (ExtrusionBlender layer : blenders) {
			
			double sg = getMachineSG(layer);	
			
			long tt = getBlenderThroughput(layer);
			// The running sum is truncated to a whole number after each blender is added.
			totalVol += tt / sg;
		}

		return totalVol;
	}
	
	/**
	 * Gets the total throughput for a line.
	 * @return the total throughput taking into account the
	 * throughputs of pumped blenders
	 */
	long getLineThroughput() {
		
		long lineThroughput = 0;
		for (ExtrusionBlender layer : blenders)
			lineThroughput += getBlenderThroughput(layer);
		
		return lineThroughput;
	}
	
	/**
	 * Gets the overall XCMode for this line.
	 * @return MULTIPLICITY if more than one device is in some yield mode, the
	 * yield mode if only one device is in a yield mode, EXTRUSION if no device
	 * is in a yield mode and at least one is in EXTRUSION, OFF otherwise
	 * @see XCMode
	 */
	XCMode getLineMode() {
		
		// An empty line, or one with neither yield nor extrusion blenders, gives OFF.
		int yieldModes = 0;
		int extrusions = 0;
		XCMode lastMode = XCMode.OFF;
		for (ExtrusionBlender blender : blenders) {
			XCMode mode = blender.getXCMode();
			if (mode == XCMode.YIELD_D || mode == XCMode.YIELD_X
					|| mode == XCMode.YIELD_T) {
				lastMode = mode;
				++yieldModes;
			}
			else if (mode == XCMode.EXTRUSION)
				++extrusions;
		}
		
		// With exactly one blender in a yield mode, lastMode holds that mode.
		if (yieldModes > 1)
			return XCMode.MULTIPLICITY;
		// no yield mode found, but some devices in extrusion
		if (lastMode == XCMode.OFF && extrusions > 0) {
			return XCMode.EXTRUSION;
		}
		return lastMode;		
	}
	
	/**
	 * Returns whether an ExtrusionBlender is already in the line.
	 * @param id unique device id
	 * @return true if so contained, false otherwise
	 */
	private boolean contains(int id) {
		
		return getBlender(id) != null;
	}
	
	/**
	 * Gets an ExtrusionBlender in the line.
	 * @param id unique device id
	 * @return an ExtrusionBlender in the line or null if not found
	 */
	private ExtrusionBlender getBlender(int id) {
		
		for (ExtrusionBlender blender : blenders) 
			if (blender.getId() == id)
				return blender;
		
		return null;
	}
	
	/**
	 * Adds a blender to the line.
	 * @param blender the blender to add
	 */
	private void addBlender(ExtrusionBlender blender) {
		synchronized(blenders) {
			blenders.add(blender);
		}
	}
	
	/**
	 * Adds a device to the line.
	 * @param id the unique device id
	 * @return true if the device was added, false if the device already
	 * exists or could not be added
	 */
	boolean addDevice(short id) {
		
		// check if already exists
		if (contains(id)) return false;
		System.out.println("Adding ID #" + id);
		
		RemoteClientId dnsId = lineManager.getClientId();
		
		BlenderKey bc = new BlenderKey(id);
		BlenderData bd = new BlenderData();
		
		int result = dataServer.processRequest(dnsId, 0, 
				DatabaseMethod.GET, bc, bd, false);
		
		// Unreadable or disabled devices are not added.
		if (result != 0 || bd.getState() == DeviceState.DISABLED)
			return false;
		
		BlenderData copy = bd.copy();
		
		// see if we have a LIW gravimetric connected
		if (bd.getDeviceType().isLIW()) {
			
			// get id...
			short gid = bd.getLiwAlternate();
			// For a LIW device with an alternate, materials come from the alternate's record. If
			// that record is missing or disabled, the device is not added at all. The device type
			// and MGFs still come from the device's own record.
			if (gid > 0) {
				
				BlenderKey gk = new BlenderKey(gid);
				BlenderData gd = new BlenderData();
				
				result = dataServer.processRequest(dnsId, 0, 
						DatabaseMethod.GET, gk, gd, false);
				
				if (result != 0 || gd.getState() == DeviceState.DISABLED)
					return false;
				// use the gravimetric's material info
				copy.copyFrom(gd);
			}
		}
		
		// SGs are in thousandths; empty and HOPPER entries, and failed lookups, keep 0.
		int[] specGravs = new int[12];
		for (int i = 0; i < specGravs.length; ++i) {		// default is spec grav of 0
			String s = copy.getMatCode(i).trim();
			// empty and hopper entries keep a spec grav of 0
			boolean isStatic = (s.isEmpty() || s.toUpperCase().startsWith("HOPPER")); 
			if (!isStatic) {
				GeneralMaterialKey gmk =  new GeneralMaterialKey(s);
				GeneralMaterialData gmd = new GeneralMaterialData();
				result = dataServer.processRequest(dnsId, 2, 
						DatabaseMethod.GET, gmk, gmd, false);
				if (result == 0)
					specGravs[i] = gmd.getSpecificGravity();
			}
		}
		ExtrusionBlender blender = new ExtrusionBlender(id, bd.getDeviceType(), specGravs);
		
		// now deal with any MGFS...
		for (Short mid : bd.getMgfIds())
			blender.attachMGF(mid);
		
		// The shadow is broadcast only when a field changes, so a blender that is already polled
		// passes its XC mode and state to a new layer here.
		G2Blender g2b = sbServer.getBlender(id);
		if (g2b != null)
			blender.databaseActionPerformed(new DatabaseAction(Database.SHADOWBLENDER, DatabaseMethod.ACTION, new ActionKey(), g2b.getShadowBlender()));
				
		addBlender(blender);
		return true;
	}
	
	/**
	 * Removes a blender from the line.
	 * @param id the unique device id
	 */
	private void removeBlender(short id) {
		synchronized(blenders) {
			for (Iterator<ExtrusionBlender> iter = blenders.iterator(); iter.hasNext();) {

				ExtrusionBlender layer = iter.next();
				if (layer.getId() == id) {	
					iter.remove();
					return;
				}
			}
		}		
	}
}
