// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

/**
 * A changeable reference to a value, e.g. to hand a result out of a lambda or an inner class.
 *
 * @param <T> type of the value
 */
public class Ref<T> {

	private T _value;

	public Ref() {
		this(null);
	}

	public Ref(final T value) {
		_value = value;
	}

	public T getValue() {
		return _value;
	}

	public void setValue(final T value) {
		_value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(_value);
	}
}
