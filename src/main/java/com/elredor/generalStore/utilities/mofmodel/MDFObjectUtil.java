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

/**
 * Utility methods for MDF objects: gathering attributes, references, association ends
 * and type relations from the meta model, with a small cache of super-type lookups.
 */
@Keep
public class MDFObjectUtil {
  
  /**
   * Boolean.getBoolean reads the system property once at class load. It is true only when the
   * property equals "true", ignoring case.
   */
  private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean.getBoolean("disableRequiresSharedLockTag");

  // cache that stores last LOCALCACHESIZE operations  
  private static final int LOCALCACHESIZE = 4;
  private static int cacheCounter = 0;
  
  public static final String DEFAULT_BRANCH_NAME = "-";
  public static final String DEFAULT_BRANCH_REVISION = "0";
  private static final String VALID_REVISION_FOR_BRANCH_RENAMING = "0";

  private static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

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

  /**
   * Void is counted with the wrapper classes even though it has no primitive value to box.
   */
  private static final Set<Class<?>> BOXING_TYPES = new HashSet<Class<?>>(Arrays.asList(new Class<?>[] { Byte.class, Short.class,
      Integer.class, Long.class, Float.class, Double.class, Boolean.class, Character.class, Void.class }));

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

  public interface IMDFObjectCreatorReplaceClassifier<T_Classification> {
    MDFObject create(MDFOutermostPackage outermostPackage, T_Classification classifier) throws GModelBridgeException;
  }

  public interface IRefuseCopyActionListener extends IMDFRefusedActionListener {
    MultiStatus getStatus();
  }

  public interface IRelationConflictHandler {
    IStatus handleConflictAtTo1Relation(MDFObject object, String relationName, MDFObject existingTarget, MDFObject newTarget,
        MDFObject sourceObject, MDFObject sourceTarget);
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

	  Set<MDFObject> result = collectInstancesOfTypeObjects(mdfObject);

	  return result;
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
  
}
