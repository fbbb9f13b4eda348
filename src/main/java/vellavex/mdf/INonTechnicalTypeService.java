package vellavex.mdf;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service to determine if a given element belongs to a non-technical metamodel
 *
 */
@Keep
@KeepPublicProtectedClassMembers
public interface INonTechnicalTypeService
{
   /**
    * Returns true, if the given MDFObject belongs to a non-technical type
    * 
    * @param object
    *           MDFObject
    * @return true if it belongs to a non-technical type
    */
   boolean isNonTechnicalType(MDFObject object);
}
