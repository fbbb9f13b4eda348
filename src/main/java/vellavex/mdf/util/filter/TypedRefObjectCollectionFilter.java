/*
 * Runs one filter extension over a copy of the given objects, then keeps only the accepted results
 * that fit a requested class.
 */
package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefObject;

public class TypedRefObjectCollectionFilter<T extends RefObject> extends
		RefObjectCollectionFilter {

	private Class<T> _clazz;

	public TypedRefObjectCollectionFilter(IFilterExtension filter,
			Collection<? extends RefObject> objects, Class<T> clazz) {

		super(filter, getColl(objects));
		_clazz = clazz;
	}

	private static List<RefObject> getColl(
			Collection<? extends RefObject> objects) {
		List<RefObject> newList = new ArrayList<RefObject>();
		// A null collection yields an empty list, so filtering returns nothing.
		if (objects == null) {
			return newList;
		}
		for (RefObject refObject : objects) {
			newList.add(refObject);
		}
		return newList;
	}

	/**
	 * returns all valid and filtered entries for the specified matches by
	 * construktor
	 * 
	 * @return filterresult typed
	 */
	@SuppressWarnings("unchecked")
	public List<T> getTypedFilteredElements() {
		List<T> retVal = new ArrayList<T>();

		List<RefObject> filteredElements = getFilteredElements();
		for (RefObject refObject : filteredElements) {
			// Results whose runtime class is neither the given class nor a subtype are dropped, so
			// this list can be shorter than getFilteredElements.
			if (_clazz.isAssignableFrom(refObject.getClass()))
				retVal.add((T) refObject);
		}
		return retVal;
	}
}
