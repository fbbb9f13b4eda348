/*
 * Provides the same additional lock objects as the single variant by delegating to its static
 * getObjectsToLock, and differs only in isSingleLock returning false.
 */
package vellavex.mdf.reuseunit;

import vellavex.mdf.lock.IAdditionalArtifactsToLock;

import java.util.Collection;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFObject;

@Component
public class LockAdditionalReuseUnitArtifactsTree implements
		IAdditionalArtifactsToLock {

	@Override
	public Collection<? extends MDFObject> getAdditionalObjects(
			Collection<? extends MDFObject> objectsToLock,
			boolean includeContainedObjects) {
		return LockAdditionalReuseUnitArtifactsSingle
				.getObjectsToLock(objectsToLock);
	}

	@Override
	public boolean isSingleLock() {
		return false;
	}

}
