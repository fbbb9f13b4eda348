package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFTag;

class MDFRelationInfoTest {

	/** As the generator writes them: the opposite info is resolved only when asked for. */
	static final MDFRelationInfo CHILDREN = new MDFRelationInfo("children", "P.Node", 1 | 4 | 0x80 | 0x2000, null, Object.class,
			EnumSet.noneOf(MDFTag.class), EnumSet.noneOf(MDFTag.class)) {
		@Override
		public MDFRelationInfo getOppositeRelationInfo() {
			return PARENT;
		}
	};

	static final MDFRelationInfo PARENT = new MDFRelationInfo("parent", "P.Node", 2 | 8 | 0x40, null, Object.class,
			EnumSet.noneOf(MDFTag.class), EnumSet.noneOf(MDFTag.class)) {
		@Override
		public MDFRelationInfo getOppositeRelationInfo() {
			return CHILDREN;
		}
	};

	@Test
	void flagsOfTheGeneratorAreReadBackAndKindsSelectTheRelations() {
		assertTrue(CHILDREN.isToTargetMultiple());
		assertTrue(CHILDREN.isRelationOrderedAndIsOrderRelevant());
		assertTrue(CHILDREN.isToSourceIsComposite());
		assertFalse(CHILDREN.isToTargetIsComposite());
		assertEquals("parent", CHILDREN.getOppositeRoleName());

		assertTrue(MDFReferenceIteratorKind.COMPOSITE_CHILDREN.accept(CHILDREN));
		assertTrue(MDFReferenceIteratorKind.COMPOSITE_PARENT.accept(PARENT));
		assertFalse(MDFReferenceIteratorKind.ALL_ASSOCIATIONS.accept(PARENT));

		assertEquals("owner", new MDFRelationInfo((short) 0, "owner", "").getOppositeRoleName());
	}
}
