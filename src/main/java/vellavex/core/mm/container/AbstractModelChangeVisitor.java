/*
 * Supplies empty registration and change callbacks, so a subclass overrides only the ones it
 * needs. It also opts in to intermediate events.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Base class that allows other classes to register as {@link IModelChangeVisitor model change visitors}.
 * 
 * @param <T_Trigger>
 *           type of trigged container.
 */
public abstract class AbstractModelChangeVisitor<T_Trigger> extends ModelChangeVisitor<T_Trigger> {

   @Override
   public void registered(MDFOutermostPackage outermostPackage) {
   }

   @Override
   public void deregistered(MDFOutermostPackage outermostPackage) {
   }

   @Override
   public void handleCreate(T_Trigger triggeringContainer, MDFCreateChange<T_Trigger> mdfCreateChange) {
   }

   @Override
   public void handleDelete(T_Trigger triggeringContainer, MDFDeleteChange<T_Trigger> mdfDeleteChange) {
   }

   @Override
   public void handleAttributeChange(T_Trigger triggeringContainer, MDFAttributeChange<T_Trigger> mdfAttributeChange) {
   }

   @Override
   public void handleRelationChange(T_Trigger triggeringContainer, MDFRelationChange<T_Trigger> mdfRelationChange) {
   }

   /**
    * Returns true, so every subclass gets intermediate events unless it overrides this to return
    * false.
    */
   @Override
   public boolean notifyForIntermediateEvents() {
      return true;
   }

}
