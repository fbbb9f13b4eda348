package vellavex.core.mm.container;

import vellavex.uuid.ComposedUUIDParser;

import java.util.ArrayList;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Implementation of {@link MContainerInstance}.
 *
 * @param <T_RootType>
 *           type of the rootElement of the container.
 */
public class MContainerInstanceImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements MContainerInstance<T_RootType> {

   private MContainerType<T_RootType> _containerType;

   public MContainerInstanceImpl(final MDFOutermostPackage outermostPackage) {
      super(outermostPackage);
   }

   /**
    * @param uuid
    *           the context UUID of this instance
    * @param localReuseSequence
    *           the local reuse sequence of this instance
    */
   public MContainerInstanceImpl(final MDFOutermostPackage outermostPackage, final String uuid, final int localReuseSequence) {
      super(outermostPackage);
      _uuid = uuid;
      _localReuseSequence = localReuseSequence;
   }

   @Override
   public MContainerType<T_RootType> mdfGetContainerType() {
      return _containerType;
   }

   /**
    * Sets the type of this instance; only the type does this when it adds or removes the instance.
    */
   @SuppressWarnings("unchecked")
   void mdfSetContainerType(final MContainerType<?> containerType) {
      _containerType = (MContainerType<T_RootType>) containerType;
   }

   @Override
   public MContainerType<T_RootType> mdfCreateContainerType() {
      final MContainerTypeImpl<T_RootType> containerType = new MContainerTypeImpl<T_RootType>(_outermostPackage);
      containerType.mdfSetName(_name);
      containerType.mdfSetRoot(_root);
      containerType.mdfAddInstance(this);
      return containerType;
   }

   /**
    * Moves the type of this instance to the given revision and branch; the type gets the matching
    * version ID as UUID and is registered under it.
    *
    * @return false if there is no type or it has the revision and branch already
    */
   @Override
   @SuppressWarnings("unchecked")
   public boolean mdfMorphToRevisionBranch(final String revision, final String branch, final boolean allReusedInstances) {
      final MContainerType<T_RootType> containerType = _containerType;
      if (containerType == null) {
         return false;
      }
      if (Objects.equals(containerType.mdfGetRevision(), revision) && Objects.equals(containerType.mdfGetBranch(), branch)) {
         return false;
      }
      MContainerType<T_RootType> morphed = containerType;
      final MContainerType<?> moved = _outermostPackage.getReusableContainerByUUID(
            ComposedUUIDParser.composeUUID(null, true, containerType.mdfGetObjectUUID(), revision, branch, -1));
      if (moved != null) {
         // another instance of the type has moved there already: this one joins it
         morphed = (MContainerType<T_RootType>) moved;
         morphed.mdfAddInstance(this);
         if (containerType.mdfGetInstances().isEmpty()) {
            _outermostPackage.removeReusableContainer(containerType);
         }
      } else if (!allReusedInstances && containerType.mdfGetInstances().size() > 1) {
         // only this instance moves: it gets its own copy of the type
         morphed = containerType.clone();
         morphed.mdfAddInstance(this);
      } else {
         _outermostPackage.removeReusableContainer(containerType);
      }
      morphed.mdfSetRevision(revision);
      morphed.mdfSetBranch(branch);
      morphed.setUUID(ComposedUUIDParser.composeUUID(null, true, morphed.mdfGetObjectUUID(), revision, branch, -1));
      _outermostPackage.addReusableContainer(morphed);
      // the contents carry revision and branch of their container type in their UUIDs
      for (final MContainerInstance<T_RootType> instance : morphed.mdfGetInstances()) {
         for (final MDFObject contained : new ArrayList<MDFObject>(instance.mdfGetContained())) {
            ((MDFObjectImpl) contained).mdfUpdateUUIDForContainer();
         }
      }
      return true;
   }

   /**
    * A removed instance is no instance of its type any more.
    */
   @Override
   public void mdfInternalRemoveContainer() {
      super.mdfInternalRemoveContainer();
      if (_containerType instanceof MContainerTypeImpl) {
         ((MContainerTypeImpl<?>) _containerType).mdfRemoveInstance(this);
      }
   }

   @Override
   protected void deregisterAtRepository() {
      if (_uuid != null && _outermostPackage != null && _outermostPackage.getReusedContainerByUUID(_uuid) == this) {
         _outermostPackage.removeReusedContainer(this);
      }
   }

   @Override
   public MContainerInstanceImpl<T_RootType> clone() {
      return (MContainerInstanceImpl<T_RootType>) super.clone();
   }
}
