/*
 * Answers whether an object already exists in a given branch. Uninitialized, it compares only the
 * branch of the object's own UUID by name. Once initialized, it looks up every object sharing the
 * object UUID in a prebuilt map and compares their branch names. Inside a scope opened by
 * execWithAditionalLocalCheck, it also records the first version ID seen per container-root object
 * UUID and flags a later differing version as a local duplicate.
 */
package vellavex.mdf.checkout.service;

import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.utilities.tests.TestRunInfo;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.cache.MDFObjectCacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class BranchCache {

	/**
	 * Pairs whether the branch counts as existing with whether that answer came from the local
	 * duplicate check.
	 */
	public static class BranchExistingResult {
		private boolean _branchExists;
		private boolean _branchExistsLocally;

		public BranchExistingResult(boolean branchExists, boolean branchExistsLocally) {
			this._branchExists = branchExists;
			this._branchExistsLocally = branchExistsLocally;
		}

		public boolean isBranchExisting() {
			return _branchExists;
		}

		public boolean isBranchExistingLocally() {
			return _branchExistsLocally;
		}

	}

	private MDFOutermostPackage _outermostPackage;
	private Map<String, Set<MDFObject>> _objectIdCache = new HashMap<String, Set<MDFObject>>();
	private boolean _initialized;
	/**
	 * <objectid, versionid>
	 */
	Map<String, String> _localBranchDuplicateCheck = null;

	private BranchCache(MDFOutermostPackage mdfOutermostPackage) {
		_outermostPackage = mdfOutermostPackage;
	}

	public static BranchCache build(MDFOutermostPackage mdfOutermostPackage) {
		return build(mdfOutermostPackage, true);
	}

	/**
	 * With initialize false the map stays empty, and checks take the uncached path until
	 * initialize succeeds.
	 */
	public static BranchCache build(MDFOutermostPackage mdfOutermostPackage, boolean initialize) {
		BranchCache cache = new BranchCache(mdfOutermostPackage);
		if (initialize)
			cache.initializeInternal(ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
		return cache;
	}

	private void initializeInternal(final IProgressMonitor monitor) {
		((MDFOutermostPackageImpl) _outermostPackage).runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				_objectIdCache = MDFObjectCacheBuilder.createTypeUUIDToArtifactsCache(_outermostPackage, monitor);
				// A null result leaves the flag false, so the uncached path stays in use and
				// initialize may try the build again.
				if (_objectIdCache != null)
					_initialized = true;
			}

		});
	}

	public void initialize(IProgressMonitor monitor) {
		if (!_initialized)
			initializeInternal(monitor);
	}

	public boolean isInitialized() {
		return _initialized;
	}

	public boolean isBranchAlreadyExisting(ICheckoutInformationMdfObject checkoutInformation) {
		MDFObject mdfObject = checkoutInformation.getMdfObject();
		String branchDisplayName = checkoutInformation.getParameter().getBranchDisplayName();
		return isBranchAlreadyExisting(mdfObject, branchDisplayName).isBranchExisting();
	}

	public BranchExistingResult isBranchAlreadyExisting(MDFObject toBranch, String branchName) {
		boolean branchAlreadyExisting = false;
		// uncached scenario
		if (!_initialized) {
			// Only the object's own branch is compared here; Objects.equals also treats two null
			// names as equal.
			String branchId = ComposedUUIDParser.extractBranchUUID(toBranch.getUUID());
			if (Objects.equals(branchName, toBranch.mdfGetOutermostPackage().getBranchName(branchId))) {
				return new BranchExistingResult(true, false);
			}
		} else {
			// cached scenario
			String objectId = ComposedUUIDParser.extractObjectUUID(toBranch.getUUID());
			Set<MDFObject> knownBranches = _objectIdCache.get(objectId);
			if (knownBranches != null) {
				for (MDFObject toCheckAgainst : knownBranches) {
					String variantId = ComposedUUIDParser.extractBranchUUID(toCheckAgainst.getUUID());
					String variantName = _outermostPackage.getBranchName(variantId);
					// branchName must be non-null on this path; the first variant whose branch
					// name matches ends the search.
					if (branchName.equals(variantName)) {
						branchAlreadyExisting = true;
						return new BranchExistingResult(branchAlreadyExisting, false);
					}
				}
			}
		}

		if (_localBranchDuplicateCheck != null) {
			// Only container roots take part. A later call with the same object UUID but a
			// different version ID reports existing and local, while a matching version falls
			// through.
			if (toBranch.mdfIsMDFContainerRoot()) {
				ComposedUUID cuuid = ComposedUUIDParserMDF.parseComposedUUID(toBranch);
				String firstVersion = _localBranchDuplicateCheck.get(cuuid.getObjectUUID());
				if (firstVersion != null) {
					if (!firstVersion.equals(cuuid.getVersionID())) {
						return new BranchExistingResult(true, true);
					}
				} else {
					_localBranchDuplicateCheck.put(cuuid.getObjectUUID(), cuuid.getVersionID());
				}
			}
		}

		return new BranchExistingResult(branchAlreadyExisting, false);
	}

	/**
	 * Wraps an operation with an additional local duplicate object uuid check.
	 * This works only if the service is running on a ContainerRoot/Artifact.
	 * 
	 * @return An object to wrap an operation inside of try-with macro.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAditionalLocalCheck() {
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
			{
				// This runs when the wrapper is constructed, so the map exists from the call on.
				// In test runs it stays null and the local step is skipped.
				if (!TestRunInfo.isTestCaseRun()) {
					_localBranchDuplicateCheck = new HashMap<String, String>();
				}
			}

			@Override
			public void close() {
				// Ends the scope; later checks skip the local duplicate step until a new wrapper
				// is created.
				_localBranchDuplicateCheck = null;
			}
		};
	}
}
