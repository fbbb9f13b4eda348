package vellavex.mdf.checkout;

import vellavex.core.mm.container.MContainerTypeImpl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Collects every object a checkout needs: the selection, its reuses, the checked-in parents up to
 * the next checked-out ancestor, and recursively the objects these require or are instances of.
 * Results are sets, so duplicates collapse and order is not kept.
 */
@SuppressWarnings("deprecation")
public class CheckoutCollector {

    /**
     * Returns a {@link Collection} of all objects that has to be checked out in order to checkout all selected and changed objects.
     *
     * @param initialObjectsToCheckOut
     *         selected objects to checkout.
     * @param checkoutWithChildren
     *         if the checkout is called with the option with children or not. This option is only allowed, if only versioned artifacts or containers has
     *         been selected.
     *
     * @return {@link Collection} of all objects that has to be checked out.
     */
    @SneakyThrows
    public static Collection<MDFObject> collectNeededObjectsForCheckout(Collection<? extends MDFObject> initialObjectsToCheckOut,
            boolean checkoutWithChildren) {
        // An empty selection returns here because the scope handler below is read from the first
        // element. The empty list returned is immutable, unlike the set returned otherwise.
        if (initialObjectsToCheckOut.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<MDFObject> allArtifactsToCheckout = new HashSet<>();
        // the scope handling is disabled while collecting
        try (MDFOutermostPackageImpl.MDFAutoCloseable mdfHandlerEnv = initialObjectsToCheckOut.iterator().next().mdfGetOutermostPackage().getMdfScopeHandler().execWithDisabledScope()) {
            internalCollectNeededObjectsForCheckout(initialObjectsToCheckOut, checkoutWithChildren, allArtifactsToCheckout);
        }
        return allArtifactsToCheckout;
    }

    /**
     * Handles the {@link #collectNeededObjectsForCheckout(Collection, boolean)} operation.
     *
     * @param initialObjectsToCheckOut
     *         objects to check out.
     * @param checkoutWithChildren
     *         if the checkout is called with the option with children or not.
     * @param allArtifactsToCheckout
     *         calculated artifacts (passed on to the next recursion step).
     */
    private static void internalCollectNeededObjectsForCheckout(Collection<? extends MDFObject> initialObjectsToCheckOut, boolean checkoutWithChildren,
            Collection<MDFObject> allArtifactsToCheckout) {
        // Order matters: reuses are taken of the leaf set, and parent paths of the reuses, so
        // every reuse also pulls in its checked-in ancestors.
        Collection<MDFObject> calculatedLeafElements = getJustLeafElements(initialObjectsToCheckOut, checkoutWithChildren);
        Collection<MDFObject> withReuses = getReusesToCheckout(calculatedLeafElements);

        Collection<MDFObject> withCheckedInParents = findPathToCheckedOutParent(withReuses);
        allArtifactsToCheckout.addAll(withCheckedInParents);

        Collection<MDFObject> allInstanceOfAndRequiresCheckIn = getAllInstanceOfAndRequiresCheckin(withCheckedInParents);
        // Dropping what is already collected ends the recursion: a new round starts only when
        // something outside the collected set turns up.
        allInstanceOfAndRequiresCheckIn.removeAll(allArtifactsToCheckout);
        if (allInstanceOfAndRequiresCheckIn.isEmpty()) {
            return;
        }
        // Children are expanded only for the user's selection; later rounds always pass false.
        internalCollectNeededObjectsForCheckout(allInstanceOfAndRequiresCheckIn, false, allArtifactsToCheckout);
    }

    /**
     * Gather all just the planed object if {@code checkoutWithChildren} is false. Otherwise also all children are added and the result is reduced to
     * the versioned artifacts.
     *
     * @param initialObjectsToCheckOut
     *         object to checkout
     * @param checkoutWithChildren
     *         if children are needed.
     *
     * @return the collected leaf elements.
     */
    private static Collection<MDFObject> getJustLeafElements(Collection<? extends MDFObject> initialObjectsToCheckOut, boolean checkoutWithChildren) {
        Collection<MDFObject> retVal = new HashSet<>();
        // Without children the input is copied unchanged and not reduced to versioned artifacts.
        if (!checkoutWithChildren) {
            retVal.addAll(initialObjectsToCheckOut);
            return retVal;
        }
        for (MDFObject mdfObject : initialObjectsToCheckOut) {
            Collection<MDFObject> allChildren = new HashSet<>();
            retVal.add(mdfObject);
            MDFObjectUtil.getAllChildrenRecursive(mdfObject, allChildren);
            retVal.addAll(allChildren);
        }
        // The reduction runs after the children are added, so it also applies to the selected
        // objects themselves.
        retVal = CheckoutUtil.collectVersionedArtifacts(retVal);
        return retVal;
    }

    /**
     * Gets all reuses of the calculated leaf elements.
     *
     * @param calculatedLeafElements
     *         leaf elements
     *
     * @return all reuses of the leaf elements.
     */
    private static Collection<MDFObject> getReusesToCheckout(Collection<MDFObject> calculatedLeafElements) {
        Collection<MDFObject> retVal = new HashSet<>();
        for (MDFObject oneArtifactToCheckout : calculatedLeafElements) {
            Collection<MDFObject> reuses = MContainerTypeImpl.collectReusesToSync(oneArtifactToCheckout);
            retVal.addAll(reuses);
        }
        return retVal;
    }

    /**
     * Searches up to the parents till the next checked out parent if the {@code withReuses} is checked in.
     *
     * @param withReuses
     *         leaf elements with reuses to search up the parent tree until a checked out parent has been found.
     *
     * @return the checked out parents to check out.
     */
    private static Collection<MDFObject> findPathToCheckedOutParent(Collection<MDFObject> withReuses) {
        Collection<MDFObject> withCheckedInParents = new HashSet<>();
        for (MDFObject mdfObject : withReuses) {
            List<MDFObject> allCheckedInParents = CheckoutUtil.findPathToCheckedOutParent(mdfObject);
            withCheckedInParents.addAll(allCheckedInParents);
        }
        return withCheckedInParents;
    }

    /**
     * Returns all objects which are instance of or requires the checked in parents.
     *
     * @param withCheckedInParents
     *         objects to get the required objects
     *
     * @return an empty collection or an collection with no-duplicated entries
     */
    private static Collection<MDFObject> getAllInstanceOfAndRequiresCheckin(Collection<MDFObject> withCheckedInParents) {
        Collection<MDFObject> allInstanceOfAndRequiresCheckIn = new HashSet<>();
        for (MDFObject mdfObject : withCheckedInParents) {
            Set<MDFObject> instanceOfAndRequired = MDFObjectUtil.collectInstanceOfOrRequiredCheckout(mdfObject);
            if (instanceOfAndRequired.size() == 0) {
                continue;
            }
            allInstanceOfAndRequiresCheckIn.addAll(instanceOfAndRequired);
        }
        return allInstanceOfAndRequiresCheckIn;
    }

    /**
     * Returns a {@link Collection} of all container roots that has to be checked out in order to checkout all selected and changed objects.
     *
     * @param objectsToCheckOut
     *         selected objects to checkout.
     * @param checkoutWithChildren
     *         if the checkout is called with the option with children or not. This option is only allowed, if only versioned artifacts or containers has
     *         been selected.
     *
     * @return {@link Collection} of all objects that has to be checked out.
     */
    public  static Collection<MDFObject> _collectNeededObjectsForCheckout(Collection<? extends MDFObject> objectsToCheckOut, boolean checkoutWithChildren) {
        // Uses the overload with a visited set, a fresh one per call, then keeps only container
        // roots by removing the others in place.
        Collection<MDFObject> objectsForCheckout = internalCollectNeededObjectsForCheckout(objectsToCheckOut, checkoutWithChildren, new HashSet<MDFObject>());
        Iterator<MDFObject> iterator = objectsForCheckout.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().mdfIsMDFContainerRoot()) {
                iterator.remove();
            }
        }
        return objectsForCheckout;
    }

    /**
     * Returns a {@link Collection} of all objects that has to be checked out including recursive updates of reuses and instances.
     *
     * @param objectsToCheckOut
     *         selected objects
     * @param checkoutWithChildren
     *         if the children has to be included
     * @param visited
     *         set of already visited versions
     *
     * @return {@link Collection} in which the {@code objectsToCheckOut} are enlarged with reuses, instances, and parents of objects.
     */
    private static Collection<MDFObject> internalCollectNeededObjectsForCheckout(Collection<? extends MDFObject> objectsToCheckOut,
            boolean checkoutWithChildren, Set<MDFObject> visited) {
        Set<MDFObject> allArtifactsToCheckout = new HashSet<>();
        for (MDFObject selectedArtifactToCheckout : objectsToCheckOut) {
            if (visited.contains(selectedArtifactToCheckout)) {
                continue;
            }
            // The result set is shared across selected objects, so the parent check in
            // collectParentsAndReuses also sees artifacts collected for earlier ones.
            collectParentsAndReuses(allArtifactsToCheckout, selectedArtifactToCheckout, checkoutWithChildren, visited);
        }
        Collection<MDFObject> additionalObjectsForCheckout = new HashSet<>();
        // Only this level's artifacts are expanded here; what they require is expanded inside the
        // recursive call. Recursion goes deeper only when a path element is newly marked visited,
        // so the visited set bounds it.
        for (MDFObject artifactToCheckout : allArtifactsToCheckout) {
            Set<MDFObject> instanceOfAndRequired = MDFObjectUtil.collectInstanceOfOrRequiredCheckout(artifactToCheckout);
            additionalObjectsForCheckout.addAll(internalCollectNeededObjectsForCheckout(instanceOfAndRequired, false, visited));
        }
        allArtifactsToCheckout.addAll(additionalObjectsForCheckout);
        return allArtifactsToCheckout;
    }

    /**
     * Collects the path up to the next checked out parent and the reuses of each artifact on that path. Below the first path element, a reuse is only
     * taken if its parent has already been collected.
     *
     * @param allArtifactsToCheckout
     *         result list to collect parents and reuses.
     * @param selectedArtifactToCheckout
     *         by the user selected or inserted by internal method call artifact for which the reuses and parents has to be collected.
     * @param checkoutWithChildren
     *         true, if it is a checkout with children, false otherwise
     * @param visited
     *         set of already visited artifacts
     */
    protected static void collectParentsAndReuses(Set<MDFObject> allArtifactsToCheckout, MDFObject selectedArtifactToCheckout, boolean checkoutWithChildren,
            Set<MDFObject> visited) {
        // The path runs top-down, so a reuse's composite on the path has been handled one step
        // earlier.
        List<MDFObject> pathToCheckedOutParent = findPathToCheckedOutParent(selectedArtifactToCheckout);
        Iterator<MDFObject> iterator = pathToCheckedOutParent.iterator();
        boolean firstIteration = true;
        while (iterator.hasNext()) {
            try {
                MDFObject artifactOnPath = iterator.next();
                // A skipped element still clears firstIteration, so if the top element was already
                // handled, lower reuses need their composite already collected.
                if (!allArtifactsToCheckout.contains(artifactOnPath) && !visited.contains(artifactOnPath)) {
                    Set<MDFObject> reusesOfArtifactOnPath = MDFObjectUtil.getReUsesOfObject(artifactOnPath, true, true);
                    for (MDFObject possibleArtifactToCheckout : reusesOfArtifactOnPath) {
                        // An element is marked visited only when it has at least one reuse; one
                        // without reuses can be walked again later.
                        visited.add(artifactOnPath);
                        // The top path element takes all its reuses; lower ones only those whose
                        // direct composite was already collected, in this round or (visited) an earlier one.
                        if (firstIteration || allArtifactsToCheckout.contains(possibleArtifactToCheckout.refImmediateComposite())
                                || visited.contains(possibleArtifactToCheckout.refImmediateComposite())) {
                            allArtifactsToCheckout.add(possibleArtifactToCheckout);
                            // Children are added only for the last path element, the object the
                            // path was built for.
                            if (!iterator.hasNext()) {
                                if (checkoutWithChildren) {
                                    //if there are no more elements and the checkout is called with children, add all children of the artifact.
                                    MDFObjectUtil.getAllChildrenRecursive(possibleArtifactToCheckout, allArtifactsToCheckout);
                                }
                            }
                            //else we can check only the actual path element.
                        }
                    }
                }
            } finally {
                firstIteration = false;
            }
        }
    }

    /**
     * Walks up the parent hierarchy until a checked out parent is found.
     *
     * @param selectedArtifactToCheckout
     * @return the path from the top checked in parent down to the {@code selectedArtifactToCheckout}
     */
    private static List<MDFObject> findPathToCheckedOutParent(MDFObject selectedArtifactToCheckout) {
        // The object itself is always included, even when checked out; the walk stops below the
        // first checked-out ancestor, or at the top when there is none. Prepending gives
        // root-first order, e.g. A checked out above B above C above selected D gives [B, C, D].
        List<MDFObject> result = new ArrayList<>();
        MDFObject parent = selectedArtifactToCheckout;
        do {
            result.add(0, parent);
            parent = parent.refImmediateComposite();
        } while (parent != null && !parent.isCheckedout());
        return result;
    }
}
