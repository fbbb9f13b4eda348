package ru.jallezo.mdf.impl;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Estimates the heap size of model objects and their values, for a 64-bit VM with 16 byte object
 * headers and 8 byte references, objects aligned to 8 bytes. The values are estimates for memory
 * watermarks and statistics, not exact measurements.
 */
public final class MDFSizeCalculationUtil {

	/** Size of a reference. */
	public static final long OBJECT_POINTER_SIZE = 8L;

	/** Size of an object header, that is of an object without fields. */
	public static final long OBJECT_BASE_SIZE = 16L;

	public static final long BYTE_SIZE = 1L;

	public static final long SHORT_SIZE = 2L;

	public static final long INT_SIZE = 4L;

	public static final long LONG_SIZE = 8L;

	public static final long FLOAT_SIZE = 4L;

	public static final long DOUBLE_SIZE = 8L;

	/** A java.util.Date: header, the time as long and the reference to its calendar date. */
	public static final long SIZE_SIMPLE_DATE = addPadding(OBJECT_BASE_SIZE + LONG_SIZE + OBJECT_POINTER_SIZE);

	/** Assumed size of a string attribute value: a string of 20 Latin-1 characters. */
	public static final long AVERAGE_STRING_SIZE = calculateSizeOfString("12345678901234567890");

	/** Assumed size of a rich text value, without its content held in the rich text store. */
	public static final long AVERAGE_RICHTEXT_SIZE = OBJECT_BASE_SIZE + 4 * OBJECT_POINTER_SIZE + AVERAGE_STRING_SIZE;

	/** Assumed size of a to-many relation list holding a few elements. */
	public static final long AVERAGE_MDF_COLLECTION_SIZE = addPadding(OBJECT_BASE_SIZE + 2 * INT_SIZE + 4 * OBJECT_POINTER_SIZE + 1)
			+ addPadding(OBJECT_BASE_SIZE + INT_SIZE + OBJECT_POINTER_SIZE) + calculateSizeOfObjectArray(4);

	private static final long ARRAY_HEADER_SIZE = OBJECT_BASE_SIZE + INT_SIZE;

	private MDFSizeCalculationUtil() {
	}

	/**
	 * Rounds up to the next multiple of 8, the object alignment. 57 gives 64, 64 stays 64.
	 */
	public static long addPadding(final long size) {
		return (size + 7L) & ~7L;
	}

	/**
	 * A string: the string object (value reference, hash, coder and hash flag) and its byte array,
	 * one byte per character for Latin-1 strings and two otherwise.
	 */
	public static long calculateSizeOfString(final String string) {
		boolean latin1 = true;
		for (int i = 0; i < string.length() && latin1; i++) {
			latin1 = string.charAt(i) <= 0xFF;
		}
		final long bytes = latin1 ? string.length() : 2L * string.length();
		return addPadding(OBJECT_BASE_SIZE + OBJECT_POINTER_SIZE + INT_SIZE + 2 * BYTE_SIZE) + addPadding(ARRAY_HEADER_SIZE + bytes);
	}

	/**
	 * An array of references with the given length.
	 */
	public static long calculateSizeOfObjectArray(final int length) {
		return addPadding(ARRAY_HEADER_SIZE + length * OBJECT_POINTER_SIZE);
	}

	/**
	 * A hash map with the given number of entries: the map object, its table (capacity at the
	 * default load factor of 0.75) and one node per entry; keys and values are not counted.
	 */
	public static long calculateSizeOfMap(final int entries) {
		int capacity = 16;
		while (capacity * 3 / 4 < entries) {
			capacity <<= 1;
		}
		final long map = addPadding(OBJECT_BASE_SIZE + 4 * OBJECT_POINTER_SIZE + 3 * INT_SIZE + FLOAT_SIZE);
		final long node = addPadding(OBJECT_BASE_SIZE + INT_SIZE + 3 * OBJECT_POINTER_SIZE);
		return map + calculateSizeOfObjectArray(capacity) + entries * node;
	}

	/**
	 * A java.util.Date.
	 */
	public static long calculateSizeOfDate() {
		return SIZE_SIMPLE_DATE;
	}

	/**
	 * A BigInteger: the object (sign, magnitude reference and four cached ints) and its magnitude
	 * array.
	 */
	public static long calcualteSizeOfBigInteger(final BigInteger value) {
		final int magnitudeLength = (value.abs().bitLength() + 31) / 32;
		return addPadding(OBJECT_BASE_SIZE + OBJECT_POINTER_SIZE + 5 * INT_SIZE) + addPadding(ARRAY_HEADER_SIZE + magnitudeLength * INT_SIZE);
	}

	/**
	 * A BigDecimal: the object (unscaled value reference, scale, precision, string cache reference
	 * and compact value) and, for unscaled values that do not fit a long, the BigInteger.
	 */
	public static long calcualteSizeOfBigDecimal(final BigDecimal value) {
		long size = addPadding(OBJECT_BASE_SIZE + 2 * OBJECT_POINTER_SIZE + 2 * INT_SIZE + LONG_SIZE);
		final BigInteger unscaledValue = value.unscaledValue();
		if (unscaledValue.bitLength() > 63) {
			size += calcualteSizeOfBigInteger(unscaledValue);
		}
		return size;
	}
}
