package ru.jallezo.mdf.impl;

import java.util.EnumSet;

/**
 * Tells the generated {@code internalCollectMDFReferences} methods which relations to report: the
 * kinds of relations and whether empty relations are reported as well (by default they are not).
 */
public final class MDFReferenceIteratorEnvironment {

	private final EnumSet<MDFReferenceIteratorKind> _kinds;

	private boolean _includeEmptyRelations;

	private MDFReferenceIteratorEnvironment(final EnumSet<MDFReferenceIteratorKind> kinds) {
		_kinds = EnumSet.copyOf(kinds);
	}

	public static MDFReferenceIteratorEnvironment create(final EnumSet<MDFReferenceIteratorKind> kinds) {
		return new MDFReferenceIteratorEnvironment(kinds);
	}

	public boolean isIncludeEmptyRelations() {
		return _includeEmptyRelations;
	}

	public void setIncludeEmptyRelations(final boolean includeEmptyRelations) {
		_includeEmptyRelations = includeEmptyRelations;
	}

	/**
	 * @return true if one of the requested kinds accepts the relation
	 */
	public boolean acceptRelation(final MDFRelationInfo relationInfo) {
		return MDFReferenceIteratorKind.accept(_kinds, relationInfo);
	}
}
