package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Simple helper class which implements a static access to a resource bundle.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		ResourceBundle tempRB = null;
		try {
			// The bundle is looked up under this class's fully qualified name.
			tempRB = ResourceBundle.getBundle(Messages.class.getName());
		} catch (MissingResourceException exception) {
			// If resource bundle could not be found -> make it empty
			tempRB = new ResourceBundle() {

				// Returning null makes ResourceBundle.getString throw MissingResourceException, so
				// every lookup in this fallback returns the key.
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}

				@Override
				public Enumeration<String> getKeys() {
					// Code that enumerates keys of the fallback bundle gets null.
					return null;
				}

			};

			Log.logException("unable to open resource bundle " + Messages.class.getName(), exception);
		}
		RESOURCE_BUNDLE = tempRB;
	}

	private Messages() {
	}

	/**
	 * Replacement for the default ResourceBundle.getString() method.
	 * 
	 * @param key
	 * @return either the string value from the resource bundle or the key itself if the given key has no entry in
	 *         the resource bundle.
	 */
	public static String getString(String key) {
		try {
			// A missing key logs a warning on every call and returns the key itself.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException exception) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			return key;
		}
	}

	/**
	 * Same as {@link #getString(String)}, but with parameters. Argument strings should be found in the property file
	 * surrounded by curly braces {}
	 */
	public static String getString(String key, Object ... arguments) {
		// The entry is a MessageFormat pattern. For example, "{0} of {1}" with 3 and 5 gives "3 of
		// 5". Single quotes in the entry escape braces.
		return MessageFormat.format(getString(key), arguments);
	}
}
