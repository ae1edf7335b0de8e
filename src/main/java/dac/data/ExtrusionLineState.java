package dac.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of one line's settings, created only through Builder (see getBuilder). Fields
 * left unset on the builder keep Java defaults: zero, false or null.
 */
public class ExtrusionLineState implements Serializable {

	private final int updateRate;
	private final byte specGravControl;
	private final long targetTrhuput;
	private final String name;
	private final int[] adjustRules;
	private final int widthType;
	private final float gaugeWidth;
	private final float targetGauge;
	private final double trimPct;
	private final int targetPTR;
	private final double targetYield;
	private final float sheetWeight;
	private final float sheetWidth;
	private final int primaryId;
	private final List<ExtrusionDeviceState> blenders;

	private ExtrusionLineState(Builder builder) {
		this.name = builder.name;
		this.targetTrhuput = builder.targetTrhuput;
		this.targetPTR = builder.targetPTR;
		this.targetYield = builder.targetYield;
		this.targetGauge = builder.targetGauge;
		this.gaugeWidth = builder.gaugeWidth;
		this.widthType = builder.widthType;
		this.specGravControl = builder.specGravControl;
		this.trimPct = builder.trimPct;
		this.primaryId = builder.primaryId;
		this.updateRate = builder.updateRate;
		this.sheetWidth = builder.sheetWidth;
		this.sheetWeight = builder.sheetWeight;
		this.adjustRules = builder.adjustRules;
		// Only as immutable as the builder made it: adjustRules is a copy of the caller's array,
		// and blenders is an unmodifiable view over the caller's list.
		this.blenders = builder.blenders;

	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the targetTrhuput
	 */
	public long getTargetTrhuput() {
		return targetTrhuput;
	}

	/**
	 * @return the targetYield
	 */
	public double getTargetYield() {
		return targetYield;
	}

	/**
	 * @return the targetPTR
	 */
	public int getTargetLineSpeed() {
		// Returns the value set by withTargetPTR under a different name.
		return targetPTR;
	}

	/**
	 * @return the targetGauge
	 */
	public float getTargetGauge() {
		return targetGauge;
	}

	/**
	 * @return the gaugeWidth
	 */
	public float getGaugeWidth() {
		return gaugeWidth;
	}

	/**
	 * @return the widthType
	 */
	public int getWidthType() {
		return widthType;
	}

	/**
	 * @return the specGravControl
	 */
	public byte getSpecGravControl() {
		return specGravControl;
	}

	/**
	 * @return the trimPct
	 */
	public double getTrimPercent() {
		return trimPct;
	}

	/**
	 * @return the primaryId
	 */
	public int getTrimPrimaryId() {
		// Returns the value set by withPrimaryId.
		return primaryId;
	}

	/**
	 * @return the sheetWidth
	 */
	public float getSheetWidth() {
		return sheetWidth;
	}

	/**
	 * @return the sheetWeight
	 */
	public float getSheetWeight() {
		return sheetWeight;
	}

	/**
	 * @return the blenders
	 */
	public List<ExtrusionDeviceState> getDevices() {
		return blenders;
	}

	/**
	 * @return device if the device in device list or null if not present
	 */
	public ExtrusionDeviceState getDeviceState(short id) {
		// Linear scan that returns the first device with a matching id. If
		// withExtrusionDeviceStates was never called, blenders is null and this loop throws
		// NullPointerException.
		for (ExtrusionDeviceState extrusionDeviceState : blenders) {
			if (extrusionDeviceState.getId() == id)
				return extrusionDeviceState;
		}
		// Also reached when the device list is empty.
		return null;
	}

	/**
	 * Builder
	 */
	public static final class Builder {
		private  String name;
		private  long targetTrhuput;
		private  double targetYield;
		private  int targetPTR;
		private  float targetGauge;
		private  float gaugeWidth;
		private  int widthType;
		private  byte specGravControl;
		private  double trimPct;
		private int primaryId;
		private int updateRate;
		private float sheetWidth;
		private float sheetWeight;
		private int[] adjustRules;
		private List<ExtrusionDeviceState> blenders;

		/**
		 * Private, so instances come only from ExtrusionLineState.getBuilder().
		 */
		private Builder()
		{
			
		}

		/**
		 * name
		 * 
		 * @param name
		 * @return
		 */
		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * targetTrhuput
		 * 
		 * @param targetTrhuput
		 * @return
		 */
		public Builder withTargetThruput(long targetTrhuput) {
			this.targetTrhuput = targetTrhuput;
			return this;
		}

		/**
		 * targetPTR
		 * 
		 * @param targetPTR
		 * @return
		 */
		public Builder withTargetPTR(int targetPTR) {
			this.targetPTR = targetPTR;
			return this;
		}

		/**
		 * targetYield
		 * 
		 * @param targetYield
		 * @return
		 */
		public Builder withTargetYield(double targetYield) {
			this.targetYield = targetYield;
			return this;
		}

		/**
		 * targetGauge
		 * 
		 * @param targetGauge
		 * @return
		 */
		public Builder withTargetGauge(float targetGauge) {
			this.targetGauge = targetGauge;
			return this;
		}

		/**
		 * gaugeWidth
		 * 
		 * @param gaugeWidth
		 * @return
		 */
		public Builder withGaugeWidth(float gaugeWidth) {
			this.gaugeWidth = gaugeWidth;
			return this;
		}

		/**
		 * widthType
		 * 
		 * @param widthType
		 * @return
		 */
		public Builder withWidthType(int widthType) {
			this.widthType = widthType;
			return this;
		}

		/**
		 * specGravControl
		 * 
		 * @param specGravControl
		 * @return
		 */
		public Builder withSpecGravControl(byte specGravControl) {
			this.specGravControl = specGravControl;
			return this;
		}

		/**
		 * trimPct
		 * 
		 * @param trimPct
		 * @return
		 */
		public Builder withTrimPct(double trimPct) {
			this.trimPct = trimPct;
			return this;
		}

		/**
		 * primaryId
		 * 
		 * @param primaryId
		 * @return
		 */
		public Builder withPrimaryId(int primaryId) {
			this.primaryId = primaryId;
			return this;
		}

		/**
		 * updateRate
		 * 
		 * @param updateRate
		 * @return
		 */
		public Builder withUpdateRate(int updateRate) {
			this.updateRate = updateRate;
			return this;
		}

		/**
		 * sheetWidth
		 * 
		 * @param sheetWidth
		 * @return
		 */
		public Builder withSheetWidth(float sheetWidth) {
			this.sheetWidth = sheetWidth;
			return this;
		}

		/**
		 * sheetWeight
		 * 
		 * @param sheetWeight
		 * @return
		 */
		public Builder withSheetWeight(float sheetWeight) {
			this.sheetWeight = sheetWeight;
			return this;
		}

		/**
		 * Set Adjust Rules
		 * 
		 * @param adjustRules
		 *            integers per adjustment type
		 * @return
		 */
		public Builder withAdjustRules(int[] adjustRules) {
			// Copied, so later edits to the caller's array do not change the built state. A null
			// array throws NullPointerException.
			this.adjustRules = Arrays.copyOf(adjustRules, adjustRules.length);
			return this;
		}

		/**
		 * ExtrusionDeviceStates
		 * 
		 * @param blenders
		 * @return
		 */
		public Builder withExtrusionDeviceStates(List<ExtrusionDeviceState> blenders) {
			// Wraps rather than copies. Changes the caller later makes to the list still show
			// through getDevices, but getDevices callers cannot modify it. A null list throws
			// NullPointerException.
			this.blenders = Collections.unmodifiableList(blenders);
			return this;
		}

		/**
		 * Creates the ExtrusionLineState
		 * 
		 * @return
		 */
		public ExtrusionLineState build() {
			// Each build reads the builder's current fields, so states built from one builder
			// share the same adjustRules array.
			return new ExtrusionLineState(this);
		}
	}

	public static Builder getBuilder() {
		return new Builder();
	}

}
