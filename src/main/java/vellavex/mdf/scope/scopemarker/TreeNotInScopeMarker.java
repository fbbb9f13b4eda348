/*
 * Marks a composite tree of model objects as out of scope, then recalculates the scope-boundary
 * flags of the objects the walk touched. The public entry disables scope handling and dynamic
 * loading, and a recursive walk clears the in-scope flag of each object that is not a scope root.
 * The walk follows composite children and sorts related objects into three sets: type targets,
 * associated boundary candidates, and the walked objects themselves. Once the walk ends, each set
 * is reprocessed against a ScopeBoundaryCalculator built from the start object. Proxies reached on
 * the way go to TreeInScopeMarker.updateScope4Proxy.
 */
package vellavex.mdf.scope.scopemarker;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.scope.IScopeChangeVisitor;
import vellavex.mdf.scope.MDFScopeUtil;
import vellavex.mdf.scope.ScopeBoundaryCalculator;

import com.elredor.generalStore.model.GMDObject;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * This will handle the marking of artifacts as not in scope in a recursive manner.
 */
public class TreeNotInScopeMarker {

	/**
	 * Mark the current tree under {@code mdfObject} as not in scope.
	 *
	 * The scope and the dynamic load are disabled during the traversal. The
	 * traversal follows the composite children and stops at scope roots.
	 *
	 * @param mdfObject the root of the tree to mark
	 * @param aVisitor the visitor handling the changes
	 */
	@SneakyThrows
	public static void markTreeAsNotInScope(final MDFObject mdfObject, IScopeChangeVisitor aVisitor) {
		// The outermost package must be an MDFOutermostPackageImpl, or the cast throws
		// ClassCastException before any flag changes.
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage();
		// Try-with-resources closes the two handles in reverse order, so dynamic loading is
		// restored before scope, even when the walk throws; SneakyThrows lets checked exceptions
		// from close pass undeclared.
		try (
				MDFOutermostPackageImpl.MDFAutoCloseable enableScopeCache = outermostPackage.getMdfScopeHandler().execWithDisabledScope();
				MDFOutermostPackageImpl.MDFAutoCloseable enableDynamicLoad = outermostPackage.execWithDynamicLoadDisabled()
        ) {
			markTreeAsNotInScopeInternal(mdfObject, aVisitor);
		}
	}

	private static void markTreeAsNotInScopeInternal(final MDFObject mdfObject, IScopeChangeVisitor aVisitor) {
		Set<MDFObject> typesVisited = new HashSet<MDFObject>();
		Set<MDFObject> boundariesVisited = new HashSet<MDFObject>();
		Set<MDFObject> boundariesToMark = new HashSet<MDFObject>();
		markTreeAsNotInScopeInternal(mdfObject, typesVisited, boundariesVisited, boundariesToMark, aVisitor);
		// Type targets are recalculated only after the whole walk, so every in-scope flag in the
		// tree is already cleared when their associations are checked.
		for (MDFObject type : typesVisited) {
			removeChildrenAndTypeOfsFromBoundary(type, aVisitor);
		}

		// The calculator is built once, after all flags are cleared, and is then shared by both
		// loops below.
		ScopeBoundaryCalculator scopeBoundaryCalculator = ScopeBoundaryCalculator.build(mdfObject);

		// Candidates that have no association to scope are left alone here, so a boundary flag
		// cleared during the walk stays cleared.
		for (MDFObject boundaryCandidate : boundariesVisited) {
			if (scopeBoundaryCalculator.hasAssociationToScope(boundaryCandidate)) {
				MDFScopeUtil.markAsInBoundaryIfApplicable(boundaryCandidate, aVisitor);
			}
		}

		// Every walked object that was not cut short by its types gets its boundary flag
		// explicitly set to true or false, and the visitor is told.
		for (MDFObject boundaryCandidate : boundariesToMark) {
			final boolean hasAssociationToScope = scopeBoundaryCalculator.hasAssociationToScope(boundaryCandidate);
			((GMDObject) boundaryCandidate).setInScopeBoundary(hasAssociationToScope);
			MDFScopeUtil.visitBoundary(aVisitor, boundaryCandidate, hasAssociationToScope);
		}
	}

	private static void markTreeAsNotInScopeInternal(final MDFObject mdfObject, Set<MDFObject> typesVisited, Set<MDFObject> boundarysVisited, Set<MDFObject> boundarysToMark, IScopeChangeVisitor aVisitor) {
		// A scope root ends the walk, so neither the root nor its subtree is changed; if the start
		// object is itself a root, all sets stay empty.
		if (MDFScopeUtil.isScopeRoot(mdfObject)) {
			return;
		}

		((GMDObject) mdfObject).setInScope(false);

		MDFScopeUtil.visitScope(aVisitor, mdfObject, false);

		// When a type-of source is still in scope, the object's children and types are made
		// boundary and the walk returns without adding the object to boundarysToMark.
		boolean done = markTypesAsBoundary(mdfObject, aVisitor);
		if (done) {
			return;
		}

		Iterator<MDFInternalReference> referencesInternal = ((MDFObjectImpl) mdfObject).mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL));
		while (referencesInternal.hasNext()) {
			MDFInternalReference next = referencesInternal.next();
			// References of this kind are skipped; only the composite-source branch below
			// recurses.
			if (next.getRelationInfo().isToTargetIsComposite()) {
				continue;
			}
			for (Object relatedArtifact : next) {
				if (relatedArtifact instanceof GMDObject) {
					GMDObject relatedGMDArtifact = ((GMDObject) relatedArtifact);
					if (next.getRelationInfo().isToSourceIsComposite()) {
						// A composite child is leaving scope itself, so it is dropped from the
						// boundary candidates if an earlier association added it.
						boundarysVisited.remove(relatedArtifact);
						markTreeAsNotInScopeInternal((MDFObject) relatedArtifact, typesVisited, boundarysVisited, boundarysToMark, aVisitor);//children
					} else if (next.getRelationInfo().isToTargetIsTypeOf()) {
						// Type targets are only collected here; their flags are recalculated after
						// the walk.
						typesVisited.add((MDFObject) relatedArtifact);
					} else if (isScopeOrBoundaryScopeSet(relatedArtifact)) {
						// The flag is cleared at once; the loop over boundariesVisited marks it
						// again if the calculator finds an association.
						relatedGMDArtifact.setInScopeBoundary(false);
						if (aVisitor != null) {
							aVisitor.removeFromBoundary(relatedArtifact);
						}
						boundarysVisited.add((MDFObject) relatedArtifact);
					} else {
						boundarysVisited.add((MDFObject) relatedArtifact);
					}
				} else {// handle navigation to proxy-objects
					if (relatedArtifact instanceof AbstractMDFObjectProxy) {
						TreeInScopeMarker.updateScope4Proxy(mdfObject, relatedArtifact, next.getRelationInfo(), aVisitor);
					}
				}
			}
		}
		// This is reached only when the object was not cut short by its types.
		boundarysToMark.add(mdfObject);
	}

	private static boolean isScopeOrBoundaryScopeSet(Object relatedArtifact) {
		return MDFScopeUtil.isInBoundaryFlagSet(relatedArtifact) || MDFScopeUtil.isInScopeFlagSet(relatedArtifact);
	}

	/**
	 * && binds tighter than ||, so a related object counts when it is in scope, or when it is in
	 * the boundary because of its type tree.
	 */
	private static boolean markTypesAsBoundary(final MDFObject mdfObject, IScopeChangeVisitor aVisitor) {
		Iterator<MDFReference> references = mdfObject.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF), false);
		while (references.hasNext()) {
			MDFReference next = references.next();
			for (Object relatedArtifact : next) {
				// Every related object must be a GMDObject; any other object throws
				// ClassCastException.
				GMDObject relatedGMDArtifact = ((GMDObject) (MDFObject) relatedArtifact);
				if (next.getRelationInfo().isToSourceIsTypeOf()) {
					if (relatedGMDArtifact.isInScope() || relatedGMDArtifact.isInScopeBoundary() && MDFScopeUtil.isArtifactInBoundaryBecauseOfTypeTree((MDFObject) relatedArtifact)) {
						MDFScopeUtil.setChildrenAndTypeOfsAsBoundary(mdfObject, true, aVisitor);
						//interrupt cause this gmdObject is already marked and the whole type and children tree has been updated
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Recalculate the scope boundary flag of {@code mdf} and all its children
	 * and types which are not in scope.
	 *
	 * @param mdf     the {@code MDFObject} at which the recalculation starts
	 * @param aVisitor the visitor handling the changes
	 */
	public static void removeChildrenAndTypeOfsFromBoundary(MDFObject mdf, IScopeChangeVisitor aVisitor) {
		// The shared visited set stops endless recursion when children and type-of links form a
		// cycle.
		Set<MDFObject> alreadyVisited = new HashSet<MDFObject>();

		removeChildrenAndTypeOfsFromBoundary(mdf, aVisitor, alreadyVisited);
	}

	private static void removeChildrenAndTypeOfsFromBoundary(MDFObject mdf, IScopeChangeVisitor aVisitor, Set<MDFObject> theAlreadyVisited) {
		if (theAlreadyVisited.contains(mdf)) {
			return;
		} else {
			theAlreadyVisited.add(mdf);
		}
		GMDObject gmdObjectOfMdf = (GMDObject) mdf;

		// In-scope objects keep their flags, but their children and types are still visited.
		if (!gmdObjectOfMdf.isInScope()) {
			boolean hasAssociationToScope = MDFScopeUtil.hasAssociationToScope(mdf);
			gmdObjectOfMdf.setInScopeBoundary(hasAssociationToScope);
			if (aVisitor != null) {
				if (hasAssociationToScope) {
					aVisitor.addedToScopeBoundary(gmdObjectOfMdf);
				} else {
					aVisitor.removeFromBoundary(gmdObjectOfMdf);
				}
			}
		}

		// Only composite-child and type-of references are followed, so plain associations are not
		// recalculated here.
		Iterator<MDFInternalReference> internalReferenceIt = ((MDFObjectImpl) mdf).mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, MDFReferenceIteratorKind.TYPE_OF));

		while (internalReferenceIt.hasNext()) {
			MDFInternalReference internalReference = internalReferenceIt.next();

			for (Object childOrTypeArtifact : internalReference) {
				if (childOrTypeArtifact instanceof MDFObject) {
					removeChildrenAndTypeOfsFromBoundary((MDFObject) childOrTypeArtifact, aVisitor, theAlreadyVisited);
				} else if (childOrTypeArtifact instanceof AbstractMDFObjectProxy) {// handle navigation to proxy-objects
					TreeInScopeMarker.updateScope4Proxy(mdf, childOrTypeArtifact, internalReference.getRelationInfo(), aVisitor);
				}
			}
		}
	}

}
