package vellavex.core.mm.container;

import vellavex.log.Log;
import vellavex.utilities.service.IExtendableOperationHistoryService;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Base class of model changes that are passed to {@link IModelChangeVisitor model change visitors}.
 *
 * @param <T_Trigger>
 *           type of the triggering container.
 */
public abstract class AbstractMDFModelChange<T_Trigger> {

   public T_Trigger _container;
   
   public MDFObject _source;
   
   public String _uuid;
   
   /**
    * flag if model change is processed by an undo operation
    */
   public boolean _causedByUndo;
   
   /**
    * flag if model change is processed by a redo operation
    */
   public boolean _causedByRedo;
   
   /**
    * flag if the operation belongs to a merging process
    */
   public boolean _causedByMerging;
   
   /**
    * marks, if the ACL-check is disabled for this operation
    */
   public boolean _disabledCheckAccess;
   
   /**
    * change was forbidden by model
    */
   public boolean _prohibitedModelChange;
   
   /**
    * change was cause by an out of timeline change
    */
   public boolean _causedByOutOfTimelineChange;
   
   /**
    * marks, if the change events hat sprung from dynamic loading of a container
    */
   public boolean _causedByDynamicLoad;
   
   /**
    * marks, if the change events hat sprung from dynamic unloading of a container
    */
   public boolean _causedByDynamicUnload;

   
   /**
    * Runs the concrete dispatch. If it fails for a vetoable visitor, this asks the operation
    * history to undo the operation and then rethrows the original throwable unchanged. For a
    * non-vetoable visitor the failure just propagates, with no undo request.
    */
   public void accept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor) {
      
      try {
         internalAccept(container, modelChangeVisitor);
      } catch (Throwable t) {
         //
         // a vetoable visitor failed on this change, so the operation must be undone.
         //
         if (modelChangeVisitor instanceof IVetoableModelChangeVisitor) {
            // The throwable's message becomes the undo reason and may be null.
            notifyOperationHistoryToRevertOperation(t.getMessage());
         }
         throw t;
      }
   }

   private void notifyOperationHistoryToRevertOperation(final String message) {
      
      // The history service is optional, so with no service registered nothing is queued for undo.
      // try-with-resources releases the service use on every path.
      try (final OptionalOSGiServiceUse<IExtendableOperationHistoryService> serviceUse =  new OptionalOSGiServiceUse<IExtendableOperationHistoryService>(AbstractMDFModelChange.class, IExtendableOperationHistoryService.class)) {
         final IExtendableOperationHistoryService operatonHistoryService = serviceUse.getService();
         if (operatonHistoryService != null) {
            operatonHistoryService.addOperationToUndo(message);
         }
      } catch (final Exception e) {
         // Errors while requesting the undo are only logged. This keeps them from replacing the
         // visitor's throwable, which accept rethrows next.
         Log.logException("", e);
      }
   }
   
   private String getMessage() {
      return "Operation needs to be undone because delta model may not be correct.";
   }
   
   /**
    * Anything thrown from here reaches accept, which triggers the undo request for vetoable
    * visitors.
    */
   protected abstract void internalAccept(final T_Trigger container, final IModelChangeVisitor<T_Trigger> modelChangeVisitor);

}
