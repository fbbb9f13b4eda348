// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.Objects;

/**
 * Three values held together. Triples are equal when all values are equal.
 *
 * @param <T_Value1> type of the first value
 * @param <T_Value2> type of the second value
 * @param <T_Value3> type of the third value
 */
public class Triple<T_Value1, T_Value2, T_Value3> {

	private T_Value1 _value1;

	private T_Value2 _value2;

	private T_Value3 _value3;

	public Triple(final T_Value1 value1, final T_Value2 value2, final T_Value3 value3) {
		_value1 = value1;
		_value2 = value2;
		_value3 = value3;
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

	public T_Value3 getValue3() {
		return _value3;
	}

	public void setValue3(final T_Value3 value3) {
		_value3 = value3;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Triple)) {
			return false;
		}
		final Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
		return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2)
				&& Objects.equals(_value3, other._value3);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_value1, _value2, _value3);
	}

	@Override
	public String toString() {
		return "(" + _value1 + ", " + _value2 + ", " + _value3 + ")"; //-NLS-1$ //-NLS-2$ //-NLS-3$ //-NLS-4$
	}
}
