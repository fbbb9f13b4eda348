package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Visitor that is informed about the {@link AbstractMDFModelChange model changes} of a repository or
 * of a container. A model change dispatches itself to the matching handler in
 * {@link AbstractMDFModelChange#accept(Object, IModelChangeVisitor)}.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public interface IModelChangeVisitor<T_Trigger> {

   /**
    * Called when the visitor was registered at the given outermost package.
    */
   public void registered(MDFOutermostPackage outermostPackage);

   /**
    * Called when the visitor was deregistered from the given outermost package.
    */
   public void deregistered(MDFOutermostPackage outermostPackage);

   public void handleCreate(T_Trigger triggeringContainer, MDFCreateChange<T_Trigger> mdfCreateChange);

   public void handleDelete(T_Trigger triggeringContainer, MDFDeleteChange<T_Trigger> mdfDeleteChange);

   public void handleAttributeChange(T_Trigger triggeringContainer, MDFAttributeChange<T_Trigger> mdfAttributeChange);

   public void handleRelationChange(T_Trigger triggeringContainer, MDFRelationChange<T_Trigger> mdfRelationChange);

   public void handleBranch(T_Trigger triggeringContainer, MDFBranchChange<T_Trigger> mdfBranchChange);

   public void handeContextMapping(T_Trigger triggeringContainer, MDFContextMappingChange<T_Trigger> mdfContextMappingChange);

   public void handleObjectFlagChange(T_Trigger triggeringContainer, MDFObjectFlagChange<T_Trigger> mdfObjectFlagChange);

   public void handleContainerChange(T_Trigger triggeringContainer, MDFContainerChange<T_Trigger> mdfContainerChange);

   /**
    * @return true if the visitor wants to be informed about intermediate changes too (a removal
    *         that a setAt completes right after), false to get only the final changes.
    */
   public boolean notifyForIntermediateEvents();
}
