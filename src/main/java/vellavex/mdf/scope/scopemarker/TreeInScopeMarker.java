/*
 * Marks a containment tree as in scope and sets the scope boundary around it, reporting state
 * changes to a scope-change visitor. The public entry walks the tree with scope disabled. The walk
 * marks an object, recurses into parents found through references whose source side is composite,
 * skips references to children, and makes other loaded targets boundary. Proxy targets are handled
 * by updateScope4Proxy, which derives the proxy's state from the referencing object.
 */
package vellavex.mdf.scope.scopemarker;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.IScopeChangeVisitor;
import vellavex.mdf.scope.MDFScopeUtil;

import com.elredor.generalStore.model.GMDObject;

import java.util.EnumSet;
import java.util.Iterator;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class TreeInScopeMarker {

	/**
	 * The disabled-scope handle is closed after the walk, also when it throws, and checked
	 * exceptions escape unchecked via SneakyThrows.
	 */
	@SneakyThrows
	public static void markTreeAsInScope(
			IMDFScopeHandler mdfScopeHandler, MDFObject treeRoot,
			IScopeChangeVisitor scopeChangeVisitor) {
		try (MDFOutermostPackageImpl.MDFAutoCloseable disableScope = mdfScopeHandler
				.execWithDisabledScope()) {
			// start with switched off scope
			markTreeAsInScopeInternal(treeRoot, scopeChangeVisitor);
		}
	}

	/**
	 * The object must be an MDFObjectImpl, because it is cast to create the reference iterator.
	 */
	private static void markTreeAsInScopeInternal(MDFObject mdfObject,
			IScopeChangeVisitor scopeChangeVisitor) {
		// mark object as in scope
		MDFScopeUtil.markAsInScope(mdfObject);
		MDFScopeUtil.visitScope(scopeChangeVisitor, mdfObject, true);

		// iterate over all references
		MDFObjectImpl mdfObjectImpl = (MDFObjectImpl) mdfObject;
		Iterator<MDFInternalReference> iterator = mdfObjectImpl
				.mdfCreateInternalReferenceIterator(EnumSet
						.of(MDFReferenceIteratorKind.ALL));
		while (iterator.hasNext()) {
			MDFInternalReference gmdInternalReference = iterator.next();
			// skip relations to children (target is composite)
			if (!gmdInternalReference.getRelationInfo()
					.isToTargetIsComposite()) {
				// handle boundary
				for (Object targetObject : gmdInternalReference) {
					// Parents are marked in scope recursively. Other targets become boundary only
					// if they are not already in scope, and a typeof reference also makes the
					// target's children and typeofs boundary.
					if (targetObject instanceof GMDObject) {
						GMDObject reference = (GMDObject) targetObject;

						if (gmdInternalReference.getRelationInfo()
								.isToSourceIsComposite()) { // target is parent
							markTreeAsInScopeInternal((MDFObject) targetObject,
									scopeChangeVisitor);
						} else { // propagate indirect scope boundary to leaf artifacts
							if (!reference.isInScope()) {
								reference.setInScopeBoundary(true);
								MDFScopeUtil.visitBoundary(scopeChangeVisitor,
										reference, true);
								// also update children for typeof relation
								if (gmdInternalReference.getRelationInfo()
										.isToTargetIsTypeOf()) {
									MDFScopeUtil.setChildrenAndTypeOfsAsBoundary(
											targetObject, false,
											scopeChangeVisitor);
								}
							}
						}
					} else if (targetObject instanceof AbstractMDFObjectProxy) {
						// Proxies are not walked further; only their flags are set.
						updateScope4Proxy(mdfObject, targetObject,
								gmdInternalReference.getRelationInfo(),
								scopeChangeVisitor);
					}
				}
			}
		}
	}

	/**
	 * Acts only on MDFObjectProxy targets of non-child references. A parent proxy copies the
	 * object's in-scope flag and becomes boundary only if the object is boundary because of its
	 * type tree. Any other proxy not in scope becomes boundary if the object is in scope, or if
	 * the object is a type-tree boundary and the reference is typeof. Otherwise its boundary flag
	 * is cleared and its scope state is marked unknown. Example: an in-scope object with a plain
	 * reference to an out-of-scope proxy makes that proxy boundary.
	 */
	static void updateScope4Proxy(MDFObject mdfObject, Object targetObject,
			MDFRelationInfo relationInfo,
			IScopeChangeVisitor scopeChangeVisitor) {
		if (targetObject instanceof MDFObjectProxy) {
			if (!relationInfo.isToTargetIsComposite()) {
				MDFObjectProxy mdfObjectProxy = (MDFObjectProxy) targetObject;
				if (relationInfo.isToSourceIsComposite()) {
					// parent: inherits the scope state of the object
					boolean isInScope = ((GMDObject) mdfObject).isInScope();
					boolean isInScopeBoundary = ((GMDObject) mdfObject)
							.isInScopeBoundary()
							&& MDFScopeUtil.isArtifactInBoundaryBecauseOfTypeTree(mdfObject);
					mdfObjectProxy.setInScope(isInScope);
					mdfObjectProxy.setInScopeBoundary(isInScopeBoundary);
					MDFScopeUtil.visitScope(scopeChangeVisitor, mdfObjectProxy,
							isInScope);
					MDFScopeUtil.visitBoundary(scopeChangeVisitor,
							mdfObjectProxy, isInScopeBoundary);
				} else {
					if (!mdfObjectProxy.isInScope()) {
						// check if proxy is new boundary
						boolean isBoundary = false;
						if (((GMDObject) mdfObject).isInScope()) {
							// object in scope: the referenced proxy becomes boundary
							isBoundary = true;
						} else if (((GMDObject) mdfObject).isInScopeBoundary()
								&& relationInfo.isToTargetIsTypeOf()
								&& MDFScopeUtil
										.isArtifactInBoundaryBecauseOfTypeTree(
												mdfObject)) {
							// object in boundary because of its type tree:
							// typeof targets become boundary as well
							isBoundary = true;
						}
						MDFScopeUtil.visitBoundary(scopeChangeVisitor,
								mdfObjectProxy, isBoundary);
						if (isBoundary) {
							mdfObjectProxy.setInScopeBoundary(isBoundary);
						} else {
							mdfObjectProxy.setInScopeBoundary(false);
							mdfObjectProxy.setUnknownScopeState(true);
						}
					}
				}
			}
		}
	}
}
