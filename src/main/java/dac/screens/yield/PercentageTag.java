/*
 * Registers itself for its layer's thruput events, takes the line total through
 * totalThruputChanged, and works out the layer's share only when it is asked for display.
 */
package dac.screens.yield;

/**  
 * 
 * Per-mille share of a layer's thruput in the total line thruput
 *
 */
public class PercentageTag implements ThruputListener, TotalThruputListener {

	private long lineThruput;
	private long layerThruput;
	private final short layerId;

	PercentageTag(LineDevice layer) {
		this.layerId = layer.getId();
		setThruput(layer.getThruput());
		layer.addThruputListener(this);
	}

	@Override
	public void totalThruputChanged(long newThruput) {
		setLineThruput(newThruput);
	}

	Long getDisplayValue() {
		if (lineThruput == 0) {
			return (long) 0;
		} else {
			// For example, a layer at 250 on a line at 1000 gives 250.
			return Math.round(1000.0 * layerThruput / lineThruput);
		}
	}

	@Override
	public void thruputChanged(int layerId, long newThruput) {
		// Only events carrying this tag's layer id update the stored thruput.
		if (this.layerId != layerId) {
			return;
		}

		setThruput(newThruput);
	}

	void setThruput(long layerThruput) {
		this.layerThruput = layerThruput;
	}

	void setLineThruput(long lineThruput) {
		this.lineThruput = lineThruput;
	}

	public short getId() {
		return layerId;
	}
}
