/*
 * Holds one layer's thruput, specific gravity and total volume, and derives the layer's volume
 * percentage for display; it returns 0 until the caller sets a nonzero SG and total volume.
 */
package dac.screens.yield;

class PercentYieldTag {

	private double layerThruput;
	private double layerSG;
	private double totalVol;
	private final short layerId;

	PercentYieldTag(LineDevice layer) {
		this.layerId = layer.getId();
		setThruput(layer.getThruput());
	}

	public short getId() {
		return layerId;
	}

	public void setThruput(long layerThruput) {
		this.layerThruput = layerThruput;
	}

	void setTotalVolume(double totalVol) {
		this.totalVol = totalVol;
	}

	void setSpecificGravity(double specificGravity) {
		this.layerSG = specificGravity;
	}

	Double getDisplayValue() {
		if (totalVol == 0 || layerSG == 0) {
			return 0.0;
		} else {
			// Rounded to 0.1%: thruput 500, SG 2.0 and total 1000 give 250 / 1000, shown as 25.0.
			return Math.round(((layerThruput / layerSG) / totalVol) * 1000.0) / 10.0;
		}

	}
}
