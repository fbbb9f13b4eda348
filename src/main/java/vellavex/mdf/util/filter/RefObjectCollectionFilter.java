package vellavex.mdf.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.reflect.RefObject;

public class RefObjectCollectionFilter extends
		AbstractRefObjectFilter<RefObject> {

	/**
	 * Filters the elements of the given <code>searchPossibleMembers</code>
	 * with the given <code>filter</code>
	 * 
	 * @param filter
	 *            filter to use for searching
	 * @param searchPossibleMembers
	 *            collection of elements to be searched through
	 */
	public RefObjectCollectionFilter(IFilterExtension filter,
			List<RefObject> searchPossibleMembers) {

		// singletonList is fine because the superclass copies the extensions into its own
		// ArrayList, so addFilterExtension still works.
		super(Collections.singletonList(filter), searchPossibleMembers);
	}

	/**
	 * Filters the elements of the given <code>searchPossibleMembers</code>
	 * with the given <code>filter</code>
	 * 
	 * @param filters
	 *            List of filters to use for searching
	 * @param searchPossibleMembers
	 *            collection of elements to be searched through
	 */
	public RefObjectCollectionFilter(List<IFilterExtension> filters,
			List<RefObject> searchPossibleMembers) {

		super(filters, searchPossibleMembers);
	}

	@Override
	protected RefObject execute(RefObject element) {

		// Each element goes through the whole extension chain, and null means the element is
		// dropped.
		return filter(element);
	}

	/**
	 * Convenience method to create a {@link RefObjectCollectionFilter} with the
	 * given <code>extension</code> on the given <code>objects</code>.
	 * 
	 * @param objects
	 *            the objects to filter
	 * @param extensions
	 *            the {@link IFilterExtension}s to use for filtering
	 * @return the filtered elements
	 */
	public static List<RefObject> filter(
			Collection<? extends RefObject> objects,
			IFilterExtension... extensions) {

		// Copy the input because the filter keeps a reference to its list. This way any Collection
		// type works and later changes by the caller have no effect.
		List<RefObject> list = new ArrayList<RefObject>();
		for (RefObject refObject : objects) {
			list.add(refObject);
		}

		RefObjectCollectionFilter filter = new RefObjectCollectionFilter(
				new ArrayList(Arrays.asList(extensions)), list);
		return filter.getFilteredElements();
	}
}
