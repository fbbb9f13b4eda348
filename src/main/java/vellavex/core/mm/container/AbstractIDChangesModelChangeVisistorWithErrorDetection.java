/*
 * Sorts attribute changes by attribute name into UUID changes, XMIID changes and all others, and
 * passes each kind to its own overridable hook. The hooks do nothing until a subclass overrides
 * them. An ID change whose new value is null never reaches its hook.
 */
package vellavex.core.mm.container;

public abstract class AbstractIDChangesModelChangeVisistorWithErrorDetection<T_Trigger>
   extends AbstractModelChangeVisitorWithErrorDetection<T_Trigger> {

   protected void handleAttributeChangeWithErrorDetection(final Object triggeringContainer, final MDFAttributeChange<Object> mdfAttributeChange) {
      
      final String attributeName = mdfAttributeChange._attributeName;
      
      // The match is exact and case-sensitive, so a name such as "uuid" falls through to the
      // non-ID hook.
      if (attributeName.equals("UUID")) {
         
         //
         // UUID has changed
         //
         final String oldUuid = (String) mdfAttributeChange._oldValue;
         final String newUuid = (String) mdfAttributeChange._newValue;
         
         // A cleared UUID is dropped silently, so handleChangedUuid never sees a null new value;
         // the old value is passed on unchecked and may be null.
         if (newUuid == null) {
            return;
         }
         handleChangedUuid(oldUuid, newUuid);
      } else if (attributeName.equals("XMIID")) {
         
         //
         // XMIID has changed
         //
         final String oldXmiId = (String) mdfAttributeChange._oldValue;
         final String newXmiid = (String) mdfAttributeChange._newValue;
         
         if (newXmiid == null) {
            return;
         }
         handleChangedXmiid(oldXmiId, newXmiid);
      } else {
         //
         // another change of an attribute
         //
         handleNonIDAttributeChangeWithErrorDetection(triggeringContainer, mdfAttributeChange);
      }      
   }
   
   /**
    * Default no-op, as is the XMIID hook below.
    */
   protected void handleChangedUuid(final String oldUuid, final String newUuid) {
   }

   protected void handleChangedXmiid(final String oldXmiid, final String newXmiid) {
   }
   
   protected void handleNonIDAttributeChangeWithErrorDetection(final Object triggeringContainer, final MDFAttributeChange<Object> mdfAttributeChange) {
   }

}
