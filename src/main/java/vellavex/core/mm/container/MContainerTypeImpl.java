package vellavex.core.mm.container;

import vellavex.log.Log;
import vellavex.uuid.ComposedUUIDParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of {@link MContainerType}. As {@link IModelChangeVisitor} it synchronizes the
 * instances of the type: a change of an element in one instance (the triggering container) is made
 * on the copies of that element (same object UUID) in all other instances: attribute values, links
 * and deletions. Links to objects outside the reused structure are kept as they are, links inside it
 * (also into nested reuses) are mapped to the copies in the instance. While a change is copied, the synchronization of this type is
 * deactivated, so the copies don't synchronize back.
 *
 * @param <T_RootType>
 *           type of the rootElement of the container.
 */
public class MContainerTypeImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType>
      implements MContainerType<T_RootType>, IModelChangeVisitor<MContainer<?>> {

   private Set<MContainerInstance<T_RootType>> _instances = new LinkedHashSet<MContainerInstance<T_RootType>>();

   private String _revision;

   private String _branch;

   /**
    * marks the container type of a model root.
    */
   private boolean _modelRootContainer;

   public MContainerTypeImpl(final MDFOutermostPackage outermostPackage) {
      super(outermostPackage);
   }

   public MContainerTypeImpl(final MDFOutermostPackage outermostPackage, final String uuid, final String branch, final String revision) {
      super(outermostPackage);
      _uuid = uuid;
      _branch = branch;
      _revision = revision;
   }

   // ------------------------------------------------------------------ type

   /**
    * A type is its own type.
    */
   @Override
   public MContainerType<T_RootType> mdfGetContainerType() {
      return this;
   }

   @Override
   public Collection<MContainerInstance<T_RootType>> mdfGetInstances() {
      return Collections.unmodifiableSet(_instances);
   }

   @Override
   public void mdfAddInstance(final MContainerInstance<?> instance) {
      mdfAddInstance(instance, true);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void mdfAddInstance(final MContainerInstance<?> instance, final boolean removeFromPreviousType) {
      final MContainerType<?> previousType = instance.mdfGetContainerType();
      if (removeFromPreviousType && previousType != null && previousType != this) {
         ((MContainerTypeImpl<?>) previousType).mdfRemoveInstance(instance);
      }
      _instances.add((MContainerInstance<T_RootType>) instance);
      if (instance instanceof MContainerInstanceImpl) {
         ((MContainerInstanceImpl<?>) instance).mdfSetContainerType(this);
      }
   }

   /**
    * Removes the instance from this type; the instance has no type afterwards.
    */
   public void mdfRemoveInstance(final MContainerInstance<?> instance) {
      if (_instances.remove(instance) && instance instanceof MContainerInstanceImpl && instance.mdfGetContainerType() == this) {
         ((MContainerInstanceImpl<?>) instance).mdfSetContainerType(null);
      }
   }

   @Override
   public MContainerInstance<T_RootType> mdfNewInstance() {
      final MContainerInstanceImpl<T_RootType> instance = new MContainerInstanceImpl<T_RootType>(_outermostPackage);
      instance.mdfSetName(_name);
      mdfAddInstance(instance);
      return instance;
   }

   @Override
   public String mdfGetRevision() {
      return _revision;
   }

   @Override
   public void mdfSetRevision(final String revision) {
      _revision = revision;
   }

   @Override
   public String mdfGetBranch() {
      return _branch;
   }

   @Override
   public void mdfSetBranch(final String branch) {
      _branch = branch;
   }

   public void mdfSetModelRootContainer(final boolean modelRootContainer) {
      _modelRootContainer = modelRootContainer;
   }

   @Override
   public String mdfGetObjectUUID() {
      return _uuid == null ? null : ComposedUUIDParser.extractObjectUUID(_uuid);
   }

   /**
    * A type the repository knows stays findable there under its new UUID.
    */
   @Override
   public void setUUID(final String newUUID) {
      final boolean registered = _uuid != null && _outermostPackage.getReusableContainerByUUID(_uuid) == this;
      if (registered) {
         _outermostPackage.removeReusableContainer(this);
      }
      super.setUUID(newUUID);
      if (registered) {
         _outermostPackage.addReusableContainer(this);
      }
   }

   @Override
   public void mdfUpdateUUIDForContainerType(final String objectUUID, final boolean updateRepository) {
      if (updateRepository && _uuid != null) {
         _outermostPackage.removeReusableContainer(this);
      }
      _uuid = ComposedUUIDParser.composeUUID(null, true, objectUUID, _revision, _branch, -1);
      if (updateRepository) {
         _outermostPackage.addReusableContainer(this);
      }
   }

   @Override
   public MContainerType<T_RootType> mdfCreateNewRevisionBranch(final String revision, final String branch) {
      final MContainerTypeImpl<T_RootType> result = new MContainerTypeImpl<T_RootType>(_outermostPackage);
      result._name = _name;
      result._modelRootContainer = _modelRootContainer;
      result._revision = revision;
      result._branch = branch;
      result._uuid = ComposedUUIDParser.composeUUID(null, true, mdfGetObjectUUID(), revision, branch, -1);
      return result;
   }

   /**
    * Moves this type to the given revision and branch and gives it the matching version ID. Instances that have
    * moved there already (to a copy of this type) come back to this type, which takes the place of the copy.
    *
    * @return false if it has them already
    */
   @Override
   public boolean mdfMorphToRevisionBranch(final String revision, final String branch, final boolean allReusedInstances) {
      if (Objects.equals(_revision, revision) && Objects.equals(_branch, branch)) {
         return false;
      }
      final String uuid = ComposedUUIDParser.composeUUID(null, true, mdfGetObjectUUID(), revision, branch, -1);
      final MContainerType<?> moved = _outermostPackage.getReusableContainerByUUID(uuid);
      _revision = revision;
      _branch = branch;
      setUUID(uuid);
      if (moved != null && moved != this) {
         for (final MContainerInstance<?> instance : new ArrayList<MContainerInstance<?>>(moved.mdfGetInstances())) {
            mdfAddInstance(instance);
         }
         _outermostPackage.addReusableContainer(this);
      }
      return true;
   }

   @Override
   protected void deregisterAtRepository() {
      if (_uuid != null && _outermostPackage != null && _outermostPackage.getReusableContainerByUUID(_uuid) == this) {
         _outermostPackage.removeReusableContainer(this);
      }
   }

   @Override
   public <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(final Class<T_DestinationRootType> destinationRootClass) {
      return (MContainerType<T_DestinationRootType>) super.castTo(destinationRootClass);
   }

   @Override
   public MContainerTypeImpl<T_RootType> clone() {
      final MContainerTypeImpl<T_RootType> result = (MContainerTypeImpl<T_RootType>) super.clone();
      result._instances = new LinkedHashSet<MContainerInstance<T_RootType>>();
      return result;
   }

   /**
    * A clone is synchronized with this type unless it lies in a reuse that is no longer an instance of
    * this type (a context left over by the clone).
    */
   @Override
   public boolean isSyncedArtifact(final MDFObject clone, final CloneEnvironment cloneEnvironment) {
      final MContainer<?> container = clone.mdfGetMDFContainer();
      return !(container instanceof MContainerInstance) || _instances.contains(container);
   }

   @Override
   public boolean createContextCopyWhileCloning(final MDFObject artifact, final CloneEnvironment cloneEnvironment, final MContainer<?> destinationContainer) {
      return artifact.mdfIsMDFContainerRoot() && artifact.mdfGetMDFContainer() instanceof MContainerInstance && _instances.size() > 1;
   }

   /**
    * A relation of a reused source (its type has several instances) is handled like typeOf when its
    * target isn't part of the reused structure: the target has no container or one that is neither
    * the container of the source nor below it. All copies of the source then refer to the same
    * target. Relations of sources that are not reused are not affected.
    */
   @Override
   public boolean isRelationIsHandledLikeTypeOf(final MDFObject source, final String relationName, final MDFObject target) {
      final MContainer<?> sourceContainer = source.mdfGetMDFContainer();
      if (!(sourceContainer instanceof MContainerInstance) || _instances.size() < 2) {
         return false;
      }
      final MContainer<?> targetContainer = target.mdfGetMDFContainer();
      return targetContainer == null || pathFrom(sourceContainer, targetContainer) == null;
   }


   /**
    * @return the containers from below the structure container down to the container, empty if both
    *         are the same, null if the container isn't in the structure
    */
   private static List<MContainer<?>> pathFrom(final MContainer<?> structureContainer, final MContainer<?> container) {
      final List<MContainer<?>> path = new ArrayList<MContainer<?>>();
      for (MContainer<?> current = container; current != null; current = current.mdfGetParentContainer()) {
         if (current == structureContainer) {
            Collections.reverse(path);
            return path;
         }
         path.add(current);
      }
      return null;
   }

   // ------------------------------------------------------------------ synchronization

   @Override
   public void registered(final MDFOutermostPackage outermostPackage) {
   }

   @Override
   public void deregistered(final MDFOutermostPackage outermostPackage) {
   }

   /**
    * Nothing to copy: a new object has no place in a structure yet. It is cloned into the other
    * instances when it comes into one (see {@link #handleRelationChange}).
    */
   @Override
   public void handleCreate(final MContainer<?> triggeringContainer, final MDFCreateChange<MContainer<?>> mdfCreateChange) {
   }

   /**
    * Deletes the copies of the deleted element; roots are left, as each reuse owns its root.
    */
   @Override
   public void handleDelete(final MContainer<?> triggeringContainer, final MDFDeleteChange<MContainer<?>> mdfDeleteChange) {
      if (mdfDeleteChange._uuid == null || !isSynchronizing(triggeringContainer)) {
         return;
      }
      final String typeUUID = ComposedUUIDParser.parseComposedUUID(mdfDeleteChange._uuid).getObjectUUID();
      runDeactivated(() -> {
         for (final MContainer<?> instance : targetInstances(triggeringContainer)) {
            final MDFObject copy = instance.mdfGetElementByTypeUUID(typeUUID);
            if (copy != null && copy != mdfDeleteChange._source && !copy.mdfIsMDFContainerRoot() && !copy.mdfIsRemoved()) {
               copy.refDelete();
            }
         }
      });
   }

   @Override
   public void handleAttributeChange(final MContainer<?> triggeringContainer, final MDFAttributeChange<MContainer<?>> change) {
      if (!isSynchronizing(triggeringContainer)) {
         return;
      }
      runDeactivated(() -> {
         for (final MDFObject copy : copiesOf(change._source, triggeringContainer)) {
            try {
               applyAttributeChange(copy, change);
            } catch (final RuntimeException e) {
               Log.logException("Attribute {0} of {1} could not be synchronized to {2}", e, change._attributeName, change._uuid, copy.getUUID());
            }
         }
      });
   }

   @Override
   public void handleRelationChange(final MContainer<?> triggeringContainer, final MDFRelationChange<MContainer<?>> change) {
      if (!isSynchronizing(triggeringContainer)) {
         return;
      }
      runDeactivated(() -> {
         for (final MContainer<?> instance : targetInstances(triggeringContainer)) {
            final MDFObject copy = copyIn(instance, change._source);
            if (copy == null || copy == change._source) {
               continue;
            }
            final MDFObject oldOpposite = oppositeIn(triggeringContainer, instance, change._oldOpposite);
            final MDFObject newOpposite = oppositeIn(triggeringContainer, instance, change._newOpposite);
            if (newOpposite == null && change._newOpposite != null && change._newOpposite.refImmediateComposite() == change._source) {
               if (oldOpposite != null) {
                  // the part it replaces leaves
                  applyRelationChange(copy, change, oldOpposite, null);
               }
               // a part that came into the structure is cloned into this instance when the operation finishes
               final CloneEnvironment environment = CloneEnvironment.reuse(_outermostPackage);
               environment.setTriggeredBySync(true);
               environment._futureParentForClone = copy;
               environment._syncTriggeringRelationChange = change;
               ((MDFOutermostPackageImpl) _outermostPackage).registerMoveInContextEvaluationForOperationFinished(
                     new MoveInContextSync(triggeringContainer, instance, change._newOpposite, environment));
               continue;
            }
            if ((change._oldOpposite != null && oldOpposite == null) || (change._newOpposite != null && newOpposite == null)) {
               // the copy of an opposite inside the structure is missing in this instance
               Log.warning("No copy of the opposite of {0} in reuse {1}, relation {2} not synchronized",
                     change._uuid, instance.getUUID(), change._oppositeRoleName);
               continue;
            }
            try {
               applyRelationChange(copy, change, oldOpposite, newOpposite);
            } catch (final RuntimeException e) {
               Log.logException("Relation {0} of {1} could not be synchronized to reuse {2}", e, change._oppositeRoleName, change._uuid, instance.getUUID());
            }
         }
      });
   }

   @Override
   public void handleBranch(final MContainer<?> triggeringContainer, final MDFBranchChange<MContainer<?>> mdfBranchChange) {
   }

   @Override
   public void handeContextMapping(final MContainer<?> triggeringContainer, final MDFContextMappingChange<MContainer<?>> mdfContextMappingChange) {
   }

   @Override
   public void handleObjectFlagChange(final MContainer<?> triggeringContainer, final MDFObjectFlagChange<MContainer<?>> mdfObjectFlagChange) {
   }

   @Override
   public void handleContainerChange(final MContainer<?> triggeringContainer, final MDFContainerChange<MContainer<?>> mdfContainerChange) {
   }

   @Override
   public boolean notifyForIntermediateEvents() {
      return true;
   }

   private boolean isSynchronizing(final MContainer<?> triggeringContainer) {
      if (synchronizationDisabled() || _instances.isEmpty()) {
         return false;
      }
      if (triggeringContainer instanceof MContainerImpl && ((MContainerImpl<?>) triggeringContainer).synchronizationDisabled()) {
         return false;
      }
      // an undo or redo replays the changes the synchronization made to the copies
      return _outermostPackage == null
            || _outermostPackage.isSyncContainers() && !((MDFOutermostPackageImpl) _outermostPackage).isInTrustedModelChange();
   }

   private void runDeactivated(final Runnable runnable) {
      deactivateSynchronization();
      try {
         runnable.run();
      } finally {
         activateSynchronization();
      }
   }

   /**
    * @return the other instances, and this type itself where it is the container of an original
    *         whose root is no modelRoot
    */
   private List<MContainer<?>> targetInstances(final MContainer<?> triggeringContainer) {
      final List<MContainer<?>> result = new ArrayList<MContainer<?>>();
      if (_root != null && !_modelRootContainer && this != triggeringContainer) {
         result.add(this);
      }
      for (final MContainerInstance<T_RootType> instance : _instances) {
         if (instance != triggeringContainer && !((instance instanceof MContainerImpl) && ((MContainerImpl<?>) instance).synchronizationDisabled())) {
            result.add(instance);
         }
      }
      return result;
   }

   private List<MDFObject> copiesOf(final MDFObject source, final MContainer<?> triggeringContainer) {
      final List<MDFObject> result = new ArrayList<MDFObject>();
      for (final MContainer<?> instance : targetInstances(triggeringContainer)) {
         final MDFObject copy = copyIn(instance, source);
         if (copy != null && copy != source) {
            result.add(copy);
         }
      }
      return result;
   }

   private static MDFObject copyIn(final MContainer<?> container, final MDFObject original) {
      if (original == null || original.getUUID() == null) {
         return null;
      }
      return container.mdfGetElementByTypeUUID(SyncContainerUtility.parseUUID(original).getObjectUUID());
   }

   /**
    * @return the opposite itself if it lies outside the structure of the triggering container, else
    *         its copy in the same place of the structure of the instance (null if there is none)
    */
   private static MDFObject oppositeIn(final MContainer<?> triggeringContainer, final MContainer<?> instance, final MDFObject opposite) {
      if (opposite == null) {
         return null;
      }
      final MContainer<?> oppositeContainer = opposite.mdfGetMDFContainer();
      final List<MContainer<?>> path = oppositeContainer == null ? null : pathFrom(triggeringContainer, oppositeContainer);
      if (path == null) {
         return opposite;
      }
      MContainer<?> target = instance;
      for (final MContainer<?> nested : path) {
         // the nested reuse of the same type with the same local reuse sequence
         MContainer<?> child = null;
         for (final MContainer<?> candidate : target.mdfGetChildContainer()) {
            if (candidate.mdfGetContainerType() == nested.mdfGetContainerType()
                  && candidate.mdfGetLocalReuseSequence() == nested.mdfGetLocalReuseSequence()) {
               child = candidate;
               break;
            }
         }
         if (child == null) {
            return null;
         }
         target = child;
      }
      return copyIn(target, opposite);
   }

   @SuppressWarnings("unchecked")
   private static void applyAttributeChange(final MDFObject copy, final MDFAttributeChange<?> change) {
      final Object current = copy.mdfGetValue(change._attributeName);
      final boolean wholeValue = change._oldValue instanceof Collection || change._newValue instanceof Collection;
      if (current instanceof List && !wholeValue) {
         final List<Object> list = (List<Object>) current;
         final int position = change._position;
         if (change._oldValue != null && change._newValue != null) {
            final int index = position >= 0 && position < list.size() ? position : list.indexOf(change._oldValue);
            if (index >= 0) {
               list.set(index, change._newValue);
            }
         } else if (change._newValue != null) {
            if (position >= 0 && position <= list.size()) {
               list.add(position, change._newValue);
            } else {
               list.add(change._newValue);
            }
         } else if (change._oldValue != null) {
            if (position >= 0 && position < list.size() && Objects.equals(list.get(position), change._oldValue)) {
               list.remove(position);
            } else {
               list.remove(change._oldValue);
            }
         }
      } else if (!Objects.equals(current, change._newValue)) {
         copy.mdfSetValue(change._attributeName, change._newValue);
      }
   }

   @SuppressWarnings("unchecked")
   private static void applyRelationChange(final MDFObject copy, final MDFRelationChange<?> change, final MDFObject oldOpposite, final MDFObject newOpposite) {
      // the source reaches its opposites by the opposite role name
      final Object current = copy.mdfGetValue(change._oppositeRoleName);
      if (current instanceof List) {
         final List<Object> list = (List<Object>) current;
         final int position = change._position;
         if (oldOpposite != null && newOpposite != null) {
            final int index = position >= 0 && position < list.size() && list.get(position) == oldOpposite ? position : list.indexOf(oldOpposite);
            if (index >= 0) {
               list.set(index, newOpposite);
            } else if (!list.contains(newOpposite)) {
               list.add(newOpposite);
            }
         } else if (newOpposite != null) {
            if (!list.contains(newOpposite)) {
               if (position >= 0 && position <= list.size()) {
                  list.add(position, newOpposite);
               } else {
                  list.add(newOpposite);
               }
            }
         } else if (oldOpposite != null) {
            list.remove(oldOpposite);
         }
      } else if (current instanceof Collection) {
         final Collection<Object> collection = (Collection<Object>) current;
         if (oldOpposite != null) {
            collection.remove(oldOpposite);
         }
         if (newOpposite != null && !collection.contains(newOpposite)) {
            collection.add(newOpposite);
         }
      } else if (current != newOpposite) {
         copy.mdfSetValue(change._oppositeRoleName, newOpposite);
      }
   }

   // ------------------------------------------------------------------ static helpers

   /**
    * @return true if the root of the instance is checked out or the same reused parent of both
    *         containers is checked out.
    */
   public static boolean isCheckOutOrSameReusedParentIsCheckedOut(final MContainer<?> container, final MContainerInstance<?> instance) {
      final MDFObject root = instance.mdfGetRoot();
      if (root != null && root.isCheckedout()) {
         return true;
      }
      return isSameReusedParentIsCheckedOut(container, instance);
   }

   /**
    * @return true if both containers have the same parent container and its root is checked out.
    */
   public static boolean isSameReusedParentIsCheckedOut(final MContainer<?> container, final MContainerInstance<?> instance) {
      final MContainer<?> parent = instance.mdfGetParentContainer();
      if (parent == null || parent != container.mdfGetParentContainer()) {
         return false;
      }
      final MDFObject parentRoot = parent.mdfGetRoot();
      return parentRoot != null && parentRoot.isCheckedout();
   }

   /**
    * @return the artifact with its copies in the other reuses of its container type, and in the type itself where
    *         it holds the original whose root is no modelRoot.
    */
   public static Collection<MDFObject> collectReusesToSync(final MDFObject artifact) {
      final MContainer<?> container = artifact.mdfGetMDFContainer();
      if (container == null || container.mdfGetContainerType() == null || artifact.getUUID() == null) {
         return Collections.singletonList(artifact);
      }
      final Collection<MDFObject> result = new ArrayList<MDFObject>();
      result.add(artifact);
      final MContainerType<?> type = container.mdfGetContainerType();
      final List<MContainer<?>> others = new ArrayList<MContainer<?>>(type.mdfGetInstances());
      if (type.mdfGetRoot() != null && !((MContainerTypeImpl<?>) type)._modelRootContainer) {
         others.add(type);
      }
      for (final MContainer<?> instance : others) {
         if (instance != container) {
            final MDFObject copy = copyIn(instance, artifact);
            if (copy != null && copy != artifact) {
               result.add(copy);
            }
         }
      }
      return result;
   }

   /**
    * Carries out a move in a reused context at the end of an operation: if the reuse has no copy of
    * the moved artifact yet, the artifact is cloned with the environment of the move and linked to
    * its future parent like in the triggering relation change.
    */
   public static void evaluateAndExcecuteMoveInContext(final MoveInContextSync pendingSync) {
      final MDFObject artifact = pendingSync.getArtifactToClone();
      final MContainer<?> reuseContainer = pendingSync.getCommonParentContainerOfReuse();
      if (artifact == null || artifact.mdfIsRemoved() || reuseContainer == null) {
         return;
      }
      if (copyIn(reuseContainer, artifact) != null) {
         return;
      }
      final MDFObject clone = artifact.mdfClone(pendingSync.getCloneEnvironment()).getClone();
      final CloneEnvironment environment = pendingSync.getCloneEnvironment();
      ((MContainerTypeImpl<?>) reuseContainer.mdfGetContainerType()).runDeactivated(
            () -> applyRelationChange(environment._futureParentForClone, environment._syncTriggeringRelationChange, null, clone));
   }
}
