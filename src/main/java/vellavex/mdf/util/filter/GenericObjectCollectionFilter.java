package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * 
 * Base of all the filters which operate on a collection of objects.
 */
public class GenericObjectCollectionFilter<T> extends GenericObjectFilter<T>
		implements Iterable<T> {

	/**
	 * List of elements which are needed to be filtered.
	 */
	private List<T> _unfilteredElements;

	/**
	 * Holds the filtered elements.
	 */
	private List<T> _filteredElements;

	/**
	 * Iterator of {@link #_unfilteredElements}.
	 */
	private Iterator<T> _unfilteredIterator;

	/**
	 * Creates a new object collection filter. The given collections will be
	 * stored in the newly created object.
	 * 
	 * @param elementsToFilter
	 *            collection of all these elements will be filtered
	 */
	public GenericObjectCollectionFilter(
			List<IGenericFilterExtension<T>> filterExtensions,
			List<T> elementsToFilter) {

		super(filterExtensions);
		_filteredElements = new ArrayList<T>();
		_unfilteredElements = elementsToFilter;
		// The iterator is created once, so filtering progress is shared by getFilteredElements and
		// every FilterIterator of this filter.
		_unfilteredIterator = _unfilteredElements.iterator();

	}

	/**
	 * Executes the filters on the next unfiltered elements until one of them
	 * is accepted.
	 * 
	 * @return true if an element has been accepted. False if no element exists
	 *         anymore for filteration.
	 */
	private boolean filterNextElement() {
		// Consumes source elements until one is accepted. Rejected elements are dropped for good
		// and never re-examined.
		while (_unfilteredIterator.hasNext()) {
			T next = _unfilteredIterator.next();
			next = filter(next);

			if (next != null) {
				_filteredElements.add(next);
				return true;
			}
		}

		return false;

	}

	/**
	 * Filters all given elements from constructor and retrieves a list of
	 * accepted elements.
	 * 
	 * @return new filtered list (read-only)
	 */
	public List<T> getFilteredElements() {

		// Filters all remaining elements.
		while (filterNextElement())
			;

		// Read-only view of the live list: elements that iterators filter later show through it.
		return Collections.unmodifiableList(_filteredElements);

	}

	/**
	 * @return collection of unfiltered elements (read-only)
	 */
	public List<T> getUnfilteredElements() {

		return Collections.unmodifiableList(_unfilteredElements);
	}

	/**
	 * Returns iterator which starts from the first of the filtered objects and
	 * possibly execute future filters.
	 */
	@Override
	public Iterator<T> iterator() {

		// Every iterator starts at index 0 of the cached results and filters further elements only
		// when it runs past them.
		return new FilterIterator();
	}

	/**
	 * Provides a cachable iterator for the execution of this filter. Modifying
	 * is not supported.
	 * 
	 */
	private class FilterIterator implements Iterator<T> {

		/**
		 * Points to the next element.
		 */
		private int _index = 0;

		/**
		 * Default constructor
		 */
		public FilterIterator() {

		}

		@Override
		public boolean hasNext() {

			// Elements already accepted, by any iterator or by getFilteredElements, are served
			// from the cache without filtering again.
			if (_index < _filteredElements.size()) {
				return true;
			} else {

				if (filterNextElement())
					return true;
				else
					return false;
			}

		}

		@Override
		public T next() {

			// Filters the next element through hasNext when it is not cached yet.
			if (!hasNext())
				throw new NoSuchElementException();
			return _filteredElements.get(_index++);
		}

		@Override
		public void remove() {
			throw new NotImplementedException();
		}
	}
}
