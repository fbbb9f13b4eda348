package vellavex.core.mm.container;

/**
 * Deletion of an object. The identifiers are taken while the object still exists, because they can't
 * be calculated any longer once it is removed from its container.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFDeleteChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public String _xmiid;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handleDelete(container, this);
   }

   @Override
   public String toString() {
      return "MDFDeleteChange [" + _uuid + ", " + _xmiid + "]";
   }
}
