// Stand-in for the maker's vi.auth library: only the members this project calls.
package vi.auth.api.events;

/**
 * Sends authorization changes to registered listeners.
 */
public interface IAuthorizationsChangeEventHandler {

	void addAuthorizationsChangeListener(IAuthorizationsChangeListener listener);

	void removeAuthorizationsChangeListener(IAuthorizationsChangeListener listener);
}
