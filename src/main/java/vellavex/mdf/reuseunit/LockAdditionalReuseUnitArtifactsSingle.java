/*
 * For each reuse unit in the given objects, collects the unit's core integration and boundary
 * integration objects into one result. It also collects whatever
 * MDFObjectUtil.getAllChildrenRecursive puts into a fresh set for each of them. Objects that are
 * not reuse units add nothing. The static getObjectsToLock does the work and is shared with the
 * tree variant in this package.
 */
package vellavex.mdf.reuseunit;

import vellavex.mdf.lock.IAdditionalArtifactsToLock;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;

@Component
public class LockAdditionalReuseUnitArtifactsSingle implements
		IAdditionalArtifactsToLock {

	@Override
	public Collection<? extends MDFObject> getAdditionalObjects(
			Collection<? extends MDFObject> objectsToLock,
			boolean includeContainedObjects) {
		// Only the objects to lock determine the result.
		return getObjectsToLock(objectsToLock);
	}

	static Collection<? extends MDFObject> getObjectsToLock(
			Collection<? extends MDFObject> objectsToLock) {
		Collection<MDFObject> result = new HashSet<MDFObject>();
		for (MDFObject refObject : objectsToLock) {
			// Objects of any other type are skipped, so input with no reuse units gives an empty
			// result.
			if (refObject instanceof MDFReuseUnit) {
				MDFReuseUnitCoreIntegration reuseUnitCoreIntegration = ((MDFReuseUnit) refObject)
						.mdfGetCoreIntegration();

				MDFReuseUnitBoundaryIntegration reuseUnitBoundaryIntegration = ((MDFReuseUnit) refObject)
						.mdfGetBoundaryIntegration();

				// Each integration is handled on its own, so a unit with only a boundary
				// integration still contributes that one.
				if (reuseUnitCoreIntegration != null) {
					HashSet<MDFObject> children = new HashSet<MDFObject>();
					MDFObjectUtil.getAllChildrenRecursive(
							(RefObject) reuseUnitCoreIntegration, children);
					// The integration object itself is added along with the children collected for
					// it.
					result.add((MDFObject) reuseUnitCoreIntegration);
					result.addAll(children);
				}
				if (reuseUnitBoundaryIntegration != null) {
					HashSet<MDFObject> children = new HashSet<MDFObject>();
					MDFObjectUtil.getAllChildrenRecursive(
							(RefObject) reuseUnitBoundaryIntegration, children);
					result.add((MDFObject) reuseUnitBoundaryIntegration);
					result.addAll(children);
				}

			}
		}
		return result;
	}

	@Override
	public boolean isSingleLock() {
		// Returns true, while the tree variant returns false for the same computed objects.
		return true;
	}

}
