package ru.jallezo.mdf.impl.mdfobject;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Invalidates the cached rights of objects, so the rights management computes them again on the
 * next access.
 */
public interface IRightsManagementCacheInvalidator
{
	/**
	 * Invalidates the object, its loaded composite contents and the instances of the types among
	 * them.
	 * 
	 * @param mdfObject the root of the invalidation
	 */
	public void invalidateHierarchical(MDFObject mdfObject);

	/**
	 * Invalidates every object of the repository.
	 */
	public void invalidateAll();

	/**
	 * Invalidates exactly the given objects.
	 * 
	 * @param allArtifactsToInvalidate the objects
	 */
	public void invalidatePreCalculated(Collection<MDFObject> allArtifactsToInvalidate);
}
