package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Helpers on the container hierarchy.
 */
public final class MContainerUtil {

    private MContainerUtil() {
    }

    /**
     * @return the nearest container that is (or is a parent of) both containers, null when they
     *         have none in common or one of them is null.
     */
    public static MContainer<?> findNearestCommonParentContainer(final MContainer<?> container1,
            final MContainer<?> container2) {
        final Set<MContainer<?>> parentsOfContainer1 = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MContainer<?> current = container1; current != null; current = current.mdfGetParentContainer()) {
            parentsOfContainer1.add(current);
        }
        for (MContainer<?> current = container2; current != null; current = current.mdfGetParentContainer()) {
            if (parentsOfContainer1.contains(current)) {
                return current;
            }
        }
        return null;
    }
}
