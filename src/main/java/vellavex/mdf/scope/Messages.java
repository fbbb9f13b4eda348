package vellavex.mdf.scope;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

  private static final ResourceBundle RESOURCE_BUNDLE;

  static {
    ResourceBundle resourceBundle = null;
    try {
      resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
    } catch (MissingResourceException e) {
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
      Log.logException(
          "unable to open resource bundle " + Messages.class.getName(), e);
    }
    RESOURCE_BUNDLE = resourceBundle;
  }

  /**
   * Prevent instantiation.
   */
  private Messages() {

  }

  public static String getString(final String key) {
    try {

      return RESOURCE_BUNDLE.getString(key);

    } catch (MissingResourceException e) {

      StackTraceElement stackTraceElement = null;

      final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      if (stackTrace.length > 0) {
        // Index 0 is the getStackTrace frame, so the scan starts at 1 and stops at the first frame
        // outside Messages, naming the real caller in the warning.
        for (int i = 1; i < stackTrace.length; i++) {
          stackTraceElement = stackTrace[i];

          if (!stackTraceElement.getClassName().equals(Messages.class.getCanonicalName())) {
            break;
          }
        }
      }
      Log.warning("missing entry for key \"" + key + "\" in resource bundle "
          + Messages.class.getName() + "\n" + "\t" + stackTraceElement);

    }
    return key;
  }

  public static String getString(final String key, Object... arguments) {

    // When the key is missing, the key itself becomes the format pattern.
    return MessageFormat.format(getString(key), arguments);
  }
}
