/*
 * Holds twelve component totals for a blender plus a flags word, where bit 0 marks cycle-count
 * overflow, bits 1 to 12 mark per-component total overflow, and bit 13 marks cleared.
 */
package dac.servers;

class BlenderTotals
{
	long[] totals = new long[12];
	int systemType;
	int softwareType;
	int sequenceNum;
	int cycleCount;
	int flags;

	int getSystemType()
	{
		return systemType;
	}

	private boolean isBitSet(int value, int bitNum)
	{
		return ((value >>> bitNum) & 1) == 1;
	}

	boolean hasCycleCountOverflowed()
	{
		return isBitSet(flags, 0);
	}

	boolean hasTotalOverflowed(int component)
	{
		if ((component < 1) || (component > 12))
			throw new IllegalArgumentException("Invalid component number.");
		return isBitSet(flags, component);
	}

	boolean isCleared()
	{
		return isBitSet(flags, 13);
	}
}
