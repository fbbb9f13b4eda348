/*
 * Pins the identifier forms NameUtil derives from metamodel names, in camel-case and underscore
 * spellings.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The name rules the generator applies to metamodel names. */
class NameUtilTest {

	@Test
	void camelAndUnderscoreNamesGiveTheSameIdentifiers() {
		// getId1 maps both spellings to one identifier, while getId2 and getConstantName split
		// contextModel at its capital.
		assertEquals("ContextModel", NameUtil.getId1("contextModel"));
		assertEquals("ContextModel", NameUtil.getId1("context_model"));
		assertEquals("context_model", NameUtil.getId2("contextModel"));
		assertEquals("CONTEXT_MODEL", NameUtil.getConstantName("contextModel"));
	}

	@Test
	void enumConstantsSplitOnlyAtSeparatorsAndNeverStartWithADigit() {
		// getId3 doesn't split at a capital; dots and dashes become underscores, and a leading
		// digit gets an underscore prefix.
		assertEquals("CONTEXTMODEL", NameUtil.getId3("contextModel"));
		assertEquals("A_B", NameUtil.getId3("a.b"));
		assertEquals("_1ST_VALUE", NameUtil.getId3("1st-value"));
	}
}
