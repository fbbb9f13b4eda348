// Stand-in for the maker's vi.info library: only the members this project calls.
package vi.info.model;

import java.util.Collection;

/**
 * An exception that provides the data of an info view entry about itself.
 */
public interface IInfoDataProvidingException {

	/**
	 * @return the text of the entry
	 */
	String getDescription();

	/**
	 * @return the detail cells of the entry
	 */
	Collection<IDetailCell> getDetailCells();
}
