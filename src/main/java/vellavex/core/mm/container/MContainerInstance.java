package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A reuse of a {@link MContainerType}: the context that holds the copies of the type's elements. Its
 * UUID is the context UUID of the elements it contains.
 *
 * @param <T_RootType>
 *           type of the rootElement of the container.
 */
public interface MContainerInstance<T_RootType extends MDFObject> extends MContainer<T_RootType> {

   /**
    * Creates a new container type for this instance, which had none, and adds this instance to it.
    *
    * @return the new type
    */
   public MContainerType<T_RootType> mdfCreateContainerType();
}
