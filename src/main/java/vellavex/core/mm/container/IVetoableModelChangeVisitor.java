package vellavex.core.mm.container;

/**
 * Marks a {@link IModelChangeVisitor} whose failure vetoes the change: when it throws while handling a
 * model change, the operation history is asked to undo the operation (see
 * {@link AbstractMDFModelChange#accept(Object, IModelChangeVisitor)}).
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public interface IVetoableModelChangeVisitor<T_Trigger> extends IModelChangeVisitor<T_Trigger> {
}
