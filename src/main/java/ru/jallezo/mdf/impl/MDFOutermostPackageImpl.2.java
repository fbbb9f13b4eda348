/*
 * Abstract root package of a model that keeps a UUID-to-element map behind an access filter and a
 * resolving proxy, and stores sparse "lazy" feature values outside the model objects. Values are
 * held per feature name, then per artifact, in separate maps for byte-sized (including boolean),
 * short, int, long, float, double, object, to-one and to-many features. Each outer map stays null
 * until the first non-default value is written, and writing the default again removes the
 * artifact's entry. Object, to-one and to-many values go through shared generic helpers that
 * return the outer map, which the caller stores back into its field. Rights-management activity
 * and rich-text handling are tracked per thread, and both constructors finish by calling
 * initialize().
 */
package ru.jallezo.mdf.impl;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.FilteredMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import gnu.trove.map.TObjectByteMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.TObjectShortMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectByteHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.map.hash.TObjectShortHashMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
    implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation , IInternalMDFOutermostPackage {

    /**
     * Built in the instance initializer below, which runs before any constructor body, so the map
     * already exists when initialize() is called.
     */
    private final ResolvingProxyMap _uuid2element;
    {
        // The access filter and the map receive this package while it is still being constructed.
        // Keys are restricted to String and values to Object.
        Map<String, Object> _unwrapped_uuid2element = new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this);
        _uuid2element = new ResolvingProxyMap(this, _unwrapped_uuid2element );
    }

    /**
     * Read only once, when getIsRightsManagementActiveThreadLocal first creates the thread-local.
     * Changing it afterwards does not change the initial value the thread-local already holds.
     */
    protected boolean _isRightsManagementInitiallyEnabled = false;
    private ThreadLocal<Boolean> _isRightsManagementActive;

    /**
     * Boolean and byte lazy features share this map, with booleans stored as 1 or 0. A feature
     * name should therefore be used with only one of the two types.
     */
    private Map<String,TObjectByteMap<MDFObject>> _lazyByteFeatures;
    private Map<String,TObjectShortMap<MDFObject>> _lazyShortFeatures;
    private Map<String,TObjectIntMap<MDFObject>> _lazyIntFeatures;
    private Map<String,TObjectLongMap<MDFObject>> _lazyLongFeatures;
    private Map<String,TObjectFloatMap<MDFObject>> _lazyFloatFeatures;
    private Map<String,TObjectDoubleMap<MDFObject>> _lazyDoubleFeatures;
    /**
     * Object-valued features, where the caller passes the default explicitly.
     */
    private Map<String,Map<MDFObject,Object>> _lazyObjectFeatures;
    /**
     * To-one features, whose default is always null.
     */
    private Map<String,Map<MDFObject,Object>> _lazyTo1Features;
    /**
     * To-many features, holding the attached List for each artifact.
     */
    private Map<String,Map<MDFObject,List>> _lazyToManyFeatures;

    /**
     * Both per-thread flags start as Boolean.FALSE, so flushing and cleanup of rich texts are
     * enabled unless a thread sets them.
     */
    private final MDFOutermostPackageStateThreadLocal _flushingRichTextsDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    private final MDFOutermostPackageStateThreadLocal _richTextsCleanupDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    private static long SERIALIZATION_FORMAT_VERSION = 12L;

    /**
     * The casts assume the proxy's inner map is a TimeSliceSensitiveMap whose wrapped collection
     * is the FilteredMap built above. If that layering changes, this throws ClassCastException.
     */
    public void setUUIDMapConrolFlag(int flag, boolean active) {
        ((FilteredMap<?, ?>)
                ((TimeSliceSensitiveMap<?, ?>)_uuid2element.getInnerMap()).getWrappedCollection()
            ).setMapConrolFlag(flag, active);
    }

    protected Set<String> _nsURIs;

    private IMetamodelIdentifier _metamodelIdentifier;

    private IMDFMetamodelMetadata _metaData;

    /**
     * Read once at class load. Boolean.valueOf yields true only for "true" in any letter case, so
     * any other value of the property turns the option off.
     */
    protected static final boolean DELAYED_CHECKOUT = Boolean.valueOf(System.getProperty("delayedCheckout", "true"));

    /**
     * Same parsing as DELAYED_CHECKOUT. The default is "true", so the evaluation stays on unless
     * the property says otherwise.
     */
    private static final boolean IS_CHANGEABLE_EVALUATION = Boolean.valueOf(System.getProperty("evaluateMDFIsChangeable", "true"));

    private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;

    private Set<IMDFAutoValueSetter> _autoValueSetters;

    private MDFTimeSliceHandler _timeSliceHandler = null;

    private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

    /**
     * Defaults to false. Only the exact text "true", in any letter case, enables it.
     */
    protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean.valueOf(System.getProperty("noDefaultValueService", "false"));

    /**
     * Needs _metaData to be set before it is called, since the lookup goes straight through it.
     */
    public IFeatureChangeCallback getModelChangeStrategyForID(String modelChangeStrategyID) {
        return _metaData.getCallbackForStrategyID( modelChangeStrategyID );
    }

    /**
     * Created on first use from the current _isRightsManagementInitiallyEnabled, then reused for
     * every later call.
     */
    private ThreadLocal<Boolean> getIsRightsManagementActiveThreadLocal() {
        if ( _isRightsManagementActive==null)
            _isRightsManagementActive = new BooleanThreadLocal(_isRightsManagementInitiallyEnabled);
        return _isRightsManagementActive;
    }

    // Lazy features: only values that differ from the default are stored
    public void setLazyFeature(String feature, MDFObject artifact, boolean value, boolean defaultValue) {
        // Trace: with no byte map yet, set(f, a, true, false) creates the outer map and f's map
        // and stores 1. A later set(f, a, false, false) takes the last branch and removes a.
        TObjectByteMap<MDFObject> artifactMap = null;
        if (_lazyByteFeatures == null) {
            // A default value is never stored, so the outer map is not created just to record it.
            if (value == defaultValue)
                return;
            _lazyByteFeatures = new THashMap();
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value ? (byte)1 : (byte)0);
            return;
        }
        artifactMap = (TObjectByteMap<MDFObject>) _lazyByteFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value ? (byte)1 : (byte)0);
            return;
        }
        // Removing instead of writing the default keeps the map holding only non-default entries.
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value ? (byte)1 : (byte)0);
    }

    /**
     * If no byte map exists, or the feature has never held a non-default value, the caller's
     * default comes back unchanged.
     */
    public boolean getLazyFeature(String feature, MDFObject artifact, boolean defaultValue) {
        if (_lazyByteFeatures == null)
            return defaultValue;
        TObjectByteMap<MDFObject> artifactMap = _lazyByteFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        // Any nonzero stored byte reads as true, matching the 1 written for true by the setter.
        if (artifactMap.get(artifact) != 0)
            return true;
        return false;
    }

    /**
     * Same three-step logic as the boolean variant: create lazily, skip defaults, and remove on
     * reset. The byte is stored as given.
     */
    public void setLazyFeature(String feature, MDFObject artifact, byte value, byte defaultValue) {
        TObjectByteMap<MDFObject> artifactMap = null;
        if (_lazyByteFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyByteFeatures = new THashMap();
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = (TObjectByteMap<MDFObject>) _lazyByteFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Reads the shared byte map, so a feature written through the boolean setter reads here as 1
     * or 0.
     */
    public byte getLazyFeature(String feature, MDFObject artifact, byte defaultValue) {
        if (_lazyByteFeatures == null)
            return defaultValue;
        TObjectByteMap<MDFObject> artifactMap = _lazyByteFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Works like the byte variant but on _lazyShortFeatures, creating the outer and per-feature
     * maps on the first non-default write.
     */
    public void setLazyFeature(String feature, MDFObject artifact, short value, short defaultValue) {
        TObjectShortMap<MDFObject> artifactMap = null;
        if (_lazyShortFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyShortFeatures = new THashMap();
            artifactMap = new TObjectShortHashMap();
            _lazyShortFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = (TObjectShortMap<MDFObject>) _lazyShortFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectShortHashMap();
            _lazyShortFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the caller's default only while the outer map or the feature's map is absent.
     */
    public short getLazyFeature(String feature, MDFObject artifact, short defaultValue) {
        if (_lazyShortFeatures == null)
            return defaultValue;
        TObjectShortMap<MDFObject> artifactMap = _lazyShortFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Works like the byte variant, storing into a TObjectIntHashMap per feature.
     */
    public void setLazyFeature(String feature, MDFObject artifact, int value, int defaultValue) {
        TObjectIntMap<MDFObject> artifactMap = null;
        if (_lazyIntFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyIntFeatures = new THashMap();
            artifactMap = new TObjectIntHashMap();
            _lazyIntFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = (TObjectIntMap<MDFObject>) _lazyIntFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectIntHashMap();
            _lazyIntFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when nothing has yet been stored for this feature.
     */
    public int getLazyFeature(String feature, MDFObject artifact, int defaultValue) {
        if (_lazyIntFeatures == null)
            return defaultValue;
        TObjectIntMap<MDFObject> artifactMap = _lazyIntFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Works like the byte variant but on long values.
     */
    public void setLazyFeature(String feature, MDFObject artifact, long value, long defaultValue) {
        TObjectLongMap<MDFObject> artifactMap = null;
        if (_lazyLongFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyLongFeatures = new THashMap();
            artifactMap = new TObjectLongHashMap();
            _lazyLongFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = (TObjectLongMap<MDFObject>) _lazyLongFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectLongHashMap();
            _lazyLongFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when no long map exists or the feature has no map.
     */
    public long getLazyFeature(String feature, MDFObject artifact, long defaultValue) {
        if (_lazyLongFeatures == null)
            return defaultValue;
        TObjectLongMap<MDFObject> artifactMap = _lazyLongFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Compares the values with ==, so for example -0.0f and 0.0f count as equal and NaN never
     * equals the default, which means a NaN value is always stored.
     */
    public void setLazyFeature(String feature, MDFObject artifact, float value, float defaultValue) {
        TObjectFloatMap<MDFObject> artifactMap = null;
        if (_lazyFloatFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyFloatFeatures = new THashMap();
            artifactMap = new TObjectFloatHashMap();
            _lazyFloatFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = (TObjectFloatMap<MDFObject>) _lazyFloatFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectFloatHashMap();
            _lazyFloatFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when no float map exists or the feature has no map.
     */
    public float getLazyFeature(String feature, MDFObject artifact, float defaultValue) {
        if (_lazyFloatFeatures == null)
            return defaultValue;
        TObjectFloatMap<MDFObject> artifactMap = _lazyFloatFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Has the same == comparison rules as the float variant: NaN is always stored, and signed
     * zeros count as equal.
     */
    public void setLazyFeature(String feature, MDFObject artifact, double value, double defaultValue) {
        TObjectDoubleMap<MDFObject> artifactMap = null;
        if (_lazyDoubleFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyDoubleFeatures = new THashMap();
            artifactMap = new TObjectDoubleHashMap();
            _lazyDoubleFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = (TObjectDoubleMap<MDFObject>) _lazyDoubleFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectDoubleHashMap();
            _lazyDoubleFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when no double map exists or the feature has no map.
     */
    public double getLazyFeature(String feature, MDFObject artifact, double defaultValue) {
        if (_lazyDoubleFeatures == null)
            return defaultValue;
        TObjectDoubleMap<MDFObject> artifactMap = _lazyDoubleFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * The helper may create the outer map, so its result must be assigned back to the field.
     */
    public void setLazyFeature(String feature, MDFObject artifact, Object value, Object defaultValue) {
        _lazyObjectFeatures = setLazyObjectOrArtifactFeature(_lazyObjectFeatures, feature, artifact, value, defaultValue);
    }

    /**
     * This hook is called once for each feature, when that feature's first non-default value is
     * stored. Here the feature name is ignored and every feature gets a time-slice-aware map,
     * unlike the Trove maps used for primitives. Subclasses can override it to choose a map per
     * feature.
     */
    protected <T_ValueType> Map<MDFObject, T_ValueType> createLazyObjectOrArtifactFeatureMap(String feature) {
        return new TimeSliceSensitiveMap(this, new TimeSliceHashMap(this, MDFObject.class, Object.class));
    }

    /**
     * Values are compared with ==, not equals. A value that is equal to the default but a
     * different instance is therefore stored rather than dropped.
     */
    private <T_ValueType> Map<String,Map<MDFObject,T_ValueType>> setLazyObjectOrArtifactFeature(Map<String,Map<MDFObject,T_ValueType>> lazyFeature, String feature, MDFObject artifact, T_ValueType value, T_ValueType defaultValue) {
        Map<String,Map<MDFObject,T_ValueType>> result = lazyFeature;
        Map<MDFObject,T_ValueType> artifactMap = null;
        if (result == null) {
            // Returning null leaves the caller's field null. For example, detaching when no
            // to-many feature was ever attached changes nothing.
            if (value == defaultValue)
                return null;
            result = new THashMap();
            artifactMap = createLazyObjectOrArtifactFeatureMap(feature);
            result.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return result;
        }
        artifactMap = result.get(feature);
        if (artifactMap == null) {
            // With a null default, storing null for a feature that has no map yet is a no-op.
            if (value == defaultValue)
                return result;
            artifactMap = createLazyObjectOrArtifactFeatureMap(feature);
            result.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return result;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
        // Returns the same outer map instance it was given unless the outer map had to be created.
        return result;
    }

    public Object getLazyFeature(String feature, MDFObject artifact, Object defaultValue) {
        return getLazyObjectOrArtifactFeature(_lazyObjectFeatures, feature, artifact, defaultValue);
    }

    /**
     * Static and stateless: it reads whichever outer map the public accessor passes in.
     */
    private static <T_ValueType> T_ValueType getLazyObjectOrArtifactFeature(Map<String,Map<MDFObject,T_ValueType>> lazyFeatures, String feature, MDFObject artifact, T_ValueType defaultValue) {
        if (lazyFeatures == null)
            return defaultValue;
        Map<MDFObject,T_ValueType> artifactMap = lazyFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * For to-one features null is the default, so setting null removes the artifact's entry
     * instead of storing null.
     */
    public void setLazyFeature(String feature, MDFObject artifact, Object value) {
        _lazyTo1Features = setLazyObjectOrArtifactFeature(_lazyTo1Features, feature, artifact, value, null);
    }

    /**
     * Returns null when nothing has been stored for the artifact.
     */
    public Object getLazyFeature(String feature, MDFObject artifact) {
        return getLazyObjectOrArtifactFeature(_lazyTo1Features, feature, artifact, null);
    }

    @SuppressFBWarnings(value = "BC_BAD_CAST_TO_ABSTRACT_COLLECTION",
            justification = "will be corrected in 9.0; adaption of code generator required: call this method with List")
    public void attachLazyFeature(String feature, MDFObject artifact, Collection<?> featureList) {
        // A non-null collection that is not a List fails this cast with ClassCastException.
        _lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, artifact, (List)featureList, null);
    }

    /**
     * Passing null both as the value and as the default removes the artifact's list. If no to-many
     * map exists, nothing changes.
     */
    public void detachLazyFeature(String feature, MDFObject artifact) {
        _lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, artifact, null, null);
    }

    @SuppressWarnings("unchecked")
    public List getLazyValueOfMultiFeature(String feature, MDFObject artifact) {
        return (List)getLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, artifact, null);
    }

    @SuppressWarnings("unchecked")
    public List getLazyFeature(MDFObject artifact, boolean isOppositeTypeOf, int collectionId,
                               String roleName, int oppositeCollectionId, String oppositeRoleName,
                               boolean isUnique, boolean containsChildren) {
        // The role name is used as the lazy feature key, so the list has to be attached under the
        // same role name.
        List list = getLazyValueOfMultiFeature(roleName, artifact);
        // The wrapper is not stored, so each call without an attached list returns a new wrapper.
        // The cast requires the artifact to be an MDFObjectImpl.
        if (list == null)
            return new MDFRestrictedFeatureListWrapper((MDFObjectImpl) artifact,
                    isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique,
                    containsChildren);
        return list;
    }

    /**
     * Returns a dummy provider by default. Subclasses override this to supply real access caching.
     */
    protected IAccessCacheProvider createInitialAccessCacheProvider() {
        return new IAccessCacheProvider.DummyAccessCacheProvider();
    }

    /**
     * initialize() runs after all field initializers and the UUID map setup.
     */
    protected MDFOutermostPackageImpl() {
        initialize();
    }

    /**
     * Only the superclass receives r. The lazy feature maps and thread-locals declared here start
     * out fresh rather than copied.
     */
    protected MDFOutermostPackageImpl(MDFOutermostPackageImpl r) {
        super(r);
        initialize();
    }

}
