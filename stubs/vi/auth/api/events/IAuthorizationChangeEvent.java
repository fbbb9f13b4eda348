// Stand-in for the maker's vi.auth library: only the members this project calls.
package vi.auth.api.events;

/**
 * An authorization change sent to {@link IAuthorizationsChangeListener}s.
 */
public interface IAuthorizationChangeEvent {

	/**
	 * @return the kind of change
	 */
	AuthorizationChangeEventEnum getType();
}
