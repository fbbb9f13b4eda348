// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What to put into a zip archive: entries with the files that hold their content, and entry names to leave out.
 */
public class ZipEnvirnoment {

	private final Map<String, File> _zipEntries = new LinkedHashMap<String, File>();

	private final Set<String> _entriesToIgnore = new HashSet<String>();

	/**
	 * @return an empty environment
	 */
	public static ZipEnvirnoment create() {
		return new ZipEnvirnoment();
	}

	/**
	 * @param zipEntries entry name to the file holding its content
	 * @return this environment
	 */
	public ZipEnvirnoment addZipEntries(final Map<String, File> zipEntries) {
		_zipEntries.putAll(zipEntries);
		return this;
	}

	/**
	 * @param entryNames names of entries that are not to be written
	 * @return this environment
	 */
	public ZipEnvirnoment addEntriesToIgnore(final Collection<String> entryNames) {
		_entriesToIgnore.addAll(entryNames);
		return this;
	}

	/**
	 * @return entry name to the file holding its content
	 */
	public Map<String, File> getZipEntries() {
		return Collections.unmodifiableMap(_zipEntries);
	}

	/**
	 * @return whether the entry is not to be written
	 */
	public boolean isIgnored(final String entryName) {
		return _entriesToIgnore.contains(entryName);
	}
}
