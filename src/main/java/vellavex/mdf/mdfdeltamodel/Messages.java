/*
 * Looks up this package's message texts in a resource bundle named after the class. If the bundle
 * cannot be opened, an empty bundle is used instead. A missing key logs a warning naming the
 * calling frame and returns the key itself, so callers always get a string.
 */
package vellavex.mdf.mdfdeltamodel;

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
			// handleGetObject returns null, so getString throws MissingResourceException and every
			// lookup falls back to the key.
			resourceBundle = new ResourceBundle() {
				protected Object handleGetObject(String key) {
					return null;
					}
				public Enumeration<String> getKeys() {
					return null;
				}
			};
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}
		RESOURCE_BUNDLE = resourceBundle;
	}

	private Messages() {}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			
			StackTraceElement stackTraceElement = null;
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if(stackTrace.length > 0) {
				// Element 0 is "Thread.currentThread()"
				for(int i = 1; i < stackTrace.length; i++) {
					// Keeps the first frame outside this class, the caller. If every frame is in
					// this class, the last one is kept.
					stackTraceElement = stackTrace[i];
					if(!stackTraceElement.getClassName().equals(Messages.class.getCanonicalName())) {
						break;
					}
				}
			}
			
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName()+"\n\t"+stackTraceElement);
			return key;
		}
	}
	public static String getString(String key, Object... arguments) {
		// The looked-up text, or the key when missing, is the MessageFormat pattern.
		return MessageFormat.format(getString(key), arguments);
	}
}
