/*
 * Read-only view over a material usage key and its data, exposing fields from both through
 * getters. Start time, material code, id and tag type come from the key; usage, stop time and tag
 * value come from the data.
 */
package dac.reports;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;

class MaterialUsageRecord {
	private final MaterialUsageKey key;
	private final MaterialUsageData data;
	
	MaterialUsageRecord(MaterialUsageKey key, MaterialUsageData data) {
		this.key = key;
		this.data = data;
	}

	public final long getStartTime() {
		return key.getStartTime();
	}

	public final String getMatCode() {
		return key.getMatCode();
	}

	public final short getId() {
		return key.getId();
	}
	
	public final short getTagType() {
		return key.getTagType();
	}

	public final long getMatUsage() {
		return data.getMatUsage();
	}

	public final long getStopTime() {
		return data.getStopTime();
	}

	public final String getTagValue() {
		return data.getTagValue();
	}
}
