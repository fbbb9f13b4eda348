package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The expression form of a rich text, as the XMI writer writes and the reader parses it. */
class MDFRichTextTest {

	@Test
	void expressionFormRoundTripsThroughTheParser() {
		// long enough to be stored compressed
		String plainText = "first line\nsecond line " + "x".repeat(600);
		MDFRichText richText = new MDFRichText(plainText, "0123456789abcdef0123", "F0001", "0cc175b9c0f1b6a831c399e269772661");

		MDFRichText parsed = MDFInputOutputUtils.convertExpressionToRichText(richText.toString());

		assertEquals(richText, parsed);
		assertEquals(plainText, parsed.getPlainText());
		assertEquals("F0001", parsed.getFileId());

		// a rich text without plain text
		parsed = MDFInputOutputUtils.convertExpressionToRichText(new MDFRichText(null, "0123456789abcdef0123", "F0001", null).toString());
		assertEquals("0123456789abcdef0123", parsed.getUUID());
		assertNull(parsed.getPlainText());
	}

	@Test
	void expressionWithoutIdsGivesItsPlainText() {
		MDFRichText parsed = MDFInputOutputUtils.convertExpressionToRichText(new MDFRichText("hello", null, null, null).toString());

		assertEquals("hello", parsed.getPlainText());
	}
}
