/*
 * Pairs a LineKey with its LineData. Equality uses key.matches alone, so two items with different
 * data but matching keys are equal.
 */
package com.peldalin.gg.client;

import dac.data.LineData;
import dac.data.LineKey;

public class LineItem
{
	public final LineKey key;
	public final LineData data;
	public LineItem(LineKey k, LineData p) {
		key = k;
		data = p;
	}
	
	public LineItem copy() {
		return new LineItem(key.copy(), data.copy());
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof LineItem)
		{
			final LineItem li = (LineItem) obj;
			return key.matches(li.key);
		}
		return false;
	}

	@Override
	public String toString()
	{
		// The name and the trimmed description are joined with no separator between them.
		return key.getName()+data.getDesc().trim();
	}
}
