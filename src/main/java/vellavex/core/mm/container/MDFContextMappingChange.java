package vellavex.core.mm.container;

/**
 * A context UUID got a replacement context UUID.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFContextMappingChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public String _originalContextUuid;

   public String _mappedContextUuid;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handeContextMapping(container, this);
   }

   @Override
   public String toString() {
      return "MDFContextMappingChange [" + _originalContextUuid + " -> " + _mappedContextUuid + "]";
   }
}
