package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.List;

public class GenericObjectFilter<T> {

	/**
	 * List of filters to be applied.
	 */
	protected List<IGenericFilterExtension<T>> _filters;

	/**
	 * Creates a new object filter with the given filters.
	 * 
	 * @param filterExtensions
	 *            collection of filters to be applied
	 */
	public GenericObjectFilter(
			List<IGenericFilterExtension<T>> filterExtensions) {

		_filters = new ArrayList<IGenericFilterExtension<T>>();
		_filters.addAll(filterExtensions);

	}

	/**
	 * Runs each extension in list order on the object the previous one returned. The first null
	 * stops the chain and is returned. With no extensions the input comes back unchanged.
	 */
	public T filter(T object) {
		T objectToFilter = object;
		for (IGenericFilterExtension<T> filter : _filters) {

			T filteredObject = filter.filter(objectToFilter);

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
}
