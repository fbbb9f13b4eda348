package vellavex.core.mm.container;

/**
 * Change of the {@link MContainer container} of an object.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFContainerChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public MContainer<?> _oldContainer;

   public MContainer<?> _newContainer;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handleContainerChange(container, this);
   }

   @Override
   public String toString() {
      return "MDFContainerChange [" + _uuid + ": " + _oldContainer + " -> " + _newContainer + "]";
   }
}
