package vellavex.mdf;

import java.util.Locale;

/**
 * Interface which provide possibility to get localized name of metamodel elements (e.g. reference, class or property).
 * 
 * 
 */
public interface IMetamodelNLSProvider
{
   /**
    * Return localized name of metamodel element for currently chosen language in system.
    * 
    * @param metamodelId
    * @param elementType
    *           <i>framework type e.g. metaobjects:MClass</i>
    * @param elementName
    *           name of metamodel element
    * @return localized name of metamodel element
    */
   public String getLocalizedName(String metamodelId, String elementType, String elementName, String defaultValue);

   /**
    * Return localized name of metamodel element for choosen language.
    * 
    * @param language
    *           <i>provided language</i>
    * @param metamodelId
    * @param elementType
    *           <i>framework type e.g. metaobjects:MClass</i>
    * @param elementName
    *           name of metamodel element
    * @return localized name of metamodel element
    */
   public String getLocalizedName(Locale language, String metamodelId, String elementType, String elementName, String defaultValue);

}
