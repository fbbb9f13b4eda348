package ru.jallezo.mdf.ext;

import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;

import com.elredor.generalStore.model.MDFStructureInfo;

import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.status.nodsl.base.IResultStatus;

/**
 * Interface corresponding to {@link MDFStructuredSyncChecker}.
 */
public interface IMDFStructuredSyncChecker {

    /**
     * Each key's text differs from its constant name. For example, DISABLE_CHECK_MODEL_STATE is
     * "disableModelStateCheckStructureSync", so trace uses by the string value as well as by the
     * constant.
     */
    public static final String DISABLE_ALL_STRUCTURE_CHECK_EXCEPTION = "disableAllStructureSyncCheckException";

    /**
     * This key covers the whole check, while the exception key above covers only exception
     * generation. They match isStructureSyncCheckDisabled and
     * isStructureSyncCheckExceptionDisabled respectively.
     */
    public static final String DISABLE_ALL_STRUCTURE_CHECK = "disableAllStructureSyncCheck";

    public static final String DISABLE_CHECK_MODEL_STATE = "disableModelStateCheckStructureSync";

    /**
     * The value ends in lowercase "onserver". A string spelled with "OnServer" is a different key.
     */
    public static final String DISABLE_STRUCTURE_SYNC_CHECKS_ON_SERVER = "disableCommitStructureSyncChecksOnserver";

    /**
     * Creates an {@link IMDFStructuredSyncCheckerArtifactSet}.
     */
    public IMDFStructuredSyncCheckerArtifactSet createArtifactSet();

    /**
     * Check the structure defined by the passed set of artifacts.
     *
     * @param artifactSet
     *            - The set of marked artifacts, it may be created with {@link #createArtifactSet()}.
     * @param silent
     *            - When the check detects no error.
     */
    public IResultStatus<MDFStructureInfo> checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet artifactSet, boolean silent);

    /**
     * Check the structure defined by the passed set of artifacts.
     *
     * @param artifactSet
     *            - The set of marked artifacts, it may be created with {@link #createArtifactSet()}.
     * @param relevantArtifacts
     *            - The root Artifact, it defines the outermost Package of any error Result;
     * @param silent
     *            - When the check detects no error.
     */
    public IResultStatus<MDFStructureInfo> checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet artifactSet,
                                                            ErrorRelevantArtifacts relevantArtifacts, boolean silent);

    /**
     * Check the structure defined by the passed outermost package.
     *
     * @param outermostPackage
     *            - The package to check.
     * @param silent
     *            - When the check detects no error.
     * @return The status-OK when successful
     */
    public IResultStatus<MDFStructureInfo> checkOutermostPackage(MDFOutermostPackage outermostPackage, boolean silent);

    /**
     * Forward denyCloneExternalRelation exclusive to the MDFStructuredSyncChecker. See the implementation class for
     * further details.
     *
     * @param owningObject
     * @param relInfo
     * @param relName
     */
    public boolean denyCloneExternalRelation(MDFObject owningObject, MDFRelationInfo relInfo, String relName);

    /**
     * Checks the structure defined by the passed outermost package and returns the status.
     *
     * @param outermostPackage
     *            - The package to check.
     * @return status
     */
    public IResultStatus<MDFStructureInfo> checkOutermostPackageWitResult(MDFOutermostPackage outermostPackage);

    /**
     * No format is declared for this identifier, so treat it as opaque.
     */
    public String getStructuredSyncIdentifier();

    /**
     * Returns true if the generation of an exception from a failure during a structured sync check is deactivated.
     */
    public boolean isStructureSyncCheckExceptionDisabled(MDFOutermostPackage outermostPackageInGlobalSpace);

    /**
     * Returns true if the structured sync check is deactivated.
     */
    public boolean isStructureSyncCheckDisabled(MDFOutermostPackage outermostPackage);

}
