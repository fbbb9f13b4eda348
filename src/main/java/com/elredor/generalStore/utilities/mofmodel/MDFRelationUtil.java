package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;

import javax.jmi.reflect.OutOfBoundsException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Util methods to relate MDF artifacts.
 */
public class MDFRelationUtil {

	/**
	 * Create a relation between the source artifact and target artifact.
	 * 
	 * @param sourceArtifact
	 *            the artifact from which the relation starts.
	 * @param targetArtifact
	 *            the artifact to which the relation points to.
	 * @param relationName
	 *            the name of the relation. Can be different from the name found in the MOF-Model.
	 * @param index
	 *            the position in a multiple relation at which the target is inserted; negative to append
	 */
	public static void createRelation(MDFObject sourceArtifact, Object targetArtifact, String relationName, int index) {
		MDFRelationInfo relationInfo = sourceArtifact.mdfGetClass().mdfGetRelationInfo(relationName);
		// Multiple relations get no duplicate check; whether a repeated target is kept depends on
		// the collection.
		if (relationInfo.isToTargetMultiple()) {
			Object value = sourceArtifact.mdfGetValue(relationName);
			// The index is honoured only for list values. An index out of range
			// (OutOfBoundsException) appends instead.
			if (index >= 0 && value instanceof MDFListImpl) {
				try {
					((MDFFeatureListImpl) value).add(index, targetArtifact);
				} catch (OutOfBoundsException e) {
					((MDFFeatureListImpl) value).add(targetArtifact);
				}
			} else {
				((Collection<Object>) value).add(targetArtifact);
			}

		} else {
			// For single-valued relations, setting the same target again is an error. A different
			// current target is replaced without notice.
			if (isRelationExisting(sourceArtifact, targetArtifact, relationName)) {
				throw new MDFRuntimeException("Trying to create a relation which does already exist."); //$NON-NLS-1$
			}

			sourceArtifact.mdfSetValue(relationName, targetArtifact);
		}
	}

	/**
	 * Returns if a relation already exists between source artifact and target artifact.
	 * 
	 * @param sourceArtifact
	 *            the source artifact
	 * @param targetArtifact
	 *            the target artifact
	 * @param relationName
	 *            the name of the relation
	 * @return is a relation between two artifacts already existing
	 */
	protected static boolean isRelationExisting(MDFObject sourceArtifact, Object targetArtifact, String relationName) {
		// Uses identity, not equals. For a multiple relation the collection itself is compared, so
		// only single values can match.
		if (sourceArtifact.mdfGetValue(relationName) == targetArtifact) {
			return true;
		}
		return false;
	}

	/**
	 * Delete relation between source and target.
	 * 
	 * @param sourceArtifact
	 *            the artifact from which the relation starts.
	 * @param relationName
	 *            the name of the relation. Can be different from the name found in the MOF-Model.
	 * @param targetArtifact
	 *            the artifact to which the relation points to.
	 */
	@SuppressWarnings("unchecked")
	public static void deleteRelation(MDFObject sourceArtifact, String relationName, Object targetArtifact) {
		MDFRelationInfo relationInfo = sourceArtifact.mdfGetClass().mdfGetRelationInfo(relationName);
		if (relationInfo.isToTargetMultiple()) {
			// Assumes a multiple relation always holds an MDFListImpl.
			MDFListImpl value = (MDFListImpl) sourceArtifact.mdfGetValue(relationName);
			
			boolean removed = value.remove(targetArtifact);
			// A missing target is only warned about, and only when it is an MDFObject.
			if (!removed && targetArtifact instanceof MDFObject) {
				Log.warning(
						"The relation {2}: {0} -> {1} should be deleted, but is not existing in the target outermost.",
						sourceArtifact.getXMIID(), ((MDFObject) targetArtifact).getXMIID(), relationName);
			}
		} else {
			Object currentValue = sourceArtifact.mdfGetValue(relationName);
			// The value is cleared when it is null, identical, or the same artifact by proxy UUID.
			// Any other current value is left unchanged. A non-null value is cast to MDFObject.
			if(currentValue == null || currentValue == targetArtifact || isSameArtifact((MDFObject)currentValue, targetArtifact)) {
				sourceArtifact.mdfSetValue(relationName, null);				
			}
		}
	}

	/**
	 * @param currentArtifact the artifact currently set at the relation
	 * @param artifactToRemove the artifact or proxy that should be removed
	 * @return true if both denote the same artifact
	 */
	private static boolean isSameArtifact(MDFObject currentArtifact, Object artifactToRemove) {
		// An MDFObject target matches by identity only.
		if(artifactToRemove instanceof MDFObject) {
			if (artifactToRemove == currentArtifact) {
				return true;
			}
			return false;
		} 
		// A proxy matches when its UUID equals the current artifact's UUID.
		if(artifactToRemove instanceof AbstractMDFObjectProxy) {
			return ((AbstractMDFObjectProxy)artifactToRemove).getUuid().equals(currentArtifact.getUUID());
		}
		return false;
	}

}
