package com.elredor.generalStore.utilities.mofmodel;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.Pair;
import com.elredor.generalStore.model.GModelBridgeException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.Feature;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.Tag;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import com.elredor.generalStore.model.IModelBridge;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefClass;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.log.Log;
import vellavex.utilities.concurrent.CallableAdapter;
import com.elredor.generalStore.model.ICheckoutable;
import java.util.Stack;
import java.util.function.Consumer;
import javax.jmi.model.MofFile;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.LastParentInfo;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.exception.MDFUnkownClassException;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.tools.m2m.utility.GMetaModelUtilities;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vi.status.nodsl.base.IResultStatus;
import vellavex.mdf.deletion.DeletePropagationHelper;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.GMDObject;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.collections.IMultiValueMap;
import ru.jallezo.mdf.impl.CloneEnvironment;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerTypeImpl;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFRichText;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.Ref;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import vellavex.utilities.collections.Generifier;
import java.util.regex.Pattern;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import com.elredor.generalStore.model.MDFRuntimeException;
import javax.jmi.model.Import;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.impl.DefaultSerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.util.ModelUtil;
import vellavex.modelbridge.IBridgeFactory;
import vellavex.utilities.service.IShortTermedServiceUse;
import com.elredor.generalStore.utilities.IAdditionalModelConstrain;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Objects;
import ru.jallezo.mdf.impl.IMDFObjectProxyBuilder;

/**
 * Utility methods for MDF objects: gathering attributes, references, association ends
 * and type relations from the meta model, with a small cache of super-type lookups.
 * <p>
 * Static helpers that look up types, attributes, references and children of
 * model objects through their meta-model.
 * <p>
 * Static helpers for navigating meta types, names, tags and containment trees of objects in an MDF
 * repository.
 * <p>
 * Static helpers for copying, clearing and re-parenting relations of MDF objects.
 * <p>
 * Static helpers to clone MDF objects for reuse and to find reuses of an object across the
 * instances of its container type.
 * <p>
 * Static helpers that work on MDF objects, their containers and reuse UUIDs,
 * and that update object attributes from string values.
 * <p>
 * Utility functions for MDFObjects.
 * <p>
 * Static helpers for navigating composite hierarchies, reuse containers and
 * reference roles of MOF/MDF objects.
 * <p>
 * Static helpers for traversing, querying, deleting and cloning MDF model objects.
 */
@Keep
@SuppressWarnings({ "UnusedDeclaration", "rawtypes", "unchecked" })
public class MDFObjectUtil {

	/**
	 * Boolean.getBoolean reads the system property once, at class load. Starting with
	 * -DdisableRequiresSharedLockTag=true turns the tag off, and later changes to the property
	 * have no effect.
	 */
	private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean.getBoolean("disableRequiresSharedLockTag");

  // cache that stores last LOCALCACHESIZE operations  
  private static final int LOCALCACHESIZE = 4;
  private static int cacheCounter = 0;
  
  public static final String DEFAULT_BRANCH_NAME = "-";
  public static final String DEFAULT_BRANCH_REVISION = "0";
  private static final String VALID_REVISION_FOR_BRANCH_RENAMING = "0";

    private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

  // one formatter per thread, since SimpleDateFormat is not thread-safe
  private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      // "S" prints milliseconds with no zero padding, so 5 ms is printed as "5". With the UTC zone
      // set below, "Z" always prints "+0000".
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss,S Z");
      simpleDateFormat.setTimeZone(MDFObjectUtil.TIMEZONE_UTC);
      return simpleDateFormat;
    }
  };

    @SuppressWarnings("serial")
    private static final Set<Class<?>> BOXING_TYPES = new HashSet<>(Arrays.asList(
          new Class<?>[] {Byte.class,Short.class,Integer.class,Long.class,
                          Float.class,Double.class,Boolean.class,Character.class,Void.class}));

  /**
   * Both creators hold no state, so one shared instance of each is enough.
   */
  public static final IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> INTERFACE_CLASS_MDF_OBJECT_CREATOR = new InterfaceClassMDFObjectCreator();
  public static final IMDFObjectCreatorReplaceClassifier<String> CLASSIFIER_STRING_MDF_OBJECT_CREATOR = new ClassifierStringMDFObjectCreator();

  /**
   * All slots are null until LOCALCACHESIZE entries have been written.
   */
  @SuppressWarnings("unchecked")
  private static Pair<MofClass, Set<MofClass>>[] superTypeCollectionCache = new Pair[LOCALCACHESIZE];
  

  public static final class ClassifierStringMDFObjectCreator implements IMDFObjectCreatorReplaceClassifier<String> {

    @Override
    public MDFObject create(final MDFOutermostPackage outermostPackage, final String classifier) throws GModelBridgeException {
      return outermostPackage.getBridge().createMDFObjectByName(classifier);
    }
  }

    /**
     * A interface used to replace the model elements classifier. This creator provides a method used to create a new
     * MDFObject based on a specific classification and the model the new MDFObject will be part of.
     * 
     * @param <T_Classification> the type of the classification the new object will be created by
     */
    public interface IMDFObjectCreatorReplaceClassifier<T_Classification> {
        /**
         * Creates a new {@link MDFObject}.
         * 
         * @param outermostPackage an {@link MDFOutermostPackage}, the new model element has to be part from
         * @param classifier the classification to create a new instance of
         * @return a new instance of {@link MDFObject}
         * @throws GModelBridgeException If the newly created element could not be created in the destination model or
         *             the relation to a parent element could not be established.
         */
        public MDFObject create(MDFOutermostPackage outermostPackage, T_Classification classifier)
                throws GModelBridgeException;
  }

  public interface IRefuseCopyActionListener extends IMDFRefusedActionListener {
    MultiStatus getStatus();
  }

    /**
     * Handler for conflicts of 0(1)-to-1 relations during a relation copy operation.
     * 
     * @see MDFObjectUtil#copyExternalRelations(MDFObject, MDFObject, MDFObject, Set, boolean, boolean,
     *      IRelationConflictHandler)
     */
    public interface IRelationConflictHandler {
        /**
         * Handle a conflict of a 0(1) to 1 relation.
         * 
         * @param sourceObject the source object of the relation copy
         * @param roleName the role name of the conflicting relation
         * @param sourceValue the value of the relation at the source object
         * @param targetObject the target object for the relation copy
         * @param targetValue the value of the relation at the target object
         * @param scope the scope allowed for internal objects for the copy operation
         * @return the result of this conflict handling
         */
        IStatus handleConflictAtTo1Relation(MDFObject sourceObject, String roleName, MDFObject sourceValue,
                MDFObject targetObject, MDFObject targetValue, MDFObject scope);
  }

  public static final class InterfaceClassMDFObjectCreator implements IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> {

    @SuppressWarnings("unchecked")
    @Override
    public MDFObject create(final MDFOutermostPackage outermostPackage, final Class<? extends MDFObject> classifier) throws GModelBridgeException {
      try {
        // Any failure in creation, checked or unchecked, is wrapped with the classifier in the
        // message.
        return outermostPackage.create(classifier);
      } catch (final Exception e) {
        throw new GModelBridgeException("error while creating object to classifier " + classifier, e);
      }
    }
  }
  
  /**
   * Null is returned for any element that is not a RefObject.
   */
  public static String getClassifiersName(IM2MModelElement object) {
	  if (object instanceof RefObject)
		  return ((RefObject)object).refGetType();
	  else return null;
  }
  
  public static Set<Attribute> getAllAttributes(MDFObject theMDFObject) {

	  // The result is a HashSet, so order is unspecified and an attribute reached through several
	  // supertypes appears once.
	  Collection<MofClass> mofClassAndSuperClasses = MDFObjectUtil.getAllTypes(theMDFObject);
	  Set<Attribute> allAttributes = new HashSet<Attribute>();
	  Iterator<?> iter = mofClassAndSuperClasses.iterator();
	  while (iter.hasNext()) {
		  MofClass aMofClass = (MofClass) iter.next();
		  Iterator<?> contentIter = aMofClass.getContents().iterator();
		  while (contentIter.hasNext()) {
			  Object content = contentIter.next();
			  if (content instanceof Attribute)
				  allAttributes.add((Attribute)content);        
		  }     
	  }
	  return allAttributes;
  }
  
  public static Set<StructuralFeature> getAllFeatures(MDFObject theMDFObject) {

	  // Every StructuralFeature counts, attributes and references alike, from the class and all
	  // its supertypes.
	  Collection<MofClass> mofClassAndSuperClasses = MDFObjectUtil.getAllTypes(theMDFObject);
	  Set<StructuralFeature> allFeatures = new HashSet<StructuralFeature>();

	  Iterator<?> iter = mofClassAndSuperClasses.iterator();
	  while (iter.hasNext()) {
		  MofClass aMofClass = (MofClass) iter.next();
		  Iterator<?> contentIter = aMofClass.getContents().iterator();
		  while (contentIter.hasNext()) {
			  Object content = contentIter.next();
			  if (content instanceof StructuralFeature)
				  allFeatures.add((StructuralFeature)content);
		  }     
	  }
	  return allFeatures;
  }
  
  /**
   * returns all direct attributes of the given meta model class, but not
   * the inherited/super types attributes
   */
  public static List<Attribute> getAttributesOfThisClass(MofClass theMofClass){
    
    List<Attribute> result = new ArrayList<Attribute>();
  
    // A null class yields an empty list instead of an exception.
    if (theMofClass==null)
      return result;
    
    Iterator<?> contentIter = theMofClass.getContents().iterator();
    while (contentIter.hasNext()) {
      Object content = contentIter.next();
      if (content instanceof Attribute)
        result.add((Attribute)content);        
    }     
    return result;
  }

  /**
   * Returns the classes for which the instances of the given class serve as type-objects.
   * 
   * @param instanceClass
   * @return the classes this instance is {@code isTypeOf}
   */
  public static final Set<MofClass> getTypeOfClasses(final MofClass instanceClass) {
    final Set<MofClass> typeOfClasses = new HashSet<MofClass>();
    
    // We search for association ends in this class and all super classes
    final Set<MofClass> visitedClasses = new HashSet<MofClass>();
    final LinkedList<MofClass> classesToVisit = new LinkedList<MofClass>();
    classesToVisit.add(instanceClass);
    while (classesToVisit.size() > 0) {
      final MofClass mofClass = classesToVisit.removeFirst();
      // The visited set stops a supertype reached over several inheritance paths from being
      // scanned twice. It also ends the loop if the supertype graph contains a cycle.
      if (visitedClasses.add(mofClass)) {
        for (final Object typedElement : mofClass.getTypedElements()) {
          if (typedElement instanceof AssociationEnd) {
            final AssociationEnd thisEnd = (AssociationEnd) typedElement;
            final Association association = (Association) thisEnd.getContainer();
            for (final Object associationEnd : association.getContents()) {
              if (associationEnd instanceof AssociationEnd && associationEnd != thisEnd) {
                final AssociationEnd oppositeEnd = (AssociationEnd) associationEnd;
                // we found the opposite-end, check the TypeOf stereotypes:
                final List<Tag> tags = oppositeEnd.getTag();
                for (final Tag tag : tags) {
                  // Only opposite ends tagged "isTypeOf" count. A class tagged more than once
                  // still appears once, since the result is a set.
                  if ("isTypeOf".equals(tag.getTagId())) {
                    final Classifier type = oppositeEnd.getType();
                    if (type instanceof MofClass) {
                      typeOfClasses.add((MofClass) type);
                    }
                  }
                }
                // Only the first end other than thisEnd is taken as the opposite end, so an
                // association is treated as having exactly two ends.
                break;
              }
            }
          }
        }
        // at last, we need to grab all other type-objects defined by the super types
        classesToVisit.addAll(mofClass.getSupertypes());
      }
    }

    return typeOfClasses;
  }
  
  /**
   * Returns all MDFObjects that are connected via "instanceof" to the given MDFObject.
   * 
   * @param mdfObject
   * @return the objects this mdfObject is {@code instanceof} to
   */
  public static final Set<MDFObject> getTypeObjects(final MDFObject mdfObject) {
    final Set<MDFObject> typeObjects = new HashSet<MDFObject>();
    
    final Set<String> oppositeTypeOfs = mdfObject.mdfGetTypeOfRelationNames();
    for (final String oppositeTypeOf : oppositeTypeOfs) {
      // grab the opposite type-objects
      final Object typeArtifacts = mdfObject.mdfGetValue(oppositeTypeOf);
      // A single-valued relation yields one MDFObject and a multi-valued one yields a collection.
      // A null value or any other value adds nothing.
      if (typeArtifacts instanceof MDFObject) {
        final MDFObject typeObject = (MDFObject) typeArtifacts;
        typeObjects.add(typeObject);
      }
      else if (typeArtifacts instanceof Collection) {
        for (final Object typeArtifact : ((Collection<?>) typeArtifacts)) {
          if (typeArtifact instanceof MDFObject) {
            typeObjects.add((MDFObject) typeArtifact);
          }
        }
      }
    }
    
    return typeObjects;
  }
  
  public static final Set<MDFObject> getInstancesOfTypeObjects(final MDFObject mdfObject) {
	  final MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
	  // MOF model objects get an immutable empty set, and their references are never iterated.
	  if (outermostPackage instanceof MOFModelPackageImpl){
		  return Collections.emptySet();
	  }

	  return collectInstancesOfTypeObjects(mdfObject);
  }
  
  public static final Set<MDFObject> getInstancesOfRequiresCheckinAndTypeObjects(final MDFObject mdfObject) {
    
    final MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
    
    // Collections.emptySet() is immutable, so callers must not add to the result for MOF model
    // objects.
    if (outermostPackage instanceof MOFModelPackageImpl){
      // objects of the MOF model package don't take part in the instanceof & typeof relationship
      return Collections.emptySet();
    }
    
    // collectInstancesOfTypeObjects returns a fresh HashSet, so the related objects below can be
    // added to it.
    Set<MDFObject> result = collectInstancesOfTypeObjects(mdfObject);
    
    // add relations that require to check in the mdf-objects on the other side also
    Set<String> requiresCheckinRelationNames = ((MDFObjectImpl)mdfObject).mdfGetOtherSideRequiresCheckinRelationNames();
    for (String relationName : requiresCheckinRelationNames) {
      Object value = mdfObject.mdfGetValue(relationName);
      
      // A multi-valued relation arrives as a feature list wrapper, and each element is added. Any
      // other value is added as a single object.
      if( value instanceof MDFFeatureListWrapper){
        for( Object element : (MDFFeatureListWrapper)value ){
          result.add((MDFObject)element);
        }
      }else {
        result.add((MDFObject)value);
      }
    }
    
    return result;
  }

  /**
   * collects MDFObject which are connected to the given mdfObject per Reference <code>instanceof</code> or <code>isTypeOf</code><br/>
   * of type-objects, removed objects are skipped
   * 
   * @param mdfObject
   * @return {@link Set} of MDFObjects which are connected via instanceof/isTypeof 
   */
  private static Set<MDFObject> collectInstancesOfTypeObjects(final MDFObject mdfObject) {
    final Set<MDFObject> result = new HashSet<MDFObject>();
    final Iterator<MDFReference> referenceIterator = mdfObject.mdfCreateReferenceIterator(MDFReferenceIteratorKind.INSTANCEOF_ENUM_SET, false);
    while (referenceIterator.hasNext()) {
      final MDFReference reference = referenceIterator.next();
      for (final MDFObject target : reference) {
        // Removed targets are left out, so the result only holds objects still present in the
        // model.
        if (!target.mdfIsRemoved()) {
          result.add(target);
        }
      }
    }
    return result;
  }
  
  /**
   * Returns all role-names for which the instances of the given mdfObject will be connected to the respective
   * role in a new destination context. Target object's will only be added, if they are not already in the new target
   * context.
   * 
   * @param mdfObject
   * @param newContext dstFeature
   * @return a map of roleName and a set of MDFObjects
   */
  public static final Map<String, Set<MDFObject>> getRoleNamesWithInstancesOfTypeObjects(final MDFObject mdfObject, MDFObject newContext) {

    MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
    if (outermostPackage instanceof MOFModelPackageImpl) {

      return Collections.emptyMap();
    }

    Map<String, Set<MDFObject>> result = new HashMap<String, Set<MDFObject>>();

    Iterator<MDFReference> instanceIterator = mdfObject.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF));

    while (instanceIterator.hasNext()) {
      MDFReference mdfReference = instanceIterator.next();
      HashSet<MDFObject> instances = new HashSet<MDFObject>();
      boolean addedToMap = false;
      for (final MDFObject instance : mdfReference) {
        // Instances whose container type equals that of the new context are never collected. Only
        // different container types go on to the same-context check.
        if (instance.mdfGetMDFContainer().mdfGetContainerType() != newContext.mdfGetMDFContainer().mdfGetContainerType()) {
          // if container types are different check if both have the same root parent
          if (!isInSameContext(instance, newContext)) {
            if (!addedToMap) {
              // The set is put into the map before its first element is added, so later additions
              // show through the map. A role with no qualifying instance never gets an entry. If
              // two references share a role name, the later reference replaces the earlier set.
              result.put(mdfReference.getRoleName(), instances);
              addedToMap = true;
            }
            instances.add(instance);
          }
        }
      }
    }

    return result;
  }
  
  /**
   * returns a collection of association end pairs for the given mdfobject
   * 
   * @param mdfObject
   */
  public static final Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(final MDFObject mdfObject) {
    final IMDFModelBridge<?,?,?> bridge = mdfObject.mdfGetOutermostPackage().getBridge();
    // Without a bridge there is no metamodel storage, so the ends are computed from the meta class
    // directly.
    if (bridge == null) {
      return getAssociationEnds((MofClass) mdfObject.refMetaObject());
    }

    // check whether an association ends cache exist for this mdfobject
    final IMDFMetaModelInfo metamodelDependantStorage = bridge.getMetamodelDependantStorage();
    final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds
                         = metamodelDependantStorage.getAssociationEnds((MofClass) mdfObject.refMetaObject());
    // A cached collection is returned as it is. On a cache miss, the computed result below is not
    // stored back.
    if (associationEnds != null) {
      return associationEnds;
    }

    return getAssociationEnds((MofClass) mdfObject.refMetaObject());
  }

  /**
   * returns the association ends for the given metamodel class
   * 
   * @param mofClass
   */
  public static Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass) {
    // A LinkedHashSet keeps the ends of the given class first, followed by those of its supertypes
    // in breadth-first order.
    final Collection<Pair<AssociationEnd, AssociationEnd>> result = new LinkedHashSet<Pair<AssociationEnd,AssociationEnd>>();
    final Set<MofClass> visitedClasses = new HashSet<MofClass>();
    final LinkedList<MofClass> classesToVisit = new LinkedList<MofClass>();
    classesToVisit.add(mofClass);
    while (classesToVisit.size() > 0) {
      final MofClass currentMofClass = classesToVisit.removeFirst();
      // The visited set makes each class in a diamond-shaped or cyclic supertype graph contribute
      // its ends only once.
      if (visitedClasses.add(currentMofClass)) {
        for (final Object typedElement : currentMofClass.getTypedElements()) {
          if (typedElement instanceof AssociationEnd) {
            final AssociationEnd thisEnd = (AssociationEnd) typedElement;
            final Association association = (Association) thisEnd.getContainer();
            for (final Object associationEnd : association.getContents()) {
              if (associationEnd instanceof AssociationEnd && associationEnd != thisEnd) {
                result.add(new Pair<AssociationEnd,AssociationEnd>(thisEnd, (AssociationEnd) associationEnd));
                // Only the first end other than thisEnd is paired, and the pair is always ordered
                // (own end, opposite end).
                break;
              }
            }
          }
        }
        // at last, we need to grab all association ends of super types
        classesToVisit.addAll(currentMofClass.getSupertypes());
      }
    }
    return result;
  }
  
  public static Set<Attribute> getAllAttributes(MofClass theMofClass) {

    return getAllAttributes(theMofClass, false);
  }
  
  /**
   * returns all attributes of the given meta model class and its super types,
   * or only their names if {@code onlyName} is set
   * 
   * @param theMofClass
   * @param onlyName
   */
  public static Set getAllAttributes(MofClass theMofClass, boolean onlyName) {

    // With onlyName the set holds String names, otherwise Attribute objects. Two attributes with
    // the same name collapse into one entry in name mode.
    Collection<MofClass> mofClassAndSuperClasses = MDFObjectUtil.getAllTypes(theMofClass);
    Set<Object> allAttributes = new HashSet<Object>();

    Iterator<?> iter = mofClassAndSuperClasses.iterator();
    while (iter.hasNext()) {
      MofClass aMofClass = (MofClass) iter.next();
      Iterator<?> contentIter = aMofClass.getContents().iterator();
      while (contentIter.hasNext()) {
        Object content = contentIter.next();
        if (content instanceof Attribute) {
          Attribute attribute = (Attribute) content;
          addFeature(attribute, allAttributes, onlyName);
        }
      }
    }
    return allAttributes;
  }
  
  /**
   * returns all direct protected attributes of the given meta model class, but not
   * the inherited/super types attributes
   * 
   * @param theMofClass
   * @return a list of attributes of the given metamodel class
   */
  public static List<Attribute> getProtectedAttributesOfThisClass(
      MofClass theMofClass) {

    List<Attribute> result = new ArrayList<Attribute>();

    Iterator<?> contentIter = theMofClass.getContents().iterator();
    while (contentIter.hasNext()) {
      Object content = contentIter.next();
      if (content instanceof Attribute) {
        Attribute attribute = (Attribute) content;
        VisibilityKind visibility = attribute.getVisibility();
        // Only PROTECTED_VIS attributes are kept. Public and private ones are skipped.
        if (visibility.equals(VisibilityKindEnum.PROTECTED_VIS)) {
          result.add(attribute);
        }
      }
    }

    return result;
  }

  /**
   * returns a list of protected attribute names
   * 
   * @param mdfClass
   */
  public static List<String> getProtectedAttributeNamesForClass(
      MDFClass mdfClass) {

    List<Attribute> protectedAttributes = getProtectedAttributesOfThisClass((MofClass) mdfClass
        .refMetaObject());

    List<String> attributeNames = new ArrayList<String>();
    for (Attribute attribute : protectedAttributes) {
      attributeNames.add(attribute.getName());
    }
    return attributeNames;
  }
  
  /**
   * returns a list of protected attributes for the meta model class
   * 
   * @param mofClass
   * @param includeSuperclasses
   */
  public static List<Attribute> getProtectedAttributes(MofClass mofClass, boolean includeSuperclasses) {
	  
	  List<Attribute> result = new ArrayList<Attribute>();
	  
	  // With superclasses, attributes of the class and every supertype are concatenated into one
	  // list.
	  if(includeSuperclasses) {
		  
		  Collection<MofClass> mofClassAndSuperClasses = MDFObjectUtil.getAllTypes(mofClass);
		  
		  for(MofClass mofCls : mofClassAndSuperClasses) {
			  
			  result.addAll(getProtectedAttributesOfThisClass(mofCls));
		  }
	  }
	  
	  else {
		  // Without superclasses, only the attributes declared directly on the given class are
		  // returned.
		  result = getProtectedAttributesOfThisClass(mofClass);
	  }
	  
	  return result;
  }

  /**
   * @param theMofClass
   * @return all reference of the meta model class
   */
  public static Set<Reference> getAllReferences(MofClass theMofClass) {

    return getAllReferences(theMofClass, false);
  }
  
  /**
   * returns all references of the given meta model class and its super types,
   * or only their names if {@code onlyName} is set
   * 
   * @param theMofClass
   * @param onlyName
   */
  public static Set getAllReferences(MofClass theMofClass, boolean onlyName) {

    // With onlyName the set holds String names, otherwise Reference objects. Equal names from
    // different classes collapse into one entry.
    Set<Object> referenceRole = new HashSet<Object>();

    Collection mofClassAndSuperClasses = MDFObjectUtil.getAllTypes(theMofClass);
    Iterator<?> iter = mofClassAndSuperClasses.iterator();
    while (iter.hasNext()) {
      MofClass mofClass = (MofClass) iter.next();
      List<?> content = mofClass.getContents();
      for (Object o : content) {
        if (o instanceof Reference) {
          Reference ref = (Reference) o;
          addFeature(ref, referenceRole, onlyName);
        }
      }
    }
    return referenceRole;
  }
  
  /**
   * adds the feature, or only its name if {@code onlyName} is set, to the given set
   * 
   * @param feature
   * @param features
   * @param onlyName
   */
  public static void addFeature(Feature feature, Set features, boolean onlyName) {

    // The set receives either names or features, so callers must use one mode per set to keep its
    // element type uniform.
    if (onlyName) {
      features.add(feature.getName());
    } else {
      features.add(feature);
    }
  }
  
  /**
   * <p>
   * provides the possibility to filter for data-objects out of the meta model
   * object, which fulfill a couple of criteria, as for example, the type of
   * information and the role name of that information
   * </p>
   * 
   * The following example illustrates the usage:
   * 
   * <pre>
   * Collection&lt;AssociationEnd&gt; result = MDFObjectUtil.getMetaClassInformation(typeObject,
   *     AssociationEnd.class, &quot;root&quot;);
   * </pre>
   * 
   * @param theMDFObject
   *            class, to search for the data object
   * @param theType
   *            (see {@link Attribute}, {@link Reference}, {@link AssociationEnd})
   * @param theRoleName
   *            (filter for the role name in opposite to the name of the
   *            instance of information)
   * @return the collection filled with all found filtered information
   */
  public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
      MDFObject theMDFObject, Class<T_Result> theType, String theRoleName) {

    MofClass mofClass = (MofClass) theMDFObject.refMetaObject();

    return getMetaClassInformation(mofClass, theType, theRoleName);
  }

  /**
   * <p>
   * provides the possibility to filter for data-objects out of the meta model
   * object, which fulfill a couple of criteria, as for example, the type of
   * information, the role name of that information and a certain value
   * </p>
   * 
   * <p>
   * The following example illustrates the usage:
   * 
   * <pre>
   * Collection&lt;AssociationEnd&gt; result = MDFObjectUtil.getMetaClassInformation(typeObject,
   *     AssociationEnd.class, &quot;root&quot;, true);
   * </pre>
   * 
   * </p>
   * 
   * @param theMDFObject
   *            class, to search for the data object
   * @param theType
   *            (see {@link Attribute}, {@link Reference}, {@link AssociationEnd})
   * @param theRoleName
   *            (filter for the role name in opposite to the name of the
   *            instance of information)
   * @param theValue
   *            the value, which the informations are holded
   * @return the collection filled with all found filtered information
   */
  public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(
      MDFObject theMDFObject, Class<T_Result> theType, String theRoleName,
      Object theValue) {

    Collection<T_Result> metaElements = getMetaClassInformation(theMDFObject,
        theType, theRoleName);

    Object result = null;
    Collection<T_Result> results = new HashSet<T_Result>();

    for (T_Result modelElement : metaElements) {
      try {
        // grabbing the instance role information
        result = theMDFObject.mdfGetValue(modelElement.getName());
        // A null value matches only a null theValue. A non-null value matches when equals() with
        // theValue holds.
        if (result == null && theValue == null)
          results.add(modelElement);
        if (result != null && result.equals(theValue))
          results.add(modelElement);
      } catch (Exception e) {
        // If reading any value fails, the whole call returns null instead of a partial result, so
        // callers must handle null.
        return null;
      }
    }
    return results;
  }

  /**
   * <p>
   * provides the possibility to filter for data-objects out of the meta model,
   * which are the correct types for a given object class
   * </p>
   * 
   * <p>
   * The following example illustrates the usage:
   * 
   * <pre>
   * {@code Collection<Reference> result = MDFObjectUtil.getMetaClassInformation(theTypeObject, Reference.class, null);}
   * </pre>
   * 
   * </p>
   * 
   * @param theMofClass class, which owns the desired data objects
   * @param theType (see {@link Attribute}, {@link Reference}, {@link AssociationEnd}) 
   * @param theRoleName filter for the role name in opposite to the name of the
   *                    instance of information 
   * @return a collection filled with all found filtered information
   */
  public static <T_Result extends ModelElement> Collection<T_Result> getMetaClassInformation(MofClass theMofClass, Class<T_Result> theType, String theRoleName) {

    Set<MofClass> mofClassAndSuperClasses = new HashSet<MofClass>();
    findSuperTypes(theMofClass, mofClassAndSuperClasses, new HashSet<MofClass>());

    // The same set object is stored in the cache and returned to the search below, so it must not
    // be changed after this point.
    updateSuperTypeCache(theMofClass, mofClassAndSuperClasses);
    
    // When both type and role name are null there is no filter at all, and the result is an empty
    // set rather than every element.
    if (mofClassAndSuperClasses.isEmpty()
        || theRoleName == null && theType == null) {
      return new HashSet<T_Result>();
    }

    Collection<T_Result> result = new HashSet<T_Result>();

    Iterator<?> iter = mofClassAndSuperClasses.iterator();
    while (iter.hasNext()) {

      MofClass aMofClass = (MofClass) iter.next();
      List<?> contents = aMofClass.getContents();

      for (Object object : contents) {

        if (object instanceof ModelElement) {
          ModelElement modelElement = (ModelElement) object;
          // With no type given, only the name filter applies and the element is added through an
          // unchecked cast.
          if (theType == null) {
            if (modelElement.getName().equals(theRoleName))
              result.add((T_Result) modelElement);
            continue;
          }

          if (theType.isInstance(object)) {
            // A null role name together with a type selects every element of that type.
            if ((theRoleName == null || modelElement.getName().equals(theRoleName))) {
              result.add(theType.cast(modelElement));
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * puts the supertypes collection to the cache {@code superTypeCollectionCache}
   * key = theMofClass, value = mofClassAndSuperClasses
   * 
   * @param theMofClass
   * @param mofClassAndSuperClasses
   */
  private static void updateSuperTypeCache(MofClass theMofClass, Set<MofClass> mofClassAndSuperClasses) {
    // create cache pair with theMofClass and supertypes and store it in the cache array
    Pair<MofClass, Set<MofClass>> cacheEntry = new Pair<MofClass, Set<MofClass>>(theMofClass, mofClassAndSuperClasses);
    cacheEntry.setValue1(theMofClass);
    cacheEntry.setValue2(mofClassAndSuperClasses);
    // The supertype cache is a ring of LOCALCACHESIZE slots, so each call overwrites the oldest
    // entry. After five calls, slot 0 holds the fifth entry and slots 1 to 3 hold the second to
    // fourth.
    superTypeCollectionCache[cacheCounter % LOCALCACHESIZE] = cacheEntry;
    
    // increment counter
    cacheCounter = (cacheCounter + 1) % LOCALCACHESIZE;
  }

  /**
   * checks, whether a given class contains a certain role of certain type 
   * 
   * @param theMDFObject    class, to search for the data object
   * @param theType         (see {@link Attribute}, {@link Reference}, {@link AssociationEnd})
   * @param theRoleName     filter for the role name in opposite to the name of the
   *                        instance of information  
   * @result true or false 
   */
  public static <T_Result extends ModelElement> boolean isInMetaClass(
      MDFObject theMDFObject, Class<T_Result> theType, String theRoleName) {

    Collection<T_Result> result = getMetaClassInformation(theMDFObject, theType, theRoleName);

    // The three-argument lookup always returns a set, never null, so an empty result means no
    // match.
    if (result.size() == 0) {
      return false;
    }

    return true;
  }

  /**
   * Returns the object's meta-class together with all of its direct and indirect supertypes. A
   * null object gives an empty immutable list.
   */
  public static Collection<MofClass> getAllTypes  (MDFObject mdfObject) {
    if (mdfObject != null) {
      return getAllTypes((MofClass) mdfObject.refMetaObject());
    }
    return Collections.emptyList();
  }

  public static Collection<MofClass> getAllTypes(MofClass theMofClass) {
    return getAllTypes(theMofClass, false);
  }


  /**
   * With onlyName the result is a Set of type names, otherwise a Set of MofClass. A null class
   * gives a new, mutable empty set. Only the MofClass variant updates the supertype cache.
   */
  public static Collection getAllTypes(MofClass theMofClass, boolean onlyName) {
    if (theMofClass == null) {
      return new HashSet<MofClass>();
    }

    if (onlyName) {
      Set<String> result = new HashSet<String>();
      findSuperTypesOnlyName(theMofClass, result, new HashSet<MofClass>());
      return result;
    } else {
      Set<MofClass> result = new HashSet<MofClass>();
      findSuperTypes(theMofClass, result, new HashSet<MofClass>());
      updateSuperTypeCache(theMofClass, result);
      return result;
    }
  }

  private static Collection<MofClass> findSuperTypes(MofClass theMofClass, Collection<MofClass> superTypes, Set<MofClass> visitedTypes) {
    if (theMofClass == null) {
      return superTypes;
    }

    // A cached entry for this class replaces the whole walk below it. Its set is merged in and
    // nothing further is visited from here.
    for (int i = 0; i < 4; i++) {
      Pair<MofClass, Set<MofClass>> cache = superTypeCollectionCache[i];
      if (cache != null && theMofClass.equals(cache.getValue1())) {
        superTypes.addAll(cache.getValue2());
        return superTypes;
      }
    }

    // Already collected through another path, for example a diamond in the hierarchy, so walking
    // it again would only repeat work.
    if (superTypes.contains(theMofClass)) {
      return superTypes;
    }

    superTypes.add(theMofClass);

    Collection<?> directSuperTypes = theMofClass.getSupertypes();

    for (Object element : directSuperTypes) {
      MofClass aDirectSuperType = (MofClass) element;

      // visitedTypes keeps a supertype that is reached twice from being recursed into twice.
      if (visitedTypes.add(aDirectSuperType)) {
        findSuperTypes(aDirectSuperType, superTypes, visitedTypes);
      }
    }
    return superTypes;
  }

  private static Collection findSuperTypesOnlyName(MofClass theMofClass, Collection superTypes,
      Set<MofClass> visitedTypes) {
    if (theMofClass == null) {
      return superTypes;
    }

    // Duplicates are detected by name, so a second class with an already collected name is not
    // walked. Its supertypes are then only included if reached some other way.
    if (superTypes.contains(theMofClass.getName())) {
      return superTypes;
    }

    superTypes.add(theMofClass.getName());

    Collection<?> directSuperTypes = theMofClass.getSupertypes();

    for (Object element : directSuperTypes) {
      MofClass aDirectSuperType = (MofClass) element;

      if (visitedTypes.add(aDirectSuperType)) {
        findSuperTypesOnlyName(aDirectSuperType, superTypes, visitedTypes);
      }
    }
    return superTypes;
  }

  /**
   * Assumes the container is an Association whose first two contents are its two ends. Returns
   * null when the given end is neither of those two. Any exception, such as a wrong cast or fewer
   * than two contents, is printed and also gives null.
   */
  public static AssociationEnd getOppositeAssociationEnd(AssociationEnd theOneAssociationEnd) {
    try {
      if (theOneAssociationEnd == null) {
        return null;
      }
      Association association = (Association) theOneAssociationEnd.getContainer();
      Iterator<?> associationEnds = association.getContents().iterator();
      AssociationEnd end1 = (AssociationEnd) associationEnds.next();

      if (end1.equals(theOneAssociationEnd)) {
        return (AssociationEnd) associationEnds.next();
      }

      AssociationEnd end2 = (AssociationEnd) associationEnds.next();

      if (!end2.equals(theOneAssociationEnd)) {
        return null;
      }

      return end1;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static void addToReference(MDFObject object, String theRoleName, MDFObject theModelElement) {
    connectWithObject(object, theRoleName, theModelElement);
  }

  /**
   * A collection-valued role gets the object appended. Any other role has its single value
   * replaced.
   */
  private static void connectWithObject(MDFObject mdf, String theRoleName, MDFObject theMDFObject) {
    Object value = mdf.mdfGetValue(theRoleName);
    if (value instanceof Collection<?>) {
      Collection coll = (Collection) value;
      coll.add(theMDFObject);
      return;
    }
    mdf.mdfSetValue(theRoleName, theMDFObject);
  }

  public static List<?> getPossibleEnumerationValues(MDFObject theMDFObject, String theEnumerationName) {
    return getPossibleEnumerationValues(theMDFObject, theEnumerationName, null);
  }

  /**
   * Expects the attribute to exist. Only the first attribute found is used, and with none, next()
   * throws.
   */
  public static List<?> getPossibleEnumerationValuesFromAttributeName(MDFObject theMDFObject,
      String attributeName, String firstEntry) {
    Collection<Attribute> attribs = getMetaClassInformation(theMDFObject, Attribute.class, attributeName);
    Attribute attrib = attribs.iterator().next();
    return getPossibleEnumerationValues(theMDFObject, attrib.getType().getName(), firstEntry);
  }

  /**
   * Returns null when no enumeration of that name exists. Otherwise the labels of the first
   * matching enumeration are returned, preceded by firstEntry when it is not null.
   */
  public static List<?> getPossibleEnumerationValues(MDFObject theMDFObject, String theEnumerationName,
      String firstEntry) {
    IModelBridge<?, ?, ?, ?> bridge = theMDFObject.mdfGetOutermostPackage().getBridge();
    List<Object> possibleValues = null;
    for (Iterator<?> iter = bridge.getAllEnumerations().iterator(); iter.hasNext();) {
      EnumerationType enumType = (EnumerationType) iter.next();

      if (enumType.getName().equals(theEnumerationName)) {
        possibleValues = new ArrayList<Object>();
        if (firstEntry != null) {
          possibleValues.add(firstEntry);
        }
        possibleValues.addAll(enumType.getLabels());
        break;
      }
    }
    return possibleValues;
  }

  public static boolean isEnumeratedAttribute(MDFObject mdf, String theAttributeName) {
    Collection<Attribute> attribs = getMetaClassInformation(mdf, Attribute.class, theAttributeName);
    // No attribute of that name means it is not enumerated.
    if (attribs.isEmpty()) {
      return false;
    }

    Attribute attrib = attribs.iterator().next();
    return attrib.getType() instanceof EnumerationType;
  }

  public static Collection<String> getAllAttributesNames(MDFObject object) {
    Collection<Attribute> metaObjects = getAllAttributeMetaObjects(object);
    Collection<String> result = new HashSet<String>();
    for (Attribute attrib : metaObjects) {
      result.add(attrib.getName());
    }
    return result;
  }

  
  public static Collection<Attribute> getAllAttributeMetaObjects(MDFObject mdf) {
    return getMetaClassInformation(mdf, Attribute.class, null);
  }

  public static MofClass getTypeClass(MDFObject objectMDF) {
    return (MofClass) objectMDF.refMetaObject();
  }

  public static String getFullType(MDFObject mdf) {
    return mdf.mdfGetInterfaceClass().getCanonicalName();
  }

  /**
   * A reference leads to children when the opposite end, the one on this object's side, is
   * composite. The result lists the names of the referenced ends, collected over all supertypes.
   */
  public static List<String> getAvailableChildrenRoleNames(MDFObject object) {
    List<String> childrenRoleNames = new LinkedList<String>();
    Collection<MofClass> allTypes = getAllTypes(object);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            childrenRoleNames.add(myEnd.getName());
          }
        }
      }
    }
    return childrenRoleNames;
  }

  public static List<Class<? extends RefObject>> getAllChildrenInterfaces(MDFObject object) {
    List<Class<? extends RefObject>> allChildInterfaces = new ArrayList<Class<? extends RefObject>>();
    List<String> childrenRoleNames = getAvailableChildrenRoleNames(object);
    for (String roleName : childrenRoleNames) {
      try {
        Class<?> mdfGetFeatureType = object.mdfGetFeatureType(roleName);
        // For collection-valued roles the child type is the element type, not the collection type.
        if (Collection.class.isAssignableFrom(mdfGetFeatureType)) {
          mdfGetFeatureType = object.mdfGetFeatureElementType(roleName);
        }
        if (RefObject.class.isAssignableFrom(mdfGetFeatureType)) {
          allChildInterfaces.add(mdfGetFeatureType.asSubclass(RefObject.class));
        }
      } catch (IllegalArgumentException e) {

      }
    }

    // The list is read-only for callers.
    return Collections.unmodifiableList(allChildInterfaces);
  }

  public static boolean canBeParent(MDFObject child, MDFObject parent) {
    // The child may be placed under the parent if any composite end's feature type accepts the
    // parent. Otherwise the result is false.
    Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(child);
    for (Pair<AssociationEnd, AssociationEnd> pair : associationEnds) {
      if (AggregationKindEnum.COMPOSITE.equals((pair.getValue2()).getAggregation())) {
        // the parent fits if it is an instance of the composite end's feature type
        Class<?> type = child.mdfGetFeatureType(pair.getValue2().getName());
        if (type.isInstance(parent)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Here the referenced end itself is composite, so the reference points up to a container. The
   * target parent must be a subtype of that end's type, checked by type name.
   */
  public static List<String> getAvailableParentRoleNames(MDFObject child, MDFObject targetParentObject) {
    List<String> childrenRoleNames = new LinkedList<String>();
    Collection<MofClass> allTypes = getAllTypes(child);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          if (myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE) && isSubtypeOf(targetParentObject, myEnd.getType().getName())) {
            childrenRoleNames.add(myEnd.getName());
          }
        }
      }
    }
    return childrenRoleNames;
  }

  public static List<String> getAvailableChildrenRoleNames(MofClass theMofObject) {
    List<String> childrenRoleNames = new LinkedList<String>();
    Collection<MofClass> allTypes = getAllTypes(theMofObject);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            childrenRoleNames.add(myEnd.getName());
          }
        }
      }
    }
    return childrenRoleNames;
  }

  public static List<Reference> getAvailableChildrenReferences(MDFObject mdf) {
    return getAvailableChildrenReferences((MofClass) mdf.refMetaObject());
  }

  /**
   * Collects the references whose own end is composite, which are the references from this class
   * to its possible containers.
   */
  public static List<Reference> getAvailableParentReferences(MofClass theMofClass) {
    List<Reference> parentRefs = new ArrayList<Reference>();
    Collection<MofClass> allTypes = getAllTypes(theMofClass);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          if (myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            parentRefs.add((Reference) cont);
          }
        }
      }
    }
    return parentRefs;
  }

  public static List<Reference> getAvailableChildrenReferences(MofClass theMofClass) {
    List<Reference> childrenRefs = new LinkedList<Reference>();
    Collection<MofClass> allTypes = getAllTypes(theMofClass);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            childrenRefs.add((Reference) cont);
          }
        }
      }
    }
    return childrenRefs;
  }

  public static List<Classifier> getAvailableChildrens(MofClass theMofObject) {
    List<Classifier> childrenRoleNames = new ArrayList<Classifier>();
    Collection<MofClass> allTypes = getAllTypes(theMofObject);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            // The type of the child end, not its role name, is collected here.
            childrenRoleNames.add(myEnd.getType());
          }
        }
      }
    }
    return childrenRoleNames;
  }

  /**
   * Examples: 0..1 and 1..1 give false, 0..3 gives true, and 1..* with upper -1 gives true. An
   * upper bound of 0 also gives false.
   */
  public static boolean isMultiple(MultiplicityType m) {
    // an upper bound of -1 means unbounded
    if (m.getUpper() <= 1 && m.getUpper() != -1) {
      return false;
    }
    return true;
  }

  /**
   * Maps each child reference name to the child's instance interface and the set of all its
   * attributes. Only children whose multiplicity matches isMultiple and whose interface fits
   * filterClass are kept. A role name met again in another supertype overwrites the earlier entry.
   */
  public static Map<String, Pair<Class<?>, Set<Attribute>>> getAvailableChildrensAttribute(
      MDFOutermostPackage outermostPackage, MofClass theMofObject, boolean isMultiple,
      Class<? extends RefObject> filterClass) {
    Collection<MofClass> allTypes = getAllTypes(theMofObject);
    Map<String, Pair<Class<?>, Set<Attribute>>> roleNameToAttributes = new HashMap<String, Pair<Class<?>, Set<Attribute>>>();
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          String roleName = ((Reference) cont).getName();
          Set<Attribute> attributes = new HashSet<Attribute>();
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            // Stays null when the multiplicity does not match, so the instanceof check below skips
            // this reference.
            Classifier type = null;
            // only ends whose multiplicity matches the requested one are taken
            if ((isMultiple && isMultiple(myEnd.getMultiplicity()) || (!isMultiple && !isMultiple(myEnd
                .getMultiplicity()))))
            {
              type = myEnd.getType();
            }
            if (type instanceof MofClass) {

              // The package must be an MDFOutermostPackageImpl, otherwise the cast throws.
              RefClass proxyClass = (RefClass) ((MDFOutermostPackageImpl) outermostPackage)
                  .getMetaObject(type);
              if (proxyClass instanceof MDFClass) {
                MDFClass mdfClass = (MDFClass) proxyClass;
                Class<?> mdfGetInstanceInterfaceClass = mdfClass.mdfGetInstanceInterfaceClass();

                if (filterClass != null) {
                  if (!filterClass.isAssignableFrom(mdfGetInstanceInterfaceClass)) {
                    // Only this reference is skipped, and scanning goes on with the next content
                    // element.
                    continue;
                  }
                }
                Set<Attribute> allAttributes = getAllAttributes((MofClass) type);
                attributes.addAll(allAttributes);
                roleNameToAttributes.put(roleName, new Pair(mdfGetInstanceInterfaceClass, attributes));
              }
            }
          }
        }
      }
    }
    return roleNameToAttributes;
  }

  public static List<AssociationEnd> getAvailableChildrensAssociationEnd(MofClass theMofObject) {
    List<AssociationEnd> childrenRoleNames = new LinkedList<AssociationEnd>();
    Collection<MofClass> allTypes = getAllTypes(theMofObject);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            childrenRoleNames.add(myEnd);
          }
        }
      }
    }
    return childrenRoleNames;
  }

  /**
   * Returns null both when the attribute is missing and when it holds no value.
   */
  public static Object getAttributeValueFromMDFObject(MDFObject theSourceObject, String theAttributeName) {
    Object value = null;
    try {
      value = theSourceObject.mdfGetValue(theAttributeName);
    } catch (IllegalArgumentException e) {
      // does not have this attribute
    }
    return value;
  }

  public static List<String> getAvailableAttributeNames(MDFObject object) {
    Collection<Attribute> attribs = getAllAttributes(object);
    List<String> attribNames = new LinkedList<String>();
    for (Attribute attrib : attribs) {
      attribNames.add(attrib.getName());
    }
    return attribNames;
  }

  public static List<String> getAvailableAttributeNames(MofClass object) {
    Collection<Attribute> attribs = getAllAttributes(object);
    List<String> attribNames = new LinkedList<String>();
    for (Attribute attrib : attribs) {
      attribNames.add(attrib.getName());
    }
    return attribNames;
  }

  /**
   * Maps attribute name to type name. An attribute name seen again overwrites the earlier type.
   */
  public static HashMap<String, String> getAvailableAttributeTypes(MDFObject object) {

    Collection<Attribute> attribs = getAllAttributes(object);

    HashMap<String, String> attributNameAndType = new HashMap<String, String>();
    for (Attribute attrib : attribs) {
      String type = attrib.getType().getName();
      String name = attrib.getName();
      attributNameAndType.put(name, type);

    }
    return attributNameAndType;
  }

  /**
   * The argument must be an Attribute, otherwise the cast throws.
   */
  public static String getAttributeType(Object attribute) {
    Attribute attrib = (Attribute) attribute;
    return attrib.getType().getName();
  }

  /**
   * Lists every reference end name, whatever its aggregation.
   */
  public static List<String> getAllReferenceRoleNames(MDFObject object) {
    List<String> referenceRoleNames = new LinkedList<String>();
    Collection<MofClass> allTypes = getAllTypes(object);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          referenceRoleNames.add(myEnd.getName());
        }
      }
    }
    return referenceRoleNames;
  }

  /**
   * Plain references only, meaning neither containment direction. Ends that are composite
   * themselves (parent links) are excluded, as are ends whose opposite has any aggregation other
   * than NONE (child links).
   */
  public static List<String> getAvailableReferenceRoleNames(MDFObject object) {
    List<String> referenceRoleNames = new LinkedList<String>();
    Collection<MofClass> allTypes = getAllTypes(object);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (!myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE) && oppositeEnd.getAggregation().equals(AggregationKindEnum.NONE)) {
            referenceRoleNames.add(myEnd.getName());
          }
        }
      }
    }
    return referenceRoleNames;
  }

  public static List<AssociationEnd> getAvailableReferenceRoles(MofClass theMofClass) {
    List<AssociationEnd> referenceRoles = new LinkedList<AssociationEnd>();
    Collection<MofClass> allTypes = getAllTypes(theMofClass);
    for (MofClass mofClass : allTypes) {
      List<?> content = mofClass.getContents();
      for (Object cont : content) {
        if (cont instanceof Reference) {
          AssociationEnd myEnd = ((Reference) cont).getReferencedEnd();
          AssociationEnd oppositeEnd = getOppositeAssociationEnd(myEnd);
          if (!myEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE) && oppositeEnd.getAggregation().equals(AggregationKindEnum.NONE)) {
            referenceRoles.add(myEnd);
          }
        }
      }
    }
    return referenceRoles;
  }

  /**
   * Abstract types are left out by default.
   */
  public static List getAllPossibleTypesInModel(MDFObject object) {
    return getAllPossibleTypesInModel(object, false);
  }

  public static List<MofClass> getAllPossibleTypesInModel(MDFObject object, boolean withAbstractTypes) {
    MDFOutermostPackage outermostPackage = object.mdfGetOutermostPackage();
    return getAllPossibleTypesInModel(outermostPackage, withAbstractTypes);
  }
    /**
     * The worklist starts from the packages of the outermost package and is walked breadth-first,
     * appending sub packages as they are reached. LinkedList makes removing from the front cheap.
     * Abstract meta classes are left out unless withAbstractTypes is true.
     */
    public static List<MofClass> getAllPossibleTypesInModel(final MDFOutermostPackage outermostPackage, final boolean withAbstractTypes)
    {
        final List<MofClass> allPossibleTypes = new LinkedList<>();

        // create package list
        final List<RefPackage> packages = new LinkedList<>(outermostPackage.refGetAllPackages());
        while (!packages.isEmpty())
        {
            // package to check
            final RefPackage pack = packages.remove(0);

            // add this package local classes only
            final Collection<RefClass> allClassesOfPackage = pack.refGetAllClasses();
            for (final RefClass refClass : allClassesOfPackage)
            {
                final MofClass mofClass = (MofClass) refClass.refMetaObject();
                if (mofClass.isAbstract() && !withAbstractTypes)
                {
                    // skip abstract classes
                    continue;
                }
                allPossibleTypes.add(mofClass);
            }

            // add all sub packages to worklist
            final Collection<RefPackage> subPackages = pack.refGetAllPackages();
            packages.addAll(subPackages);
        }

        return allPossibleTypes;
    }

    /**
     * More than one Reference with this role name is treated as an inconsistent meta model and
     * throws an exception. No match returns null.
     */
    public static AssociationEnd getAssociationEnd(final MDFObject mdf, final String theRoleName)
    {
        final Collection<Reference> references = MDFObjectUtil.getMetaClassInformation(mdf, Reference.class, theRoleName);

        if (references.size() > 1)
        {
            throw new IllegalStateException("Multiple associationends found for rolename ('" + theRoleName
                    + "') at getAssociationEnd(...) in ModelElement.java.");
        }

        final Iterator<Reference> it = references.iterator();
        if (it.hasNext())
        {
            final Reference ref = it.next();
            return ref.getReferencedEnd();
        }
        return null;
    }

    public static boolean equals(final MDFObject object, final MDFObject theObjectToCompare)
    {
        return object.equals(theObjectToCompare);
    }

    /**
     * This compares against the meta class of the second object, not the object itself. So two
     * instances of the same class yield true.
     */
    public static boolean isSubtypeOf(final MDFObject object, final MDFObject theMDFToCheckAgainst)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        final MofClass mofClass = (MofClass) theMDFToCheckAgainst.refMetaObject();
        if (myTypes.contains(mofClass))
        {
            return true;
        }

        return false;
    }

    public static boolean isSubtypeOf(final MofClass object, final MofClass theMDFToCheckAgainst)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        return myTypes.contains(theMDFToCheckAgainst);
    }

    public static boolean isFile(final MofClass metaClass)
    {
        final Set<MofClass> visited = new vellavex.utilities.collections.HashSet();

        return isFile(metaClass, visited);
    }

    /**
     * The visited set stops a supertype reachable by several paths from being checked more than
     * once. The start class itself is never added to it.
     */
    private static boolean isFile(final MofClass metaClass, final Set<MofClass> visited)
    {
        if (metaClass instanceof MofFile)
        {
            return true;
        }
        final List<MofClass> supertypes = metaClass.getSupertypes();
        for (final MofClass superType : supertypes)
        {
            if (visited.add(superType) && isFile(superType, visited))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a fully qualified rolename string for the given Checkoutable and the given relativ rolename for this checkoutable.
     * 
     * 
     * This method prefixes the rolename with the class name of the checkoutable. <br>
     * Only the last segment of the rolename is used, the namespace of the class is omitted.
     * 
     */
    public static String getFullyQualifiedRolename(final ICheckoutable checkoutable, final String roleName)
    {
        // Both parts are cut to their last dot segment. For example, class "a.b.Order" with role
        // "x.items" gives "Order.items".
        final String className = checkoutable.getObjectClass();
        final int lastDotPos = className.lastIndexOf('.');
        if (lastDotPos > -1)
        {
            return className.substring(lastDotPos + 1) + "." + MDFObjectUtil.shortenName(roleName);
        }
        return className + "." + MDFObjectUtil.shortenName(roleName);
    }

    /**
     * Types are matched by their simple name, so same-named classes from different packages are
     * not told apart.
     */
    public static boolean isSubtypeOf(final MDFObject object, final String theSuperType)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        // TODO: some faster method needed
        for (final MofClass mofClass : myTypes)
        {
            if (mofClass.getName().equals(theSuperType))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isSubtypeOf(final MofClass object, final String theSuperType)
    {
        final Collection<MofClass> myTypes = MDFObjectUtil.getAllTypes(object);
        // TODO: some faster method needed
        for (final MofClass mofClass : myTypes)
        {
            if (mofClass.getName().equals(theSuperType))
                return true;
        }
        return false;
    }

    /**
     * checks if theRoleName is an available child role
     * 
     */
    public static boolean isChildRole(final MDFObject object, final String theRoleName)
    {
        return MDFObjectUtil.getAvailableChildrenRoleNames(object).contains(theRoleName);
    }

    /**
     * checks if theRoleName is an available reference role
     * 
     */
    public static boolean isReferenceRole(final MDFObject object, final String theRoleName)
    {
        return MDFObjectUtil.getAvailableReferenceRoleNames(object).contains(theRoleName);
    }

    /**
     * Lookup order: the name provider first, then the repository bridge for MDFObjects. Any other
     * element gets the fixed name "eObject".
     */
    public static String getElementName(final IM2MModelElement object)
    {
        final IMDFNameProvider nameProvider = NameProvider.getNameProvider(object);
        if (nameProvider != null)
        {
            return nameProvider.getName(object);
        }
        if (object instanceof MDFObject)
        {
            final IModelBridge<?, ?, ?, ?> bridge = ((MDFObject) object).mdfGetOutermostPackage().getBridge();
            return bridge.getNameOfElement(object);
        }

        return "eObject";
    }

    /**
     * A name provider returning null means it did not apply the name. Only then does the bridge
     * set it. A non-null result skips the bridge.
     */
    public static void setElementName(final MDFObject theObject, final String theNewName)
    {
        final IMDFNameProvider nameProvider = NameProvider.getNameProvider(theObject);
        if (nameProvider != null)
        {
            final String newName = nameProvider.setName(theObject, theNewName);
            if (newName != null)
            {
                return;
            }
        }
        final IModelBridge<?, ?, ?, ?> bridge = theObject.mdfGetOutermostPackage().getBridge();
        bridge.setNameOfElement(theObject, theNewName);
    }

    /**
     * For example, "pkg.Name" gives "Name", and a name without a dot is returned unchanged. A name
     * ending in a dot gives an empty string.
     */
    public static final String shortenName(final String name)
    {
        final int lastDotPos = name.lastIndexOf('.');
        if (lastDotPos > -1)
        {
            return name.substring(lastDotPos + 1);
        }
        return name;
    }

    /**
     * Get a meta object by name
     * 
     * @return the meta object or null if its class could not be found
     */
    public static MofClass getMetaObject(final String className, final IMDFModelBridge<?, ?, ?> modelBridge)
    {
        // Only a ClassNotFoundException from the class proxy lookup is logged and turned into
        // null. Failures during the local name lookup propagate.
        final Class<? extends RefObject> classForName = modelBridge.getClassFromLocalName(getCorrectClassTypeName(modelBridge.getGenericExtend(), className, null));

        try
        {
            final Class<? extends RefClass> classClassFromInterface = modelBridge.getClassClassFromInterface(classForName);
            final RefClass metaObjectRef = (RefClass) modelBridge.getGenericExtend().getMetaObject(classClassFromInterface);

            return (MofClass) metaObjectRef.refMetaObject();
        }
        catch (final ClassNotFoundException e)
        {
            Log.logException("", e);
            return null;
        }
    }

    /**
     * 
     * get the MetaObject ot the given model interface class
     * 
     * @param interfaceType
     *            the interface class of a model element object
     * @param outermost
     *            the outermost package which contains the class
     * @return the MetaObject of the given interface model class
     */
    public static MofClass getMetaObject(final Class<? extends MDFObject> interfaceType, final MDFOutermostPackage outermost)
    {
        return (MofClass) MDFObjectUtil.getMDFClass(outermost, interfaceType).refMetaObject();
    }

    /**
     * Find the nearest common parent of these/this two objects. returns null if there is no parent. if one of the objects has removed and not recovered yet, a null or a wrong parent may be delvired.
     * 
     * @param thisObject
     * @param otherObject
     * @return the nearest common parent or null
     */
    public static final MDFObject findNearestCommonParent(final MDFObject thisObject, final MDFObject otherObject)
    {
        // Both objects count as their own parents. If the objects are the same, or one contains
        // the other, the result is that object. The second walk climbs from otherObject, so the
        // first hit is the deepest shared ancestor.
        MDFObject commonParent = null;
        final Set<MDFObject> thisParents = new HashSet<MDFObject>();
        MDFObject parentObject = thisObject;
        while (parentObject != null)
        {
            thisParents.add(parentObject);
            parentObject = parentObject.refImmediateComposite();
        }

        parentObject = otherObject;
        while (parentObject != null)
        {
            if (thisParents.contains(parentObject))
            {
                commonParent = parentObject;
                break;
            }
            parentObject = parentObject.refImmediateComposite();
        }

        return commonParent;
    }

    /**
     * Find the nearest common parent of these/this two artifacts. The artifacts may have deleted and not recovered yet. returns null if there is no parent.
     * 
     * @param thisObject
     * @param otherObject
     * @return the nearest common parent or null
     */
    public static final MDFObject findNearestCommonParentForDetechedArtifacts(final MDFObject thisObject, final MDFObject otherObject)
    {
        // Same walk as findNearestCommonParent, but when an object has no composite, its parent
        // recorded by the outermost package is used instead. This lets removed elements still
        // reach their former ancestors. The walk stops only when no such record exists.
        MDFObject commonParent = null;
        final Set<MDFObject> thisParents = new HashSet<MDFObject>();
        final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) thisObject.mdfGetOutermostPackage();

        MDFObject parentObject = thisObject;
        while (parentObject != null)
        {
            thisParents.add(parentObject);
            if (parentObject.refImmediateComposite() != null)
            {
                parentObject = parentObject.refImmediateComposite();
            }
            else
            {
                final LastParentInfo lastParentObject = outermostPackage.getLastParentObject(parentObject);
                if (lastParentObject == null)
                {
                    break;
                }
                parentObject = (MDFObject) lastParentObject.getLatParent();
            }
        }

        parentObject = otherObject;
        while (parentObject != null)
        {
            if (thisParents.contains(parentObject))
            {
                commonParent = parentObject;
                break;
            }
            if (parentObject.refImmediateComposite() != null)
            {
                parentObject = parentObject.refImmediateComposite();
            }
            else
            {
                final LastParentInfo lastParentObject = outermostPackage.getLastParentObject(parentObject);
                if (lastParentObject == null)
                {
                    break;
                }
                parentObject = (MDFObject) lastParentObject.getLatParent();
            }
        }

        return commonParent;
    }

    /**
     * Only the first tag whose id equals the MDFTag name is examined; later tags with the same id
     * are ignored. With no expected values, the presence of the tag is enough. Otherwise the
     * values must match one-to-one, in order, against each expected value's toString(). For
     * example, the values ["1", "true"] match the expected values (1, true).
     */
    public static boolean hasTag(final List<?> tagList, final MDFTag mdfTag, final Object... expectedValues)
    {
        for (final Object o : tagList)
        {
            final Tag tag = (Tag) o;
            if (!mdfTag.getTagName().equals(tag.getTagId()))
            {
                continue;
            }
            if (expectedValues.length > 0)
            {
                final List<?> values = tag.getValues();
                if (values.isEmpty())
                {
                    return false;
                }
                if (values.size() != expectedValues.length)
                {
                    return false;
                }
                int count = 0;
                boolean expectedValuesMatch = true;
                for (final Object valueFromTag : values)
                {
                    final Object expectedValue = expectedValues[count++];
                    if (!valueFromTag.equals(expectedValue.toString()))
                    {
                        expectedValuesMatch = false;
                        break;
                    }
                }
                return expectedValuesMatch;
            }
            return true;
        }

        return false;
    }

    /**
     * @param modelElement
     * @return a set of all Tagnames that are available for this object
     */
    public static Set<MDFTag> getMDFTags(final ModelElement modelElement)
    {
        final Set<MDFTag> mdfTags = new HashSet<MDFTag>();
        final List tagList = modelElement.getTag();
        for (final Object object : tagList)
        {
            final Tag tag = (Tag) object;
            final String tagId = tag.getTagId();
            for (final MDFTag mdfTag : MDFTag.values())
            {
                if (mdfTag.getTagName().equals(tagId))
                {
                    mdfTags.add(mdfTag);
                }
            }
        }

        return mdfTags;
    }

    /**
     * Loads all transitive children of the parameter
     * 
     * @param refObj
     *            the element to find all children for, this element will not be contained in the resultcollection
     * @param toSaveTo
     *            the collection the children are added to
     * @param preLoadSubTree
     *            pre load the db to load the whole tree in parralel
     */
    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObj,
            final Collection<T_ElementType> toSaveTo, final boolean preLoadSubTree)
    {
        // A null target collection makes the call a no-op. The preload hint is only possible for
        // MDFObjects; other RefObjects are traversed without it.
        if (toSaveTo == null)
        {
            return;
        }
        if ((refObj instanceof MDFObject) && preLoadSubTree)
        {
            ((MDFObject) refObj).mdfGetOutermostPackage().getDB().hintSubtreeTraverse((MDFObject) refObj);
        }
        internalGetAllChildrenRecursive(refObj, toSaveTo);
    }

    /**
     * Loads all transitive children of the parameter object
     * 
     * @param refObj
     *            the element to find all children for
     */
    public static <T_ElementType extends RefObject> Collection<T_ElementType> getAllChildrenRecursive(final RefObject refObj)
    {
        // The result is a HashSet, so the order is lost and the start object is excluded. The
        // subtree is preloaded.
        final Collection<T_ElementType> children = new HashSet<T_ElementType>();
        MDFObjectUtil.getAllChildrenRecursive(refObj, children);
        return children;
    }

    /**
     * Loads all transitive children of the parameter with preload of the subtree
     * 
     * @param refObj
     *            the element to find all children for, this element will not be contained in the resultcollection
     * @param toSaveTo
     *            the collection the children are added to
     */
    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObj, final Collection<T_ElementType> toSaveTo)
    {
        MDFObjectUtil.getAllChildrenRecursive(refObj, toSaveTo, true);
    }

    /**
     * The element contents are cast to a Set. Recursion depth equals the depth of the containment
     * tree.
     */
    private static <T_ElementType extends RefObject> void internalGetAllChildrenRecursive(final RefObject refObj, final Collection<T_ElementType> transformed)
    {
        final Set<T_ElementType> set = (Set) refObj.refGetElementContents();

        if (set.size() > 0)
        {
            transformed.addAll(set);
            for (final RefObject ref : set)
            {
                MDFObjectUtil.internalGetAllChildrenRecursive(ref, transformed);
            }
        }
    }

    /**
     * Loads all transitive children of the parameter that are instances of the given interfaceclass. The subtree is preloaded.
     * 
     * @param source
     *            this element will not be part of the returned collection
     * @param toSaveTo
     * @param classConstrain
     */

    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject source,
            final Collection<T_ElementType> toSaveTo, final Class<T_ElementType> classConstrain)
    {
        MDFObjectUtil.getAllChildrenRecursive(source, toSaveTo, classConstrain, true);

    }

    /**
     * Loads all transitive children in the given subtree of the parameter that are instances of the given interfaceclass.
     * 
     * @param source
     *            this element will not be part of the returned collection
     * @param toSaveTo
     * @param classConstrain
     * @param preLoadSubTree
     *            pre load the db to load the whole tree in parralel
     */
    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject source,
            final Collection<T_ElementType> toSaveTo, final Class<T_ElementType> classConstrain, final boolean preLoadSubTree)
    {
        if (toSaveTo == null || classConstrain == null)
        {
            return;
        }
        if (preLoadSubTree)
        {
            source.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(source);
        }
        internalGetAllChildrenRecursive(source, toSaveTo, classConstrain);
    }

    /**
     * Every child is descended into, whether or not it matches. Matching descendants below a
     * non-matching element are therefore still collected. The match is made on the runtime class
     * of each element.
     */
    private static <T_ElementType extends MDFObject> void internalGetAllChildrenRecursive(final MDFObject startObject,
            final Collection<T_ElementType> toSaveTo, final Class<T_ElementType> onlyAssignableClasses)
    {
        final Set<MDFObject> set = startObject.refGetElementContents();

        if (set.size() > 0)
        {
            for (final MDFObject ref : set)
            {
                if (onlyAssignableClasses.isAssignableFrom(ref.getClass()))
                    toSaveTo.add((T_ElementType) ref);
                MDFObjectUtil.internalGetAllChildrenRecursive(ref, toSaveTo, onlyAssignableClasses);
            }
        }
    }

    /**
     * Unlike getAllChildrenRecursive, this includes startObject itself. It uses an explicit stack
     * instead of recursion, so deep trees cannot exhaust the call stack. The visit order follows
     * the iteration order of the content sets.
     */
    public static void getAllChildren(final MDFObject startObject, final Collection<MDFObject> toSaveTo, final boolean preLoadSubTree)
    {
        if (toSaveTo == null)
        {
            return;
        }
        if (preLoadSubTree)
        {
            startObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(startObject);
        }
        final Stack<MDFObject> stack = new Stack<MDFObject>();
        stack.push(startObject);
        while (!stack.isEmpty())
        {
            final MDFObject object = stack.pop();
            toSaveTo.add(object);
            final Set<MDFObject> refGetElementContents = object.refGetElementContents();
            stack.addAll(refGetElementContents);
        }
    }

    /**
     * Executes the {@link CallableAdapter} recursively on all transitive children of the given {@link MDFObject}. All children are preloaded before calling the {@link CallableAdapter}.
     * 
     * @param artifact
     *            the given {@link MDFObject}
     * @param callable
     *            the given {@link CallableAdapter}
     * 
     * @throws T_CallException
     */
    public static <T_CallException extends Exception> void executeForEachChild(final MDFObject artifact, final CallableAdapter<Void, MDFObject, T_CallException> callable) throws T_CallException
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        internalExecuteForEachChild(artifact, callable);
    }

    /**
     * The order is pre-order: the consumer sees a child before that child's own children. The
     * start artifact itself is not passed to the consumer.
     */
    private static void internalExecuteForEachChild(final MDFObject artifact, final Consumer<MDFObject> callable)
    {
        final Set<MDFObject> elements = artifact.mdfGetElementContents();
        for (final MDFObject element : elements)
        {
            callable.accept(element);
            internalExecuteForEachChild(element, callable);
        }
    }

    /**
     * Executes the consumer recursively on all transitive children. All children are preloaded before calling the consumer.
     * 
     * @param artifact
     *            the artifact to start with
     * @param callable
     *            the consumer
     */
    public static void executeForEachChild(final MDFObject artifact, final Consumer<MDFObject> callable)
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        internalExecuteForEachChild(artifact, callable);
    }

    /**
     * A single adapter instance serves every element: its input is replaced before each call. Its
     * state must therefore not be expected to survive across elements. The order is pre-order:
     * each child is handled before its own children, and the start artifact itself is never passed
     * in.
     */
    private static <T_CallException extends Exception> void internalExecuteForEachChild(final MDFObject artifact, final CallableAdapter<Void, MDFObject, T_CallException> callable)
            throws T_CallException
    {
        final Set<MDFObject> elements = artifact.mdfGetElementContents();
        for (final MDFObject element : elements)
        {
            callable.setInput(element);
            callable.call();
            internalExecuteForEachChild(element, callable);
        }
    }

    /**
     * Executes the {@link CallableAdapter} on the children of the given {@link MDFObject} and descends into the children of a child only if the {@link CallableAdapter} returns
     * <code>true</code> for it. The subtree is preloaded before calling the {@link CallableAdapter}.
     * 
     * @param artifact
     *            the given {@link MDFObject}
     * @param callable
     *            the given {@link CallableAdapter}
     * 
     * @throws T_CallException
     */
    public static <T_CallException extends Exception> void executeForChild(final MDFObject artifact, final CallableAdapter<Boolean, MDFObject, T_CallException> callable) throws T_CallException
    {
        artifact.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(artifact);
        internalExecuteForChild(artifact, callable);
    }

    /**
     * The callable must return a non-null Boolean, because the result is unboxed. Descending goes
     * through the public executeForChild, so the subtree hint is issued again for every child that
     * returns true.
     */
    private static <T_CallException extends Exception> void internalExecuteForChild(final MDFObject artifact, final CallableAdapter<Boolean, MDFObject, T_CallException> callable) throws T_CallException
    {
        final Set<MDFObject> elements = artifact.mdfGetElementContents();
        for (final MDFObject element : elements)
        {
            callable.setInput(element);
            final Boolean result = callable.call();
            if (result)
            {
                executeForChild(element, callable);
            }
        }
    }

    /**
     * Returns the class proxy type of the given meta class.
     * 
     * @param someRefObject
     *            an object of the repository to look the type up in
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends MDFClass> getClassClass(final MDFObject someRefObject, final MofClass metaClass)
    {
        // This requires the repository to be an MDFOutermostPackageImpl. asSubclass throws if the
        // proxy class is not an MDFClass.
        final MDFOutermostPackageImpl repository = (MDFOutermostPackageImpl) someRefObject.mdfGetOutermostPackage();
        return repository.getClassClass(metaClass).asSubclass(MDFClass.class);
    }

    /**
     * Returns the class proxy type of the meta class of the given object.
     * 
     * @param someRefObject
     */
    public static Class<? extends MDFClass> getClassClass(final MDFObject someRefObject)
    {
        final MofClass metaClass = (MofClass) someRefObject.refMetaObject();
        return getClassClass(someRefObject, metaClass);
    }

    /**
     * Returns the objects ordered so that every element comes after all of its ancestors in the
     * list. Each pass starts at the first remaining element and moves to any later element that
     * contains the current pick, so the pick has no remaining ancestor. For [C, A, B], where A
     * contains B and B contains C, the result is [A, B, C]. Each pass walks parent chains for
     * every remaining element, so the cost grows quadratically with the list size.
     */
    public static List<MDFObject> putListAccordingDescentOrder(final List<MDFObject> theMDFObjects)
    {
        final List<MDFObject> list = new ArrayList<>(theMDFObjects);
        final List<MDFObject> orderedList = new ArrayList<>();
        while (!list.isEmpty())
        {
            MDFObject ancestor = list.get(0);
            for (int j = 0; j < list.size(); j++)
            {
                final MDFObject obComp = list.get(j);
                if (isDescendant(ancestor, obComp))
                {
                    ancestor = obComp;
                }
            }

            list.remove(ancestor);
            orderedList.add(ancestor);
        }
        return orderedList;
    }

    /**
     * Find the roots of the disjunct subtrees of the provided elements. Elements which are descendants of another not removed element of the collection are left out of the result.
     * The given collection is not changed.
     * 
     * @param theObjects
     * @return the roots, or the given collection if all elements are roots
     */
    public static <T_Result extends MDFObject> Collection<T_Result> getRootsOfDisjunctSubtreesAndDeleteChilds(final Collection<T_Result> theObjects)
    {
        // Ancestors are matched by XMI ID, not by object identity. Removed objects are kept out of
        // this map, so a child of a removed element is not dropped because of it.
        final Map<String, T_Result> xmi2Objs = new HashMap<>();
        for (final T_Result obj : theObjects)
        {
            if (obj.refIsRemoved())
            {
                continue;
            }
            xmi2Objs.put(obj.getXMIID(), obj);
        }

        final Set<T_Result> objToBeremoved = new HashSet<>();
        for (final T_Result currentobj : theObjects)
        {
            MDFObject parent = currentobj.refImmediateComposite();
            while (parent != null)
            {
                if (xmi2Objs.get(parent.getXMIID()) != null)
                {
                    objToBeremoved.add(currentobj);
                    break;
                }
                parent = parent.refImmediateComposite();
            }
        }

        if (objToBeremoved.size() > 0)
        {
            final Collection<T_Result> result = new ArrayList<>();
            for (final T_Result refObject : theObjects)
            {
                if (!objToBeremoved.contains(refObject))
                {
                    result.add(refObject);
                }
            }

            return result;
        }

        // This is the caller's own collection instance, returned when nothing is filtered out.
        // Callers must not rely on getting a copy.
        return theObjects;
    }

    /**
     * Extract the set of root RefObjects from the given collection. An element is left out if one of its parents along refImmediateComposite() is contained in the collection.
     * 
     * @param artifacts
     * @return the roots
     */
    public static <T_Result extends RefObject> Set<T_Result> extractRoots(final Collection<T_Result> artifacts)
    {
        // Elements must be MDFObjects, because of the cast below. Ancestors are matched by
        // equality within this set. Removed elements count as ancestors here, which differs from
        // getRootsOfDisjunctSubtreesAndDeleteChilds.
        final Set<T_Result> roots = new HashSet<T_Result>(artifacts);

        final Iterator<T_Result> it = roots.iterator();
        while (it.hasNext())
        {
            final T_Result possibleRoot = it.next();
            MDFObject parent = ((MDFObject) possibleRoot).refImmediateComposite();
            while (parent != null)
            {
                if (roots.contains(parent))
                {
                    it.remove();
                    break;
                }
                parent = parent.refImmediateComposite();
            }
        }
        return roots;
    }

    /**
     * True, if mdfObject is a (transitive) descendant of theComparedMDFObj
     * 
     * @param mdfObject
     * @param theComparedMDFObj
     */
    public static boolean isDescendant(final MDFObject mdfObject, final MDFObject theComparedMDFObj)
    {
        MDFObject theMDFObject = mdfObject;
        // Identity is compared, and an object is never its own descendant.
        if (theMDFObject == theComparedMDFObj)
        {
            return false;
        }
        while (true)
        {
            if (theMDFObject.refImmediateComposite() == null)
            {
                return false;
            }
            theMDFObject = theMDFObject.refImmediateComposite();
            if (theMDFObject == theComparedMDFObj)
            {
                return true;
            }
        }
    }

    /**
     * refAllOfType also returns instances of subclasses. getAllOfExactType uses refAllOfClass and
     * returns only direct instances.
     */
    @SuppressWarnings("unchecked")
    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType(final MDFOutermostPackage outerMost, final Class<? extends RefClass> type)
    {
        final RefClass typeClass = (RefClass) outerMost.getMetaObject(type);

        return typeClass.refAllOfType();
    }

    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfExactType(final MDFOutermostPackage outerMost, final Class<? extends RefClass> type)
    {
        final RefClass typeClass = (RefClass) outerMost.getMetaObject(type);

        return typeClass.refAllOfClass();
    }

    /**
     * execute this getAllOfType only if the requested type is supported in given model
     * 
     * @param outerMost
     * @param type
     * @return the objects of the type, or an empty list if the type is not supported
     */
    public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypeSafe(final MDFOutermostPackage outerMost, final Class<? extends RefClass> type)
    {
        // An unsupported type yields an immutable empty list instead of a failed meta object
        // lookup.
        if (!isClassInOutermost(outerMost, type))
        {
            return Collections.emptyList();
        }
        return MDFObjectUtil.getAllOfType(outerMost, type);
    }

	/**
	 * Liefert das erste Objekt vom erwarteten Element-Typ. Wenn der Typ nicht in der Kernmetamodellinstanz enthalten ist, wird <code>null</code> geliefert
	 * und <b>keine</b> {@link NullPointerException} geworfen.
	 * 
	 * @param outerMost
	 * @param type
	 * @return
	 */
	public static <T_RefObject extends RefObject> T_RefObject getFirstOfTypeSafe(MDFOutermostPackage outerMost, Class<? extends RefClass> type) {
		// Returns the first element in the collection's iteration order. Returns null when the
		// type has no instances or the lookup gives null, so callers must check the result.
		Collection<T_RefObject> collection = getAllOfTypeSafe(outerMost, type);
		if (collection != null && collection.size() > 0) {
			return collection.iterator().next();
		}
		return null;
	}

	/**
	 * Liefert alle <b>geladenen</b> Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist.
	 * 
	 * @param <T_RefObject>
	 * @param type
	 * @param outerMost
	 * @return
	 * @see #getAllLoadedOfType(MDFOutermostPackage, Class)
	 * @see #getAllOfTypeSafe(MDFOutermostPackage, Class)
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfTypeSafe(MDFOutermostPackage outerMost,
	        Class<? extends RefClass> type) {

		// Kontrollieren ob der Typ überhaupt im Metamodell vorkommt.
		if (!isClassInOutermost(outerMost, type)) {
			// An unknown type gives an empty list instead of failing in getAllLoadedOfType.
			return Collections.emptyList();
		}

		return getAllLoadedOfType(outerMost, type);
	}

	/**
	 * Checkt, ob der übergebene Typ im Outermost enthalten ist oder nicht.
	 * 
	 * @param outerMost
	 * @param type
	 * @return
	 */
	public static boolean isClassInOutermost(MDFOutermostPackage outerMost, Class<? extends RefClass> type) {
		// The class is reloaded by name through the type's own class loader. A type that is not
		// known, not found, or that maps to no meta object all give false.
		ClassLoader classLoader = type.getClassLoader();

		try {
			MDFClass mdfClass = (MDFClass) outerMost.getMetaObject(classLoader.loadClass(type.getName()));
			if (mdfClass == null) {
				return false;
			}
			return true;
		} catch (MDFUnkownClassException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Liefert die {@link Class RefObject}, die für das jeweilige Metamodell als kritisch für die Funktion gekennzeichnet wurden.
	 * Wenn keine Metainformationen vorhanden sind, wird eine leere Collection geliefert.
	 * 
	 * @param outermostPackage
	 * @return
	 */
	public static Collection<Class<?>> getMandatoryTypesAsClass(MDFOutermostPackage outermostPackage) {

		// The service reference is released in the finally block even when the lookup throws. Only
		// IMDFMetamodelMetadata provides mandatory classes; any other metadata gives the empty
		// list below.
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		ServiceReference<IMetamodelMetadata> serviceReference = null;
		try {
			serviceReference = MetamodelMetadataServiceHelper.getServiceReference(bundleContext,
			        outermostPackage.getBridge().getMetamodelIdentifier());
			IMetamodelMetadata metamodelMetadata = bundleContext.getService(serviceReference);

			if (metamodelMetadata instanceof IMDFMetamodelMetadata) {
				Collection<String> mandatoryMetaClasses = ((IMDFMetamodelMetadata) metamodelMetadata).getMandatoryMetaClasses();
				Collection<Class<?>> typesToLoad = new ArrayList<Class<?>>();
				for (String type : mandatoryMetaClasses) {
					try {
						// A name that cannot be resolved is logged and skipped. The result can
						// therefore hold fewer classes than the metadata lists.
						Class<?> classForName = outermostPackage.getBridge().getClassForName(type);
						typesToLoad.add(classForName);
					} catch (ClassNotFoundException e) {
						Log.logException("", e);
					}
				}
				return typesToLoad;
			}

		} finally {
			if (serviceReference != null) {
				bundleContext.ungetService(serviceReference);
			}
		}

		return Collections.emptyList();

	}

	/**
	 * Liefert alle RefObjects des Outermost, die einem der {@link RefClass RefObjects} entsprechen.
	 * 
	 * @param outerMost
	 * @param types
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfTypes(MDFOutermostPackage outerMost, Collection<Class<?>> types) {

		// Loading must come first so that refAllOfType also sees elements that are not yet loaded.
		loadAllOfTypes(outerMost, types);

		// The HashSet keeps an element once even when several of the given types match it, for
		// example a subtype and its supertype. The order is not kept.
		Collection<T_RefObject> result = new HashSet<T_RefObject>();
		for (Class<?> class1 : types) {
			RefClass typeClass = (RefClass) outerMost.getMetaObject(class1);
			result.addAll(typeClass.refAllOfType());
		}

		return result;
	}

	private static void loadAllOfTypes(MDFOutermostPackage outerMost, Collection<Class<?>> types) {
		// Without a dynamic load service nothing is loaded, and the result holds only what is
		// already in memory.
		IDynamicLoadService dynamicLoadService = outerMost.getDB().getDynamicLoadService();
		if (dynamicLoadService != null) {
			dynamicLoadService.loadAllOfType(null, types, new NullProgressMonitor());
		}
	}

	/**
	 * Liefert alle <b>geladenen</b> Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist.
	 * 
	 * @param outerMost
	 * @param type
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type) {

		RefClass typeClass = (RefClass) outerMost.getMetaObject(type);
		return typeClass.refAllLoadedOfType();

	}

	/**
	 * Liefert alle Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist <b>und</b> in der deep-composite Kette zum parent-Objekt sind.
	 * Vorsicht: Es wird immer das parent-Objekt <b>nicht</b> in das Ergebnis mit einbezogen.
	 * 
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type,
	        RefObject parent) {
		return getAllOfType(outerMost, type, parent, false);
	}

	/**
	 * Liefert alle <b>geladenen</b> Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist <b>und</b> in der deep-composite Kette zum
	 * parent-Objekt sind.
	 * Vorsicht: Es wird immer das parent-Objekt <b>nicht</b> in das Ergebnis mit einbezogen.
	 * 
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllLoadedOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type,
	        RefObject parent) {
		return getAllOfType(outerMost, type, parent, true);
	}

	/**
	 * Liefert alle Elemente eines bestimmten Typs zurück, der im Outermost enthalten ist <b>und</b> in der deep-composite Kette zum parent-Objekt sind.
	 * Vorsicht: Es wird immer das parent-Objekt <b>nicht</b> in das Ergebnis mit einbezogen.
	 * 
	 * @param outerMost
	 * @param type
	 * @param parent
	 * @param onlyLoaded
	 *            - wenn <code>true</code>, werden nur bereits geladene Elemente berücksichtigt
	 * 
	 * @return
	 */
	public static <T_RefObject extends RefObject> Collection<T_RefObject> getAllOfType(MDFOutermostPackage outerMost, Class<? extends RefClass> type,
	        RefObject parent, boolean onlyLoaded) {

		// onlyLoaded picks between already loaded elements and the full lookup. Every candidate is
		// then tested by walking up its composite chain, so the cost grows with the number of
		// instances times the nesting depth.
		Collection<T_RefObject> allOfType = null;
		if (onlyLoaded) {
			allOfType = getAllLoadedOfType(outerMost, type);
		} else {
			allOfType = getAllOfType(outerMost, type);
		}

		Collection<T_RefObject> returnList = new ArrayList<T_RefObject>();

		for (T_RefObject refObject : allOfType) {
			// Both objects are cast to MDFObject, so parent and all instances must be MDF objects.
			boolean deepComposite = isDeepComposite((MDFObject) parent, (MDFObject) refObject);
			if (deepComposite) {
				returnList.add(refObject);
			}
		}

		// The result is read-only. Callers that need to change it must copy it first.
		return Collections.unmodifiableCollection(returnList);
	}

	/**
	 * Checkt, ob das Kind innerhalb der composite-Kette des parent enthalten ist.
	 * 
	 * @param parent
	 * @param child
	 * @return
	 */
	public static <T_RefObject extends MDFObject> boolean isDeepComposite(MDFObject parent, MDFObject child) {
		// The walk starts at the child's immediate composite, not at the child. This is why the
		// parent itself is never reported as its own descendant. The walk ends with false at an
		// element that has no composite.
		MDFObject immediateComposite = child.refImmediateComposite();

		if (immediateComposite == null) {
			return false;
		}

		if (immediateComposite.equals(parent)) {
			return true;
		}

		// The recursion depth equals the number of composite levels between the child and the
		// root.
		return isDeepComposite(parent, immediateComposite);
	}

	/**
	 * Liefert alle Instanzen die des übergebenen Typs
	 * 
	 * @param theType
	 * @param theRoot
	 * @param findSubClassesAlso
	 * @return
	 */
	public static List<MDFObject> getAllInstancesOfType(String theType, MDFObject theRoot, boolean findSubClassesAlso) {
		return getAllInstancesOfType(theType, theRoot, findSubClassesAlso, true);
	}

	/**
	 * Liefert alle Instanzen die des übergebenen Typs
	 * 
	 * @param theType
	 * @param theRoot
	 * @param findSubClassesAlso
	 * @param recursive
	 * @return
	 */
	public static List<MDFObject> getAllInstancesOfType(String theType, MDFObject theRoot, boolean findSubClassesAlso, boolean recursive) {
		AllInstancesOfTypeProvider provider = new AllInstancesOfTypeProvider(theType, findSubClassesAlso, recursive);
		return provider.getAllInstancesOfType(theRoot);
	}

	/**
	 * Liefert die erste passende Reference zu dem übergebenen Namen.
	 * 
	 * @param desiredReferenceName
	 * @return
	 */
	public static Reference getReferenceByName(MofClass mofClass, String desiredReferenceName) {

		// Returns the first name match in the set's iteration order, or null if no reference has
		// that name.
		Set<Reference> references = getAllReferences(mofClass);
		for (Iterator iterator = references.iterator(); iterator.hasNext();) {
			Reference reference = (Reference) iterator.next();
			if (reference.getName().equals(desiredReferenceName)) {
				return reference;
			}
		}

		return null;
	}

	/**
	 * Liefert die erste passende Reference zu dem übergebenen Namen.
	 * 
	 * @param desiredReferenceName
	 * @return
	 */
	public static Reference getReferenceByName(MDFObject mdfObject, String desiredReferenceName) {

		if (mdfObject != null) {
			// A null object gives null instead of an exception.
			return MDFObjectUtil.getReferenceByName((MofClass) mdfObject.refMetaObject(), desiredReferenceName);
		}
		return null;
	}

	/**
	 * Liefert den NLS für den übergebenen Attributnamen.
	 * 
	 * @param desiredAttributeName
	 * @return
	 */
	public static String getAttributeNLS(MDFObject mofClass, String desiredAttributeName) {
		// There is no null check here; mofClass must not be null.
		return getAttributeNLS((MofClass) mofClass.refMetaObject(), desiredAttributeName);
	}

	/**
	 * Liefert den NLS für den übergebenen Attributnamen.
	 * 
	 * @param desiredAttributeName
	 * @return
	 */
	public static String getAttributeNLS(MofClass mofClass, String desiredAttributeName) {
		// Returns the NLS name of the first attribute whose name matches exactly, or null if none
		// matches.
		Set<Attribute> attributes = getAllAttributes(mofClass);
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getName().equals(desiredAttributeName)) {
				return attribute.refNLSName();
			}
		}
		return null;
	}

	/**
	 * Liefert das Attributobjekt aus der übergebenen Klasse mit dem entsprechenden Namen.
	 * 
	 * @param mofClass
	 * @param desiredAttributeName
	 * @return
	 */
	public static Attribute getAttributeByName(MofClass mofClass, String desiredAttributeName) {
		Set<Attribute> attributes = getAllAttributes(mofClass);
		for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getName().equals(desiredAttributeName)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Liefert das Attributobjekt aus dem Metaobjekt des übergebenen Objekts mit dem entsprechenden Namen.
	 * 
	 * @param mdfObject
	 * @param desiredAttributeName
	 * @return
	 */
	public static Attribute getAttributeByName(MDFObject mdfObject, String desiredAttributeName) {
		if (mdfObject != null) {
			return MDFObjectUtil.getAttributeByName((MofClass) mdfObject.refMetaObject(), desiredAttributeName);
		}
		return null;
	}

	/**
	 * Liefert den NLS-Namen des Typs, der durch das übergeben MDFObject repräsentiert wird.
	 * 
	 * @param proxyClassInterface
	 * 
	 * @param refObject
	 * @return
	 */
	public static String getNLSNameOfType(Class<? extends RefClass> proxyClassInterface, RefObject refObject) {
		// The outermost package is taken from refObject, so refObject must be an MDFObject inside
		// the package that holds proxyClassInterface.
		MDFOutermostPackage outermost = ((MDFObject) refObject).mdfGetOutermostPackage();
		MDFBaseObject proxyClass = outermost.getMetaObject(proxyClassInterface);
		return proxyClass.refNLSName();
	}

	/**
	 * Liefert alle RefObjects, die nicht abstrakt sind und den interfacesClasses entsprechen.
	 * 
	 * @param interfacesClasses
	 * @param outermostPackage
	 * @return
	 */
	public static Collection<Class<? extends RefObject>> getConcreteSubTypes(Collection<Class<? extends RefObject>> interfacesClasses,
	        MDFOutermostPackage outermostPackage) {
		Collection<Class<? extends RefObject>> set = new HashSet<Class<? extends RefObject>>();

		for (Class<? extends RefObject> sourceClass : interfacesClasses) {

			Class<? extends RefClass> classClassFromInterface;
			try {
				// An interface that has no class proxy is logged and skipped, and the other
				// interfaces are still processed.
				classClassFromInterface = outermostPackage.getModelBridge().getClassClassFromInterface(sourceClass);
			} catch (ClassNotFoundException e1) {
				Log.logException("", e1);
				continue;
			}

			MDFBaseObject proxyClass = outermostPackage.getMetaObject(classClassFromInterface);
			MofClass mofClass = (MofClass) proxyClass.refMetaObject();

			// getAllSubTypes also contains mofClass itself. A concrete input class is therefore
			// returned together with its concrete subtypes.
			List<?> allSubtypes = new ArrayList(getAllSubTypes(mofClass, false));
			for (Object subType : allSubtypes) {

				// Ignorieren von abstrakten Klassen
				if (subType instanceof MofClass && !((MofClass) subType).isAbstract()) {
					// The Java class is looked up by the local name and the namespace URI. Two
					// metaclasses with the same name in different namespaces therefore stay apart.
					Class<?> classFromLocalName = outermostPackage.getBridge().getClassFromLocalName(((MofClass) subType).getName(),
					        MDFObjectUtil.getNsURI((MofClass) subType));

					// Muss ein RefObject sein, sonst ist es nicht relevant an dieser Stelle.
					if (classFromLocalName != null && RefObject.class.isAssignableFrom(classFromLocalName)) {

						Class<? extends RefObject> asSubclass = classFromLocalName.asSubclass(RefObject.class);
						set.add(asSubclass);
					}
				}

			}

		}

		// The set collapses classes that are reached from several inputs or through several paths.
		return set;
	}

	/**
	 * Liefert alle Subtypen des übergebenen <code>MofClass</code>, wobei deren Subtypen wiederum berücksichtigt werden. Kollektionsinhalt kann der
	 * Klassenname als String oder das <code>MofClass</code>-Objekt selbst sein. Duplikate werden dabei nicht in die Kollektion übernommen.<br>
	 * <br>
	 * Wird <code>null</code> als Parameter übergeben, wird nur ein leeres Set zurückgegeben.
	 * 
	 * @param mofClass
	 *            Klasse, die auf Subtypen überprüft werden soll. Kann <code>null</code> sein.
	 * @param onlyName
	 *            <code>true</code>, wenn nur der Klassenname in die Collection geschrieben werden soll. Somit enthält die Collection direkt
	 *            die Namen der Subtypen, ohne dass weitere Transformationsschritte notwending sind.
	 * @return Subtypen von <code>mofClass</code>
	 */
	public static Collection getAllSubTypes(MofClass mofClass, boolean onlyName) {

		// Wenn übergebene Klasse nicht aufgelöst werden konnte, wird ein leeres Set zurückgegeben.
		if (mofClass == null) {
			// null gives an immutable empty set. Callers must not add to the result.
			return Collections.emptySet();
		}

		Set<?> allSubTypes = new HashSet<Object>();
		findAllSubTypes(mofClass, allSubTypes, onlyName);
		return allSubTypes;
	}

	/**
	 * Klasse wird ermittelt und in die Collection übernommen. Sollte Klasse bereits enthalten sein, wird diese nicht übernommen.
	 * 
	 * Mithilfe von Rekursion werden die Subtypen aller Subtypen gefunden und damit die gesamte "Klassenhierachie" erstellt.
	 * 
	 * @param mofClass
	 *            Klasse, die auf Subtypen überprüft werden soll.
	 * @param allSubTypes
	 *            Menge wird gefüllt
	 * @param onlyName
	 *            <code>true</code>, wenn nur der Klassenname in das Set geschrieben werden soll. Somit enthält das Set direkt die Namen
	 *            der Subtypen, ohne dass weitere Transformationsschritte notwending sind.
	 */
	private static void findAllSubTypes(MofClass mofClass, Set<?> allSubTypes, boolean onlyName) {

		// The class itself goes in before its subtypes. In a hierarchy where a class has several
		// supertypes, the same subtype can be visited more than once but is stored only once.
		addWithoutDuplicate(allSubTypes, onlyName, mofClass);

		for (Object element : mofClass.getSubtypes()) {
			MofClass subClass = (MofClass) element;
			findAllSubTypes(subClass, allSubTypes, onlyName);
		}
	}

	/**
	 * Fügt die Klasse der Collection hinzu. Sofern sie noch nicht in der Collection enthalten ist.
	 * 
	 * @param allSubTypes
	 * @param onlyName
	 * @param subClass
	 */
	private static void addWithoutDuplicate(Collection allSubTypes, boolean onlyName, MofClass subClass) {
		// With onlyName, different classes that share a name end up as a single entry.
		if (onlyName) {
			if (!allSubTypes.contains(subClass.getName())) {
				allSubTypes.add(subClass.getName());
			}
		} else {
			if (!allSubTypes.contains(subClass)) {
				allSubTypes.add(subClass);
			}
		}
	}

	/**
	 * Kopiert alle möglichen Attribute von theSourceObject nach theTargetObject.<br>
	 * <br>
	 * 
	 * Volatile Attribute werden nicht kopiert.
	 * 
	 * @param theTargetObject
	 *            - Zielobjekt
	 * @param theSourceObject
	 *            - Quellobjekt
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject) {
		copyAllPossibleAttributes(theTargetObject, theSourceObject, false);
	}

	/**
	 * @param theTargetObject
	 *            - Zielobjekt
	 * @param theSourceObject
	 *            - Quellobjekt
	 * @param overrideAllAttributes
	 *            - Wenn <code>true</code> werden auch bereits besetzte Zielattribute
	 *            überschrieben.
	 * 
	 */
	public static void copyAllPossibleAttributes(MDFObject theTargetObject, MDFObject theSourceObject, boolean overrideAllAttributes) {

		// Attributes come from the target's metaclass and are read from the source by name. An
		// attribute that exists only on the source is never copied.
		IModelBridge<?, ?, ?, ?> bridge = theTargetObject.mdfGetOutermostPackage().getBridge();

		Set<Attribute> allAttributes = getAllAttributes(theTargetObject);
		for (Attribute attribute : allAttributes) {
			// Volatile Attribute, UUID und XMIID ignorieren

			String attributeName = attribute.getName();

			// UUID and XMIID are never copied, so the target keeps its own identity.
			if (bridge.isVolatileAttribute(attributeName) || "UUID".equals(attributeName) || "XMIID".equals(attributeName)) {
				continue;
			}

			// Without overrideAllAttributes an unset source value is skipped. So whenever the
			// branch below runs, attributeValue is not null and toString is safe.
			Object attributeValue = getAttributeValueFromMDFObject(theSourceObject, attributeName);

			// Wenn Quellattribut nicht besetzt ist fortfahren
			if (attributeValue == null && !overrideAllAttributes) {
				continue;
			}

			// A set target value is only replaced when it still looks like a default. That means
			// the initial value, an empty string, or the number zero.
			Object attributeValueTargetObject = getAttributeValueFromMDFObject(theTargetObject, attributeName);
			if (attributeValueTargetObject != null && !overrideAllAttributes) {
				String initialValue = null;

				// Initialwert hinzufügen
				if (theTargetObject.mdfGetOutermostPackage().supportsFeatureInfo()) {
					Object mdfGetInitialValue = theTargetObject.mdfGetInitialValue(attributeName);
					if (mdfGetInitialValue != null) {
						initialValue = mdfGetInitialValue.toString();
					}
				} else {
					initialValue = attribute.getInitialValue();
					if (initialValue != null && attributeValueTargetObject instanceof Double) {
						// This turns the initial value into Double text so it compares equal to
						// toString. Example: "0" becomes "0.0", which matches a target holding
						// 0.0.
						initialValue = Double.valueOf(initialValue).toString();
					}
				}

				// Ziel enthält den Initialwert, Quelle aber nicht
				if (initialValue != null && initialValue.equals(attributeValueTargetObject.toString()) && !initialValue.equals(attributeValue.toString())) {
					setValueIfTypeIsSame(theTargetObject, theSourceObject, attributeName, attributeValue);
				} else if (attributeValueTargetObject instanceof String && attributeValueTargetObject.equals("") && attributeValue instanceof String
				        && !attributeValue.equals("")) {
					// Ziel ist leerer String, Quelle ist ein String, aber kein leerer String
					theTargetObject.mdfSetValue(attributeName, attributeValue);
				} else if (attributeValueTargetObject instanceof Number && attributeValue instanceof Number) { // Numbers
					// Ziel ist frei (0.0) aber Quelle nicht, dann übernehmen
					Number number = (Number) attributeValueTargetObject;
					// Zero counts as unset. Example: target 0, source 5 gives 5; target 3, source
					// 5 keeps 3.
					if (number.doubleValue() == 0.0 && ((Number) attributeValue).doubleValue() != 0.0) {
						setValueIfTypeIsSame(theTargetObject, theSourceObject, attributeName, attributeValue);
					}
				}

			} else { // Ziel nicht besetzt oder alle Attribute überschreiben
				// With overrideAllAttributes a null source value is also written, which clears the
				// target.
				setValueIfTypeIsSame(theTargetObject, theSourceObject, attributeName, attributeValue);
			}
		}
	}

	/**
	 * Vorsicht, benutzt Exceptions als flow control
	 * 
	 * @param theTargetObject
	 * @param theSourceObject
	 * @param attributeName
	 * @param attributeValue
	 */
	private static void setValueIfTypeIsSame(MDFObject theTargetObject, MDFObject theSourceObject, String attributeName, Object attributeValue) {
		// The feature types must be exactly equal, not just assignable. A feature missing on
		// either side throws IllegalArgumentException and is silently skipped.
		try {
			Class<?> featureElementTypeSource = theSourceObject.mdfGetFeatureType(attributeName);
			Class<?> featureElementTypeTarget = theTargetObject.mdfGetFeatureType(attributeName);

			if (featureElementTypeSource.equals(featureElementTypeTarget)) {
				theTargetObject.mdfSetValue(attributeName, attributeValue);
			}
		} catch (IllegalArgumentException e) {
			// Nicht vorhandenes Feature überspringen
		}
	}

	/**
	 * Liefert das gegenüberliegende Assoziationsende zu der Referenz mit dem übergebenen Rollennamen an der übergebenen Klasse.
	 * 
	 * @param theMetaModelUtility
	 * @param theMofClass
	 * @param theRoleName
	 * @param bridge
	 * @return
	 */
	private static AssociationEnd getOppositeAssocioationEnd(GMetaModelUtilities theMetaModelUtility, MofClass theMofClass, String theRoleName,
	        IModelBridge<?, ?, ?, ?> bridge) {
		// Rolle suchen
		Reference ref = theMetaModelUtility.getReferenceForRoleNameAndClassifier(getNsURI(theMofClass), theMofClass.getName(), theRoleName, bridge);
		// Rückgabewert für das Relationenpaar suchen
		if (ref != null) {
			// Returns null when the class has no reference with that role name.
			AssociationEnd associationEnd = ref.getReferencedEnd();
			return getOppositeAssociationEnd(associationEnd);
		}
		return null;
	}

	/**
	 * Übertrage alle Relationen des übergebenen Quellobjektes auf das Zielobjekt.
	 * 
	 * @param theTargetObject
	 *            Das zu überschreibende Model
	 * @param theSourceObject
	 *            Das mit dem Daten
	 * @param copyAllRelation
	 *            - wenn nicht gesetzt, werden nur Relationen kopiert, die zur Quelle hin mehrwertig sind.
	 * @param overwriteNotMultiRelation
	 *            - nicht mehrwertige Relationen am Ziel werden nur überschrieben, wenn sie noch nicht besetzt sind oder dieses Flag
	 *            <code>true</code> ist.
	 * @param deleteSourceUpperBounds
	 *            - wenn gesetzt, werden Ziele von Relationen mit oberer Schranke zur Quelle hin aus der Quellrelation entfernt.
	 * @return
	 */
	public static IStatus copyAllPossibleRelations(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelation,
	        boolean overwriteNotMultiRelation, boolean deleteSourceUpperBounds) {

		return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation, deleteSourceUpperBounds, null);
	}

	/**
	 * Übertrage alle Relationen des übergebenen Quellobjektes auf das Zielobjekt.
	 * 
	 * @param theTargetObject
	 *            Das zu überschreibende Model
	 * @param theSourceObject
	 *            Das mit dem Daten
	 * @param copyAllRelation
	 *            - wenn nicht gesetzt, werden nur Relationen kopiert, die zur Quelle hin mehrwertig sind.
	 * @param overwriteNotMultiRelation
	 *            - nicht mehrwertige Relationen am Ziel werden nur überschrieben, wenn sie noch nicht besetzt sind oder dieses Flag
	 *            <code>true</code> ist.
	 * @param deleteSourceUpperBounds
	 *            - wenn gesetzt, werden Ziele von Relationen mit oberer Schranke zur Quelle hin aus der Quellrelation entfernt.
	 * @param featureInfosMapping
	 *            wird verwendet um Feature von <code>theSourceObject</code> auf mit Namen nicht übereindstimmene Feature in
	 *            <code>theTargetObject</code> abzubilden. Key: MDFFeatureInfo von <code>theSourceObject</code>, Value: MDFFeatureInfo von
	 *            <code>theTargetObject</code>
	 * @return
	 */
	public static IStatus copyAllPossibleRelations(MDFObject theTargetObject, MDFObject theSourceObject, boolean copyAllRelation,
	        boolean overwriteNotMultiRelation, boolean deleteSourceUpperBounds, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) {

		// Without reference iterators the slow path is used. deleteSourceUpperBounds and
		// featureInfosMapping are not passed to it.
		if (!((MDFOutermostPackageImpl) theSourceObject.mdfGetOutermostPackage()).supportsReferenceIterator()) {
			return copyAllPossibleRelationsSlow(theTargetObject, theSourceObject, copyAllRelation, overwriteNotMultiRelation);
		}

		Collection<IResultStatus<?>> notCheckedOutElements = new ArrayList<IResultStatus<?>>();
		// All targets are gathered before anything is changed. The add and remove calls below
		// therefore never run while the source references are being iterated.
		MultiValueMap map = new MultiValueMap();

		// Iiteratoren holen und in Map sammeln, so lassen sich Relationinfos unproblematisch auflösen
		Iterator<MDFReference> referenceIterator = ((MDFObjectImpl) theSourceObject)
		        .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS, MDFReferenceIteratorKind.COMPOSITE_CHILDREN),
		                false);
		while (referenceIterator.hasNext()) {
			MDFReference mdfReference = referenceIterator.next();
			MDFRelationInfo relationInfo = mdfReference.getRelationInfo();

			// Without copyAllRelation, only relations that are multi-valued towards the source are
			// copied.
			if (!copyAllRelation && relationInfo.isToSourceMultiple() == false) {
				continue;
			}

			for (Iterator<MDFObject> targetIterator = mdfReference.iterator(); targetIterator.hasNext();) {
				MDFObject oldRelationTarget = targetIterator.next();
				map.put(relationInfo, oldRelationTarget);

			}
		}

		// relations und targets auflösen und kopieren
		Set<Map.Entry<MDFRelationInfo, List<MDFObject>>> entrySet = map.entrySet();

		for (Map.Entry<MDFRelationInfo, List<MDFObject>> entry : entrySet) {
			MDFRelationInfo relationInfo = entry.getKey();
			List<MDFObject> targets = entry.getValue();

			boolean checkForTargetType = false;
			// By default the target feature has the same name as the source feature. A mapped
			// feature also makes each target pass a type check before it is added.
			MDFRelationInfo targetRelationInfo = relationInfo;
			if (featureInfosMapping != null) {
				MDFFeatureInfo mdfFeatureInfo = featureInfosMapping.get(relationInfo);
				if (mdfFeatureInfo instanceof MDFRelationInfo) {
					targetRelationInfo = (MDFRelationInfo) mdfFeatureInfo;
					checkForTargetType = true;
				}
			}

			// Ziel und Quell Feature holen

			Object targetRelation = null;
			Object sourceRelation = null;

			try {
				// If either side lacks the feature, the whole relation is skipped.
				targetRelation = theTargetObject.mdfGetValue(targetRelationInfo.getName());
				sourceRelation = theSourceObject.mdfGetValue(relationInfo.getName());
			} catch (IllegalArgumentException e) {
				continue;
			}

			for (MDFObject target : targets) {
				try {
					// A to-many target is changed through the list returned by mdfGetValue. A
					// target that is already in it is not added again.
					if (relationInfo.isToTargetMultiple()) {
						// to Many || Map

						if (targetRelation != null) {
							if (!checkForTargetType
							        || targetRelationInfo.getFeatureType().isAssignableFrom(target.mdfGetInterfaceClass())) {
								if (!((List<MDFObject>) targetRelation).contains(target)) {
									if (deleteSourceUpperBounds) {

										// source reference untersuchen. Falls diese Bidirektional ist von der
										// Quelle löschen
										if (relationInfo.isToSourceHasUpperBound()) {
											((List<MDFObject>) sourceRelation).remove(target);
										}
									}
									((List<MDFObject>) targetRelation).add(target);
								}
							}
						}
					} else {
						// to One

						if (overwriteNotMultiRelation || targetRelation == null) {
							// with backlinks
							theTargetObject.mdfSetValue(targetRelationInfo.getName(), target);
						}

					}
				} catch (GIllegalModelAccessException imae) {
					// A locked target element does not stop the copy. It is recorded, and the
					// remaining targets are still processed.
					MDFObject protectedObject = theTargetObject.mdfGetOutermostPackage()
					        .getElementByUUID(imae.getProtectedObjectInfo().getUUID());
					notCheckedOutElements.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", protectedObject));
				}
			}
		}
		// Returns a MultiStatus with one child for each locked element, or OK if none were locked.
		if (!notCheckedOutElements.isEmpty()) {
			return new MultiStatus("vellavex.mdf", 2, notCheckedOutElements.toArray(new IStatus[] {}),
			        Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

    /**
     * Copies the external relations of theSourceObject to theTargetObject, using theSourceObject as scope.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param copyAllRelation true if also relations whose opposite end is single-valued should be copied
     * @param overwriteNotMultiRelation true if already set single-valued relations on the target should be overridden
     * @return {@link Status#OK_STATUS} or a {@link MultiStatus} listing the locked elements that were ignored
     * @see #copyExternalRelations(MDFObject, MDFObject, MDFObject, Set, boolean, boolean, IRelationConflictHandler)
     */
    public static IStatus copyAllExternalRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final boolean copyAllRelation, final boolean overwriteNotMultiRelation) {
        // The source itself is the scope, so relation ends that are the source or are contained in
        // it are not linked to the target. There is no restriction and no conflict handler.
        return copyExternalRelations(theTargetObject, theSourceObject, theSourceObject, null, copyAllRelation,
                overwriteNotMultiRelation, null);
    }

    /**
     * Copies the external relations of theSourceObject to theTargetObject.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param scope objects in the composite chain of this scope are not linked to the target
     * @param copyAllRelation true if also relations whose opposite end is single-valued should be copied
     * @param overwriteNotMultiRelation true if already set single-valued relations on the target should be overridden
     * @return {@link Status#OK_STATUS} or a {@link MultiStatus} listing the locked elements that were ignored
     * @see #copyExternalRelations(MDFObject, MDFObject, MDFObject, Set, boolean, boolean, IRelationConflictHandler)
     */
    public static IStatus copyAllExternalRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            MDFObject scope, final boolean copyAllRelation, final boolean overwriteNotMultiRelation) {
        // There is no restriction on relation ends and no conflict handler, so differing
        // single-valued relations are left unchanged unless overwriting is set.
        return copyExternalRelations(theTargetObject, theSourceObject, scope, null, copyAllRelation,
                overwriteNotMultiRelation, null);
    }

    /**
     * Copies the relations of theSourceObject to theTargetObject.
     * <p>
     * The relation from the owner of the source object and composite relations of the target are skipped. Relations
     * whose opposite end is single-valued are only handled if copyAllRelation is set. Multi-valued relations are
     * merged; single-valued relations are set if the target has none yet or overwriteNotMultiRelation is set,
     * otherwise differing values are passed to the conflict handler. Relation ends lying in the composite chain of the
     * scope are never linked.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param scope objects in the composite chain of this scope are not linked to the target
     * @param relationEndRestriction if not null, only these elements may be linked to the target as relation end
     * @param copyAllRelation true if also relations whose opposite end is single-valued should be copied
     * @param overwriteNotMultiRelation true if already set single-valued relations on the target should be overridden
     * @param conflictHandler handler for differing single-valued relations, may be null
     * @return the first failed conflict status, a {@link MultiStatus} listing the locked elements that were ignored, or
     *         {@link Status#OK_STATUS}
     */
    public static IStatus copyExternalRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final MDFObject scope, final Set<MDFObject> relationEndRestriction, final boolean copyAllRelation,
            final boolean overwriteNotMultiRelation, final IRelationConflictHandler conflictHandler) {

        // The whole copy runs as one callable inside runDisabledSyncContainers of the target's
        // outermost package, so that package must be an MDFOutermostPackageImpl or the cast fails
        // before anything is copied. A conflict status returned from inside the callable is also
        // the result of this method.
        return ((MDFOutermostPackageImpl) theTargetObject.mdfGetOutermostPackage())
                .runDisabledSyncContainers(new ICallable<IStatus, RuntimeException>() {
                    @Override
                    public IStatus call() {
                        final Collection<IResultStatus<RefObject>> notCheckedOutElements = new ArrayList<IResultStatus<RefObject>>();

                        final String classifer = getClassifiersName(theTargetObject);
                        final String nsUri = getNsURI(theTargetObject);
                        final GMetaModelUtilities metaModelUtility = GMetaModelUtilities.getGM2MMetaModelUtilities();

                        // Get all relation from the target
                        final IModelBridge<?, ?, ?, ?> bridge = theTargetObject.mdfGetOutermostPackage().getBridge();
                        final Set<String> relations = metaModelUtility.getRoleNamesForClassifierName(nsUri, classifer,
                                bridge);

                        // Role names come from the target's classifier, but opposite ends are
                        // looked up on the source's class. A role the source's class does not know
                        // gives no opposite end and is skipped.
                        final MofClass mofClass = getTypeClass(theSourceObject);

                        String roleNameFromOwner = theSourceObject.mdfGetImmediateCompositeAttribute();
                        MDFObject parent = theSourceObject.refImmediateComposite();
                        String roleNameToOwner = ""; //$NON-NLS-1$
                        if (parent != null) {
                            MofClass parentClass = getTypeClass(parent);
                            AssociationEnd oppositOwnerAssociatinEnd = getOppositeAssocioationEnd(
                                    metaModelUtility, parentClass, roleNameFromOwner, bridge);
                            // The owner role is found from the parent's side: the role under which
                            // the parent holds the source is resolved on the parent's class, and
                            // its opposite end names the role from the source back to its owner.
                            // That lookup must find an end whenever a parent exists.
                            roleNameToOwner = oppositOwnerAssociatinEnd.getName();
                        }

                        // For every relation
                        for (String roleName : relations) {
                            // if the relation is not from the parent to the object
                            if (!roleNameToOwner.equals(roleName)) {
                                // find the opposite relation (and continue only if we found one!)
                                AssociationEnd oppositAssociatinEnd = getOppositeAssocioationEnd(
                                        metaModelUtility, mofClass, roleName, bridge);

                                // Roles without an opposite end on the source's class are not
                                // copied.
                                if (oppositAssociatinEnd == null) {
                                    continue;
                                }

                                // and it is not a parent relation
                                if (isCompositeRelation(theTargetObject, roleName)) {
                                    // Composite roles of the target are skipped, so copying
                                    // relations never moves the target into another container.
                                    continue;
                                }

                                // and (we want to copy all relations or the opposite is multi)
                                if (copyAllRelation || oppositAssociatinEnd.getMultiplicity().getUpper() != 1) {

                                    // get the current relations on the source object.
                                    Object relationsValue = getAttributeValueFromMDFObject(theSourceObject,
                                            roleName);
                                    // A locked element only aborts the current role. The exception
                                    // is recorded and the loop continues with the next role.
                                    try {
                                        // is this a relation with a multiple at other end?
                                        if (relationsValue instanceof Collection) {
                                            // The target's value is used as the live relation
                                            // collection, so adding to it changes the model
                                            // directly.
                                            Collection<Object> targetRelationValues = (Collection<Object>) getAttributeValueFromMDFObject(
                                                    theTargetObject, roleName);

                                            // Merge the values (copy only the ones that are not currently on the
                                            // target)
                                            for (Object element : ((Collection<?>) relationsValue).toArray()) {
                                                // A null restriction means any element may be
                                                // linked.
                                                if (relationEndRestriction == null
                                                        || relationEndRestriction.contains(element)) {
                                                    // If the relation at the target object doesn't already point
                                                    // to the other side and there is no composite relation chain
                                                    // to the scope object from the other side, the relation can be
                                                    // added to the target object
                                                    if (!targetRelationValues.contains(element)
                                                            && !isObjectInCompositeChain((MDFObject) element, scope)) {
                                                        targetRelationValues.add(element);
                                                    }
                                                }
                                            }
                                        } else {
                                            // no multi relation or not set at all:
                                            // If the user doesn't want to override not empty relations and the
                                            // target has already a relation and this relation differs to the one at
                                            // the source side it has to be handled as conflict or ignored
                                            Object targetObjectValue = getAttributeValueFromMDFObject(theTargetObject,
                                                    roleName);
                                            // The value is written only if overwriting is allowed,
                                            // or the target is empty and the source has a value.
                                            // Otherwise the values go to the conflict handler. For
                                            // example, with overwriting off, target X and source
                                            // Y, the handler decides; with target null and source
                                            // null, nothing is written.
                                            if (!(overwriteNotMultiRelation || ((targetObjectValue == null) && (relationsValue != null)))) {
                                                // if a conflict handler was provided and the values differ, the
                                                // conflict handler decides
                                                if ((conflictHandler != null)
                                                        && !ObjectUtils.equalsSafely(relationsValue, targetObjectValue)) {
                                                    IStatus conflictStatus = conflictHandler.handleConflictAtTo1Relation(
                                                            theSourceObject, roleName, (MDFObject) relationsValue,
                                                            theTargetObject, (MDFObject) targetObjectValue, scope);
                                                    // The first non-OK handler status ends the copy at
                                                    // once. Roles handled before it stay changed, the
                                                    // remaining roles are not visited, and locked
                                                    // elements collected so far are not reported.
                                                    if (!conflictStatus.isOK()) {
                                                        return conflictStatus;
                                                    }
                                                }
                                            } else {
                                                // only copy the value if it is an allowed relation end and it is not
                                                // connected over a composite relation chain to the scope object
                                                if ((relationEndRestriction == null || relationEndRestriction.contains(relationsValue))
                                                        && !isObjectInCompositeChain((MDFObject) relationsValue, scope)) {
                                                    theTargetObject.mdfSetValue(roleName, relationsValue);
                                                }
                                            }
                                        }
                                    } catch (GIllegalModelAccessException imae) {

                                        // Save the protected object in the result and give feedback to the user.
                                        MDFObject protectedObject = theTargetObject
                                                .mdfGetOutermostPackage().getElementByUUID(
                                                        imae.getProtectedObjectInfo().getUUID());

                                        // Each locked element becomes one child status. It is
                                        // resolved from the UUID carried by the exception, in the
                                        // target's outermost package.
                                        notCheckedOutElements.add(new ResultStatus<RefObject>(
                                                2, "vellavex.mdf", protectedObject)); //$NON-NLS-1$
                                    }
                                }
                            }
                        }

                        // If there where no errors, we simply return an OK status
                        if (notCheckedOutElements.isEmpty()) {
                            // When no role hit a locked element, the shared OK status is returned.
                            return Status.OK_STATUS;
                        }

                        // Create a IStatus that contains all refObjects, which prevent from copying infos to
                        // the target element
                        return new MultiStatus("vellavex.mdf", 2, //$NON-NLS-1$
                                notCheckedOutElements.toArray(new IStatus[] {}),
                                Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
                    }
                });
    }

    /**
     * Checks whether compositeObject is startObject or one of its composite parents below the model root.
     * 
     * @param startObject the object to start the search at
     * @param compositeObject the object to search for
     * @return true if compositeObject was found in the composite chain
     */
    private static boolean isObjectInCompositeChain(MDFObject startObject, MDFObject compositeObject) {
        // The object being searched for is compared against each object on the way up. For a chain
        // A -> B -> Root started at A, A and B are checked and the walk stops at Root. So the
        // model root itself only matches when it is the start object.
        if (compositeObject.equals(startObject)) {
            return true; // found it
        }
        // Every object below the model root is expected to have a composite parent. The recursion
        // ends only at an object whose parent is a model root.
        MDFObjectImpl compositeParent = (MDFObjectImpl) startObject.refImmediateComposite();
        if (compositeParent.mdfIsModelRoot()) {
            // if it is a model root it is not part of the chain to the model object
            return false;
        } else {
            return isObjectInCompositeChain(compositeParent, compositeObject);

        }
    }

    /**
     * @see #copyAllPossibleRelations(MDFObject, MDFObject, boolean, Map)
     */
    @Deprecated
    private static IStatus copyAllPossibleRelationsSlow(final MDFObject theTargetObject,
            final MDFObject theSourceObject, final boolean copyAllRelation, final boolean overwriteNotMultiRelation) {

        // This variant differs from copyExternalRelations. It has no scope, no end restriction and
        // no conflict handler, does not skip composite roles, and does not run inside
        // runDisabledSyncContainers.
        final Collection<IResultStatus> notCheckedOutElements = new ArrayList<IResultStatus>();

        final String classifer = getClassifiersName(theTargetObject);
        final String nsUri = getNsURI(theTargetObject);
        final GMetaModelUtilities metaModelUtility = GMetaModelUtilities.getGM2MMetaModelUtilities();

        // Get all relation from the target
        final IModelBridge<?, ?, ?, ?> bridge = theTargetObject.mdfGetOutermostPackage().getBridge();
        final Set<String> relations = metaModelUtility.getRoleNamesForClassifierName(nsUri, classifer, bridge);

        final MofClass mofClass = getTypeClass(theSourceObject);

        String roleNameFromOwner = theSourceObject.mdfGetImmediateCompositeAttribute();
        MDFObject parent = theSourceObject.refImmediateComposite();
        String roleNameToOwner = ""; //$NON-NLS-1$
        if (parent != null) {
            MofClass parentClass = getTypeClass(parent);
            AssociationEnd oppositOwnerAssociatinEnd = getOppositeAssocioationEnd(metaModelUtility, parentClass,
                    roleNameFromOwner, bridge);
            roleNameToOwner = oppositOwnerAssociatinEnd.getName();
        }

        // For every relation
        for (String roleName : relations) {
            // if the relation is not from the parent to the object
            if (!roleNameToOwner.equals(roleName)) {
                // find the opposite relation (and continue only if we found one!)
                AssociationEnd oppositAssociatinEnd = getOppositeAssocioationEnd(metaModelUtility, mofClass, roleName,
                        bridge);

                if (oppositAssociatinEnd == null) {
                    continue;
                }

                // and (we want to copy all relations or the opposite is multi)
                if (copyAllRelation || oppositAssociatinEnd.getMultiplicity().getUpper() != 1) {

                    // get the current relations on the source object.
                    Object relationsValue = getAttributeValueFromMDFObject(theSourceObject, roleName);
                    try {
                        // is this a relation with a multiple at other end?
                        if (relationsValue instanceof Collection) {
                            Collection<Object> targetRelationValues = (Collection<Object>) getAttributeValueFromMDFObject(
                                    theTargetObject, roleName);

                            // Merge the values (copy only the ones that are not currently on the target)
                            Iterator<?> relationValueIterator = new ArrayList<Object>((Collection<?>) relationsValue)
                                    .iterator();
                            while (relationValueIterator.hasNext()) {
                                MDFObject element = (MDFObject) relationValueIterator.next();
                                if (!targetRelationValues.contains(element)) {
                                    targetRelationValues.add(element);
                                }
                            }

                        } else // no multi relation or not set at all
                        {
                            // if none-multi relations should be set/replaced
                            if (!overwriteNotMultiRelation
                                    && ((getAttributeValueFromMDFObject(theTargetObject, roleName) != null) || (relationsValue == null))) {
                                continue;
                            }
                            theTargetObject.mdfSetValue(roleName, relationsValue);
                        }
                    } catch (GIllegalModelAccessException imae) {

                        // Save the protected object in the result and give feedback to the user.
                        MDFObject protectedObject = theTargetObject.mdfGetOutermostPackage()
                                .getElementByUUID(imae.getProtectedObjectInfo().getUUID());

                        notCheckedOutElements.add(new ResultStatus<MDFObject>(
                                2, "vellavex.mdf", protectedObject)); //$NON-NLS-1$
                    }
                }
            }
        }

        // If there where no errors, we simply return an OK status
        if (notCheckedOutElements.isEmpty()) {
            return Status.OK_STATUS;
        }

        // Create a IStatus that contains all refObjects, which prevent from copying infos to the target element
        return new MultiStatus("vellavex.mdf", 2, //$NON-NLS-1$
                notCheckedOutElements.toArray(new IStatus[] {}),
                Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
    }

    /**
     * Copies all possible relations of theSourceObject to theTargetObject, overwriting single-valued relations.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param copyAllRelation true if all relations on the source should be copied
     * @return the status of the copy operation
     */
    public static IStatus copyAllPossibleRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final boolean copyAllRelation) {
        return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, true, false);
    }

    /**
     * Copies all relations of theSourceObject to theTargetObject as specified by the featureInfosMapping containing all
     * a feature mapping. The mapping states for every feature of the targetObject a feature from the sourceObject to
     * search with. If there is a result value in this mapping it will be copied to the targetObject.<br>
     * If the source object does not understand a specified feature (e.g. to less features on the target object, change
     * of multiplicity in metamodel/mof, ...) this will be ignored. Only features handled by MDF will lead to side
     * effects.
     * <p>
     * If an error occurs during the copy of a relation, an IResultStatus is returned, that contains all failed locked
     * elements which has prevented successfully accessing the relation. Unlocked elements, that has caused an (another)
     * error is not returned
     * 
     * @param theTargetObject the target object for the relationship
     * @param theSourceObject the source object for the relationship
     * @param featureInfosMapping A mapping of relations between the targetObject (key) to the sourceObject (value) to
     *            search with.
     * @return a valid IStatus will be returned.
     */
    @SuppressWarnings("unchecked")
    public static IStatus copyAllPossibleRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final boolean copyAllRelation, final Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) {
        return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, true, false,
                featureInfosMapping);
    }

    /**
     * Removes all the relations of an object whose opposite end is multi-valued.
     * 
     * @param theObj the subject object whose relations will be removed.
     */
    @SuppressWarnings("unchecked")
    public static void clearAllRelations(final MDFObject theObj) {

        final String classifer = getClassifiersName(theObj);
        final String nsUri = getNsURI(theObj);
        final GMetaModelUtilities metaModelUtility = GMetaModelUtilities.getGM2MMetaModelUtilities();

        // Get all relation from the target
        final IModelBridge<?, ?, ?, ?> bridge = theObj.mdfGetOutermostPackage().getBridge();
        final Set<String> relations = metaModelUtility.getRoleNamesForClassifierName(nsUri, classifer, bridge);

        final MofClass mofClass = getTypeClass(theObj);

        // For every relation
        for (String roleName : relations) {

            // find the opposite relation (and continue only if we found one!)
            AssociationEnd oppositAssociatinEnd = getOppositeAssocioationEnd(metaModelUtility, mofClass, roleName,
                    bridge);

            if (oppositAssociatinEnd == null) {
                continue;
            }

            // Only roles whose opposite end is multi-valued are cleared. Roles with a
            // single-valued opposite end keep their values.
            if (oppositAssociatinEnd.getMultiplicity().getUpper() != 1) { // the opposite is multi

                // get the current relations on the source object.
                Object relationsValue = getAttributeValueFromMDFObject(theObj, roleName);

                if (relationsValue != null) {
                    // is this a relation with a multiple at other end?
                    if (relationsValue instanceof Collection) {

                        Collection<?> relationValues = (Collection<?>) getAttributeValueFromMDFObject(theObj, roleName);

                        // Clearing the live collection removes every link of this role.
                        relationValues.clear();
                    } else {

                        // A single-valued role with a multi-valued opposite end is unset by
                        // writing null.
                        theObj.mdfSetValue(roleName, null);
                    }
                }

            }

        } // for every relation
    }

    /**
     * Copy all the possible metainfos from one object to the other. This will include the locked, checkedout, revision
     * information.
     * 
     * @param theTargetObject The metainfo target to copy the informations upon.
     * @param theSourceObject The metainfo source to copy the informations from.
     */
    public static void copyAllPossibleMetainfos(final MDFObject theTargetObject, final MDFObject theSourceObject) {
        // Metainfos are copied only when both objects are GMDObjects. Otherwise the target is left
        // unchanged.
        if ((theTargetObject instanceof GMDObject) && (theSourceObject instanceof GMDObject)) {

            GMDObject sourceMD = (GMDObject) theSourceObject;
            GMDObject replaceMD = (GMDObject) theTargetObject;

            replaceMD.setLockStatus(sourceMD.isLocked());
            replaceMD.setSharedLockStatus(sourceMD.isSharedLocked());
            replaceMD.setCheckoutStatus(sourceMD.isCheckedout());
            replaceMD.setDBCheckoutStatus(sourceMD.isCheckedoutInDatabase());
            replaceMD.setNewestRevisionStatus(sourceMD.isNewestRevision());
            replaceMD.setRecreatedLocallyStatus(sourceMD.isRecreatedLocally());
        }
    }

    /**
     * Set the parent element of the source element to the replaced element.
     * 
     * @param theSourceElement The old element that is to be replaced.
     * @param theReplacedElement The replacement for the source element.
     */
    public static void setSameParentOfElement(MDFObject theSourceElement, MDFObject theReplacedElement) {
        setSameParentOfElement(theSourceElement, theReplacedElement, true);
    }

    /**
     * Set the parent element of the source element to the replaced element.
     * 
     * @param theSourceElement The old element that is to be replaced.
     * @param theReplacedElement The replacement for the source element.
     * @param removeSourceFromParent true if the source element should be removed from the parent
     */
    public static void setSameParentOfElement(final MDFObject theSourceElement, final MDFObject theReplacedElement,
            final boolean removeSourceFromParent) {
        // With no composite parent, nothing is attached and the source is not removed.
        MDFObjectImpl parentElement = (MDFObjectImpl) theSourceElement.refImmediateComposite();

        if (parentElement != null) {
            // Give it the same parentElement
            String containedRoleName = theSourceElement.mdfGetImmediateCompositeAttribute();
            Class<?> typeOfContainedRelation = parentElement.mdfGetFeatureType(containedRoleName);

            if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
                Class<?> typeOfElements = parentElement.mdfGetFeatureElementType(containedRoleName);
                // If the relation cannot contain that type we have to do it differently
                if (!typeOfElements.isAssignableFrom(theReplacedElement.getClass())) {
                    // The original role cannot hold the replacement's type, so another reference
                    // from the parent to the replacement's type is used. If none is found, the
                    // replacement is not added and the source stays in its parent.
                    Reference childReference = getParentChildReference(theReplacedElement, parentElement);
                    if (childReference != null) {
                        String alternativeName = childReference.getName();
                        Object value = parentElement.mdfGetValue(alternativeName);

                        // The replacement is added only when the alternative reference holds a
                        // List. The source is still removed from its role even if the replacement
                        // could not be added.
                        if (value instanceof List<?>) {
                            ((List<Object>) value).add(theReplacedElement);
                        }
                        if (removeSourceFromParent) {
                            List<MDFObject> containedElements = (List<MDFObject>) parentElement
                                    .mdfGetValue(containedRoleName);
                            int index = containedElements.indexOf(theSourceElement);
                            logMissingArtifactInListIfNecessary(index, parentElement, theSourceElement, containedRoleName);
                            containedElements.remove(index);
                        }
                    }
                } else {
                    // We do it the classic way
                    // If the container and inside is a list
                    if (List.class.isAssignableFrom(typeOfContainedRelation)) {
                        List<MDFObject> containedElements = (List<MDFObject>) parentElement
                                .mdfGetValue(containedRoleName);
                        // Removing and then inserting at the same index keeps the position. For
                        // example, [a, S, c] at index 1 becomes [a, c], then [a, R, c]. Without
                        // removal it becomes [a, R, S, c].
                        int index = containedElements.indexOf(theSourceElement);
                        if (removeSourceFromParent) {
                            logMissingArtifactInListIfNecessary(index, parentElement, theSourceElement, containedRoleName);
                            containedElements.remove(index);
                        }
                        containedElements.add(index, theReplacedElement); // Replace at the same position
                    }
                    // If the conteiner is a list and the conteined a set
                    else {
                        // The role is a collection but not a List, so the position of the source
                        // is not kept and the replacement is simply added.
                        List<MDFObject> conteinedElements = (List<MDFObject>) parentElement
                                .mdfGetValue(containedRoleName);
                        if (removeSourceFromParent) {
                            conteinedElements.remove(theSourceElement);
                        }
                        conteinedElements.add(theReplacedElement); // Add somewhere
                    }
                }
            } else {

                // For a single-valued containment, setting the value replaces the source. If the
                // type does not accept the replacement, the parent is left unchanged.
                if (typeOfContainedRelation.isAssignableFrom(theReplacedElement.getClass())) {
                    parentElement.mdfSetValue(containedRoleName, theReplacedElement);
                }
            }
        }
    }

    /**
     * Sets the compositionParent on the parent so that the child is added to the collection/set there
     * 
     * @param child the child element of the composite relation to change
     * @param parent the composite parent element of the child to change
     * @param compositionRoleName the role name of the composite relation
     */
    @SuppressWarnings("unchecked")
    public static void addToParent(MDFFeatured child, MDFFeatured parent, String compositionRoleName) {
        Class<?> typeOfContainedRelation = parent.mdfGetFeatureType(compositionRoleName);
        // Collection-valued composite roles are expected to hold a List at runtime. Single-valued
        // roles are overwritten.
        if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
            List<MDFFeatured> containedElements = (List<MDFFeatured>) parent.mdfGetValue(compositionRoleName);
            containedElements.add(child);
        } else {
            parent.mdfSetValue(compositionRoleName, child);
        }
    }

    /**
     * Removes an element from its current parent
     * 
     * @param element the element to remove
     */
    @SuppressWarnings("unchecked")
    public static void removeFromParent(MDFObject element) {
        MDFObjectImpl oldParent = (MDFObjectImpl) element.refImmediateComposite();
        if (oldParent != null) {
            String containedRoleName = element.mdfGetImmediateCompositeAttribute();
            Class typeOfContainedRelation = oldParent.mdfGetFeatureType(containedRoleName);

            if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
                List<MDFObject> containedElements = (List<MDFObject>) oldParent.mdfGetValue(containedRoleName);
                // For collection roles only this element is removed. For single-valued roles the
                // parent's role is set to null.
                containedElements.remove(element);
            } else {
                oldParent.mdfSetValue(containedRoleName, null);
            }
        }
    }

	/**
	 * Captures the ids and wrapper of an object before it is deleted, so they can be moved onto
	 * its replacement.
	 */
	private static class ReplacedArtifact {
        private String _oldUuid;
        private String _oldXmiId;
        private MDFObjectWrapper _wrapper;
        
        public ReplacedArtifact(MDFObject artifactToReplace) {
            // The XMI id and UUID are read before the object is wrapped, so the values from before
            // the replacement are kept.
            _oldXmiId = artifactToReplace.mdfGenXmiId();
            _oldUuid = artifactToReplace.getUUID();
            _wrapper = MDFObjectWrapper.wrap(artifactToReplace);
        }
    }

    /**
     * Deletes the element to delete directly and deletes depending models.
     * 
     * @param theElementToDelete The element to delete
     * @return the collection of deleted elements
     */
    public static Collection<MDFObject> deleteElement(MDFObject theElementToDelete) {
        // The DeletePropagationHelper may gather more elements than the given one
        Collection<MDFObject> listOfObjectsToDelete = DeletePropagationHelper.getInstance().gatherObjectsToDelete(
                theElementToDelete, new NullProgressMonitor());

        try {
            for (Object listedObject : listOfObjectsToDelete) {
                RefObject element = (RefObject) listedObject;
                // Deleting one gathered object can already remove others in the list, so objects
                // that are already removed are skipped.
                if (!element.refIsRemoved()) {
                    element.refDelete();
                }
            }
            return listOfObjectsToDelete;
        } catch (GIllegalModelAccessException e) {
            // A locked element stops the loop there. It is only logged, and the gathered
            // collection is still returned, including objects that were not deleted.
            Log.logException("An error occured during deletion.", e); //$NON-NLS-1$
        }
        return listOfObjectsToDelete;
    }

    /**
     * Replaces an element of a model by one of another classifier. The preserveChildren flag is not passed on; children
     * are never preserved by this variant.
     * 
     * @param sourceElement The element to be replaced
     * @param classifier The classifier describing the new element to be put in place of the old one.
     * @param objectCreator The object able to create the new objects based on the new classifier.
     * @param reattachToParent if set to true, the new element will be attached to the very same parent as the old
     *            element has.
     * @param replacementToNewParent a map providing a new composite parent for replaced elements
     * @param handleReUses whether reuses are handled
     * @param preserveChildren ignored
     * @return the new element in place of the old one
     * @throws GModelBridgeException if the new element could not be created
     */
    public static <T_Classification> MDFObject replaceClassifier(MDFObject sourceElement, T_Classification classifier,
            IMDFObjectCreatorReplaceClassifier<T_Classification> objectCreator, boolean reattachToParent,
            Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses,
            boolean preserveChildren) throws GModelBridgeException {
        // This always passes false and null for the two remaining arguments of the longer
        // overload.
        return replaceClassifier(sourceElement, classifier, objectCreator, reattachToParent, replacementToNewParent,
                handleReUses, false, null);
    }

	public static <T_Classification> MDFObject replaceClassifier(MDFObject sourceElement, T_Classification classifier,
			final IMDFObjectCreatorReplaceClassifier<T_Classification> objectCreator, final boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses,
			boolean preserveChildren, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping)
			throws GModelBridgeException {
		try {
			if (sourceElement != null) {
				MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) sourceElement
						.mdfGetOutermostPackage();
				// Computed before the access check. It is always false when access checking is
				// off, and is used later to mark the replacement as missing CHECKED_OUT.
				boolean sourceWasCheckedIn = outermostPackage.isCheckAccess() ? !sourceElement.mdfIsCheckedOut() : false;// Evtl. bessere Checkfn?
				// Ist Quellelement (Reuse) eingecheckt?
				if (outermostPackage.isCheckAccess()
						&& (!sourceElement.mdfIsCheckedOut()
								|| (sourceElement.refImmediateComposite() != null
										&& !sourceElement.refImmediateComposite().mdfIsCheckedOut()))
						&& outermostPackage.getIgnoreCheckInStatesAndLocksResult() == null) {
					// Thrown when access checking is on, the element or its immediate composite is
					// checked in, and no ignore-check-in-states result is active.
					throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.",
							sourceElement);
				}
				final Set<MDFObject> reuses = handleReUses
						? getReUsesOfObject(sourceElement, true, false, false, MDFObject.class)
						: Collections.singleton(sourceElement);
				// With several reuses, reattachToParent must be true even when a parent map is
				// given.
				if (reuses.size() > 1 && !reattachToParent) {
					throw new IllegalArgumentException(
							MessageFormat.format(
									"Object {0}:{1}/{2} has more than one reuse. In order to replace it with the classifier {3} reattach-to-parent has to be true.",
									sourceElement.mdfGetInterfaceClass(), sourceElement.getUUID(), sourceElement.getXMIID(), classifier));
				}

				// Scope handling and container sync stay disabled for the whole replacement. The
				// scope is re-enabled when the try block closes.
				try (MDFOutermostPackageImpl.MDFAutoCloseable disabledScope = outermostPackage.getMdfScopeHandler()
						.execWithDisabledScope();) {
					return outermostPackage.runDisabledSyncContainers(new Callable<MDFObject>() {

						private MDFObject _result = null;

						@Override
						public MDFObject call() throws Exception {
							Map<MDFObject, ReplacedArtifact> sourceToReplacement = new HashMap<MDFObject, ReplacedArtifact>();
							Map<MDFObject, String> sourceToReplacementChildren = new HashMap<MDFObject, String>();
							// One temporary UUID serves all reuses. Revision and root flag come
							// from the source, a context UUID is set only for a non-root source,
							// and a branch UUID only with branch support.
							ComposedUUID temporaryComposedUUIDForReplacements = new ComposedUUID();
							temporaryComposedUUIDForReplacements.setRevision(sourceElement.mdfGetRevision());
							temporaryComposedUUIDForReplacements.setRoot(sourceElement.mdfIsMDFContainerRoot());
							temporaryComposedUUIDForReplacements.setObjectUUID(UUIDFactory.createUUID());
							if (!sourceElement.mdfIsMDFContainerRoot()) {
								temporaryComposedUUIDForReplacements.setContextUUID(UUIDFactory.createUUID());
							}
							if (outermostPackage.getDB().getDatabaseSupportKnowledge().hasBranchSupport()) {
								temporaryComposedUUIDForReplacements.setBranchUUID(UUIDFactory.createUUID());
							}

							for (MDFObject reused : reuses) {
								MDFObject replacedElement = objectCreator.create(reused.mdfGetOutermostPackage(),
										classifier);

								// This generated XMI id is overwritten by the original's id once
								// the originals are deleted.
								replacedElement.mdfGenXmiId();
								// The temporary UUID is shared by all reuses, so once one
								// replacement cannot be a container root, the root flag stays
								// false for every later reuse as well.
								if (!replacedElement.mdfIsPossibleMDFContainerRoot()) {
									temporaryComposedUUIDForReplacements.setRoot(false);
								}
								String temporaryVersionIDForReplacements;
								if (outermostPackage.hasReusableContainerSupport()) {
									temporaryVersionIDForReplacements = temporaryComposedUUIDForReplacements
											.toString();
								} else {
									temporaryVersionIDForReplacements = UUIDFactory.createUUID();
								}
								// Kept if the creator already assigned a UUID.
								if (replacedElement.getUUID() == null) {
									replacedElement.mdfSetUUID(temporaryVersionIDForReplacements);
								}
								// A reuse that is already removed still gets a new object, but
								// nothing is copied, no parent is set and it is not recorded, so
								// its identity is never restored. It can still become the result.
								if (!reused.refIsRemoved()) {
									MDFObjectUtil.copyAllPossibleAttributes(replacedElement, reused);
									MDFObjectUtil.copyAllPossibleMetainfos(replacedElement, reused);
									MDFObjectUtil.copyAllPossibleRelations(replacedElement, reused, true,
											featureInfosMapping);
									// A non-null map takes precedence over reattachToParent.
									// Reuses absent from the map get no parent at all.
									if (replacementToNewParent != null) {
										Pair<String, MDFObject> newParent = replacementToNewParent.get(reused);
										if (newParent != null) {
											MDFObjectUtil.addToParent(replacedElement,
													(MDFFeatured) newParent.getValue2(), newParent.getValue1());
										}
									} else if (reattachToParent) {
										MDFObjectUtil.setSameParentOfElement(reused, replacedElement);
										if (replacedElement.refImmediateComposite() == null
												&& replacedElement.mdfGetMDFContainer() instanceof MContainerType) {
											if (replacedElement.mdfIsPossibleMDFContainerRoot()) {
												((MDFObjectImpl) replacedElement).morphToInstance(null);
											}
										} else if (replacedElement.refImmediateComposite() == null) {
											// Anderer Kontext!!!
											ComposedUUID uuid = temporaryComposedUUIDForReplacements.clone();
											// The context UUID is null when the source is a
											// container root, because none was set above. A fresh
											// one is then generated.
											String newContextUUID = uuid.getContextUUID();
											if (newContextUUID == null) {
												newContextUUID = UUIDFactory.createUUID();
												uuid.setContextUUID(newContextUUID);
											}

											((MDFObjectImpl) replacedElement).mdfInternalSetUUID(uuid.toString());
											// TODO mehrfach check in der Parent Herarchie o.Ä.
											// Alle Kinder sind ebenfalls in neuem Context
											Collection<MDFObject> children = new HashSet<>();

											getAllChildrenRecursive(replacedElement, children);
											for (MDFObject mdfObject : children) {
												if (mdfObject.mdfIsMDFContainerRoot()) {
													continue;
												}
												ComposedUUID parseComposedUUID = ComposedUUIDParser
														.parseComposedUUID(mdfObject.getUUID());
												parseComposedUUID.setContextUUID(newContextUUID);
												// The child's original UUID is kept here and written
												// back after the deletion loop, so the new context
												// UUID on children is only temporary.
												sourceToReplacementChildren.put(mdfObject, mdfObject.getUUID());
												((MDFObjectImpl) mdfObject).mdfInternalSetUUID(parseComposedUUID.toString());
											}
										}
									} else {
										// With neither a map nor reattaching, the replacement is
										// detached into a new context of its own.
										ComposedUUID uuid = temporaryComposedUUIDForReplacements.clone();
										uuid.setContextUUID(UUIDFactory.createUUID());
										((MDFObjectImpl) replacedElement).mdfInternalSetUUID(uuid.toString());
										((MDFObjectImpl) replacedElement).updateMDFContainerOfRelatedObjects(null);
									}

									// Keyed by the new object. The value holds the ids of the
									// object it replaces.
									sourceToReplacement.put(replacedElement, new ReplacedArtifact(reused));
								}

								// Stays null if the source is not among the reuses.
								if (reused == sourceElement) {
									_result = replacedElement;
								}
							}

							// Parsed before the reuses are deleted, so their predecessors can
							// still be found afterwards.
							ComposedUUID sourceElementUUID = ComposedUUIDParser
									.parseComposedUUID(sourceElement.getUUID());
							for (MDFObject reused : reuses) {
								if (preserveChildren) {
									((MDFObjectImpl) reused).mdfDetach();
								}
								reused.mdfDeleteInContext();
							}
							setPredecessorsToNotLatest(sourceElementUUID, outermostPackage);

							Set<Map.Entry<MDFObject, ReplacedArtifact>> entrySet = sourceToReplacement.entrySet();
							for (Map.Entry<MDFObject, ReplacedArtifact> entry : entrySet) {
								ReplacedArtifact replacedArtifact = entry.getValue();
								String oldUuid = replacedArtifact._oldUuid;
								String oldXmiId = replacedArtifact._oldXmiId;
								MDFObjectWrapper replacedWrapper = replacedArtifact._wrapper;

								MDFObjectImpl mdfObject = (MDFObjectImpl) entry.getKey();
								// This runs only after all originals are deleted, so each
								// replacement takes over its original's UUID and XMI id. The UUID
								// is restored only when an old XMI id exists, but the XMI id is
								// always overwritten, even with null.
								if (oldXmiId != null) {
									mdfObject.mdfInternalSetUUID(oldUuid);
								}
								mdfObject.mdfInternalSetXmiId(oldXmiId);

								// Missing states recorded for the replaced object are transferred
								// to the new object's wrapper.
								if (outermostPackage.isExecWithIgnoreCheckInStatesAndLocks()) {
									IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = outermostPackage
											.getIgnoreCheckInStatesAndLocksResult();
									MDFObjectWrapper wrapper = MDFObjectWrapper.wrap(mdfObject);
									EnumSet<ModifiableState> missingArtifactStatesOfReplaced = ignoreCheckInStatesAndLocksResult
											.getMissingArtefactsStates().get(replacedWrapper);
									if (missingArtifactStatesOfReplaced != null) {
										for (ModifiableState missingState : missingArtifactStatesOfReplaced) {
											ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper,
													missingState);
										}
									}
									if (sourceWasCheckedIn) {
										ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper,
												ModifiableState.CHECKED_OUT);
									}
								}
							}

							Set<Map.Entry<MDFObject, String>> entrySetChildren = sourceToReplacementChildren
									.entrySet();
							// Gives each child its original UUID back, undoing the context UUIDs
							// set while reattaching.
							for (Map.Entry<MDFObject, String> entry : entrySetChildren) {
								MDFObjectImpl mdfObject = (MDFObjectImpl) entry.getKey();
								mdfObject.mdfInternalSetUUID(entry.getValue());
							}

							return _result;
						}
					});
				} catch (Exception ex) {
					// Runtime exceptions are rethrown after logging. Checked exceptions end in a
					// null result.
					Log.logException("error while replacing classifier", ex);
					if (ex instanceof RuntimeException) {
						throw (RuntimeException) ex;
					}
					return null;
				}
			}

			// A null source yields null.
			return null;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private static void setPredecessorsToNotLatest(ComposedUUID predecessorUUID,
			MDFOutermostPackageImpl outermostPackage) {
		Set<MDFObject> allPredecessorReuses = getGetAllPredecessorReuses(outermostPackage, predecessorUUID);
		// Every reuse of the predecessor must be a GMDObject, or the cast fails.
		for (MDFObject mdfObject : allPredecessorReuses) {
			((GMDObject) mdfObject).setNewestRevisionStatus(false);
		}
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, String theClassifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) throws GModelBridgeException {
		// Defaults to handling reuses and not preserving children.
		return replaceClassifier(sourceElement, theClassifier, reattachToParent, replacementToNewParent, true, false);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, String theClassifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses,
			boolean preserveChildren) throws GModelBridgeException {
		return replaceClassifier(sourceElement, theClassifier, CLASSIFIER_STRING_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, handleReUses, preserveChildren, null);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier,
			boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses, boolean preserveChildren) throws GModelBridgeException {
		return replaceClassifier(sourceElement, theClassifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, handleReUses, preserveChildren, null);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier,
			boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent)
			throws GModelBridgeException {
		// Defaults to handling reuses, not preserving children and no feature mapping.
		return replaceClassifier(sourceElement, theClassifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, true, false, null);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier,
			boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) throws GModelBridgeException {
		return replaceClassifier(sourceElement, theClassifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, true, false, featureInfosMapping);
	}

	/**
	 * Returns null for a null element or when creation fails, which is only logged. The clone gets
	 * a fresh UUID and XMI id. Metainfos are not copied.
	 */
	public static MDFObject copyElement(MDFObject element) {
		MDFObject clone = null;
		if (element != null) {
			String classifier = element.mdfGetQualifiedType();
			IModelBridge<MDFObject, ?, ?, ?> bridge = element.mdfGetOutermostPackage().getBridge();
			try {
				clone = bridge.createMDFObjectByName(classifier);
			} catch (GModelBridgeException e) {
				Log.errorMessage("Could not create element of type {0}", new Object[] { classifier });
			}
			if (clone != null) {
				clone.mdfSetUUID(UUIDFactory.createUUID());
				clone.mdfGenXmiId();
				copyAllPossibleAttributes(clone, element);
				copyAllPossibleRelations(clone, element, false);
			}
		}
		return clone;
	}

	public static IStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeObjects(survivingObject, deletedObject, null);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, true);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus,
			boolean checkClassifier) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, checkClassifier, false);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus,
			boolean checkClassifier, boolean forceAttributeCopy) {
		// Creates a status when none is passed. The given status is returned, with entries added.
		MultiStatus status = multiStatus;
		if (status == null) {
			status = new MultiStatus("vellavex.mdf", 0, Messages.getString("MDFObjectUtil.merge.multiStatus.message"),
					null);
		}
		// true when the two objects have different types
		boolean checkSameClassifier = !getTypeClass(survivingObject).equals(getTypeClass(deletedObject));
		if (!checkClassifier) {
			checkSameClassifier = false;
		}
		// Merging is cancelled when the types differ and checkClassifier is set, or when both
		// arguments are the same object.
		if (!checkSameClassifier && !survivingObject.equals(deletedObject)) {
			// merge single-valued children first
			List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(getTypeClass(survivingObject));
			for (AssociationEnd associationEnd : childrensAssociationEnd) {
				int upper = associationEnd.getMultiplicity().getUpper();
				// Only single-valued child ends are merged recursively. The recursion always
				// checks the classifier and never forces attribute copy.
				if (upper == 1) {
					MDFObject value1 = (MDFObject) survivingObject.mdfGetValue(associationEnd.getName());
					if (value1 != null) {
						MDFObject value2 = (MDFObject) deletedObject.mdfGetValue(associationEnd.getName());
						if (value2 != null && !value1.equals(value2)) {
							status = mergeObjects(value1, value2, status);
						}
					}
				}
			}
			copyAllPossibleAttributes(survivingObject, deletedObject, forceAttributeCopy);
			copyAllPossibleRelations(survivingObject, deletedObject, true, false, true);
			if (!deletedObject.refIsRemoved()) {
				try {
					// If deletion hits a protected object, a warning is added instead of failing.
					// Attributes and relations have already been copied by then.
					deletedObject.mdfDeleteInContext();
				} catch (GIllegalModelAccessException imae) {
					String message = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message",
							imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
					Log.errorMessage(message, new Object[] { imae.getProtectedObjectInfo() });
					MDFObject protectedObject = survivingObject.mdfGetOutermostPackage()
							.getElementByUUID(imae.getProtectedObjectInfo().getUUID());
					status.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", message, imae, protectedObject));
				}
			}
			return status;
		}
		status.add(new Status(IStatus.CANCEL, "vellavex.mdf",
				Messages.getString("MDFObjectUtil.mergeCancelled.message", survivingObject.getUUID(),
						deletedObject.getUUID())));
		return status;
	}

	public static IStatus mergeReusedObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeReusedObjects(survivingObject, deletedObject, null, true);
	}

	public static MultiStatus mergeReusedObjects(MDFObject quellObjekt, MDFObject zielObjekt, MultiStatus multiStatus, boolean beachteMofClasse) {
		if (!isReuse(quellObjekt, zielObjekt)) {
			return mergeObjects(quellObjekt, zielObjekt, multiStatus, beachteMofClasse);
		}

		MultiStatus mergeStatus = multiStatus;
		// Callers may pass null; nested calls reuse the same status, so every result ends up in
		// one MultiStatus.
		if (mergeStatus == null) {
			mergeStatus = new MultiStatus("vellavex.mdf", 0, Messages.getString("MDFObjectUtil.merge.multiStatus.message"), null
);
		}
		// A differing MOF class cancels the merge only when beachteMofClasse is true; merging an
		// object with itself is always cancelled.
		boolean macheKlassenCheck = !getTypeClass(quellObjekt).equals(getTypeClass(zielObjekt));
		if (!beachteMofClasse) {
			macheKlassenCheck = false;
		}
		if (macheKlassenCheck || quellObjekt.equals(zielObjekt)) {
			mergeStatus.add(new Status(IStatus.CANCEL, "vellavex.mdf", Messages.getString("MDFObjectUtil.mergeCancelled.message", quellObjekt.getUUID(),
					zielObjekt.getUUID())));
		} else {
			try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable1 = ((MDFOutermostPackageImpl) quellObjekt.mdfGetOutermostPackage()).execWithDisabledSyncContainers()) {
				try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = ((MDFOutermostPackageImpl) quellObjekt.mdfGetOutermostPackage())
						.execWithDisabledModelChangeStrategies()) {

					// merge the children of both objects before the merged-away object is deleted
					List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(getTypeClass(quellObjekt));
					for (AssociationEnd associationEnd : childrensAssociationEnd) {
						int oberesLimitAssozEnde = associationEnd.getMultiplicity().getUpper();
						if (oberesLimitAssozEnde == 1) {
							Object attributeWert = quellObjekt.mdfGetValue(associationEnd.getName());
							if (attributeWert instanceof MDFObject) {
								Object anderesAttributeWert = zielObjekt.mdfGetValue(associationEnd.getName());
								if ((anderesAttributeWert instanceof MDFObject) && (!attributeWert.equals(anderesAttributeWert))) {
									mergeStatus = mergeReusedObjects((MDFObject) attributeWert, (MDFObject) anderesAttributeWert, mergeStatus, beachteMofClasse);
								}
							}
						} else {
							Object alleAttributeWerte = quellObjekt.mdfGetValue(associationEnd.getName());
							if (!(alleAttributeWerte instanceof Collection)) {
								continue;
							}
							Object alleAndereAttributeWerte = zielObjekt.mdfGetValue(associationEnd.getName());
							if (!(alleAndereAttributeWerte instanceof Collection)) {
								continue;
							}

							// The live association collections are copied first because the nested
							// merges below can add to or remove from them while they are being
							// iterated.
							@SuppressWarnings("unchecked")
							Collection<Object> alleAttributeWerteAlsCollection = new ArrayList<Object>((Collection<Object>) alleAttributeWerte);
							@SuppressWarnings("unchecked")
							Collection<Object> alleAnderenAttributeWerteAlsCollection = new ArrayList<Object>((Collection<Object>) alleAndereAttributeWerte);

							for (Object untersuchterAttributWert : alleAttributeWerteAlsCollection) {
								for (Object untersuchterAnderenAttributWert : alleAnderenAttributeWerteAlsCollection) {
									if (untersuchterAttributWert instanceof MDFObject && untersuchterAnderenAttributWert instanceof MDFObject) {
										// An earlier merge in this loop may already have deleted
										// one of the pair, so removed objects are skipped instead
										// of being merged again.
										if(((MDFObject)untersuchterAttributWert).refIsRemoved() || ((MDFObject) untersuchterAnderenAttributWert).refIsRemoved()) {
											continue;
										}
										if (!untersuchterAttributWert.equals(untersuchterAnderenAttributWert)) {
											boolean istContainerStamm = ((MDFObject) untersuchterAttributWert).mdfIsMDFContainerRoot();
											// Pairs that are not reused container roots are merged
											// only when their composed UUIDs agree in both version
											// ID and local reuse sequence; all other pairs are
											// left alone.
											if (!istContainerStamm || !isReuse((MDFObject) untersuchterAttributWert, (MDFObject) untersuchterAnderenAttributWert)) {
												ComposedUUID versionUntersuchtesObjekt = ComposedUUIDParser.parseComposedUUID((((MDFObject) untersuchterAttributWert).getUUID()));
												ComposedUUID versionsAndereUntersuchtesObjekt = ComposedUUIDParser.parseComposedUUID((((MDFObject) untersuchterAnderenAttributWert)
														.getUUID()));
												if ((ObjectUtils.equalsSafely(versionUntersuchtesObjekt.getVersionID(), versionsAndereUntersuchtesObjekt.getVersionID())
														&& ObjectUtils.equalsSafely(versionUntersuchtesObjekt.getLocalReuseSequence(), versionsAndereUntersuchtesObjekt.getLocalReuseSequence()))) {
													mergeStatus = mergeObjects((MDFObject) untersuchterAttributWert, (MDFObject) untersuchterAnderenAttributWert, mergeStatus, beachteMofClasse);
												}
											} else {
												mergeStatus = mergeReusedObjects((MDFObject) untersuchterAttributWert, (MDFObject) untersuchterAnderenAttributWert, mergeStatus, beachteMofClasse);
											}
										}
									}
								}
							}
						}
					}

					copyAllPossibleAttributes(quellObjekt, zielObjekt);
					copyAllPossibleRelations(quellObjekt, zielObjekt, true , false , false
);

					// The target may already have been removed by a nested merge; deleting it a
					// second time is skipped.
					if (!zielObjekt.refIsRemoved()) {
						try {
							zielObjekt.mdfDeleteInContext();
						} catch (GIllegalModelAccessException imae) {
							String textLocalizedAndFormatted = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message",
									imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
							Log.errorMessage(textLocalizedAndFormatted, imae.getProtectedObjectInfo());
							MDFObject targetObject = quellObjekt.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());

							mergeStatus.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", textLocalizedAndFormatted, imae, targetObject));
						}
					}
				}
			}
		}
		return mergeStatus;
	}

	/**
	 * Follows immediate composites upward; an element without a composite is its own root.
	 */
	public static MDFObject getRootOfModel(MDFObject element) {
		MDFObject rootObject = element;
		MDFObject kompositeObjekt = element.refImmediateComposite();

		while (null != kompositeObjekt) {
			rootObject = kompositeObjekt;
			kompositeObjekt = rootObject.refImmediateComposite();
		}
		return rootObject;
	}

	public static MDFOutermostPackage getTemporaryOutermostPackage(MDFOutermostPackage outermost) {
		IMetamodelIdentifier identifier = outermost.getModelBridge().getMetamodelIdentifier();
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		// A fresh bridge for the same metamodel identifier provides a separate outermost package;
		// the factory is released right after the bridge is created.
		IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(bundleContext, identifier);
		BridgeFactoryHelper.releaseBridgeFactory(bundleContext);
		return bridge.getGenericExtend();
	}

	/**
	 * Container roots and everything below them are excluded; the recursion is as deep as the
	 * containment tree.
	 */
	public static Set<MDFObject> getDependentChildrenRecursivly(MDFObject parent) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		for (MDFObject child : parent.mdfGetElementContents()) {
			if (!child.mdfIsMDFContainerRoot()) {
				result.add(child);
				result.addAll(getDependentChildrenRecursivly(child));
			}
		}
		return result;
	}

	public static boolean isContentOfNearestCommonParentChangeable(MDFObject pointToRestore, MDFObject targetArtifact) {
		MDFObject parentObject = findNearestCommonParent(pointToRestore, targetArtifact);
		// With no common parent the answer is false.
		if ((null != parentObject) && isChangeableRegardingCheckinState(parentObject)) {
			return true;
		}
		return false;
	}

	/**
	 * Checked in order: checked out, container root recreated locally, relative revision UUID. The
	 * container root must be a GMDObject.
	 */
	public static boolean isChangeableRegardingCheckinState(MDFObject mdfObject) {
		if (mdfObject.mdfIsCheckedOut()) {
			return true;
		} else if (((GMDObject) mdfObject.mdfGetMDFContainer().mdfGetRoot()).isRecreatedLocally()) {
			return true;
		} else {
			ComposedUUID componedUUIDerFormObjekt = ComposedUUIDParser.parseComposedUUID((mdfObject.getUUID()));
			if (componedUUIDerFormObjekt.isRelativeRevision()) {
				return true;
			}
		}
		return false;
	}
	
	public static String[] getNLSEnumValues(EnumerationType enumType) {
		String[] values = getEnumValues(enumType);
		// Same length and order as getEnumValues, each entry replaced by its NLS name.
		String[] nlsValues = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			nlsValues[i] = enumType.refNLSName(value);
		}
		return nlsValues;
	}

	public static Collection<Classifier> getAllSuperClasses(RefObject element) {
		Classifier metaClass = (Classifier) element.refMetaObject();
		return getAllSuperClasses(metaClass);
	}

	public static Collection<Classifier> getAllSuperClasses(Classifier classifier) {
		// The result includes the classifier itself; the set keeps supertypes reached through
		// several inheritance paths only once.
		Set<Classifier> resultSet = new HashSet<Classifier>(50);
		getAllSuperClasses(resultSet, classifier);
		return resultSet;
	}

	private static void getAllSuperClasses(Collection<Classifier> resultSet, Classifier classifier) {
		resultSet.add(classifier);
		List<MofClass> supertypes = classifier.getSupertypes();
		for (MofClass superclass : supertypes) {
			getAllSuperClasses(resultSet, superclass);
		}

	}


	public static Map<MDFObject, Set<String>> findOpenAssociationEnds(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		// Only the open association ends are returned; the no-lock relations are dropped.
		return findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter).getValue1();
	}

	public static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage outermostPackage,
			List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage,IAssociationFilter filter) {
		return findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects,
				temporaryOutermostPackage, filter, false);
	}

	public static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage outermostPackage,
			List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage,IAssociationFilter filter, boolean copyObligatoryRelations) {
		if ((mdfObjects == null) || (mdfObjects.size() == 0)) {
			// Null or empty input yields immutable empty maps instead of running a clone pass.
			Map<MDFObject, Set<String>> emptyMap = Collections.emptyMap();
			return new Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>>(emptyMap, emptyMap);
		}
		CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
				outermostPackage, mdfObjects, temporaryOutermostPackage, filter, copyObligatoryRelations);
		
		if(null == cloneEnvironment) {
			Map<MDFObject, Set<String>> emptyMap = Collections.emptyMap();
			return new Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>>(emptyMap, emptyMap);
		}
		
		Map<MDFObject, Set<String>> openAssociationsMap = Collections.emptyMap();
		Map<MDFObject, Set<String>> noLockRelations = Collections.emptyMap();
		if (cloneEnvironment._openAssociationMap != null) {
			openAssociationsMap = cloneEnvironment._openAssociationMap;
		}
		if (cloneEnvironment._relationsSetByTargetNeedNoLock != null) {
			noLockRelations = cloneEnvironment._relationsSetByTargetNeedNoLock;
		}
		return new Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>>(openAssociationsMap, noLockRelations);
	}

	public static Set<String> findOpenAssociationEndsAndNoLockNeedingExternalRelationsAsSet(
	    MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {

		Set<String> result = new HashSet<String>();
		CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
				outermostPackage, mdfObjects, temporaryOutermostPackage, filter, false);
		
		if(null != cloneEnvironment) {
			// Role names of all elements are merged into one set, so which element a role belonged
			// to is lost.
			for(Set<String> rolesPerElement : cloneEnvironment._relationsSetByTargetNeedNoLock.values()) {
				result.addAll(rolesPerElement);
			}
			return result;
		}
		
		return Collections.emptySet();
	}
	
	public static IMultiValueMap<MDFObject, String> findOpenAssociationEndsAndExternalRelationsAsSet(
	    MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {

		CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
				outermostPackage, mdfObjects, temporaryOutermostPackage, filter, true);
		
		if(null != cloneEnvironment) {
      return cloneEnvironment._allExternalRelations;
		}
		
		return IMultiValueMap.empty();
	}

	private static CloneEnvironment internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
	    MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter, boolean copyObligatoryRelations) {
		if ((mdfObjects == null) || (mdfObjects.size() == 0)) {
			return null;
		}

		MDFOutermostPackage.EVENT_POLICY originalPolicy = outermostPackage.getEventPolicy();
		try {
			// Events on the source package are off while cloning and are restored in the finally
			// block, even when an exception is caught.
			outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);

			CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(temporaryOutermostPackage);
			boolean originalOpenExternalRelationTable = cloneEnvironment._openExternalRelationTable;
			cloneEnvironment._openExternalRelationTable = false;
			cloneEnvironment._withAttributes = false;
			cloneEnvironment._copyExternalRelations = false;
			cloneEnvironment._fillOpenAssociationsSet = true;
			cloneEnvironment._onlyFillOpenAssociationSet = true;
			cloneEnvironment._preserveContextUUID = true;
			cloneEnvironment._destinationOutermostPackage = temporaryOutermostPackage;
			// Whether the destination is foreign is decided by the first object's package only, so
			// all objects are expected to share one outermost package.
			cloneEnvironment._foreignDestinationOutermostPackage = !temporaryOutermostPackage
					.equals(mdfObjects.iterator().next().mdfGetOutermostPackage());
			cloneEnvironment._copyObligatoryRelations = copyObligatoryRelations;
			try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable1 = ((MDFOutermostPackageImpl) temporaryOutermostPackage)
					.execWithDisabledStructuredSyncCheck()) {
				try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = ((MDFOutermostPackageImpl) temporaryOutermostPackage)
						.execWithChangeDocumentationDisabled()) {
					((MDFOutermostPackageImpl) temporaryOutermostPackage).operationStarted();
					boolean oldCheckLock = ((MDFOutermostPackageImpl) outermostPackage).isCheckLockState();
					// Lock checking is switched off only around the cloning, and operationFinished
					// always pairs with the operationStarted above.
					try {
						((MDFOutermostPackageImpl) outermostPackage).setCheckLockState(false);
						// the clones only serve to collect the open associations and are discarded again
						List<MDFObject> cloneForReusage = cloneForReusage(outermostPackage, mdfObjects,
								cloneEnvironment);
						for (MDFObject cloneGU : cloneForReusage) {
							cloneGU.mdfDeleteInContext();
						}
					} finally {
						((MDFOutermostPackageImpl) outermostPackage).setCheckLockState(oldCheckLock);
						((MDFOutermostPackageImpl) temporaryOutermostPackage).operationFinished();
					}

          // The filter only runs when the cloning collected open associations at all.
          if (cloneEnvironment._openAssociationMap != null) {
            if (filter != null) {
              filter.filterAssociationsEnd(outermostPackage, cloneEnvironment);
            }
          }
          
					// The open external relation flag is restored before the environment is handed
					// back to callers.
					cloneEnvironment._openExternalRelationTable = originalOpenExternalRelationTable;
					return cloneEnvironment;
				}
			}
		} catch (Exception e) {
			Log.logException("", e);
		} finally {
			outermostPackage.setEventPolicy(originalPolicy);
		}
		return null;
	}

	/**
	 * Examples: "a.b.C" without role gives "C"; "a.b.C.role" with role gives "C.role". Returns
	 * null for null input, no dot, a leading dot, or a role name with no package part, such as
	 * "C.role".
	 */
	public static String removePackagePrefix(String fullQuallifiedName, boolean isRoleName) {
		if (null != fullQuallifiedName) {
			int lastPoint = fullQuallifiedName.lastIndexOf(".");

			if (lastPoint > 0) {
				if (!isRoleName) {
					return fullQuallifiedName.substring(lastPoint + 1);
				}
				String className = fullQuallifiedName.substring(0, lastPoint);
				int indexPointBeforeClass = className.lastIndexOf(".");

				if (indexPointBeforeClass > 0) {
					return fullQuallifiedName.substring(indexPointBeforeClass + 1);
				}
			}
		}

		return null;
	}

	public static <T_Result extends MDFObject> T_Result cloneForReusage(MDFOutermostPackage outermostPackage, T_Result mdfObject) {
		List<MDFObject> cloned = cloneForReusage(outermostPackage, Collections.singletonList(((MDFObject) mdfObject)));

		if (!cloned.isEmpty()) {
			Class interfaceClass = mdfObject.mdfGetInterfaceClass();
			// The clone is cast to the original's MDF interface class, so the caller gets the same
			// type back; null when nothing was cloned.
			return (T_Result) interfaceClass.cast(cloned.get(0));
		}else {
			return null;
		}
	}

	public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects) {
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		// Uses a default clone environment built on the given outermost package.
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}
   /**
    * Clones the given mdfObject for reusage.
    *
    * @param outermostPackage
    *           the outermost package of the mdf objects
    * @param mdfObject
    *           object to clone
    * @param copyExternalRelationsIfTargetNeedsNoLock
    *           whether external relations are copied if their target needs no lock
    *
    * @return the clones of the given object.
    */
   public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, MDFObject mdfObject, boolean copyExternalRelationsIfTargetNeedsNoLock)
   {
      final CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
      // Every setting other than this flag keeps the default from CloneEnvironment.reuse.
      cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;

      return cloneForReusage(outermostPackage, Collections.singletonList(mdfObject), cloneEnvironment);
   }

   public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, boolean copyExternalRelations,
         boolean copyContextAttributes, boolean copyExternalRelationsIfTargetNeedsNoLock, boolean disableChangeMarker, boolean disableSetDefaultMarker)
   {
      final CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
      cloneEnvironment._copyExternalRelations = copyExternalRelations;
      cloneEnvironment._copyContextAttributes = copyContextAttributes;
      // Only the list overloads fill the open associations set. The single-object overloads keep
      // the reuse default.
      cloneEnvironment._fillOpenAssociationsSet = true;
      cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
      // Read in the private cloneForReusage to choose which marker settings are disabled while
      // cloning.
      cloneEnvironment._disableSetChangeMarker = disableChangeMarker;
      cloneEnvironment._disableSetDefaultMarker = disableSetDefaultMarker;

      return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
   }

   public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, boolean copyExternalRelations,
         boolean copyContextAttributes, boolean copyExternalRelationsIfTargetNeedsNoLock)
   {
      final CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
      cloneEnvironment._copyExternalRelations = copyExternalRelations;
      cloneEnvironment._copyContextAttributes = copyContextAttributes;
      cloneEnvironment._fillOpenAssociationsSet = true;
      cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;

      return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
   }

   public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, boolean copyExternalRelations, boolean copyContextAttributes)
   {
      final CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
      cloneEnvironment._copyExternalRelations = copyExternalRelations;
      cloneEnvironment._copyContextAttributes = copyContextAttributes;
      cloneEnvironment._fillOpenAssociationsSet = true;
      return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
   }

   /**
    * Clones the roots of the disjunct subtrees of the given objects and afterwards their relations.
    * Reloading of rich texts is disabled meanwhile, and the change and default markers as the
    * clone environment demands.
    *
    * @param outermostPackage
    *           the outermost package
    * @param mdfObjects
    *           mdf objects to be cloned - only clones the roots of disjunct subtrees.
    * @param cloneEnvironment
    *           Default way of cloning is using {@link CloneEnvironment#reuse(MDFOutermostPackage)}.
    *
    * @return a list of the cloned roots.
    */
   private static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, CloneEnvironment cloneEnvironment)
   {
      try
      {
         List<MDFObject> cloneResultList = new ArrayList<MDFObject>(1);
         // relations are cloned once after all objects, in innerClone
         cloneEnvironment._cloneRelations = false;

         // The scopes nest with rich-text reloading outermost, then change markers, then default
         // markers, and close in reverse order. The four branches cover every combination of the
         // two marker flags, and innerClone runs exactly once in each. The cast fails with a
         // ClassCastException for any other package implementation.
         try (MDFOutermostPackageImpl.MDFAutoCloseable cleanRichTextAutoCloseable = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledReloadingOfRichTexts();)
         {
            if (cloneEnvironment._disableSetChangeMarker)
            {
               try (MDFOutermostPackageImpl.MDFAutoCloseable cleanMarkerAutoCloseable = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledChangedMarkerSetting();)
               {
                  if (cloneEnvironment._disableSetDefaultMarker)
                  {
                     try (MDFOutermostPackageImpl.MDFAutoCloseable cleanLazyValues = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledDefaultMarkerAttributeSetting();)
                     {
                        cloneResultList = innerClone(mdfObjects, cloneEnvironment);
                     }
                  }
                  else
                  {
                     cloneResultList = innerClone(mdfObjects, cloneEnvironment);
                  }
               }
            }
            else if (cloneEnvironment._disableSetDefaultMarker)
            {
               try (MDFOutermostPackageImpl.MDFAutoCloseable cleanLazyValues = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledDefaultMarkerAttributeSetting();)
               {
                  cloneResultList = innerClone(mdfObjects, cloneEnvironment);
               }
            }
            else
            {
               cloneResultList = innerClone(mdfObjects, cloneEnvironment);
            }
         }
         return cloneResultList;
      }
      catch (Throwable thrown)
      {
         // Every Throwable is handed to rethrow$, including failures raised while closing the
         // scopes.
         throw rethrow$(thrown);
      }
   }

   private static List<MDFObject> innerClone(List<MDFObject> mdfObjects, CloneEnvironment cloneEnvironment)
   {
      // Only roots of disjunct subtrees are cloned, so a child whose ancestor is also in the list
      // is not cloned a second time.
      Collection<MDFObject> filteredMDFObjects = getRootsOfDisjunctSubtreesAndDeleteChilds(mdfObjects);
      List<MDFObject> result = new ArrayList<MDFObject>(filteredMDFObjects.size());
      MDFObject someClone = null;
      for (final MDFObject mdfObject : filteredMDFObjects)
      {
         someClone = ((MDFObjectImpl) mdfObject).mdfClone(cloneEnvironment).getClone();
         result.add(someClone);
      }

      // clone also the relations
      if (someClone != null)
      {
         ((MDFObjectImpl) someClone).cloneRelations(cloneEnvironment);
      }
      return result;
   }

   private static CloneEnvironment createDefaultCloneEnvironment(MDFOutermostPackage outermostPackage)
   {
      return CloneEnvironment.reuse(outermostPackage);
   }

   public static <T_Result extends MDFObject> T_Result cloneForReusageWithExternalRelations(MDFOutermostPackage outermostPackage, T_Result mdfObject)
   {
      final CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
      cloneEnvironment._copyExternalRelations = true;
      List<MDFObject> cloned = cloneForReusage(outermostPackage, Collections.singletonList((MDFObject) mdfObject), cloneEnvironment);
      // Returns null when nothing was cloned. Otherwise the clone is cast to the interface of the
      // original object.
      if (!cloned.isEmpty())
      {
         Class<T_Result> resultType = mdfObject.mdfGetInterfaceClass();
         return resultType.cast(cloned.get(0));
      }
      return null;
   }

   public static Set<Reference> getPossibleCompositeReferences(MDFObject child, MDFObject possibleParent)
   {
      // Uses the runtime class of the child, not its interface.
      return getPossibleCompositeReferences(child.getClass(), possibleParent);
   }

   public static Set<Reference> getPossibleCompositeReferences(Class<? extends MDFObject> elementClass, MDFObject possibleParent)
   {
      Set<Reference> parentChildRelations = new HashSet<Reference>();
      List<Reference> compositeReferences = getAvailableChildrenReferences(possibleParent);
      for (final Reference reference : compositeReferences)
      {
         // For multi-valued features, the element type is checked rather than the collection type.
         Class<?> clazz = possibleParent.mdfGetFeatureType(reference.getName());
         if (Collection.class.isAssignableFrom(clazz))
         {
            clazz = possibleParent.mdfGetFeatureElementType(reference.getName());
         }
         // A reference qualifies when the element class is the feature type or one of its
         // subtypes.
         boolean assignableFrom = clazz.isAssignableFrom(elementClass);
         if (assignableFrom)
         {
            parentChildRelations.add(reference);
         }
      }
      return parentChildRelations;
   }

   public static Reference getCompositReferenceFromParentToChild(MDFObject parent, Class<? extends MDFObject> elementClass, String roleName)
   {
      final Set<Reference> references = getPossibleCompositeReferences(elementClass, parent);
      if (references.isEmpty())
      {
         return null;
      }
      else
      {
         Reference reference = null;
         if (roleName != null)
         {
            for (final Reference ref : references)
            {
               if (ref.getName().equals(roleName))
               {
                  reference = ref;
                  break;
               }
            }

            // A role name that matches none of the composite references gives null, even when
            // other references fit.
            if (reference == null)
            {
               return null;
            }
            else
            {
               return reference;
            }
         }
         else
         {
            // Without a role name, any one reference from the set is returned. With several
            // candidates, the one chosen depends on hash order.
            reference = references.iterator().next();
            return reference;
         }
      }
   }

   public static boolean isReUsed(MDFObject mdfObject)
   {
      final MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
      if (mdfContainer != null)
      {
         final MContainerType<?> mdfContainerType = mdfContainer.mdfGetContainerType();
         if (mdfContainerType != null)
         {
            // Several instances of the container type mean the object is reused. A missing
            // container or container type means it is not.
            if (mdfContainerType.mdfGetInstances().size() > 1)
            {
               return true;
            }

            // With a single instance the object can still be flagged as reused
            if (mdfObject instanceof GMDObject)
            {
               if (((GMDObject) mdfObject).hasReuse())
               {
                  return true;
               }
            }
         }
      }
      return false;
   }

   public static boolean isParentReUsed(MDFObject mdfObject)
   {
      MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
      if (mdfContainer != null)
      {
         final MContainer<?> parentContainer = mdfContainer.mdfGetParentContainer();
         if (parentContainer != null)
         {
            final MContainerType<?> mdfContainerType = parentContainer.mdfGetContainerType();
            if (mdfContainerType != null)
            {
               // Only the instance count of the parent container type is checked, not hasReuse.
               // Objects in a top-level container give false.
               return mdfContainerType.mdfGetInstances().size() > 1;
            }
         }
      }
      return false;
   }

   public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject)
   {
      // Defaults: the object itself is included and context is not restricted.
      return getReUsesOfObject(mdfObject, true);
   }

   public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf)
   {
      return getReUsesOfObject(mdfObject, includeSelf, false);
   }

   public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf, boolean onlySameContext)
   {
      return getReUsesOfObject(mdfObject, includeSelf, onlySameContext, false);
   }

   public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForNewChildren(T_Result mdfObject, boolean includeSelf)
   {
      if (isReUsed(mdfObject))
      {
         Set<T_Result> result = new HashSet<>();
         // isReUsed only returns true with a non-null container and container type, so neither is
         // null here.
         ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
         MContainer<?> container = mdfObject.mdfGetMDFContainer();

         Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
         for (final Object object : instances)
         {
            if ((object instanceof MContainerInstance) && (includeSelf || !container.equals(object)))
            {
               MContainerInstance<?> instance = (MContainerInstance<?>) object;
               MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
               if (element != null)
               {
                  // A reuse is only taken if it is checked out, or if the same reused parent is
                  // checked out.
                  if (MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(container, instance))
                  {
                     ((Set) result).add(mdfObject.getClass().cast(element));
                  }
               }
            }
         }

         if (includeSelf)
         {
            result.add(mdfObject);
         }

         return Collections.unmodifiableSet(result);
      }
      else
      {
         if (includeSelf)
         {
            return Collections.singleton(mdfObject);
         }
      }
      return Collections.emptySet();
   }

   public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectConsideringAutoCheckoutForDelete(T_Result mdfObject, boolean includeSelf)
   {
      if (isReUsed(mdfObject))
      {
         Set<T_Result> result = new HashSet<>();
         ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
         MContainer<?> container = mdfObject.mdfGetMDFContainer();

         Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
         for (final Object object : instances)
         {
            if ((object instanceof MContainerInstance) && (includeSelf || !container.equals(object)))
            {
               MContainerInstance<?> instance = (MContainerInstance<?>) object;
               MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
               if (element != null)
               {
                  if (element.mdfIsMDFContainerRoot())
                  {
                     // For roots we need the check-out state of the parent
                     if (MContainerTypeImpl.isSameReusedParentIsCheckedOut(container, instance))
                     {
                        ((Set) result).add(mdfObject.getClass().cast(element));
                     }
                  }
                  else
                  {
                     if (MContainerTypeImpl.isCheckOutOrSameReusedParentIsCheckedOut(container, instance))
                     {
                        ((Set) result).add(mdfObject.getClass().cast(element));
                     }
                  }
               }
            }
         }

         if (includeSelf)
         {
            result.add(mdfObject);
         }

         return Collections.unmodifiableSet(result);
      }
      else
      {
         if (includeSelf)
         {
            return Collections.singleton(mdfObject);
         }
      }
      return Collections.emptySet();
   }

   /**
    * Collects the reuses of the given object in all instances of its container type.
    */
   public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf, boolean onlySameContext,
         boolean sameContextAlsoForNonVersionObjects)
   {
      // Casts to the runtime class of mdfObject, not to its interface, so every reuse must share
      // that implementation class.
      return getReUsesOfObject(mdfObject, includeSelf, onlySameContext, sameContextAlsoForNonVersionObjects, (Class<T_Result>) mdfObject.getClass());
   }

   /**
    * Collects the reuses of the given object in all instances of its container type, cast to the given interface.
    */
   public static <T_Result extends MDFObject> Set<T_Result> getReUsesOfObject(T_Result mdfObject, boolean includeSelf, boolean onlySameContext,
         boolean considerContextOfVersionObjectForNonVersionObjects, Class<T_Result> interfaceToCastTo)
   {
      if (isReUsed(mdfObject))
      {
         Set<T_Result> result = new HashSet<T_Result>();

         MContainer<?> container = mdfObject.mdfGetMDFContainer();
         Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
         MDFOutermostPackage mdfGetOutermostPackage = mdfObject.mdfGetOutermostPackage();
         for (final Object object : instances)
         {
            // The object's own instance is skipped unless includeSelf is set. The object is added
            // again below, and the set removes the duplicate.
            if ((object instanceof MContainerInstance) && (includeSelf || !container.equals(object)))
            {
               MContainerInstance<?> instance = (MContainerInstance<?>) object;

               MDFObject element = null;
               // For a container root, the matching element in another instance is simply that
               // instance's root.
               if (mdfObject.mdfIsMDFContainerRoot())
               {
                  element = instance.mdfGetRoot();
               }
               else
               {
                  // same object UUID, in the context of the instance
                  ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
                  // The UUID is parsed again for every instance because setContextUUID changes the
                  // parsed object. The object UUID stays the same, and the context becomes this
                  // instance's.
                  uuid.setContextUUID(instance.getUUID());
                  element = mdfGetOutermostPackage.getElementByUUID(uuid.toString());
               }

               if (element != null)
               {
                  // An element passes if context is not restricted, or if the flag is off and the
                  // object is not a container root, since such non-roots are then always accepted.
                  // Otherwise isInSameContext decides.
                  if (!onlySameContext || (!considerContextOfVersionObjectForNonVersionObjects && !mdfObject.mdfIsMDFContainerRoot())
                        || isInSameContext(mdfObject, element, considerContextOfVersionObjectForNonVersionObjects))
                  {
                     // Throws a ClassCastException if an element does not implement
                     // interfaceToCastTo.
                     result.add(interfaceToCastTo.cast(element));
                  }
               }
            }
         }

         if (includeSelf)
         {
            result.add(mdfObject);
         }

         return Collections.unmodifiableSet(result);
      }
      else
      {
         if (includeSelf)
         {
            return Collections.singleton(mdfObject);
         }
      }
      return Collections.emptySet();
   }

   /**
    * Searches the reuses of <code>artifact</code> in its context that lie below a reuse of <code>parent</code> (or below
    * <code>parentReuseToUse</code>, if given) on the same path as <code>artifact</code> below <code>parent</code>.
    */
   public static Set<MDFObject> getReusesWithSameParentPath(MDFObject artifact, MDFObject parent, MDFObject parentReuseToUse)
   {
      Set<MDFObject> result = new HashSet<MDFObject>();
      // Without parentReuseToUse, the parent's own instance is left out of the candidates.
      Set<MDFObject> parentReuses = parentReuseToUse == null ? getReUsesOfObject(parent, false) : Collections.singleton(parentReuseToUse);

      if (artifact == parent)
      {
         // Returns the parent reuses themselves, which may be an unmodifiable set, not a new
         // mutable result.
         return parentReuses;
      }

      // Only reuses of the artifact in its own context are considered, and the artifact itself is
      // excluded.
      Set<MDFObject> contextReusesOfArtifact = getReUsesOfObject(artifact, false, true);
      nextArtifactReuse: for (final MDFObject contextReuse : contextReusesOfArtifact)
      {
         for (final MDFObject parentReuse : parentReuses)
         {
            if (isParent(parentReuse, contextReuse) && hasSamePathToParent(artifact, parent, contextReuse, parentReuse))
            {
               result.add(contextReuse);
               // Each artifact reuse is added once, at the first matching parent reuse.
               continue nextArtifactReuse;
            }
         }
      }

      return result;
   }

   private static boolean hasSamePathToParent(MDFObject artifact, MDFObject parent, MDFObject reuse, MDFObject parentReuse)
   {
      // Both composite chains are walked upward in step. The walk ends when either side reaches
      // its end object, and it matches only if parent and parentReuse are reuses of each other.
      if ((artifact == parent) || (reuse == parentReuse))
      {
         // paths are closed if one object is reached
         return isReuse(parent, parentReuse);
      }

      MDFObject artifactImmediateComposite = artifact.refImmediateComposite();
      MDFObject reuseImmediateComposite = reuse.refImmediateComposite();

      if (!isReuse(artifactImmediateComposite, reuseImmediateComposite))
      {
         return false;
      }

      // for reuse roots the local reuse sequences must match
      if (artifact.mdfIsMDFContainerRoot())
      {
         // Reuse roots also need equal local reuse sequences. Otherwise two reuses of the same
         // object under the same parent reuse could not be told apart.
         if (artifact.mdfGetMDFContainer().mdfGetLocalReuseSequence() != reuse.mdfGetMDFContainer().mdfGetLocalReuseSequence())
         {
            return false;
         }
      }

      return hasSamePathToParent(artifactImmediateComposite, parent, reuseImmediateComposite, parentReuse);
   }

   public static <T_Result extends MDFObject> Set<T_Result> getReusesOfObjectWithSameLRS(T_Result mdfObject, boolean includeSelf)
   {
      Set<T_Result> result = new HashSet<T_Result>();
      ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
      // There is no isReUsed check here, so the object must have a container with a container
      // type. The result is a mutable set, unlike the other reuse queries.
      MContainer<?> container = mdfObject.mdfGetMDFContainer();

      Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
      for (final Object object : instances)
      {
         // The own instance is always skipped, and includeSelf adds the object afterwards.
         if ((object instanceof MContainerInstance) && !container.equals(object))
         {
            MContainerInstance<?> instance = (MContainerInstance<?>) object;
            MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
            if (element != null)
            {
               if (isInSameContext(mdfObject, element))
               {
                  // A reuse counts only if its instance has the same local reuse sequence as the
                  // one in the object's UUID.
                  if (uuid.getLocalReuseSequence() == instance.mdfGetLocalReuseSequence())
                  {
                     ((Set) result).add((MDFObject) mdfObject.mdfGetInterfaceClass().cast(element));
                  }
               }
            }
         }
      }

      if (includeSelf)
      {
         result.add(mdfObject);
      }

      return result;
   }

	// Collects the contained objects of every instance of the reusable container for the previous
	// revision. The result is empty when the revision is null, relative or zero, or when no such
	// container exists.
	public static Set<MDFObject> getGetAllPredecessorReuses(MDFOutermostPackage outermost,ComposedUUID uuid) {
		Set<MDFObject> result= new HashSet<MDFObject>();
		// Only an absolute revision above zero has a predecessor. The given uuid is changed in
		// place: revision 3 becomes revision 2 before the version ID is read for the lookup.
		if (!uuid.isRevisionNullOrRelativeRevision()&&!uuid.isRelativeRevision()&&uuid.getRevisionAsNumber()>0) {
			uuid.setRevision(String.valueOf(uuid.getRevisionAsNumber()-1));
			String versionID =uuid.getVersionID();
			MContainerType<?> rootContainerByUUID =  outermost.getReusableContainerByUUID(versionID);
			if (rootContainerByUUID!=null) {
				Collection<?> mdfGetInstances = rootContainerByUUID.mdfGetInstances();
				for (Object object : mdfGetInstances) {
					MContainerInstance<?> instance = (MContainerInstance<?>)object;
					result.addAll(instance.mdfGetContained());
				}
				return result;
			}
		}
		return result;
	}

    // Maps each parent container to the reuses of the object found under it. An entry for the
    // object's own parent container is always added last.
    public static <T_Result extends MDFObject> Map<MContainer<?>,Set<T_Result>> getReusesOfObjectContextSensitive(T_Result mdfObject) {
        HashMap<MContainer<?>, Set<T_Result>> result = new HashMap<MContainer<?>,Set<T_Result>>();
        if(isReUsed(mdfObject)) {
	    	ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
            // check all container instances for contained element with the same type uuid
            MContainer<?> container = mdfObject.mdfGetMDFContainer();
            Collection<?> instances = container.mdfGetContainerType().mdfGetInstances();
            for (Object object : instances) {
                // The object's own container instance is skipped so the object is not found as its
                // own reuse.
                if(object instanceof MContainerInstance && !container.equals(object)) {
                    MContainerInstance<?> instance = (MContainerInstance<?>) object;
                    MDFObject element = instance.mdfGetElementByTypeUUID(uuid.getObjectUUID());
                    if(element!=null && isInSameContext(mdfObject,element)) {
                        MContainer<?> parentContainer = element.mdfGetMDFContainer().mdfGetParentContainer();
                        if(!result.containsKey(parentContainer)) {
                            result.put(parentContainer,new HashSet<T_Result>());
                        }
						((Set) result.get(parentContainer)).add((MDFObject) mdfObject.mdfGetInterfaceClass().cast(element));
                    }
                }
            }
        }
        // This overwrites any set found for the same parent, so the object's own parent always
        // maps to an immutable set holding only the object.
        result.put(mdfObject.mdfGetMDFContainer().mdfGetParentContainer(), Collections.singleton(mdfObject));
        return result;
    }

    public static Collection<MDFObject> getReusesByUUID(String uuid,MDFOutermostPackage outermost) {
		Collection<MDFObject> result = new HashSet<MDFObject>();
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		String versionID = composedUUID.getVersionID();
		MContainerType<?> rootContainerByUUID = outermost.getReusableContainerByUUID(versionID);
		if (rootContainerByUUID!=null) {
			for (MContainerInstance<?> instance : rootContainerByUUID.mdfGetInstances()) {
				int lrs = instance.mdfGetLocalReuseSequence();
				String contextUuid = instance.getUUID();
				// The composed UUID is reused across iterations, and both fields are overwritten
				// for each instance. Only root objects carry the instance's local reuse sequence;
				// all others get -1.
				composedUUID.setLocalReuseSequence(composedUUID.isRoot()?lrs:-1);
				composedUUID.setContextUUID(contextUuid);
				MDFObject reuse = outermost.getElementByUUID(composedUUID.toString());
				if (reuse!=null) {
					result.add(reuse);
				}
			}
			return result;
		}
		return result;
	}

	// Returns the objects in all instances of the given container type that share the version ID
	// of uuid. The object whose UUID equals uuid exactly is left out.
	public static Collection<MDFObject> getReUsesByUuid(String uuid,String containerUuid,MDFOutermostPackage outermost) {
		Collection<MDFObject> result = new HashSet<MDFObject>();
		String extractVersionID = ComposedUUIDParser.extractVersionID(uuid);

		MContainerType<?> containerType = outermost.getReusableContainerByUUID(containerUuid);
		if (containerType==null) {
			return result;
		}
		for (MContainerInstance<?> instance : containerType.mdfGetInstances()) {
			Collection<MDFObject> mdfGetContained = instance.mdfGetContained();
			for (MDFObject mdfObject : mdfGetContained) {
				if (extractVersionID.equals(ComposedUUIDParser.extractVersionID(mdfObject.getUUID()))
					&&!uuid.equals(mdfObject.getUUID())) {
					result.add(mdfObject);
				}
			}
		}
		return result;
	}

	/**
	 * @param mdfObject the object which reuses has to be changed
	 * @param attribute the reused attribute which value should be synchronized
	 */
	public static void changeAttributeForAllReusesOfObjects(MDFObject mdfObject, String attribute) {
		// Reads the object's current value and passes false for the object itself, so the value is
		// copied to the other reuses.
		changeAttributeForAllReusesOfObjects(mdfObject, attribute, mdfObject.mdfGetValue(attribute), false);
	}

	/**
	 * @param mdfObject the object which reuses has to be changed
	 * @param attribute the reused attribute which value should be changed
	 * @param value the new value to set for all reuses of {@link MDFObject mdfObject}, including {@link MDFObject mdfObject} itself
	 */
	public static void changeAttributeForAllReusesOfObjects(MDFObject mdfObject, String attribute, Object value) {
		changeAttributeForAllReusesOfObjects(mdfObject, attribute, value, true);
	}

	/**
	 * @param mdfObject the object which reuses has to be changed
	 * @param attribute the reused attribute which value should be changed
	 * @param value the new value to set
	 * @param changeObjectForHimself indicates if the mdfObject itself should be changed
	 */
	public static void changeAttributeForAllReusesOfObjects(MDFObject mdfObject, String attribute, Object value, boolean changeObjectForHimself) {
		Set<MDFObject> reUsesOfObject = getReUsesOfObject(mdfObject,changeObjectForHimself);
		for (MDFObject reuse : reUsesOfObject) {
			reuse.mdfSetValue(attribute, value);
		}
	}

    @Deprecated
	public static boolean isCheckedOut(ICheckoutable object) {
        return object.isCheckedout();
	}

    @Deprecated
	public static boolean isCheckedIn(ICheckoutable object) {
		return !isCheckedOut(object);
	}

	public static boolean isNewObject(RefObject object) {
		return isNewObject(object.getXMIID());
	}

	// A XMI ID that starts with a letter marks a new object. An empty ID makes charAt throw
	// StringIndexOutOfBoundsException.
	public static boolean isNewObject(String xmiId) {
		return Character.isLetter(xmiId.charAt(0));
	}

	// Returns true only when some user holds a lock and that user is not the current one. A null
	// element gives false.
	public static boolean isLockedByOtherUser(RefObject elementToDelete) {
		if (elementToDelete!=null&&
			elementToDelete.refIsLockedByAnyUser()) {
			return !(elementToDelete.refIsLockedByCurrentUser());
		}
		return false;
	}

	public static boolean isInSameContext(MDFObject firstObject,MDFObject secondObject) {
		return isInSameContext(firstObject,secondObject,false);
	}

	// Returns false when the local reuse sequences differ, when both objects share one parent
	// container, or when a container, parent or parent type is missing. Returns true only for two
	// different parents of the same container type.
	public static boolean isInSameContext(MDFObject firstObject,MDFObject secondObject,boolean considerContextOfVersionObjectRoot) {
		//non-root parts of a reusable structure are checked directly,
		//root parts (or all parts, depending on the parameter) are checked via their parent containers
		if(!considerContextOfVersionObjectRoot&&!firstObject.mdfIsMDFContainerRoot()&&!secondObject.mdfIsMDFContainerRoot()) {
			return isReuse(firstObject, secondObject);
		}

        MContainer<?> firstObjectContainer = firstObject.mdfGetMDFContainer();
		if(firstObjectContainer!=null) {
			MContainer<?> firstObjectParent = firstObjectContainer.mdfGetParentContainer();
			if(firstObjectParent!=null) {
				MContainer<?> secondObjectContainer = secondObject.mdfGetMDFContainer();
				if(secondObjectContainer!=null) {
					if(secondObjectContainer.mdfGetLocalReuseSequence()!=firstObjectContainer.mdfGetLocalReuseSequence()) {
						//different local reuse sequence
					   return false;
					}
					MContainer<?> secondObjectParent = secondObjectContainer.mdfGetParentContainer();
					if(firstObjectParent.equals(secondObjectParent)) {
						return false;
					}
					if(secondObjectParent!=null) {
						MContainerType<?> firstObjectParentContainerType = firstObjectParent.mdfGetContainerType();
                        return firstObjectParentContainerType!=null
								&&firstObjectParentContainerType.equals(secondObjectParent.mdfGetContainerType());
					}
				}
			}
		}
		return false;
	}

	// An object held directly by a container type, rather than by an instance, counts as a
	// prototype.
	public static boolean isPrototype(MDFObject mdf) {
		MContainer<?> container = mdf.mdfGetMDFContainer();
		if(container instanceof MContainerType) {
			return true;
		}
		return false;
	}

	// Writes attributeValue converted to the feature type, mostly only when it differs from the
	// stored value. SimpleDate, BigInteger, BigDecimal, collection values and the "*" Integer
	// value are written without that check.
	public static void compareAndUpdateAttributeValue(MDFObject objectToBeUpdated,
		final String attributeName, String attributeValue,IModelBridge bridge) {

        Class c;
		try {
			c = ((MDFFeaturedImpl) objectToBeUpdated)
				.mdfGetFeatureType(attributeName);
		} catch (IllegalArgumentException e) {
			// An unknown feature is ignored only for "oldFlags" on these two created-instance
			// classes. Any other unknown feature name is rethrown.
			if ("oldFlags".equals(attributeName)&&("vi.mm.deltamof.MMofCreatedClassInstance".equals(objectToBeUpdated.mdfGetInterfaceClass().getName())
			||"vi.mm.deltamof.MMofCreatedFileInstance".equals(objectToBeUpdated.mdfGetInterfaceClass().getName()))) {
				return;
			}
			throw e;
		}
        MDFOutermostPackage outermostPackage = objectToBeUpdated.mdfGetOutermostPackage();
        // The stored value is read with authority management disabled, so the comparison is done
        // against the value actually held.
        Object attValueMDF = ((MDFOutermostPackageImpl)outermostPackage).runAuthorityManagementDisabled(new ICallable<Object, RuntimeException>() {
            @Override
            public Object call() {
                return objectToBeUpdated.refGetValue(attributeName);
            }
        });
        boolean isEqual;
        // A null stored value equals only a null input.
        if (attValueMDF == null) {
            isEqual = attributeValue == null;
        } else if (isPrimitive(c)) {
            // Primitive, boxed and String types compare by string form, so "1" equals a stored
            // Integer 1. For a stored Float 1.0, the input "1" differs from "1.0" and is written
            // again.
            isEqual = ObjectUtils.equalsSafely(attributeValue, attValueMDF.toString());
        } else if (Date.class.isAssignableFrom(c)) {
            Date attributeValueAsDate = convertToDate(attributeValue);
            isEqual = ObjectUtils.equalsSafely(attributeValueAsDate, attValueMDF);
        } else if (MDFRichText.class.isAssignableFrom(c)) {
            // Rich text, collections and enums always count as changed and are written.
            isEqual = false; //todo: intelligent comparison!
        } else if (Collection.class.isAssignableFrom(c)) {
            isEqual = false; //todo: intelligent comparison!
        } else if (RefEnum.class.isAssignableFrom(c)) {
            isEqual = false; //todo: intelligent comparison!
        } else {
            // Any other type is logged here and then handled in the metamodel branch below.
            Log.errorMessage("unknown feature-type {0}",new Object[]{c});
            isEqual = false;
        }
        try {
			if (c == String.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						attributeValue);
				}
			} else if (c == Boolean.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Boolean.valueOf(attributeValue):false);
				}
			} else if (c == Byte.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Byte.valueOf(attributeValue):(byte)0);
				}
			} else if (c == Short.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Short.valueOf(attributeValue):(short)0);
				}
			} else if (c == Integer.class) {
				if ("*".equals(attributeValue)) {
					// "*" stands for an unbounded value, stored as -1 like an unbounded upper bound
					objectToBeUpdated.mdfSetValue(attributeName,
						Integer.valueOf(-1));
				}else {
				    if (!isEqual) {
					    objectToBeUpdated.mdfSetValue(attributeName,
						    (attributeValue!=null)?Integer.parseInt(attributeValue):0);
				    }
				}
			} else if (c == Long.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Long.parseLong(attributeValue):0L);
				}
			} else if (c == Float.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Float.valueOf(attributeValue):0F);
				}
			} else if (c == Double.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						(attributeValue!=null)?Double.valueOf(attributeValue):0D);
				}
			} else if (c == Date.class) {
				if (!isEqual) {
					objectToBeUpdated.mdfSetValue(attributeName,
						convertToDate(attributeValue));
				}
			} else if (c == MDFRichText.class) {
				if (!isEqual) {
					// A null input clears the rich text value.
					MDFRichText richText = (attributeValue!=null)?MDFInputOutputUtils.convertExpressionToRichText(attributeValue):null;
					objectToBeUpdated.mdfSetValue(attributeName, richText);
				}
			} else if (c == SimpleDate.class) {
				objectToBeUpdated.mdfSetValue(attributeName,
					SimpleDate.create(attributeValue));
			} else if (c == BigInteger.class) {
				objectToBeUpdated.mdfSetValue(attributeName, (attributeValue!=null)?new BigInteger(attributeValue):new BigInteger("0"));
			} else if (c == BigDecimal.class) {
				objectToBeUpdated.mdfSetValue(attributeName, (attributeValue!=null)?new BigDecimal(attributeValue):new BigDecimal(0));
			} else if(c==Collection.class || c ==List.class){
				// the values, comma separated as getStringValue writes them; setting an equal list changes nothing
				objectToBeUpdated.mdfSetValue(attributeName,copyCollectionAttributes(attributeValue,objectToBeUpdated.mdfGetFeatureElementType(attributeName),outermostPackage));
			} else {

                // Other types are resolved through the metamodel attribute, and a new value is
                // built by the bridge from the type name. Without a matching attribute the value
                // is only logged.
                Collection<Attribute> attribs = getMetaClassInformation(objectToBeUpdated, Attribute.class, attributeName);

                if (attribs.size() > 0) {
                    if (!isEqual) {
                        if (attributeValue != null) {
                            Attribute attrib = attribs.iterator().next();
                            Classifier type = attrib.getType();
                            String name = type.getName();
                            Object newMDFOb = bridge.createKindMDFObject(name,attributeValue);
                            objectToBeUpdated.mdfSetValue(attributeName, newMDFOb);
                        } else {
                            objectToBeUpdated.mdfSetValue(attributeName,null);
                        }
                    }
                } else {
                    Log.errorMessage("unhandled type {0}: ob {1} name{2} value {3}",
                      new Object[]{c,objectToBeUpdated,attributeName,attributeValue});
                }
            }
		} catch (java.lang.IllegalStateException ex) {
			Log.errorMessage(com.elredor.generalStore.model.transfer.Messages.getString("GDBCacheModelManager.the_element_with_uuid{0}_has_the_error_{1}.text"), new Object[] {objectToBeUpdated.mdfGetUUID(), ex.getMessage()}); //$NON-NLS-1$
		}
	}

    // True for Java primitives, String and its subtypes, and the boxing types, including Void.
    public static boolean isPrimitive(Class c) {
        return c.isPrimitive()||String.class.isAssignableFrom(c)||BOXING_TYPES.contains(c);
    }

    // Splits at commas and converts each value to the element type. StringTokenizer drops empty tokens, so "a,,b" gives [a, b].
    private static List copyCollectionAttributes(String attributeValue, Class elementType, MDFOutermostPackage outermostPackage) {
		List value = new ArrayList();
		StringTokenizer t = new StringTokenizer(attributeValue, ",");
		while (t.hasMoreTokens()){
			value.add(MDFDeltaModelBinaryTransformation.convertStringToFeatureType(t.nextToken(), elementType, null, outermostPackage));
		}
		return value;
	}


	// If parsing fails, the exception is logged and the given string is returned unchanged.
	public static String getVersionLessUUID(String uuid){
		try {
			return ComposedUUIDParser.extractVersionLessUUIDWithoutLRS(uuid);
		} catch (Exception e) {
			Log.logException("exception by parsing of uuid {1}: {0}", e, new Object[]{uuid});
			return uuid;
		}
	}

	// Tries the exact UUID first. Otherwise it resolves the context container instance and looks
	// up the object's type UUID inside it.
	public static MDFObject getObjectByVersionLessUUID(MDFOutermostPackage repository, String uuid){
		MDFObject mdfObject = repository.getElementByUUID(uuid);
		if(mdfObject==null){
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			MContainerInstance<?> containerInstance = repository.getReusedContainerByUUID(composedUUID.getContextUUID());
			if(containerInstance!=null) {
				mdfObject = containerInstance.mdfGetElementByTypeUUID(composedUUID.getObjectUUID());
			}
		}
		return mdfObject;
	}

	public static void createNewReusageUUIDs(MDFOutermostPackage repository){
		Collection<MContainerInstance<?>> reusedContainers = repository.getReusedContainers();
		// The array copy is needed because setUUIDForContainer removes and re-adds each instance
		// in the repository's collection.
		MContainerInstance<?>[] containerInstances = reusedContainers.toArray(new MContainerInstance<?>[reusedContainers.size()]);
		for (MContainerInstance<?> containerInstance : containerInstances) {
			setUUIDForContainer(repository, containerInstance, UUIDFactory.createUUID(), false);
		}
	}

	public static void createNewUUIDs(MDFOutermostPackage repository) {
		// Copied because the loop removes and re-adds the container types at the repository.
		Collection<MContainerType<?>> reusableContainer = new ArrayList<MContainerType<?>>(repository.getReusableContainer());
		createNewUUIDsForGivenContainerTypes(repository, reusableContainer);
	}

	/**
	 * Gives each of the given container types and all of its container instances new UUIDs.
	 * Branch and revision of the types are reset, and the types and instances are
	 * registered again at the repository under their new UUIDs.
	 */
	public static void createNewUUIDsForGivenContainerTypes(
			MDFOutermostPackage repository,
			Collection<MContainerType<?>> reusableContainer) {
		for (MContainerType<?> containerType : reusableContainer) {
			// Removed before the UUID changes and added afterwards, so the repository registers
			// the type under its new UUID.
			repository.removeReusableContainer(containerType);
			containerType.mdfSetBranch(null);
			containerType.mdfSetRevision(null);
			containerType.mdfUpdateUUIDForContainerType(UUIDFactory.createUUID(), true);
			repository.addReusableContainer(containerType);
			// Copied before iterating, because setUUIDForContainer removes and re-adds each
			// instance.
			Collection<MContainerInstance<?>> containerInstances = new ArrayList<MContainerInstance<?>>(containerType.mdfGetInstances());
			for (MContainerInstance<?> containerInstance : containerInstances) {
				setUUIDForContainer(repository, containerInstance, UUIDFactory.createUUID(),true);
			}
		}
	}

	private static void setUUIDForContainer(MDFOutermostPackage repository,
			MContainerInstance<?> containerInstance, String uuid,boolean updateType) {
		// The instance must be removed before its UUID changes, so the repository drops the entry
		// under the old UUID.
		repository.removeReusedContainer(containerInstance);
		// change UUID to the given one
		containerInstance.setUUID(uuid);
		// add container to repository again
		repository.addReusedContainer(containerInstance);
		// update the UUIDs of the contained elements
		for (MDFObject object : containerInstance.mdfGetContained()) {
			((MDFObjectImpl)object).mdfUpdateUUIDForContainer(updateType);
		}
	}

	// Returns every object contained in any instance of the reusable container for the version ID
	// of uuid. The result is empty when there is no such container.
	public static Collection<MDFObject> getAllInstancesForUUID(
			MDFOutermostPackage outermostPackage, String uuid) {
		Collection<MDFObject> retVal = new ArrayList<MDFObject>();
		String extractVersionID = ComposedUUIDParser.extractVersionID(uuid);
		MContainerType<?> reusableContainerByUUID = outermostPackage.getReusableContainerByUUID(extractVersionID);
		if(reusableContainerByUUID!=null){
			Collection<?> mdfGetInstances = reusableContainerByUUID.mdfGetInstances();
			for (Object object : mdfGetInstances) {
				if(object instanceof MContainerInstance<?>){
					MContainerInstance<?> instance = (MContainerInstance<?>)object;
					Collection<MDFObject> instances = instance.mdfGetContained();
					for (MDFObject mdfInstance : instances) {
						retVal.add(mdfInstance);
					}
				}
			}
			return retVal;
		}
		return retVal;
	}

	// Walks all contents recursively and only traces containers that have no type. It does nothing
	// when reusable containers are not supported. The recursion depth follows the nesting depth.
	public static void checkContainer(MDFObject root){
		if(!root.mdfGetOutermostPackage().hasReusableContainerSupport()){
			return;
		}
		Set<MDFObject> mdfGetElementContents = root.mdfGetElementContents();
		for (MDFObject mdfObject : mdfGetElementContents) {
			if(mdfObject.mdfGetMDFContainer().mdfGetContainerType()==null){
				Log.trace("{0} has container without type, UUID {1}",
						new Object[]{mdfObject,mdfObject.getUUID()});
			}
			checkContainer(mdfObject);
		}
	}

    /**
     * Traces, once per type, the elements below the given one whose container has no parent container.
     * 
     * @param refObj
     *           the element whose subtree is checked
     * @param alreadyLoggedTypes
     *           the types already traced
     */
    public static void checkContainerHierarchy(final MDFObject refObj, final Set<RefObject> alreadyLoggedTypes)
    {
        // Without reusable container support nothing is traced and the subtree is not visited.
        if (!refObj.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return;
        }

        Set<MDFObject> elementContents = refObj.mdfGetElementContents();
        for (MDFObject mdfObject : elementContents) {
            if ((mdfObject.mdfGetMDFContainer().mdfGetParentContainer() == null)
                    && (!alreadyLoggedTypes.contains(mdfObject.refMetaObject()))) {
                // The type is recorded even when the element cannot be a container root. Later
                // elements of that type are therefore never traced, even if they could be.
                alreadyLoggedTypes.add(mdfObject.refMetaObject());
                if (mdfObject.mdfIsPossibleMDFContainerRoot()) {
                    Log.trace("{0} has container without parent, UUID {1}, Type: {2}, Parent: {3}", mdfObject, //$NON-NLS-1$
                            mdfObject.getUUID(), mdfObject.refNLSName(), mdfObject.refImmediateComposite()
                                    .refGetElementName());
                }
            }
            // Recursion continues into every child, including ones already traced, so the whole
            // subtree is always visited.
            checkContainerHierarchy(mdfObject, alreadyLoggedTypes);
        }
    }

    /**
     * Walks the composite subtree of refObj iteratively, using an explicit stack instead of
     * recursion. It checks each element's composed UUID against the root of its container.
     * Problems found on non-root elements are logged and also returned; an empty list means none
     * were found. The relative-revision problem on root elements is only logged, never returned.
     */
    public static List<String> checkConsistencyOfUUIDs(final MDFObject refObj)
    {
        Stack<MDFObject> stack = new Stack<MDFObject>();
        stack.push(refObj);

        List<String> foundErrors = new ArrayList<String>();

        EnumSet<MDFReferenceIteratorKind> enumSetCompositeChildren = EnumSet
                .of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
        while (!stack.isEmpty()) {
            MDFObject current = stack.pop();
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(current.getUUID());
            // Root elements carry their own version identity, so only the relative-revision flag
            // is checked for them.
            if (composedUUID.isRoot()) {
                if (composedUUID.isRelativeRevision() && !current.refIsNewObject()) {
                    Log.errorMessage("Element with relative Revision but no new flag, Class: {0}, UUID: {1}", //$NON-NLS-1$
                            current.refGetType(), composedUUID.toString());
                }
            } else {
                Object rootOfContainer = current.mdfGetMDFContainer().mdfGetRoot();
                if (rootOfContainer == null) {
                    Log.errorMessage("UUID", current, composedUUID.toString()); //$NON-NLS-1$
                } else {
                    if (rootOfContainer instanceof MDFObject) {
                        ComposedUUID rootComposedUUID = ComposedUUIDParser
                                .parseComposedUUID(((MDFObject) rootOfContainer).getUUID());
                        // Context, revision and branch form an else-if chain, so at most one of
                        // these three mismatches is reported per element. A null value on the root
                        // skips that comparison.
                        if ((rootComposedUUID.getContextUUID() != null)
                                && !rootComposedUUID.getContextUUID().equals(composedUUID.getContextUUID())) {
                            String message = MessageFormat
                                    .format("Context UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        } else if (rootComposedUUID.getRevision() != null
                                && !rootComposedUUID.getRevision().equals(composedUUID.getRevision())) {
                            String message = MessageFormat
                                    .format("Revision UUID not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        } else if (rootComposedUUID.getBranchUUID() != null
                                && !rootComposedUUID.getBranchUUID().equals(composedUUID.getBranchUUID())) {
                            String message = MessageFormat
                                    .format("Branch not correct for non-version element, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        }

                        if (composedUUID.isRelativeRevision() && !current.refIsNewObject()) {
                            String message = MessageFormat
                                    .format("Element with relative Revision but no new flag, Class: {0}, UUID: {1}, UUID of Root: {2}", //$NON-NLS-1$
                                            current.refGetType(), composedUUID.toString(),
                                            rootComposedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        }

                        MDFObject nearestVersionParent = getNearestVersionElementParent(current);
                        if (nearestVersionParent == null) {
                            String message = MessageFormat.format(
                                    "Non-version element is not contained inside a version element, uuid: {0}", //$NON-NLS-1$
                                    composedUUID.toString());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        } else if (nearestVersionParent != rootOfContainer) {
                            String message = MessageFormat
                                    .format("Non-Version Element not contained inside its Version Element, non-version uuid: {0}, version element uuid: {1}, contained version element: {2} ", //$NON-NLS-1$
                                            composedUUID.toString(), rootComposedUUID.toString(),
                                            nearestVersionParent.getUUID());
                            Log.errorMessage(message);
                            foundErrors.add(message);
                        }
                    }
                }
            }

            Iterator<MDFReference> referenceIterator = current.mdfCreateReferenceIterator(enumSetCompositeChildren);
            while (referenceIterator.hasNext()) {
                MDFReference next = referenceIterator.next();
                for (MDFObject nextObject : next) {
                    stack.add(nextObject);
                }
            }
        }
        return foundErrors;
    }

    /**
     * Starts at the immediate composite, so the element itself is never returned even if it is a
     * version element. Returns null when no ancestor has a root UUID.
     */
    private static MDFObject getNearestVersionElementParent(MDFObject current)
    {
        MDFObject parent = current.refImmediateComposite();
        while (parent != null) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(parent.getUUID());
            if (composedUUID.isRoot()) {
                return parent;
            }
            parent = parent.refImmediateComposite();
        }
        return null;
    }

    /**
     * Searches the given relation name in the reference-interface of the given source-object and returns true, if the
     * referenced end is composite, that means that the given source-Object is part of the reverse composite
     * relation.
     * 
     * @param sourceObject
     *           , the Source-Object to search the reference from.
     * @param relationName
     *           , the composite relation to look for.
     * @return <tt>true</tt> , if the given relation is composite in reverse direction. / <tt>false</tt> , otherwise
     */
    public static boolean isOppositeCompositeRelation(MDFObject sourceObject, String relationName)
    {
        Reference reference = getReferenceByName(sourceObject, relationName);
        // A composite aggregation on the referenced end means the referenced object owns the
        // source, so the source is the part. isCompositeRelation checks the opposite end instead.
        AssociationEnd associationEnd = reference.getReferencedEnd();
        return associationEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE);

    }

    /**
     * Searches the given relation name in the reference-interface of the given source-object and returns if the
     * reference is ordered.
     * 
     * @param sourceObject
     *           , the Source-Object to search the reference from.
     * @param relationName
     *           , the name of the reference to look for.
     * @return <tt>true</tt> if reference is ordered.
     */
    public static boolean isReferenceOrdered(MDFObject sourceObject, String relationName)
    {
        Reference reference = getReferenceByName(sourceObject, relationName);
        return reference.getMultiplicity().isOrdered();
    }

    /**
     * Searches the given composite relation name in the reference-interface of the given source-object and returns if
     * this is composite or not.
     * 
     * @param sourceObject
     *           , the Source-Object to search the reference from.
     * @param relationName
     *           , the composite relation to look for.
     * @return <tt>true</tt> , if the given relation is composite. / <tt>false</tt> , otherwise.
     */
    public static boolean isCompositeRelation(MDFObject sourceObject, String relationName)
    {
        Reference reference = getReferenceByName(sourceObject, relationName);
        AssociationEnd associationEnd = reference.getReferencedEnd();
        // Here the end opposite the referenced one is tested, so true means the source object is
        // the composite owner of the referenced objects.
        AssociationEnd oppositeAssociationEnd = getOppositeAssociationEnd(associationEnd);
        return AggregationKindEnum.COMPOSITE.equals(oppositeAssociationEnd.getAggregation());
    }

    /**
     * Checks if the given relationName is a composite reference of the given MDFObject, for normal Composite and
     * reverse Composite references
     * 
     * @param sourceObject
     *           The MDFObject in which to search the relation
     * @param relationName
     *           The relation to look on
     * @return true if relation is composite or reverse composite, false otherwise
     */
    public static boolean isCompositeOrOppositeCompositeRelation(MDFObject sourceObject, String relationName)
    {
        if ((isCompositeRelation(sourceObject, relationName)) || (isOppositeCompositeRelation(sourceObject, relationName))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Composes the UUID of a new object in the given container.
     * 
     * @param container
     *           the container of the new Object
     * @param newRevision
     *           <tt>true</tt>, if the object is the new root of the container, <tt>false</tt>, if not.
     * @param typeUUID
     *           the type UUID
     * @return The composed UUID-string
     */
    public static String composeUUID(MContainer<?> container, boolean newRevision, String typeUUID)
    {
        String contextUUID;
        // Only a container instance contributes a context UUID. For any other container the
        // composed UUID has no context part.
        if (container instanceof MContainerInstance<?>) {
            contextUUID = container.getUUID();
        } else {
            contextUUID = null;
        }

        MContainerType<?> containerType = container.mdfGetContainerType();
        String revision = (containerType == null) ? null : containerType.mdfGetRevision();
        String branch = (containerType == null) ? null : containerType.mdfGetBranch();

        // The local reuse sequence is used only for a new revision root. Every other element is
        // composed with sequence 0.
        return ComposedUUIDParser.composeUUID(contextUUID, newRevision, typeUUID, revision, branch, newRevision
                ? container.mdfGetLocalReuseSequence()
                : 0);

    }

    /**
     * Converts a date object to an a String representation
     * 
     * @param date
     *           Date value to be converted
     * @return String representation
     */
    public static final synchronized String convertToString(Date date)
    {
        if (date == null) {
            return null;
        }

        return DATE_TIME_FORMATTER.get().format(date);
    }

    /*
     * fallback formats for older date strings
     */
    private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm"); //$NON-NLS-1$
        }

    };
    private static final ThreadLocal<DateFormat> DATE_TIME_FORMATTER_OLD_DATE2 = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
        }

    };
    public static final String CALENDAR_CACHE = "calendarCache"; //$NON-NLS-1$

    /**
     * Converts the String representation to a date object.
     * 
     * @param theDateasString
     *           Date to convert
     * @return Date object
     */
    public static final Date convertToDate(String theDateasString)
    {
        if (theDateasString == null || theDateasString.isEmpty()) {
            return null;
        }

        // The fallback order matters: first the fixed fast format, then DATE_TIME_FORMATTER, then
        // "dd.MM.yyyy HH:mm", then "dd.MM.yyyy". The date-only pattern comes last because
        // SimpleDateFormat would also accept the longer strings and drop their time. Only null or
        // empty input yields null; unparsable text yields the epoch Date(0).
        try {
            return parseDate(theDateasString);
        } catch (Exception parseEx) {
            try {
                return DATE_TIME_FORMATTER.get().parse(theDateasString);
            } catch (ParseException e) {
                // fall back to older formats
                try {
                    return DATE_TIME_FORMATTER_OLD_DATE.get().parse(theDateasString);
                } catch (ParseException e1) {
                    try {
                        return DATE_TIME_FORMATTER_OLD_DATE2.get().parse(theDateasString);
                    } catch (ParseException e2) {
                        // fall through
                    }
                }
            }
        }
        // if parsing is not possible at all, it is set to 1.1.1970
        return new Date(0);
    }

    /**
     * Specialized date parsing method for a fixed format.
     * 
     * @param date
     *           The date in String format (yyyy-MM-dd HH:mm:ss.SSS +0000)
     * @return a Date object
     * @throws ParseException
     *            if the milliseconds are not followed by a blank or the zone is not +0000.
     */
    public static Date parseDate(final String date) throws ParseException
    {

        // The offsets assume the fixed layout "yyyy-MM-dd HH:mm:ss.SSS +0000": the year sits at
        // 0..3, month at 5..6, day at 8..9, hours at 11..12, minutes at 14..15 and seconds at
        // 17..18. A string that is too short or has non-digits there throws
        // StringIndexOutOfBoundsException or NumberFormatException rather than ParseException,
        // which is why convertToDate catches Exception around this call.
        int year = Integer.parseInt(date.substring(0, 4));
        // Calendar months are zero-based, so "03" becomes 2.
        int month = Integer.parseInt(date.substring(5, 7)) - 1;
        int day = Integer.parseInt(date.substring(8, 10));

        int hours24 = Integer.parseInt(date.substring(11, 13));
        int minutes = Integer.parseInt(date.substring(14, 16));
        int seconds = Integer.parseInt(date.substring(17, 19));

        // The millisecond part may have any length. It ends at the first blank at or after offset
        // 20. indexOf returns -1 when there is none, which fails the check below.
        int posBlank = date.indexOf(" ", 20); //$NON-NLS-1$
        if (posBlank < 20) {
            throw new ParseException(date, 20);
        }
        int millis = Integer.parseInt(date.substring(20, posBlank));

        // Only the UTC offset "+0000" is accepted. Any other zone text, or trailing text after it,
        // is rejected rather than converted.
        if (!("+0000".equals(date.substring(posBlank + 1)))) { //$NON-NLS-1$
            throw new ParseException(date, posBlank);
        }

        // The calendar may be a shared cached instance, so clear() must come first. Without it,
        // fields from an earlier parse, such as milliseconds, would leak into this result.
        GregorianCalendar gc = getCalendar();
        gc.clear();
        gc.setTimeZone(TIMEZONE_UTC);
        gc.set(year, month, day, hours24, minutes, seconds);
        // clear() already zeroed the milliseconds, so skipping a zero value changes nothing.
        if (millis > 0) {
            gc.set(Calendar.MILLISECOND, millis);
        }

        return gc.getTime();
    }

    /**
     * When the calendar cache is registered, every call returns the same GregorianCalendar
     * instance, so callers must reset all fields they rely on. Without a cache, each call gets a
     * fresh instance.
     */
    private static GregorianCalendar getCalendar()
    {
        @SuppressWarnings("unchecked")
        Ref<Object> cache = (Ref<Object>) TempCacheRegistry.getInstance().getCache(CALENDAR_CACHE);
        if (cache != null) {
            Object value = cache.getValue();
            if (value == null) {
                value = new GregorianCalendar();
                cache.setValue(value);
            }
            return (GregorianCalendar) value;
        } else { // no cache registered
            return new GregorianCalendar();
        }
    }

    /**
     * Converts a Date to a ISO8601-Date-String.
     * 
     * @param pDate
     *           the date to convert.
     * @return the string which represents the given date in a ISO8601-formatted String.
     */
    public static String convertToISO8601String(final Date pDate)
    {
        if (pDate == null) {
            return null;
        }

        // dateTimeNoMillis drops the milliseconds. A Date converted here and parsed back loses its
        // sub-second part. The offset written is that of the DateTime, which uses the default time
        // zone.
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
        try {
            DateTime dt = new DateTime(pDate);
            return dt.toString(parser);
        } catch (Exception e) {
            Log.logException("", e);
            return null;
        }
    }

    /**
     * Converts as ISO8601-Date-String to a Date
     * 
     * @param pString
     *           the string to parse to a date.
     * @return the date which the specified string represents.
     */
    public static Date convertFromISO8601String(final String pString)
    {
        if (pString == null || pString.isEmpty()) {
            return null;
        }

        DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
        // Any parse failure is swallowed and reported as null, the same result as for null or
        // empty input.
        try {
            DateTime dt = parser.parseDateTime(pString);
            return dt.toDate();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Read index of child in composite parent relation.
     * 
     * @param child
     *           the child whose index shall be read
     * @return the index of the child in the parent's collection, or -1 if no parent exists or the value is no list
     */
    public static int getIndexOfChildInParentCompositeRelation(MDFObject child)
    {
        MDFObject parent = child.refImmediateComposite();

        if (parent != null) {
            Object value = parent.mdfGetValue(child.mdfGetImmediateCompositeAttribute());
            if (value instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<MDFObject> list = (List<MDFObject>) value;
                // indexOf also yields -1 when the child is not found in the list.
                return list.indexOf(child);
            }
        }

        return -1;
    }

    /**
     * Filters the given collection so that only one element per container type remains.
     * 
     * @param collectionToFilter
     *           the elements to filter
     * @return the first element found for each container type
     */
    public static <T extends MDFObject> Set<T> filterMultipleReusesFromCollection(Collection<T> collectionToFilter)
    {
        // The result is a HashSet, so the order of the input is not kept. Which element "wins" for
        // a container type depends on the iteration order of the given collection. A null
        // container type counts as one key like any other.
        Set<T> filteredElements = new HashSet<T>();
        Set<MContainerType<?>> allreadyUsedContainerTypes = new HashSet<MContainerType<?>>();
        for (T mdfObject : collectionToFilter) {
            MContainerType<?> containerType = mdfObject.mdfGetMDFContainer().mdfGetContainerType();
            // Check, if container is not already used in filteredElements
            if (allreadyUsedContainerTypes.add(containerType)) {
                filteredElements.add(mdfObject);
            }
        }
        return filteredElements;
    }

    /**
     * Retrieve an MDFObject from outermost Package based on the object uuid.
     * 
     * @param uuid
     *           the uuid (version or reuse)
     * @param outermostPackage
     *           the outermost package
     * @return the MDFObject whose uuid equals the parameter, if it exists, and in general the first reuse.
     */
    public static MDFObject getMDFObjectByContainerAndTypeUUID(String uuid, MDFOutermostPackage outermostPackage)
    {
        // A direct UUID lookup is tried first. Only if it fails is the object searched by object
        // UUID among the contents of the reused container named by the context UUID. The result is
        // null when neither finds it.
        MDFObject result = outermostPackage.getElementByUUID(uuid);
        if (result == null) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            MContainerInstance<?> containerInstance = outermostPackage.getReusedContainerByUUID(composedUUID
                    .getContextUUID());
            if (containerInstance != null) {
                Collection<MDFObject> contained = containerInstance.mdfGetContained();
                // find if object is in a collection
                if (composedUUID.getObjectUUID() != null) {
                    for (MDFObject mdfObject : contained) {
                        ComposedUUID containedUUID = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
                        if (composedUUID.getObjectUUID().equals(containedUUID.getObjectUUID())) {
                            return mdfObject;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Ignores the old revision and always restarts at "0"; it is used when a branch is newly
     * assigned.
     */
    private static final MDFObject.IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR = new MDFObject.IRevisionIncrementor() {
        @Override
        public String incrementRevision(String oldRevision)
        {
            return "0"; //$NON-NLS-1$
        }
    };

    /**
     * Create initial branch and revision for a given (new) artifact. Initial branch is the object UUID of the
     * artifact. Initial revision is "0".
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     * @return status of the operation, see the IStatus interface. The returned status severity is:
     *         <ul>
     *         <li>OK if the branch and revison was written</li>
     *         <li>CANCEL status if the object was null, or was no revisioned object</li>
     *         <li>WARNING status if the object already had branch and revision</li>
     *         </ul>
     */
    public static final IStatus createInitialRevisionAndVariant(MDFObject artifact)
    {
        return createInitialRevisionAndVariant(artifact, "-"); //$NON-NLS-1$
    }

    /**
     * Create initial branch and revision for a given (new) artifact. Initial branch is the object UUID of the
     * artifact. Initial revision is "0".
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     * @param branchName
     *           The display name registered for the new branch. For the default "-", a new artifact takes the name
     *           of its parent's branch, if one is known.
     * @return status of the operation, see the IStatus interface. The returned status severity is:
     *         <ul>
     *         <li>OK if the branch and revison was written</li>
     *         <li>CANCEL status if the object was null, or was not a revisioned object</li>
     *         <li>WARNING status if the object already had branch and revision</li>
     *         </ul>
     */

    public static final IStatus createInitialRevisionAndVariant(MDFObject artifact, String branchName)
    {
        String theBranchName = branchName;

        IStatus checkStatus = checkArtifactForInitialRevisionAndVariant(artifact);

        if (!checkStatus.isOK()) {
            // WARNING means branch and revision already exist. Nothing is morphed; only the UUIDs
            // of the contained objects are refreshed. A CANCEL status is returned untouched.
            if (checkStatus.getSeverity() == IStatus.WARNING) {
                // branch and revision already exist: refresh the UUIDs of the contained objects
                for (MDFObject contained : artifact.mdfGetMDFContainer().mdfGetContained()) {
                    ((MDFObjectImpl) contained).mdfUpdateUUIDForContainer();
                }

                return checkStatus;
            } else {
                return checkStatus;
            }
        }

        // a new artifact with the default branch name takes over the name of its parent's branch
        MDFObject parent = artifact.refImmediateComposite();
        // The parent's branch name is taken only for a new object with the default name "-", and
        // only if that name is known and not itself "-".
        if ((parent != null) && "-".equals(theBranchName)
                && (artifact.refIsNewObject())) { //$NON-NLS-1$
            String branchId = parent.mdfGetBranch();
            if (branchId != null) {
                String newBranchName = artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap()
                        .get(branchId);
                if ((newBranchName != null) && !("-".equals(newBranchName))) { //$NON-NLS-1$
                    theBranchName = newBranchName;
                }
            }
        }

        // the object UUID becomes the initial branch
        String uuid = artifact.getUUID();
        // The initial branch is the artifact's own object UUID, so every branch created here is
        // unique to its artifact.
        String objectUUID = ComposedUUIDParser.extractObjectUUID(uuid);

        String branch = objectUUID;

        // register branch name for this new branch
        artifact.mdfGetOutermostPackage().addBranchUuid2Name(branch, theBranchName);

        // keeps an existing revision, otherwise starts with "0"
        MDFObject.IRevisionIncrementor revisionIncrementor = new MDFObject.IRevisionIncrementor() {
            @Override
            public String incrementRevision(String oldRevision)
            {
                if ((oldRevision == null) || (oldRevision.equals(""))) {
                    return "0"; //$NON-NLS-1$
                }
                return oldRevision;
            }

        };
        artifact.mdfMorphToRevisionBranch(revisionIncrementor, branch, true, false);
        return Status.OK_STATUS;
    }

    /**
     * Create initial revision for a given (new) artifact.
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     */
    public static final IStatus createInitialRevision(MDFObject artifact)
    {
        // Only in case of reusable container support
        if (artifact.mdfGetOutermostPackage().hasReusableContainerSupport()) {
            // Only a container root with no revision yet is morphed; in every case the status
            // returned is OK.
            if (artifact.mdfIsMDFContainerRoot()) {
                ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
                if (composedUUID.getRevision() == null) {
                    artifact.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, null, true, false);

                }
            }
        }

        return Status.OK_STATUS;
    }

    /**
     * Set initial branch and revision for a given (new) artifact.
     * 
     * @param artifact
     *           The mdf artifact to be changed.
     * @param branchUUID
     *           The UUID of the branch to set.
     * @return status of the operation, see the IStatus interface. The returned status severity is:
     *         <ul>
     *         <li>OK if the branch and revison was written</li>
     *         <li>CANCEL status if the object was null, or was not a revisioned object</li>
     *         <li>WARNING status if the object already had branch and revision</li>
     *         </ul>
     */
    public static final IStatus setInitialRevisionAndVariant(MDFObject artifact, String branchUUID)
    {
        // Unlike createInitialRevisionAndVariant, a WARNING is returned without refreshing
        // contained UUIDs.
        IStatus checkStatus = checkArtifactForInitialRevisionAndVariant(artifact);
        if (!checkStatus.isOK()) {
            return checkStatus;
        }

        // The revision always restarts at "0" here.
        artifact.mdfMorphToRevisionBranch(NEW_BRANCH_REVISION_INCREMENTOR, branchUUID, true, false);
        return Status.OK_STATUS;
    }

    /**
     * CANCEL means null artifact, null UUID or not a container root. WARNING needs a non-empty
     * revision and a branch; a revision with no branch still passes as OK.
     */
    private static IStatus checkArtifactForInitialRevisionAndVariant(MDFObject artifact)
    {
        if ((artifact == null) || (artifact.getUUID() == null)) {
            return Status.CANCEL_STATUS;
        }

        if (!artifact.mdfIsMDFContainerRoot()) {
            return Status.CANCEL_STATUS;
        }

        ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
        // an empty revision counts as missing
        if ((parsedUUID.getRevision() != null) && !(parsedUUID.getRevision().isEmpty())
                && (parsedUUID.getBranchUUID() != null)) {
            return new Status(IStatus.WARNING, "unknown", "initial branch and revision existing"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return Status.OK_STATUS;
    }

    /**
     * Returns a list of all elements, that are context freezing points in the subtree of this given mdfObject.
     * 
     * @param parent
     *           The parent object of the subtree.
     * @return List of elements, that are context freezing points.
     */
    public static List<MDFObject> getCheckedOutContextFreezingPointChildren(MDFObject parent)
    {
        // get all children
        List<MDFObject> children = new ArrayList<MDFObject>();
        getAllChildrenRecursive(parent, children);

        // get all context freezing points
        List<MDFObject> contextFreezingPointChildren = new ArrayList<MDFObject>();
        for (MDFObject mdfObject : children) {
            if (mdfObject.mdfIsContextFreezingPoint()) {
                contextFreezingPointChildren.add(mdfObject);
            }
        }
        return contextFreezingPointChildren;
    }

    /**
     * Returns the parent context freezing point element of this element.
     * 
     * @param child
     *           The child object.
     * @return The parent context freezing point. <tt>null</tt>, if no such parent exists.
     */
    public static MDFObject getContextFreezingPointParent(MDFObject child)
    {
        // get parent element
        MDFObject parent = child.refImmediateComposite();
        // Walks up the composite chain and returns the nearest freezing point above the element.
        while (parent != null) {
            if (parent.mdfIsContextFreezingPoint()) {
                return parent;
            } else {
                parent = parent.refImmediateComposite();
            }
        }
        return null;
    }

    /**
     * Sets the context freezing value of all checked out context freezing point children of the given element.
     * 
     * @param parent
     *           The context freezing point element.
     * @param contextFreezingValue
     *           The context freezing value for the context freezing point children.
     */
    public static void setChildrenContextFreezingPoint(MDFObject parent, boolean contextFreezingValue)
    {
        for (MDFObject contextFreezingPointChild : getCheckedOutContextFreezingPointChildren(parent)) {
            if (contextFreezingPointChild.mdfIsCheckedOut()) {
                contextFreezingPointChild.mdfSetContextFreezingPoint(contextFreezingValue);
            }
        }
    }

    /**
     * Checks, whether attribute changes in this element are allowed with respect to it's parent context freezing
     * points.
     * 
     * @param mdfObject
     *           the element to check with.
     * @param attribute
     *           the attribute to be changed.
     * @return Whether the attribute changes are allowed.
     */
    public static boolean areContextAttributeChangeable(MDFObject mdfObject, String attribute)
    {
        // A freezing-point attribute of an element that is not checked out is never changeable.
        // Otherwise the nearest freezing-point ancestor's checkout decides, and without one the
        // element's own checkout decides.
        if (mdfObject.mdfIsContextFreezingPointAttribute(attribute)) {
            if (mdfObject.mdfIsCheckedOut()) {
                // depends on parent context freezing points
            } else {
                return false;
            }
        }
        MDFObject contextFreezingPointParent = getContextFreezingPointParent(mdfObject);
        if (contextFreezingPointParent != null) {
            return contextFreezingPointParent.mdfIsCheckedOut();
        } else {
            return mdfObject.mdfIsCheckedOut();
        }
    }

	/**
	 * Releases the object from all reuses.<br>
	 * If handleChildContainers is set to true then all child containers get released as well.<br>
	 * @param mdfObject
	 * @param handleChildContainers
	 */
	public static void releaseObjectFromReuses(MDFObject mdfObject, boolean handleChildContainers) {
		// The previous undo flag set is saved before flag 32 is added, so the finally block can
		// restore it exactly, even after the early return or an exception. Each recursive call
		// saves and restores its own value.
		int objectStatusFlagConsideredForUndo = ((MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage()).getObjectStatusFlagConsideredForUndo();
		((MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage()).addObjectStatusFlagConsideredForUndo(GMDObject.FLAG_CHECKED_OUT);
		try {
			// if it's not re-used then we have nothing to do
			if (!isReUsed(mdfObject)) {
				return;
			}
			if (handleChildContainers) {
				{ // release all children
					Collection<MContainer<?>> childContainers = mdfObject.mdfGetMDFContainer().mdfGetChildContainer();
					for (MContainer<?> childContainer : childContainers) {
						// Child containers are released first, each through its own root object,
						// so that nested reuses get their own container types before this one is
						// split off.
						releaseObjectFromReuses(childContainer.mdfGetRoot(), true);
					}
				}
			}
			MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
			MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
			MContainerType<?> oldContainerType = mdfContainer.mdfGetContainerType();
			MContainerType<?> newContainerType = oldContainerType.clone();
			// Only a branched container type gets a fresh branch id with revision "0". An
			// unbranched type keeps a null branch and its revision.
			if (oldContainerType.mdfGetBranch() != null) {
				newContainerType.mdfSetBranch(UUIDFactory.createUUID());
				newContainerType.mdfSetRevision("0");
				// implicitly create the branch
				outermostPackage.addBranchUuid2Name(newContainerType.mdfGetBranch(), "-");
			}
			String newObjectUUID = UUIDFactory.createUUID();
			// This must come after the branch and revision are set, because the composed UUID
			// takes them from the new container type.
			ComposedUUID composedUUID = new ComposedUUID(null, newObjectUUID, true, newContainerType.mdfGetRevision(), newContainerType.mdfGetBranch(), -1);
			newContainerType.setUUID(composedUUID.toString());
			// The reuses are collected before any container is moved, so this set still reflects
			// the old container type. The same set drives both loops below.
			Set<MDFObject> reUsesOfObjectSameContext = MDFObjectUtil.getReUsesOfObject(mdfObject, true, true);
			for (MDFObject reuseInSameContext : reUsesOfObjectSameContext) {
				// move from old container type to the new one
				MContainerInstance<?> containerInstance = (MContainerInstance<?>) reuseInSameContext.mdfGetMDFContainer();
				// Each instance leaves the package's reused-container registry and the old type
				// before it joins the new type, so it never belongs to both types.
				outermostPackage.removeReusedContainer(containerInstance);
				((MContainerTypeImpl) oldContainerType).mdfRemoveInstance(containerInstance);
				newContainerType.mdfAddInstance(containerInstance);
			}
			// add this new container-type as reusable
			outermostPackage.addReusableContainer(newContainerType);
			// update the uuid to the new one for all objects in this container
			// we are updating from the containers in reUsesOfObjectSameContext, so that we don't update any objects that have
			// a new container-type from somewhere else again
			for (MDFObject reuseInSameContext : reUsesOfObjectSameContext) {
				((MDFObjectImpl) reuseInSameContext).mdfUpdateUUIDForContainer(true);
				// finally set all objects as dirty
				for (MDFObject contained : reuseInSameContext.mdfGetMDFContainer().mdfGetContained()) {
					contained.setCheckoutStatus(true);
				}
			}
		}
		finally {
			((MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage()).setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);
		}
	}

	/**
	 * @param parentToCheck
	 * @param childToCheck if parentToCheck == childToCheck then true is returned
	 * @return whether the parentToCheck is on a path up (towards the root) of the childToCheck
	 */
	public static boolean isOnPathToRoot(final MDFObject parentToCheck, final MDFObject childToCheck) { 
		// The walk starts at childToCheck itself and compares by identity. An object is therefore
		// on its own path to root.
		for (MDFObject immediateComposite = childToCheck; immediateComposite != null; immediateComposite = immediateComposite.refImmediateComposite()) {
			if (immediateComposite == parentToCheck) { 
				return true;
			} 
		}
		return false;
	}

	/**
	 * The list runs from the immediate composite up to the root. The object itself is not
	 * included, and a root object gives an empty list.
	 */
	public static List<MDFObject> getAllParentsStableOrder(MDFObject object) {
		List<MDFObject> thisParents = new ArrayList<MDFObject>();
		for (MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			thisParents.add(parentObject);
		}
		return thisParents;
	}

	/**
	 * Same walk as getAllParentsStableOrder, but the set drops the order.
	 */
	public static Set<MDFObject> getAllParents(MDFObject object) {
		Set<MDFObject> thisParents = new HashSet<MDFObject>();
		for (MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			thisParents.add(parentObject);
		}
		return thisParents;
	}

	/**
	 * A null argument gives null. A non-null argument must be an MDFObject, or the cast throws
	 * ClassCastException.
	 */
	public static <T_RefObject extends RefObject> Class<? extends T_RefObject> getInterfaceClass(T_RefObject refObject) {
		if (refObject == null) {
			return null;
		}
		return (Class<? extends T_RefObject>) ((MDFObject) refObject).mdfGetInterfaceClass();
	}

	/**
	 * @deprecated use {@link #getObjectByVersionLessUUID(MDFOutermostPackage, String)} instead
	 * @param uuid
	 * @param outermost
	 * @return
	 */
	@Deprecated
	public static MDFObject getElementByUUIDWithoutRevision(final String uuid, final MDFOutermostPackage outermost) {
		return getObjectByVersionLessUUID(outermost, uuid);
	}

	/**
	 * The key true collects core artefacts, and the key false collects boundary artefacts, that
	 * have an ancestor inside the reuse unit. A key is absent when nothing matched, and the map is
	 * empty when neither matched.
	 */
	public static Map<Boolean, List<RefObject>> getChildrenReferencedInReuseUnit(MDFReuseUnit reuseUnit) {
		Map<Boolean, List<RefObject>> result = new HashMap<Boolean, List<RefObject>>();
		Collection<MDFObject> coreArtefacts = reuseUnit.mdfGetReuseUnitCore();
		Collection<MDFObject> boundaryArtefacts = reuseUnit.mdfGetReuseUnitBoundary();
		getChildrenReferencedInReuseUnit(result, coreArtefacts, boundaryArtefacts, true);
		getChildrenReferencedInReuseUnit(result, boundaryArtefacts, coreArtefacts, false);

		return result;
	}

	private static void getChildrenReferencedInReuseUnit(
			Map<Boolean, List<RefObject>> result, Collection<MDFObject> iterationArtefacts, Collection<MDFObject> otherArtefacts, boolean isCore) {
		for (MDFObject coreArtefact : iterationArtefacts) {
			Set<MDFObject> allParents = MDFObjectUtil.getAllParents(coreArtefact);
			for (MDFObject mdfObject : allParents) {
				// An artefact is added once for each ancestor that matches, so it can appear more
				// than once in its list.
				if (iterationArtefacts.contains(mdfObject) || otherArtefacts.contains(mdfObject)) {
					List<RefObject> list = result.get(isCore);
					if (null == list) {
						list = new ArrayList<RefObject>();
						result.put(isCore, list);
					}
					list.add(coreArtefact);
				}
			}
		}
	}

	public static Set<String> getXmiIdFromObjects(Collection<? extends RefObject> objects) {
		// The capacity is sized for the default load factor 0.75. For example, 30 objects give
		// 30*4/3+1 = 41, which is above 30/0.75 = 40, so no rehash occurs. Removed objects are
		// skipped, and equal XMI IDs collapse into one entry.
		Set<String> result = new HashSet<String>((objects.size() * 4) / 3 + 1); // initial size to ensure that no rehashing will take place
		for (RefObject object : objects) {
			if (object.refIsRemoved()) {
				continue;
			}
			result.add(object.getXMIID());
		}
		return result;
	}

	/**
	 * Tells whether the passed mdfObject can be added as a reusable child to this parent.
	 * @param parent must not be null!
	 * @param potentialChild must not be null!
	 * @return
	 */
	public static boolean isReusableChild(MDFObject parent, MDFObject potentialChild) {
		// Any GIllegalModelAccessException from the hierarchy check is turned into false. Other
		// exceptions still propagate.
		try {
			parent.checkForReuseInHierarchy(potentialChild);
			return true;
		}
		catch (GIllegalModelAccessException e) {
			return false;
		}
	}

	/**
	 * @param object1 must not be null
	 * @param object2 must not be null
	 * @return whether the two objects are in different containers of the same container type
	 */
	public static boolean isReuse(final MDFObject object1, final MDFObject object2) {
		MContainer<?> object1Container = object1.mdfGetMDFContainer();
		if (object1Container == null) {
			return false;
		}
		MContainer<?> object2Container = object2.mdfGetMDFContainer();
		if (object2Container == null) {
			return false;
		}
		// The same container is not a reuse of itself. Two distinct containers count as reuses
		// only when their container types are equal.
		if (!(object1Container != object2Container && ObjectUtils.equalsSafely(object1Container.mdfGetContainerType(), object2Container.mdfGetContainerType()))) {
			return false;
		}
		return true;
	}

	public static boolean isParent(MDFObject parent, MDFObject child) {
		int parentChildHierarchyDifference = getParentChildHierarchyDifference(parent, child);
		// getParentChildHierarchyDifference never returns 0, so this means parent is a real
		// ancestor. An object is not its own parent.
		if (parentChildHierarchyDifference > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param parent
	 * @param child
	 * @return -1 if parent is not part of the parents of child <br>
	 * otherwise the number of hierarchies between parent and child 
	 */
	public static int getParentChildHierarchyDifference(MDFObject parent, MDFObject child) {
		// The count starts at the immediate composite, so the parent gives 1 and the grandparent
		// gives 2.
		int hierarchy = 0;
		for (MDFObject composite = child.refImmediateComposite(); composite != null; composite = composite.refImmediateComposite()) {
			hierarchy++;
			if (composite == parent) { 
				return hierarchy;
			}
		}
		return -1;
	}
	
	/**
	 * @param <T_Result>
	 * @param child
	 * @param parentType
	 * @return the nearest parent whose interface class is parentType, or null if there is none
	 */
	public static <T_Result extends MDFObject> T_Result getParent(MDFObject child, Class<T_Result> parentType) {
		MDFObject composite;
		// The interface class must equal parentType exactly, so subtypes do not match. When the
		// walk runs out, composite is null and cast(null) returns null.
		for (composite = child.refImmediateComposite(); composite != null; composite = composite.refImmediateComposite()) {
			if ((composite.mdfGetInterfaceClass().equals(parentType))) {
				break;
			}
		} 
		return parentType.cast(composite);
	}
	
	/**
	 * Checks the start reuse-unit and all its children for re-use-units and add them to the collection.
	 * <b>Adds always the start reuse-unit</b>
	 * @param startReuseUnit	
	 * @param allReuseUnits
	 */
	public static void collectAllChildReuseUnits(MDFReuseUnit startReuseUnit, final Collection<MDFReuseUnit> allReuseUnits) { 
		// Pre-order, depth-first: a unit is added before its children. Whether duplicates are kept
		// depends on the collection passed in.
		allReuseUnits.add(startReuseUnit);
		for(MDFReuseUnit childReuseUnit: startReuseUnit.mdfGetContainedReuseUnits()) {
			collectAllChildReuseUnits(childReuseUnit, allReuseUnits);
		}
	}

	public static String[] getEnumValues(EnumerationType enumType) {
		List<String> values = Generifier.cast(String.class, enumType.getLabels());
		return values.toArray(new String[values.size()]);
	}
	
	public static List<Pair<String,String>> getEnumValuesWithNLS(EnumerationType enumType) {
		String [] values = getEnumValues(enumType);
		List<Pair<String,String>> nlsValues = new ArrayList<Pair<String,String>>(values.length);
		for (String value : values) {
			String nlsValue = enumType.refNLSName(value);
			nlsValues.add(new Pair<String, String>(value, nlsValue));
		}
		return nlsValues;
	}

	public static Pair<String, String> getRelationName(
			final RefObject refObjectOne, final RefObject refObjectTwo) {
		// refObjectOne's metaobject must be a MofClass. The first reference whose two ends point
		// at each other wins, and the pair is (referenced end name, exposed end name). If none
		// match, null is returned.
		Collection<Reference> allReferences = getAllReferences((MofClass) refObjectOne.refMetaObject());
		for (Reference reference : allReferences) {
			AssociationEnd referencedEnd = reference.getReferencedEnd();
			AssociationEnd exposedEnd = getExposedEnd(reference, referencedEnd);
			if (exposedEnd != null) {
				String exposedEndName = exposedEnd.getName();
				String referencedEndName = referencedEnd.getName();
				boolean refOneHasRole = refObjectOne.refHasRole(referencedEndName);
				boolean refTwoHasRole = refObjectTwo.refHasRole(exposedEndName);
				if (refOneHasRole && refTwoHasRole) {
					Object refOneGetValue = refObjectOne.refGetValue(referencedEndName);
					// For a multi-valued end, the list is replaced by the matching element, so the
					// equals check below compares objects. If the list does not contain the other
					// object, the list itself stays and the check fails.
					if (refOneGetValue instanceof MDFFeatureListWrapper) {
						for (Object object :  ((MDFFeatureListWrapper) refOneGetValue)) {
							if (object == refObjectTwo) {
								refOneGetValue = object;
								break;
							}
						}
					}
					Object refTwoGetValue = refObjectTwo.refGetValue(exposedEndName);
					if (refTwoGetValue instanceof MDFFeatureListWrapper) {
						for (Object object :  ((MDFFeatureListWrapper) refTwoGetValue)) {
							if (object == refObjectOne) {
								refTwoGetValue = object;
								break;
							}
						}
					}
					if ( (refObjectTwo.equals(refOneGetValue)) && (refObjectOne.equals(refTwoGetValue))) {
						return new Pair<String, String>(referencedEndName, exposedEndName);
					}
				}
			}

		}
		return null; 
	}
	
	public static List<String> getSeparatedRelationNamesAsChain(String relation) {
		if (relation == null) {
			return Collections.emptyList();
		}
		if (relation.indexOf(".") == -1) {
			return Arrays.asList(relation);
		}
		// The dot is quoted so it splits literally and does not act as the regex any-character.
		// For example, "a.b.c" gives [a, b, c], and split drops trailing empty parts, so "a.b."
		// gives [a, b]. The returned list has a fixed size.
		String[] splittedRelations = relation.split(Pattern.quote("."));
		return Arrays.asList(splittedRelations);
	}

	public static AssociationEnd getExposedEnd(Reference ref, AssociationEnd referenceEnd) {
		// The referenced end's container must be an Association. The first remaining end is
		// returned, and if referenceEnd is the only end, get(0) throws IndexOutOfBoundsException.
		Association assoc = (Association) referenceEnd.getContainer();
		List<AssociationEnd> assocEnds = new LinkedList<AssociationEnd>();
		addContentsOfType(assoc.getContents(), AssociationEnd.class, assocEnds);
		assocEnds.remove(referenceEnd);
		return assocEnds.get(0);
	}

	public static void addContentsOfType(Collection<Object> sourceCollection, Class type, Collection targetCollection) {
		addContentsOfType(sourceCollection, new Class[]{type}, targetCollection);
	}

	public static void addContentsOfType(Collection sourceCollection, Class[] types,
			Collection targetCollection) {
		for (Iterator iter = sourceCollection.iterator(); iter.hasNext();) {
			Object sourceObject = iter.next();
			// An object that matches several types is added once for each matching type.
			for (Class type : types) {
				if (type.isInstance(sourceObject)) {
					targetCollection.add(sourceObject);
				}
			} 
		}  
	}

	public static boolean isReusedInSameContext(MDFObject thisObject, MDFObject otherObject) {
		Map<String,MDFObject> thisParents = new HashMap<String,MDFObject>();
		MDFObject parentObject;
		// thisObject and all of its ancestors are indexed by version ID. The first ancestor of
		// otherObject (itself included) that shares a version ID decides the result. It is the
		// same context only if that is the identical instance. When no version ID is shared, the
		// result is true.
		for (parentObject = thisObject; parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			thisParents.put(parentObject.mdfGetVersionID(),parentObject);
		}
		for (parentObject = otherObject; parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			if (thisParents.containsKey(parentObject.mdfGetVersionID())) {
				if (thisParents.get(parentObject.mdfGetVersionID()) == parentObject) {
					return true;
				}
				return false;
			}
		}
		return true;
	}


	/**
	 * 
	 * @param mdfObject
	 * @return whether the branch of the object and all objects that are in the same context can be changed
	 * <br> used for renaming, copying or moving MDFArtefacts
	 */
	public static boolean isRenameOfBranchAllowed(MDFObject mdfObject) {
		// The object and every one of its reuses must each allow a branch rename.
		boolean isBranchRenameAllowed = allowRenameBranch(mdfObject);
		if (isBranchRenameAllowed) {
			if (isReUsed(mdfObject)) {
				for (MDFObject reuse : getReUsesOfObject(mdfObject,false)) {
					if (!allowRenameBranch(reuse)) {
						isBranchRenameAllowed = false;
						break;
					}
				}
			}
		}
		return isBranchRenameAllowed;
	}

	private static boolean allowRenameBranch(MDFObject mdfObject) {
		final boolean branchIdIsValid = mdfObject.mdfGetBranch() != null && mdfObject.mdfGetBranch().length() > 0;
		final boolean isValidRevision = "0".equals(mdfObject.mdfGetRevision());
		final boolean isRecreatedLocally = mdfObject instanceof GMDObject && ((GMDObject) mdfObject).isRecreatedLocally();
		final boolean isNewObject = mdfObject.refIsNewObject();
		final boolean isNewBranch = mdfObject.isCheckedout() && !mdfObject.mdfIsCheckedOutInDB();
		// All of these must hold: a non-empty branch, revision "0", not recreated locally, and
		// either a new object or checked out without being checked out in the DB.
		if (branchIdIsValid && isValidRevision && !isRecreatedLocally && (isNewObject || isNewBranch)) {
			return true;
		}
		return false;
	}

	public static boolean isTypeOfRole(MDFObject source, String roleName) {
		return source.mdfGetTypeOfRelationNames().contains(roleName);
	}

	public static boolean isOppositeTypeOfRole(MDFObject artifact, String roleName) {
		return artifact.mdfGetOppositeTypeOfRelationNames().contains(roleName);
	}

	public static boolean isComplexType(AssociationEnd associationEnd, MofClass targetClass) {
		// Both tags are needed: TYPE_OF on the association end and COMPLEX_TYPE on the target
		// class.
		if (hasTag(associationEnd.getTag(), MDFTag.TYPE_OF)) {
			return hasTag(targetClass.getTag(), MDFTag.COMPLEX_TYPE);
		}
		return false;
	}

	public static boolean isComplexType(MofClass targetClass) {
		return hasTag(targetClass.getTag(), MDFTag.COMPLEX_TYPE);
	}

	public static boolean isExclusiveLockForParentNeeded(MDFObject parent,
			Collection<? extends RefObject> compositeChildren) {
		boolean fullLockOnParentNeeded = false;
		for (RefObject refObject : compositeChildren) {
			// Children with no composite reference from the parent are ignored. A single-valued
			// (upper 1) reference to any child requires the exclusive lock.
			Reference referenceFromParentToChild = getCompositReferenceFromParentToChild(parent, ((MDFObject) refObject).getClass(), null);
			if (referenceFromParentToChild != null) {
				if (referenceFromParentToChild.getMultiplicity().getUpper() == 1) {
					fullLockOnParentNeeded = true;
				}
			}
		}
		return fullLockOnParentNeeded;
	}

	/**
	 * LRS stands for Local reuse sequence.<br>
	 * This method checks all child of parent for reuse. If there is a sibling that has already the same LRS as
	 * the calling element then we will return a new LRS otherwise just return the LRS of artifact.
	 * @param parent
	 * @param artifact
	 * @return
	 */
	public static int calculateLocalReuseSequenceNumber(MDFObject parent, MDFObject artifact) {
		// The artifact keeps its current LRS unless a sibling container of the same type already
		// uses it. Container types are compared by identity here.
		if (!hasLrsConflict(parent.mdfGetMDFContainer(), artifact.mdfGetMDFContainer())) {
			return artifact.mdfGetMDFContainer().mdfGetLocalReuseSequence();
		}
		// here we do not have the case that we can just reuse the old LRS so we calculate a new one.
		int localReuseSequence = -1;
		for (MContainer<?> childContainer : parent.mdfGetMDFContainer().mdfGetChildContainer()) {
			MContainerType<?> childContainerType = childContainer.mdfGetContainerType();
			if (artifact.mdfGetMDFContainer().mdfGetContainerType() == childContainerType) {
				if (childContainer != artifact.mdfGetMDFContainer()) {
					localReuseSequence = Math.max(childContainer.mdfGetLocalReuseSequence(), localReuseSequence);
				}
			}
		}
		// The new LRS is the highest LRS among same-type sibling containers plus one. For example,
		// siblings holding 0 and 2 give 3.
		localReuseSequence++;
		return localReuseSequence;
	}

	private static boolean hasLrsConflict(MContainer<?> parentContainer, MContainer<?> artifactContainer) {
		int lrsToCheck = artifactContainer.mdfGetLocalReuseSequence();
		for (MContainer<?> childContainer : parentContainer.mdfGetChildContainer()) {
			MContainerType<?> childContainerType = childContainer.mdfGetContainerType();
			if (artifactContainer.mdfGetContainerType() == childContainerType) {
				if (childContainer != artifactContainer) {
					if (childContainer.mdfGetLocalReuseSequence() == lrsToCheck) {
						return true;
					}
				}
			}
		}
		return false;
	}


	public static boolean containsMDFObjectProxies(MDFObject artifact) {
		IDynamicLoadService dynamicLoadService = artifact.mdfGetOutermostPackage().getDB().getDynamicLoadService();
		if (dynamicLoadService != null) {
			// Without a dynamic load service this reports false.
			return dynamicLoadService.anyUnresolvedProxiesBelow(artifact, Integer.MAX_VALUE);
		}
		return false;
	}

	public static boolean canBeAddedAsCompositeChild(MDFObject child, MDFObject parent) {
		Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(child, parent);
		if (! possibleCompositeReferences.isEmpty()) { // there are references possible
			for (Reference possibleCompositeReference : possibleCompositeReferences) {
				if (possibleCompositeReference.getMultiplicity().getUpper() != 1 || !parent.mdfHasChildren(possibleCompositeReference.getName())) { // at least one reference is not full (means '1' but still empty)
					break; // then we need to break here
				}
			}
		}
		// The result depends only on getParentChildReference finding a usable reference.
		if (MDFObjectUtil.getParentChildReference(child, parent) != null) { // if at least one reference of possible composite references is not set 
			return true;
		}
		return false;
	}

	/**
	 * looks if it can select a composite reference to an empty '1' reference or if there are references which are not set to '1'
	 * @param child
	 * @param parent
	 * @return null if there are no possible references or no resolvable not set composite reference
	 */
	public static Reference getParentChildReference(MDFObject child, MDFObject parent) {
		Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(child, parent);
		Reference selectedReference = null;
		if (! possibleCompositeReferences.isEmpty()) { // there are references possible
			// The first usable reference in set iteration order is chosen. That is either a
			// multi-valued reference or a single-valued one that the parent has not filled yet.
			for (Reference possibleCompositeReference : possibleCompositeReferences) {
				int multiplicity = possibleCompositeReference.getMultiplicity().getUpper();
				if (multiplicity != 1) {
					selectedReference = possibleCompositeReference;
					break;
				}
				if (! parent.mdfHasChildren(possibleCompositeReference.getName())) { // if template reference is not set
					selectedReference = possibleCompositeReference;
					break;
				}
			}
		}
		return selectedReference;
	}

	public static boolean isRequiresSharedLockTagEnabled() {
		return !DISABLE_REQUIRES_SHARED_LOCK_TAG;
	}

	public static String getCurrentUserLogin() {
		// This returns the OS account running the JVM, not a model or database user.
		return System.getProperty("user.name");
	}

    /**
     * Gets the names of all the relations <code>instance</code> represents the "typeOf" relation for
     * <code>type</code>.
     * @param instance
     *            Object that represents the "typeOf" relation for the other <code>type</code> parameter.
     * @param type The type that is to be typed.
     * @return Collection of Pairs which represent possible roles. The first String is the role name the
     *         class of the second object has possible value(s) here.
     */
   public static Collection<Pair<String, Class<?>>> getTypeOfRoleNames(MDFObject instance, MDFObject type) {
      Collection<Pair<String, Class<?>>> roles = new ArrayList<Pair<String, Class<?>>>();

      for (String typeOfRelationName : instance.mdfGetTypeOfRelationNames()) {
         Class<?> mdfGetFeatureType = instance.mdfGetFeatureType(typeOfRelationName);

         if (Collection.class.isAssignableFrom(mdfGetFeatureType)) {
            mdfGetFeatureType = instance.mdfGetFeatureElementType(typeOfRelationName);
         }

         if (mdfGetFeatureType.isAssignableFrom(type.getClass())) {
            roles.add(new Pair<String, Class<?>>(typeOfRelationName, mdfGetFeatureType));
         }
      }
      return roles;
   }

   /**
    * Assigns the <code>type</code> parameter (class) as the type for the <code>instance</code>
    * parameter(object). If the <code>typeOfRoleName</code> parameter is <code>null</code>, nothing is
    * assigned and an error is logged.
    * @param instance
    *            Object that represents the "typeOf" relation for the other <code>type</code> parameter.
    * @param type The type that is to be typed.
    * @param typeOfRoleName The role name that is to be set on this <code>instance</code> object.
    */
   public static void assignTypeToInstance(MDFObject instance, MDFObject type, String typeOfRoleName) {
      if (typeOfRoleName != null) {
         Object value = instance.mdfGetValue(typeOfRoleName);

         // A multi-valued role gets type appended only once. A single-valued role is overwritten.
         if (value instanceof Collection<?>) {
            if (!((Collection<?>)value).contains(type)) {
               ((Collection<MDFObject>)value).add(type);
            }
         } else {
            // Init field value
            instance.mdfSetValue(typeOfRoleName, type);
         }
      } else {
         Log.errorMessage("Cannot identify typeOf role name! Instance: {0} Type: {1}", instance.getUUID(),
               type.getUUID());
      }
   }

   public static <T_RefObject extends RefObject> List<T_RefObject> filterCollectionOnType(
         Collection<? extends RefObject> sourceCollection, Class<? extends RefObject> typeClass) {
      // Wraps the single type so both overloads share one filtering path.
      Class[] classes = new Class[] {typeClass};
      return filterCollectionOnType(sourceCollection, classes);
   }

   public static <T_RefObject extends RefObject> List<T_RefObject> filterCollectionOnType(
         Collection<? extends RefObject> sourceCollection, Class<?>[] typeClasses) {
      final List<T_RefObject> filtered = new ArrayList<T_RefObject>();
      addContentsOfType(sourceCollection, typeClasses, filtered);
      return filtered;
   }

   /**
    * Returns null when the meta object found for the classifier is not an MDFClass.
    */
   public static MDFClass getMDFClass(MDFOutermostPackage outermost, Classifier mofClass) {
      Class<? extends MDFClass> classClass = outermost.getXMIReader().getClassClass(getNsURI(mofClass), mofClass.getName());
      MDFBaseObject metaObject = outermost.getMetaObject(classClass);
      if (metaObject instanceof MDFClass) {
         return (MDFClass)metaObject;
      } else {
         return null;
      }
   }

   /**
    * Looks up the class proxy "<interface>Class" via the interface's own class loader. Example:
    * "x.Foo" gives "x.FooClass". If that class cannot be loaded, the repository's proxy for the
    * interface is used.
    */
   public static MDFClass getMDFClass(MDFOutermostPackage repository, Class<? extends MDFObject> interfaceType) {
      ClassLoader classLoader = interfaceType.getClassLoader();
      try {
         Class<?> classClass = classLoader.loadClass(interfaceType.getName() + "Class");
         return (MDFClass)repository.getMetaObject(classClass);
      } catch (ClassNotFoundException e) {
         return repository.getMetaObjectProxyFromInterface(interfaceType);
      }
   }

   /**
    * Tries to find and return the mdf class for the given <code>interfaceType</code>.
    * @param repository
    *            MDF repository
    * @param interfaceType
    *            interface type for which the corresponding mdf class should be returned
    * @return mdf class for the given <code>interfaceType</code>, or <code>null</code>.
    */
   public static MDFClass getMDFClassSafe(MDFOutermostPackage repository, Class<? extends RefClass> interfaceType) {
       MDFClass mdfClass = null;
      if (!isClassInOutermost(repository, interfaceType)) {
         return null;
      }

      ClassLoader classLoader = interfaceType.getClassLoader();
      try {
         Class<?> classClass = classLoader.loadClass(interfaceType.getName());
         return (MDFClass)repository.getMetaObject(classClass);
      } catch (ClassNotFoundException e) {
         // Ignore
      }

      return mdfClass;
   }

   /**
    * Convenience method for obtaining an MDFOutermostPackage from an RefObject.
    * @param someRefObject
    *            An arbitrary RefObject
    * @return the containing MDFOutermostPackage
    */
   public static MDFOutermostPackage getRepository(RefObject someRefObject) {
      return ((MDFObject)someRefObject).mdfGetOutermostPackage();
   }

   /**
    * Searches for a given artifact in a container and its child containers.
    * @param container
    *            the container to search in
    * @param artifactToFind
    *            the artifact whose typeUUID is searched for
    * @return an instance matching the given typeUUID in a container
    *
    */
   public static MDFObject findReuseInContainer(MContainer<?> container, MDFObject artifactToFind) {
      MDFObject mdfObject = container.mdfGetElementByTypeUUID(artifactToFind.mdfGetTypeUUID());

      // if an instance is found in the current container, it is returned
      if (mdfObject != null) {
         return mdfObject;
      } else { // otherwise, search in all child containers
         Collection<MContainer<?>> childContainer = container.mdfGetChildContainer();
         for (MContainer<?> child : childContainer) {
            MDFObject objectinChildContainer = findReuseInContainer(child, artifactToFind);

            if (objectinChildContainer != null) {
               return objectinChildContainer;
            }
         }
         return null;
      }
   }

   /**
    * For a given rolename from a MDFFeatured class, return the qualified rolename (MDFFeatured.RoleName)
    *
    * @param sourceClass
    *           Class, from which we need the qualified Rolename
    * @param roleName
    *           Name of the Role we are searching for
    * @return Fully qualified rolename (MDFFeatured.RoleName)
    */
   public static String getFullyQualifiedRolenameForMDFFeatured(MDFFeatured sourceClass, String roleName) {
      MofClass mofClass = (MofClass)sourceClass.refMetaObject();
      String className = mofClass.getName();
      int lastDotPos = className.lastIndexOf('.');

      if(lastDotPos > -1){
         return className.substring( lastDotPos + 1) +  "." + shortenName(roleName) ;
      }

      return className + "." + shortenName(roleName) ;
   }

   /**
    * A lookup failure is logged and yields an empty immutable set. The other path returns a
    * mutable HashSet, so callers must not rely on being able to modify the result.
    */
   public static Set<Attribute> getAllRichTextAttribtues(String className, IMDFModelBridge<?, ?, ?> modelBridge) {
      MofClass mofClass = null;
      try {
         mofClass = getMetaObject(className, modelBridge);
      } catch (Exception e) {
         Log.logExceptionSilent("Couldn't find MofClass for object class name: " + className, e);
      }

      if (mofClass != null)
         return getAllRichTextAttribtues(mofClass);
      else
         return Collections.emptySet();
   }

   public static Set<Attribute> getAllRichTextAttribtues(MofClass mofClass) {
      Set<Attribute> richTextAttributes = new HashSet<Attribute>();

      if (mofClass != null) {
         Set<Attribute> attributes = getAllAttributes(mofClass);

         for (Attribute attribute : attributes) {
            Classifier classifier = attribute.getType();
            // Attributes are selected by the simple name of their type only, whatever its package.
            if ("RichText".equals(classifier.getName())) {
               richTextAttributes.add(attribute);
            }
         }

         return richTextAttributes;
      }
      else
         return richTextAttributes;
   }

   public static Set<String> getAllRichTextAttribtuesNames(MofClass mofClass) {
      Set<String> richTextAttributes = new HashSet<String>();

      if (mofClass != null) {
         Set<Attribute> attributes = getAllAttributes(mofClass);

         for (Attribute attribute : attributes) {
            Classifier classifier = attribute.getType();
            if ("RichText".equals(classifier.getName())) {
               richTextAttributes.add(attribute.getName());
            }
         }

         return richTextAttributes;
      }
      else
         return richTextAttributes;
   }

   /**
    * A multi-valued reference gets child appended without checking for an existing entry. A
    * single-valued reference is replaced.
    */
   public static void addChild(MDFObject parent, MDFObject child, String referenceName) {
      Object oldValue = parent.refGetValue(referenceName);
      if (oldValue instanceof Collection<?>) {
         Collection<RefObject> col = (Collection<RefObject>)oldValue;
         col.add(child);
      } else {
         parent.refSetValue(referenceName, child);
      }
   }

   /**
    * Registers a name for the given branch. For a new artifact with a parent, the name is taken from
    * the branch of the parent if that branch has a name; otherwise "-" is used.
    *
    * @param artifact
    *           a <code>MDFObject</code> whose branch name is to be created
    *
    * @param branchUUID
    *           a persisted branch uuid from <code>artifact</code>
    */
   public static void createBranchName(final MDFObject artifact, final String branchUUID) {
      createBranchName(artifact, branchUUID, false);
   }

   public static void createBranchName(final MDFObject artifact, final String branchUUID,
         final boolean searchCreatedParentsRecursive) {
      MDFObject parent = artifact.refImmediateComposite();
      String theBranchName = "-";

      if (null != parent && artifact.refIsNewObject()) {

         // Try to find a name for this branch starting from persistent parent branch
         String branchId = parent.mdfGetBranch();
         if (null != branchId) {

            String newBranchName = artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(
                  branchId);

            // Try to find a name for this branch in created artifacts
            if (null == newBranchName && searchCreatedParentsRecursive) {

               // Start from the immediate parent !
               createBranchName(parent, branchId, true);
               newBranchName = artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(branchId);
            }

            // A "-" found for the parent is not inherited, so the artifact keeps "-".
            if (null != newBranchName && !"-".equals(newBranchName)) {
               theBranchName = newBranchName;
            }
         }

      }

      // Set the branch name
      artifact.mdfGetOutermostPackage().addBranchUuid2Name(branchUUID, theBranchName);

   }

   /**
    * Create and return a Set containing all {@link MDFObject} that are required to be included in a checkout
    * operation in order to checkout {@code mdfObject}, as determined by the instance-of relation and types.
    * @param mdfObject The object to be checked out.
    * @return Set containing all {@link MDFObject} that are required for checkout, not including 'mdfObject'.
    */
   public static Set<MDFObject> collectInstanceOfOrRequiredCheckout(MDFObject mdfObject) {
      HashSet<MDFObject> result = new HashSet<MDFObject>();
      collectInstanceOfOrRequiredCheckout(mdfObject, result);
      return result;
   }

   /**
    * Add all {@link MDFObject}s that are not checked out and are referenced by {@code mdfObject} through
    * type-of or requires-checkin relations to the Set 'objectsToCheckout'.
    * @param mdfObject mdfObject to inspect.
    * @param objectsToCheckout Set of objects, each of which should be considered for checkout.
    */
   public static void collectInstanceOfOrRequiredCheckout(MDFObject mdfObject, Set<MDFObject> objectsToCheckout) {
      Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(mdfObject);

      // Collected separately and added to 'objectsToCheckout' at the end.
      Set<MDFObject> instancesToCheckout = new HashSet<MDFObject>();

      for (Pair<AssociationEnd, AssociationEnd> ends : associationEnds) {
         AssociationEnd associationEnd = ends.getValue2();

         List<Tag> tags = Generifier.cast(ends.getValue1().getTag());
         for (Tag tag : tags) {
            String tagId = tag.getTagId();

            // Both 'type_of' and 'requires_checkin' tags are followed.
            if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {

               // A removed object contributes nothing, whichever tags its ends carry.
               if (mdfObject.refIsRemoved()) {
                  continue; // no values are read from a removed object
               }

               Object referencedElement = mdfObject.mdfGetValue(associationEnd.getName());
               if (referencedElement instanceof MDFObject && !MDFObjectUtil.isCheckedOut((MDFObject) referencedElement)) {
                  instancesToCheckout.add( (MDFObject)referencedElement );
                  // Ends once a value is found for this end, so an end tagged both type_of and
                  // requires_checkin is read once. A null value breaks out of neither branch and
                  // is skipped.
                  break;
               }
               else if (referencedElement instanceof Collection<?>) {
                  Collection<?> referencedElements = (Collection<?>) referencedElement;
                  for (Object object : referencedElements) {
                     if (object instanceof MDFObject) {
                        if (!MDFObjectUtil.isCheckedOut((MDFObject) object)) {
                           instancesToCheckout.add((MDFObject) object);
                        }
                     }
                  }
                  break;
               }
            }
         }
      }

      objectsToCheckout.addAll(instancesToCheckout );
   }

   /**
    * Create and return a Set containing all {@link MDFObject}s that are (re)used in
    * type-of and requires-checkin relations from the specified {@code mdfObject}.
    * @param mdfObject
    * @return Set containing all MDFObjects that are (re)used or instantiated by {@code mdfObject}.
    */
   public static Set<MDFObject> collectTypeOfInstances(MDFObject mdfObject) {
      Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(mdfObject);

      Set<MDFObject> result = new HashSet<MDFObject>();

      for (Pair<AssociationEnd, AssociationEnd> ends : associationEnds) {
         AssociationEnd associationEnd = ends.getValue2();

         List<Tag> tags = Generifier.cast(ends.getValue1().getTag());
         for (Tag tag : tags) {
            String tagId = tag.getTagId();

            // Both 'type_of' and 'requires_checkin' tags are followed.
            if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {

               if (mdfObject.refIsRemoved()) {
                  continue; // no values are read from a removed object
               }

               Object referencedElement = mdfObject.mdfGetValue(associationEnd.getName());
               if (referencedElement instanceof MDFObject) {
                  result.add((MDFObject) referencedElement);
                  break;
               }
               else if (referencedElement instanceof Collection<?>) {
                  Collection<?> referencedElements = (Collection<?>) referencedElement;
                  for (Object object : referencedElements) {
                     if (object instanceof MDFObject) {
                        result.add((MDFObject) object);
                     }
                  }
                  break;
               }
            }
         }
      }

      return result;
   }

   /**
    * Returns true, if the added {@link MDFObject} is an invisible (re-)use of an existing object.<br>
    * The parent context is checked first; otherwise the reuses of the added object in the same
    * context are checked for missing read access.
    *
    * @param addedMDFObject
    *           the object added to its composite
    * @return <code>true</code>, if a new, not visible, reuse of the added parent context occurs;
    *         otherwise <code>false</code>
    */
   public static boolean hasInvisibleContextReuse(MDFObject addedMDFObject) {
      if (!addedMDFObject.mdfGetOutermostPackage().isRightsManagementActive()) {
         return false;
      }

      MDFObject parent = addedMDFObject.refImmediateComposite();
      if ((null != parent) && MDFObjectUtil.hasInvisibleReuse(parent)) {
         return true;
      }
      return hasInvisibleReuseInternal(addedMDFObject, true);
   }

   /**
    * Returns <code>true</code>, if the given <code>addedMDFObject</code> is an invisible (re-)use of an
    * existing object.<br>
    * This means that a new, not visible, reuse occurs in the database.
    *
    * @param addedMDFObject
    *           the object added to its composite
    * @return <code>true</code>, if a new, not visible, reuse occurs; otherwise <code>false</code>
    */
   public static boolean hasInvisibleReuse(MDFObject addedMDFObject) {
      // Both container synchronisation and rights management must be active. An object without a
      // UUID has no stored reuses and counts as visible.
      if (!addedMDFObject.mdfGetOutermostPackage().isSyncContainers()
            || !addedMDFObject.mdfGetOutermostPackage().isRightsManagementActive()) {
         return false;
      }
      if (addedMDFObject.getUUID() == null) {
         return false;
      }
      // Requires the object to be an MDFObjectImpl; any other implementation fails with a
      // ClassCastException here.
      if (((MDFObjectImpl)addedMDFObject).hasInvisibleReuse()) {
         return true;
      }
      return hasInvisibleReuseInternal(addedMDFObject, false);
   }

   /**
    * This method checks the already existing (re) uses of {@link MDFObject} to the added context object
    * and if at least one new, not visible, reuse occur.
    *
    * @param addedMDFObject
    *           the object added to its composite
    * @return <code>true</code>, if a new, not visible, reuse occurs; otherwise <code>false</code>
    */
   private static boolean hasInvisibleReuseInternal(MDFObject addedMDFObject, boolean onlySameContext) {
      try {
         MDFOutermostPackage outermostPackage = addedMDFObject.mdfGetOutermostPackage();
         Set<MDFObject> reUsesOfObject;
         // The reuses are collected with authority management disabled; read access is checked afterwards.
         try (MDFOutermostPackageImpl.MDFAutoCloseable state = ((MDFOutermostPackageImpl) outermostPackage).execWithAuthorityManagementDisabled()) {
            reUsesOfObject = getReUsesOfObject(addedMDFObject, false, onlySameContext, false, MDFObject.class);
         }
         for (MDFObject reuse : reUsesOfObject) {
            if (!reuse.hasReadAccess()) {
               return true;
            }
         }
         return false;
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   /**
    * Encodes the time as whole seconds in five big-endian bytes, dropping milliseconds. A null
    * date gives five zero bytes, which getDateFromByte decodes back to null. Example: 300500 ms is
    * 300 s, giving 00 00 00 01 2C.
    */
   public static byte[] getByteFromDate(Date date) {
      if (date == null) {
         return new byte[5];
      }

      // 1099511627775 is 2^40 - 1, the largest second count that fits in five bytes. Larger times
      // throw instead of being silently truncated.
      if ((date.getTime() / 1000) > 1099511627775L) {
         throw new RuntimeException();
      }
      long longDate = (date.getTime() / 1000);
      byte[] byteDate = new byte[5];

      // Byte 4 gets the lowest eight bits and byte 0 the highest, so the array holds the most
      // significant byte first.
      for (int i = 0; i < 5; i++) {
         byteDate[4 - i] = (byte)(longDate >>> (i * 8));
      }
      return byteDate;
   }

   /**
    * Truncates to whole seconds, matching the precision kept by getByteFromDate. Example: 1500 ms
    * becomes 1000 ms. A stripped date compares equal after an encode and decode round trip.
    */
   public static Date stripMillisFromDate(Date date) {
      return new Date((date.getTime() / 1000) * 1000L);
   }

   /**
    * Inverse of getByteFromDate: date1 is the most significant byte. Example: 00 00 00 01 2C gives
    * 300 s, which is Date(300000).
    */
   public static Date getDateFromByte(byte date1, byte date2, byte date3, byte date4, byte date5) {
      long longDate = 0;
      // Shifting zero is a no-op, and each low byte is zero before the XOR, so the XOR acts as OR.
      // The & 0xFF stops negative bytes from sign-extending into the upper bits.
      longDate <<= 8;
      longDate ^= date1 & 0xFF;
      longDate <<= 8;
      longDate ^= date2 & 0xFF;
      longDate <<= 8;
      longDate ^= date3 & 0xFF;
      longDate <<= 8;
      longDate ^= date4 & 0xFF;
      longDate <<= 8;
      longDate ^= date5 & 0xFF;

      // All-zero bytes are how null is encoded, so the epoch itself cannot be represented and
      // comes back as null.
      if (longDate == 0L) {
         return null;
      } else {
         return new Date(longDate * 1000);
      }
   }

   /**
    * Null without namespace support. With namespace support, a missing nsURI in the metamodel is
    * an error rather than null.
    */
   public static String getNsURI(MDFObject mdfObject) {
      if (mdfObject.mdfGetOutermostPackage().hasNamespaceSupport()) {
         String nsURI = mdfObject.refImmediatePackage().getNsURI();
         if (nsURI == null) {
            throw new MDFRuntimeException(
                  "The nsURI is not set in the metamodel for " + mdfObject.getClass().getCanonicalName());
         }
         return nsURI;
      } else {
         return null;
      }
   }

   /**
    * Return the nsURI for the specified class, as determined by the specified {@link MDFOutermostPackage}.
    * If the {@link MDFOutermostPackage} does not report namespace support, this method returns {@code null}.
    * @param interfaceClass objectInterface for the class.
    * @param outermost {@link MDFOutermostPackage} containing the model in-use.
    * @return nsURI for the given class.
    */
   public static String getNsURI(final Class<? extends MDFObject> interfaceClass, final MDFOutermostPackage outermost) {
      if (outermost.hasNamespaceSupport()) {
         MDFClass metaObject = MDFObjectUtil.getMDFClass(outermost, interfaceClass);
         String nsURI = metaObject.refImmediatePackage().getNsURI();
         if (nsURI == null) {
            throw new MDFRuntimeException(
                  "The nsURI is not set in the metamodel for " + interfaceClass.getCanonicalName());
         }
         return nsURI;
      }
      else {
         return null;
      }
   }

   /**
    * Returns the path of the mof structure container of the given object. If the object is not part of a mof structure
    * returns null.
    *
    * @param refObject
    *           object that is part of a mof structure. Any object maybe passed, but only if it is a <code>Namespace</code> or part of a Namespace
    *           something else than a null value will be returned.
    * @return the path as String
    */
   public static String getMofPackagePath(RefObject refObject) {
      String path = refObject.refGetElementName();

      if (refObject instanceof Namespace) {
         RefObject refImmediateComposite = getNamespaceParent((Namespace)refObject);
         if (null == refImmediateComposite) {
            return null;
         }

         String mofPackagePath = getMofPackagePath(refImmediateComposite);
         if (mofPackagePath == null) {
            return path;
         } else {
            return mofPackagePath + "." + path;
         }
      } else {
         return null;
      }
   }

   /**
    * Returns the container of a namespace. If the namespace has no container but exactly one importer,
    * the container of that import is returned.
    *
    * @param namespace
    * @return
    */
   public static Namespace getNamespaceParent(Namespace namespace) {
      Namespace parent = namespace.getContainer();
      if (parent == null) {
         Collection<?> importer = namespace.getImporter();
            if (importer.size() == 1) {
            Import imp = (Import)importer.iterator().next();
            parent = imp.getContainer();
         }
         // else there are multiple importers, so we cannot determine the path as we do not know which one is the right one.
         // or there is no importer, so there is not chance to find the parent
      }

      return parent;
   }

   /**
    * Only a classifier whose direct container is a MofPackage has a nsURI; any other container
    * gives null.
    */
   public static String getNsURI(Classifier mofClass) {
      Namespace container = mofClass.getContainer();
      if (container instanceof MofPackage) {
         return ((MofPackage)container).getNsURI();
      } else {
         return null;
      }
   }

   public static String getQualifiedName(Classifier mofClass, MDFOutermostPackage outermost) {
      return outermost.getXMIReader().getQualifiedName(getNsURI(mofClass), mofClass.getName());
   }

   /**
    * @param outermostPackage
    * @param currentClassTypeName
    * @param nsURI
    * @return correct class type name
    */
   public static String getCorrectClassTypeName(MDFOutermostPackage outermostPackage, String currentClassTypeName, String nsURI) {
      if (outermostPackage.hasNamespaceSupport()) {
         if (nsURI != null && !"omg.org/UML/1.4".equals(nsURI)) {
            return outermostPackage.getXMIReader().getQualifiedName(nsURI,
                  currentClassTypeName.substring(currentClassTypeName.lastIndexOf('.') + 1));
         } else if (currentClassTypeName.contains(".")) {
            String resultingName = currentClassTypeName;
            // Example: "Core.Model.Foo" becomes "core.model.Foo". Only names that start with an
            // upper-case letter are changed.
            if (Character.isUpperCase(currentClassTypeName.charAt(0))) {
               // Lower-case the package path, keep the class name
               String className = resultingName.substring(resultingName.lastIndexOf('.') + 1);
               String pathName = resultingName.substring(0, resultingName.lastIndexOf('.') + 1);
               pathName = pathName.toLowerCase();
               resultingName = pathName + className;
            }
            if (resultingName.startsWith(outermostPackage.mdfGetMetaModelJavaPkgPrefix())) {
               // The prefix is removed together with the one character after it. Then the first
               // character of the simple name is dropped. Example: prefix "a.b" and "a.b.c.XFoo"
               // give "c.XFoo", then "c.Foo".
               resultingName = resultingName.replaceFirst(outermostPackage.mdfGetMetaModelJavaPkgPrefix() + ".", "");
               int lastIndexOf = resultingName.lastIndexOf('.');
               String path = resultingName.substring(0, lastIndexOf + 1);
               resultingName = path + resultingName.substring(lastIndexOf + 2);
            }
            return resultingName;

         }
      }

      return currentClassTypeName.substring(currentClassTypeName.lastIndexOf('.') + 1);
   }
   
   public static MDFRelationInfo getMDFRelationInfo(MDFObject mdfObject, String roleName) {
      return MDFObjectUtil.getMDFRelationInfo(mdfObject.mdfGetClass(), roleName);
   }

   /**
    * Objects are compared by identity, not equals. The first reference holding mdfObject2 decides;
    * null if none holds it.
    */
   public static MDFRelationInfo getMDFRelationInfoForRelation(MDFObject mdfObject1, MDFObject mdfObject2) {
      for (Iterator<MDFReference> iterator = mdfObject1.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL)); iterator
            .hasNext();) {
         MDFReference childReference = iterator.next();

         for (Iterator childIterator = childReference.iterator(); childIterator.hasNext();) {
            MDFObject child = (MDFObject)childIterator.next();
            if (child == mdfObject2) {
               return childReference.getRelationInfo();
            }
         }
      }
      return null;
   }

	/**
	 * Looks up the relation info for the role name; a qualified role name is reduced to the part after its last dot.
	 */
	public static MDFRelationInfo getMDFRelationInfo(MDFClass mdfClass, String roleName) {
		int lastDotIndex = roleName.lastIndexOf('.');
		String shortRoleName = roleName;
		if (lastDotIndex > 0) {
			shortRoleName = roleName.substring(lastDotIndex + 1);
		}
		return mdfClass.mdfGetRelationInfo(shortRoleName);
	}

	public static MDFRelationInfo getMDFRelationInfo(Classifier mofClass, String roleName, MDFOutermostPackage outermost) {
		return getMDFRelationInfo(getMDFClass(outermost, mofClass), roleName);
	}

	public static MDFRelationInfo getMDFRelationInfo(Class<? extends MDFObject> interfaceType, String roleName, MDFOutermostPackage outermost) {
		return getMDFRelationInfo(getMDFClass(outermost, interfaceType), roleName);
	}

	/**
	 * @return map filled with all referenced SerializableRichText-Objects and their attribute-names
	 */
	public static Map<String, MDFRichText> getMDFRichTextsFromArtifact(MDFObject artifact, boolean computeEmpty) {
		try {
			return ((XMI11WriterSAX2)artifact.mdfGetOutermostPackage().getBridge().getXMIWriter()).getMDFRichTextAttributes(artifact, computeEmpty);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Identifies the external and open ended relations of the given object, using a temporary outermost package.
	 * @return map that contains all open ended and external associations of the object.
	 *
	 */
	public static IMultiValueMap<MDFObject, String> getExternalRelations(MDFObject startObject) {
		MDFOutermostPackage sourceOutermostPackage = startObject.mdfGetOutermostPackage();
		MDFOutermostPackage temporaryOutermostPackage = getTemporaryOutermostPackage(sourceOutermostPackage);

		return findOpenAssociationEndsAndExternalRelationsAsSet(sourceOutermostPackage, Collections.singletonList(startObject), temporaryOutermostPackage,
			null);
	}

	public static boolean isAttributeChangeableWithoutLock(MDFObject element, String attributeName) {
		return isAttributeChangeableWithoutLock(element.mdfGetClass(), attributeName);
	}
	public static boolean isAttributeChangeableWithoutLock(MDFClass mdfClass, String attributeName) {
		MDFAttributeInfo attrInfo = getAttributeInfoSafely(mdfClass, attributeName, true);
		if (attrInfo == null)
			return false;

		return attrInfo.isMarkerAttribute();
	}

	/**
	 * @return true when a hidden children has been changed
	 */
	public static boolean hasChangedHiddenChildren(MDFObject element, String lockIdentifier) {
		Iterator<MDFReference> iterator = element.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
		while (iterator.hasNext()) {
			MDFReference next = iterator.next();
			Iterator<MDFObject> iterator2 = next.iterator();
			while (iterator2.hasNext()) {
				MDFObject nextFObject = iterator2.next();
				if (nextFObject.mdfGetClass().isPropagateChangeToParent()) {
					if (((GMDObject)nextFObject).hasHiddenChildrenChanged() || nextFObject.mdfIsMarkedAsChanged(lockIdentifier))
						return true;
				} else {
					break;
				}
			}
		}

		return false;
	}

	/**
	 * obtained values will be patched into the resultMap: all changed elements and their corresponding
	 * role name/opposite role name/changed child triples.
	 */
	public static void getChangedHiddenChildren(MDFObject element, String lockIdentifier, Map<MDFObject, Set<Triple<String, String, MDFObject>>> resultMap) {
		Iterator<MDFReference> iterator = element.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);
		while (iterator.hasNext()) {
			MDFReference next = iterator.next();
			Iterator<MDFObject> iterator2 = next.iterator();
			while (iterator2.hasNext()) {
				MDFObject nextFObject = iterator2.next();
				if (nextFObject.mdfGetClass().isPropagateChangeToParent()) {
					if (nextFObject.mdfIsMarkedAsChanged(lockIdentifier)) {
						if (resultMap.get(element) == null) {
							Set<Triple<String, String, MDFObject>> set = new HashSet<Triple<String, String, MDFObject>>();
							resultMap.put(element, set);
						}
						resultMap.get(element).add(new Triple<String, String, MDFObject>(next.getRoleName(), next.getOppositeRoleName(), nextFObject));
					} else if (((GMDObject)nextFObject).hasHiddenChildrenChanged()) {
						getChangedHiddenChildren(nextFObject, lockIdentifier, resultMap);
					}
				} else {
					break;
				}
			}
		}
	}

	public static void replaceArtifactWithProxy(MDFObject artifactToReplace, AbstractMDFObjectProxy artifactProxy) {

		if (artifactProxy instanceof MDFNoReadAccessProxy) {
			Set<MDFObject> reusesOfObject = getReUsesOfObject(artifactToReplace, false, false);
			for (MDFObject reuse : reusesOfObject) {
				((GMDObject)reuse).setInvisibleReuse(true);
			}
		}

		Map<?, ?> refs = new HashMap<Object, Object>();
		artifactToReplace.mdfGetReferences(refs);
		for (Map.Entry<?, ?> entry : refs.entrySet()) {
			Object value = entry.getValue();
			String roleName = (String)entry.getKey();

			roleName = shortenName(roleName);
			if (value != null) {
				MDFRelationInfo relationInfo = getMDFRelationInfo(artifactToReplace, roleName);
				// scalar relation
				if (value instanceof MDFObject) {
					replaceMDFObjectByProxy((MDFObject)value, relationInfo.getOppositeRoleName(), artifactToReplace, artifactProxy);
					continue;
					// ordered one to many
				} else if (value instanceof MDFListImpl) {
					if (((MDFListImpl)value).isEmpty()) {
						continue;
					}

					List<?> list = new ArrayList<Object>((MDFListImpl)value);
					for (Object object : list) {
						if (object instanceof MDFObject) {
							replaceMDFObjectByProxy((MDFObject)object, relationInfo.getOppositeRoleName(), artifactToReplace, artifactProxy);
						}
					}
				}
			}
		}
	}

	public static void replaceMDFObjectByProxy(MDFObject linkedArtifact, String oppositeRoleName, MDFObject artifactToReplace, AbstractMDFObjectProxy artifactProxy) {
		Object objectToReplace = linkedArtifact.mdfGetValue(oppositeRoleName);
		// scalar relation
		if (objectToReplace instanceof MDFObject) {
			linkedArtifact.mdfSetValue(oppositeRoleName, artifactProxy);
			// ordered one to many
		} else if (objectToReplace instanceof MDFListImpl) {
			int indexOf = ((MDFRestrictedFeatureListWrapper)objectToReplace).indexOf(artifactToReplace);
			logMissingArtifactInListIfNecessary(indexOf, linkedArtifact, artifactToReplace, oppositeRoleName);
			((MDFRestrictedFeatureListWrapper)objectToReplace).remove(indexOf);
			((MDFRestrictedFeatureListWrapper)objectToReplace).add(indexOf, artifactProxy);

		}
	}

	public static MDFAttributeInfo getAttributeInfoSafely(MDFObject mdfElement, String attribute) {
		return getAttributeInfoSafely(mdfElement.mdfGetClass(), attribute, false);
	}
	public static MDFAttributeInfo getAttributeInfoSafely(MDFClass mdfClass, String attribute, boolean passive) {
		try {
			return mdfClass.mdfGetAttributeInfo(attribute);
		} catch (IllegalArgumentException e) {
			if (!passive)
				Log.warning("No attribute info for attribute {0} on class {1}", attribute, mdfClass.mdfGetMofName()); //$NON-NLS-1$
			return null;
		}
	}

	public static String getStringValue(Object pValue) {
		if (pValue == null) {
			return null;
		} else if (pValue instanceof Date) {
			return convertToString((Date)pValue);
		} else if (pValue instanceof Collection) {
			return ((Collection<?>) pValue).stream().map(Object::toString).collect(Collectors.joining(","));
		} else {
			return pValue.toString();
		}
	}

	public static boolean isRelationOrdered(MDFObject mdfObject, String mdfReferenceName) {
		MDFClass mdfClass = mdfObject.mdfGetClass();
		return isRelationOrdered(mdfClass, mdfReferenceName);
	}

	public static boolean isRelationOrdered(MDFClass mdfClass, String mdfReferenceName) {
		MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo(mdfReferenceName);
		boolean isComposite = relationInfo.isToSourceIsComposite();
		if (isComposite) {
			if (relationInfo.isRelationOrderedAndIsOrderRelevant()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns the next reuseunit parent of thisReuseUnit and otherReuseUnit. if there is no parent, null is returned.
	 */
	public static MDFReuseUnit getNearestCommonReuseUnitParent(MDFReuseUnit thisReuseUnit, MDFReuseUnit otherReuseUnit) {
		MDFReuseUnit foundReuseUnit = null;
		Set<MDFObject> reuseunitIndex = new HashSet<MDFObject>();
		MDFObject obj = thisReuseUnit;
		while (obj instanceof MDFReuseUnit) {
			reuseunitIndex.add(obj);
			obj = obj.refImmediateComposite();
		}
		obj = otherReuseUnit;
		while (obj instanceof MDFReuseUnit) {
			if (reuseunitIndex.contains(obj)) {
				foundReuseUnit = (MDFReuseUnit)obj;
				break;
			}
			obj = obj.refImmediateComposite();
		}

		return foundReuseUnit;
	}

	/**
	 * Gets the next better shot for a mofname.
	 * If the given string is of a long qualified relation name, it will be truncated to
	 * the part after its second last dot.
	 *
	 * @return The shrinked version of the relation name. Null if the relation could not
	 * be shrinked.
	 * @throws NullPointerException if the given string is null.
	 */
	public static String shrinkToShortQualifiedRelationName(String mofname) {
		// Take everything after the last two dots to make it short qualified.
		int lastDotIndex = mofname.lastIndexOf('.');
		if (lastDotIndex > -1) {
			// A role name starts with a lower case letter. If the char next to the last dot is
			// not a lower case character, it probably is no relation and we do not shrink it at all
			if (Character.isLowerCase(mofname.charAt(lastDotIndex + 1))) {
				// take the second to last dots index
				int secondLastDotIndex = mofname.lastIndexOf('.', lastDotIndex - 1);
				String shorterMofname = mofname;
				if (secondLastDotIndex > -1) {
					// Take everything after the second last dot.
					shorterMofname = mofname.substring(secondLastDotIndex + 1);
				}
				// Only a name starting with an upper case letter is returned.
				if (Character.isUpperCase(shorterMofname.charAt(0))) {
					return shorterMofname;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Convenience method for {@link #writeModelToStream(List, OutputStream, boolean, boolean)}
	 */
	public static void writeModelToStream(MDFOutermostPackage model, OutputStream out, boolean saveLockedObjects) throws IOException {
		writeModelToStream(Collections.singletonList(model), out, saveLockedObjects, true);
	}

	/**
	 * Writes a list of models to the outputstream.
	 *
	 * @param saveLockedObjects
	 *          initial rights management flag set on each model while it is written
	 * @param singleModel
	 *          if false the number of models is written first
	 */
	public static void writeModelToStream(final List<MDFOutermostPackage> models, final OutputStream out, final boolean saveLockedObjects, boolean singleModel)
		throws IOException {

		try (ZipOutputArchive archive = new ZipOutputArchive(new BufferedOutputStream(out), "UTF-8", 1, null)) { //$NON-NLS-1$
			archive.putNextEntry(new ZipEntry("model.cache")); //$NON-NLS-1$
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(archive));
			// write model
			if (!singleModel) {
				objectOutputStream.writeInt(models.size());
			}

			for (MDFOutermostPackage model : models) {
				final MDFOutermostPackageImpl targetModel = (MDFOutermostPackageImpl)model;

				boolean saveLocked = targetModel.isRightsManagementInitiallyEnabled();
				targetModel.setRightsManagementInitiallyEnabled(saveLockedObjects);
				try (MDFOutermostPackageImpl.MDFAutoCloseable setReadWrite = targetModel.execWithAuthorityManagementEnabled();
						MDFOutermostPackageImpl.MDFAutoCloseable switchVisibilityFilter = targetModel.execWithVisibleObjectsFilter()) {
					targetModel.writeModel(objectOutputStream, new MDFOutermostPackageImpl.SerializationEnvironment(null, false));
				} finally {
					targetModel.setRightsManagementInitiallyEnabled(saveLocked);
				}
			}
			objectOutputStream.flush();
			archive.closeEntry();
		}
	}

	/**
	 * Reads the model from the first zip entry and extracts the following entries as rich text files
	 * into the model's rich text workspace directory.
	 *
	 * @param model
	 *          This model instance will be modified by reading data from the input stream.
	 */
	public static IStatus readModelFromStream(MDFOutermostPackage model, InputStream in) throws MDFIncorrectSerializationException {
		try (ZipInputStream zin = new ZipInputStream(in)) {
			// setup
			zin.getNextEntry();
			ObjectInputStream objectInputStream = new ObjectInputStream(zin);
			// read model
			((MDFOutermostPackageImpl)model).readModel(objectInputStream, new DefaultSerializedModelInfoChecker(),
				new MDFOutermostPackageImpl.SerializationEnvironment(), null);

			// Read rich texts
			for (java.util.zip.ZipEntry zipEntry = zin.getNextEntry(); zipEntry != null; zipEntry = zin.getNextEntry()) {
				File richTextWorkspaceDirectory = model.getRichTextWorkspaceDirectory();
				if (!richTextWorkspaceDirectory.exists()) {
					Files.createDirectories(richTextWorkspaceDirectory.toPath());
				}
				File nextFile = new File(model.getRichTextWorkspaceDirectory(), zipEntry.getName());
				// skip entries that would be written outside the rich text directory
				if (!nextFile.getCanonicalFile().toPath().startsWith(richTextWorkspaceDirectory.getCanonicalFile().toPath())) {
					continue;
				}
				try (FileOutputStream fileOutputStream = new FileOutputStream(nextFile);
						BufferedOutputStream buffer = new BufferedOutputStream(fileOutputStream)) {
					int count = 0;
					byte[] data = new byte[2048];
					while ((count = zin.read(data)) > 0) {
						buffer.write(data, 0, count);
					}
					buffer.flush();
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			Log.logException("Error restoring DeltaMof ModelCache", e); //$NON-NLS-1$
			return new Status(IStatus.ERROR, "vellavex.mdf", e.getMessage(), e); //$NON-NLS-1$
		}

		return Status.OK_STATUS;
	}

	/**
	 * Checks the consistency of the model with the consistency check service.
	 *
	 * @param repository
	 *          {@link MDFOutermostPackage} to check
	 */
	public static IStatus checkModelConsistency(MDFOutermostPackage repository) {
		try (OSGiServiceUse<IConsistencyCheckService> use = new MandatoryOSGiServiceUse<IConsistencyCheckService>(MDFObjectUtil.class, IConsistencyCheckService.class, null)) {
			IStatus status;
			status = use.getService().checkConsistency(repository);
			return status;
		} catch (Exception e) {
			return ResultStatus.createError(e);
		}
	}

	/**
	 * Clones an mdfobject in the given clone environment, which has to be a {@link CloneEnvironment}.
	 * If the environment preserves element UUIDs, the object is cloned for reusage, otherwise
	 * {@link MDFObjectImpl#mdfClone(ICloneEnvironment)} is used.
	 *
	 * @param cloneEnvironment
	 * @param artifactToBeCloned
	 * @return the clone, or null if cloning for reusage returned no element
	 */
	public static MDFObject clone(ICloneEnvironment cloneEnvironment, MDFObject artifactToBeCloned) {
		if (cloneEnvironment instanceof CloneEnvironment) {
			if (((CloneEnvironment)cloneEnvironment)._preserveElementUUIDs) {
				List<MDFObject> result = cloneForReusage(((CloneEnvironment)cloneEnvironment)._destinationOutermostPackage, Collections.singletonList(artifactToBeCloned),
					(CloneEnvironment)cloneEnvironment);
				if (!result.isEmpty()) {
					return result.get(0);
				} else {
					return null;
				}
			} else {
				return ((MDFObjectImpl)artifactToBeCloned).mdfClone(cloneEnvironment).getClone();
			}
		} else {
			throw new IllegalArgumentException(Messages.getString("MDFObjectUtil.illegalArgumentExceptionCloneEnvironment", cloneEnvironment, CloneEnvironment.class.getSimpleName())); //$NON-NLS-1$
		}

	}

	public static ICloneEnvironment getDefaultCloneEnvironment(MDFOutermostPackage baseForCloning, boolean preserveUUID) {
		if (preserveUUID) {
			return CloneEnvironment.reuse(baseForCloning);
		} else {
			return CloneEnvironment.copy(baseForCloning);
		}
	}
	/**
	 * Get all children for the given MDFObjects, whereas if filter not be passed through an object, all its
	 * parents without the filter passed through object is added.<br>
	 * <br>
	 * <pre>
	 * AL
	 *   ZP1
	 *     P1 //valid=true
	 *       C1 //valid=true
	 *         A1 //valid=false
	 *           A1M1 //valid=false
	 *           A1M2 //valid=false
	 *           A1M3 //valid=false
	 *         A2 //valid=true
	 *           A2M1 //valid=true
	 *           A2M2 //valid=true
	 *           A2M3 //valid=true
	 * </pre>
	 * If we have the same model as above, the method will return the following objects with each filter:
	 * <ul>
	 * <li><b>no filter passed</b>: return following children: AL, ZP1, P1, C1, A1, A1M1, A1M2, A1M3, A2, A2M1,
	 * A2M2, A2M3 </li>
	 * <li><b>filter valid=true</b>: return all elements above where valid=false is the entry point for walking
	 * up the parent tree</li>
	 * <li><b>filter valid=false</b>: return same elements like for filter valid=true</li>
	 * </ul>
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @return a set contains mdfObjects, its children, and one parent of each object where the
	 *         filter is not passed through
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects) {
		return getChildrenRecursiveWithPathToParents(mdfObjects, null);
	}

	/**
	 * Same as {@link #getChildrenRecursiveWithPathToParents(Collection, IAdditionalModelConstrain, boolean)}
	 * with all children added for objects passing the filter.
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @param filter
	 *            for filtering children by attribute values
	 * @return a set contains mdfObjects, its children, and their parents
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
	        IAdditionalModelConstrain filter) {
		return getChildrenRecursiveWithPathToParents(mdfObjects, filter, true);
	}

	/**
	 * Get all children for the given MDFObjects, whereas if filter not be passed through an object, all its
	 * parents without the filter passed through object is added.<br>
	 * <br>
	 * <pre>
	 * AL
	 *   ZP1
	 *     P1 //valid=true
	 *       C1 //valid=true
	 *         A1 //valid=false
	 *           A1M1 //valid=false
	 *           A1M2 //valid=false
	 *           A1M3 //valid=false
	 *         A2 //valid=true
	 *           A2M1 //valid=true
	 *           A2M2 //valid=true
	 *           A2M3 //valid=true
	 * </pre>
	 * If we have the same model as above, the method will return the following objects with each filter:
	 * <ul>
	 * <li><b>no filter passed</b>: return following children: AL, ZP1, P1, C1, A1, A1M1, A1M2, A1M3, A2, A2M1,
	 * A2M2, A2M3 </li>
	 * <li><b>filter valid=true</b>: return all elements above where valid=false is the entry point for walking
	 * up the parent tree</li>
	 * <li><b>filter valid=false</b>: return same elements like for filter valid=true</li>
	 * </ul>
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @param filter
	 *            for filtering children by attribute values
	 * @param addChildrenIfConstainWasValid
	 *            determines whether all children should be added when a parent is valid
	 * @return a set contains mdfObjects, its children, and one parent of each object where the filter is
	 *         not passed through
	 */
	public static Set<MDFObject> getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
	        IAdditionalModelConstrain filter, boolean addChildrenIfConstainWasValid) {
		for (MDFObject mdfObject : mdfObjects) {
			// Every root gets the subtree-traversal hint from its own model's database before any
			// object in it is read.
			mdfObject.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(mdfObject);
		}
		Set<MDFObject> parentsAndChildren = new HashSet<>();
		getChildrenRecursiveWithPathToParents(mdfObjects, filter, parentsAndChildren, addChildrenIfConstainWasValid);
		return parentsAndChildren;
	}

	/**
	 * Recursive sub method method for the method {@link #getChildrenRecursiveWithPathToParents(Collection)}
	 *
	 * @param mdfObjects
	 *            set of MDFObject for which the method return children
	 * @param filter
	 *            for filtering children by attribute values
	 * @param parentsAndChildren
	 *            set of MDFObjects which will filled recursive with MDFObjects
	 * @param addChildrenIfConstainWasValid
	 *            determines whether all children should be added when a parent is valid
	 */
	private static void getChildrenRecursiveWithPathToParents(Collection<MDFObject> mdfObjects,
	        IAdditionalModelConstrain filter, Set<MDFObject> parentsAndChildren,
	        boolean addChildrenIfConstainWasValid) {
		// Objects that pass the filter (every object if the filter is null) are added together
		// with all their ancestors. Objects that fail it are not added themselves, but their
		// contents are still visited.
		nextMDFObject: for (Object element : mdfObjects) {
			MDFObject mdfObject = (MDFObject) element;
			// if filter not be passed through the object all its parents should be added
			if (filter == null || filter.isConstrainActive(mdfObject)) {
				parentsAndChildren.add(mdfObject);
				MDFObject parent = mdfObject.refImmediateComposite();
				// refImmediateComposite gives null at the root, which ends the walk. Ancestors
				// shared by several objects are walked again each time, and the set drops the
				// duplicates.
				while (parent != null) {
					parentsAndChildren.add(parent);
					parent = parent.refImmediateComposite();
				}
				// if parent is added, all children should be added (they have also no parents bevor filter)
				if (addChildrenIfConstainWasValid) {
					getAllChildrenRecursive(mdfObject, parentsAndChildren);
					// getAllChildrenRecursive has already added the whole subtree, so the
					// recursion below is skipped for this object.
					continue nextMDFObject;
				}
			}

			// Reached when the filter rejected the object, or when it passed and
			// addChildrenIfConstainWasValid is false.
			Set<MDFObject> children = mdfObject.refGetElementContents();
			getChildrenRecursiveWithPathToParents(children, filter, parentsAndChildren,
			        addChildrenIfConstainWasValid);
		}
	}

	/**
	 *
	 * @param mdfObject
	 * @param relationName
	 * @return relation info of the relation or <b>null</b> if no relation is found
	 */
	public static MDFRelationInfo getMdfRelationInfoSafe(MDFObject mdfObject, String relationName) {
		// An unknown relation name makes the lookup throw IllegalArgumentException, which is
		// turned into null here.
		try {
			return mdfObject.mdfGetClass().mdfGetRelationInfo(relationName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 *
	 * @param mdfObject
	 * @param relationName
	 * @return true if relation exists otherwise false
	 */
	public static boolean isRelationExisting(MDFObject mdfObject, String relationName) {
		// An unknown name, like a null lookup result, gives false.
		try {
			MDFRelationInfo relationInfo = mdfObject.mdfGetClass().mdfGetRelationInfo(relationName);
            return (relationInfo != null);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * deletes the given elements from the relation.
	 *
	 * Note: works also, if this context is not the objects context
	 *
	 * @param toDelete
	 * @param relationName
	 */
	public static void deleteCompositeChildren(Collection<? extends MDFObject> toDelete, String relationName) {
		// The parent is taken from the first element only, so every element is expected to share
		// that composite parent. If the first element has no composite parent, only the
		// per-element deletion below runs.
		if (toDelete == null || toDelete.size() == 0) {
			return;
		}
		MDFObject next = toDelete.iterator().next();
		MDFObject parent = next.refImmediateComposite();
		deleteCompositeChildren(parent, toDelete, relationName);
	}

	/**
	 * deletes the given elements from the relation.
	 *
	 * Note: works also, if this context is not the objects context
	 *
	 * @param parent
	 * @param toDelete
	 * @param relationName
	 */
	@SuppressWarnings("unchecked")
	public static void deleteCompositeChildren(MDFObject parent, Collection<? extends MDFObject> toDelete,
		
        String relationName) {
		if (toDelete == null || toDelete.size() == 0) {
			return;
		}
		if (parent != null) {
			// The copy gives constant-time lookups while scanning the relation, whatever type of
			// collection the caller passed.
			HashSet<? extends MDFObject> toDeleteSet = new HashSet<>(toDelete);

			Collection<MDFObject> collection = (Collection<MDFObject>) parent.mdfGetValue(relationName);
			// Removal goes through the iterator, so the relation is never changed outside the
			// ongoing iteration.
			for (Iterator<? extends MDFObject> iterator = collection.iterator(); iterator.hasNext();) {
				MDFObject deltaElement = iterator.next();
				if (toDeleteSet.contains(deltaElement)) {
					iterator.remove();
				}
			}
		}
		// Every element is deleted in context, even one that was not in the relation or when the
		// parent is null.
		for (MDFObject deltaElement : toDelete) {
			deltaElement.mdfDeleteInContext();
		}
	}

	/**
	 * checks if this mdfAttribute is distributed volatile
	 *
	 * @param mdfObject
	 * @param attributeName
	 *            the name of the attribute
	 * @return true if this mdfAttribute is volatile otherwise false
	 */
	public static boolean isDistributedVolatile(MDFObject mdfObject, String attributeName) {
		return isDistributedVolatile(mdfObject.mdfGetClass(), attributeName);
	}

	/**
	 * checks if this mdfAttribute of the given class is distributed volatile
	 *
	 * @param mdfClass
	 * @param attributeName
	 *            the name of the attribute
	 * @return true if this mdfAttribute is volatile otherwise false
	 */
	public static boolean isDistributedVolatile(MDFClass mdfClass, String attributeName) {
		// An unknown attribute name gives false instead of an exception.
		try {
			return mdfClass.mdfGetAttributeInfo(attributeName).isDistributedVolatile();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Deep clone the outermost package.
	 *
	 * @param outermostPackage
	 * @return unicly identical clone to source outermostPackage
	 * @throws ClassNotFoundException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws MDFIncorrectSerializationException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws Exception
	 */
	public static MDFOutermostPackage cloneModel(final MDFOutermostPackage outermostPackage)
	        throws ClassNotFoundException, MDFIncorrectSerializationException, Exception {
		// The clone is built in a fresh, empty package created for the source's metamodel.
		MDFOutermostPackage targetOutermost = createEmptyOutermostPackage(
          outermostPackage.getBridge().getMetamodelIdentifier());
		// The pipe needs a writer on another thread while this thread reads, because a
		// PipedInputStream has a bounded buffer and using both ends from one thread can deadlock
		// once that buffer fills.
		final PipedOutputStream pipedOutputStream = new PipedOutputStream();
		PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Closing the object stream at the end of the writer thread closes the pipe, which
				// lets the reader on the calling thread see the end of the stream.
				try (ObjectOutputStream objectStream = new ObjectOutputStream(pipedOutputStream);) {
					((MDFOutermostPackageImpl) outermostPackage).writeModel(objectStream,
		              new MDFOutermostPackageImpl.SerializationEnvironment());
				} catch (IOException e) {
					// A write failure is only logged on the writer thread and is not passed to the
					// caller; the reader gets whatever reached the pipe before it closed.
					Log.logException("Error writing model to output stream", e);
				}
			}
		}).start();

		try (PipedInputStream pipedIn = pipedInputStream;
				ObjectInputStream objectInputStream = new ObjectInputStream(pipedIn)) {
			((MDFOutermostPackageImpl) targetOutermost).readModel(objectInputStream, null);
		}
		return targetOutermost;
	}

	/**
	 * <p>
	 * Deep clone the root and all childs. <br>
	 * </p>
	 *
	 * <p>
	 * IMPORTANT: Every MDFObject which is not descending from one of the roots by composite relations will
	 * not be cloned without proxyBuilder.<br>
	 * </p>
	 *
	 * @param roots
	 *            the roots which should be cloned
	 * @param target
	 *            the target model (if null would be created)
	 * @param proxyBuilder
	 *            this builder could build a proxy to an object, which is in destination model
	 * @return the target model (if null would be created)
	 * @throws ClassNotFoundException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws MDFIncorrectSerializationException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws Exception
	 */
	public static MDFOutermostPackage clonePartialModel(Collection<? extends MDFObject> roots,
	        MDFOutermostPackage target, IMDFObjectProxyBuilder proxyBuilder)
	        throws ClassNotFoundException, MDFIncorrectSerializationException, Exception {
		// Roots must not be empty, and the first root's model is taken as the source for all
		// roots.
		MDFOutermostPackage outermostPackage = roots.iterator().next().mdfGetOutermostPackage();
		MDFOutermostPackage targetOutermost = target;
		if (targetOutermost == null) {
			targetOutermost = createEmptyOutermostPackage(outermostPackage.getBridge().getMetamodelIdentifier());
		}
		Set<MDFObject> allChildren = getArtifactsForCloning(roots);

		// The whole serialized form is buffered in memory before reading starts, so no second
		// thread or pipe is needed.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Both scopes on the target cover the write and the read, and they close in reverse order
        // only after reading is finished.
        try (MDFOutermostPackageImpl.MDFAutoCloseable isMergingScope = ((MDFOutermostPackageImpl) targetOutermost)
               .execWithIsMerging();
             MDFOutermostPackageImpl.MDFAutoCloseable disableFlushScope = ((MDFOutermostPackageImpl) targetOutermost)
               .execWithDisabledFlushingRichTexts()) {
			writeCloneModel(outermostPackage, byteArrayOutputStream, allChildren);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
			  byteArrayOutputStream.toByteArray());
			readCloneModel(proxyBuilder, targetOutermost, byteArrayInputStream);
		}
		return targetOutermost;
	}

	/**
	 * <p>
	 * Deep clone the root and all childs, writing the model in a separate thread. <br>
	 * </p>
	 *
	 * <p>
	 * IMPORTANT: Every MDFObject which is not descending from one of the roots by composite relations will
	 * not be cloned without proxyBuilder.<br>
	 * </p>
	 *
	 * @param roots
	 *            the roots which should be cloned
	 * @param target
	 *            the target model (if null would be created)
	 * @param proxyBuilder
	 *            this builder could build a proxy to an object, which is in destination model
	 * @return the target model (if null would be created)
	 * @throws ClassNotFoundException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws MDFIncorrectSerializationException
	 *             {@link MDFOutermostPackageImpl#readModel}
	 * @throws Exception
	 */
	public static MDFOutermostPackage clonePartialModelAsync(Collection<? extends MDFObject> roots,
	        MDFOutermostPackage target, final IMDFObjectProxyBuilder proxyBuilder)
	        throws ClassNotFoundException, MDFIncorrectSerializationException, Exception {
		MDFOutermostPackage outermostPackage2 = roots.iterator().next().mdfGetOutermostPackage();
		MDFOutermostPackage targetOutermost = target;
		if (targetOutermost == null) {
			targetOutermost = createEmptyOutermostPackage(outermostPackage2.getBridge().getMetamodelIdentifier());
		}
		final PipedOutputStream pipedOutputStream = new PipedOutputStream();
		PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
		final MDFOutermostPackage outermostPackage = outermostPackage2;
		final Set<MDFObject> allChildren = getArtifactsForCloning(roots);

        // Unlike clonePartialModel, only the merging scope is opened here; rich-text flushing on
        // the target stays enabled during the read.
        try (MDFOutermostPackageImpl.MDFAutoCloseable isMergingScope = ((MDFOutermostPackageImpl) targetOutermost)
               .execWithIsMerging()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						writeCloneModel(outermostPackage, pipedOutputStream, allChildren);
					} catch (IOException e) {
						Log.logException("", e);
					}
				}
			}).start();
			// The read runs on the calling thread while the writer thread fills the pipe, so the
			// merging scope stays open until the whole model has been read.
			readCloneModel(proxyBuilder, targetOutermost, pipedInputStream);
		}
		return targetOutermost;
	}

	/**
	 * Collects the roots together with all their children.
	 */
	private static Set<MDFObject> getArtifactsForCloning(Collection<? extends MDFObject> roots) {
		Set<MDFObject> allChildren = new HashSet<>();
		for (MDFObject root : roots) {
			// The root is added explicitly, and the set merges overlapping subtrees when one root
			// lies inside another.
			allChildren.addAll(MDFObjectUtil.getAllChildrenRecursive(root));
			allChildren.add(root);
		}
		return allChildren;
	}

	/**
	 * Writes the given artifacts of the package to the stream in reduced mode, without proxies.
	 */
	private static void writeCloneModel(MDFOutermostPackage outermostPackage, OutputStream os,
	        Set<MDFObject> allChildren) throws IOException {
		try (ObjectOutputStream objectStream = new ObjectOutputStream(os);) {
			MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment = new MDFOutermostPackageImpl.SerializationEnvironment();
			serializationEnvironment.setSerializeProxies(false); // cloning proxies is forbidden!
			// Only the collected roots and their descendants are written.
			serializationEnvironment.addArtifactsToSave(allChildren);
			serializationEnvironment.setReducedMode(true);
			((MDFOutermostPackageImpl) outermostPackage).writeModel(objectStream, serializationEnvironment);
		}
	}

	/**
	 * Reads a cloned model from the stream into the target package; read errors are logged.
	 */
	private static void readCloneModel(IMDFObjectProxyBuilder proxyBuilder, MDFOutermostPackage targetOutermost,
	        InputStream is) {
		MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment = new MDFOutermostPackageImpl.SerializationEnvironment();
		// References to artifacts outside the stream are resolved through this builder instead of
		// failing the read.
		serializationEnvironment._proxyCreator = proxyBuilder;
		// create proxies for referenced artifacts that are not part of the stream
		serializationEnvironment.setGenerateProxiesForMissingArtifacts(true);

		MDFOutermostPackageImpl targetOutermostImpl = (MDFOutermostPackageImpl) targetOutermost;
		try {
			try (ObjectInputStream objectInputStream = new ObjectInputStream(is);) {
				// operationFinished runs in the finally block whether or not the read succeeded.
				targetOutermostImpl.operationStarted();
				targetOutermostImpl.readModel(objectInputStream, null, serializationEnvironment,
				  ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
			}
		} catch (IOException | ClassNotFoundException | MDFIncorrectSerializationException | RuntimeException e) {
			// Read errors and runtime exceptions are logged and swallowed, so the caller gets the
			// target even if it was only partly filled.
			Log.logException("", e);
		} finally {
			targetOutermostImpl.operationFinished();
		}
	}

	/**
	 * creates and returns an empty outermost package
	 *
	 * @param metamodelIdentifier
	 * @return outermost package without any contents
	 */
	public static MDFOutermostPackage createEmptyOutermostPackage(IMetamodelIdentifier metamodelIdentifier) {
        // The service is released when this block ends; the returned package is not tied to that
        // service use.
        try (IShortTermedServiceUse<IBridgeFactory> serviceUse = new MandatoryOSGiServiceUse<>(MDFObjectUtil.class,
          IBridgeFactory.class)) {
			IModelBridge<?, ?, ?, ?> modelBridge = (serviceUse.getService()).createWithNoContents(metamodelIdentifier);
			return (MDFOutermostPackageImpl) modelBridge.getGenericExtend();
		}
	}

	/**
	 * return all MDF-Objects (uuid instead of xmiid) for the specific xmiID
	 *
	 * @param outermostPackage
	 * @param xmiids
	 * @return return MDF-Objects(uuid instead of xmiid) which are available in the modelRepository
	 */
	public static Collection<MDFObject> getMDFObjectsForXMIIDs(MDFOutermostPackage outermostPackage,
	        Set<String> xmiids) {
		// Ids with no matching element are skipped, so the result can be smaller than the input.
		Collection<MDFObject> result = new HashSet<>(xmiids.size());
		for (String xmiid : xmiids) {
			MDFObject mdfObject = outermostPackage.getElementByXmiId(xmiid);
			if (mdfObject == null) {
				continue;
			}
			result.add(mdfObject);
		}
		return result;
	}

	/**
	 * Gives false when the object is null or has no attribute of this name; only a known attribute
	 * is passed on to mdfCanValueBeNotSet.
	 */
	public static boolean attributeOfObjectSupportsNonSetState(MDFObject object, String attributeID) {

		MDFObject representedObject = object;
		if (representedObject != null) {
			MDFAttributeInfo attributeInfo = null;
			try {
				attributeInfo = representedObject.mdfGetClass().mdfGetAttributeInfo(attributeID);
			} catch (IllegalArgumentException e) {
			}

			if (attributeInfo != null) {
				return representedObject.mdfCanValueBeNotSet(attributeID);
			}
		}
		return false;
	}

	/**
	 * Checks if the given attribute value is the same as the `initial` value of the attribute. The method
	 * works correctly with empty string attributes. <br>
	 *
	 * @return true, if the value is equal to the initial value of the attribute. false, if values are
	 *         different.
	 */
	public static boolean isInitialAttributeValue(MDFObject mdfObject, String attributeName, Object value) {
		Object initialValue = mdfObject.mdfGetInitialValue(attributeName);

		// An empty string counts as equal to an unset (null) initial value. For example, value ""
		// with initial null gives true, while value null with initial "" gives false.
		if (initialValue == null && "".equals(value)) {
			return true;
		}

		return Objects.equals(value, initialValue);
	}

	/**
	 * Gives the model of the first object in iteration order, or null for an empty collection; the
	 * objects are expected to share one model.
	 */
	public static MDFOutermostPackage getOutermostPackage(Collection<MDFObject> objects) {
		for (MDFObject mdfObject : objects) {
			return mdfObject.mdfGetOutermostPackage();
		}

		return null;
	}

    private static void logMissingArtifactInListIfNecessary(int index, MDFObject relationSource,
                                                            MDFObject objectToReplace, String relationName) {
        // Only a negative index means the artifact is missing; any other index returns without
        // logging.
        if (index >= 0) {
            return;
        }

        String deletedObject = Messages.getString("MDFObjectUtil.deletedArtifact");

        // A null or removed object is shown with the placeholder text, so its UUID and XMIID are
        // never read.
        String sourceUuid = (relationSource != null) && !relationSource.mdfIsRemoved() ? relationSource.getUUID() : deletedObject;
        String sourceXmiid = (relationSource != null) && !relationSource.mdfIsRemoved() ? relationSource.getXMIID() : deletedObject;

        String targetUuid = (objectToReplace != null) && !objectToReplace.mdfIsRemoved() ? objectToReplace.getUUID() : deletedObject;
        String targetXmiid = (objectToReplace != null) && !objectToReplace.mdfIsRemoved() ? objectToReplace.getXMIID() : deletedObject;

        String errorMessage = Messages.getString("MDFObjectUtil.missingArtifactInRelation", sourceUuid, sourceXmiid, targetUuid,
          targetXmiid, relationName);

        Log.errorMessage(errorMessage);
        // After logging, the source's model gets an integrity check; this is skipped when there is
        // no source.
        if (relationSource != null) {
            ModelUtil.checkModelIntegrity(relationSource.mdfGetOutermostPackage());
        }
    }
  

	/**
	 * Throws the given throwable unchanged, checked ones included, without declaring them; the
	 * return type only lets callers write {@code throw rethrow$(t)}.
	 */
	private static RuntimeException rethrow$(final Throwable throwable) {
		throw MDFObjectUtil.<RuntimeException> throwUnchecked(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T_Throwable extends Throwable> T_Throwable throwUnchecked(final Throwable throwable) throws T_Throwable {
		throw (T_Throwable) throwable;
	}
}
