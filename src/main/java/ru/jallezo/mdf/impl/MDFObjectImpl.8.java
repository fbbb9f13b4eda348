package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.uuid.UUIDUtility;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable,
        IShadowableObject, Cloneable {

   protected String _uuid = null;

   protected MContainer<?> _mdfContainer;

   private static final MDFObject[] EMPTY_MDFOBJECT_ARRAY;

    /**
     * When the repository has reusable container support, synchronization of both container types
     * is switched off around mdfPrepareElementBeforeLink. Otherwise the element is returned
     * unchanged and the hook is never called.
     */
    public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(final Object element, final int roleId,
                                                                            final String roleName, final int oppositeRoleId,
                                                                            final String oppositeRoleName)
    {
        if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return element;
        }

        // Get both containers.
        final MContainer<?> ownersMdfContainer = this.mdfGetMDFContainer();
        // An owner without a container has no type to deactivate, so only the element side (if
        // any) is switched off.
        final MContainerType<?> ownersMdfContainerType = ownersMdfContainer != null
                ? ownersMdfContainer.mdfGetContainerType()
                : null;

        // Only MDFObject elements can have a container; for any other value only the owner side is
        // deactivated.
        final MContainer<?> elementsMdfContainer = element instanceof MDFObject
                ? ((MDFObject) element).mdfGetMDFContainer()
                : null;
        final MContainerType<?> elementsMdfContainerType = elementsMdfContainer != null
                ? elementsMdfContainer.mdfGetContainerType()
                : null;

        // The finally block restores synchronization even if the prepare hook throws. Types are
        // re-activated in the reverse order of deactivation.
        try {
            // Deactivate both containers.
            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).deactivateSynchronization();
            }

            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).deactivateSynchronization();
            }

            // Run the prepare operation with deactivated mdf containers.
            return mdfPrepareElementBeforeLink(element, roleId, roleName, oppositeRoleId, oppositeRoleName);
        } finally {
            // Re-activate the synchronization of the containers.
            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).activateSynchronization();
            }

            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).activateSynchronization();
            }
        }
    }

   /**
    * Default hook returning the element unchanged; it is always called with container
    * synchronization switched off.
    */
   public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName) {
      return element;
   }

   @Override
   public String mdfGetUnit(String featureName) {
      return null;
   }

   @Override
   public boolean mdfHasUnit(String featureName) {
      return false;
   }

   /**
    * A null container is rejected up front. Inside an active time slice, a non-shadow object only
    * forwards the switch to its shadow artifact and changes nothing itself.
    */
   public void mdfSwitchToMDFContainer(MContainer<?> container) {
      Objects.requireNonNull(container, "newContainer must not be null.");

      if (repository.isTimeSliceActive() && !this.isShadowArtifact()) {
         checkTimeSliceTransaction(true);

         // get the shadow Version of the object.
         final MDFObjectImpl mdfObinTs = getShadowArtifact(this, true);

         // Switch the container of the shadow object (recursively call of this method) and return.
         mdfObinTs.mdfSwitchToMDFContainer(container);

         // Return because of the object is in a time slice session we needn't make any repository stuff here.
         return;
      }

      boolean bIsNewContainerRootObject = false;
      // Root status is captured before any change. It is compared with the new root status to
      // decide whether typeof instances must be handled.
      boolean bIsContainerRootPreviously = this.mdfIsMDFContainerRoot();

      final MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
      // Remembered before the switch because the reuse state of the reference object may change
      // below.
      boolean bHadReuseAndIsContainerRoot = bIsContainerRootPreviously && MDFObjectUtil.isReUsed(referenceObjectForTimeSlice);

      if (_mdfContainer != null) {
         // A container root that may not be one is an illegal reuse. Its composed UUID is recorded
         // under its context, and if the target has a root the object is rebased into that root's
         // container as a non-root without revision or branch.
         if (!this.mdfIsPossibleMDFContainerRoot() && this.mdfIsMDFContainerRoot()) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
            ((MDFOutermostPackageImpl) this.repository).addIllegalReusageUUID(composedUUID.getContextUUID(),
                  composedUUID);
            MDFObject oldVersionObject = container.mdfGetRoot();
            if (oldVersionObject != null) {
               composedUUID.setContextUUID(oldVersionObject.mdfGetMDFContainer().getUUID());
               composedUUID.setRoot(false);
               composedUUID.setRevision(null);
               composedUUID.setBranchUUID(null);

               // The reuse sequence is only appended when positive. Example: type "T", object "O",
               // sequence 2 gives the hash input "T\O\2", and sequence 0 gives "T\O".
               final String localReuseSequence = composedUUID.getLocalReuseSequence() > 0
                     ? "\\" + Integer.toString(composedUUID.getLocalReuseSequence())
                     : "";

               String stringForMD5 = oldVersionObject.mdfGetTypeUUID() + "\\" + composedUUID.getObjectUUID()
                     + localReuseSequence;
               String newObjectUUID = UUIDUtility.createMD5HashUUID(stringForMD5);

               composedUUID.setObjectUUID(newObjectUUID);
               this.mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
               // Checkout, database checkout and newest revision flags are taken over from the
               // target root so the rebased object matches it.
               this.setCheckoutStatus(((GMDObject) oldVersionObject).isCheckedout());
               this.setDBCheckoutStatus(((GMDObject) oldVersionObject).isCheckedoutInDatabase());
               this.setNewestRevisionStatus(((GMDObject) oldVersionObject).isNewestRevision());
            }

         } else // case 2 childs will be reused from different old version objects.
            if (!ObjectUtils.equalsSafely(container.getUUID(), _mdfContainer.getUUID())) {
               // A different container UUID may belong to an earlier illegal reuse. The recorded
               // UUID then adds its object UUID and its own reuse sequence to the hash input. The
               // target container's root is dereferenced here without a null check.
               ComposedUUID composedUUID = ((MDFOutermostPackageImpl) this.repository)
                     .getOldVersionObjectUUIDForIllegalReusageUUID(_mdfContainer.getUUID());
               if (composedUUID != null) {
                  ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());

                  final String localReuseSequence = composedUUID.getLocalReuseSequence() > 0 ? "\\"
                        + Integer.toString(composedUUID.getLocalReuseSequence()) : "";
                  String stringForMD5 = container.mdfGetRoot().mdfGetTypeUUID() + "\\"
                        + newComposedUUID.getObjectUUID() + localReuseSequence + "\\"
                        + composedUUID.getObjectUUID();
                  String newObjectUUID = UUIDUtility.createMD5HashUUID(stringForMD5);

                  newComposedUUID.setObjectUUID(newObjectUUID);
                  final MDFObject newVersionObject = container.mdfGetRoot();
                  this.mdfInternalSetUUIDWithoutCheck(newComposedUUID.toString());
                  this.setCheckoutStatus(((GMDObject) newVersionObject).isCheckedout());
                  this.setDBCheckoutStatus(((GMDObject) newVersionObject).isCheckedoutInDatabase());
                  this.setNewestRevisionStatus(((GMDObject) newVersionObject).isNewestRevision());

               }
            }

         // the object stays root only if it was the root of the old container.
         if (_mdfContainer.mdfGetRoot() == this) {
            // The object stays root only if it was the old root and the new container has no root
            // yet or already has this object as root.
            if (container.mdfGetRoot() == null || container.mdfGetRoot() == this) {
               bIsNewContainerRootObject = true;
            }
         }
         // Removal and the later add both use the time slice reference object, so the same
         // instance leaves and enters the containers.
         if (_mdfContainer != container) {
            _mdfContainer.mdfRemoveContainedElement(referenceObjectForTimeSlice);
         }
         // On losing root status, the old container is unregistered. A container type is removed
         // directly. An instance is detached from its type, the type is removed once it has no
         // instances left, and then the instance itself is unregistered.
         if (!bIsNewContainerRootObject && bIsContainerRootPreviously) {
            _mdfContainer.mdfSetRoot(null);

            if (_mdfContainer instanceof MContainerType) {
               repository.removeReusableContainer((MContainerType) _mdfContainer);
            } else if (_mdfContainer instanceof MContainerInstance) {
               if (_mdfContainer.mdfGetContainerType() != null) {
                  final MContainerType<?> oldObjectDefaultReuseContainer = _mdfContainer.mdfGetContainerType();

                  ((MContainerTypeImpl) oldObjectDefaultReuseContainer)
                        .mdfRemoveInstance((MContainerInstance) _mdfContainer);

                  if (oldObjectDefaultReuseContainer.mdfGetInstances().isEmpty()) {
                     repository.removeReusableContainer(oldObjectDefaultReuseContainer);
                  }
               }

               repository.removeReusedContainer((MContainerInstance) _mdfContainer);
            }
         }
      }

      // Parsed from the UUID before it is rewritten; the object UUID part is reused as the type
      // UUID of the new composed UUID. With no UUID yet, the type UUID is null.
      ComposedUUID composedUUID = null;
      if (_uuid != null) {
         composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
      }
      String typeUUID = composedUUID == null ? null : composedUUID.getObjectUUID();

      if (container instanceof MContainerInstance) {

         // Duplicates are only checked in container instances. Only a shadow artifact whose
         // reference object differs from the existing one raises the exception; other duplicates
         // pass.
         final MDFObject alreadyExistArtifact = container.mdfGetElementByTypeUUID(typeUUID);

         // check if we have an artifact with the same uuid.
         // if the artifact with the same typeUUID is not identical and in this container
         if ((alreadyExistArtifact != null) && (alreadyExistArtifact != this)) {
            if (isShadowArtifact() && ((referenceObjectForTimeSlice != alreadyExistArtifact))) {
               throw new MDFDuplicateInSameVersionObjectException(
                     "Artefact of type " + ((MDFClassImpl) this.refGetClass()).mdfGetMofName() + " with UUID "
                           + this.getUUID() + " already exist in VersionObject " + container.mdfGetRoot());
            }

         }
      }

      // The old container decides below whether the element is added and whether contained
      // children must be re-parented.
      MContainer<?> oldContainer = _mdfContainer;

      _mdfContainer = container;

      if (container != oldContainer) {
         _mdfContainer.mdfAddContainedElement(referenceObjectForTimeSlice);
      }
      /**
       * check if the root status of the object changed, in that case the typeof instances and the
       * extended flags must be handled.
       */
      if ((bIsContainerRootPreviously != bIsNewContainerRootObject)
            && !((MDFOutermostPackageImpl) repository).isExtendedMoveDisabled()) {

         // Typeof handling only runs when root status changed, extended move is enabled and a last
         // parent was recorded. The last parent record is removed afterwards in every case.
         LastParentInfo lastParentInfo = (LastParentInfo) ((MDFOutermostPackageImpl) repository)
               .getLastParentObject(referenceObjectForTimeSlice);

         if (lastParentInfo != null) {
            // The undo flag mask is widened only for this block, and the finally restores the
            // saved mask even if typeof handling throws.
            int oldUndoSystemPluginUsedStatusFlags = ((MDFOutermostPackageImpl) repository)
                  .getObjectStatusFlagConsideredForUndo();
            try {
               // Add the flags for checked out status and new newestRevision status.
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 5));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 10));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 6));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 13));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 2));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 23));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 1));
               ((MDFOutermostPackageImpl) repository).addObjectStatusFlagConsideredForUndo((1 << 0));

               this.setLockStatus(false);
               handleTypeOfInstances(container.mdfGetRoot(), lastParentInfo, bHadReuseAndIsContainerRoot);
               this.setCheckoutStatus(true);
               // Re-read because handleTypeOfInstances may give this object a new UUID.
               typeUUID = this.mdfGetTypeUUID();
            } finally {
               // set the flags again to the previous set.
               ((MDFOutermostPackageImpl) repository)
                     .setObjectStatusFlagConsideredForUndo(oldUndoSystemPluginUsedStatusFlags);
            }
         }
      }

      // remove the lastParentInfo
      ((MDFOutermostPackageImpl) repository).removeLastParentObject(referenceObjectForTimeSlice);

      // Assemble the new UUID from the composed values which were previously retrieved
      String containerBranchUUID = container.mdfGetContainerType() == null ? null
            : container.mdfGetContainerType().mdfGetBranch();
      // Branch and revision end up equal to those of the container's type whenever they differ.
      // The result is therefore always the container's value, and null when the container has no
      // type.
      String branchUUID = composedUUID == null ? null : composedUUID.getBranchUUID();
      if (!ObjectUtils.equalsSafely(containerBranchUUID, branchUUID)) {
         branchUUID = containerBranchUUID;
      }

      // Only container instances supply a context UUID; a container type gives a null context.
      String contextUUID = container instanceof MContainerInstance ? container.getUUID() : null;

      String containerRevision = container.mdfGetContainerType() == null ? null : container.mdfGetContainerType().mdfGetRevision();
      String revision = composedUUID == null ? null : composedUUID.getRevision();
      if (!ObjectUtils.equalsSafely(containerRevision, revision)) {
         revision = containerRevision;
      }

      // The local reuse sequence is only encoded for a container root; other objects get 0.
      final String composedUUIDString = ComposedUUIDParser.composeUUID(contextUUID, bIsNewContainerRootObject,
            typeUUID, revision, branchUUID,
            bIsNewContainerRootObject ? container.mdfGetLocalReuseSequence() : 0);

      this.mdfInternalSetUUID(composedUUIDString, false);

      // now the contained children also switch the container like the time slice does
      if (oldContainer != _mdfContainer && composedUUID != null && composedUUID.getContextUUID() != null) {
         // True in every case except an object that was root and stays root. The walk only happens
         // when the container really changed and the old UUID had a context.
         if ((!(bIsContainerRootPreviously) && this.mdfIsMDFContainerRoot())
               || (!this.mdfIsMDFContainerRoot())) {
            ensureContainerHierarchy(referenceObjectForTimeSlice);
         }
      }
   }

   /**
    * Walks composite children. A nested container root has its container re-parented to this
    * object's new container and is not descended into; every other child is walked recursively.
    */
   private void ensureContainerHierarchy(MDFObject object) {

      Iterator<MDFReference> containedElements = object
            .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
      while (containedElements.hasNext()) {
         MDFReference relationEnd = containedElements.next();
         for (MDFObject mdfObject : relationEnd) {
            if (mdfObject.mdfIsMDFContainerRoot()) {
               mdfObject.mdfGetMDFContainer().mdfSetParentContainer(_mdfContainer);
            } else {
               ensureContainerHierarchy(mdfObject);
            }

         }
      }
   }


   /**
    * Moves the typeof instances of this object to a clone that is added to the last parent,
    * or gives a reused former container root a new identity below the new parent.
    *
    * @param oldVersionObjectParent root of the new container
    * @param lastObjectParent the last parent information of this object
    * @param bHadReuseAndIsContainerRoot whether the object was a reused container root
    */
   private void handleTypeOfInstances(MDFObject oldVersionObjectParent, LastParentInfo lastObjectParent,
         boolean bHadReuseAndIsContainerRoot) {
      // More than one typeof role name to the same instances is rejected before anything is
      // cloned.
      Map<String, Set<MDFObject>> typeOfRoleNameWithInstances = MDFObjectUtil
            .getRoleNamesWithInstancesOfTypeObjects(this, oldVersionObjectParent);
      if (typeOfRoleNameWithInstances.size() > 1) {
         throw new IllegalStateException(
               "Different typeof relations to the same instance are not supported! Role names: " + typeOfRoleNameWithInstances.entrySet().toString());
      }
      if (typeOfRoleNameWithInstances.size() > 0) {
         // only one entry will be there
         for (Map.Entry<String, Set<MDFObject>> entry : typeOfRoleNameWithInstances.entrySet()) {
            String typeOfRoleNameToHandle = entry.getKey();
            // Deep clone with fresh UUIDs into this repository. The identities are swapped right
            // after, so the clone ends up with the original's UUID and XMI id.
            CloneEnvironment cloneEnvironment = new CloneEnvironment();
            cloneEnvironment._withAttributes = true;
            cloneEnvironment._copyContextAttributes = true;
            cloneEnvironment._withChildren = true;
            cloneEnvironment._withSameContainer = false;
            cloneEnvironment._copyExternalRelations = true;
            cloneEnvironment._preserveElementUUIDs = false;
            cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
            cloneEnvironment._revisionIncrementor = null;
            cloneEnvironment._destinationBranch = null;
            cloneEnvironment._containerToLinkWith = null;
            cloneEnvironment._foreignDestinationOutermostPackage = false;
            cloneEnvironment._destinationOutermostPackage = this.repository;
            cloneEnvironment._fillOpenAssociationsSet = true;

            MDFObject clone = mdfClone(cloneEnvironment).getClone();

            switchXMIIDAndUUIDWithClone(this, clone, oldVersionObjectParent);

            // The clone replaces the original under the last parent, in the recorded role.
            MDFObjectUtil.addToParent(clone, lastObjectParent.getLatParent(), lastObjectParent.getRoleName());

            // Typeof to an object can also point to an collection of elements of the same type.
            // Then we must add there all these objects.
            Class<?> featureType = clone.mdfGetFeatureType(typeOfRoleNameToHandle);
            // Collection features only gain instances not already present. For a single-valued
            // feature every instance overwrites the previous one, so the last one iterated
            // remains.
            if (Collection.class.isAssignableFrom(featureType)) {
               @SuppressWarnings("unchecked")
               Collection<MDFObject> collection = (Collection<MDFObject>) clone.mdfGetValue(typeOfRoleNameToHandle);
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  if (!collection.contains(instanceToConnectToClone)) {
                     collection.add(instanceToConnectToClone);
                  }
               }
            } else {
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  clone.mdfSetValue(typeOfRoleNameToHandle, instanceToConnectToClone);
               }
            }

            // Relies on _originalToClone, filled by mdfClone above, to find the clone of each
            // child.
            handleTypeOfRelationsForCloneChilds(this, cloneEnvironment._originalToClone, oldVersionObjectParent);
         }
      } else {
         // Without typeof instances, only a formerly reused root is changed. It becomes a non-root
         // with a fresh object UUID in the parent's reusage context with sequence -1, is marked
         // not checked out and gets a new XMI id.
         if (bHadReuseAndIsContainerRoot) {
            this.setCheckoutStatus(false);
            this.mdfInternalSetUUID(ComposedUUIDParser.composeUUID(oldVersionObjectParent.mdfGetReusageUUID(),
                  false, UUIDFactory.createUUID(), oldVersionObjectParent.mdfGetRevision(),
                  oldVersionObjectParent.mdfGetBranch(), -1));

            this.mdfInternalSetXmiId(((MDFOutermostPackageImpl) this.repository).generateXmiId());
         }
      }
   }

   /**
    * Nested container roots and their subtrees are skipped. Every other child must have a clone in
    * the map. The feature type is read from the child and the value is written on its clone.
    */
   private void handleTypeOfRelationsForCloneChilds(MDFObject original, Map<MDFObject, MDFObject> originalToClone,
         MDFObject oldVersionObjectParent) {
      Set<MDFObject> childs = original.mdfGetElementContents();
      for (MDFObject child : childs) {
          if (child.mdfIsMDFContainerRoot()) {
              continue;
          }

         MDFObject childClone = originalToClone.get(child);
         switchXMIIDAndUUIDWithClone(child, childClone, oldVersionObjectParent);

         Map<String, Set<MDFObject>> typeOfRoleNameWithInstances = MDFObjectUtil
               .getRoleNamesWithInstancesOfTypeObjects(child, oldVersionObjectParent);

         for (Map.Entry<String, Set<MDFObject>> entry : typeOfRoleNameWithInstances.entrySet()) {
            // Typeof to an object can also point to an collection of elements of the same type.
            // Then we must add there all these objects.
            Class<?> featureType = child.mdfGetFeatureType(entry.getKey());
            if (Collection.class.isAssignableFrom(featureType)) {
               @SuppressWarnings("unchecked")
               Collection<MDFObject> collection = (Collection<MDFObject>) childClone.mdfGetValue(entry.getKey());
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  if (!collection.contains(instanceToConnectToClone)) {
                     collection.add(instanceToConnectToClone);
                  }
               }
            } else {
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  childClone.mdfSetValue(entry.getKey(), instanceToConnectToClone);
               }
            }
         }

         handleTypeOfRelationsForCloneChilds(child, originalToClone, oldVersionObjectParent);

      }
   }

   /**
    * The clone takes over the original's UUID, XMI id and checkout states. The original is
    * unlocked, marked checked out and given a fresh UUID and XMI id.
    */
   private void switchXMIIDAndUUIDWithClone(MDFObject original, MDFObject clone, MDFObject oldVersionObjectParent) {
      ((MDFObjectImpl) original).setLockStatus(false);

      // Read before the original's UUID and XMI id are overwritten below; swapping the order would
      // hand the clone the new values.
      String cloneUUID = original.getUUID();
      String cloneXmiId = original.getXMIID();

      ((MDFObjectImpl) clone).setCheckoutStatus(((MDFObjectImpl) original).isCheckedout());
      ((MDFObjectImpl) clone).setDBCheckoutStatus(((MDFObjectImpl) original).isCheckedoutInDatabase());

      ((MDFObjectImpl) original).setCheckoutStatus(true);
      ((MDFObjectImpl) original)
            .mdfInternalSetUUID(ComposedUUIDParser.composeUUID(oldVersionObjectParent.mdfGetReusageUUID(), false,
                  UUIDFactory.createUUID(), oldVersionObjectParent.mdfGetRevision(),
                  oldVersionObjectParent.mdfGetBranch(), -1));

      ((MDFObjectImpl) clone).mdfInternalSetUUID(cloneUUID);

      ((MDFObjectImpl) original).mdfInternalSetXmiId(((MDFOutermostPackageImpl) this.repository).generateXmiId());
      ((MDFObjectImpl) clone).mdfInternalSetXmiId(cloneXmiId);

      // The clone's container is registered as reused once per UUID; it is cast to a container
      // instance.
      if (repository.getReusedContainerByUUID(clone.mdfGetMDFContainer().getUUID()) == null) {
         repository.addReusedContainer((MContainerInstance) clone.mdfGetMDFContainer());
      }

      // The clone takes over the identity of the original, so it is registered with the tree locked state.
      if (this.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
         this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(clone), ModifiableState.TREE_LOCKED);
      }
   }
   
   /**
    * test if the container synchronization is needed for this object.
    * 
    * @return true if the container and its container type exist and have synchronization enabled
    */
   protected boolean needContainerSync() {
       // With no other parties the result depends only on this object's container and container
       // type.
       return needContainerSync(EMPTY_MDFOBJECT_ARRAY);
   }

   /**
    * test if the container synchronization is needed for the given objects.
    * 
    * @param additionalParties one or more other objects, wich also determine the will of synchronization
    * @return true if this object needs synchronization (or has no container while other parties are given)
    *             and, if other parties are given, at least one of them needs synchronization
    */
   protected boolean needContainerSync(MDFObject... additionalParties) {
       MContainer<?> mdfContainer = mdfGetMDFContainer();
       // Without a container, this side counts as needing sync only when other parties are given.
       // Without parties, the other side counts as satisfied. Example: no container and no parties
       // gives false.
       boolean syncThis = mdfContainer == null && additionalParties.length > 0;
       boolean syncOther = additionalParties.length <= 0;
       
       // Both the container and its container type must have synchronization enabled; a container
       // without a type never counts.
       if (mdfContainer != null && !((MContainerImpl) mdfContainer).synchronizationDisabled()) {
           MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
           if (containerType != null && !((MContainerImpl) containerType).synchronizationDisabled()) {
               syncThis = true;
           }
       }

       for (MDFObject mdfObject : additionalParties) {
           // Null parties are ignored. Each party is checked without further parties, so the check
           // never goes deeper than one level.
           if (mdfObject != null && ((MDFObjectImpl)mdfObject).needContainerSync()) {
               syncOther = true;
           }
       }
       
       return syncThis && syncOther;
   }
   
   /**
    * delete a single element from savedContainer of savedContainerType with the given UUID and XMIID
    * on the basis of the current MDFOutermostPackage of the given source object.
    * 
    * @param source source object
    * @param savedContainer container  
    * @param savedContainerType container type
    * @param uuid uuid
    * @param xmiid xmiid
    */
   protected static void syncDelete(final MDFObject source,
           final MContainer<?> savedContainer,
           final MContainerType<?> savedContainerType,
           final String uuid, 
           final String xmiid) {
	   
	   // The change targets the time slice reference object. It is applied with authority
	   // management disabled, and the container type is cast to its implementation.
	   MDFDeleteChange<MContainer<?>> deleteChange = new MDFDeleteChange<MContainer<?>>();
       deleteChange._source = getReferenceObjectForTimeSlice(source);
       deleteChange._uuid = uuid;
       deleteChange._xmiid = xmiid;
       
       MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
	   mdfGetOutermostPackage.runAuthorityManagementDisabled(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    deleteChange.accept(savedContainer, (MContainerTypeImpl) savedContainerType);
                                                                }
                                                            });
	}
   
   /**
    * remove a single relation between source and removed object on the basis of
    * MDFContainer.MDFRelationChange methods.
    * 
    * @param source source object
    * @param sourceRole source role
    * @param oppositeRole opposite role
    * @param removedObject dereferenced old opposite object
    */
   protected static void syncRelationRemove(final MDFObject source, 
           final String sourceRole, 
           final String oppositeRole, 
           final MDFObject removedObject) {
       // Position -1 is passed when no old position is given.
       syncRelationRemoveAt(source, sourceRole, oppositeRole, removedObject, -1);
   }
   
   
   /**
    * change a single relation between source and removed object  on the basis of
    * MDFContainer.MDFRelationChange methods, if the object hasn't lost its container.
    * 
    * @param source source object of the change
    * @param sourceRole source role
    * @param oppositeRole opposite role
    * @param removedObject dereferenced old opposite object
    * @param position old position of the object
    */
   protected static void syncRelationRemoveAt(final MDFObject source, 
           final String sourceRole, 
           final String oppositeRole, 
           final MDFObject removedObject,
           final int position) {
       final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
       // UUIDs are captured at call time, before the change is applied. A null removedObject fails
       // here.
       relationChange._source = getReferenceObjectForTimeSlice(source);
       relationChange._uuid = source.getUUID();
       relationChange._sourceRoleName = sourceRole;
       relationChange._oppositeRoleName = oppositeRole;
       relationChange._oldOpposite = removedObject;
       relationChange._oldOppositeUUID = removedObject.getUUID();
       relationChange._newOpposite = null;
       relationChange._newOppositeUUID = null;
       relationChange._position = position;

       // The change is only applied to the source's current container when
       // needToSwitchToNonNullContainerSource returns false.
       if (!needToSwitchToNonNullContainerSource(relationChange)) {
           final MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
           mdfGetOutermostPackage.runAuthorityManagementDisabled(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        relationChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
                                                                    }
                                                                });
       }
   }
}
