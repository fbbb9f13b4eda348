package com.elredor.generalStore.utilities.function;

import vellavex.core.mm.container.MContainer;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Predicates on artifacts that are reuses of another artifact (artifacts of another container of
 * the same container type).
 */
public final class ReuseOfArtifactPredicate {

    private ReuseOfArtifactPredicate() {
    }

    /**
     * @return a predicate that accepts the reuses of the artifact.
     */
    public static Predicate<MDFObject> reuse(final MDFObject artifact) {
        return candidate -> candidate != null && MDFObjectUtil.isReuse(candidate, artifact);
    }

    /**
     * @return a predicate that accepts the reuses of the artifact whose containers have the same
     *         local reuse sequences as the artifact's, from their own container up to (not
     *         including) the given parent container; a null parent container compares up to the
     *         root.
     */
    public static Predicate<MDFObject> reuseWithEqualLRS(final MDFObject artifact, final MContainer<?> parentContainer) {
        final List<Integer> artifactSequences = localReuseSequences(artifact.mdfGetMDFContainer(), parentContainer);
        return reuse(artifact)
                .and(candidate -> artifactSequences.equals(localReuseSequences(candidate.mdfGetMDFContainer(), parentContainer)));
    }

    private static List<Integer> localReuseSequences(final MContainer<?> container, final MContainer<?> parentContainer) {
        final List<Integer> sequences = new ArrayList<>();
        for (MContainer<?> current = container; current != null && current != parentContainer; current = current
                .mdfGetParentContainer()) {
            sequences.add(current.mdfGetLocalReuseSequence());
        }
        return sequences;
    }
}
