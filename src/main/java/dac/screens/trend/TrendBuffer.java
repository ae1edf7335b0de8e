/*
 * Holds its own CycleByCycle page, filled by copyFrom, together with an index that defaults to 0.
 * Two buffers are equal when their pages report the same time, whatever their indexes.
 */
package dac.screens.trend;

import dac.data.CycleByCycle;

/**
 * Container for temporal buffered data. 
 */
class TrendBuffer {
	private final int index;
	private final CycleByCycle page = new CycleByCycle();

	TrendBuffer(CycleByCycle page) {
		this(page, 0);
	}

	TrendBuffer(CycleByCycle page, int index) {
		this.page.copyFrom(page);
		this.index = index;
	}

	CycleByCycle getPage() {
		return page;
	}

	int getIndex() {
		return index;
	}

	public boolean equals(Object obj) {
		if (obj instanceof TrendBuffer) {
			return page.getTime() == ((TrendBuffer) obj).page.getTime();
		} else {
			return false;
		}
	}
}
