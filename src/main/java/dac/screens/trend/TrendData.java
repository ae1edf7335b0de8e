/*
 * Keeps an ordered list of DotData points under a label, which is empty by default. getData
 * returns null for an index past the end.
 */
package dac.screens.trend;

import java.util.ArrayList;

/**
 * Container class of the data points (y values) to be 
 * plotted by trend.
 */
class TrendData {
	private ArrayList<DotData> yValues;
	private String label;

	TrendData() {
		this("");
	}

	TrendData(String label) {
		yValues = new ArrayList<DotData>();
		this.label = label;
	}

	/**
	 * The index must already exist; the stored point is overwritten in place.
	 */
	void changeData(int index, DotData d) {
		yValues.get(index).copyValueOf(d);
	}

	public DotData getData(int index) {
		if (index >= yValues.size())
			return null;
		return yValues.get(index);
	}

	public String getLabel() {
		return label;
	}

	public int getLength() {
		return yValues.size();
	}

	void addDotData(DotData d) {
		yValues.add(d);
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
