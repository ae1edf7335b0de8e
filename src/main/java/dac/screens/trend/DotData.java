/*
 * Holds one trend dot: its value, trimmed label, colour, min, max and mean limits, and alarm and
 * disable flags. Equality and hash use only the label, so dots with the same label match whatever
 * their values. copyValueOf overwrites every field from another dot.
 */
package dac.screens.trend;

import java.awt.Color;

public class DotData {
	private float minValue, maxValue, meanValue, value;
	private Color colorValue;
	private boolean alarmEnabled, disable;
	private String presentValue;

	/**
	 * presentValue must not be null, since it is trimmed here.
	 */
	DotData(float value, String presentValue, Color colorValue) {
		maxValue = minValue = meanValue = 0;
		this.value = value;
		this.presentValue = presentValue.trim();
		this.colorValue = colorValue;
		alarmEnabled = false;
		disable = false;
	}

	DotData() {
		maxValue = minValue = meanValue = 0;
		value = 0;
		this.presentValue = "";
		this.colorValue = null;
		alarmEnabled = false;
		disable = false;
	}

	void setAlarmEnabled(boolean enabled) {
		alarmEnabled = enabled;
	}

	public void setColor(Color color) {
		colorValue = color;
	}

	void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	void setMeanValue(float meanValue) {
		this.meanValue = meanValue;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setDisable(boolean b) {
		disable = b;
	}

	private void setPresentValue(String value) {
		presentValue = value.trim();
	}

	boolean showData() {
		// The dot is hidden when its value is exactly 0 or it is disabled.
		return value == 0 || disable ? false : true;
	}

	boolean getAlarmEnabled() {
		return alarmEnabled;
	}

	float getMinValue() {
		return minValue;
	}

	float getMaxValue() {
		return maxValue;
	}

	float getMeanValue() {
		return meanValue;
	}

	public float getValue() {
		return value;
	}

	public Color getColor() {
		return colorValue;
	}

	String getPresentValue() {
		return presentValue;
	}

	boolean disableDot() {
		return disable;
	}

	/**
	 * Overwrites all fields; the copied label goes through setPresentValue and is trimmed again.
	 */
	void copyValueOf(DotData dot) {
		minValue = dot.getMinValue();
		maxValue = dot.getMaxValue();
		meanValue = dot.getMeanValue();
		value = dot.getValue();
		colorValue = dot.getColor();
		alarmEnabled = dot.getAlarmEnabled();
		this.setPresentValue(dot.getPresentValue());
		this.setDisable(dot.disableDot());
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else {
			if (other instanceof DotData) {
				DotData oth = (DotData) other;
				// Compares labels only and ignores every other field, which matches hashCode.
				return oth.getPresentValue().equals(this.presentValue);
			} else {
				return false;
			}
		}
	}

	public int hashCode() {
		return presentValue.hashCode();
	}

}
