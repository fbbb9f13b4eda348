// Stand-in for the maker's vi.info library: only the members this project calls.
package vi.info.model;

/**
 * Level of an entry of the info view.
 */
public enum LogLevel {
	ERROR
}
