package vellavex.core.mm.container;

/**
 * Change of a flag of an object.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFObjectFlagChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public int _flag;

   public boolean _oldValue;

   public boolean _newValue;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handleObjectFlagChange(container, this);
   }

   @Override
   public String toString() {
      return "MDFObjectFlagChange [" + _uuid + ", flag " + _flag + ": " + _oldValue + " -> " + _newValue + "]";
   }
}
