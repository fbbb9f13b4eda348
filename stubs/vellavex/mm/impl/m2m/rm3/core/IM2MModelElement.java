// Stand-in for the maker's vellavex.mm.impl.m2m.rm3.core library: only the members this project calls.
package vellavex.mm.impl.m2m.rm3.core;

/**
 * An element of a model that model-to-model transformations work on.
 */
public interface IM2MModelElement {

	/**
	 * @return the universally unique id of the element
	 */
	String getUUID();
}
