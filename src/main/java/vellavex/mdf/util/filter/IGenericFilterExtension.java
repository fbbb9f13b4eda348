package vellavex.mdf.util.filter;

/**
 * A step of a {@link GenericObjectFilter}: checks an object and returns it, another object to use
 * instead or null to filter it out.
 *
 * @param <T>
 *            type of the filtered objects
 */
public interface IGenericFilterExtension<T> {

	/**
	 * @return the object to go on with, null if the object is filtered out
	 */
	public T filter(T object);
}
