/*
 * Pairs a BlenderKey with its BlenderData. Two items are equal when their key ids are equal,
 * whatever their data.
 */
package com.peldalin.gg.client;

import dac.data.BlenderData;
import dac.data.BlenderKey;

public class MachineItem
{
	public final BlenderKey key;
	public final BlenderData data;
	public MachineItem(BlenderKey k, BlenderData p) {
		key = k;
		data = p;
	}
	
	public MachineItem copy() {
		return new MachineItem(key.copy(), data.copy());
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof MachineItem)
		{
			final MachineItem ri = (MachineItem) obj;
			return key.getId() == ri.key.getId();
		}
		return false;
	}
}
