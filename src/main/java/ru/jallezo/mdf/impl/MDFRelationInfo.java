package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.MDFTag;

/**
 * Describes one navigable end of an association as seen from the class that holds it: the role
 * name, the flags the generator computed for both ends (see the constants), the marker attributes
 * and the tags of the association and of the end.
 * <p>
 * The generated constants override {@link #getOppositeRelationInfo()}, so the info of the opposite
 * end is resolved only when it is asked for.
 */
public class MDFRelationInfo extends MDFFeatureInfo {

	/**
	 * Flags of the referenced (target) end, the source end (this side) and the association. For
	 * example a multiple, ordered target end with a composite source end gives 1 | 4 | 0x80.
	 */
	public final static int TO_TARGET_IS_MULTIPLE = 0x1;
	public final static int TO_SOURCE_IS_MULTIPLE = 0x2;
	public final static int TO_TARGET_IS_ORDERED = 0x4;
	public final static int TO_SOURCE_IS_ORDERED = 0x8;
	public final static int TO_TARGET_IS_TYPE_OF = 0x10;
	public final static int TO_SOURCE_IS_TYPE_OF = 0x20;
	public final static int TO_TARGET_IS_COMPOSITE = 0x40;
	public final static int TO_SOURCE_IS_COMPOSITE = 0x80;
	public final static int TO_TARGET_IS_REQUIRES_SHARED_LOCK = 0x100;
	public final static int TO_SOURCE_IS_REQUIRES_SHARED_LOCK = 0x200;
	public final static int TO_SOURCE_IS_IGNORE_LOCK = 0x400;
	public final static int TO_TARGET_IS_IGNORE_LOCK = 0x800;
	public final static int TO_SOURCE_IS_ORDER_RELEVANT = 0x1000;
	public final static int TO_TARGET_IS_ORDER_RELEVANT = 0x2000;
	public final static int RELATION_IS_STRUCTURED_SYNC = 0x4000;
	public final static int IS_IGNORE_ON_CLIENT_COMMIT = 0x8000;
	public final static int SOURCE_IS_COMPLEX_TYPE = 0x10000;
	public final static int TO_TARGET_IS_COMPLEX_TYPE = 0x20000;
	public final static int TO_TARGET_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE = 0x40000;
	public final static int TO_SOURCE_IS_ALWAYS_NAVIGABLE_OUT_OF_SCOPE = 0x80000;
	public final static int TO_SOURCE_HAS_UPPER_BOUND = 0x100000;
	public final static int TO_TARGET_HAS_UPPER_BOUND = 0x200000;
	public final static int TO_SOURCE_IS_FORCE_COPY_CONTEXT = 0x400000;
	public final static int TO_TARGET_IS_FORCE_COPY_CONTEXT = 0x800000;

	/**
	 * Opposite role name given to the deprecated constructors; otherwise the name is taken from
	 * the opposite relation info.
	 */
	private String _oppositeRoleName;

	private final Collection<MDFTag> _associationTags;

	private final Collection<MDFTag> _associationEndTags;

	@Deprecated
	public MDFRelationInfo(final short relationInfoFlags) {
		this(relationInfoFlags, null, null);
	}

	@Deprecated
	public MDFRelationInfo(final short relationInfoFlags, final String oppositeRoleName) {
		this(relationInfoFlags, oppositeRoleName, null);
	}

	@Deprecated
	public MDFRelationInfo(final short relationInfoFlags, final String oppositeRoleName, final String roleName) {
		super();
		_infoFlags = relationInfoFlags;
		_oppositeRoleName = oppositeRoleName;
		_featureName = roleName;
		_associationTags = Collections.emptySet();
		_associationEndTags = Collections.emptySet();
	}

	@Deprecated
	public MDFRelationInfo(final String roleName, final String classTypeName, final short relationInfoFlags) {
		this(roleName, classTypeName, relationInfoFlags, null, null);
	}

	public MDFRelationInfo(final String roleName, final String classTypeName, final int relationInfoFlags,
			final MDFMarkerAttributeInfo[] markerAttributes, final Class<?> featureType) {
		this(roleName, classTypeName, relationInfoFlags, markerAttributes, featureType, Collections.<MDFTag> emptySet(),
				Collections.<MDFTag> emptySet());
	}

	/**
	 * The constructor the generated relation info constants use.
	 *
	 * @param roleName name of this end
	 * @param classTypeName MOF path of the class holding this end
	 * @param relationInfoFlags flags, see the constants
	 * @param markerAttributes marker attributes of the end, may be null
	 * @param featureType Java type of the referenced class
	 * @param associationTags tags of the association
	 * @param associationEndTags tags of the referenced end
	 */
	public MDFRelationInfo(final String roleName, final String classTypeName, final int relationInfoFlags,
			final MDFMarkerAttributeInfo[] markerAttributes, final Class<?> featureType, final Collection<MDFTag> associationTags,
			final Collection<MDFTag> associationEndTags) {
		super(relationInfoFlags, roleName, classTypeName, markerAttributes, featureType);
		_associationTags = Collections.unmodifiableCollection(associationTags);
		_associationEndTags = Collections.unmodifiableCollection(associationEndTags);
	}

	/**
	 * @return the relation info of the opposite end, null if it is not known (the opposite end is
	 *         not navigable, or the info was built by a deprecated constructor)
	 */
	public MDFRelationInfo getOppositeRelationInfo() {
		return null;
	}

	/**
	 * @return the role name of the opposite end, null if it is not known
	 */
	public String getOppositeRoleName() {
		if (_oppositeRoleName != null) {
			return _oppositeRoleName;
		}
		final MDFRelationInfo oppositeRelationInfo = getOppositeRelationInfo();
		return oppositeRelationInfo != null ? oppositeRelationInfo.getName() : null;
	}

	public Collection<MDFTag> getAssociationEndTags() {
		return _associationEndTags;
	}

	private boolean isSet(final int flag) {
		return (_infoFlags & flag) == flag;
	}

	public boolean isToTargetMultiple() {
		return isSet(TO_TARGET_IS_MULTIPLE);
	}

	public boolean isToSourceMultiple() {
		return isSet(TO_SOURCE_IS_MULTIPLE);
	}

	public boolean isToTargetIsOrdered() {
		return isSet(TO_TARGET_IS_ORDERED);
	}

	public boolean isToSourceIsOrdered() {
		return isSet(TO_SOURCE_IS_ORDERED);
	}

	public boolean isToTargetIsTypeOf() {
		return isSet(TO_TARGET_IS_TYPE_OF);
	}

	public boolean isToSourceIsTypeOf() {
		return isSet(TO_SOURCE_IS_TYPE_OF);
	}

	public boolean isToTargetIsComposite() {
		return isSet(TO_TARGET_IS_COMPOSITE);
	}

	public boolean isToSourceIsComposite() {
		return isSet(TO_SOURCE_IS_COMPOSITE);
	}

	public boolean isToTargetRequiresSharedLock() {
		return isSet(TO_TARGET_IS_REQUIRES_SHARED_LOCK);
	}

	public boolean isToSourceRequiresSharedLock() {
		return isSet(TO_SOURCE_IS_REQUIRES_SHARED_LOCK);
	}

	public boolean isToTargetIgnoreLockForRemove() {
		return isSet(TO_TARGET_IS_IGNORE_LOCK);
	}

	public boolean isToSourceIgnoreLockForRemove() {
		return isSet(TO_SOURCE_IS_IGNORE_LOCK);
	}

	public boolean isToTargetOrderRelevant() {
		return isSet(TO_TARGET_IS_ORDER_RELEVANT);
	}

	/**
	 * @return true if the target end is ordered and its order is relevant
	 */
	public boolean isRelationOrderedAndIsOrderRelevant() {
		return isToTargetIsOrdered() && isToTargetOrderRelevant();
	}

	public boolean isStructureSyncRelation() {
		return isSet(RELATION_IS_STRUCTURED_SYNC);
	}

	public boolean isToSourceHasUpperBound() {
		return isSet(TO_SOURCE_HAS_UPPER_BOUND);
	}

	public boolean isToTargetIsForceCopyContext() {
		return isSet(TO_TARGET_IS_FORCE_COPY_CONTEXT);
	}

	@Override
	public String toString() {
		return getQualifiedName() + " -> " + getOppositeRoleName() + " (flags 0x" + Integer.toHexString(_infoFlags) + ")";
	}
}
