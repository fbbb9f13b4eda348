/*
 * Holds one sort key: the attribute to read, the direction, the compare type and case sensitivity.
 * An ordered list of these sets the key priority for MultiRefObjectAttribValueComparator.
 */
package vellavex.mdf.comparator;

public class ComparatorSettings {
	private String _attributeName;
	private boolean _isAscending;
	/**
	 * This is passed on as the comparator type. Natural comparison is used only when it equals
	 * NATURAL_COMPARE (1); any other value selects String.compareTo or compareToIgnoreCase.
	 */
	private int _numericType;
	private boolean _isCaseSensitive;

	/**
	 * The accessors are protected, so outside this package and its subclasses the constructor is
	 * the only way to set the values.
	 */
	protected String getAttributeName() {
		return _attributeName;
	}

	protected void setAttributeName(String attributeName) {
		this._attributeName = attributeName;
	}

	protected boolean isAscending() {
		return _isAscending;
	}

	protected void setAscending(boolean isAscending) {
		this._isAscending = isAscending;
	}

	protected int getNumericType() {
		return _numericType;
	}

	protected void setNumericType(int numericType) {
		this._numericType = numericType;
	}

	protected boolean isCaseSensitive() {
		return _isCaseSensitive;
	}
	
	protected void setCaseSensitive(boolean isCaseSensitive) {
		this._isCaseSensitive = isCaseSensitive;
	}

	public ComparatorSettings(String attributeName, boolean isAscending, int numericType, boolean isCaseSensitive) {
		super();
		this._attributeName = attributeName;
		this._isAscending = isAscending;
		this._numericType = numericType;
		this._isCaseSensitive = isCaseSensitive;
	}
}
