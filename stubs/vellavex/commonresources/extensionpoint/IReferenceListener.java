// Stand-in for the maker's vellavex.commonresources library: only the members this project calls.
package vellavex.commonresources.extensionpoint;

/**
 * Learns that an object created from an extension is no longer valid (its contribution was removed).
 */
public interface IReferenceListener {

	/**
	 * @param reference the object created from the removed contribution
	 */
	void referenceDeactivated(Object reference);
}
