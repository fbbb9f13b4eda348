package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;
import vellavex.deltamodel.ObjectData;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateUtil;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.Triple;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * Handles the reuse units inside a reuse unit that is replaced from history: matches them with the
 * reuse units of the current model by their object UUID, records what their integration packages
 * need in the delta, and reports reuse units whose revision differs while they are checked out.
 */
public class ReuseUnitHelper {

	private final MDFDeltaModelReplaceTransformation _transformation;

	public ReuseUnitHelper(MDFDeltaModelReplaceTransformation transformation) {
		_transformation = transformation;
	}

	/**
	 * @param sourceReuseUnit
	 *            the reuse unit in the current model
	 * @param sourceToExternalRelation
	 *            the relations of the source artifacts to artifacts outside the replaced tree
	 * @param replacementReuseUnit
	 *            the reuse unit from history
	 * @param delta
	 *            the delta of the replace
	 * @param infoViewList
	 *            gets the conflicts to show
	 * @param requiredModifiableStates
	 *            gets the states the replace needs, may be null
	 * @param traceInformationReuseUnit
	 *            false if reuse units that come back drop their trace to their origin reuse unit
	 */
	public void handleReuseUnitTree(MDFReuseUnit sourceReuseUnit,
			AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> sourceToExternalRelation,
			MDFReuseUnit replacementReuseUnit, MDFDeltamodel delta, List<Triple<String, MDFObject, Set<MDFObject>>> infoViewList,
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates, boolean traceInformationReuseUnit) {

		Map<String, MDFReuseUnit> sourceByObjectUUID = new HashMap<String, MDFReuseUnit>();
		for (MDFReuseUnit sourceChild : sourceReuseUnit.mdfGetContainedReuseUnits()) {
			sourceByObjectUUID.put(ComposedUUIDParser.extractObjectUUID(sourceChild.getUUID()), sourceChild);
		}

		for (MDFReuseUnit replacementChild : replacementReuseUnit.mdfGetContainedReuseUnits()) {
			MDFReuseUnit sourceChild = sourceByObjectUUID.remove(ComposedUUIDParser.extractObjectUUID(replacementChild.getUUID()));
			if (sourceChild == null) {
				handleReuseUnitFromHistory(replacementChild, delta, traceInformationReuseUnit);
				continue;
			}
			ComposedUUID sourceUUID = ComposedUUIDParser.parseComposedUUID(sourceChild.getUUID());
			ComposedUUID replacementUUID = ComposedUUIDParser.parseComposedUUID(replacementChild.getUUID());
			if (sourceChild.isCheckedout() && !Objects.equals(sourceUUID.getRevision(), replacementUUID.getRevision())) {
				infoViewList.add(new Triple<String, MDFObject, Set<MDFObject>>(
						Messages.getString("ReuseUnitHelper.conflict.changedReuseUnit", _transformation.getNameOfTransformation()), //$NON-NLS-1$
						sourceChild, Collections.<MDFObject>singleton(replacementChild)));
			}
			if (requiredModifiableStates != null) {
				ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, sourceChild, ModifiableState.LOCKED_ONLY);
			}
			handleReuseUnitTree(sourceChild, sourceToExternalRelation, replacementChild, delta, infoViewList, requiredModifiableStates,
					traceInformationReuseUnit);
		}
	}

	/**
	 * A reuse unit the current model doesn't have: its integrations are changed, as they get it
	 * assigned again.
	 */
	private void handleReuseUnitFromHistory(MDFReuseUnit reuseUnit, MDFDeltamodel delta, boolean traceInformationReuseUnit) {
		if (reuseUnit.mdfGetCoreIntegration() != null) {
			delta.addToChangedObjectsCollection(((MDFObject) reuseUnit.mdfGetCoreIntegration()).getUUID());
		}
		if (reuseUnit.mdfGetBoundaryIntegration() != null) {
			delta.addToChangedObjectsCollection(((MDFObject) reuseUnit.mdfGetBoundaryIntegration()).getUUID());
		}
		if (!traceInformationReuseUnit && reuseUnit.mdfHasTraceAssignment()) {
			reuseUnit.mdfSetOriginReuseUnit(null);
			delta.addToChangedObjectsCollection(reuseUnit.getUUID());
		}
		for (MDFReuseUnit contained : reuseUnit.mdfGetContainedReuseUnits()) {
			handleReuseUnitFromHistory(contained, delta, traceInformationReuseUnit);
		}
	}

	/**
	 * Records the deletion of the entries of the integration packages that integrate the deleted reuse
	 * unit.
	 */
	public void deleteArtefactsFromIntegrationPackages(MDFDeltamodel delta, MDFObject deletedReuseUnit) {
		if (!(deletedReuseUnit instanceof MDFReuseUnit)) {
			return;
		}
		MDFReuseUnit reuseUnit = (MDFReuseUnit) deletedReuseUnit;
		if (reuseUnit.mdfGetCoreIntegration() instanceof MDFObject) {
			MDFObject coreIntegration = (MDFObject) reuseUnit.mdfGetCoreIntegration();
			delta.addToDeletedObjects(new ObjectData(coreIntegration.getUUID(), coreIntegration.getXMIID()));
		}
		if (reuseUnit.mdfGetBoundaryIntegration() instanceof MDFObject) {
			MDFObject boundaryIntegration = (MDFObject) reuseUnit.mdfGetBoundaryIntegration();
			delta.addToDeletedObjects(new ObjectData(boundaryIntegration.getUUID(), boundaryIntegration.getXMIID()));
		}
		for (MDFReuseUnit contained : reuseUnit.mdfGetContainedReuseUnits()) {
			deleteArtefactsFromIntegrationPackages(delta, contained);
		}
	}
}
