// Stand-in for the maker's vi.info library: only the members this project calls.
package vi.info.service;

/**
 * Service of the info view, which shows messages with detail information.
 */
public interface IInfoService {
}
