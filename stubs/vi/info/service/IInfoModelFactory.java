// Stand-in for the maker's vi.info library: only the members this project calls.
package vi.info.service;

/**
 * Factory of the entries of the info view.
 */
public interface IInfoModelFactory {
}
