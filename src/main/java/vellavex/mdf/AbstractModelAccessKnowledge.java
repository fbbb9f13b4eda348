/*
 * Stateless base for IModelAccessSupportKnowledge that reports no capability at all: every boolean
 * query answers false and every int query answers 0. Since the class holds no fields, these
 * answers never change, and a subclass need only override the queries it actually supports.
 */
package vellavex.mdf;

public class AbstractModelAccessKnowledge implements IModelAccessSupportKnowledge
{

   @Override
   public boolean isPreferencesSupported()
   {
      return false;
   }

   @Override
   public boolean hasReusageSupported()
   {
      return false;
   }

   @Override
   public boolean hasRevisionSupport()
   {
      return false;
   }

   @Override
   public boolean hasBranchSupport()
   {
      return false;
   }
   
   @Override
   public boolean hasBaseliningSupport()
   {
      return false;
   }

   @Override
   public boolean hasCommitSupport()
   {
      return false;
   }
   
   @Override
   public boolean hasLockSupport()
   {
      return false;
   }

   @Override
   public boolean isDynamicLoadSupported()
   {
      // Both dynamic load queries answer false here, so activation is never reported without
      // support.
      return false;
   }

   @Override
   public boolean isDynamicLoadActivated()
   {
      return false;
   }

   @Override
   public boolean hasSearchDateSupport() 
   {
      return false;
   }

   @Override
   public boolean hasCommitHistorySupport()
   {
      return false;
   }

   @Override
   public boolean hasVersionHistorySupport()
   {
      return false;
   }

   @Override
   public boolean hasExternalWorkingCopySupport()
   {
      return false;
   }

   @Override
   public boolean needToMergeThroughLocalDelta(String referenceRevision)
   {
      // Answers false for any revision passed, including null, so no merge through a local delta
      // is requested.
      return false;
   }

   @Override
   public boolean hasModelManagementSupport()
   {
      return false;
   }

   @Override
   public boolean hasHistorySearchSupport()
   {
      return false;
   }

   @Override
   public boolean isServerConnection()
   {
      return false;
   }

   @Override
   public int getMaxLengthOfUserName()
   {
      // Both credential length queries return 0 here, independent of any login or context.
      return 0;
   }

   @Override
   public int getMaxLengthOfUserPassword()
   {
      return 0;
   }

   @Override
   public boolean handlesUpdateBeforeLockAutomatically()
   {
      return false;
   }

   @Override
   public boolean supportsLocalRestoreIllegalModelChanges()
   {
      return false;
   }
   
   @Override
   public boolean supportsCheckinReuseWithoutLock()
   {
      return false;
   }

   @Override
   public boolean hasManagementSupport() 
   {
      return false;
   }

   @Override
   public int getManagementPort() 
   {
      // Returns 0, matching hasManagementSupport, which also answers false.
      return 0;
   }

   @Override
   public boolean hasAnonymizeModelSupport() 
   {
      return false;
   }

   @Override
   public boolean hasPatternExpansionOnCommitSupport()
   {
      return false;
   }
   
   @Override
   public boolean isRelativeRevisionReuseAllowed()
   {
      return false;
   }

   /**
    * False, so no delta MOF model is reported and the reuse and revision queries above are all
    * negative too.
    */
   @Override
   public boolean hasDeltaMofModel()
   {
      return false;
   }

   @Override
   public boolean isPartialModelSupportActivated()
   {
      // Partial model support is never reported as activated; this query sits last here but
      // mid-list in the interface, which has no effect on overriding.
      return false;
   }

}
