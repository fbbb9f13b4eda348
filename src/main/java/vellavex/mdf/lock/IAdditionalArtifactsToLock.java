package vellavex.mdf.lock;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Adds artifacts to a lock request that have to be locked together with the requested ones.
 */
public interface IAdditionalArtifactsToLock {

	/**
	 * @param objectsToLock
	 *            the requested objects
	 * @param includeContainedObjects
	 *            true if the contained objects are locked too
	 * @return the objects to lock additionally
	 */
	public Collection<? extends MDFObject> getAdditionalObjects(Collection<? extends MDFObject> objectsToLock, boolean includeContainedObjects);

	/**
	 * @return true for a single lock, false for a tree lock
	 */
	public boolean isSingleLock();
}
