// Stands in for the owning application's ownership evaluator (the IDetailedOwnershipEvaluator service of a
// metamodel): answers from the ownership the objects carry.
package vellavex.host;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.BooleanOwnershipEvaluationResult;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.IOwnershipDefiningInformation;
import ru.jallezo.mdf.ownership.IOwnershipEvaluationResult;
import ru.jallezo.mdf.ownership.IOwnershipInfo;

/**
 * An object's ownership is defined by the nearest object of its composite tree (itself or a parent) that has an
 * ownership, or else by the top of the tree; an object whose ownership another object defines is sync relevant;
 * the attributes of an object owned by another application do not change.
 */
public class OwnershipEvaluator implements IDetailedOwnershipEvaluator {

	@Override
	public MDFObject getOwnershipDefiningArtifact(final MDFObject mdfObject, final IOwnershipDefiningInformation ownershipDefiningInformation) {
		MDFObject artifact = mdfObject;
		while (artifact.mdfGetArtifactOwnership() == MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP
				&& artifact.refImmediateComposite() instanceof MDFObject) {
			artifact = artifact.refImmediateComposite();
		}
		return artifact;
	}

	@Override
	public IOwnershipInfo getOwnershipInfo(final MDFObject mdfObject) {
		final boolean syncRelevant = isSyncRelevant(mdfObject);
		return () -> syncRelevant;
	}

	@Override
	public IOwnershipEvaluationResult isAttributeChangeable(final MDFObject mdfObject, final String attributeName) {
		return BooleanOwnershipEvaluationResult
				.create(getOwnershipDefiningArtifact(mdfObject, null).mdfGetArtifactOwnership() != MDFOwnershipEnum.OTHER_APPLICATION);
	}

	@Override
	public boolean isBothEndsAreInSync(final MDFObject mdfObject, final MDFObject otherObject) {
		return isSyncRelevant(mdfObject) && isSyncRelevant(otherObject);
	}

	@Override
	public boolean isOneEndIsInSync(final MDFObject mdfObject, final MDFObject otherObject) {
		return isSyncRelevant(mdfObject) || isSyncRelevant(otherObject);
	}

	private boolean isSyncRelevant(final MDFObject mdfObject) {
		return getOwnershipDefiningArtifact(mdfObject, null) != mdfObject;
	}
}
