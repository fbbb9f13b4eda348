package ru.jallezo.mdf.mof.impl.primitivetypes;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static-only holder for the strings of this package's resource bundle.
 */
public class Messages {
	/**
	 * ResourceBundle Name
	 */
	private static final String BUNDLE_NAME = "ru.jallezo.mdf.mof.impl.primitivetypes.Messages"; //$NON-NLS-1$

	/**
	 * ResourceBundle
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Convenience Method to load a NonExternalizedString from ResourceBundle
	 *
	 * @param key local key
	 * @return Externalized String
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw; it comes back wrapped, e.g. key "foo" gives "!foo!".
			return '!' + key + '!';
		}
	}
}
