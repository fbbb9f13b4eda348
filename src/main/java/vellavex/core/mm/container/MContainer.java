package vellavex.core.mm.container;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Interface to access a container from the modeling framework.
 * 
 * @param <T_RootType>
 *           type of the rootElement of the container.
 */
public interface MContainer<T_RootType extends MDFObject> extends IM2MModelElement, Cloneable {

   /**
    * Implementations cannot throw CloneNotSupportedException from clone, because the override
    * below declares no checked exceptions. Cloneable must therefore really be honoured.
    */
   public MDFOutermostPackage mdfGetOutermostPackage();
   
   /**
    * @return name used to identify the container.
    */
   public abstract String mdfGetName();

   /**
    * Sets a new name of the container.
    * 
    * @param name
    *           name to set.
    */
   public abstract void mdfSetName(String name);

   /**
    * @return root element of the container.
    */
   public abstract T_RootType mdfGetRoot();

   /**
    * Set the root element of the container.
    * 
    * @param contained
    *           element to set as root.
    */
   public abstract void mdfSetRoot(final MDFObject contained);

   /**
    * @return {@link Class} of type of the root element.
    * @deprecated use {@link #mdfGetRoot()} instead.
    */
   @Deprecated
   public abstract Class<T_RootType> mdfGetRootType();

   /**
    * Return all contained {@link MDFObject}s.
    * 
    * @return contained objects.
    */
   public abstract Collection<MDFObject> mdfGetContained();

   /**
    * Returns the type of the container.
    * 
    * @return type of the container.
    */
   public abstract MContainerType<T_RootType> mdfGetContainerType();

   public abstract boolean mdfAddContainedElement(final MDFObject element);

   /**
    * The bulk variants accept collections of any MDFObject subtype, so typed lists can be passed
    * without copying into a Collection<MDFObject>.
    */
   public abstract boolean mdfAddAllToContainedElement(final Collection<? extends MDFObject> elements);

   public abstract boolean mdfRemoveContainedElement(final MDFObject element);

   public abstract boolean mdfRemoveAllFromContainedElement(final Collection<? extends MDFObject> elements);

   public abstract void mdfRemoveAllContainedElement();

   public abstract int mdfGetContainedSize();

   /**
    * Cast this container to the given root element type.
    * 
    * @param <T_DestinationRootType>
    *           type to cast to.
    * @param destinationRootClass
    *           class of the destination root element type.
    * @return the container with the destination root element type.
    */
   public abstract <T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(final Class<T_DestinationRootType> destinationRootClass);

   public abstract String getUUID();

   public abstract void setUUID(String newUUID);

   /**
    * Morphes this container to a revision branch container of another container.
    * 
    * @param mainBranchUUID
    *           the UUID of the container (main branch) to branch from.
    * @param containerUUID
    *           the new UUID of this container that becomes the revision branch container.
    * @param doRename
    *           if true rename this container, if false don't
    * @return true if succeeded
    */
   public abstract boolean mdfMorphToRevisionBranch(String mainBranchUUID, String containerUUID, boolean doRename);

   /**
    * This makes clone public, whereas Object.clone is protected, and narrows its return type.
    * Callers therefore get a typed MContainer with no cast or reflection.
    */
   public abstract MContainer<T_RootType> clone();

   /**
    * Adds a child container to this container.
    * 
    * @param containerChild
    *           the child container
    * @return true/false if succeeded/not succeeded
    */
   public abstract boolean mdfAddChildContainer(MContainer<?> containerChild);

   /**
    * Removes a child container from this container.
    * 
    * @param containerChild
    *           the child container
    * @return true/false if succeeded/not succeeded
    */
   public abstract boolean mdfRemoveChildContainer(MContainer<?> containerChild);

   /**
    * Returns the child container of this container.
    * 
    * @return the child container
    */
   public abstract Collection<MContainer<?>> mdfGetChildContainer();

   /**
    * Set the parent container of this container.
    * 
    * @param parentContainer
    *           the parent container
    */
   public abstract void mdfSetParentContainer(MContainer<?> parentContainer);

   /**
    * Returns the parent container of this container.
    * 
    * @return the parent container
    */
   public abstract MContainer<?> mdfGetParentContainer();

   
   /**
    * Returns the contained element with given UUID.
    * 
    * @param typeUUID
    *        the UUID
    * @return the element with given UUID or null if element was not found
    */
   public abstract MDFObject mdfGetElementByTypeUUID(final String typeUUID);
   
   /**
    * Calculates the memory usage of the modifying operations of the outermost package.
    * @return memory usage in bytes
    */
   public abstract long calcualateMemoryUsage();

   int mdfGetLocalReuseSequence();

   void mdfSetLocalReuseSequence(int currentSequence);
}
