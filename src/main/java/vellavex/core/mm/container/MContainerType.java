package vellavex.core.mm.container;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;

/**
 * A reusable container: the type of a structure that is reused in several contexts. Each reuse is a
 * {@link MContainerInstance} of the type that holds its own copies of the type's elements; copies
 * share the object UUID (the type UUID) of their element and differ in the context UUID. The UUID of
 * the type is the version ID made of its object UUID, revision and branch.
 *
 * @param <T_RootType>
 *           type of the rootElement of the container.
 */
public interface MContainerType<T_RootType extends MDFObject> extends MContainer<T_RootType> {

   /**
    * @return the instances (reuses) of this type.
    */
   public Collection<MContainerInstance<T_RootType>> mdfGetInstances();

   /**
    * Adds an instance to this type; the instance is taken from the type it had before.
    */
   public void mdfAddInstance(MContainerInstance<?> instance);

   /**
    * Adds an instance to this type.
    *
    * @param removeFromPreviousType
    *           if true, the instance is first removed from the type it had before, if false the
    *           caller did that already.
    */
   public void mdfAddInstance(MContainerInstance<?> instance, boolean removeFromPreviousType);

   /**
    * @return a new instance of this type, without UUID and not registered at the repository.
    */
   public MContainerInstance<T_RootType> mdfNewInstance();

   public String mdfGetRevision();

   public void mdfSetRevision(String revision);

   public String mdfGetBranch();

   public void mdfSetBranch(String branch);

   /**
    * @return the object UUID part of the UUID of this type.
    */
   public String mdfGetObjectUUID();

   /**
    * Sets the UUID of this type to the version ID made of the given object UUID and the revision and
    * branch of this type.
    *
    * @param objectUUID
    *           the new object UUID
    * @param updateRepository
    *           if true, the type is registered again under its new UUID at the repository
    */
   public void mdfUpdateUUIDForContainerType(String objectUUID, boolean updateRepository);

   /**
    * @return a new type with the object UUID and name of this one and the given revision and branch;
    *         not registered at the repository.
    */
   public MContainerType<T_RootType> mdfCreateNewRevisionBranch(String revision, String branch);

   /**
    * @return true if the clone belongs to the synchronized structure of this type, so it's kept when
    *         cloning ends.
    */
   public boolean isSyncedArtifact(MDFObject clone, CloneEnvironment cloneEnvironment);

   /**
    * @return true if cloning the artifact has to create a copy in a new context (a new reuse of this
    *         type) instead of a copy of the type.
    */
   public boolean createContextCopyWhileCloning(MDFObject artifact, CloneEnvironment cloneEnvironment, MContainer<?> destinationContainer);

   /**
    * @return true if the relation from source to target leaves the reused structure, so it is cloned
    *         and synchronized like a typeOf relation: all copies refer to the same target.
    */
   public boolean isRelationIsHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target);

   /**
    * @return a copy of this type without instances.
    */
   @Override
   public <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(Class<T_DestinationRootType> destinationRootClass);

   @Override
   public MContainerType<T_RootType> clone();
}
