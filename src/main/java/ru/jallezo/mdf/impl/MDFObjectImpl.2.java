package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Base for repository objects that carry a UUID and belong to a reusable container, either a
 * container instance or a container-type.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl
  implements MDFObject, IAdaptable, IShadowableObject, Cloneable
{
  protected String _uuid = null; // Unique identifier of the object
  protected String _xmiId;
  /**
   * Either an MContainerInstance or an MContainerType; which one decides how a UUID change is
   * handled below.
   */
  protected MContainer<?> _mdfContainer;

  /**
   * Sets a new UUID and, for constant UUIDs under reusable-container support, moves the object
   * between container instances and types to match the contexts, versions and revisions it
   * encodes. oldUUID is used only in log messages.
   */
  protected void mdfInternalSetUUID(String oldUUID, boolean isConst,
      MDFObjectImpl objectThatShouldBeSet, String newUUID)
  {
    // Both resources stay active for the whole method and are closed in reverse order, even when
    // an exception is thrown.
    try (MDFOutermostPackageImpl.MDFAutoCloseable ac = repository.execWithDynamicLoadDisabled())
    {
      try (MDFOutermostPackageImpl.MDFAutoCloseable acs = repository.getMdfScopeHandler().execWithDisabledScope())
      {
    	// Stays equal to newUUID unless the reusable-container handling below rewrites it.
    	String modifiedUUID = newUUID;
        // Reusable containers support?
        if (isConst && mdfGetOutermostPackage().hasReusableContainerSupport() && newUUID != null)
        {
          // Any UUID is parsed here, including a plain object-UUID, which yields a null
          // context-UUID below.
          ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
          if (composedUUID.getObjectUUID() == null)
          {
            // Logs and repairs instead of failing, so loading a model can go on.
            String className = mdfGetInterfaceClass().getCanonicalName();
            Log.errorMessage("Error in model. {0}:{1}/{2} has no object-UUID set. A new object-UUID is created.", className, oldUUID, _xmiId);
            composedUUID.setObjectUUID(UUIDFactory.createUUID());
          }
          modifiedUUID = composedUUID.toString();

          // _mdfContainer holds either a container instance or a container-type; the else branch
          // treats it as a type, and a null container also ends up there.
          if (_mdfContainer instanceof MContainerInstance)
          {
            // Kept so that related objects can be updated against the container this object had
            // before the move.
            MContainer<?> oldContainer = _mdfContainer;
            if (composedUUID.getContextUUID() == null)
            {
              // We have a pure object-UUID here (object is not yet inserted into a reusable composite-structure)
              // Create placeholder for structureID and context-UUID. There might be an issue with
              // the container-type, though!
              boolean isRootOfContainerInstance = (_mdfContainer.mdfGetRoot() == objectThatShouldBeSet);
              modifiedUUID = MDFObjectUtil.composeUUID(_mdfContainer, isRootOfContainerInstance, ComposedUUIDParser.extractObjectUUID(modifiedUUID));

              // The duplicate check runs on the fully composed UUID, the form that is finally
              // stored.
              checkDuplicateUUID(modifiedUUID);
              // Check, if the revision, branch can be set for a container instance.
              if (isRootOfContainerInstance && _mdfContainer.mdfGetContainerType() != null && 
            	  (_mdfContainer.mdfGetContainerType().getUUID() == null || 
            	   !_mdfContainer.mdfGetContainerType().getUUID().equals(composedUUID.getVersionID())))
              {
            	  // The container-type's UUID is this object's composed UUID with the context-UUID
            	  // removed and the local reuse sequence set to -1.
            	  ComposedUUID uuidOfContainerType = ComposedUUIDParser.parseComposedUUID(modifiedUUID);
            	  uuidOfContainerType.setContextUUID(null);
            	  uuidOfContainerType.setLocalReuseSequence(-1);
            	  _mdfContainer.mdfGetContainerType().setUUID(uuidOfContainerType.toString());
              }
            }
            else
            {
              checkDuplicateUUID(modifiedUUID);
              if (!Objects.equals(_mdfContainer.getUUID(), composedUUID.getContextUUID()))
              {
                // The object is uuid-related to a new reusable container instance
                // -> move it there, if not root of its old container
                if (mdfIsMDFContainerRoot() || _mdfContainer.mdfGetContained().size() <= 1)
                {
                  // At first, check, whether the reuse-information in the UUID holds valid information.
                  // If it is, move the instance of the container with the new context.
                  mdfGetOutermostPackage().removeReusedContainer((MContainerInstance)_mdfContainer);
                  MContainerInstance<?> newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                  MContainerType<?> newContainerType = _mdfContainer.mdfGetContainerType();
                  if (newContainerInstance != null)
                  {
                    // Move the element to the so far unknown containerInstance, whose upuid is already conform with this object.
                    if (!composedUUID.isRoot())
                    {
                      // A non-root object takes over the new instance's type; the old instance is
                      // detached from its own type first, and a type left without instances is
                      // removed.
                      if (newContainerType != null)
                      {
                        ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                        if (newContainerType.mdfGetInstances().size() == 0) 
                          repository.removeReusableContainer(newContainerType);
                      }
                      newContainerType = newContainerInstance.mdfGetContainerType();
                    }
                    if (composedUUID.isRoot() && newContainerInstance.mdfGetContainerType() != null) 
                      Log.errorMessage("Unexpected container-type in container-instance {0}", newContainerInstance);
                    // Captured before the element is removed, because being the container root
                    // depends on the container's current contents.
                    boolean updateRelatedObjects = mdfIsMDFContainerRoot();
                    _mdfContainer.mdfRemoveContainedElement(objectThatShouldBeSet);
                    // An instance left empty by the removal is detached from its type as well.
                    if (_mdfContainer.mdfGetContainedSize() == 0 && newContainerType != null)
                    {
                      ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                      if (newContainerType.mdfGetInstances().size() == 0) 
                        repository.removeReusableContainer(newContainerType);
                    }
                    _mdfContainer = newContainerInstance;
                    // Now, check if the new containerInstance is the root of the containerType given.
                    if (newContainerType == null)
                    {
                      // Well, it seems, that the containerinstance was created newly.
                      newContainerType = createContainerType();
                      if (newContainerType != null)
                      {
                        newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer);
                        newContainerType.setUUID(composedUUID.getVersionID());
                        newContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                        newContainerType.mdfSetRevision(composedUUID.getRevision());
                        mdfGetOutermostPackage().addReusableContainer(newContainerType);
                      }
                    }
                    // For a root, the instance takes the name of the type, this object as its
                    // root, and the local reuse sequence from the UUID.
                    if (composedUUID.isRoot())
                    {
                      // Ensure, if containerType and containerInstance are linked with the root and its type.
                      ((MContainerImpl)_mdfContainer).mdfSetName(newContainerType.mdfGetName());
                      ((MContainerImpl)_mdfContainer).mdfSetRoot(objectThatShouldBeSet);
                      ((MContainerInstanceImpl)_mdfContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                    }
                    _mdfContainer.mdfAddContainedElement(objectThatShouldBeSet);
                    // Now, check, if the object-set contains our containerInstance, if not, remove it from its old set,
                    // and add it to the new containerType.
                    if (newContainerType != null)
                      if (newContainerType != _mdfContainer.mdfGetContainerType())
                        newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer);
                    if (updateRelatedObjects)
                    {
                      updateMDFContainerOfRelatedObjects(oldContainer);
                    }
                  }
                  else
                  {
                    // Neither an instance nor a type, and this object is a root: a completely new
                    // reusable structure is created for the context-UUID.
                    if (newContainerType == null && composedUUID.isRoot())
                    {
                      // We have a totally new reusable structure, no container type given and 
                      // no container-instance anyway!
                      handleMDFContainerCreation(repository, null, true, composedUUID.getContextUUID());
                      ((MContainerInstanceImpl)_mdfContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                      newContainerType = _mdfContainer.mdfGetContainerType();
                    }
                    else
                    {
                      // have an instance that is new on top of an old containertype!
                      // the given containerInstance might be created in a modification of an older version context
                      // or something else changes, sigh...
                      ((MContainerInstance)_mdfContainer).setUUID(composedUUID.getContextUUID());
                      if (composedUUID.isRoot())
                      {
                        // Probably the instance is no more root-compatible with the containerType it is referencing
                        // It seems, the version has changed! Thus, this should be a root again!
                        ((MContainerInstanceImpl)_mdfContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                        _mdfContainer.mdfSetRoot(objectThatShouldBeSet);
                      }
                      mdfGetOutermostPackage().addReusedContainer((MContainerInstance)_mdfContainer);
                    }
                  }
                  
                  // Now, the containerInstance might reference a containerType that is not in sync with
                  // the containerInstance that has been generated newly!
                  // I assume, that the object should be referencing the old containerType and automatically was
                  // re-attached to its designated containerInstance along with new revision / branch
                  MContainerType<?> obsoleteContainerType = mdfGetOutermostPackage().getReusableContainerByUUID(composedUUID.getVersionID());
                  if (!composedUUID.isRoot() || obsoleteContainerType != newContainerType)
                  {
                    if (obsoleteContainerType != null)
                    {
                      // Ok, there is a new containertype with the same UUID, as our instance needs!
                      // However, i assume, it looks much different from what we expect. so, clean up.
                      ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                      obsoleteContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                      
                      // Clean up, if the old containerType does not have no instances anymore (which is very likely)!
                      if (newContainerType.mdfGetInstances().isEmpty())
                        mdfGetOutermostPackage().removeReusableContainer(newContainerType);
                    }
                    else
                    {
                      if (composedUUID.isRoot())
                      {
                        // A type shared by more than one instance is split off first, so the
                        // revision and branch set below change only this instance's type.
                        if (newContainerType.mdfGetInstances().size() > 1)
                        {
                          ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                          newContainerType = createContainerType();
                          newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                        }
                        newContainerType.mdfSetRevision(composedUUID.getRevision());
                        newContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                        // The version-ID has no context-UUID and a local reuse sequence of -1, the
                        // same shape as the one built in the pure object-UUID case above.
                        newContainerType.setUUID(ComposedUUIDParser.composeUUID(null, true, composedUUID.getObjectUUID(), composedUUID.getRevision(), composedUUID.getBranchUUID(), -1));
                      }
                      else if (newContainerType != null)
                      {
                        if (newContainerType.getUUID() != null && _mdfContainer.mdfGetContained().size() == 1)
                        {
                          // Cloned when shared, so the other instances keep the old type and its
                          // UUID.
                          if (newContainerType.mdfGetInstances().size() > 1)
                          {
                            ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                            newContainerType = newContainerType.clone();
                            newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                          }
                          // The containerType might represent some older version/revision/branch structure that's not valid anymore
                          newContainerType.setUUID(ComposedUUIDParser.composeUUID(null, true, newContainerType.mdfGetObjectUUID(), composedUUID.getRevision(), composedUUID.getBranchUUID(), -1));
                        }
                      }
                    }
                  }

                  // A container root whose instance has no parent, while its composite lives in a
                  // container instance, gets that instance as its parent; setting it may replace
                  // _mdfContainer.
                  if (_mdfContainer.mdfGetParentContainer() == null && mdfIsMDFContainerRoot() && refImmediateComposite() != null && refImmediateComposite().mdfGetMDFContainer() instanceof MContainerInstance)
                  {
                    // Bad bad bad! This is an error in this model!
                    // The container is a MDFContainerInstance, but it has not contained any MDFContainerInstance!
                    // We patch the containerType
                    _mdfContainer.mdfSetParentContainer(refImmediateComposite().mdfGetMDFContainer());
                    // Ensure, that all parent instances really have a correct type.
                    // _mdfContainer.mdfSetParentContainer might generate a new container-instance depending on
                    // the reused container-UUID of the composite. Thus _MDFContainer might have changed!
                    ensureContainerHierarchy(objectThatShouldBeSet);
                  }
                  else if (_mdfContainer != oldContainer)
                  {
                    // This case might be arise, when the root of a reusable composite-structure has changed. For example,
                    // this could happen the container was copied from the clipboard (there the root might be some other object!
                    // So, the old composite-containers are not referencing correctly to their previous parent objects 
                    ensureContainerHierarchy(objectThatShouldBeSet);
                  }
                }
                else
                {
                  // Move this one contained element to the container-instance of the new context...
                  _mdfContainer.mdfRemoveContainedElement(objectThatShouldBeSet);
                  // The object has no container while the target instance is looked up or created.
                  _mdfContainer = null;
                  MContainerInstance<?> newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                  if (newContainerInstance == null)
                  {
                    newContainerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
                    newContainerInstance.setUUID(composedUUID.getContextUUID());
                    mdfGetOutermostPackage().addReusedContainer(newContainerInstance);
                  }
                  _mdfContainer = newContainerInstance;
                  newContainerInstance.mdfAddContainedElement(objectThatShouldBeSet);
                  // Only an object that can be a container root becomes the root and gets a type.
                  if (composedUUID.isRoot() && mdfIsPossibleMDFContainerRoot())
                  {
                    newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                    newContainerInstance.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                    // The type is looked up by version-ID and created only when none is
                    // registered.
                    MContainerType<?> containerType = mdfGetOutermostPackage().getReusableContainerByUUID(composedUUID.getVersionID());
                    if (containerType == null)
                    {
                      // The container-type does not exist yet. Create it.
                      containerType = createContainerType();
                      if (containerType != null)
                      {
                        containerType.mdfAddInstance(newContainerInstance);
                        containerType.setUUID(composedUUID.getVersionID());
                        containerType.mdfSetBranch(composedUUID.getBranchUUID());
                        containerType.mdfSetRevision(composedUUID.getRevision());
                        mdfGetOutermostPackage().addReusableContainer(containerType);
                      }
                    }
                    else
                    {
                      containerType.mdfAddInstance(newContainerInstance);
                    }
                  }
                }
              }
              else
              {
                // Same context: only a root carries a local reuse sequence, so only then is the
                // instance updated.
                if (_mdfContainer.mdfGetLocalReuseSequence() != composedUUID.getLocalReuseSequence() && composedUUID.isRoot())
                {
                  _mdfContainer.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                }
              }
            }
            // A non-null _uuid means the object already had a UUID, so the type links made for the
            // old UUID may need to follow the new one.
            if (_uuid != null)
            {
              MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
              if (containerType != null && mdfIsMDFContainerRoot())
              {
                // A different object-UUID means a different version-ID, so the instance moves to
                // the type for that version-ID, which is created by re-keying if it is not
                // registered yet.
                if (!Objects.equals(ComposedUUIDParser.extractObjectUUID(containerType.getUUID()), composedUUID.getObjectUUID())) 
                {
                  // With the new UUID, the objectUUID has changed. 
                  // Thus, also the versionID might have changed, the object should be related to some
                  // other containerType. This ContainerType does have the same compData, but another objectUUID!
                  MContainerType<?> newContainerType = repository.getReusableContainerByUUID(composedUUID.getVersionID());
                  if (newContainerType == null)
                    newContainerType = mdfInternalSwitchUUIDOfContainerType(composedUUID, containerType, composedUUID.getVersionID());
                  
                  // Clean up, if the old containerType does not have no instances anymore
                  ((MContainerTypeImpl)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                  newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                  if (containerType.mdfGetInstances().isEmpty())
                    repository.removeReusableContainer(containerType);
                }
                else
                {
                  // Same object-UUID but another revision or branch: the container is morphed
                  // instead of being moved to another type.
                  if (!Objects.equals(containerType.mdfGetRevision(), composedUUID.getRevision()) || 
                      !Objects.equals(containerType.mdfGetBranch(), composedUUID.getBranchUUID()))
                    // I fear, that we have changed branch-hierarchy.
                    _mdfContainer.mdfMorphToRevisionBranch(composedUUID.getRevision(), composedUUID.getBranchUUID(), false);
                }
              }
              // Related objects are updated relative to the container held before any move.
              updateMDFContainerOfRelatedObjects(oldContainer);
            }
          }
          else
          {
            // We have a containerType here!
            checkDuplicateUUID(modifiedUUID);
            MContainerType<?> containerType = (MContainerType<?>)_mdfContainer;
            // Check, if the containerType is removed.
            if (containerType != null)
            {
              // The && binds tighter than ||, so this reads "root, or no context-UUID while being
              // the root of the container"; both cases re-key the container-type under a
              // version-ID.
              if (composedUUID.isRoot() || composedUUID.getContextUUID() == null && mdfIsMDFContainerRoot())
              {
                String versionID = ComposedUUIDParser.composeUUID(null, true, composedUUID.getObjectUUID(), composedUUID.getRevision(), composedUUID.getBranchUUID(), -1);
                containerType = mdfInternalSwitchUUIDOfContainerType(composedUUID, containerType, versionID);
              }
              else if (composedUUID.getContextUUID() != null)
              {
                // We have a non-root composite object, which is marked by the existence of a context-UUID.
                // In future, think of using only context-UUID for non-root objects. For now, we have to check
                // both to correctly process older models!
                containerType.mdfSetRoot(null);
                containerType.mdfRemoveContainedElement(objectThatShouldBeSet);
                if (containerType.mdfGetInstances() == null || containerType.mdfGetInstances().isEmpty())
                  repository.removeReusableContainer(containerType);
                // Both references are cleared so that the code below looks up or creates the
                // instance for the context-UUID.
                containerType = null;
                _mdfContainer = null;
              }
            }

            // Get new or previously reference to new container-instance targeted by this UUID
            if (composedUUID.getContextUUID() != null)
            {
              // A root with a context-UUID that was still the type's root is detached from the
              // type; the instance becomes its container below.
              if (containerType != null && composedUUID.isRoot() && containerType.mdfGetRoot() == objectThatShouldBeSet)
              {
                // We have a root-object again, which is marked by the existence of a context-UUID.
                // In future, think of using only context-UUID for non-root objects. For now, we have to check
                // both to correctly process older models!
                containerType.mdfSetRoot(null);
                containerType.mdfRemoveContainedElement(objectThatShouldBeSet);
              }
              boolean updateRelatedObjects = false;
              MContainerInstance<?> newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
              if (newContainerInstance != null)
              {
                // Element is root when the container is moved and the new tenant is root.
                if (composedUUID.isRoot())
                {
                  newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                  if (objectThatShouldBeSet.getContainerType() != null && 
                      newContainerInstance.mdfGetContainerType() != null && 
                      newContainerInstance.mdfGetContainerType().getUUID() != null && 
                      !newContainerInstance.mdfGetContainerType().getUUID().equals(objectThatShouldBeSet.getContainerType().getUUID()))
                  {
                    // Move the containerInstance of a known instance of a previous container-type completely
                    // to the given new container-type. 
                    MContainerType<?> previousContainerType = newContainerInstance.mdfGetContainerType();
                    ((MContainerTypeImpl)previousContainerType).mdfRemoveInstance(newContainerInstance);
                    // Clean up, if the old containerType does not have no instances anymore
                    if (previousContainerType.mdfGetInstances().isEmpty())
                      repository.removeReusableContainer(previousContainerType);
                    objectThatShouldBeSet.getContainerType().mdfAddInstance(newContainerInstance, false);
                  }
                  newContainerInstance.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                }
                else if (repository.isFixingRevisionBranch4NonVersionObjects() && newContainerInstance.mdfGetContainerType() != null)
                {
                  // Non-root-objects use revision / branch of their root-object -> fix it here.
                  // If not done, we are likely to run into trouble later, if containers of which there
                  // is no type are spread over different branches / revisions -> they share the same root-object UUID, but later on have
                  // a lot of troubles, as upuids referencing them have different revisions / branches.
                  ComposedUUID uuid = composedUUID.clone();
                  uuid.setRevision(newContainerInstance.mdfGetContainerType().mdfGetRevision());
                  uuid.setBranchUUID(newContainerInstance.mdfGetContainerType().mdfGetBranch());
                  modifiedUUID = uuid.toString();
                }
                // If we had a containerType but didn't have a previous containerinstance, we should set it here.
                if (containerType != null && newContainerInstance.mdfGetContainerType() == null)
                {
                  // The containerInstance got no containerType by now. assume the type on the containerType.
                  containerType.mdfAddInstance(newContainerInstance);
                  if (repository.isFixingRevisionBranch4NonVersionObjects())
                  {
                    // Change revision / branch of all nonversion objects directly contained in this
                    // composite to fix potential inconsistencies.
                    for (MDFObject obj : newContainerInstance.mdfGetContained())
                    {
                      ComposedUUID uuidOfObj = ComposedUUIDParser.parseComposedUUID(obj.getUUID());
                      uuidOfObj.setRevision(containerType.mdfGetRevision());
                      uuidOfObj.setBranchUUID(containerType.mdfGetBranch());
                      ((MDFObjectImpl)obj).mdfInternalSetUUIDWithoutCheck(uuidOfObj.toString());
                    }
                  }
                }
                else if (composedUUID.isRoot() && containerType == null && newContainerInstance.mdfGetContainerType() == null)
                {
                  // We have a new root, which is unknown to this context, so do not set revision, branch.
                  String versionID = getVersionId(composedUUID);
                  containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
                  // The container-type does not exist yet. Create it.
                  if (containerType == null)
                  {
                    containerType = createContainerType();
                    if (containerType != null)
                    {
                      containerType.mdfAddInstance(newContainerInstance);
                      containerType.setUUID(versionID);
                      containerType.mdfSetBranch(composedUUID.getBranchUUID());
                      containerType.mdfSetRevision(composedUUID.getRevision());
                      mdfGetOutermostPackage().addReusableContainer(containerType);
                    }
                  }
                  else
                  {
                    containerType.mdfAddInstance(newContainerInstance);
                  }
                }
                else if (newContainerInstance.mdfGetContainerType() != null && 
                         containerType != null && 
                         newContainerInstance.mdfGetContainerType() != containerType)
                {
                  // Something seems to have gone totally wrong, when migrating the model.
                  Log.errorMessage("Inconsistencies between container-instance {0} and container-type {1}. Normally they should belong together, but instance belongs to {2}", newContainerInstance, containerType, newContainerInstance.mdfGetContainerType());
                }
                else if (composedUUID.isRoot() && repository.getUndoManager() != null && 
                         (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing()))
                {
                  // Assure consistency when undoing or re-doing objects. Irrespective of what has happened before, restore stored revision/branch
                  MContainerType<?> mofContainerType = newContainerInstance.mdfGetContainerType();
                  if (mofContainerType != null)
                  {
                    if (!ObjectUtils.equalsSafely(mofContainerType.mdfGetRevision(), composedUUID.getRevision()) || 
                        !ObjectUtils.equalsSafely(mofContainerType.mdfGetBranch(), composedUUID.getBranchUUID()))
                    {
                      mofContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                      mofContainerType.mdfSetRevision(composedUUID.getRevision());
                      mofContainerType.setUUID(composedUUID.getVersionID());
                    }
                  }
                }
              }
              else
              {
                // The instance does not exist. We can create a new one, if the containerType exists and initially does not have 
                // any instances attached to it. This is only true for the root-instance. 
                // Otherwise we have to add new instances, if one containerType contains more than one instance (for example due to
                // clipboard operations). This should happen only for objects with the same guid and the same revision branch
                //(except for the old instance in which the new one came from!). Sigh... That's a really complex situation!!
                if (containerType != null && mdfIsPossibleMDFContainerRoot() && containerType.mdfGetContainedSize() == 0)
                {
                  // Create a new reused-instance of the existing containerType
                  newContainerInstance = containerType.mdfNewInstance();
                  newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                  ((MContainerInstanceImpl)newContainerInstance).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                  newContainerInstance.setUUID(composedUUID.getContextUUID());
                  mdfGetOutermostPackage().addReusedContainer(newContainerInstance);
                }
                else
                {
                  String versionID = getVersionId(composedUUID);
                  // A root creates a reused instance, either as a brand new structure or as a
                  // further instance of the type found under the version-ID.
                  if (composedUUID.isRoot() && mdfIsPossibleMDFContainerRoot())
                  {
                    // We have a root-object, this means, that a reused-instance has to be created.
                    // This instance also might be generated, when its containerType (and the other instances) exists,
                    // and is maintained in a different object-branch. (e.g. through copy and paste)
                    // Another branch is involved, when the object is non-root and does not know its parent!
                    // In this case assume, the object is a root.
                    // In other cases, just let the current branch continue, it's allowed.
                    containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);

                    if (containerType == null)
                    {
                      // We have a brand new reusable structure.
                      handleMDFContainerCreation((MDFOutermostPackageImpl)mdfGetOutermostPackage(), null, true, composedUUID.getContextUUID());
                    }
                    else
                    {
                      MContainerInstance<?> mofContainerInstance = containerType.mdfNewInstance();
                      mofContainerInstance.setUUID(composedUUID.getContextUUID());
                      mofContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                      mofContainerInstance.mdfAddContainedElement(objectThatShouldBeSet);
                      repository.addReusedContainer(mofContainerInstance);
                      // Repair, if some other element had caused a reusedContainer to be created
                      _mdfContainer = mofContainerInstance;
                      repository.assureCorrectRootType(containerType);
                    }
                    // Fetched again because either branch above registered a fresh instance under
                    // the context-UUID; _mdfContainer may also have been replaced there.
                    newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                    containerType= newContainerInstance.mdfGetContainerType();
                    // The type is taken out of the reusable registry before its UUID changes and
                    // put back afterwards, so lookups by UUID find it under the new version-ID.
                    mdfGetOutermostPackage().removeReusableContainer(containerType);
                    containerType.setUUID(versionID);
                    mdfGetOutermostPackage().addReusableContainer(containerType);
                    containerType.mdfSetBranch(composedUUID.getBranchUUID());
                    containerType.mdfSetRevision(composedUUID.getRevision());
                    ((MContainerInstanceImpl)newContainerInstance).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                    // A new root was created, so objects related to this one are pointed at the
                    // new container further down.
                    updateRelatedObjects = true;
                  }
                  else
                  {
                    // The objects container might be quite new.
                    // create the container, add all known including the last one.
                    containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
                    // Created without a type when no type is registered under the version-ID.
                    newContainerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
                    if (containerType != null)
                      containerType.mdfAddInstance(newContainerInstance);
                    newContainerInstance.setUUID(composedUUID.getContextUUID());
                    if (composedUUID.isRoot())
                      newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                    mdfGetOutermostPackage().addReusedContainer(newContainerInstance);
                  }
                }
              }
              // Every path above leaves newContainerInstance non-null; the object is added to it
              // last.
              _mdfContainer = newContainerInstance;
              newContainerInstance.mdfAddContainedElement(objectThatShouldBeSet);
              
              // if the containerInstance we added was a root, there is probably some AnnoCompositeProxyElement in another nearby object!
              if (updateRelatedObjects)
                updateMDFContainerOfRelatedObjects(null);
            }
          }
        }

        // Always reached; stores newUUID itself or the form rewritten above.
        mdfInternalSetUUIDWithoutCheck(modifiedUUID);
      }
    }
  }

  
}
