/*
 * Resets rights-management caches: for each chosen object it clears the initialized flag held by
 * the authority service and invalidates the cache of the object's class. Objects come from three
 * sources: a recursive walk over loaded contents and type-object instances, every object in the
 * UUID map, or a collection the caller supplies. Each run executes with authority management and
 * dynamic load switched off.
 */
package ru.jallezo.mdf.impl.mdfobject;

import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IAuthorityRepositoryService;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class RightsManagementCacheInvalidator implements IRightsManagementCacheInvalidator
{
	private IInternalMDFOutermostPackage _outermostPackage;
	private IAuthorityRepositoryService _authorityRepositoryService;
	
	protected RightsManagementCacheInvalidator(IInternalMDFOutermostPackage outermostPackage, 
			IAuthorityRepositoryService authorityRepositoryService)
	{
		super();
		
		_outermostPackage = outermostPackage;
		_authorityRepositoryService = authorityRepositoryService;
	}

	@Override
	public void invalidateHierarchical(final MDFObject mdfObject)
	{
		// Only the root's flag is checked here, so when the root is not initialized nothing
		// beneath it is visited either.
		if(!_authorityRepositoryService.isRightsManagementInitialized(mdfObject))
		{
			return;
		}
		
		execWithDisabledAuthDynLoad(() -> {
			// A set keeps each object once; its add result below stops the walk from revisiting
			// objects and looping on cycles.
			Set<MDFObject> allArtifactsToInvalidate = new HashSet();
			
			allArtifactsToInvalidate.add(mdfObject);
			
			collectAllArtifactsToInvalidate(mdfObject, allArtifactsToInvalidate);
			
			invalidateRightsManagementCache(allArtifactsToInvalidate);
		});
	}

	@Override
	public void invalidateAll()
	{
		execWithDisabledAuthDynLoad(() -> {
			Collection<MDFObject> allArtifactsToInvalidate = _outermostPackage.getUUID2MDFObject().values();
			
			invalidatePreCalculated(allArtifactsToInvalidate);
		});
	}

	@Override
	public void invalidatePreCalculated(Collection<MDFObject> allArtifactsToInvalidate)
	{
		execWithDisabledAuthDynLoad(() -> invalidateRightsManagementCache(allArtifactsToInvalidate));
	}

	/**
	 * Authority management is disabled on the outside and dynamic load on the inside.
	 * try-with-resources closes them in reverse order even if run throws, and invalidateAll
	 * reaches this method twice, nested.
	 */
	private void execWithDisabledAuthDynLoad(Runnable run)
	{
		try (MDFOutermostPackageImpl.MDFAutoCloseable disableAuthority = _outermostPackage.execWithAuthorityManagementDisabled())
		{
			try(MDFOutermostPackageImpl.MDFAutoCloseable disableDynamicLoad = _outermostPackage.execWithDynamicLoadDisabled())
			{
				run.run();
			}
		}
	}
	
	private void invalidateRightsManagementCache(Collection<MDFObject> allArtifactsToInvalidate)
	{
		for (MDFObject toInvalidate : allArtifactsToInvalidate)
		{
			invalidateRightsManagementCache(toInvalidate);
		}
	}

	protected void invalidateRightsManagementCache(MDFObject toInvalidate)
	{
		if(!_authorityRepositoryService.isRightsManagementInitialized(toInvalidate))
		{
			return;
		}

		// Clearing the flag makes later calls for the same object return early at the check above.
		_authorityRepositoryService.setRightsManagementInitialized(toInvalidate, false);
		toInvalidate.refGetClass().invalidateRightsManagementCache();
	}
	
	private void collectAllArtifactsToInvalidate(MDFObject toInvalidate, Set<MDFObject> allArtifactsToInvalidate)
	{
		Set<MDFObject> mdfGetElementContents = toInvalidate.mdfGetLoadedElementContents();
		for (MDFObject object : mdfGetElementContents)
		{
			// Removed contents are neither invalidated nor walked.
			if(object.refIsRemoved())
				continue;
			
			if(allArtifactsToInvalidate.add(object))
			{
				collectAllArtifactsToInvalidate(object, allArtifactsToInvalidate);
			}
		}
		// Also collect the instances of type objects
		Set<MDFObject> instancesOfTypeObjects = MDFObjectUtil.getInstancesOfTypeObjects(toInvalidate);
		for (MDFObject object : instancesOfTypeObjects)
		{
			// The add runs first, so removed instances and the composite of toInvalidate still go
			// into the set and get invalidated, but are not walked further.
			if(allArtifactsToInvalidate.add(object) && !object.refIsRemoved() && !object.equals(toInvalidate.refImmediateComposite()))
			{
				collectAllArtifactsToInvalidate(object, allArtifactsToInvalidate);
			}
		}
	}

	public static IRightsManagementCacheInvalidator build(MDFOutermostPackage outermostPackage)
	{
		// The package itself must implement IAuthorityRepositoryService, or the cast throws
		// ClassCastException.
		return build(outermostPackage, (IAuthorityRepositoryService) outermostPackage);
	}
	
	public static IRightsManagementCacheInvalidator build(MDFOutermostPackage outermostPackage, IAuthorityRepositoryService authorityRepositoryService)
	{
		// When rights management is not initially enabled, the
		// NullRightsManagementCacheInvalidator is returned and this class is not built.
		if(!authorityRepositoryService.isRightsManagementInitiallyEnabled())
		{
			return new NullRightsManagementCacheInvalidator();
		}
		return new RightsManagementCacheInvalidator((IInternalMDFOutermostPackage) outermostPackage, authorityRepositoryService);
	}
}
