package vellavex.mdf.mdfdeltamodel;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;

public class MDFDeltaModelBinaryTransformation
        implements
        IDeltamodelTransformation<MDFDeltamodel>
{

    /**
     * Static, so a value set through setDoNotSetRecrationFlag applies to every instance.
     */
    private static boolean SET_RECRATION_FLAG = true;

    /**
     * UUID pairs of the objects without read access.
     */
    private Collection<Pair<String, String>> _noReadAccessUUIDs;

    /**
     * Collects the resolved XMI IDs of relation targets that the reader flags as having no read
     * access.
     */
    private java.util.HashSet<String> _xmiidsOfNoReadAccessObjects;

    /**
     * Walks the binary relation stream one source object at a time. The code treats the begin
     * codes this way: -2 starts a new source object's group, -1 ends the stream, and any
     * non-negative code is a further relation of the current source and is passed to
     * readNextRelationContinue.
     */
    private class ForwardRelationsIterator
            implements
            Iterator<ForwardRelationsOfOneSourceObject>
    {
        private final IBinaryReader _reader;
        private boolean _readNext = true;
        private boolean _hasNext = false;
        private int _lastCode;
        private final IMDFModelBridge<?, ?, ?> _bridge;

        /**
         * If this first read fails, the exception is only logged and _lastCode stays 0, so
         * hasNext() returns false and nothing is iterated.
         */
        public ForwardRelationsIterator(IBinaryReader reader, IMDFModelBridge<?, ?, ?> bridge)
        {
            _reader = reader;
            _bridge = bridge;
            try
            {
                _lastCode = _reader.readNextRelationBegin();
            }
            catch (IOException e)
            {
                Log.logException("", e);
            }
        }

        @Override
        public boolean hasNext()
        {
            try
            {
                // _readNext makes repeated hasNext() calls without next() read nothing more; the
                // cached _hasNext is returned instead.
                if (_readNext)
                {
                    while (_lastCode == -2)
                    {
                        _reader.readNextRelation();
                        String srcObjName = _reader.getSourceObject();
                        srcObjName = findCorrectMIIDIfChanged(srcObjName);
                        MDFObject sourceObject = (MDFObject) ((MDFOutermostPackageImpl) _bridge.getGenericExtend())
                                .getLoadedXMIID2MDFObject().get(srcObjName);
                        // The relation stays read and _lastCode stays -2, so next() takes this
                        // relation without reading it again.
                        if (sourceObject != null)
                        {
                            _hasNext = true;
                            break;
                        }
                        // no source found -> skip this relation
                        _lastCode = _reader.readNextRelationBegin();
                        // A source object that is not loaded in the package is skipped along with
                        // all its continuation entries, up to the next -2 or -1.
                        while (_lastCode >= 0)
                        {
                            _reader.readNextRelationContinue(_lastCode);
                            _lastCode = _reader.readNextRelationBegin();
                        }
                    }
                    if (_lastCode == -1)
                    {
                        _hasNext = false;
                    }
                }
            }
            catch (IOException e)
            {
                Log.logException("", e);
                // On a read error iteration stops, and _readNext stays true.
                return false;
            }
            _readNext = false;
            return _hasNext;
        }

        @Override
        public ForwardRelationsOfOneSourceObject next()
        {
            _readNext = true;
            ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject = null;
            try
            {
                // next() relies on hasNext() having already read the group's first relation and
                // left _lastCode at -2. In any other state it reads a begin code and a relation
                // itself without checking the code.
                if (_lastCode != -2)
                {
                    _lastCode = _reader.readNextRelationBegin();
                    _reader.readNextRelation();
                }
                String srcObjName = _reader.getSourceObject();
                srcObjName = findCorrectMIIDIfChanged(srcObjName);
                MDFObject sourceObject = (MDFObject) ((MDFOutermostPackageImpl) _bridge.getGenericExtend())
                        .getLoadedXMIID2MDFObject().get(srcObjName);
                forwardRelationsOfOneSourceObject = new ForwardRelationsOfOneSourceObject(srcObjName);
                fill(forwardRelationsOfOneSourceObject, sourceObject);
                // After this loop _lastCode is negative: -2 when another group follows, -1 at the
                // end of the stream.
                _lastCode = _reader.readNextRelationBegin();
                while (_lastCode >= 0)
                {
                    _reader.readNextRelationContinue(_lastCode);
                    fill(forwardRelationsOfOneSourceObject, sourceObject);
                    _lastCode = _reader.readNextRelationBegin();
                }
            }
            catch (IOException e)
            {
                // On a read error the result may be partly filled, or null if construction was not
                // reached.
                Log.logException("", e);
            }
            return forwardRelationsOfOneSourceObject;
        }

        /**
         * Records the relation the reader is positioned on, sorted by composite, multiple and
         * ordered flags from the source class's relation info.
         */
        private void fill(ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject,
                MDFObject sourceObject)
        {
            String fullyQualifiedRelationName = _reader.getRelationName();

            // Check whether the related object can be accessed or not.
            boolean noReadAccessTarget = _reader.getRelationTargetNoReadAccess();
            String xmiIdOfRefObj = _reader.getRelationObject();

            // The target ID is resolved first, so both the no-read-access set and the recorded
            // relation use the resolved ID.
            xmiIdOfRefObj = findCorrectMIIDIfChanged(xmiIdOfRefObj);

            if (noReadAccessTarget)
            {
                _xmiidsOfNoReadAccessObjects.add(xmiIdOfRefObj);
            }
            
            String extractedRelName = _bridge.extractMethodName(fullyQualifiedRelationName);
            MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(extractedRelName);
            String xmiIdOfOriginalSrcObj = _reader.getSourceObject();
            String xmiIdOfSrcObj = findCorrectMIIDIfChanged(xmiIdOfOriginalSrcObj);
            
            // handle the relation type here
            boolean isOrdered = relationInfo.isRelationOrderedAndIsOrderRelevant();
            String relationTargetObjectUUID = _reader.getRelationTargetObjectUUID();
            boolean isMultipleAssociation = relationInfo.isToTargetMultiple();
            boolean isCompositeRelation = relationInfo.isToSourceIsComposite();

            if (isCompositeRelation)
            {
                if (isMultipleAssociation)
                {
                    // multiple, composed!
                    forwardRelationsOfOneSourceObject.addRelNameToCompositeTargetObjects(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
                else
                {
                    // single, composed!
                    forwardRelationsOfOneSourceObject.addCompositeRelNameToSingleTargetObject(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
            else if (isMultipleAssociation)
            {
                if (isOrdered)
                {
                    // ordered multiple, non-composed!
                    forwardRelationsOfOneSourceObject.addRelNameToNonCompositeOrderedTargetObjects(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
                else
                {
                    // unordered multiple, non-composed!
                    forwardRelationsOfOneSourceObject.addRelNameToNonCompositeUnorderedTargetObjects(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
            else
            {
                // single target with an opposite composite relation:
                // if that target has been changed or added, only the relation name
                // is marked as existing here.

                boolean isOppositeCompositeRelation = relationInfo.isToTargetIsComposite();
                // _changedAndAddedObjects must be set before iteration; it is read only when the
                // single target's opposite end is composite.
                if (isOppositeCompositeRelation && _changedAndAddedObjects.contains(xmiIdOfRefObj))
                {
                    // -> mark this relation-name as existing
                    forwardRelationsOfOneSourceObject.getAllExistingRelationNames().add(extractedRelName);
                }
                else
                {
                    // single, non-composed!
                    forwardRelationsOfOneSourceObject.addNonCompositeRelNameToSingleTargetObject(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
            // These checks run only with assertions enabled, and only after the relation has
            // already been recorded.
            assert fullyQualifiedRelationName != null && extractedRelName != null : "Relation name should not be null";
            assert !xmiIdOfRefObj.equals(xmiIdOfSrcObj) : "Cycle relation is not supported";
        }

        @Override
        public void remove()
        {
        }
    }

    private boolean _checkForDefaultValues;

    private Set<String> _changedAndAddedObjects;


    public interface IConversionStrategy
    {
        boolean isRelevantForConversion(MDFObject mdfObject);

        boolean isRelevantRelationTargetForConversion(MDFObject source, String targetVersionUUID);

        boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject target);

        boolean relevantArtifactsFound();
    }

    enum RelationMergeMode
    {
        COMPLETE, ADD_ONLY, SKIP
    }

    /**
     * Treats every object and relation target as relevant and always reports relevant artifacts
     * found.
     */
    public static class DefaultConversionStrategy
            implements
            IConversionStrategy
    {
        @Override
        public boolean relevantArtifactsFound()
        {
            return true;
        }

        @Override
        public boolean isRelevantRelationTargetForConversion(MDFObject source, String targetVersionUUID)
        {
            return true;
        }

        @Override
        public boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject target)
        {
            return true;
        }

        @Override
        public boolean isRelevantForConversion(MDFObject mdfObject)
        {
            return true;
        }
    }

    /**
     * Converts a stored string to the Java type of an MDF feature. Only the numeric wrappers and
     * MDFRichText map null to a default value. A feature type not listed here raises a
     * RuntimeException.
     */
    private static Object convertStringToFeatureType(String attributeValue,
            Class<?> featureType, MDFOutermostPackage outermostPackage)
    {
        if (featureType == String.class)
        {
            return attributeValue;
        }
        else if (featureType == Boolean.class)
        {
            // Boolean.valueOf accepts "true" in any letter case; null and all other text give
            // false.
            return Boolean.valueOf(attributeValue);
        }
        else if (featureType == Byte.class)
        {
            // Byte has no null default, so null or non-numeric text throws NumberFormatException.
            return Byte.valueOf(attributeValue);
        }
        else if (featureType == Integer.class)
        {
            if (attributeValue == null)
                return 0;
            // "*" is accepted only for Integer and becomes -1; the other numeric types reject it.
            if ("*".equals(attributeValue))
                return -1;
            return Integer.valueOf(attributeValue);
        }
        else if (featureType == Long.class)
        {
            if (attributeValue == null)
                return 0L;
            return Long.valueOf(attributeValue);
        }
        else if (featureType == Short.class)
        {
            if (attributeValue == null)
                return (short) 0;
            return Short.valueOf(attributeValue);
        }
        else if (featureType == Float.class)
        {
            if (attributeValue == null)
                return 0.0f;
            return Float.valueOf(attributeValue);
        }
        else if (featureType == Double.class)
        {
            if (attributeValue == null)
                return 0.0d;
            return Double.valueOf(attributeValue);
        }
        else if (featureType == Date.class)
        {
            return MDFObjectUtil.convertToDate(attributeValue);
        }
        else if (featureType == SimpleDate.class)
        {
            return SimpleDate.create(attributeValue);
        }
        else if (featureType == BigInteger.class)
        {
            // A null value throws NullPointerException here and for BigDecimal.
            return new BigInteger(attributeValue);
        }
        else if (featureType == BigDecimal.class)
        {
            return new BigDecimal(attributeValue);
        }
        else if (featureType == MDFRichText.class)
        {
            if (attributeValue == null)
                return null;
            return MDFInputOutputUtils.convertExpressionToRichText(attributeValue);
        }
        else if (featureType == Collection.class || featureType == List.class)
        {
            // comma separated values; ArrayList is used, since the element type is not known here
            List<Object> list = new ArrayList<Object>();
            // StringTokenizer skips empty tokens and does not trim spaces, so "a,,b" gives [a, b]
            // and "a, b" gives [a, " b"]. A null value throws NullPointerException.
            StringTokenizer t = new StringTokenizer(attributeValue, ",");
            while (t.hasMoreTokens())
            {
                list.add(t.nextToken());
            }
            return list;
        }
        else if (RefEnum.class.isAssignableFrom(featureType))
        {
            try
            {
                // The enum is loaded by the feature type's name plus "Enum" through the outermost
                // package's class loader. The value matches a constant's toString ignoring case.
                // No match, a non-enum class or a missing class all give null.
                Class<?> enumClass = outermostPackage.getClass()
                        .getClassLoader()
                        .loadClass(featureType.getName() + "Enum");

                if (enumClass.isEnum())
                {
                    for (Object enumConst : enumClass.getEnumConstants())
                    {
                        if (enumConst.toString().equalsIgnoreCase(attributeValue))
                        {
                            return enumConst;
                        }
                    }
                    return null;
                }
                return null;
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
        }
        throw new RuntimeException("Could not convert attribute value to feature type "
                + featureType.getCanonicalName());
    }

    /**
     * Returns false whenever default checking is off. Otherwise it compares against the initial
     * value if one exists, and against the Java default of the wrapper type if not.
     */
    private boolean hasDefaultJavaValue(MDFObject mdfObject, String attributeName)
    {
        if (!_checkForDefaultValues)
            return false;

        String shortenName = MDFObjectUtil.shortenName(attributeName);
        Class<?> featureType = mdfObject.mdfGetFeatureType(shortenName);
        // attribute value, as a String ...
        String currentAttributeValueAsString = mdfObject.mdfGetValue(shortenName) != null ? mdfObject
                .mdfGetValue(shortenName).toString() : null;

        Object initialValue = getInitialValue(mdfObject, attributeName);

        if (initialValue != null)
        {
            // The initial value is compared with the current value's string form, so a null
            // current value never matches.
            if (initialValue.equals(currentAttributeValueAsString))
            {
                return true;
            }
            return false;
        }

        // Only Boolean, Double, Float, Integer and Long have a fallback default; every other type
        // gives false. Double and Float equals treat -0.0 as different from 0.0, so -0.0 is not a
        // default.
        if (Boolean.class.isAssignableFrom(featureType))
        {
            if (Boolean.FALSE.equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Double.class.isAssignableFrom(featureType))
        {
            if (Double.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Float.class.isAssignableFrom(featureType))
        {
            if (Float.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Integer.class.isAssignableFrom(featureType))
        {
            if (Integer.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Long.class.isAssignableFrom(featureType))
        {
            if (Long.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The merge runs with authority enabled only for the length of this call.
     */
    private void changedObjectsMergingWithEnabledAuthority(final MDFObject changedMDFObject,
            final Map<String, String> newAttMap, final Map<String, String> oldAttMap,
            final IMDFModelBridge<?, ?, ?> bridge)
    {
        ((MDFOutermostPackageImpl) changedMDFObject.mdfGetOutermostPackage())
                .runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>()
                {
                    @Override
                    public Void call()
                    {
                        MDFDeltaModelBinaryTransformation.this.changedObjectsMerging(changedMDFObject,
                                newAttMap,
                                oldAttMap, bridge);
                        return null;
                    }
                });
    }

    /**
     * Each pair's first value is looked up as a UUID. Found objects are replaced by proxies.
     */
    private void removeNoReadAccessObjects(MDFOutermostPackageImpl mdfOutermost)
    {
        IMDFModelBridge<?, ?, ?> bridge = mdfOutermost.getModelBridge();
        for (Pair<String, String> noReadAccessUUID : _noReadAccessUUIDs)
        {
            MDFObject mdfObject = mdfOutermost.getElementByUUID(noReadAccessUUID.getValue1());
            if (mdfObject != null)
            {
                removeNoReadAccessObject(mdfObject, bridge);
            }
            else
            {
                // unknown object: for a root UUID, hide the contents of the matching reusable container
                ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(noReadAccessUUID.getValue1());
                // Only root UUIDs are handled; an unknown non-root UUID is ignored.
                if (composedUUID.isRoot())
                {
                    String versionID = composedUUID.getVersionID();
                    MContainerType<?> containerType = mdfOutermost.getReusableContainerByUUID(versionID);
                    if (containerType != null)
                    {
                        Collection<?> instances = containerType.mdfGetInstances();
                        for (Object object : instances)
                        {
                            // Every contained object is cast to GMDObject and marked invisible
                            // rather than removed or proxied.
                            Collection<MDFObject> contained = ((MContainerInstance) object).mdfGetContained();
                            for (MDFObject containedObject : contained)
                            {
                                ((GMDObject) containedObject).setInvisibleReuse(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private void removeNoReadAccessObject(MDFObject mdfObject, IMDFModelBridge<?, ?, ?> bridge)
    {
        // the object is not removed but replaced by a proxy
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        // The proxy is created in the bridge's outermost package, not in the object's own package.
        outermostPackage.replaceMdfObjectByProxy(mdfObject.getUUID(), mdfObject.getXMIID(), false);
    }

    private String getLogOutput(MDFObject object)
    {
        // Gives e.g. "Foo [UUID: u1 XMIID: x1]" for a Foo with UUID u1 and XMI ID x1.
        return object.mdfGetInterfaceClass().getSimpleName() + " [UUID: " + object.getUUID() + " XMIID: "
                + object.getXMIID() + "]";
    }

    /**
     * Changes the static flag for all instances, not just one.
     */
    public static void setDoNotSetRecrationFlag(boolean b)
    {
        SET_RECRATION_FLAG = b;
    }

    public enum AuthorityMngMode
    {
        AUTHORITY_MANAGEMENT_DISABLED, AUTHORITY_MANAGEMENT_ENABLED, AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY;
    }
}
