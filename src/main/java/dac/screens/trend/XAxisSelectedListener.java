/*
 * Callbacks fired by TrendXAxisPanel when Save, or Exit/Cancel, is released.
 */
package dac.screens.trend;

public interface XAxisSelectedListener {
    public void xAxisExited();
    public void xAxisSelected();
}
