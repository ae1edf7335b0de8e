/*
 * Pairs a LineRecipeKey with its LineRecipeData. Equality rests only on key.matches, so the list
 * model can find a stored recipe from an incoming key whatever its data holds.
 */
package com.peldalin.gg.client;

import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;

public class LineRecipeItem
{
	public final LineRecipeKey key;
	public final LineRecipeData data;
	public LineRecipeItem(LineRecipeKey k, LineRecipeData p) {
		key = k;
		data = p;
	}
	
	public LineRecipeItem copy() {
		return new LineRecipeItem(key.copy(), data.copy());
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof LineRecipeItem)
		{
			final LineRecipeItem ri = (LineRecipeItem) obj;
			return key.matches(ri.key);
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Returns the key name followed directly by the trimmed description.
		return key.getName()+data.getDesc().trim();
	}
}
