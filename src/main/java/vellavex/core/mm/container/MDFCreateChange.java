package vellavex.core.mm.container;

/**
 * Creation of an object.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFCreateChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public String _xmiid;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handleCreate(container, this);
   }

   @Override
   public String toString() {
      return "MDFCreateChange [" + _uuid + ", " + _xmiid + "]";
   }
}
