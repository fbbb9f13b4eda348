// Stand-in for the maker's vi.auth library: only the members this project calls.
package vi.auth.api.events;

/**
 * Kinds of authorization changes.
 */
public enum AuthorizationChangeEventEnum {
	/** The white list check mode was switched. */
	WHITELISTCHECK
}
