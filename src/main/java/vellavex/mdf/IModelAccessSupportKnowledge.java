/*
 * Declares the capability queries a model access backend answers: whether it supports or has
 * activated features such as revisions, branches, locks, commits, histories, dynamic and partial
 * loading, and management, plus credential length limits and a management port.
 * AbstractModelAccessKnowledge implements every query with false or 0.
 */
package vellavex.mdf;

public interface IModelAccessSupportKnowledge
{
   public abstract boolean isPreferencesSupported();
   
   public abstract boolean hasReusageSupported();
   
   public abstract boolean hasRevisionSupport();
   
   public abstract boolean hasBranchSupport();
   
   public abstract boolean hasBaseliningSupport();
   
   public abstract boolean hasCommitSupport();
   
   public abstract boolean hasLockSupport();
   
   /**
    * Dynamic load is asked about twice: whether it is supported and, separately, whether it is
    * activated.
    */
   public abstract boolean isDynamicLoadSupported();
   
   public abstract boolean isDynamicLoadActivated();
   
   public abstract boolean isPartialModelSupportActivated();
   
   public abstract boolean hasSearchDateSupport();
   
   public abstract boolean hasCommitHistorySupport();
   
   public abstract boolean hasVersionHistorySupport();
   
   public abstract boolean hasExternalWorkingCopySupport();
   
   /**
    * The parameter is named baseContext here and referenceRevision in
    * AbstractModelAccessKnowledge; callers see no difference.
    */
   public abstract boolean needToMergeThroughLocalDelta(String baseContext);
   
   public abstract boolean hasModelManagementSupport();
   
   public abstract boolean hasHistorySearchSupport();
   
   public abstract boolean isServerConnection();
   
   /**
    * The three int queries are the only non-boolean answers in this interface.
    */
   public abstract int getMaxLengthOfUserName();
   
   public abstract int getMaxLengthOfUserPassword();
   
   public abstract boolean handlesUpdateBeforeLockAutomatically();
   
   public abstract boolean supportsLocalRestoreIllegalModelChanges();
   
   public abstract boolean supportsCheckinReuseWithoutLock();
   
   public abstract boolean hasManagementSupport();
   
   public abstract int getManagementPort();
   
   public abstract boolean hasAnonymizeModelSupport();
   
   public abstract boolean hasPatternExpansionOnCommitSupport();
   
   public abstract boolean isRelativeRevisionReuseAllowed();
   
   public abstract boolean hasDeltaMofModel();
   
}
