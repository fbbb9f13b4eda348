package vellavex.core.mm.container;

/**
 * A branch UUID was added to the repository or its name changed.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public class MDFBranchChange<T_Trigger> extends AbstractMDFModelChange<T_Trigger> {

   public String _branchUUID;

   public String _branchName;

   @Override
   protected void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      modelChangeVisitor.handleBranch(container, this);
   }

   @Override
   public String toString() {
      return "MDFBranchChange [" + _branchUUID + " = " + _branchName + "]";
   }
}
