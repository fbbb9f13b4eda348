package ru.jallezo.mdf.impl.mdfobject;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Invalidator of repositories without rights management: there are no cached rights, so nothing
 * is done.
 */
public class NullRightsManagementCacheInvalidator implements IRightsManagementCacheInvalidator
{
	@Override
	public void invalidateHierarchical(final MDFObject mdfObject)
	{
		// no rights cached
	}

	@Override
	public void invalidateAll()
	{
		// no rights cached
	}

	@Override
	public void invalidatePreCalculated(final Collection<MDFObject> allArtifactsToInvalidate)
	{
		// no rights cached
	}
}
