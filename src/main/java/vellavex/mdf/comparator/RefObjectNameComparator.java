package vellavex.mdf.comparator;

import vellavex.utilities.comparator.NaturalStringComparator;

import java.util.Comparator;

import javax.jmi.reflect.RefObject;

/**
 * Vergleicht zwei Objekte anhand ihres Namens
 * 
 */
public class RefObjectNameComparator extends NaturalStringComparator implements
		Comparator<Object> {

	public static final int STRING_COMPARE = 0;
	
	public static final int NATURAL_COMPARE = 1;
	
	private int _type;
	
	/**
	 * Case-sensitive unless the two-argument constructor sets otherwise.
	 */
	private boolean _caseSensetive = true;

	/**
	 * Defaults to natural, case-sensitive comparison.
	 */
	public RefObjectNameComparator() {
		this(NATURAL_COMPARE);
	}
	
	/**
	 * @param type
	 * - STRING_COMPARE solle String.compareTo
	 * - NATURAL_COMPARE solle compareNatural verwenden
	 */
	public RefObjectNameComparator(int type){
		_type = type;
	}
	
	/**
	 * Vergleicht die Namen von zwei Objekten
	 * @param type
	 * - STRING_COMPARE solle String.compareTo
	 * - NATURAL_COMPARE solle compareNatural verwenden
	 * @param caseSensetive
	 * is the comparison case sensitive	
	 */
	public RefObjectNameComparator(int type, boolean caseSensetive){
		_type = type;
		_caseSensetive = caseSensetive;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Object o1, Object o2) {
		String s1 = null;
		String s2 = null;
		// Elements with a null value sort before those that have one. Two nulls are equal.
		if (o1 instanceof RefObject && o2 instanceof RefObject) {
			RefObject modelElement1 = (RefObject)o1;
			RefObject modelElement2 = (RefObject)o2;
			s1 = getValueToCompare(modelElement1);
			s2 = getValueToCompare(modelElement2);
			if (s1 == null && s2 == null) {
				return 0;
			}
			if (s1 == null) {
				return -1;
			}
			if (s2 == null) {
				return 1;
			}
		} else if (o1 instanceof String && o2 instanceof String) {
			s1 = (String)o1;
			s2 = (String)o2;
		} else {
			// Mixed or other types are compared as two empty strings, so their content never
			// affects the order.
			s1 = "";
			s2 = "";
		}
		// Any type other than NATURAL_COMPARE falls back to String.compareTo, or to
		// compareToIgnoreCase when case-insensitive.
		return (_type == NATURAL_COMPARE) 
				? compareNatural(COLLATOR_INSTANCE, s1, s2, _caseSensetive)
				: ((_caseSensetive) ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2));
	}
	
	/**
	 * For refObjects default implemetation return value from refGetElementName; 
	 * Can be overwritten to use some attributs for compare
	 * @param element
	 * @return
	 */
	protected String getValueToCompare(RefObject element){
		if (element == null) {
			return null;
		}
		return  element.refGetElementName(); 
	}

}
