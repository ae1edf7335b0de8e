/*
 * Keeps the latest throughput and line speed, recomputes the yield on each change and returns it
 * from getDisplayValue.
 */
package dac.screens.yield;

/**
 * YieldTag lets you calculate Yield based on tp and ls changing dynamically.
 * 
 */
public class YieldTag extends DNSTag implements YieldListener {

	private static final long serialVersionUID = 7094096662941520173L;
	
	private double lineThruput = 0.0d;
	private double lineSpeed = 0.0d;
	private double lineYield = 0.0d;

	@Override
	public void tpChanged(long value) {
		setLineThruput(value); 
	}

	@Override
	public void lsChanged(double value) {
		setLineSpeed(value);
	}

	@Override
	public Double getDisplayValue() {
		return lineYield;
	}

	public void setLineThruput(long lineThruput) {
		this.lineThruput = lineThruput/10.0d;
		updateYield();
	}

	public void setLineSpeed(double lineSpeed) {
		this.lineSpeed = lineSpeed;
		updateYield();
	}
	
	/**
	 * Throughput is stored divided by 10, and yield is throughput / speed / 3600. For example, tp
	 * 36000 gives 3600.0, and with speed 2.0 the yield is 0.5. Yield stays 0 while speed is not
	 * positive.
	 */
	private void updateYield() {
		double result = 0.0d;
		if (lineSpeed > 0.0d) {
			result = lineThruput / lineSpeed / 3600.0d;
		}
		lineYield = result;
	}
}
