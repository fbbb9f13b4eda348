package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * Filters objects by their possessed type. If a type match tries to assign a
 * more generic type to it´s possessed one the filtering is successful.
 * 
 * 
 */
public class TypeFilter extends AbstractFilterExtension {

	/**
	 * The type which is compared to.
	 */
	private Class<?> _typeToCheck;

	/**
	 * Constructor. Sets the type to compare.
	 * 
	 * @param typeToCheck
	 *            the type to check
	 */
	public TypeFilter(Class<?> typeToCheck) {
		_typeToCheck = typeToCheck;
	}

	/**
	 * Filters objects by comparing the possessed type. Returns the given object
	 * if the given {@link #_typeToCheck} is assignable to the type of the given
	 * object. If it returns null the filtering failed and the object is to be
	 * filtered out.
	 */
	@Override
	protected RefObject filter(RefObject object) {

		// Keeps objects whose runtime class is _typeToCheck or a subtype of it. For example, with
		// an interface, any implementing class passes.
		if (_typeToCheck.isAssignableFrom(object.getClass())) {

			return object;
		} else {

			return null;
		}
	}
}
