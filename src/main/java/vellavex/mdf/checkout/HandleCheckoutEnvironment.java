/*
 * Caches checkout revision data per object and target branch during a checkout run, alongside the
 * ICheckoutService it was created with. The outer map is keyed by an ObjectIdBranchKey built from
 * the old object UUID and the target branch display name. Each value is a NewRevisionInfo that in
 * turn maps old version ids to CheckoutRevisionInfo. Both getPreviousCheckoutInformation and
 * addCheckoutInfo create the entry on first use, so isBranchAlreadyContained reports true for any
 * pair either of them has seen.
 */
package vellavex.mdf.checkout;

import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.service.CheckoutRevisionInfo;

import java.util.HashMap;
import java.util.Map;

public class HandleCheckoutEnvironment
{

   private Map<ObjectIdBranchKey, NewRevisionInfo> _map = new HashMap<>();
   private ICheckoutService _checkoutService;

   public HandleCheckoutEnvironment(ICheckoutService checkoutService)
   {
      _checkoutService = checkoutService;
   }

   public boolean isBranchAlreadyContained(ICheckoutInformationMdfObject versionControlObject)
   {
      ObjectIdBranchKey key = buildKey(versionControlObject);
      return _map.containsKey(key);
   }

   /**
    * Never returns null; calling it inserts an empty NewRevisionInfo, which makes
    * isBranchAlreadyContained true for that object and branch from then on.
    */
   public NewRevisionInfo getPreviousCheckoutInformation(ICheckoutInformationMdfObject checkoutInfo)
   {
      return getValueSafe(checkoutInfo);
   }

   public void addCheckoutInfo(ICheckoutInformationMdfObject checkoutInfo, CheckoutRevisionInfo checkoutInfo2)
   {
      NewRevisionInfo newRevisionInfo = getValueSafe(checkoutInfo);
      // A second call with the same old version id replaces the revision info stored for it.
      newRevisionInfo.addCheckoutInfo(checkoutInfo, checkoutInfo2);
   }

   private NewRevisionInfo getValueSafe(ICheckoutInformationMdfObject checkoutInfo)
   {
      ObjectIdBranchKey key = buildKey(checkoutInfo);
      NewRevisionInfo newRevisionInfo = _map.get(key);
      if (newRevisionInfo == null)
      {
         newRevisionInfo = new NewRevisionInfo();
         _map.put(key, newRevisionInfo);
      }
      return newRevisionInfo;
   }

   public ICheckoutService getCheckoutService()
   {
      return _checkoutService;
   }

   /**
    * The display name, not a UUID, fills the key's second field, so two branches with the same
    * display name share one entry for the same object.
    */
   private ObjectIdBranchKey buildKey(ICheckoutInformationMdfObject versionControlObject)
   {
      String oldObjectUUID = versionControlObject.getOldObjectUUID();
      String targetBranchDisplayName = versionControlObject.getTargetBranchDisplayName();
      return buildKey(oldObjectUUID, targetBranchDisplayName);
   }

   public static class NewRevisionInfo
   {
      private Map<String, CheckoutRevisionInfo> _map = new HashMap<>();

      public void addCheckoutInfo(ICheckoutInformationMdfObject checkoutInfo, CheckoutRevisionInfo checkoutInfo2)
      {
         String key = checkoutInfo.getOldVersionId();
         _map.put(key, checkoutInfo2);
      }

      public CheckoutRevisionInfo getInfo(ICheckoutInformationMdfObject object)
      {
         String key = object.getOldVersionId();
         return _map.get(key);
      }

      /**
       * Starts at 1, so an empty map, or one whose revisions are all 1 or lower, yields 1; for
       * stored values 3 and 7 the loop returns 7.
       */
      public long getHighestRelativeRevision()
      {
         long retVal = 1;
         for (CheckoutRevisionInfo revisionInfo : _map.values())
         {
            long revisionValue = revisionInfo.getIncrementor().getRevisionValue();
            if (revisionValue > retVal)
            {
               retVal = revisionValue;
            }
         }
         return retVal;
      }
   }

   /**
    * Lets code in this package build keys from raw strings that match those built from checkout
    * info objects.
    */
   public static ObjectIdBranchKey buildKey(String objectID, String targetBranchUUID)
   {
      return new ObjectIdBranchKey(objectID, targetBranchUUID);
   }

   /**
    * Value key for the outer map; equals and hashCode both accept null fields, so two keys with
    * null ids still match each other.
    */
   static class ObjectIdBranchKey
   {

      private String _objectID;
      private String _targetBranchUUID;

      public ObjectIdBranchKey(String objectID, String targetBranchUUID)
      {
         super();
         _objectID = objectID;
         _targetBranchUUID = targetBranchUUID;
      }

      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         // Uses the usual 31-multiplier combination; a null field contributes 0, in line with the
         // null handling in equals.
         result = prime * result + (_objectID == null ? 0 : _objectID.hashCode());
         result = prime * result + (_targetBranchUUID == null ? 0 : _targetBranchUUID.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (obj == null)
         {
            return false;
         }
         // Compares exact classes rather than using instanceof, so a subclass instance never
         // equals a base instance.
         if (getClass() != obj.getClass())
         {
            return false;
         }
         ObjectIdBranchKey other = (ObjectIdBranchKey) obj;
         if (_objectID == null)
         {
            if (other._objectID != null)
            {
               return false;
            }
         }
         else if (!_objectID.equals(other._objectID))
         {
            return false;
         }
         if (_targetBranchUUID == null)
         {
            if (other._targetBranchUUID != null)
            {
               return false;
            }
         }
         else if (!_targetBranchUUID.equals(other._targetBranchUUID))
         {
            return false;
         }
         return true;
      }

   }

}
