package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Change of a link between {@link #_source} (role {@link #_sourceRoleName}) and its opposite (role
 * {@link #_oppositeRoleName}): a removal has only an old opposite, an addition only a new one, a set
 * both. {@link #_position} is the index in the source's role, -1 when the change has no index.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFRelationChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public String _sourceRoleName;

   public String _oppositeRoleName;

   public MDFObject _oldOpposite;

   public String _oldOppositeUUID;

   public MDFObject _newOpposite;

   public String _newOppositeUUID;

   public int _position = -1;

   /**
    * marks a change that is only an intermediate step, completed by a following setAt.
    */
   public boolean _intermediate;

   /**
    * An intermediate change reaches only the visitors that ask for intermediate events.
    */
   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      if (_intermediate && !modelChangeVisitor.notifyForIntermediateEvents()) {
         return;
      }
      modelChangeVisitor.handleRelationChange(container, this);
   }

   @Override
   public String toString() {
      return "MDFRelationChange [" + _uuid + "." + _sourceRoleName + ": " + _oldOppositeUUID + " -> " + _newOppositeUUID + " at "
            + _position + (_intermediate ? ", intermediate" : "") + "]";
   }
}
