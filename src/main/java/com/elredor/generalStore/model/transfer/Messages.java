package com.elredor.generalStore.model.transfer;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static access to the resource bundle of this package.
 */
public class Messages {

	private static final String BUNDLE_NAME = Messages.class.getName();

	private Messages() {
	}

	private static ResourceBundle getBundle() {
		return ResourceBundle.getBundle(BUNDLE_NAME);
	}

	/**
	 * @return the string of the key from the resource bundle, or the key itself if the bundle has
	 *         no entry for it.
	 */
	public static String getString(String key) {
		try {
			return getBundle().getString(key);
		} catch (MissingResourceException exception) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + BUNDLE_NAME); //$NON-NLS-1$ //$NON-NLS-2$
			return key;
		}
	}

	/**
	 * Same as {@link #getString(String)}, with the entry used as a MessageFormat pattern for the
	 * arguments.
	 */
	public static String getString(String key, Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
