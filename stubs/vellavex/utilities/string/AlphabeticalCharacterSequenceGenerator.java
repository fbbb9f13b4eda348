// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.string;

/**
 * Generates the sequences a, b, ..., z, aa, ab, ..., zz, aaa, ... one after the other.
 */
public class AlphabeticalCharacterSequenceGenerator {

	private long _count;

	/**
	 * @return the next sequence
	 */
	public String getNextSequence() {
		final StringBuilder sequence = new StringBuilder();
		long number = _count++;
		do {
			sequence.append((char) ('a' + number % 26));
			number = number / 26 - 1;
		} while (number >= 0);
		return sequence.reverse().toString();
	}
}
