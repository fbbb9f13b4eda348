package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages
{
  private static final ResourceBundle RESOURCE_BUNDLE;
  static
  {
    ResourceBundle resourceBundle = null;
    try
    {
      resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
    }
    catch (final MissingResourceException e)
    {
      // Empty fallback bundle keeps class initialization from failing. Every lookup then ends in
      // MissingResourceException, so getString returns the key.
      resourceBundle = new ResourceBundle()
      {
        @Override
        protected Object handleGetObject(final String key)
        {
          return null;
        }

        @Override
        public Enumeration<String> getKeys()
        {
          return null;
        }
      };

      Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
    }
    RESOURCE_BUNDLE = resourceBundle;
  }

  private Messages()
  {
  }

  /**
   * Retrieve localized string of given key. Returns the key itself if no entry is found.
   * 
   * @param key
   *          string key
   * @return localized string
   */
  public static String getString(final String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (final MissingResourceException e)
    {
      StackTraceElement stackTraceElement = null;
      final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      if (stackTrace.length > 0)
      {
        // Starts at index 1 to skip the getStackTrace frame itself. It stops at the first frame
        // outside Messages, which names the caller of the lookup in the warning.
        for (int i = 1; i < stackTrace.length; ++i)
        {
          stackTraceElement = stackTrace[i];
          if (stackTraceElement.getClassName().equals(Messages.class.getCanonicalName()) == false)
          {
            break;
          }
        }
      }

      Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName() + "\n\t"
          + stackTraceElement);

      // The key is returned instead of failing, so a missing entry still yields readable text.
      return key;
    }
  }

  /**
   * Convenience method for getting a message string from a resource bundle
   * and formatting it with the message data.
   *
   * @param key
   *          the key to look up
   * @param arguments
   *          the parameters to the message string
   * @return the formatted message
   */
  public static String getString(final String key, Object... arguments)
  {
    final String ret = getString(key);
    // When the entry is missing, the key itself is formatted. Any quotes or braces in it are then
    // interpreted by MessageFormat.
    return MessageFormat.format(ret, arguments);
  }
}
