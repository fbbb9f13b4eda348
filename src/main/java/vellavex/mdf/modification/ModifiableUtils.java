package vellavex.mdf.modification;

import vellavex.mdf.IsChangeableEvaluator;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Tells which {@link ModifiableState modifiable states} an artifact has and which ones an operation
 * needs. A new artifact has all lock and checkout states.
 */
public class ModifiableUtils {

	private ModifiableUtils() {
	}

	/**
	 * @return the modifiable states the wrapped element has now
	 */
	public static Set<ModifiableState> getModifiableState(ModifiableObjectWrapper wrapper) {
		EnumSet<ModifiableState> result = EnumSet.noneOf(ModifiableState.class);
		MDFFeatured featured = wrapper.getMdfFeatured();
		if (!(featured instanceof MDFObject)) {
			return result;
		}
		MDFObject artifact = (MDFObject) featured;
		if (isCheckedOut(artifact)) {
			result.add(ModifiableState.CHECKED_OUT);
		}
		if (isLocked(artifact)) {
			result.add(ModifiableState.LOCKED);
		}
		if (isLockedOrSharedLocked(artifact)) {
			result.add(ModifiableState.SHARED_LOCKED);
		}
		if (isTreeLocked(artifact)) {
			result.add(ModifiableState.TREE_LOCKED);
		}
		if (isSharedTreeLocked(artifact)) {
			result.add(ModifiableState.SHARED_TREE_LOCKED);
		}
		if (isChangeable(artifact)) {
			result.add(ModifiableState.CHANGEABLE);
		}
		if (artifact.mdfArtifactIsChangeableBecauseOfOwnership()) {
			result.add(ModifiableState.OWNERSHIP);
		}
		return result;
	}

	/**
	 * @return the required states the wrapped element doesn't have
	 */
	public static Set<ModifiableState> getMissingModifiableStates(ModifiableObjectWrapper wrapper, Set<ModifiableState> requiredStates) {
		EnumSet<ModifiableState> missing = ModifiableState.getAsEnumSet(requiredStates);
		missing.removeAll(getModifiableState(wrapper));
		return missing;
	}

	/**
	 * The states needed to link the child to the parent with the relation: the parent must be checked
	 * out and shared locked, an existing child locked.
	 */
	public static Map<ModifiableObjectWrapper, Set<ModifiableState>> getRequiredModifiableStatesForRelations(MDFObject parent, String relationName,
			MDFObject child) {
		Map<ModifiableObjectWrapper, Set<ModifiableState>> result = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
		if (parent != null) {
			result.put(new ModifiableObjectWrapper(parent), EnumSet.of(ModifiableState.CHECKED_OUT, ModifiableState.SHARED_LOCKED));
		}
		if (child != null && !child.refIsNewObject()) {
			result.put(new ModifiableObjectWrapper(child), EnumSet.of(ModifiableState.LOCKED));
		}
		return result;
	}

	public static boolean isCheckedOut(MDFObject artifact) {
		return artifact.refIsNewObject() || artifact.isCheckedout();
	}

	public static boolean isLocked(MDFObject artifact) {
		return artifact.refIsNewObject() || artifact.refIsLockedByCurrentUser();
	}

	public static boolean isLockedOrSharedLocked(MDFObject artifact) {
		return isLocked(artifact) || artifact.refIsSharedLockedByCurrentUser();
	}

	/**
	 * @return true if the artifact and all its loaded contents are locked by the current user
	 */
	public static boolean isTreeLocked(MDFObject artifact) {
		return holdsForTree(artifact, ModifiableUtils::isLocked);
	}

	/**
	 * @return true if the artifact and all its loaded contents are shared locked (or locked) by the
	 *         current user
	 */
	public static boolean isSharedTreeLocked(MDFObject artifact) {
		return holdsForTree(artifact, ModifiableUtils::isLockedOrSharedLocked);
	}

	/**
	 * @return true if the condition holds for the artifact and all its loaded contents
	 */
	private static boolean holdsForTree(MDFObject artifact, Predicate<MDFObject> condition) {
		if (!condition.test(artifact)) {
			return false;
		}
		for (MDFObject child : artifact.mdfGetLoadedElementContents()) {
			if (!holdsForTree(child, condition)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return false if the {@link IsChangeableEvaluator} of the repository forbids changing the
	 *         composite relation the artifact lives in
	 */
	public static boolean isChangeable(MDFObject artifact) {
		if (!(artifact.mdfGetOutermostPackage() instanceof MDFOutermostPackageImpl)) {
			return true;
		}
		IsChangeableEvaluator evaluator = ((MDFOutermostPackageImpl) artifact.mdfGetOutermostPackage()).getIsChangeableEvaluator();
		MDFObject parent = artifact.refImmediateComposite();
		if (evaluator == null || parent == null) {
			return true;
		}
		return evaluator.isRelationChangeAllowed(parent, artifact.mdfGetImmediateCompositeAttribute(), artifact, artifact);
	}
}
