package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Generifier;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.Import;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

@Keep
public class MDFObjectUtil {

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

            String newBranchName = (String)artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(
                  branchId);

            // Try to find a name for this branch in created artifacts
            if (null == newBranchName && searchCreatedParentsRecursive) {

               // Start from the immediate parent !
               createBranchName(parent, branchId, true);
               newBranchName = (String)artifact.mdfGetOutermostPackage().getBranchesUuid2NameMap().get(branchId);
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
         String nsURI = ((MofPackage)container).getNsURI();
         return nsURI;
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

}
