package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Callback to adapt the copy of an external relation on the source of the copy process.
 *
 */
@FunctionalInterface
public interface IRelationCloneCallback
{
   /**
    * If the copy of the external relation should be added, the callback has to return <code>true</code>.
    * 
    * @param origFrom Origin of the relation.
    * @param cloneTo Copy of the origin.
    * @param relationName Name of the relation.
    * @return <code>true</code> if the relation should be added.
    */
   public boolean cloneExternalRelation(MDFObject origFrom, MDFObject cloneTo, String relationName);
}
