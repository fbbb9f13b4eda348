/*
 * Sorts model elements by the text of a named attribute instead of the element name. It overrides
 * getValueToCompare to read that attribute and reverses the parent's result for descending order.
 */
package vellavex.mdf.comparator;

import javax.jmi.reflect.RefObject;

public class RefObjectAttribValueComparator extends RefObjectNameComparator {
	private String _attributeName;
	private boolean _isAscending;

	public RefObjectAttribValueComparator(ComparatorSettings comparatorSettings) {
		super(comparatorSettings.getNumericType(), comparatorSettings.isCaseSensitive());
		this._attributeName = comparatorSettings.getAttributeName();
		this._isAscending = comparatorSettings.isAscending();
	}

	public RefObjectAttribValueComparator(String attributeName, boolean isAscending, int numericType, boolean isCaseSensitive) {
		super(numericType, isCaseSensitive);
		this._attributeName = attributeName;
		this._isAscending = isAscending;
	}
	
	/**
	 * Vergleicht wie die Oberklasse; bei absteigender Sortierung wird das Ergebnis umgekehrt.
	 */
	public int compare(Object o1, Object o2) {
		int result = super.compare(o1, o2);
		if ( ! _isAscending) {
			// Descending order negates the parent's result, so 1 becomes -1. Because the parent
			// ranks a null value first, descending order puts it last.
			result = result * -1;
		}
		return result;
	}
	
	protected String getValueToCompare(RefObject element) {
		if (element == null || _attributeName == null) {
			return null;
		}
		Object value = null;
		try {
			// If refGetValue throws IllegalArgumentException, the value stays null and sorts as a
			// missing value.
			value = element.refGetValue(_attributeName);
		} catch (IllegalArgumentException e) {
		}
		if (value != null) {
			// Non-string values are compared by their toString text. With STRING_COMPARE, for
			// example, "10" sorts before "9".
			return value.toString();
		}
		return null;
	}
}
