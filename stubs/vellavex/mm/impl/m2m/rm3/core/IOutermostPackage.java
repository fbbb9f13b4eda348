// Stand-in for the maker's vellavex.mm.impl.m2m.rm3.core library: only the members this project calls.
package vellavex.mm.impl.m2m.rm3.core;

import com.elredor.generalStore.model.IModelBridge;

/**
 * The outermost package (repository) of a model that model-to-model transformations work on.
 *
 * @param <T_Element> type of the elements of the model
 */
public interface IOutermostPackage<T_Element> {

	/**
	 * Creates an element of the given type in the model.
	 *
	 * @param type the (interface) class of the element
	 * @return the new element
	 */
	T_Element create(Class<?> type);

	/**
	 * @param from the (interface) class of elements
	 * @return the meta object (metaclass) describing the elements of the class
	 */
	Object getMetaObject(Class<?> from);

	/**
	 * @return the element with the UUID, {@code null} when there is none
	 */
	T_Element getElementByUUID(String uuid);

	/**
	 * @return the element with the XMI id, {@code null} when there is none
	 */
	T_Element getElementByXmiId(String xmiId);

	/**
	 * @return the name of the metamodel of the model
	 */
	String getMetaModelName();

	/**
	 * @return the version of the metamodel of the model
	 */
	String getMetaModelVersion();

	/**
	 * @return the bridge the repository belongs to
	 */
	IModelBridge<T_Element, ?, ?, ?> getModelBridge();
}
