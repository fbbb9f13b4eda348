// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

/**
 * Numbers in base 62, with the digits 0-9, A-Z and a-z.
 */
public final class Base62Utilities {

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$

	private Base62Utilities() {
	}

	/**
	 * @return the value of the base 62 digit, -1 when the character is none
	 */
	public static int getBase62Digit(final char digit) {
		return DIGITS.indexOf(digit);
	}

	/**
	 * @return the value of the base 62 number
	 * @throws NumberFormatException when the text is empty or holds a character that is no base 62 digit, or the
	 *             value exceeds a long
	 */
	public static long parseBase62(final String text) {
		if (text == null || text.isEmpty()) {
			throw new NumberFormatException("No base 62 number: \"" + text + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		long value = 0;
		for (int i = 0; i < text.length(); i++) {
			final int digit = getBase62Digit(text.charAt(i));
			if (digit < 0) {
				throw new NumberFormatException("No base 62 number: \"" + text + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			value = Math.addExact(Math.multiplyExact(value, 62L), digit);
		}
		return value;
	}

	/**
	 * @return the base 62 text of a number that is not negative
	 */
	public static String toBase62(final long number) {
		if (number < 0) {
			throw new IllegalArgumentException("Negative number: " + number); //$NON-NLS-1$
		}
		final StringBuilder text = new StringBuilder();
		long rest = number;
		do {
			text.append(DIGITS.charAt((int) (rest % 62)));
			rest /= 62;
		} while (rest > 0);
		return text.reverse().toString();
	}
}
