package vellavex.mdf;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Default value handler that can provide default values for object attributes
 *
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IDefaultValueHandler
{
   /**
    * Returns default value for given object attribute
    * 
    * @param object
    *           Object to retrieve default value for
    * @param attributeName
    *           Name of the attribute
    * @param attributeType
    *           Type of the attribute
    */
   public Object getDefaultValue(MDFObject object, String attributeName, Class<?> attributeType);

   /**
    * Cleans internal resources
    */
   public void dispose();
}
