package vellavex.mdf.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized names of the elements of one metamodel in one locale: the names of the metamodel's
 * own bundle, overridden by an additional bundle that an NLS metadata service contributes.
 */
public class MetamodelNLS {

    private final ResourceBundle _metamodelNls;

    private final ResourceBundle _additionalNls;

    /**
     * @param metamodelNls the bundle of the metamodel, may be null
     * @param additionalNls the additional bundle, may be null
     */
    public MetamodelNLS( ResourceBundle metamodelNls, ResourceBundle additionalNls ) {
        _metamodelNls = metamodelNls;
        _additionalNls = additionalNls;
    }

    /**
     * @return the localized name of the element, from the additional bundle first, then from the
     *         metamodel's bundle; the fallback if neither has it
     */
    public String getLocalizedName( String name, String fallback ) {
        String result = lookup( _additionalNls, name );
        if ( result == null ) {
            result = lookup( _metamodelNls, name );
        }
        return result != null ? result : fallback;
    }

    private static String lookup( ResourceBundle bundle, String name ) {
        if ( bundle == null || name == null ) {
            return null;
        }
        try {
            return bundle.getString( name );
        } catch ( MissingResourceException e ) {
            return null;
        }
    }
}
