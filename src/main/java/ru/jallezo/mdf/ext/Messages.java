/*
 * Looks up texts in a resource bundle named after this class and formats them with MessageFormat.
 * If the bundle cannot be found at class load, the failure is logged and an empty bundle is used,
 * so every lookup then falls back to the key.
 */
package ru.jallezo.mdf.ext;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		ResourceBundle resourceBundle = null;
		try {
			resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
		} catch (MissingResourceException e) {

			// Its handleGetObject returns null, which makes ResourceBundle.getString throw
			// MissingResourceException, handled below.
			resourceBundle = new ResourceBundle() {
				@Override
				protected Object handleGetObject(String key) {
					return null;
				}

				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
			};

			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}

		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
			// Returning the key keeps callers working and shows which entry is missing.
			return key;
		}
	}

	public static String getString(String key, Object... arguments) {
		String pattern = getString(key);
		// When the key is missing, the key itself is used as the pattern.
		return MessageFormat.format(pattern, arguments);
	}

}
