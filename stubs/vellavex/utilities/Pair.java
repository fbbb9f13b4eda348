// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

import java.util.Objects;

/**
 * Two values held together. Pairs are equal when both values are equal, so they can serve as map keys.
 *
 * @param <T_Value1> type of the first value
 * @param <T_Value2> type of the second value
 */
public class Pair<T_Value1, T_Value2> {

	private T_Value1 _value1;

	private T_Value2 _value2;

	/**
	 * Creates a pair of two {@code null} values, to be set later.
	 */
	public Pair() {
		this(null, null);
	}

	public Pair(final T_Value1 value1, final T_Value2 value2) {
		_value1 = value1;
		_value2 = value2;
	}

	public T_Value1 getValue1() {
		return _value1;
	}

	public void setValue1(final T_Value1 value1) {
		_value1 = value1;
	}

	public T_Value2 getValue2() {
		return _value2;
	}

	public void setValue2(final T_Value2 value2) {
		_value2 = value2;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		final Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_value1, _value2);
	}

	@Override
	public String toString() {
		return "(" + _value1 + ", " + _value2 + ")"; //-NLS-1$ //-NLS-2$ //-NLS-3$
	}
}
