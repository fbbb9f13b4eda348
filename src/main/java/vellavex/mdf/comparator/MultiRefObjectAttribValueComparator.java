/*
 * Sorts by several attributes in priority order. The constructor turns each ComparatorSettings
 * into a RefObjectAttribValueComparator, and each comparison asks these in list order and returns
 * the first nonzero result, so later keys only break ties.
 */
package vellavex.mdf.comparator;

import vellavex.utilities.comparator.NaturalStringComparator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MultiRefObjectAttribValueComparator<T> extends NaturalStringComparator implements Comparator<Object> {
	
	private List<RefObjectAttribValueComparator> _priorityOrderedComparators;

	public MultiRefObjectAttribValueComparator(List<ComparatorSettings> priorityOrderedComparatorSettings) {
		super();
		if (priorityOrderedComparatorSettings != null) {
			_priorityOrderedComparators = new ArrayList<RefObjectAttribValueComparator>();
			for (ComparatorSettings comparatorSettings : priorityOrderedComparatorSettings) {
				_priorityOrderedComparators.add(new RefObjectAttribValueComparator(comparatorSettings));
			}
		}	
	}

	public int compare(Object o1, Object o2) {
		int result = 0;
		// Example with keys name, then size: when two elements have equal names, the name
		// comparator gives 0 and the size comparator decides. An empty list returns 0.
		for (RefObjectAttribValueComparator comp : _priorityOrderedComparators) {
			result = comp.compare(o1, o2);
			if (result != 0) {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Applies the same first-nonzero rule as compare, but to the two given strings, using each
	 * inner comparator's compareNatural.
	 */
	public int compareNatural(Collator collator, String s, String t,
			boolean caseSensitiv) {
		int result = 0;
		for (RefObjectAttribValueComparator comp : _priorityOrderedComparators) {
			result = comp.compareNatural(collator, s, t, caseSensitiv);
			if (result != 0) {
				return result;
			}
		}
		return result;
	}
}
