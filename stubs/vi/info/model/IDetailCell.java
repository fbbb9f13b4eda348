// Stand-in for the maker's vi.info library: only the members this project calls.
package vi.info.model;

/**
 * One cell of detail information shown with an entry of the info view.
 */
public interface IDetailCell {
}
