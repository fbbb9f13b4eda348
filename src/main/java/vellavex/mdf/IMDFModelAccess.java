package vellavex.mdf;

import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;

/**
 * Access to a connected model, typed by model and element type. Members without modifiers are
 * still public and abstract, and the string constants are implicitly public static final.
 */
public interface IMDFModelAccess<T_ModelType, T_ElementType>
{
   public final String RESTORE_MODELSCHEMA = "restoreModelSchema";

   public final String BACKUP_MODELSCHEMA = "backupModelSchema";

   public final String RESTORE_PROPERTY_PREFIX = "InRestoreOf";

   /**
    * The IMDFObjectProxies have to be resolved to MDFObjects.<br>
    * For each IMDFObjectProxy an accessMode should be provided.<br>
    * If parent is not set the packageServer must have set a bridge already<br>
    * This function resolves the proxies to objects e.g. when model objects should be expanded in compare trees<br>
    * 
    * @param parent
    *           the parent of the returned model objects (can be null)
    * 
    * @param parentFeatureName
    *           the containment relation to the parent
    * 
    * @return an array of MDFObjects. They are <b>not</b>in the model
    */
   public abstract MDFObject[] loadMDFObjectProxies(MDFObject parent, String parentFeatureName, MDFObjectProxy proxies[]);

   /**
    * Unlike the overload above, returns nothing and takes an adaptable instead of a parent and
    * feature name.
    */
   public abstract void loadMDFObjectProxies(IAdaptable adaptable, MDFObjectProxy proxies[]);

   public abstract IDynamicLoadService getDynamicLoadService();

   public abstract boolean isInOfflineMode();

   /**
    * The lock and new-object queries take the object's UUID as a string.
    */
   public abstract boolean isLockedByCurrentUser(String UUID);

   public abstract boolean isSharedLockedByCurrentUser(String UUID);

   public abstract boolean isSharedLockedByOtherUser(String UUID);

   public abstract boolean isNewObject(String UUID);

   public abstract Map<String, T_ElementType> getOwnExclusiveLockObjects();

   public abstract Map<String, T_ElementType> getOwnSharedLockObjects();

   public abstract IModelContext getContext();

   public abstract void setContext(IModelContext context);
   
   public abstract boolean hasReusages(MDFObject object);
   
   public abstract void containerChanged(MDFObject containerAsMDFObject);
   
   public abstract IMDFFileManager getFileManager();
   
   /**
    * Declared to throw any Exception, so callers must handle every checked exception.
    */
   void loadAllOfType(Class<?> type, IProgressMonitor monitor) throws Exception;

   /**
    * Returns the login information of the context.
    * 
    * @return the login information - or <code>null</code> if this is not a real database context.
    */
   public abstract ILogin getLoginInfo();

   /**
    * Returns a unique path for the model. This has the form "filename-dbtypeId-context-dbid" if the connection is not
    * a "file connection.<br>
    * 
    * This path contains the file name in segments without "(read-only)".<br>
    * 
    * ATTENTION: The path can be very long! <br>
    * This mode should only be used to identify files of databases (SVN, Eplus, etc.).<br>
    * 
    * @param login
    *           - the login info.
    * @param detailed
    *           - if <code>true</code> info about the connection (username, password, context, etc.) is included as
    *           well.
    * @return dbTypeId:dbId:context:name if the connection is not a "file connection".
    */
   public abstract String getUniquePath(ILogin login, boolean detailed);

   /*
    * Hints traversing the subtree of the object given. Defines model changes as read operations triggered by compare
    * operations.
    */
   void hintSubtreeTraverse(MDFObject root);

   void hintModelTraverse(MDFObject root, boolean prepareServerShortcuts, boolean queryServerShortcuts);

   public abstract boolean isConnected();

   /**
    * Ownership is requested and released for a batch of UUIDs at once, with one status for the
    * batch.
    */
   public abstract IStatus requestOwnership(Collection<String> uuids);

   public abstract IStatus releaseOwnership(Collection<String> uuids);

   public abstract IStatus performPostOperationLockWithConflictCheck(IExecutionWithIgnoreCheckInStatesAndLocks execution, IProgressMonitor monitor);

   public abstract IStatus performPostOperationUpdateAfterConflict(UpdateConflictResult result, IStatus original, IProgressMonitor monitor);
   
   public void prepareContainerTypeInstantiation(MContainerType<?> type);
   
   public boolean isCurrentVersionHistoricVersion();
   
   public IModelAccessSupportKnowledge getDatabaseSupportKnowledge();

   public IDeltaModel getDeltaModel();

   /**
    * @return null if no prepareForReuse should be performed
    */
   public ComposedUUID getNewVersionIdForPrepareForReusage(MDFObject source, MDFObject target);

   public boolean isLatestRevision(MDFObject target);

   public boolean isInBackupOrRestore();

   public void notifyDeltaOperationStarted();

   public void notifyDeltaOperationFinished();

   public void notifyDeltaOperationCountReset();

   public boolean isNoNewObjectIfIllegalModelChange(MDFObject artifact);

   /**
    * The result map is supplied by the caller; the returned status reports how the query went.
    */
   public IStatus getMaximumRevisions(Map<Pair<String, String>, Pair<Long, Boolean>> result);
   
   /**
    * @return <code>true</code> is an identifying lock (partial lock = lock on root + all identifying owners) is
    *         present on a foreign elements (otherwise false)
    */
   public boolean isLockedByForeignModelArtifact();

   /**
    * Requests an identifying lock (partial lock = lock on root + all identifying owners) on the provided model element.
    * 
    * @param foreignLeadingIdentArtifact
    *           Model element which constitute the identifying lock
    */
   public void setLockedByForeignModelArtifact(MDFObject foreignLeadingIdentArtifact);
   
   public String createInferredIdentityValue(String baseString);
   
   public MDFOutermostPackage getOutermostPackage();
   
}
