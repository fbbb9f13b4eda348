package vellavex.mdf.authority;

import com.elredor.generalStore.model.IPersistable;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IAuthorityRepositoryService;

public class AuthorityRepositoryServiceUtil {

	/**
	 * Disables all read accesses for the particular resource. After calling this function, all resource read accesses must be enabled through
	 * {@link #enableReadAccess(MDFOutermostPackage, IPersistable)}.
	 * 
	 * @param outermostPackage
	 * @param resource
	 */
	public static void disableReadAccess(MDFOutermostPackage outermostPackage, IPersistable resource) {
		// Delegates with false, so the resource is marked as initialized while its cached read
		// access is denied.
		boolean forModelObjects = false;
		disableReadAccess(outermostPackage, resource, forModelObjects);
	}

	/**
	 * Enables the read access.
	 * 
	 * @param outermostPackage
	 * @param resource
	 */
	public static void enableReadAccess(MDFOutermostPackage outermostPackage, IPersistable resource) {
		boolean forModelObjects = true;
		// Passing true caches granted read access. The shared helper below does both enabling and
		// disabling, despite its name.
		disableReadAccess(outermostPackage, resource, forModelObjects);
	}

	private static void disableReadAccess(MDFOutermostPackage outermostPackage, IPersistable resource, boolean readAccessValue) {
		// The outermost package must implement IAuthorityRepositoryService, otherwise this cast
		// throws ClassCastException.
		IAuthorityRepositoryService authorityRepository = (IAuthorityRepositoryService) outermostPackage;
		// Marks rights management as initialized before caching the value, so the cached flag is
		// taken as the decided read access for this resource.
		authorityRepository.setRightsManagementInitialized(resource, true);
		authorityRepository.setReadAccessCached(resource, readAccessValue);
	}

}
