// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.io;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What to take out of a zip archive: entries with the paths of the files to write each of them to.
 */
public class UnzipEnvironment {

	private final Map<String, Set<String>> _zipEntries = new LinkedHashMap<String, Set<String>>();

	/**
	 * @return an empty environment
	 */
	public static UnzipEnvironment create() {
		return new UnzipEnvironment();
	}

	/**
	 * @param zipEntries entry name to the paths of the files its content is written to
	 * @return this environment
	 */
	public UnzipEnvironment addZipEntries(final Map<String, ? extends Collection<String>> zipEntries) {
		for (final Map.Entry<String, ? extends Collection<String>> entry : zipEntries.entrySet()) {
			_zipEntries.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<String>()).addAll(entry.getValue());
		}
		return this;
	}

	/**
	 * @return entry name to the paths of the files its content is written to
	 */
	public Map<String, Set<String>> getZipEntries() {
		return Collections.unmodifiableMap(_zipEntries);
	}
}
