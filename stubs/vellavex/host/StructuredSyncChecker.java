// Stands in for the host program's structured-sync checker (an IMDFStructuredSyncChecker service): compares the
// copies in each reuse of a reusable container with their original.
package vellavex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.elredor.generalStore.model.MDFStructureInfo;

import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.SyncContainerUtility;
import vellavex.utilities.status.ResultStatus;
import vi.status.nodsl.base.IResultStatus;

/**
 * The contents of a container type (the original whose root is no modelRoot) or else its first instance are the
 * original; a copy in another instance (same object UUID) that has another attribute value than its original is out
 * of sync, and the check reports it by its UUID.
 */
public class StructuredSyncChecker implements IMDFStructuredSyncChecker {

	/** The artifacts whose links changed: their container types get checked. */
	private static final class ArtifactSet implements IMDFStructuredSyncCheckerArtifactSet {
		private final Set<MDFObject> _artifacts = new HashSet<>();

		@Override
		public void registerArtifact(final MDFObject source, final String roleName, final MDFObject target, final String oppositeRoleName) {
			_artifacts.add(source);
			if (target != null) {
				_artifacts.add(target);
			}
		}
	}

	@Override
	public IMDFStructuredSyncCheckerArtifactSet createArtifactSet() {
		return new ArtifactSet();
	}

	@Override
	public IResultStatus<MDFStructureInfo> checkArtifactSet(final IMDFStructuredSyncCheckerArtifactSet artifactSet, final boolean silent) {
		final Set<MContainerType<?>> types = new HashSet<>();
		for (final MDFObject artifact : ((ArtifactSet) artifactSet)._artifacts) {
			if (!artifact.refIsRemoved() && artifact.mdfGetMDFContainer() != null) {
				types.add(artifact.mdfGetMDFContainer().mdfGetContainerType());
			}
		}
		return check(types);
	}

	@Override
	public IResultStatus<MDFStructureInfo> checkArtifactSet(final IMDFStructuredSyncCheckerArtifactSet artifactSet,
			final ErrorRelevantArtifacts relevantArtifacts, final boolean silent) {
		return checkArtifactSet(artifactSet, silent);
	}

	@Override
	public IResultStatus<MDFStructureInfo> checkOutermostPackage(final MDFOutermostPackage outermostPackage, final boolean silent) {
		return checkOutermostPackageWitResult(outermostPackage);
	}

	@Override
	public IResultStatus<MDFStructureInfo> checkOutermostPackageWitResult(final MDFOutermostPackage outermostPackage) {
		return check(outermostPackage.getReusableContainer());
	}

	private static IResultStatus<MDFStructureInfo> check(final Collection<? extends MContainerType<?>> types) {
		for (final MContainerType<?> type : types) {
			// the type itself holds the original whose root is no modelRoot
			final List<MContainer<?>> containers = new ArrayList<>(type.mdfGetContained().isEmpty() ? List.of() : List.of(type));
			containers.addAll(type.mdfGetInstances());
			final Iterator<MContainer<?>> instances = containers.iterator();
			if (!instances.hasNext()) {
				continue;
			}
			final Map<String, MDFObject> originals = new HashMap<>();
			for (final MDFObject original : instances.next().mdfGetContained()) {
				originals.put(SyncContainerUtility.parseUUID(original).getObjectUUID(), original);
			}
			while (instances.hasNext()) {
				for (final MDFObject copy : instances.next().mdfGetContained()) {
					final MDFObject original = originals.get(SyncContainerUtility.parseUUID(copy).getObjectUUID());
					final String attribute = original == null ? null : differingAttribute(original, copy);
					if (attribute != null) {
						return ResultStatus.createError(copy.getUUID() + " differs from its original " + original.getUUID() + " in " + attribute); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		return ResultStatus.createOK(new MDFStructureInfo());
	}

	private static String differingAttribute(final MDFObject original, final MDFObject copy) {
		for (final MDFAttributeInfo attribute : original.mdfGetClass().mdfGetAttributeInfos()) {
			if (!Objects.equals(original.mdfGetValue(attribute.getName()), copy.mdfGetValue(attribute.getName()))) {
				return attribute.getName();
			}
		}
		return null;
	}

	/** A reuse takes external links along as they are. */
	@Override
	public boolean denyCloneExternalRelation(final MDFObject owningObject, final MDFRelationInfo relInfo, final String relName) {
		return false;
	}

	@Override
	public String getStructuredSyncIdentifier() {
		return getClass().getName();
	}

	@Override
	public boolean isStructureSyncCheckExceptionDisabled(final MDFOutermostPackage outermostPackageInGlobalSpace) {
		return Boolean.getBoolean(DISABLE_ALL_STRUCTURE_CHECK_EXCEPTION);
	}

	@Override
	public boolean isStructureSyncCheckDisabled(final MDFOutermostPackage outermostPackage) {
		return Boolean.getBoolean(DISABLE_ALL_STRUCTURE_CHECK);
	}
}
