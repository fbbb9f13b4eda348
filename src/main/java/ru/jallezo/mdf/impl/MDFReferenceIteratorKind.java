package ru.jallezo.mdf.impl;

import java.util.EnumSet;

/**
 * Selects the relations of an object a reference iterator reports (see
 * {@code MDFObject.mdfCreateReferenceIterator}).
 */
public enum MDFReferenceIteratorKind {

	/** Every relation. */
	ALL,

	/** Relations where neither end is composite. */
	ALL_ASSOCIATIONS,

	/** Relations to the composite children of the object. */
	COMPOSITE_CHILDREN,

	/** The relation to the composite parent of the object. */
	COMPOSITE_PARENT,

	/** Relations from a type to its instances (the object is the type). */
	INSTANCE_OF,

	/** Relations from an instance to its type (the target is the type). */
	TYPE_OF;

	public static final EnumSet<MDFReferenceIteratorKind> INSTANCEOF_ENUM_SET = EnumSet.of(INSTANCE_OF);

	/**
	 * @param relationInfo relation info of the relation, seen from the object
	 * @return true if the relation is of this kind
	 */
	public boolean accept(final MDFRelationInfo relationInfo) {
		switch (this) {
			case ALL:
				return true;
			case ALL_ASSOCIATIONS:
				return !relationInfo.isToSourceIsComposite() && !relationInfo.isToTargetIsComposite();
			case COMPOSITE_CHILDREN:
				return relationInfo.isToSourceIsComposite();
			case COMPOSITE_PARENT:
				return relationInfo.isToTargetIsComposite();
			case INSTANCE_OF:
				return relationInfo.isToSourceIsTypeOf();
			case TYPE_OF:
				return relationInfo.isToTargetIsTypeOf();
			default:
				return false;
		}
	}

	/**
	 * @return true if one of the kinds accepts the relation
	 */
	public static boolean accept(final EnumSet<MDFReferenceIteratorKind> kinds, final MDFRelationInfo relationInfo) {
		for (final MDFReferenceIteratorKind kind : kinds) {
			if (kind.accept(relationInfo)) {
				return true;
			}
		}
		return false;
	}
}
