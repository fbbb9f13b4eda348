/*
 * Lets a model run without a server, locking or change tracking by answering every model access
 * query with a fixed value. Capability queries go to one shared support-knowledge constant, lock
 * and ownership questions get fixed answers, and the load, hint and notification hooks do nothing.
 * The only state held is the login, the temporary flag that picks the file manager, and the model
 * context. The one answer derived from the model itself is the reusage check.
 */
package ru.jallezo.mdf.impl;

import vellavex.authentication.DefaultLogin;
import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltaModel;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.MDFFileManagerRegistry;
import vellavex.mdf.util.ModelUniquePathUtils;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Default IMDFModelAccess implementation for setups where modifications 
 * are not tracked (e.g. when handling temporary models).
 */
public class DefaultMDFModelAccess<T_ModelType, T_ElementType> implements IMDFModelAccess<T_ModelType, T_ElementType> {
	/**
	 * Returned by getLoginInfo; the constructor sets its data store name, and setLogin can replace
	 * it with a login that keeps its own name.
	 */
	private ILogin _login = new DefaultLogin();

	/**
	 * Read only by getFileManager to choose the registry key; it stays false until setTemporary is
	 * called.
	 */
	private boolean _temporary = false;
	
	/**
	 * Set and read only through the final setContext and getContext, so subclasses cannot change
	 * how the context is stored.
	 */
	private IModelContext _context;

	/**
	 * The default capabilities the created model initially has
	 */
	private static final IModelAccessSupportKnowledge DEFAULT_MODEL_ACCESS_SUPPORT_KNOWLEDGE = new IModelAccessSupportKnowledge() {
	
		// Shared by all instances. Every boolean here answers false except
		// isRelativeRevisionReuseAllowed, and the numeric queries return 0 or -1.
		@Override
		public boolean supportsLocalRestoreIllegalModelChanges() {
			return false;
		}
	
		@Override
		public boolean supportsCheckinReuseWithoutLock() {
			return false;
		}
	
		@Override
		public boolean needToMergeThroughLocalDelta(String contextID) {
			return false;
		}
	
		@Override
		public boolean isServerConnection() {
			return false;
		}
	
		@Override
		public boolean isPreferencesSupported() {
			return false;
		}
	
		@Override
		public boolean isDynamicLoadSupported() {
			return false;
		}
	
		@Override
		public boolean isDynamicLoadActivated() {
			return false;
		}
	
		@Override
		public boolean hasVersionHistorySupport() {
			return false;
		}
	
		@Override
		public boolean hasSearchDateSupport() {
			return false;
		}
	
		@Override
		public boolean hasRevisionSupport() {
			return false;
		}
	
		@Override
		public boolean hasReusageSupported() {
			return false;
		}
	
		@Override
		public boolean hasModelManagementSupport() {
			return false;
		}
	
		@Override
		public boolean hasLockSupport() {
			return false;
		}
	
		@Override
		public boolean hasHistorySearchSupport() {
			return false;
		}
	
		@Override
		public boolean hasExternalWorkingCopySupport() {
			return false;
		}
	
		@Override
		public boolean hasCommitSupport() {
			return false;
		}
	
		@Override
		public boolean hasCommitHistorySupport() {
			return false;
		}
	
		@Override
		public boolean hasBranchSupport() {
			return false;
		}
	
		@Override
		public boolean hasBaseliningSupport() {
			return false;
		}
	
		@Override
		public boolean handlesUpdateBeforeLockAutomatically() {
			return false;
		}
	
		// Zero is returned for both length limits, together with hasLockSupport and
		// isServerConnection answering false.
		@Override
		public int getMaxLengthOfUserPassword() {
			return 0;
		}
	
		@Override
		public int getMaxLengthOfUserName() {
			return 0;
		}
	
		@Override
		public boolean hasManagementSupport() {
			return false;
		}
	
		// Returns -1 together with hasManagementSupport answering false, so callers should check
		// support before using the port.
		@Override
		public int getManagementPort() {
			return -1;
		}
	
		@Override
		public boolean hasAnonymizeModelSupport() {
			return false;
		}
	
		@Override
		public boolean hasPatternExpansionOnCommitSupport() {
			return false;
		}
	
		// This is the only capability answered true, so relative revision reuse stays permitted
		// for these models.
		@Override
		public boolean isRelativeRevisionReuseAllowed() {
			return true;
		}

		@Override
		public boolean hasDeltaMofModel(){
			return false;
		}

    @Override
    public boolean isPartialModelSupportActivated(){
      return false;
    }	
	};

	/**
	 * Each instance gets a freshly created UUID as its data store name, so two default accesses
	 * never share the same name unless setLogin replaces the login.
	 */
	public DefaultMDFModelAccess() {
		_login.setDataStoreName(UUIDFactory.createUUID());
	}

	@Override
	public MDFObject[] loadMDFObjectProxies(MDFObject theObj,
			String theSignature, MDFObjectProxy[] theProxies) {
		return null;
	}

	@Override
  public boolean isInOfflineMode(){ return false; }

	/**
	 * Every guid is reported as locked by the current user, so lock checks made through this
	 * access always pass.
	 */
	@Override
	public boolean isLockedByCurrentUser(String guid){
		return true;
	}

	/**
	 * Every guid counts as new, whatever object it names.
	 */
	@Override
	public boolean isNewObject(String guid) {
		return true;
	}

	@Override
	public Map<String, T_ElementType> getOwnExclusiveLockObjects() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, T_ElementType> getOwnSharedLockObjects() {
		return Collections.emptyMap();
	}

	/**
	 * Returns true only when the artifact's outermost package supports reusable containers and its
	 * container type has more than one instance. For example, two instances give true and one
	 * gives false. A null artifact gives false.
	 */
	@Override
	public boolean hasReusages(MDFObject artifact) {
		if (artifact != null) {
			MDFOutermostPackage pkgOutermost = artifact.mdfGetOutermostPackage();
			if (pkgOutermost.hasReusableContainerSupport() 
					&& artifact.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances().size() > 1 ) {
				return true;
			} 
		}
		return false;
	}

	@Override
	public void containerChanged(MDFObject artifact) {
	}

	/**
	 * A temporary model uses the "NonSegregatingFileManager" key and any other model uses
	 * "FileManager". The registry then resolves the key to a manager.
	 */
	@Override
	public IMDFFileManager getFileManager() {
		String fileManagerKey = 
				_temporary ? "NonSegregatingFileManager" :
				"FileManager";
		
		return MDFFileManagerRegistry.getFileManager(fileManagerKey);
  }

	public void setTemporary(boolean temporary) {
		_temporary = temporary;
	}

	@Override
	public void loadAllOfType(Class<?> typeName, IProgressMonitor monitor) throws Exception {
	}

	@Override
	public ILogin getLoginInfo() {
		return _login;
	}

	/**
	 * The path is always computed as for a file-system model, from the given login and the global
	 * flag.
	 */
	@Override
	public String getUniquePath(ILogin login, boolean global) {
		return ModelUniquePathUtils.getUniquePathFileSystemModel(login,global);
	}


	@Override
	public void hintSubtreeTraverse(MDFObject root) {
	}

	@Override
	public void hintModelTraverse(MDFObject root, boolean roots, boolean qStores) {
	}

  @Override
  public IDynamicLoadService getDynamicLoadService() { return null;  }


  @Override
  public final IModelContext getContext() {
    return _context;
  }

  /**
   * Sets the context. 
   */
  @Override
  public final void setContext(IModelContext modelContext){
    _context = modelContext;
  }

  @Override
	public void loadMDFObjectProxies(IAdaptable adapter, MDFObjectProxy[] proxies) {
	}

	@Override
	public boolean isSharedLockedByCurrentUser(String xmiid) {
		return false;
	}	

	@Override
	public boolean isSharedLockedByOtherUser(String xmiid) {
		return false;
	}

	/**
	 * Replaces the login wholesale, including the data store name the constructor generated.
	 */
	public void setLogin(ILogin login) {
		_login = login;
  }

	@Override
	public boolean isConnected() {
		return false;
	}

	/**
	 * Returns null rather than a status, so callers must handle a null result. The same holds for
	 * releaseOwnership.
	 */
	@Override
	public IStatus requestOwnership(Collection<String> xmiIds) {
		return null;
	}

	@Override
	public IStatus releaseOwnership(Collection<String> xmiIds) {
		return null;
	}

	/**
	 * Reports success without running the locking execution or checking for conflicts.
	 */
	@Override
	public IStatus performPostOperationLockWithConflictCheck(IExecutionWithIgnoreCheckInStatesAndLocks lockingExec, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	/**
	 * Ignores the update result and the initial status and always reports OK.
	 */
	@Override
	public IStatus performPostOperationUpdateAfterConflict(UpdateConflictResult updateResult, IStatus initialStatus, IProgressMonitor monitor){
		return Status.OK_STATUS;
	}

	@Override
	public void prepareContainerTypeInstantiation(MContainerType<?> aContainerType) {
		
	}

	@Override
	public boolean isCurrentVersionHistoricVersion() {
		return false;
	}

	@Override
	public IModelAccessSupportKnowledge getDatabaseSupportKnowledge() {
		return DEFAULT_MODEL_ACCESS_SUPPORT_KNOWLEDGE;
	}

	@Override
	public IDeltaModel getDeltaModel() {
		return null;
	}

	/**
	 * Builds the new version id from the artifact's type UUID as the object UUID, sets relative
	 * revision 1 and marks it as a root. The new owner argument is not used.
	 */
	@Override
	public ComposedUUID getNewVersionIdForPrepareForReusage(
			MDFObject cAc, MDFObject cNewOwner) {
		ComposedUUID cRet = new ComposedUUID();
		cRet.setObjectUUID(cAc.mdfGetTypeUUID());
		cRet.setRelativeRevision(1L);
		cRet.setRoot(true);
		return cRet;
	}

  @Override
  public boolean isLatestRevision(MDFObject artifact){
    return false;
  }

	/**
	 * Throws on every call, so callers must not ask a default access whether a backup or restore
	 * is running.
	 */
	@Override
	public boolean isInBackupOrRestore() {
	  throw new UnsupportedOperationException("isInBackupOrRestore is not supported here!");
	}

	@Override
	public void notifyDeltaOperationStarted() {
		
	}
  
  @Override
  public void notifyDeltaOperationFinished(){
    
  }
  
	@Override
	public void notifyDeltaOperationCountReset() {
		
	}	

  @Override
  public boolean isNoNewObjectIfIllegalModelChange(MDFObject child) {
    return false;
  }

  /**
   * Leaves the given map untouched and reports OK, so no maximum revisions are filled in.
   */
  @Override
  public IStatus getMaximumRevisions(
      Map<Pair<String, String>, Pair<Long, Boolean>> objectIdBranchId2maxRevisionCheckedOut) {
    return Status.OK_STATUS;
  }
  
  @Override
  public boolean isLockedByForeignModelArtifact(){
    return false;
  }

  @Override
  public void setLockedByForeignModelArtifact(MDFObject foreignInstance){
    //nothing to be done here
  }
  
  @Override
  public String createInferredIdentityValue(String originalXMIId){
    // The default IMDFModelAccess cannot generate identities
    return null;
  }

  /**
   * Always returns null; this access is not bound to an outermost package.
   */
  @Override
  public MDFOutermostPackage getOutermostPackage(){
    return null;
  }

}
