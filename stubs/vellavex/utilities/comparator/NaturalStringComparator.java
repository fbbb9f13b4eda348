// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.comparator;

import java.text.Collator;

/**
 * Base of comparators that compare texts in natural order: runs of digits compare by their numeric value, so
 * "item2" comes before "item10"; other text compares with a {@link Collator}.
 */
public class NaturalStringComparator {

	/** Collator of the default locale. */
	protected static final Collator COLLATOR_INSTANCE = Collator.getInstance();

	/**
	 * Compares two texts in natural order.
	 *
	 * @param collator compares the parts that are no numbers
	 * @param s the first text
	 * @param t the second text
	 * @param caseSensitive whether upper and lower case differ
	 * @return a negative number, zero or a positive number as s is before, equal to or after t
	 */
	public int compareNatural(final Collator collator, final String s, final String t, final boolean caseSensitive) {
		final String first = caseSensitive ? s : s.toLowerCase();
		final String second = caseSensitive ? t : t.toLowerCase();
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			final boolean digit1 = Character.isDigit(first.charAt(i));
			final boolean digit2 = Character.isDigit(second.charAt(j));
			final int end1 = endOfRun(first, i, digit1);
			final int end2 = endOfRun(second, j, digit2);
			final String run1 = first.substring(i, end1);
			final String run2 = second.substring(j, end2);
			final int result;
			if (digit1 && digit2) {
				result = compareNumbers(run1, run2);
			} else {
				result = collator.compare(run1, run2);
			}
			if (result != 0) {
				return result;
			}
			i = end1;
			j = end2;
		}
		return (first.length() - i) - (second.length() - j);
	}

	private static int endOfRun(final String text, final int start, final boolean digits) {
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end)) == digits) {
			end++;
		}
		return end;
	}

	private static int compareNumbers(final String number1, final String number2) {
		final String stripped1 = stripLeadingZeros(number1);
		final String stripped2 = stripLeadingZeros(number2);
		if (stripped1.length() != stripped2.length()) {
			return stripped1.length() - stripped2.length();
		}
		final int result = stripped1.compareTo(stripped2);
		// equal values: fewer leading zeros first
		return result != 0 ? result : number1.length() - number2.length();
	}

	private static String stripLeadingZeros(final String number) {
		int start = 0;
		while (start < number.length() - 1 && number.charAt(start) == '0') {
			start++;
		}
		return number.substring(start);
	}
}
