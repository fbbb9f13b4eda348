package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * ExtensionFilter which uses a list of IExtensionFilters to filter every
 * element.
 */
public class MultiFilterExtension implements IFilterExtension {

	private Collection<IFilterExtension> _filters;

	public MultiFilterExtension() {

		_filters = new ArrayList<IFilterExtension>();

	}

	public void addFilter(IFilterExtension filter) {

		_filters.add(filter);
	}

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// the filtered object
		RefObject filteredObject = object;

		for (IFilterExtension filter : _filters) {

			// Every sub-filter gets the previous filter's result. Only the last
			// filter's returned object is passed on, unless one returns null.
			filteredObject = filter.filter(filteredObject, exceptions);

			// search for the first filter, which filters up the element.
			// everything else won't be needed for that element.
			if (filteredObject == null) {
				return null;
			}

		}

		return filteredObject;
	}

	public void addFilter(Collection<IFilterExtension> filters) {

		// A null collection adds nothing.
		if (filters == null) {
			return;
		}

		_filters.addAll(filters);
	}
}
