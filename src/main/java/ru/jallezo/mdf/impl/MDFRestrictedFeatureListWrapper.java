package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFObjectProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Feature list that shows the caller only what the caller may see, the list form of what the
 * generated single-valued getters do:
 * <ul>
 * <li>proxies are resolved when read: already loaded objects replace their proxies, the others are
 * loaded dynamically when the repository allows it;</li>
 * <li>proxies of foreign outermost packages are handed out as the foreign objects;</li>
 * <li>while access is checked, the list hides proxies that could not be resolved, proxies without
 * read access and, with active rights management, objects without read access; all of it when the
 * owner denies read access to the feature itself.</li>
 * </ul>
 * Internal operations ({@code internalGetList}, {@code internalListIterator}, undo and redo) see
 * every stored element.
 *
 * @param <E> element type
 */
public class MDFRestrictedFeatureListWrapper<E> extends MDFFeatureListWrapper<E> {

	private static final int[] NO_INDEXES = new int[0];

	/**
	 * List of a multi-valued attribute whose read access is checked under its name.
	 */
	public MDFRestrictedFeatureListWrapper(final MDFObjectImpl featuredObject, final int collectionId, final String attributeName,
			final boolean isUnique) {
		super(featuredObject, false, collectionId, attributeName, -1, null, isUnique, false);
	}

	/**
	 * List of a relation whose opposite end is not navigable.
	 */
	public MDFRestrictedFeatureListWrapper(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId,
			final String roleName, final boolean isUnique, final boolean containsChildren) {
		super(featuredObject, isOppositeTypeOf, collectionId, roleName, -1, null, isUnique, containsChildren);
	}

	public MDFRestrictedFeatureListWrapper(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId,
			final String roleName, final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique,
			final boolean containsChildren) {
		super(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, containsChildren);
	}

	public MDFRestrictedFeatureListWrapper(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId,
			final String roleName, final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique,
			final boolean containsChildren, final IModificationCountProvidable<Object> internalList) {
		super(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, containsChildren,
				internalList);
	}

	@Override
	protected Object toExternal(final Object element) {
		if (element instanceof ForeignOutermostProxy) {
			final MDFObject foreignObject = ((ForeignOutermostProxy) element).getForeignObject();
			if (foreignObject != null) {
				return foreignObject;
			}
		}
		return element;
	}

	/**
	 * Without access checks (merging, undo, cleanup) every element is visible. Otherwise proxies
	 * are resolved first and the hidden elements are left out.
	 */
	@Override
	protected int[] visibleIndexes() {
		final MDFOutermostPackageImpl repository = _owner.repository;
		if (!repository.isCheckAccess()) {
			return null;
		}
		final boolean rightsManagementActive = repository.isRightsManagementActive();
		if (rightsManagementActive && _roleName != null && !_owner.hasReadAccess(_roleName)) {
			return NO_INDEXES;
		}
		if (!hasProxys() && !rightsManagementActive) {
			return null;
		}
		resolveProxies();
		final int size = getSizeOfUnmanagedList();
		final int[] visible = new int[size];
		int count = 0;
		for (int i = 0; i < size; i++) {
			if (isVisible(getFromUnmanagedList(i), rightsManagementActive)) {
				visible[count++] = i;
			}
		}
		return count == size ? null : Arrays.copyOf(visible, count);
	}

	private static boolean isVisible(final Object element, final boolean rightsManagementActive) {
		if (element instanceof ForeignOutermostProxy) {
			return ((ForeignOutermostProxy) element).getForeignObject() != null;
		}
		if (element instanceof AbstractMDFObjectProxy) {
			// unresolved and no-read-access proxies
			return false;
		}
		if (rightsManagementActive && element instanceof MDFObject) {
			return ((MDFObject) element).hasReadAccess();
		}
		return true;
	}

	/**
	 * Replaces proxies by the objects already loaded and loads the remaining ones that are in
	 * scope or on the scope boundary, as far as the repository allows dynamic loading. Proxies
	 * without read access are never resolved.
	 */
	protected void resolveProxies() {
		if (!hasProxys() || _roleName == null) {
			return;
		}
		final MDFOutermostPackageImpl repository = _owner.repository;
		if (repository.isInUnload() || repository.isMerging()) {
			return;
		}
		if (replaceAllProxies()) {
			recomputeProxyFlags();
			return;
		}
		if (repository.isDynamicLoadEnabled() && !repository.getDB().isInOfflineMode()) {
			final List<MDFObjectProxy> proxiesToLoad = new ArrayList<MDFObjectProxy>();
			for (final Object element : internalGetList()) {
				if (element instanceof MDFObjectProxy
						&& repository.getMdfScopeHandler().isInScopeOrScopeBoundary((MDFObjectProxy) element)) {
					proxiesToLoad.add((MDFObjectProxy) element);
				}
			}
			if (!proxiesToLoad.isEmpty()) {
				repository.getDB().loadMDFObjectProxies(_owner, _roleName, proxiesToLoad.toArray(new MDFObjectProxy[proxiesToLoad.size()]));
				replaceAllProxies();
			}
		} else if (!repository.isDynamicLoadEnabled()) {
			repository.fireRefusedDueToDisabledDynamicLoad(_owner);
		} else {
			repository.fireRefuseDueNoDynamicLoadInOffline(_owner);
		}
		recomputeProxyFlags();
	}
}
