package ru.jallezo.mdf.impl;

/**
 * The feature list handed out by the generated getter of a to-many feature. While the owner has no
 * list for the feature yet, the getter returns a new, detached wrapper; its first change attaches
 * it to the owner, so from then on the getter returns this list.
 *
 * @param <E> element type
 */
public class MDFFeatureListWrapper<E> extends MDFFeatureListImpl<E> {

	/**
	 * List of a multi-valued attribute.
	 */
	public MDFFeatureListWrapper(final MDFObjectImpl featuredObject, final int collectionId, final boolean isUnique) {
		super(featuredObject, collectionId, isUnique);
	}

	public MDFFeatureListWrapper(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId, final String roleName,
			final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique, final boolean containsChildren) {
		super(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, containsChildren);
	}

	public MDFFeatureListWrapper(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId, final String roleName,
			final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique, final boolean containsChildren,
			final IModificationCountProvidable<Object> internalList) {
		super(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, containsChildren,
				internalList);
	}
}
