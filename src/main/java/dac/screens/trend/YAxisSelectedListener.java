/*
 * Callbacks fired by TrendYAxisPanel when Save, or Exit/Cancel, is released.
 */
package dac.screens.trend;

public interface YAxisSelectedListener {
    public void yAxisExited();
    public void yAxisSelected();
}
