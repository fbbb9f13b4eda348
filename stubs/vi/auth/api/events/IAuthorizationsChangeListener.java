// Stand-in for the maker's vi.auth library: only the members this project calls.
package vi.auth.api.events;

/**
 * Listens to authorization changes.
 */
public interface IAuthorizationsChangeListener {

	/**
	 * Called after the authorizations changed.
	 *
	 * @param event the change
	 */
	void receiveAuthorizationsChangedEvent(IAuthorizationChangeEvent event);
}
