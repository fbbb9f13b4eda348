package vellavex.mdf.scope;

import java.util.EnumSet;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * Calculates the boundary of the active scope: objects that are not in scope themselves but that
 * objects in scope refer to, by an association or as their type (typeOf).
 */
public class ScopeBoundaryCalculator {

    private final ActiveScopeRoots _activeScopeRoots;

    private ScopeBoundaryCalculator(ActiveScopeRoots activeScopeRoots) {
        _activeScopeRoots = activeScopeRoots;
    }

    /**
     * @param anyArtifactOfModel an artifact of the model, whose active scope is taken
     * @return a calculator for the active scope of the artifact's model
     */
    public static ScopeBoundaryCalculator build(MDFObject anyArtifactOfModel) {
        ActiveScopeRoots roots = anyArtifactOfModel.mdfGetOutermostPackage().getMdfScopeHandler().getActiveScopeRootXmiids();
        return new ScopeBoundaryCalculator(roots == null ? ActiveScopeRoots.build(null) : roots);
    }

    /**
     * @return true if the artifact is not in the scope of the roots but in its boundary
     */
    public static boolean isInScopeBoundary(MDFObject artifact, ActiveScopeRoots activeScopeRoots) {
        if (activeScopeRoots == null || MDFScopeUtil.isInScope(artifact, activeScopeRoots)) {
            return false;
        }
        ScopeBoundaryCalculator calculator = new ScopeBoundaryCalculator(activeScopeRoots);
        return calculator.hasAssociationToScope(artifact) || calculator.isArtifactInBoundaryBecauseOfTypeTree(artifact);
    }

    /**
     * @return true if an object in scope is linked with the artifact by a non composite relation
     */
    public boolean hasAssociationToScope(MDFObject artifact) {
        Iterator<MDFReference> references = artifact.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL), false);
        while (references.hasNext()) {
            MDFReference reference = references.next();
            if (!reference.getRelationInfo().isToTargetIsComposite() && !reference.getRelationInfo().isToSourceIsComposite()
                    && refersToScope(reference)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the artifact or one of its composite parents is linked by a typeOf relation with
     *         an object in scope, so the artifact belongs to a type tree the scope uses
     */
    public boolean isArtifactInBoundaryBecauseOfTypeTree(MDFObject artifact) {
        for (MDFObject current = artifact; current != null; current = current.refImmediateComposite()) {
            Iterator<MDFReference> references = current.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF), false);
            while (references.hasNext()) {
                MDFReference reference = references.next();
                if ((reference.getRelationInfo().isToSourceIsTypeOf() || reference.getRelationInfo().isToTargetIsTypeOf())
                        && refersToScope(reference)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if one of the objects of the reference is in scope
     */
    private boolean refersToScope(MDFReference reference) {
        for (Object related : reference) {
            if (related instanceof MDFObject && MDFScopeUtil.isInScope((MDFObject) related, _activeScopeRoots)) {
                return true;
            }
        }
        return false;
    }
}
