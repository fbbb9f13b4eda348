package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.obfuscate.annotation.Keep;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.jmi.model.Reference;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Static helpers to clone MDF objects for reuse and to find reuses of an object across the
 * instances of its container type.
 */
@Keep
public class MDFObjectUtil
{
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
      final CloneEnvironment cloneEnvironment = CloneEnvironment.reuse(outermostPackage);
      return cloneEnvironment;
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
               boolean parentReused = mdfContainerType.mdfGetInstances().size() > 1;
               return parentReused;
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

}
