package com.elredor.generalStore.utilities.mofmodel;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.Pair;
import com.elredor.generalStore.model.IModelBridge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Static helpers that look up types, attributes, references and children of
 * model objects through their meta-model.
 */
@Keep
public class MDFObjectUtil {

  /**
   * Four-slot cache of (class, full supertype set) pairs. findSuperTypes reads every slot before
   * walking the hierarchy, and a hit ends the walk for that branch.
   */
  private static Pair<MofClass, Set<MofClass>>[] superTypeCollectionCache = new Pair[4];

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
    String type = attrib.getType().getName();
    return type;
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

}
