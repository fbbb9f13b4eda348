package vellavex.mdf.util.filter;

import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Filters a list in pages. Each call to getFilteredElements(count) resumes at _currentIndex, and
 * accepted elements build up across calls.
 */
public abstract class AbstractRefObjectFilter<T> {

	protected List<IFilterExtension> _filters;

	/**
	 * Set of exceptions passed to every filter extension.
	 * */
	private Set<RefObject> _exceptions;
	/**
	 * The list is held by reference, not copied, so changes the caller makes after construction
	 * are seen by later calls.
	 */
	private List<T> _unfilteredElements;
	private List<T> _elementsToIgnore;
	private List<T> _filteredElements;

	/**
	 * Current index points to index of next List item
	 * */
	private int _currentIndex = 0;

	/**
	 * Creates a new object collection filter. The given collections will be
	 * stored in the newly created object.
	 * 
	 * @param elementsToFilter
	 *            collection of all these elements will be filtered
	 */
	public AbstractRefObjectFilter(List<IFilterExtension> filterExtensions,
			List<T> elementsToFilter) {

		_filteredElements = new ArrayList<T>();

		_filters = new ArrayList<IFilterExtension>();
		_filters.addAll(filterExtensions);
		_unfilteredElements = elementsToFilter;
		_exceptions = new HashSet<RefObject>();
		_elementsToIgnore = Collections.emptyList();

	}

	/**
	 * Like the first constructor, but elementsToIgnore are appended to every result unless already
	 * present. A null list is allowed and skipped.
	 */
	public AbstractRefObjectFilter(List<IFilterExtension> filterExtensions,
			List<T> elementsToFilter, List<T> elementsToIgnore) {
		_filteredElements = new ArrayList<T>();

		_filters = new ArrayList<IFilterExtension>();
		_filters.addAll(filterExtensions);
		_unfilteredElements = elementsToFilter;

		_exceptions = new HashSet<RefObject>();

		_elementsToIgnore = elementsToIgnore;
	}

	/**
	 * 
	 * @param obj object to be checked
	 * @return obj if the object should be part of result collection, null
	 *         otherwise
	 */
	protected abstract T execute(T obj);

	/**
	 * Runs each extension in list order, giving each one the object the previous one returned. The
	 * first null stops the chain. With no extensions the input comes back unchanged.
	 */
	protected RefObject filter(RefObject refObject) {
		RefObject objectToFilter = refObject;
		for (IFilterExtension filter : _filters) {

			RefObject filteredObject = filter.filter(objectToFilter,
					_exceptions);

			// stop filtering and return null if one filter has filtered
			if (filteredObject == null) {
				return null;
			}

			// work with the object returned from filter for the following checks
			// (important if filter has not only checked but returned another or
			// no object
			if (filteredObject != objectToFilter) {

				objectToFilter = filteredObject;
			}
		}
		return objectToFilter;
	}

	/**
	 * Filters the elements from the given unfiltered collection and returns the
	 * filtered list. That means only elements are included in the resulting
	 * collection which are accepted by all filtersExtension. The elements are
	 * in the result collection in the same order as in the unfiltered
	 * collection. The result collection could contain no element in the case
	 * that all elements from the unfiltered collection are filtered out.<br>
	 * <i>Calls filter for each element on unfiltered Elements while constraints are satisfied.
	 * <i/><i>Then calls addtitional filters<i/>
	 * <i>Then adds Elements from given list-<i/>
	 * <i>Executes filters on _filteredElements while _filteredElements List has
	 * length max of <code>count<code> and Index is within bound of Unfiltered
	 * elements list<i/>
	 * 
	 * 
	 * @param count
	 *            maximum number of elements to be returned
	 * 
	 * @return new filtered list
	 */
	public List<T> getFilteredElements(int count) {

		// Resume where the previous call stopped. Earlier accepted elements stay in
		// _filteredElements, so count limits the total, not the new ones. For example, calling
		// with 5 and then 10 scans only until 10 are held in all.
		ListIterator<T> unfilteredIterator = _unfilteredElements
				.listIterator(_currentIndex);

		int oldSize = _filteredElements.size();

		while (_filteredElements.size() < count
				&& _currentIndex < _unfilteredElements.size()
				&& unfilteredIterator.hasNext()) {

			T elementToFilter = unfilteredIterator.next();

			// Advance the index before the null check so that skipped and rejected elements are
			// not rescanned on the next call.
			_currentIndex = unfilteredIterator.nextIndex();

			// Null entries never reach execute.
			if (elementToFilter == null)
				continue;

			T filterResult = this.execute(elementToFilter);
			if (filterResult != null) {
				_filteredElements.add(filterResult);
			}
		}

		// Applies additional filters (like find duplicates) after the inital
		// filters have been applied to the element.
		if (_filteredElements.size() > oldSize) {
			// Runs only when this call accepted something new, and it receives the whole
			// accumulated list, not just the new elements.
			_filteredElements = this.filterAdditional(_filteredElements);
		}

		// These go into the stored list itself, so they also count toward count on later calls.
		if (_elementsToIgnore != null)
			for (T t : _elementsToIgnore) {

				if (!_filteredElements.contains(t))
					_filteredElements.add(t);

			}

		// Caps the result at count. For example, 7 stored with count 5 returns the first 5. The
		// sublist is a view of internal storage, so do not keep it across calls that add elements.
		int endPoint = (_filteredElements.size() > count) ? count
				: _filteredElements.size();
		return _filteredElements.subList(0, endPoint);

	}

	/**
	 * Filters the given list with additional filters after the filter for the
	 * elements have been applied during the filtering process.
	 * 
	 * @param filteredElements
	 *            the elements already filtered
	 * @return a list with additionally filtered elements
	 */
	protected List<T> filterAdditional(List<T> filteredElements) {
		return filteredElements;
	}

	/**
	 * Filters the elements from the given unfiltered collection and returns the
	 * filtered list. That means only elements are included in the resulting
	 * collection which are accepted by all filterExtensions. The elements are
	 * in the result collection in the same order as in the unfiltered
	 * collection. The result collection could contain no element in the case
	 * that all elements from the unfiltered collection are filtered out. </br></
	 * <i>Filters all remaining PossibleMembers</i>
	 * 
	 * @return new filtered list
	 */
	public List<T> getFilteredElements() {

		// No limit, so every remaining element is taken.
		return getFilteredElements(Integer.MAX_VALUE);

	}

	/**
	 * @return collection of unfiltered elements (read-only)
	 */
	public List<T> getUnfilteredElements() {

		return Collections.unmodifiableList(_unfilteredElements);
	}

	/**
	 * Adds the given {@link IFilterExtension} to use for filtering.
	 */
	public void addFilterExtension(IFilterExtension filter) {
		_filters.add(filter);
	}

	/**
	 * Returns all configured Filters
	 * <p>
	 * Returned collection is unmodifiable.
	 * 
	 * @return filters
	 */
	public List<IFilterExtension> getFilters() {
		return Collections.unmodifiableList(_filters);
	}
}
