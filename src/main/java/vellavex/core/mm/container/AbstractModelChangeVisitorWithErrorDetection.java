/*
 * Wraps each change callback in a final method that forwards to an overridable internal hook. If
 * the hook throws, the method records the exception and then rethrows it. Callers can read the
 * recorded exception through getException after dispatch. Subclasses override the internal hooks,
 * not the final handlers.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public abstract class AbstractModelChangeVisitorWithErrorDetection<T_Trigger> extends ModelChangeVisitor<T_Trigger> {

   /**
    * Holds the latest exception caught by any of the handlers. Nothing here resets it, so it keeps
    * an earlier failure even after later calls succeed.
    */
   Exception _exception = null;

   @Override
   public void registered(MDFOutermostPackage outermostPackage) {
   }

   @Override
   public void deregistered(MDFOutermostPackage outermostPackage) {
   }
   
   public Exception getException() {
      return _exception;
   }

   @Override
   public final void handleCreate(T_Trigger triggeringContainer, final MDFCreateChange<T_Trigger> mdfCreateChange) {
      try {
         internalHandleCreate(triggeringContainer, mdfCreateChange);
      } catch (Exception t) {
         _exception = t;
         throw t;
      }
   }

   /**
    * Default no-op; the other internal hooks likewise do nothing until overridden.
    */
   protected void internalHandleCreate(T_Trigger triggeringContainer, final MDFCreateChange<T_Trigger> mdfCreateChange) {
   }

   @Override
   public final void handleDelete(T_Trigger triggeringContainer, final MDFDeleteChange<T_Trigger> mdfDeleteChange) {
      try {
         internalHandleDelete(triggeringContainer, mdfDeleteChange);
      } catch (Exception t) {
         _exception = t;
         throw t;
      }
   }

   protected void internalHandleDelete(T_Trigger triggeringContainer, final MDFDeleteChange<T_Trigger> mdfDeleteChange) {
   }

   @Override
   public final void handleAttributeChange(T_Trigger triggeringContainer, final MDFAttributeChange<T_Trigger> mdfAttributeChange) {
      try {
         internalHandleAttributeChange(triggeringContainer, mdfAttributeChange);
      } catch (Exception t) {
         _exception = t;
         throw t;
      }
   }

   protected void internalHandleAttributeChange(T_Trigger triggeringContainer, final MDFAttributeChange<T_Trigger> mdfAttributeChange) {
   }

   @Override
   public final void handleRelationChange(T_Trigger triggeringContainer, final MDFRelationChange<T_Trigger> mdfRelationChange) {
      try {
         internalHandleRelationChange(triggeringContainer, mdfRelationChange);
      } catch (Exception t) {
         _exception = t;
         throw t;
      }
   }

   protected void internalHandleRelationChange(T_Trigger triggeringContainer, final MDFRelationChange<T_Trigger> mdfRelationChange) {
   }

   /**
    * Container changes get the same record-and-rethrow handling as the other four kinds.
    */
   @Override
   public final void handleContainerChange(final T_Trigger triggeringContainer, final MDFContainerChange<T_Trigger> mdfContainerChange) {
      try {
         internalHandleContainerChange(triggeringContainer, mdfContainerChange);
      } catch (Exception t) {
         _exception = t;
         throw t;
      }
   }

   protected void internalHandleContainerChange(final T_Trigger triggeringContainer, final MDFContainerChange<T_Trigger> mdfContainerChange) {
   }

}
