/*
 * Builds localized names for metamodel elements by combining the metamodel's own resource bundle
 * with an optional extra bundle from a bound IMetamodelNLSMetadata service whose "metamodel"
 * property matches the metamodel id. Each lookup builds or fetches a MetamodelNLS for the (name,
 * version) pair; only default-locale results are cached. Dynamic binding and unbinding of metadata
 * services evicts cached entries for the affected metamodel, so the next lookup rebuilds them.
 * activate must run before any lookup because createNLS needs the component context; deactivate
 * clears the cache.
 */
package vellavex.mdf.internal;

import vellavex.mdf.IMetamodelNLSProvider;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.mmregistry.IMetamodelNLSMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.utilities.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * 
 * Service to retrieve NLS information for metamodel elements as well as for the metamodel itself. NLS information includes localized names.
 * 
 * 
 */
@Component
public class MetamodelNLSProvider implements IMetamodelNLSProvider {

    /**
     * Keyed by (metamodel name, version) with no locale, so it only ever holds default-locale
     * entries; the concurrent map lets lookups and bind/unbind evictions run at the same time.
     */
    private final Map<Pair<String, String>, MetamodelNLS> _nls = new ConcurrentHashMap<>();

    private ComponentContext _componentContext;

    @Override
    public String getLocalizedName( String metamodelName, String metamodelVersion, String name, String fallback ) {
        return getLocalizedName( Locale.getDefault(), metamodelName, metamodelVersion, name, fallback );
    }

    @Override
    public String getLocalizedName( Locale locale, String metamodelName, String metamodelVersion, String name, String fallback ) {
        final Pair<String, String> key = new Pair<>( metamodelName, metamodelVersion );
        MetamodelNLS nls;
        // Caching other locales under the same locale-less key would hand out the wrong language
        // on later calls, so they are rebuilt on every call.
        if ( locale.equals( Locale.getDefault() ) ) {
            nls = _nls.computeIfAbsent( key, ( k ) -> {
                return createNLS( k, locale );
            } );
        } else {
            nls = createNLS( key, locale );
        }
        return nls.getLocalizedName( name, fallback );
    }

    private MetamodelNLS createNLS( Pair<String, String> key, Locale locale ) {
        MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier( key.getValue1(), key.getValue2() );
        IMetamodelMetadata metadata = MetamodelMetadataServiceHelper.retrieveMetamodelMetadataService( _componentContext.getBundleContext(), metamodelIdentifier );

        // Ids are compared ignoring case, as in invalidateCacheForMM; if several bound services
        // name the same metamodel, findAny picks one of them with no defined order, and the
        // service object is only located here, when needed.
        Optional<IMetamodelNLSMetadata> nlsMetadata = _nlsMetadata.stream().filter (
            ref -> metamodelIdentifier.getId().equalsIgnoreCase( (String) ref.getProperty ( "metamodel" ) )
        ).map ( ref -> _componentContext.locateService( REFERENCE_NLS_METADATA, ref ) ).findAny();

        // The metadata is assumed to be an IMDFMetamodelMetadata; a different type makes the cast
        // fail. additionalNls stays null when no metadata service matches.
        ResourceBundle mmNls = ((IMDFMetamodelMetadata) metadata).getResourceBundle( locale );
        ResourceBundle additionalNls = nlsMetadata.map ( IMetamodelNLSMetadata::getResourceBundle ).orElse ( null );
        return new MetamodelNLS( mmNls, additionalNls );
    }

    @Activate
    public void activate( ComponentContext componentContext ) {
        this._componentContext = componentContext;
    }

    @Deactivate
    public void deactivate() {
        this._nls.clear();
        this._componentContext = null;
    }

    /**
     * Copy-on-write so createNLS can stream the references while dynamic bind and unbind change
     * the list.
     */
    private final List<ServiceReference<IMetamodelNLSMetadata>> _nlsMetadata = new CopyOnWriteArrayList<>();

    private static final String REFERENCE_NLS_METADATA = "nlsMetadata";

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, name = REFERENCE_NLS_METADATA)
    public void bindMetadata( ServiceReference<IMetamodelNLSMetadata> ref ) {
        _nlsMetadata.add( ref );
        // Evicting after the add makes entries cached before this service arrived get rebuilt with
        // its extra bundle.
        invalidateCacheForMM( ref );
    }

    public void unbindMetadata( ServiceReference<IMetamodelNLSMetadata> ref ){
        _nlsMetadata.remove( ref );
        invalidateCacheForMM( ref );
    }

    /**
     * Drops every cached key whose metamodel name equals the service's "metamodel" property
     * ignoring case, for all versions of that metamodel; a null property matches no key and
     * removes nothing.
     */
    private void invalidateCacheForMM( ServiceReference<IMetamodelNLSMetadata> reference ) {
        String mmOfMetadata = (String)reference.getProperty( "metamodel" );
        Iterator<Pair<String, String>> iterator = _nls.keySet().iterator();
        while ( iterator.hasNext() ){
            String metamodelId = iterator.next().getValue1();
            if ( metamodelId.equalsIgnoreCase( mmOfMetadata ) ){
                iterator.remove();;
            }
        }
    }
}
