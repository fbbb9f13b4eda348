// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers for property files.
 */
public final class PropertyUtil {

	private PropertyUtil() {
	}

	/**
	 * Loads the properties of the file into the given properties and closes the file.
	 *
	 * @throws IOException when the file cannot be read
	 */
	public static void loadPropertiesFromFileAndCloseStream(final Properties properties, final File file) throws IOException {
		try (InputStream input = new FileInputStream(file)) {
			properties.load(input);
		}
	}

	/**
	 * Loads the properties of the file with the given path into the given properties and closes the file.
	 *
	 * @throws IOException when the file cannot be read
	 */
	public static void loadPropertiesFromFileAndCloseStream(final Properties properties, final String fileName) throws IOException {
		loadPropertiesFromFileAndCloseStream(properties, new File(fileName));
	}
}
