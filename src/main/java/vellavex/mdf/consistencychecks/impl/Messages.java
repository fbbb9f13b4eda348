package vellavex.mdf.consistencychecks.impl;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for access to resource bundle.
 * 
 */
public final class Messages 
{
  /****************************************************************************/
  /** the resource bundle for translated messages.                            */
  /****************************************************************************/
  private static final ResourceBundle RESOURCE_BUNDLE;
  
  /****************************************************************************/
  /** Open resource bundle on class loading.                                  */
  /****************************************************************************/
  static
  {
    ResourceBundle resourceBundle = null;
    
    try 
    {
      // The bundle base name is this class's fully qualified name, so the properties file must sit
      // beside this class under the name Messages.
      resourceBundle = ResourceBundle.getBundle(Messages.class.getName());
    }
    catch (MissingResourceException e)
    {
      // The fallback bundle has no entries. Every lookup then throws MissingResourceException,
      // which getString turns into the key itself.
      resourceBundle = new ResourceBundle()
      {
        @Override
        protected Object handleGetObject(String key)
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
    
    // The field is assigned exactly once, on both the success and the fallback path.
    RESOURCE_BUNDLE = resourceBundle;
  }
  
  /****************************************************************************/
  /** inits a new instance of Messages.                                       */
  /****************************************************************************/
  private Messages()
  {
  }

  /****************************************************************************/
  /** @param key      the bundle key for the message                           */
  /** @return         the translated message                                   */
  /** @throws NullPointerException thrown if the parameter key is null        */      
  /****************************************************************************/
  public static String getString(String key)
  {
    try 
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e) 
    {
      Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
      
      // The key is returned instead of failing, so callers always get a non-null text; for
      // example, getString("X") yields "X".
      return key;
    }
  }
  
  /****************************************************************************/
  /** @param key       the bundle key for the message                          */
  /** @param arguments the arguments which values has to be inserted          */
  /** @return          the formatted translated message                       */
  /** @see java.text.MessageFormat#format(String, Object[])                   */
  /** @throws NullPointerException thrown if the parameter key is null        */     
  /****************************************************************************/
  public static String getString(String key, Object... arguments)
  {
    // Apostrophes in the text act as MessageFormat quotes. For example, "{0} failed" with "A"
    // gives "A failed".
    return MessageFormat.format(getString(key), arguments);
  }

}
