package ru.jallezo.mdf.impl;

import java.util.EnumMap;
import java.util.Map;

/**
 * Collects, while the memory usage of objects is calculated, how much of it goes to strings, rich
 * texts and collections: the summed size and the number of values per kind.
 */
public class MDFSizeCalculationStatistic {

	/**
	 * Kinds of values the statistic distinguishes.
	 */
	public static enum CalculatingSizeType {
		STRING, MDFRICHTEXT, COLLECTION
	}

	private final Map<CalculatingSizeType, long[]> _sizes = new EnumMap<CalculatingSizeType, long[]>(CalculatingSizeType.class);

	/**
	 * Adds the size of one value of the kind (0 for an unset value, which is still counted).
	 */
	public synchronized void addMemorySizeForType(final CalculatingSizeType type, final long size) {
		long[] sizeAndCount = _sizes.get(type);
		if (sizeAndCount == null) {
			sizeAndCount = new long[2];
			_sizes.put(type, sizeAndCount);
		}
		sizeAndCount[0] += size;
		sizeAndCount[1]++;
	}

	/**
	 * @return the summed size of the values of the kind
	 */
	public synchronized long getMemorySizeForType(final CalculatingSizeType type) {
		final long[] sizeAndCount = _sizes.get(type);
		return sizeAndCount == null ? 0L : sizeAndCount[0];
	}

	/**
	 * @return the number of values of the kind
	 */
	public synchronized long getCountForType(final CalculatingSizeType type) {
		final long[] sizeAndCount = _sizes.get(type);
		return sizeAndCount == null ? 0L : sizeAndCount[1];
	}

	@Override
	public synchronized String toString() {
		final StringBuilder b = new StringBuilder();
		for (final CalculatingSizeType type : CalculatingSizeType.values()) {
			b.append(type).append(": ").append(getMemorySizeForType(type)).append(" bytes in ").append(getCountForType(type)).append(" values; ");
		}
		return b.toString();
	}
}
