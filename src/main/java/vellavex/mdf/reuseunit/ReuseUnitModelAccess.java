/*
 * Resolves reference proxies by copying the referenced artifacts from a reference outermost
 * package into a destination package, then wiring them into a role of the source object there.
 * loadMDFObjectProxies records the UUIDs of each proxied artifact in a delta model, along with its
 * contained children and the objects at its type-of relation ends. It converts the delta to binary
 * against the reference package, reverts it into the destination, and finally looks everything up
 * again by UUID. Both packages are fixed at construction.
 */
package vellavex.mdf.reuseunit;

import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;

public class ReuseUnitModelAccess extends
		DefaultMDFModelAccess<MDFObject, MDFObject> {

	/**
	 * Package the proxied artifacts are read from when building the delta.
	 */
	private MDFOutermostPackage _referenceOutermost;

	/**
	 * Package the artifacts are recreated in and where the source object is updated.
	 */
	private MDFOutermostPackage _destinationOutermost;

	public ReuseUnitModelAccess(MDFOutermostPackage mdfGetOutermostPackage,
			MDFOutermostPackage destnationOutermost) {
		this._referenceOutermost = mdfGetOutermostPackage;
		this._destinationOutermost = destnationOutermost;
	}

	@Override
	public MDFObject[] loadMDFObjectProxies(MDFObject thisObject,
			String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies) {
		// The delta only lists UUIDs of objects to create; proxies whose UUID the reference
		// package lacks are left out here.
		MDFDeltamodel deltamodel = new MDFDeltamodel();
		for (MDFObjectProxy proxy : oppositeObjectProxies) {
			MDFObject artifact = _referenceOutermost.getElementByUUID(proxy
					.getUuid());
			if (artifact != null) {
				addWithCompositeChildrenToDelta(deltamodel, artifact);

			}

		}
		MDFDeltaModelBinaryTransformation transformation = new MDFDeltaModelBinaryTransformation();
		BinaryModelWrapper binaryModelWrapper = new BinaryModelWrapper();
		transformation.convert(deltamodel, _referenceOutermost,
				binaryModelWrapper);
		MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment = MDFDeltaModelBinaryTransformation.RevertEnvironment
				.createDefaultRevertEnvironment();
		revertEnvironment.setEnabledLazyLoading(true);
		revertEnvironment.setOnlyPreserveTypeOfEnds(true);
		revertEnvironment.setSyncContainerDisabled(true);
		transformation.revert(new NullProgressMonitor(), binaryModelWrapper,
				_destinationOutermost, revertEnvironment);
		// Entries line up index by index with the proxies; an entry is null when the destination
		// holds no element with that UUID.
		MDFObject[] resultArray = new MDFObject[oppositeObjectProxies.length];
		int resultIndex = 0;
		for (MDFObjectProxy proxy : oppositeObjectProxies) {
			resultArray[resultIndex] = _destinationOutermost
					.getElementByUUID(proxy.getUuid());
			resultIndex++;
		}

		// The source is the destination's element with thisObject's UUID, not thisObject itself,
		// so the destination must already contain it.
		MDFObject source = _destinationOutermost.getElementByUUID(thisObject
				.getUUID());
		Object value = source.mdfGetValue(roleOnThisSide);
		// add reuse
		for (MDFObjectProxy proxy : oppositeObjectProxies) {
			MDFObject destination = _destinationOutermost.getElementByUUID(proxy
					.getUuid());
			if (destination == null) {
				continue;
			}
			// Multi-valued roles get destination added only if absent; single-valued roles are
			// overwritten, so with several proxies the last one found wins.
			if (value instanceof Collection<?>) {
				Collection<?> values = (Collection<?>) value;
				if (!values.contains(destination)) {
					// For a reuse unit, destination is first taken out of the core and boundary
					// lists when they are MDFRestrictedFeatureListWrapper instances and contain
					// it.
					if (source instanceof MDFReuseUnit) {
						Object coreArtifactsWrapper = ((MDFReuseUnit) source)
								.mdfGetReuseUnitCore();
						if (coreArtifactsWrapper instanceof MDFRestrictedFeatureListWrapper) {
							@SuppressWarnings("rawtypes")
							MDFRestrictedFeatureListWrapper wrapper =
								(MDFRestrictedFeatureListWrapper) coreArtifactsWrapper;
							if (wrapper.contains(destination)) {
							    wrapper.remove(destination);
							}
						}
                        Object boundaryArtifactsWrapper = ((MDFReuseUnit) source)
                                .mdfGetReuseUnitBoundary();
                        if (boundaryArtifactsWrapper instanceof MDFRestrictedFeatureListWrapper) {
                            @SuppressWarnings("rawtypes")
                            MDFRestrictedFeatureListWrapper wrapper = 
                                (MDFRestrictedFeatureListWrapper) boundaryArtifactsWrapper;
                            if (wrapper.contains(destination)) {
                                wrapper.remove(destination);
                            }
                        }

					}
					source.refAddToReference(roleOnThisSide, destination);
				}

			} else {
				source.mdfSetValue(roleOnThisSide, destination);
			}

		}

		return resultArray;
	}

	private void addWithCompositeChildrenToDelta(MDFDeltamodel deltamodel,
			MDFObject artifact) {
		// Stopping on an already recorded UUID prevents endless recursion when containment and
		// type-of ends lead back to a visited object.
		if (deltamodel.getUUIDsOfCreatedObjects().contains(artifact.getUUID())) {
			return;
		}
		deltamodel.addToCreatedObjectsCollection(artifact.getUUID());
		// Related type-of ends are recorded before the object's contained children.
		handleAdditionalAssociatedArtifacts(deltamodel, artifact,
				artifact.mdfGetTypeOfRelationNames());
		for (MDFObject child : artifact.mdfGetElementContents()) {
			addWithCompositeChildrenToDelta(deltamodel, child);
		}
	}

	private void handleAdditionalAssociatedArtifacts(
			MDFDeltamodel deltamodel,
			MDFObject artifact, Set<String> roleNames) {
		// A role value is handled when it is a single object or a collection; any other value,
		// such as null, is ignored.
		for (String typeOfEndRoleName : roleNames) {
			Object end = artifact.mdfGetValue(typeOfEndRoleName);
			if (end instanceof MDFObject) {
				handleSingleOpposite(deltamodel, (MDFObject) end);
			} else if (end instanceof Collection) {
				@SuppressWarnings("rawtypes")
				Collection ends = (Collection) end;
				for (Object element : ends) {
					// Collection elements are cast to MDFObject, so a role collection holding
					// other types would throw here.
					handleSingleOpposite(deltamodel, (MDFObject) element);
				}
			}
		}
	}

	private void handleSingleOpposite(MDFDeltamodel deltamodel, MDFObject opposite) {
		// With reusable container support and a container present, the container root and all its
		// contents are recorded instead of only the opposite object.
		if (opposite.mdfGetOutermostPackage().hasReusableContainerSupport()) {
			if (opposite.mdfGetMDFContainer() != null) {
				addWithCompositeChildrenToDelta(deltamodel, opposite
						.mdfGetMDFContainer().mdfGetRoot());
			} else {
				addWithCompositeChildrenToDelta(deltamodel, opposite);
			}
		} else {
			addWithCompositeChildrenToDelta(deltamodel, opposite);
		}
	}
}
