/*
 * Pairs a GeneralMaterialKey with its GeneralMaterialData. Equality depends only on key.matches,
 * so an update carrying new data still equals the stored item.
 */
package com.peldalin.gg.client;

import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;

public class MaterialItem
{
	public final GeneralMaterialKey key;
	public final GeneralMaterialData data;
	public MaterialItem(GeneralMaterialKey k, GeneralMaterialData p) {
		key = k;
		data = p;
	}

	public MaterialItem copy() {
		return new MaterialItem(key.copy(), data.copy());
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof MaterialItem)
		{
			final MaterialItem ri = (MaterialItem) obj;
			return key.matches(ri.key);
		}
		return false;
	}

	@Override
	public String toString()
	{
		// The display text is the code followed directly by the trimmed description.
		return key.getCode()+data.getDesc().trim();
	}
}
