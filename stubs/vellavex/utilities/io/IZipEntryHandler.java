// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Gets the first look at each entry while a zip archive is extracted, e.g. to convert entries of an old format.
 */
public interface IZipEntryHandler {

	/**
	 * @param entry the entry
	 * @param input its content
	 * @return whether the handler took care of the entry; it is not extracted then
	 * @throws IOException when reading the entry or handling it fails
	 */
	boolean handleEntry(ZipEntry entry, InputStream input) throws IOException;
}
